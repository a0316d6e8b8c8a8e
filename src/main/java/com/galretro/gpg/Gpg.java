/*
 * Drives the gpg command-line program as a child process to list keys, to encrypt or sign, and to
 * decrypt or verify, reading the "[GNUPG:]" status lines it writes. getGPGHome and getGPG must
 * first set gpgHome and gpgPath, because every call that goes through checkInited needs both.
 * getPublicKeys and getPrivateKeys fill the shared KeyRing kr, which the decrypt, signature and
 * options code later use to turn key ids into Key objects. encode and decode build an argument
 * vector through initArgs and start a ShellProc. They write passphrases to its command fd and
 * return a Run whose status bits tell the caller what to supply next through the Run's continue
 * methods.
 */
package com.galretro.gpg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
    Represents the GPG interface.
*/
public class Gpg {

    /**
     * Each status constant is its own power of two, so several can be OR'd into Run.status at once
     * and tested with getFlag. PASS_NEEDED means a key passphrase is still wanted, either for
     * continueDecrypt or because encode met a bad or missing one.
     */
    public static final int PASS_NEEDED = 1;
    /**
     * Set when gpg asks for the detached signature's filename; the caller answers with
     * continueDetachedSig.
     */
    public static final int DETACHED_SIG_FILE = 2;
    public static final int ENCRYPTED = 4;
    /**
     * Added only when gpg reports DECRYPTION_OKAY.
     */
    public static final int DECRYPT_SUCCEEDED = 8;
    public static final int SIGNED = 16;
    public static final int VERIFY_SUCCEEDED = 32;
    /**
     * Set when gpg reports NODATA, or when pasteboard text lacks a begin or end armor marker, in
     * which case gpg is never started.
     */
    public static final int NO_DATA = 64;
    /**
     * interpretDecode's fallback when the status line after the recipient list is neither
     * USERID_HINT nor GOOD_PASSPHRASE.
     */
    public static final int NO_PRIVATE_KEY = 128;
    /**
     * Set from an ERRSIG line; the run's signKey is then a PlaceHolderKey built from the key id.
     */
    public static final int NO_PUBLIC_KEY = 256;
    public static final int MISSING_ALGORITHM = 512;
    /**
     * Set when gpg reports GOOD_PASSPHRASE without asking for one; continueDecrypt must then be
     * called with null.
     */
    public static final int NO_PASSPHRASE_NEEDED = 1024;
    /** 
    * The data is (or was) encrypted with a symmetric cipher.
    */
    public static final int ENCRYPTED_CONVENTIONALLY = 2048;
    
    /// A passphrase is needed for conventional decryption.
    public static final int CONVENTIONAL_PASS_NEEDED = 4096;


    /**
     * An error occurred; see the log for details.
     */
    public static final int ERROR_CHECK_LOG = 8192;
    
    /**
     * Added only after a good, valid signature that is followed directly by TRUST_UNDEFINED.
     */
    public static final int SIG_UNTRUSTED = 16384;

    /**
     * Unchecked exception type; no code in this class throws it.
     */
    public static class KeyInitialisationException extends RuntimeException {
        public KeyInitialisationException() {
            super();
        }
        
        public KeyInitialisationException(String message) {
            super (message);
        }
    }

    /**
     * Parses the creation and expiry columns of the colon key listing, e.g. "2004-03-15".
     */
    public static DateFormat GPG_DATE = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Executable path chosen by getGPG; it becomes the first element of every command.
     */
    String gpgPath;
    /**
     * Home directory chosen by getGPGHome; key ring files and option files are looked up under it.
     */
    String gpgHome;

    /**
     * The user's home directory plus "/.gnupg"; initArgs leaves out --homedir when gpgHome equals
     * this.
     */
    String gpgHomeDefault = new StringBuffer().append(System.getProperty("user.home")).append("/.gnupg").toString();
    Key defaultKey;
    Vector encryptTos; //of key
    /**
     * Null until hasCommentField first reads the options file, then holds the cached answer.
     */
    Boolean hasCommentField;
    
    //cached values
    int version;
    
    /**
     * Receives pl diagnostics and is handed to every ShellProc; the Gpg(PrintStream) constructor
     * may set it to null, which silences pl.
     */
    PrintStream log = System.out;

    /**
     * Passed as the --charset value on every command that initArgs builds.
     */
    private String gpgEncType = "utf8";
    /**
     * Column where names begin in the plain key listing; 0 means not yet known, and
     * getNameFromLine fixes it from the first pub line and keeps it for the life of this object.
     */
    int shortListingNamesStartAt = 0;
    /**
     * lastModified times of the two ring files at the last load; updateKeyInfo reloads when either
     * file is newer.
     */
    long pubRingDate;
    long secRingDate;

    /**
     * Holds every key from both listings; decode, continueSigned, getDefaultKey and getEncryptTos
     * look key ids up here.
     */
    public KeyRing kr = new KeyRing();

    /**
     * One gpg invocation and the state of talking to it. status collects flags; the caller checks
     * them and then calls continueDecrypt, continueConventionalDecrypt, continueDetachedSig or
     * continueSigned, each of which reads further status lines from p.
     */
    public class Run {
        Vector recipients;
        IOSrc src;
        IOSrc dest;
        public ShellProc p;
        /**
         * Kept so that restartRunForDecrypt can answer the detached-signature prompt again on a
         * new process.
         */
        String detachedSigLoc;
        int status;
        Key signKey;
        Date signDate;
        
        public Run (IOSrc src, IOSrc dest) {
            this.src = src;
            this.dest = dest;
        }
        
        //Set when the process was killed after a bad passphrase; the next
        // continue call restarts it.
        boolean runNeedsRestarting = false;

        void addFlag (int x) {
            status |= x;
        }

        void clearFlag(int x) {
            status &= ~ x;
        }

        /** Returns true if all bits of flag are set in the status of this run.
        */
        public boolean getFlag(int flag) {
            // All bits must match, e.g. getFlag(SIGNED | ENCRYPTED) (16 | 4 = 20) is false when
            // only SIGNED is set; encode's MultiSrc loop relies on this.
            return (status & flag) == flag;
        }

        public Vector getRecipients() {
            return recipients;
        }
        
