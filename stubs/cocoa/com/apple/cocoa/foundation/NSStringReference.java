/*
 * Stand-in for Cocoa-Java's NSStringReference: Cocoa's string encodings by their codes and names,
 * decoded with Java's charsets, strictly: bytes that are malformed for the encoding, or an
 * encoding that Java lacks, give a null string.
 */
package com.apple.cocoa.foundation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

public class NSStringReference extends NSObject
{
	/** Code, name, Java charset (null where Java has none). */
	private static final Object[][] ENCODINGS = {
		{ 1, "Western (ASCII)", "US-ASCII" },
		{ 2, "Western (NextStep)", null },
		{ 3, "Japanese (EUC)", "EUC-JP" },
		{ 4, "Unicode (UTF-8)", "UTF-8" },
		{ 5, "Western (ISO Latin 1)", "ISO-8859-1" },
		{ 6, "Symbol", null },
		{ 7, "Non-lossy ASCII", null },
		{ 8, "Japanese (Shift JIS)", "Shift_JIS" },
		{ 9, "Central European (ISO Latin 2)", "ISO-8859-2" },
		{ 10, "Unicode (UTF-16)", "UTF-16" },
		{ 11, "Cyrillic (Windows)", "windows-1251" },
		{ 12, "Western (Windows Latin 1)", "windows-1252" },
		{ 13, "Greek (Windows)", "windows-1253" },
		{ 14, "Turkish (Windows Latin 5)", "windows-1254" },
		{ 15, "Central European (Windows Latin 2)", "windows-1250" },
		{ 21, "Japanese (ISO 2022-JP)", "ISO-2022-JP" },
		{ 30, "Western (Mac OS Roman)", "x-MacRoman" },
	};

	private final String string;

	public NSStringReference(NSData data, int encoding)
	{
		string = decode(data.bytes, encoding);
	}

	public NSStringReference(URL url)
	{
		String s = null;
		try
		{
			InputStream in = url.openStream();
			s = decode(in.readAllBytes(), 4);
			in.close();
		}
		catch (IOException e)
		{
			NSSystem.log("Could not read " + url + ": " + e);
		}
		string = s;
	}

	public String string()
	{
		return string;
	}

	private static Object[] entry(int encoding)
	{
		for (int i = 0; i < ENCODINGS.length; i++)
		{
			if (((Integer)ENCODINGS[i][0]).intValue() == encoding) return ENCODINGS[i];
		}
		return null;
	}

	private static String decode(byte[] bytes, int encoding)
	{
		Object[] e = entry(encoding);
		// Codes 2, 6 and 7 (NextStep, Symbol and Non-lossy ASCII) have no charset in the table, so
		// they always give a null string here, though Cocoa decodes all three; any charset this
		// JVM lacks also gives null.
		if (e == null || e[2] == null || !Charset.isSupported((String)e[2])) return null;
		try
		{
			return Charset.forName((String)e[2]).newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(bytes)).toString();
		}
		catch (Exception x)
		{
			return null;
		}
	}

	public static String localizedNameOfStringEncoding(int encoding)
	{
		Object[] e = entry(encoding);
		return e == null ? null : (String)e[1];
	}

	public static NSArray availableStringEncodings()
	{
		// Only the table's seventeen codes are listed, including the three this stub cannot
		// decode, while Cocoa lists many more encodings.
		Object[] codes = new Object[ENCODINGS.length];
		for (int i = 0; i < codes.length; i++) codes[i] = ENCODINGS[i][0];
		return new NSArray(codes);
	}
}
