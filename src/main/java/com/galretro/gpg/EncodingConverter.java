package com.galretro.gpg;

/** This is a callback interface which allows you to define a custom action to be
 * performed to turn bytes into a String. A common example is that the data is
 * in the form of a stream of bytes in some character encoding not supported
 * natively by Java, or in a different encoding to your platform default.
 *
 * This callback is fed the byte data and the name of the character encoding the
 * user has specified. It has the following responsibilities:
 * <ul>
 * <li> If the encoding is an empty string or null, then the callback should
 *      return a default representation of the data. Often this will be by
 *      simply converting each byte to a char, although if you are used to
 *      dealing with text data in Java callers will expect a String. </li>
 * <li> If the encoding is not empty, the callback should confirm that it is
 *      known by throwing an UnsupportedOperationException if not.
 * <li> If it is known, then it must transform the of bytes into a String and
 *      return it.
 * </ul>
 */
public interface EncodingConverter
{
	/**
	 * A null or empty encoding asks for a default rendering of the bytes. A non-empty encoding the
	 * converter does not know must raise UnsupportedOperationException rather than return a
	 * guessed String.
	 */
	abstract public String convertFromBytes(byte[] bytes, String encoding);
}
