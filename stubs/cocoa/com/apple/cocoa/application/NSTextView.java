/* Stand-in for Cocoa-Java's NSTextView: a text. */
package com.apple.cocoa.application;

public class NSTextView extends NSView
{
	String text = "";

	public String string() { return text; }
	public void setString(String s) { text = s; }

	String describe()
	{
		return "text " + Host.nameOf(this) + " \"" + text + "\"";
	}
}
