/* Stand-in for Cocoa-Java's NSDictionary: keys to objects, in the order they were given. */
package com.apple.cocoa.foundation;

import java.util.LinkedHashMap;
import java.util.Map;

public class NSDictionary extends NSObject
{
	final Map map = new LinkedHashMap();

	NSDictionary(Map m)
	{
		map.putAll(m);
	}

	public NSDictionary(Object object, Object key)
	{
		map.put(key, object);
	}

	public NSDictionary(Object[] objects, Object[] keys)
	{
		for (int i = 0; i < keys.length; i++)
		{
			map.put(keys[i], objects[i]);
		}
	}

	public Object objectForKey(Object key)
	{
		return map.get(key);
	}

	public String toString()
	{
		return map.toString();
	}
}