        public Key getSignKey() {
            return signKey;
            }

        public Date getSignDate() {
            return signDate;
        }
        
        /**
         * Forcibly terminates this run - e.g. if the user decides enough is enough.
         */
        public void terminateRun() {
            p.destroy();
        }

        /**
            Supplies the detached signature file that gpg asked for.
            @param f the location of the detached signature.
        */
        public void continueDetachedSig(String f) {
            // Stored before the state check so that a later restart can reuse the path.
            detachedSigLoc = f;
            if (!getFlag(DETACHED_SIG_FILE)) throw new IllegalStateException("Can't continue here if we're not using a datached signature");
            // The path goes to gpg's command fd, one status line is consumed, and the output is
            // then read as for a new decode, so the run may next report PASS_NEEDED or another
            // state.
            p.writeLine(f);
            readLine(p);
            clearFlag(DETACHED_SIG_FILE);
            interpretDecode(this, false);
        }

        /**
            Allows you to get a deferred 'passphrase required' that is needed.
            @param pass is NULL or the passphrase for this run (dependent on the status of
                this run).
        */
        public void continueDecrypt(String pass) {
            // A bad passphrase left this run's process destroyed; a fresh decode is started and
            // its process and status adopted before the new passphrase is written.
            if (runNeedsRestarting) {
                restartRunForDecrypt();
            }
            String s = "";
            // null is allowed only when NO_PASSPHRASE_NEEDED is set, and a non-null passphrase
            // only when it is not.
            if (pass == null & !getFlag(NO_PASSPHRASE_NEEDED)) throw new IllegalArgumentException("Cannot supply a blank passphrase when gpg requested one.");
            if (pass != null & getFlag(NO_PASSPHRASE_NEEDED)) throw new IllegalArgumentException("No passphrase was required (and you called continueDecrypt with one).");
            if (pass != null) {
                // After the passphrase is written, lines are skipped until gpg acknowledges with
                // GOT_IT; the next status line tells whether it was accepted.
                p.writeLine(pass);
                clearFlag(PASS_NEEDED);
                while (!p.readLine().equals("[GNUPG:] GOT_IT"));
                s = readLine(p);
            }
            // On BAD_PASSPHRASE gpg asks again; the code waits for that prompt, kills the process
            // and marks the run, so the next continueDecrypt call restarts from scratch.
            if (s.startsWith("[GNUPG:] BAD_PASSPHRASE")) {
                while (!readLine(p).equals("[GNUPG:] GET_HIDDEN passphrase.enter"));
                addFlag(PASS_NEEDED);
                p.destroy();
                runNeedsRestarting = true;
                return;
            }
            // With no passphrase needed, s is still "", so this test passes through the
            // NO_PASSPHRASE_NEEDED flag.
            if ((status & NO_PASSPHRASE_NEEDED) > 0 || s.startsWith("[GNUPG:] GOOD_PASSPHRASE")) {
                //from here on in, it should output the message then signature checking as normal
                String l = readLine(p);
                // Status lines are skipped up to BEGIN_DECRYPTION; if output ends first, the
                // process is killed and the run keeps its current flags.
                while (l != null && !l.startsWith("[GNUPG:] BEGIN_DECRYPTION")) {
                    l = readLine(p);
                }
                if (l == null) {
                    terminateRun();
                    return;
                } else {
                    // Non-file destinations get the plaintext that the ShellProc held back; file
                    // destinations were given --output, so gpg wrote the file itself.
                    if (!(dest instanceof FileSrc)) dest.handleOutput(p.readDeferred());
                    s = readLine(p);
                    if (s == null) {
                        // no further status output
                    } else if (s.equals("[GNUPG:] DECRYPTION_OKAY")) {
                        addFlag(DECRYPT_SUCCEEDED);
                        p.destroy();
                    } else if (s.startsWith("[GNUPG:] SIG_ID") || s.startsWith("[GNUPG:] ERRSIG") || s.startsWith("[GNUPG:] BADSIG")) {
                        // Rewound so that continueSigned reads the same signature line again.
                        p.rewindLine();
                        addFlag(SIGNED);
                        continueSigned();
                    }
                }
            }
        }

        /**
         * Reads the signature status block. After SIG_ID comes GOODSIG or BADSIG, whose field 2 is
         * looked up in kr. A bare BADSIG just sets signKey. Anything else is read as ERRSIG, which
         * gives a placeholder key and NO_PUBLIC_KEY. The method then drains lines looking for
         * DECRYPTION_OKAY and always destroys the process.
         */
        public void continueSigned() {
            String s = readLine(p);
            if (s.startsWith("[GNUPG:] SIG_ID ")) {
                // Fields by position: 0 "[GNUPG:]", 1 "SIG_ID", 2 id, 3 date, 4 seconds since the
                // epoch, so a value of 1000 gives Date(1000000) in milliseconds.
                String[] tokens = tokenize(s, " ");
                long l = 0;
                try {
                    // A field that fails to parse leaves l at 0, so signDate becomes the epoch.
                    l = Long.parseLong(tokens[4]);
                } catch (NumberFormatException e) {
                }
                signDate = new Date (l * 1000);
                s = readLine(p);
                tokens = tokenize(s, " ");
                if (s.startsWith("[GNUPG:] GOODSIG")) {
                    signKey = kr.get(tokens[2]);
                    s = readLine(p);
                    if (s.startsWith("[GNUPG:] VALIDSIG")) {
                        addFlag(VERIFY_SUCCEEDED);
                        // Reads one line ahead to check for TRUST_UNDEFINED, then rewinds so the
                        // drain loop below still sees that line.
                        String peek = readLine(p);
                        if (peek != null && peek.startsWith("[GNUPG:] TRUST_UNDEFINED")) {
                            addFlag(SIG_UNTRUSTED);
                            }
                        p.rewindLine();
                        }
                    }
                else if (s.startsWith("[GNUPG:] BADSIG")) {
                    signKey = kr.get(tokens[2]);
                    }
                }
                else if (s.startsWith("[GNUPG:] BADSIG")) {
                    String[] tokens = tokenize(s, " ");
                    signKey = kr.get(tokens[2]);
                }
                else {
                    // ERRSIG fields by position: 2 key id and 6 time, as the next comment lists;
                    // the key is not in the ring, so a PlaceHolderKey stands for it.
                    String[] tokens = tokenize(s, " ");
                    long l = 0;
                    try {
                        // ERRSIG <keyid> <pkalgo> <hashalgo> <class> <time> <rc>
                        l = Long.parseLong(tokens[6]);
                    } catch (NumberFormatException e) {
                    }
                    signDate = new Date (l * 1000);
                    signKey = new PlaceHolderKey(tokens[2]);
                    addFlag(NO_PUBLIC_KEY);
                }

            while (s != null && !s.startsWith("[GNUPG:] DECRYPTION_OKAY")) s = readLine(p);
            // For signed-only input that has no DECRYPTION_OKAY, the drain reaches end of output
            // and DECRYPT_SUCCEEDED stays clear.
            if (s != null && s.startsWith("[GNUPG:] DECRYPTION_OKAY")) addFlag(DECRYPT_SUCCEEDED);
            p.destroy();
        }
        
