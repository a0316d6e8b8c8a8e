/* Stand-in for Cocoa-Java's NSSecureTextField: prints its text as bullets. */
package com.apple.cocoa.application;

public class NSSecureTextField extends NSTextField
{
	String describe()
	{
		return "secure " + Host.nameOf(this) + " \"" + "*".repeat(stringValue.length()) + "\"" + flags();
	}
}
