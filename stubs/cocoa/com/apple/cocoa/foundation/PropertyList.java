/*
 * Part of the Cocoa stand-in: reads and writes XML property lists (Info.plist and the defaults).
 * Integers come back as Long, as they do from Cocoa.
 */
package com.apple.cocoa.foundation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class PropertyList
{
	static Object read(File f) throws IOException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Element plist = factory.newDocumentBuilder().parse(f).getDocumentElement();
			return value((Element)elements(plist).get(0));
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException("Bad property list " + f + ": " + e);
		}
	}

	private static List elements(Node parent)
	{
		List l = new ArrayList();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element) l.add(n);
		}
		return l;
	}

	private static Object value(Element e)
	{
		String tag = e.getTagName();
		String text = e.getTextContent();
		if (tag.equals("string")) return text;
		if (tag.equals("integer")) return Long.valueOf(text.trim());
		if (tag.equals("real")) return Double.valueOf(text.trim());
		if (tag.equals("true")) return Boolean.TRUE;
		if (tag.equals("false")) return Boolean.FALSE;
		List children = elements(e);
		if (tag.equals("array"))
		{
			Object[] a = new Object[children.size()];
			for (int i = 0; i < a.length; i++) a[i] = value((Element)children.get(i));
			return new NSArray(a);
		}
		if (tag.equals("dict"))
		{
			Map m = new LinkedHashMap();
			for (int i = 0; i + 1 < children.size(); i += 2)
			{
				m.put(((Element)children.get(i)).getTextContent(), value((Element)children.get(i + 1)));
			}
			return new NSDictionary(m);
		}
		// Cocoa's property lists also hold <data> and <date> elements; here they end in this
		// exception, which read reports as a bad property list.
		throw new IllegalArgumentException("Unknown property list element " + tag);
	}

	static void write(File f, Map dict) throws IOException
	{
		f.getParentFile().mkdirs();
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n");
		write(sb, new NSDictionary(dict), "");
		sb.append("</plist>\n");
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		w.write(sb.toString());
		w.close();
	}

	private static void write(StringBuffer sb, Object o, String indent)
	{
		if (o instanceof NSDictionary)
		{
			sb.append(indent).append("<dict>\n");
			for (Iterator i = ((NSDictionary)o).map.entrySet().iterator(); i.hasNext();)
			{
				Map.Entry e = (Map.Entry)i.next();
				sb.append(indent).append("\t<key>").append(escape(e.getKey().toString())).append("</key>\n");
				write(sb, e.getValue(), indent + "\t");
			}
			sb.append(indent).append("</dict>\n");
		}
		else if (o instanceof NSArray)
		{
			sb.append(indent).append("<array>\n");
			for (Iterator i = ((NSArray)o).list.iterator(); i.hasNext();) write(sb, i.next(), indent + "\t");
			sb.append(indent).append("</array>\n");
		}
		else if (o instanceof Boolean)
		{
			sb.append(indent).append(((Boolean)o).booleanValue() ? "<true/>\n" : "<false/>\n");
		}
		else if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte)
		{
			sb.append(indent).append("<integer>").append(o).append("</integer>\n");
		}
		else if (o instanceof Number)
		{
			sb.append(indent).append("<real>").append(o).append("</real>\n");
		}
		else
		{
			// Every other value, NSData included, is written as the string of its toString, where
			// Cocoa writes NSData as a <data> element.
			sb.append(indent).append("<string>").append(escape(o.toString())).append("</string>\n");
		}
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
