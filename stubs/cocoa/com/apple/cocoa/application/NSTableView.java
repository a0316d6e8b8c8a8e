/*
 * Stand-in for Cocoa-Java's NSTableView: columns, rows asked of the data source, a selection, a
 * double action, and drags through the data source's write, validate and accept methods.
 */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSEnumerator;
import com.apple.cocoa.foundation.NSSelector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class NSTableView extends NSControl
{
	public static final int DropOn = 0;
	public static final int DropAbove = 1;

	final List columns = new ArrayList();
	final TreeSet selection = new TreeSet();
	Object dataSource;
	Object delegate;
	NSSelector doubleAction;
	int clickedRow = -1;
	boolean verticalMotionCanBeginDrag = true;
	int dropRow, dropOperation;

	public int columnWithIdentifier(Object identifier)
	{
		for (int i = 0; i < columns.size(); i++)
		{
			if (((NSTableColumn)columns.get(i)).identifier.equals(identifier)) return i;
		}
		return -1;
	}

	public void addTableColumn(NSTableColumn c) { columns.add(c); }
	public void removeTableColumn(NSTableColumn c) { columns.remove(c); }
	public void moveColumnToColumn(int from, int to) { columns.add(to, columns.remove(from)); }
	/**
	 * This body is empty, whereas Cocoa resizes the last column to fill the table.
	 * scrollRowToVisible on the next line likewise does nothing.
	 */
	public void sizeLastColumnToFit() { }
	public void scrollRowToVisible(int row) { }
	public void setDoubleAction(NSSelector s) { doubleAction = s; }
	public void setVerticalMotionCanBeginDrag(boolean flag) { verticalMotionCanBeginDrag = flag; }
	public int clickedRow() { return clickedRow; }
	public boolean isRowSelected(int row) { return selection.contains(Integer.valueOf(row)); }
	public int numberOfSelectedRows() { return selection.size(); }
	public NSEnumerator selectedRowEnumerator() { return new NSEnumerator(new ArrayList(selection).iterator()); }
	/**
	 * This only clears the selection and posts nothing, unlike Cocoa, which posts a
	 * selection-did-change notification when this changes the selection.
	 */
	public void deselectAll(Object sender) { selection.clear(); }

	public void setDropRowAndDropOperation(int row, int operation)
	{
		dropRow = row;
		dropOperation = operation;
	}

	public void selectRow(int row, boolean extend)
	{
		if (row < 0 || row >= numberOfRows()) throw new IndexOutOfBoundsException("Row " + row + " out of range in " + Host.nameOf(this));
		if (!extend) selection.clear();
		selection.add(Integer.valueOf(row));
	}

	/** Rows past the data source's count leave the selection. */
	public void reloadData()
	{
		int rows = numberOfRows();
		for (Iterator i = selection.iterator(); i.hasNext();)
		{
			if (((Integer)i.next()).intValue() >= rows) i.remove();
		}
	}

	int numberOfRows()
	{
		Object n = Host.tell(dataSource, "numberOfRowsInTableView", new Object[] { this });
		return n == null ? 0 : ((Number)n).intValue();
	}

	void print(StringBuffer sb, String indent)
	{
		sb.append(indent).append("table ").append(Host.nameOf(this)).append(" (");
		for (int c = 0; c < columns.size(); c++)
		{
			sb.append(c == 0 ? "" : " | ").append(((NSTableColumn)columns.get(c)).identifier);
		}
		sb.append(")").append(flags()).append('\n');
		int rows = numberOfRows();
		for (int r = 0; r < rows; r++)
		{
			sb.append(indent).append("  ").append(r).append(isRowSelected(r) ? "* " : ": ");
			for (int c = 0; c < columns.size(); c++)
			{
				Object v = Host.tell(dataSource, "tableViewObjectValueForLocation", new Object[] { this, columns.get(c), Integer.valueOf(r) });
				sb.append(c == 0 ? "" : " | ").append(v);
			}
			sb.append('\n');
		}
	}
}
