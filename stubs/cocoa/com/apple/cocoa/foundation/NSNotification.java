/* Stand-in for Cocoa-Java's NSNotification. */
package com.apple.cocoa.foundation;

public class NSNotification extends NSObject
{
	final String name;
	final Object object;
	final NSDictionary userInfo;

	public NSNotification(String name, Object object, NSDictionary userInfo)
	{
		this.name = name;
		this.object = object;
		this.userInfo = userInfo;
	}

	public String name() { return name; }
	public Object object() { return object; }
	public NSDictionary userInfo() { return userInfo; }
}