        /**
         * Re-runs a full, not list-only, decode with the saved recipients and replays the
         * detached-signature path if asked. It then takes over the new process and status, while
         * signKey and signDate stay as they were.
         */
        void restartRunForDecrypt() {
            pl("Restarting run...");
            Run newRun = decode(src, dest, false, recipients);
            if ((newRun.status & DETACHED_SIG_FILE) > 0) {
                newRun.continueDetachedSig(detachedSigLoc);
            }
            p = newRun.p;
            status = newRun.status;
            runNeedsRestarting = false;
        }
        
        /**
         * Same restart rule as continueDecrypt. Here the passphrase is written without checks, and
         * the code then waits for GOT_IT and for BEGIN_DECRYPTION.
         */
        public void continueConventionalDecrypt(String pass) {
            if (runNeedsRestarting) {
                restartRunForDecrypt();
            }
            String s = "";
            p.writeLine(pass);
            clearFlag(CONVENTIONAL_PASS_NEEDED);
            while (!p.readLine().equals("[GNUPG:] GOT_IT"));
            while (!readLine(p).startsWith("[GNUPG:] BEGIN_DECRYPTION"));
            if (!(dest instanceof FileSrc)) dest.handleOutput(p.readDeferred());
            s = readLine(p);
            if (s == null) {
                // no further status output
            } else if (s.equals("[GNUPG:] DECRYPTION_FAILED")) {
                addFlag(CONVENTIONAL_PASS_NEEDED);
                p.destroy();
                runNeedsRestarting = true;
            } else if (s.equals("[GNUPG:] DECRYPTION_OKAY")) {
                addFlag(DECRYPT_SUCCEEDED);
                p.destroy();
            } else if (s.startsWith("[GNUPG:] SIG_ID") || s.startsWith("[GNUPG:] ERRSIG") || s.startsWith("[GNUPG:] BADSIG")) {
                p.rewindLine();
                addFlag(SIGNED);
                continueSigned();
            }
        }
    }

    /**
     * Uses the default home and the first gpg found, then loads both listings; the results stay in
     * kr.
     */
    public static void main(String[] args) {
        Gpg g = new Gpg();
        g.getGPGHome(null);
        g.getGPG(null);
        g.getPublicKeys();
        g.getPrivateKeys();
    }
    
    /** Constructor allowing the specification of the logging location */
    public Gpg(PrintStream p) {
        this.log = p;
    }
    
    public Gpg() {
    }

    /**
     * Both getGPGHome and getGPG must have found something first, or this throws.
     */
    private void checkInited() {
        if (gpgHome == null || gpgPath == null) {
            throw new RuntimeException("GPG directories not initialised");
        }
    }

    /**
     * The modification time is read before listing, so a change made during the listing still
     * counts as newer at the next updateKeyInfo.
     */
    public void getPublicKeys() {
        File f = new File(new StringBuffer().append(gpgHome).append("/pubring.gpg").toString());
        pubRingDate = f.lastModified();
        getKeys(false);
    }

    public void getPrivateKeys() {
        File f = new File(new StringBuffer().append(gpgHome).append("/secring.gpg").toString());
        secRingDate = f.lastModified();
        getKeys(true);
    }

