/*
 * Checks how keys are read at four levels. Gpg runs the stub gpg on the Desk keyring and fills its
 * KeyRing. RawKeyData walks the colon listing and the plain listing side by side and throws when
 * they disagree. Key and KeyRing are also tested for ordering, lookup and merging of secret keys,
 * and ShellProc.getLineFrom for splitting lines and decoding.
 */
package com.galretro.gpg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The rules that reading the keys rests on. */
class KeysTest
{
	static Gpg gpg(Desk d)
	{
		// Gpg's output is discarded. The asserts require that both the stub executable and the
		// Desk's .gnupg folder are accepted.
		Gpg g = new Gpg(new PrintStream(OutputStream.nullOutputStream()));
		assertNotNull(g.getGPG(Desk.STUB));
		assertNotNull(g.getGPGHome(new File(d.home, ".gnupg").getPath()));
		return g;
	}

	@Test
	void getKeysReadsBothListingsOfBothRings() throws Exception
	{
		Gpg g = gpg(new Desk());
		// Both the public and the secret listings are read before the ring is examined.
		g.getPublicKeys();
		g.getPrivateKeys();
		assertEquals(1042300, g.version());
		Vector pub = g.kr.getTrustedPublicKeys();
		assertEquals(2, pub.size());
		Key alice = (Key)pub.get(0);
		assertEquals("Alice <a@example.org>", alice.name());
		assertEquals(2, alice.keyIDs().size(), "the primary key and its subkey");
		// The primary key is held as a 16-character long ID.
		assertEquals(16, alice.getPrimaryKey().length());
		assertEquals(2, g.kr.getSecretKeys().size());
		assertTrue(((Key)g.kr.getSecretKeys().get(0)).isSecretKey());
		assertSame(alice, g.kr.get(alice.getPrimaryKey()), "by the long ID");
		// substring(8) keeps the last eight characters, which is the short ID.
		assertSame(alice, g.kr.get(alice.getPrimaryKey().substring(8)), "by the short ID");
		assertSame(alice, g.kr.get(alice.keyIDs().get(1)), "by the subkey's ID");
		assertNull(g.kr.get("0123456789ABCDEF"));
	}

	/**
	 * In these colon lines the fifth field is the long key ID, and its last eight digits are what
	 * the plain listing shows.
	 */
	static final String PUB_A = "pub:u:1024:17:1111111122222222:2026-12-17:::u:A <a@x>::scaESCA:";
	static final String PUB_B = "pub:-:1024:17:3333333344444444:2026-12-17:::-:B <b@x>::scaESCA:";
	static final String SUB = "sub:u:1024:16:5555555566666666:2026-12-17::::::e:";

	@Test
	void listingsMustAgreeKeyByKey()
	{
		List<String> colons = List.of(PUB_A, SUB, PUB_B);
		// The keys come in the same order in both listings. A has one subkey, B has none, and
		// nextKey is false after B.
		RawKeyData raw = new RawKeyData(colons, List.of("pub  1024D/22222222 2026-12-17 A <a@x>", "sub  1024g/66666666 2026-12-17", "pub  1024D/44444444 2026-12-17 B <b@x>"));
		assertTrue(raw.nextKey());
		assertTrue(raw.nextSubkey());
		assertEquals(SUB, raw.currentLongLine());
		assertTrue(raw.nextKey());
		assertFalse(raw.nextSubkey());
		assertFalse(raw.nextKey());

		// The plain listing may carry extra uid lines that nextUid walks through before nextSubkey
		// resumes.
		raw = new RawKeyData(List.of(PUB_A, SUB), List.of("pub  1024D/22222222 2026-12-17 A <a@x>",
			"uid                            A2 <a2@x>", "uid                            A3 <a3@x>", "sub  1024g/66666666 2026-12-17"));
		assertTrue(raw.nextKey());
		assertTrue(raw.nextUid());
		assertTrue(raw.currentShortLine().endsWith("A2 <a2@x>"), "every further user id is read");
		assertTrue(raw.nextUid());
		assertFalse(raw.nextUid());
		assertTrue(raw.nextSubkey());
		assertEquals(SUB, raw.currentLongLine());

		Gpg.KeyInitialisationException e = assertThrows(Gpg.KeyInitialisationException.class,
			() -> new RawKeyData(colons, List.of("pub  1024D/44444444 2026-12-17 B <b@x>", "sub  1024g/66666666 2026-12-17")).nextKey());
		assertEquals("Key listings do not match", e.getMessage());
		e = assertThrows(Gpg.KeyInitialisationException.class,
			() -> new RawKeyData(colons, List.of("pub  1024D/22222222 2026-12-17 A <a@x>")).nextKey());
		assertEquals("Different number of subkeys in the two listings", e.getMessage());
	}

	@Test
	void keysSortByNameAndJoinTheirCounterparts()
	{
		Vector ids = new Vector(List.of("1111111122222222"));
		Date d = new Date(0);
		Key a = new Key("alice", ids, null, d, true, false, false);
		Key b = new Key("Bob", new Vector(List.of("3333333344444444")), null, d, false, false, false);
		assertTrue(a.compareTo(b) < 0, "names compare ignoring case");
		assertEquals(0, a.compareTo("ALICE"));
		// A third argument one millisecond after the epoch is already past, so the key counts as
		// expired.
		assertTrue(new Key("x", ids, new Date(1), d, true, false, false).hasExpired());

		KeyRing kr = new KeyRing();
		kr.addKey(a);
		kr.addKey(b);
		Key aSecret = new Key("alice", ids, null, d, false, true, true);
		// This secret key shares a's IDs, so adding it changes a, as the next asserts show.
		kr.addKey(aSecret);
		assertTrue(a.isRevoked(), "a revoked secret key revokes its public counterpart");
		// After the merge only b is listed as a public key, and no key is listed as trusted.
		assertEquals(List.of(b), kr.getPublicKeys());
		assertEquals(List.of(), kr.getTrustedPublicKeys());
		// Although aSecret has the same IDs, lookup by short ID still returns a.
		assertSame(a, kr.get("22222222"), "the first key added keeps the ID");
		// Digits are grouped in fours, separated by single spaces.
		assertEquals("1234 5678 9012", Key.format("123456789012"));
	}

	static String line(String bytes, String encoding) throws Exception
	{
		// ISO-8859-1 turns each char below 256 into one byte, so the test strings carry exact raw
		// bytes.
		return ShellProc.getLineFrom(new ByteArrayInputStream(bytes.getBytes("ISO-8859-1")), encoding);
	}

	@Test
	void getLineFromSplitsAtNewlines() throws Exception
	{
		// Only "\n" ends a line, so the "\r" stays in the first result, the blank line comes back
		// as "", and the unterminated "last" is still returned.
		InputStream in = new ByteArrayInputStream("a\r\n\nlast".getBytes());
		assertEquals("a\r", ShellProc.getLineFrom(in, null));
		assertEquals("", ShellProc.getLineFrom(in, null));
		assertEquals("last", ShellProc.getLineFrom(in, null));
		// At end of input the result is null rather than "".
		assertNull(ShellProc.getLineFrom(in, null));
		assertEquals("José", line("Jos\u00c3\u00a9\n", "utf-8"));
		assertEquals("\u20ac\ud83d\ude00", line("\u00e2\u0082\u00ac\u00f0\u009f\u0098\u0080\n", "utf-8"), "three and four bytes");
	}
}
