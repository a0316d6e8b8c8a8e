/*
 * Base for input and output endpoints of a session. The static factories make FileSrc objects,
 * with false for a source and true for a destination. Subclasses override the data methods they
 * support.
 */
package com.galretro.gpg;

import java.io.File;

public abstract class IOSrc
{
	public static FileSrc fileSource(File f)
	{
		return new FileSrc(f, false);
	}
	
	public static FileSrc fileDestination(File f)
	{
		return new FileSrc(f, true);
	}
	
	public static FileSrc fileSource(String s)
	{
		return new FileSrc(new File(s), false);
	}
	
	public static FileSrc fileDestination(String s)
	{
		return new FileSrc(new File(s), true);
	}
	
	/**
	 * The base getInput and handleOutput throw, so only subclasses that read or write data
	 * override them. outputHandledOK defaults to true.
	 */
	public byte[] getInput()
	{
		throw new IllegalStateException("Not applicable to getInput on a wrapper class");
	}
	
	public abstract String getString();
	
	public abstract String toString();
	
	public abstract boolean canHandleInput();
	
	public abstract boolean canHandleOutput();
	
	public void handleOutput(byte[] data)
	{
		throw new IllegalStateException("Not applicable to handleOutput on a wrapper class");
	}
	
	public boolean outputHandledOK()
	{
		return true;
	}

	public abstract String dataType();
}