    /**
     * Runs the listing twice: once with --with-colons for the fixed fields, and once plain, read
     * as utf-8, for display names. RawKeyData walks both in step. The photo option depends on
     * version(), which encodes 1.3.3 as 1030300, so 1.0.7 up to just below 1.3.3 get
     * --no-show-photos and later versions get --list-options.
     */
    private void getKeys(boolean secret) {
        checkInited();

        Vector v = new Vector();
        initArgs(v);
        v.add (new StringBuffer("--list-").append(secret ? "secret" : "public").append("-keys").toString());
        v.add("--with-colons");

        //Photo ids are suppressed with an option that depends on the gpg version.
        if (version() >= 1000700 && version() < 1030300)
            v.add("--no-show-photos");
        if (version() >= 1030300) {
            v.add("--list-options");
            v.add("no-show-photos");
        }
        String[] ss = new String[v.size()];
        v.toArray(ss);
        ShellProc p = new ShellProc(ss, log);
        p.exec();
        Vector r = p.getAllOutput(true, null);
        // The second run reuses the same arguments minus --with-colons.
        v.remove("--with-colons");
        ss = new String[v.size()];
        v.toArray(ss);
        ShellProc q = new ShellProc(ss, log);
        q.exec();
        Vector rr = q.getAllOutput(true, "utf-8");
        
        //zap all the empty lines
        int ssize;
        // Vector.remove(Object) drops only the first match, so the loop repeats until the size
        // stops shrinking and every empty line is gone.
        do {
            ssize = rr.size();
            rr.remove("");
        } while (ssize > rr.size());

        // The raw lists are reachable only through raw afterwards.
        RawKeyData raw = new RawKeyData(r, rr);
        r = null;
        rr = null;
        while (raw.nextKey()) {
            String pubLine = raw.currentLongLine();

            Vector uids = new Vector();
            Vector keyIDs = new Vector();
            boolean trusted = false;
            boolean revoked = false;
            Date expiryDate = null;
            Date creationDate = null;
            boolean expired;
            // Colon fields by position: 1 validity, 4 key id, 5 creation, 6 expiry. tokenize keeps
            // empty fields, so "pub:f::17:ABCD" gives tokens[1] "f" and tokens[4] "ABCD".
            String[] pubTokens = tokenize(pubLine, ":");

            String name = getNameFromLine(raw.currentShortLine());
            // Only the primary name has its \xNN escapes decoded; names added in the uid loop are
            // kept as listed.
            if (name != null) name = latin1Decode(name);

            String trust = pubTokens[1];
            // Validity "r" marks the key revoked, and the uid loop below then adds no further
            // names.
            if (trust.equals("r")) revoked = true;
            if (name != null) {
                String hexID = pubTokens[4];
                keyIDs.add(hexID);
                uids.add(name);
            }
            if (!secret) {
                // Only the public listing sets trusted, for validity "f" or "u"; secret keys stay
                // untrusted.
                if (trust.equals("f") || trust.equals("u")) {
                    trusted = true;
                }
            }
            String ex = pubTokens[6];
            expired = false;
            // If a date fails to parse, the dates read so far are kept and the rest stay null.
            try {
                creationDate = GPG_DATE.parse(pubTokens[5]);
                if (ex.length() > 0) {
                    //key has expiry date
                    expiryDate = GPG_DATE.parse(ex);
                    if (!expiryDate.after(new Date()))
                        expired = true;
                }
            } catch (ParseException e) {
            }
            // Each further uid adds a name unless it is a photo line or the key is revoked.
            while (raw.nextUid()) {
                String n = getNameFromLine(raw.currentShortLine());
                if (n == null || revoked) continue;
                uids.add(n);
            }

            // Subkey ids go into the same keyIDs vector as the primary id, and that vector is
            // shared by every Key made for this primary.
            while (raw.nextSubkey()) {
                String subLine = raw.currentLongLine();
                String[] subTokens = tokenize(subLine, ":");
                keyIDs.add(subTokens[4]);
            }
            // One Key is made per name, all sharing the ids, dates and flags; a key whose names
            // are all photo lines adds nothing to kr.
            Iterator ii = uids.iterator();
            while (ii.hasNext()) {
                Key k = new Key((String)ii.next(), keyIDs, expiryDate, creationDate, trusted, secret, revoked);
                kr.addKey(k);
            }
        }
    }

    /**
     * The first call fixes the name column at the '/' offset plus 21; for example, a '/' at index
     * 10 puts names at index 31 for every later line. A line shorter than that column makes
     * substring throw.
     */
    public String getNameFromLine(String withoutColonsLine) {
        if (shortListingNamesStartAt == 0) {
            if (!withoutColonsLine.startsWith("pub")) throw new IllegalArgumentException("The first call to getNameFromLine must be with a 'pub' line");
            int offset = withoutColonsLine.indexOf("/");
            if (offset == -1) throw new IllegalStateException("Can't parse the 'pub' line format");
            // Names start 21 characters after the '/' of the key id.
            shortListingNamesStartAt = offset + 21;
        }
        String name = withoutColonsLine.substring(shortListingNamesStartAt);
        // Returns null for uat lines or bracketed "image of size" text.
        return (withoutColonsLine.startsWith("uat") || (name.startsWith("[") && name.endsWith("]") && name.indexOf("image of size") != -1)) ? null : name; //Photo id lines carry no name.
    }

    /**
     * Reloads only when either ring file is newer than at the last load; kr is cleared first, so
     * keys removed from the rings disappear.
     */
    public void updateKeyInfo() {
        checkInited();
        //First compare the dates.
        File pub = new File(new StringBuffer(gpgHome).append("/pubring.gpg").toString());
        File sec = new File(new StringBuffer(gpgHome).append("/secring.gpg").toString());
        if (pub.lastModified() > pubRingDate || sec.lastModified() > secRingDate) {
            kr.clear();
            getPublicKeys();
            getPrivateKeys();
        }
    }

    /**
     * current is tried only if it ends in "gpg"; otherwise the first fixed path is tried. If that
     * file is missing, the fixed paths are tried in order and the first that exists wins. When
     * none exists, the method returns null and gpgPath keeps its old value.
     */
    public String getGPG(String current) {
        String [] paths = {"/usr/local/bin/gpg", "/sw/usr/bin/gpg", "/sw/bin/gpg"};
        String toTest;
        if (current != null && current.endsWith("gpg")) {
            toTest = current;
        } else {
            toTest = paths[0];
        }
        File gpg = new File (toTest);
        if (!gpg.exists()) {
            for (int i = 0; i < paths.length; i++) {
                toTest = paths[i];
                gpg = new File (toTest);
                if (gpg.exists())
                    break;
            }
        }
        if (gpg.exists()) {
            gpgPath = toTest;
            return gpgPath;
        } else {
            return null;
        }
    }

    /**
     * A directory qualifies if it holds pubring.gpg, options or gpg.conf; otherwise the default
     * home is tried. If neither qualifies, the method returns null and gpgHome is left as it was.
     */
    public String getGPGHome(String h) {
        String toTest;
        if (h != null) {
            toTest = h;
        } else {
            toTest = gpgHomeDefault;
        }
        File f = new File(new StringBuffer(toTest).append("/pubring.gpg").toString());
        File g = new File(new StringBuffer(toTest).append("/options").toString());
        File gg = new File(new StringBuffer(toTest).append("/gpg.conf").toString());
        if (!f.exists() && !g.exists() && !gg.exists()) {
            toTest = gpgHomeDefault;
            f = new File(new StringBuffer(toTest).append("/pubring.gpg").toString());
            g = new File(new StringBuffer(toTest).append("/options").toString());
            gg = new File(new StringBuffer(toTest).append("/gpg.conf").toString());
        }
        if (f.exists() || g.exists() || gg.exists()) {
            gpgHome = toTest;
            return gpgHome;
        } else {
             return null;
        }
    }

     /**
     *      Encipher data for public key decryption
     *
     *      @param src the source to read in and encipher
     *      @param dest the destination (file or output)
     *      @param recipients the people who will be able to decrypt the destination file; null signs only.
     *      @param signKey the key to sign with, if signing is desired, NULL if not.
     *      @param passphrase the passphrase of the signing key.
     */

