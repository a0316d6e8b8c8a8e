/*
 * Stand-in for Cocoa-Java's NSPathUtilities. HFS creator and type codes have no place on this
 * file system, so they are kept as user extended attributes of the file, as four characters.
 */
package com.apple.cocoa.foundation;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.util.Iterator;
import java.util.Map;

public class NSPathUtilities
{
	public static String stringByAppendingPathComponent(String path, String component)
	{
		return path.endsWith("/") ? path + component : path + "/" + component;
	}

	public static URL URLWithPath(String path)
	{
		try
		{
			return new File(path).toURI().toURL();
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	public static boolean setFileAttributes(String path, NSDictionary attributes)
	{
		UserDefinedFileAttributeView view = Files.getFileAttributeView(Paths.get(path), UserDefinedFileAttributeView.class);
		try
		{
			for (Iterator i = attributes.map.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry e = (Map.Entry)i.next();
				int code = ((Number)e.getValue()).intValue();
				byte[] chars = { (byte)(code >> 24), (byte)(code >> 16), (byte)(code >> 8), (byte)code };
				view.write((String)e.getKey(), ByteBuffer.wrap(chars));
			}
			return true;
		}
		catch (Exception e)
		{
			NSSystem.log("Could not set the attributes of " + path + ": " + e);
			return false;
		}
	}
}
