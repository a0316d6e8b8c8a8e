/* Stand-in for Cocoa-Java's NSMenu: a list of items, some with submenus. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

import java.util.ArrayList;
import java.util.List;

public class NSMenu extends NSObject
{
	String title = "";
	final List items = new ArrayList();
	NSPopUpButton popup; // the popup whose menu this is
	boolean autoenablesItems = true; // items are validated by validateMenuItem

	public void addItem(NSMenuItem item)
	{
		items.add(item);
		item.menu = this;
	}

	String itemTitles()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < items.size(); i++)
		{
			sb.append(i == 0 ? "" : " | ").append(((NSMenuItem)items.get(i)).title);
		}
		return sb.toString();
	}
}
