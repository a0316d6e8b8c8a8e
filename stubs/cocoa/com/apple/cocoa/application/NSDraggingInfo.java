/* Stand-in for Cocoa-Java's NSDraggingInfo: what a drag destination is told. */
package com.apple.cocoa.application;

public interface NSDraggingInfo
{
	int DragOperationNone = 0;
	int DragOperationGeneric = 4;
	int DragOperationMove = 16;

	Object draggingSource();

	NSPasteboard draggingPasteboard();
}
