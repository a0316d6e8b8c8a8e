/* Stand-in for Cocoa-Java's NSMatrix: one column of switch cells; a click toggles one. */
package com.apple.cocoa.application;

import java.util.ArrayList;
import java.util.List;

public class NSMatrix extends NSControl
{
	final List cells = new ArrayList();

	public int numberOfRows() { return cells.size(); }
	public NSCell cellAtLocation(int row, int column) { return (NSCell)cells.get(row); }
	public void sizeToCells() { }

	/** A new row is a new cell like the first one, untitled. */
	public void addRow()
	{
		NSCell cell = new NSCell();
		cell.matrix = this;
		cells.add(cell);
	}

	void print(StringBuffer sb, String indent)
	{
		sb.append(indent).append("matrix ").append(Host.nameOf(this)).append(flags()).append('\n');
		for (int i = 0; i < cells.size(); i++)
		{
			NSCell c = (NSCell)cells.get(i);
			sb.append(indent).append(c.state == NSCell.OnState ? "  [x] " : "  [ ] ").append(c.title).append('\n');
		}
	}
}
