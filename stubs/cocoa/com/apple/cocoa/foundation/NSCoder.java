/* Stand-in for Cocoa-Java's NSCoder: nothing is archived here, nibs are plain text. */
package com.apple.cocoa.foundation;

public class NSCoder extends NSObject
{
}
