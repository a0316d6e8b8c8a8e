package com.galretro.gpg;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A class to store the output of a gpg key listing made with colons and the same listing
 * made without colons.
 * <p>
 * This class advances through the keys keeping in step over both listings. Each key starts
 * at a "pub" or "sec" line, and its subkeys at "sub" or "ssb" lines.
 * <p>
 * The whole thing relies on the two listings passed in to the constructor holding the keys
 * in the same order; if they don't, a Gpg.KeyInitialisationException is thrown.
 */
class RawKeyData {

	/**
	 * l is the colon listing and s the plain one. Both must list the keys in the same order.
	 */
	private final String[] l,s;	// long and short listings
	/**
	 * The bases index the current pub/sec line. The offsets are relative to the bases. The limits
	 * are stanza lengths up to the next pub/sec line. uidStart and subStart are offsets within the
	 * stanza.
	 */
	private int sbase, soff, slimit, suidStart, ssubStart, lbase, loff, llimit, luidStart, lsubStart;
	
	RawKeyData(List withColons, List withoutColons) {
		l = new String[withColons.size()];
		withColons.toArray(l);
		s = new String[withoutColons.size()];
		withoutColons.toArray(s);
		// Starting at -1 makes the first increment in nextKey() land on line 0.
		sbase=-1;
		lbase=-1;
	}
	
	/**
	 * Advances the internal pointers to the next key in both listings.
	 * @return true if another key was found, false at the end of the listing
	 */
	public boolean nextKey() {
		// skip to the start of the next stanza
		sbase++;
		while (sbase<s.length && !s[sbase].startsWith("pub") && !s[sbase].startsWith("sec")) sbase++;
		// Only the short listing decides the end. A long listing that ends at a different point is
		// reported by assertOK().
		if (sbase>=s.length) return false;
		// For example, with the lines pub, uid, uid, sub, pub, the result is slimit=4 and
		// ssubStart=3. With no subkeys, ssubStart equals slimit.
		slimit = 1;
		while (sbase+slimit<s.length && !s[sbase+slimit].startsWith("pub") && !s[sbase+slimit].startsWith("sec"))
			slimit++;
		lbase++;
		while (lbase<l.length && !l[lbase].startsWith("pub") && !l[lbase].startsWith("sec")) lbase++;
		llimit = 1;
		while (lbase+llimit<l.length && !l[lbase+llimit].startsWith("pub") && !l[lbase+llimit].startsWith("sec"))
			llimit++;
		suidStart = 1;
		luidStart = 1;
		ssubStart = 1;	// start looking at the line after the pub/sec line
		// scan for subkeys
		while (ssubStart<slimit && !s[sbase+ssubStart].startsWith("sub") && !s[sbase+ssubStart].startsWith("ssb"))
			ssubStart++;
		lsubStart = 1;
		// scan for subkeys
		while (lsubStart<llimit && !l[lbase+lsubStart].startsWith("sub") && !l[lbase+lsubStart].startsWith("ssb"))
			lsubStart++;
		loff=0;
		soff=0;
		assertOK();
		return true;
	}
	
	public String currentShortLine() {
		return s[sbase+soff];
	}
	
	public String currentLongLine() {
		if (loff==-1) throw new IllegalStateException("Can't read uid information from the long listing");
		return l[lbase+loff];
	}
	/**
	 * Advances to the next uid line of the short listing. The long listing can't be read
	 * while on a uid.
	 *<p>
	 * Call before nextSubkey.
	 */
	public boolean nextUid() {
		// -1 blocks currentLongLine(). It also tells nextSubkey() to jump to the first subkey.
		loff=-1;
		// From offset 0, the first call moves to the first uid line (suidStart). With ssubStart=3
		// it returns true twice, and the third call returns false.
		if (soff<suidStart) soff=suidStart-1;
		if (soff>=ssubStart) return false;
		soff++;
		return soff<ssubStart;
	}
	
	/**
	 * Advances to the next subkey, if one exists.
	 * @return true if the pointers are now on a subkey
	 */
	public boolean nextSubkey() {
		// coming from nextUid, jump to the first subkey in both listings
		if (loff==-1) {
			loff = lsubStart;
			soff = ssubStart;
			// Returns false when the key has no subkeys.
			return ssubStart<slimit;
		}
		// Both offsets advance in step. This relies on equal subkey counts, which assertOK()
		// checks.
		if (soff>=slimit) return false;
		soff++;
		loff++;
		return soff<slimit;
	}
	
	static String getShortID(String src) {
		if (src.startsWith("pub:") || src.startsWith("sec:")) {
			final String[] toks = tokenize(src, ":");
			// In the colon listing, field index 4 is the 16-digit key ID. substring(8) keeps its
			// last 8 digits to match the short form.
			return toks[4].substring(8).toUpperCase();
		} else {
			final int offset = src.indexOf("/")+1;
			// In the plain listing, the ID is the 8 characters after the '/'. For example,
			// "1024D/ABCD1234" gives "ABCD1234". Both forms are upper-cased so their case does not
			// matter.
			return src.substring(offset,offset+8).toUpperCase();
		}
	}
	
	private void assertOK() {
		String errString = null;
		boolean cond;
		cond = (sbase < s.length) && !(lbase<l.length);
		cond |= !(sbase < s.length) && (lbase<l.length);
		if (cond) errString = "One listing has ended but the other still has data";
		// Only the last 8 digits of the IDs are compared, while both listings still have a key.
		else if (!getShortID(s[sbase]).equals(getShortID(l[lbase]))) errString = "Key listings do not match";
		if (sbase+slimit>s.length || lbase+llimit>l.length) errString = "The limits are incorrect";
		// Compares the lines from the first subkey to the end of the stanza in each listing.
		if (slimit-ssubStart != llimit-lsubStart) errString = "Different number of subkeys in the two listings";
		
		// Each failing check overwrites errString, so the last failure's message is reported.
		if (errString!=null) throw new Gpg.KeyInitialisationException(errString);
		
	}
	
	/**
	 * Tokenizes returned strings, including special treatment of empty strings. So the string
	 "a::b" is broken up into three tokens - "a", "", "b".
	 @param raw the string to be tokenized.
	 @param separatorChar the separator char string to tokenize by. 
	 @return a String array containing the tokenized data.
	 */
	static String[] tokenize(String raw, String separatorChar)
	{
		final ArrayList tokens = new ArrayList();
		// Delimiters are returned as tokens, so empty fields can be seen. separatorChar must be a
		// single character for the equals() test to work.
		final StringTokenizer z = new StringTokenizer(raw, separatorChar, true);
		for (;z.hasMoreTokens();) {
			final String t = z.nextToken();
			if (t.equals(separatorChar)) {
				tokens.add("");
			} else {
				tokens.add(t);
				// Skips the separator that ends this field. For example, "a::b" gives "a", "",
				// "b", and "a:" gives only "a", with no trailing empty token.
				if (z.hasMoreTokens()) z.nextToken();
			}
		}
		final String[] result = new String[tokens.size()];
		tokens.toArray(result);
		return result;
	}
}