    public Run encode(IOSrc src, IOSrc dest, Vector recipients, Key signKey, String passphrase) {
        // Public-key path: no symmetric passphrase.
        return encode(src, dest, recipients, signKey, passphrase, null);
    }

    /**
     *      Encipher data for conventional decryption
     */
    
    public Run encodeConventional(IOSrc src, IOSrc dest, String encryptPassphrase, Key signKey, String passphrase) {
        return encode(src, dest, null, signKey, passphrase, encryptPassphrase);
    }
    
    /**
     * Recipients and a symmetric passphrase rule each other out. For a MultiSrc, dest must be a
     * MultiSrc with matching indices; each pair is encoded in turn and the loop stops at the first
     * run that lacks any expected flag or needs a passphrase. For example, signing plus recipients
     * expects 16 | 4 = 20. With zero sources the result is null.
     */
    Run encode(IOSrc src, IOSrc dest, Vector recipients, Key signKey, String passphrase, String conventionalPass) {
        if (recipients != null && conventionalPass != null) throw new IllegalStateException("Cannot encrypt with public key and symmetric cipher at once");
        if (conventionalPass != null && conventionalPass.equals("")) throw new IllegalStateException("Cannot use a blank password for symmetric encrypt");
        if (src instanceof MultiSrc) {
            MultiSrc msrc = (MultiSrc)src;
            int what = 0;
            if (signKey != null) what |= SIGNED;
            if (!(conventionalPass == null)) what |= ENCRYPTED_CONVENTIONALLY;
            if (recipients != null) what |= ENCRYPTED;
            Run r = null;
            for (int i = 0; i < msrc.count(); ++i) {
                r = encode(msrc.get(i), ((MultiSrc)dest).get(i), recipients, signKey, passphrase, conventionalPass);
                // stop at the first source that fails
                if (!r.getFlag(what) || r.getFlag(PASS_NEEDED)) return r;
            }
            return r;
        } else {
            checkInited();
            Run run = new Run(src, dest);
            run.signKey = signKey;
            run.recipients = recipients;
            Vector v = new Vector();
            initArgs(v);
            // --command-fd 0 makes gpg read passphrases from stdin, and --status-fd 2 sends status
            // lines to stderr, where readLine picks them out by their prefix.
            v.add("--always-trust");
            v.add("--command-fd");
            v.add("0");
            v.add("--status-fd");
            v.add("2");
            v.add("--no-tty");
            // Pasteboard output is ASCII-armored, and a comment header is added only when the
            // options file has no comment line of its own.
            if (dest instanceof PasteboardSrc) {
                v.add("--armor");
                if (!hasCommentField()) {
                    v.add("--comment");
                    v.add("Generated by Gpg Tools - http://www.tools-maker.example/gpgtools");
                }
            }
            if (dest instanceof FileSrc) {
                v.add("--output");
                v.add(dest.getString());
            }
            if (signKey != null) {
                v.add("--default-key");
                v.add(new StringBuffer("0x").append(signKey.getPrimaryKey()).toString());
            }
            // Sign-only mode clearsigns for the pasteboard and makes a detached signature
            // otherwise. Recipient mode adds --no-encrypt-to so that options-file encrypt-to keys
            // are left out, and names each key's primary id. The remaining case is symmetric
            // encryption.
            if ((recipients == null && conventionalPass == null) && (dest instanceof PasteboardSrc)) {
                v.add("--clearsign");
            } else if ((recipients == null && conventionalPass == null) && !(dest instanceof PasteboardSrc)) {
                v.add("--detach-sign");
            } else if ((recipients == null && conventionalPass == null) && dest instanceof FileSrc) {
                v.add("--detach-sign");
            } else if (recipients != null) {
                v.add("--no-encrypt-to");
                Iterator i = recipients.iterator();
                while (i.hasNext()) {
                    Key k = (Key)i.next();
                    v.add("--recipient");
                    v.add(new StringBuffer("0x").append(k.getPrimaryKey()).toString());
                }
                v.add("--encrypt");
                if (signKey != null) v.add("--sign");
            } else {
                v.add("--symmetric");
                if (signKey != null) v.add("--sign");
            }
            // A file source is named as the last argument; other sources are written to stdin
            // after the passphrases.
            if (src instanceof FileSrc) {
                v.add(src.getString());
            }

            String[] ss = new String[v.size()];
            v.toArray(ss);
            ShellProc p = new ShellProc(ss, log);
            run.p = p;
            p.exec();
            String r = readLine(p); //1

            // gpg prints no status line at all when it fails at once, e.g. when the output can't
            // be created.
            if (r != null && r.startsWith("[GNUPG:] USERID_HINT")) {
                // After USERID_HINT, two status lines are skipped before the passphrase is written
                // and one after it. The next line then decides: BAD_PASSPHRASE or
                // MISSING_PASSPHRASE returns a killed run marked PASS_NEEDED.
                readLine(p); //2
                readLine(p); //3
                p.writeLine(passphrase);
                readLine(p); //4 - OK
                r = readLine(p);
                if (r.startsWith("[GNUPG:] BAD_PASSPHRASE") || r.startsWith("[GNUPG:] MISSING_PASSPHRASE")) {
                    run.addFlag(PASS_NEEDED);
                    p.destroy();
                    return run;
                }
            }
            // With both a signing key and a symmetric passphrase, NEED_PASSPHRASE_SYM must come
            // next; anything else is only logged.
            if (conventionalPass != null && signKey != null) {
                r = readLine(p);
                if (!r.startsWith("[GNUPG:] NEED_PASSPHRASE_SYM")) {
                    // Something's wrong.
                    pl("Expected NEED_PASSPHRASE_SYM");
                }
            }
            // The symmetric passphrase is answered the same way, and ENCRYPTED_CONVENTIONALLY is
            // set once it has been written.
            if (r != null && r.startsWith("[GNUPG:] NEED_PASSPHRASE_SYM")) {
                //here we need to fetch the second passphrase.
                readLine(p);
                p.writeLine(conventionalPass);
                readLine(p); //4 - OK
                r = readLine(p);
                run.addFlag(ENCRYPTED_CONVENTIONALLY);
            }

            // Only GOOD_PASSPHRASE or BEGIN_ENCRYPTION leads on to the data step; anything else is
            // logged and the process killed, leaving the run without success flags.
            if (r != null && (r.startsWith("[GNUPG:] GOOD_PASSPHRASE") || r.startsWith("[GNUPG:] BEGIN_ENCRYPTION"))) {
                if (r.startsWith("[GNUPG:] BEGIN_ENCRYPTION")) {
                    run.addFlag(ENCRYPTED);
                }

                // A non-file source's bytes are written to stdin, which is then closed, and gpg's
                // output is read. A file source with a non-file destination writes nothing but
                // still reads the output. File to file reads nothing, since gpg writes to
                // --output.
                byte[] resultData = null;
                //if it's all gone ok, just write the input and read whatever's written out
                if (!(src instanceof FileSrc)) {
                    resultData = p.writeCloseRead(src.getInput());
                } else if (!(dest instanceof FileSrc)) {
                    resultData = p.writeCloseRead(new byte[0]);
                }
                // Sign-only output looks for SIG_CREATED in one line. Sign plus encrypt checks two
                // lines, since either order may appear. A missing line becomes "", so its
                // startsWith tests simply fail.
                if (signKey != null) {
                    String line1;
                    line1 = readLine(p);
                    if (line1 == null) line1 = ""; // gpg failed after the passphrase
                    if (recipients == null) {
                        //signed
                        if (line1.startsWith("[GNUPG:] SIG_CREATED")) run.addFlag(SIGNED);
                        //we could do a little more checking on the SIG_CREATED data here.
                    } else {
                        String line2;
                        line2 = readLine(p);
                        if (line2 == null) line2 = "";
                        // one of these should have signed data and one should have the begin encryption.
                        if (line1.startsWith("[GNUPG:] SIG_CREATED") || line2.startsWith("[GNUPG:] SIG_CREATED"))
                            run.addFlag(SIGNED);
                        if (line1.startsWith("[GNUPG:] BEGIN_ENCRYPTION") || line2.startsWith("[GNUPG:] BEGIN_ENCRYPTION")) {
                            run.addFlag(ENCRYPTED);
                        }
                    }
                }
                // Only a pasteboard destination is handed the bytes read back.
                if (dest instanceof PasteboardSrc) {
                    dest.handleOutput(resultData);
                }
                return run;
            } else {
                pl(new StringBuffer("Expected something - not ").append(r).toString());
                p.destroy();
                return run;
            }
        }
    }

