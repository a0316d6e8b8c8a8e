/* Stand-in for Cocoa-Java's _NSObsoleteMenuItemProtocol, the type validateMenuItem is given. */
package com.apple.cocoa.application;

public interface _NSObsoleteMenuItemProtocol
{
	int tag();
}
