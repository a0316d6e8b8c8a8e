/* Stand-in for Cocoa-Java's com.apple.cocoa.foundation.NSObject: the root class, headless. */
package com.apple.cocoa.foundation;

public class NSObject
{
}