    /**
     * The separators come back as tokens, so a separator met where a field is expected stands for
     * an empty field. For example, "a::b" gives ["a", "", "b"] and ":a" gives ["", "a"], but a
     * trailing "a:" gives just ["a"].
     */
    static String[] tokenize(String raw, String separatorChar) {
        ArrayList tokens = new ArrayList();
        StringTokenizer z = new StringTokenizer(raw, separatorChar, true);
        while (z.hasMoreTokens()) {
            String t = z.nextToken();
            // if there's nothing before the separator, add an empty
            if (t.equals(separatorChar)) tokens.add("");
            else {
                tokens.add(t);
                if (z.hasMoreTokens()) z.nextToken(); //skip the separator char!
            }
        }
        String[] result = new String[tokens.size()];
        tokens.toArray(result);
        return result;
    }

    /**
        Decrypts or verifies src, listing the recipients first.
        NOTE you must destroy any unused runs.
    */

    public Run decode(IOSrc src, IOSrc dest) {
        // The first, list-only run serves only to collect the recipients, and is then ended. The
        // second run does the decryption and carries them.
        Run temp = decode(src, dest, true, null);
        // The recipient list is read from the list-only run after it has been stopped and is
        // carried into the real run.
        temp.terminateRun();
        return decode(src, dest, false, temp.recipients);
    }
    
