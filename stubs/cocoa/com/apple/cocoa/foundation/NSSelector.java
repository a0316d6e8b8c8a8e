/*
 * Stand-in for Cocoa-Java's NSSelector: a method name, and the parameter types where they are
 * known. A selector made from a nib's action ("buttonEncrypt:") knows only its name and argument
 * count, and finds the method whose parameter takes the argument it is sent.
 */
package com.apple.cocoa.foundation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NSSelector
{
	final String name;
	final Class[] types;
	final int arguments;

	public NSSelector(String name, Class[] types)
	{
		this.name = name;
		this.types = types;
		this.arguments = types.length;
	}

	/** A selector as Objective-C writes it: one argument a colon. */
	public NSSelector(String objcName)
	{
		int colons = 0;
		for (int i = 0; i < objcName.length(); i++)
		{
			if (objcName.charAt(i) == ':') colons++;
		}
		this.name = objcName.substring(0, objcName.indexOf(':') < 0 ? objcName.length() : objcName.indexOf(':'));
		this.types = null;
		this.arguments = colons;
	}

	public String name() { return name; }

	Method methodFor(Object target, Object[] args)
	{
		if (target == null) return null;
		Method[] methods = target.getClass().getMethods();
		for (int i = 0; i < methods.length; i++)
		{
			Method m = methods[i];
			if (!m.getName().equals(name) || m.getParameterCount() != arguments) continue;
			if (types != null && !java.util.Arrays.equals(types, m.getParameterTypes())) continue;
			boolean fits = true;
			for (int a = 0; args != null && a < Math.min(args.length, arguments); a++)
			{
				Class t = m.getParameterTypes()[a];
				fits &= t.isPrimitive() || args[a] == null || t.isInstance(args[a]);
			}
			if (fits) return m;
		}
		return null;
	}

	public boolean implementedByObject(Object target)
	{
		return methodFor(target, null) != null;
	}

	/** Whether the target answers this selector for these arguments. */
	public boolean respondsWith(Object target, Object[] args)
	{
		return methodFor(target, args) != null;
	}

	public Object invoke(Object target, Object[] args)
	{
		if (arguments == 0) args = new Object[0];
		Method m = methodFor(target, args);
		if (m == null) throw new IllegalArgumentException(target + " does not implement " + name);
		try
		{
			m.setAccessible(true);
			return m.invoke(target, args);
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) throw (RuntimeException)cause;
			if (cause instanceof Error) throw (Error)cause;
			throw new RuntimeException(cause);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}

	public String toString() { return name; }
}
