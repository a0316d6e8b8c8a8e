/* Stand-in for Cocoa-Java's NSPanel. */
package com.apple.cocoa.application;

public class NSPanel extends NSWindow
{
	boolean worksWhenModal;

	public void setWorksWhenModal(boolean flag) { worksWhenModal = flag; }
}
