/* Stand-in for Cocoa-Java's NSPopUpButton: a menu of items, one of them selected. */
package com.apple.cocoa.application;

public class NSPopUpButton extends NSButton
{
	final NSMenu menu = new NSMenu();
	int selected = -1;

	public NSPopUpButton()
	{
		menu.popup = this;
	}

	public NSMenu menu() { return menu; }
	public int numberOfItems() { return menu.items.size(); }
	public NSMenuItem itemAtIndex(int i) { return (NSMenuItem)menu.items.get(i); }
	public NSMenuItem lastItem() { return menu.items.isEmpty() ? null : itemAtIndex(menu.items.size() - 1); }
	public int indexOfSelectedItem() { return selected; }
	public NSMenuItem selectedItem() { return selected < 0 ? null : itemAtIndex(selected); }

	public void selectItemAtIndex(int i)
	{
		selected = i;
	}

	public void addItem(String title)
	{
		int i = indexOfItemWithTitle(title);
		if (i >= 0) removeItemAtIndex(i);
		menu.addItem(new NSMenuItem(title));
		if (selected < 0) selected = 0;
	}

	public void insertItemAtIndex(String title, int index)
	{
		NSMenuItem item = new NSMenuItem(title);
		menu.items.add(index, item);
		item.menu = menu;
		if (selected >= index) selected++;
		else if (selected < 0) selected = 0;
	}

	public void removeItemAtIndex(int index)
	{
		menu.items.remove(index);
		if (selected >= menu.items.size() || selected > index) selected--;
	}

	public void removeAllItems()
	{
		menu.items.clear();
		selected = -1;
	}

	public void selectItemWithTitle(String title)
	{
		selected = indexOfItemWithTitle(title);
	}

	public int indexOfItemWithTag(int tag)
	{
		for (int i = 0; i < menu.items.size(); i++)
		{
			if (itemAtIndex(i).tag == tag) return i;
		}
		return -1;
	}

	private int indexOfItemWithTitle(String title)
	{
		for (int i = 0; i < menu.items.size(); i++)
		{
			if (itemAtIndex(i).title.equals(title)) return i;
		}
		return -1;
	}

	String describe()
	{
		StringBuffer sb = new StringBuffer("popup " + Host.nameOf(this) + flags() + ":");
		for (int i = 0; i < menu.items.size(); i++)
		{
			String t = itemAtIndex(i).title;
			sb.append(i == 0 ? " " : " | ").append(i == selected ? "[" + t + "]" : t);
		}
		return sb.toString();
	}
}
