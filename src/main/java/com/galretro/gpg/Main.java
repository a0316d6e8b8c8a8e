package com.galretro.gpg;

import com.apple.cocoa.application.NSApplication;

/**
 * The start: hands the arguments (files to open) to the application's main, which loads the main
 * nib named in Info.plist and runs the event loop.
 */
public class Main
{
	public static void main(String[] args)
	{
		NSApplication.main(args);
	}
}
