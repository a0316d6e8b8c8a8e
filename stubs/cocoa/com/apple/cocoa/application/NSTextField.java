/* Stand-in for Cocoa-Java's NSTextField: an editable field whose Return sends its action. */
package com.apple.cocoa.application;

public class NSTextField extends NSControl
{
	String describe()
	{
		return "field " + Host.nameOf(this) + " \"" + stringValue + "\"" + flags();
	}
}