    /**
        Runs gpg --decrypt on src. If listOnly is true, gpg only lists the
        recipients and nothing is written to dest.
     */
    Run decode(IOSrc src, IOSrc dest, boolean listOnly, Vector recipients) {
        // list-only mode adds --list-only and writes no output. File sources are named directly,
        // while other sources are read by gpg from a named pipe at a new path.
        checkInited();
        Run run = new Run(src, dest);
        run.recipients = recipients;
        Vector v = new Vector();
        initArgs(v);
        v.add("--command-fd");
        v.add("0");
        v.add("--status-fd");
        v.add("2");
        v.add("--no-tty");
        if (listOnly) {
            v.add("--list-only");
        } else if (dest instanceof FileSrc) {
            v.add("--output");
            v.add(dest.getString());
        }
        v.add("--decrypt");
        final String pipe = (src instanceof FileSrc) ? null : pipePath();
        if (src instanceof FileSrc) {
            v.add(src.getString());
        } else {
            v.add(pipe);
        }
        String[] ss = new String[v.size()];
        v.toArray(ss);
        ShellProc p = new ShellProc(ss, log);
        run.p = p;

        // Pasteboard text must contain both a begin and an end armor marker, or NO_DATA is
        // returned before gpg is started.
        if (src instanceof PasteboardSrc) {
            //the pasteboard data is fed to gpg through a named pipe, written
            // from a background thread.
            boolean hasStart = false;
            boolean hasEnd = false;
            boolean isSig = false;
            String s = null;
            try {
                // ISO-8859-1 maps every byte to exactly one char, so the marker search works
                // whatever the text's real encoding.
                s = new String(src.getInput(), "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (s.indexOf ("-----BEGIN PGP MESSAGE-----") != -1) hasStart = true;
            if (s.indexOf ("-----BEGIN PGP SIGNED MESSAGE-----") != -1) {
                isSig = true;
                hasStart = true;
            }
            if (s.indexOf ("-----END PGP MESSAGE-----") != -1 || s.indexOf ("-----END PGP SIGNATURE-----") != -1) hasEnd = true;
            if (!(hasStart & hasEnd)) {
                run.addFlag(NO_DATA);
                return run;
            }
            // The pipe must exist before gpg starts; if it can't be made, ERROR_CHECK_LOG is set
            // and gpg is not run.
            if (pipe == null || !NativeIO.setupNamedPipe(pipe)) {
                pl("Couldn't create named pipe.");
                run.addFlag(ERROR_CHECK_LOG);
                return run;
            }
            p.exec();
            // Writing happens on its own thread because opening a named pipe for writing normally
            // waits until gpg opens it for reading.
            Runnable bgWriter = new Runnable() {
                public void run() {
                    NativeIO.writeBytesToFile(src.getInput(), pipe);
                }
            };
            new Thread (bgWriter).start();
            p.startReader();
        } else { //it's a file
            p.exec();
        }

        // The first status line is classified here for both list-only and full runs.
        return interpretDecode(run, listOnly); 
    }
    
    /**
     * A path for a named pipe in a new folder that only this user can enter, so no one else reads
     * or writes the data, and each decode has a pipe of its own. Null if the folder can't be made.
     */
    private String pipePath() {
        // On failure the error is logged and null is returned, which decode turns into
        // ERROR_CHECK_LOG for pasteboard input.
        try {
            File dir = Files.createTempDirectory("GpgTools").toFile();
            dir.deleteOnExit();
            return new File(dir, "GpgToolsPipe").getPath();
        } catch (IOException e) {
            pl(e.toString());
            return null;
        }
    }

    /**
     * The first status line is split on spaces, so tokens[1] is the keyword and tokens[2] its
     * first argument, e.g. "[GNUPG:] ENC_TO 0123ABCD 1 0" gives "ENC_TO" and "0123ABCD". No output
     * at all sets ERROR_CHECK_LOG.
     */
    private Run interpretDecode(Run run, boolean listOnly) {
        ShellProc p = run.p;
        String l; //line
        l = readLine(p);
        String[] tokens = (l == null ? null : tokenize(l, " "));

        if (l == null) {
            pl("Null information");
            run.addFlag(ERROR_CHECK_LOG);
        } else if (l.equals("[GNUPG:] GET_LINE detached_signature.filename")) {
            run.addFlag(Gpg.DETACHED_SIG_FILE);
        } else if (l.startsWith("[GNUPG:] NEED_PASSPHRASE_SYM")) {
            // One more line is consumed. In a full run the process is left waiting for
            // continueConventionalDecrypt.
            readLine(p);
            run.addFlag(ENCRYPTED_CONVENTIONALLY);
            run.addFlag(CONVENTIONAL_PASS_NEEDED);
            // the process is only finished with when listing
            if (listOnly) {
                p.destroy();
            }
        } else {
            if (tokens[1].equals("NODATA")) {
                p.destroy();
                run.addFlag(NO_DATA);
                return run;
            }
            else if (tokens[1].equals("SIG_ID") || tokens[1].equals("ERRSIG") || tokens[1].equals("BADSIG")) {
                // Signature-only input: the line is rewound and the run returned, so the caller
                // goes on with continueSigned.
                p.rewindLine();
                run.addFlag(SIGNED);
                return run;
            }
            else if (tokens[1].equals("ENC_TO")) {
                run.addFlag(Gpg.ENCRYPTED);
                Vector encto = new Vector();
                // Consecutive ENC_TO lines are collected, with unknown ids turned into
                // placeholders. Non-status lines in between are skipped, except the unknown-cipher
                // message, which kills the process and returns MISSING_ALGORITHM.
                while (tokens[1].equals("ENC_TO")) {
                    Key k = kr.get(tokens[2]);
                    if (k != null) {
                        encto.add(k);
                    } else {
                        // a placeholder for keys that aren't in the keyring
                        encto.add(new PlaceHolderKey(tokens[2]));
                    }
                    l = p.readLine();
                    // skip to the next status line or the unknown algorithm error.
                    while (l != null && !(l.startsWith("[GNUPG:]") || l.equals("gpg: public key decryption failed: unknown cipher algorithm"))) {
                        l = p.readLine();
                    }
                    if (l == null) break;
                    else if (l.equals("gpg: public key decryption failed: unknown cipher algorithm")) {
                        p.destroy();
                        run.addFlag(Gpg.MISSING_ALGORITHM);
                        if (listOnly) {
                            run.recipients = (encto);
                        }
                        return run;
                    }
                    tokens = tokenize(l, " ");
                }
                if (listOnly) {
                    run.recipients = (encto);
                }
            }
            // A list-only run ends here. In a full run the line after the recipients decides the
            // state: USERID_HINT means field 2 of the next line is looked up as signKey, one more
            // line is skipped and PASS_NEEDED is set; GOOD_PASSPHRASE means no passphrase is
            // needed; anything else is treated as a missing private key.
            if (listOnly) {
                p.destroy();
            } else {
                if (l.startsWith("[GNUPG:] USERID_HINT")) {
                    String nextLine = readLine(p);
                    String[] signatories;
                    signatories = tokenize(nextLine, " ");
                    run.signKey = kr.get(signatories[2]);
                    readLine(p);
                    run.addFlag(PASS_NEEDED);
                } else if (l.startsWith("[GNUPG:] GOOD_PASSPHRASE")) {
                    run.addFlag(NO_PASSPHRASE_NEEDED);
                } else {
                    p.destroy();
                    //private key error of some nature.
                    run.addFlag(NO_PRIVATE_KEY);
                }
            }
        }
        return run;
    }
    
    /**
     * Hands the status prefix to ShellProc so that status lines can be told apart from other
     * output.
     */
    String readLine(ShellProc p) {
        return p.readLine("[GNUPG:]");
    }
    
    /**
     * Cached after the first run of --version, with 0 meaning not yet known; a first line that
     * parses to 0 makes every call run gpg again.
     */
    public int version() {
        checkInited();
        if (version == 0) {
            Vector v = new Vector();
            initArgs(v);
            v.add("--version");
            String[] ss = new String[v.size()];
            v.toArray(ss);
            ShellProc p = new ShellProc(ss, log);
            p.exec();
            Vector res = p.getAllOutput(true, null);
            String vString = (String)res.get(0);
            version = parseVersion(vString);
        }
        return version;
    }

    /**
     * Drops the first 12 characters, splits the rest on dots into up to three parts and returns
     * major*1000000 + minor*10000 + patch*100. When the last part read isn't a plain number, its
     * trailing digits are added. For example, "1.2.3rc2" gives 1020300 + 2 = 1020302, and a string
     * shorter than 13 characters gives 0.
     */
    private static int parseVersion(String vString) {
        int version;
        if (vString != null && vString.length() >= 13) {
            version = 0;
            
            vString = vString.substring(12).trim();
            StringTokenizer st = new StringTokenizer(vString, ".");
            int i = 0;
            String[] toks = new String[3];
            while (st.hasMoreTokens() && i < toks.length) toks[i++] = st.nextToken();
            version += 1000000 * getVersionPart(toks[0]);
            version += 10000 * getVersionPart(toks[1]);
            version += 100 * getVersionPart(toks[2]);
            //now extract that last optional field
            Integer ii = null;
            // i counts the parts read, so toks[--i] is the last one filled; for "2.1" that is "1".
            String p = toks[--i];
            try {
                ii = new Integer(p);
            } catch (NumberFormatException e) {
                //not worried.
            }
            //ok it's not an Integer
            if (ii == null) {
                int j;
                for (j = p.length(); j > 0; j--) {
                    char c = p.charAt(j - 1);
                    if (!Character.isDigit(c))
                        break;
                }
                Integer jj = null;
                if (j < p.length()) {
                    jj = new Integer(p.substring(j));
                }
                if (jj != null) {
                    version += jj.intValue();
                }
            }
        } else {
            version = 0;
        }
        return version;
    }

    /**
     * Returns the whole number or its leading digits, e.g. "3rc2" gives 3; null, or a part
     * starting with a non-digit, gives 0.
     */
    private static int getVersionPart(String p) {
        if (p == null) return 0;
        Integer ii = null;
        try {
            ii = new Integer(p);
        } catch (NumberFormatException e) {
            //whatever
        }
        if (ii != null) return ii.intValue();
        int i;
        for (i = 0; Character.isDigit(p.charAt(i)); i++);
        ii = null;
        if (i > 0) {
            ii = new Integer (p.substring(0, i));
        }
        if (ii == null) {
            return 0;
        }
        return ii.intValue();
    }

    /**
     * The executable comes first; --homedir is added only for a non-default home, and --charset
     * whenever an encoding is set.
     */
    private void initArgs(Vector v) {
        //assumes checkInited
        v.add(gpgPath);
        if (gpgHome != null && !gpgHome.equals(gpgHomeDefault)) {
            v.add("--homedir");
            v.add(gpgHome);
        }
        if (gpgEncType != null) {
            v.add("--charset");
            v.add(gpgEncType);
        }
    }

    /**
     * Takes the first options line starting with "default-key", skips those 11 characters and
     * looks the rest up in kr. A key not found is not cached, so the next call reads the file
     * again.
     */
    public Key getDefaultKey() {
        if (defaultKey != null) {
            return defaultKey;
        } else {
            checkInited();
            String d = getOptionsLine("default-key");
            if (d == null) return null;
            String t = d.substring(11).trim();
            defaultKey = kr.get(t);
            return defaultKey;
        }
    }

    /**
     * Same lookup for each "encrypt-to" line, skipping 10 characters; ids not in kr are dropped,
     * and no lines at all gives null.
     */
    public Vector getEncryptTos() {
        if (encryptTos != null) {
            return encryptTos;
        } else {
            checkInited();
            Vector v = getOptionsLines("encrypt-to", true);
            if (v == null || v.size() == 0) return null;
            Vector result = new Vector();
            String s;
            Iterator i = v.iterator();
            while (i.hasNext()) {
                s = (String)i.next();
                Key k = kr.get(s.substring(10).trim());
                if (k != null) result.add(k);
            }
            return result;
        }
    }
    
    /**
     * The options file is read once; the Boolean field records the answer.
     */
    public boolean hasCommentField() {
        if (hasCommentField == null) {
            if (getOptionsLine("comment") == null) {
                hasCommentField = new Boolean(false);
            } else {
                hasCommentField = new Boolean(true);
            }
        }
        return hasCommentField.booleanValue();
    }

    /**
     * Returns the first matching line, or null when none matches or the file can't be read.
     */
    String getOptionsLine(String l) {
        Vector v = getOptionsLines(l, false);
        if (v == null || v.size() == 0) return null;
        return (String)v.get(0);
    }

    /**
     * gpg.conf is preferred and options used otherwise. Lines are trimmed and matched by prefix,
     * so a line starting with "#" never matches. A missing or unreadable file returns null, and
     * single-line mode stops at the first match.
     */
    Vector getOptionsLines(String line, boolean multiline) {
        checkInited();
        Vector v = new Vector();
        File optionsFile = new File(new StringBuffer(gpgHome).append("/gpg.conf").toString());
        if (!optionsFile.exists()) {
            optionsFile = new File(new StringBuffer(gpgHome).append("/options").toString());
        }
        String s;
        try {
            BufferedReader b = new BufferedReader(new FileReader(optionsFile));
            while (true) {
                s = b.readLine();
                if (s == null) {
                    b.close();
                    break;
                } else {
                    s = s.trim();
                    if (s.startsWith(line)) {
                        v.add(s);
                        if (!multiline) {
                            b.close();
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            return null;
        }
        return v;
    }
    
    /**
     * Each \xNN escape is replaced with the Latin-1 character of byte NN, scanning from the last
     * escape backwards, so that 4-to-1 replacements never shift positions still to be handled;
     * "a\xe9b" becomes "aé" followed by "b". Fewer than two characters after \x throws, and so do
     * non-hex digits.
     */
    public static String latin1Decode(String s) {
        StringBuffer sb = new StringBuffer(s);
        int x = s.lastIndexOf("\\x");
        while (x != -1) {
            byte theHex = (byte)Integer.parseInt(s.substring(x + 2, x + 4), 16);
            String newChar = null;
            try {
                newChar = new String(new byte[] {theHex}, "latin1");
            } catch (UnsupportedEncodingException e) {
                // Shouldn't happen!
                e.printStackTrace();
            }
            sb.replace(x, x + 4, newChar);
            // Positions before x are the same in s and sb because only later text has been
            // replaced, so searching s still finds valid offsets for sb.
            x = s.lastIndexOf("\\x", x - 1);
        }
        return sb.toString();
    }

    /**
     * Writes one line to log, or nothing when log is null.
     */
    private void pl(String q) {
        if (log != null) {
            log.println(q);
        }
    }
}
