/*
 * Replays recorded gpg key-listing output from a log file instead of running a process. The
 * constructor picks the log section whose command line matches the requested public or secret
 * listing and the colon mode. getAllOutput then feeds those lines through a pipe into the
 * inherited input stream, so ShellProc reads them as if a process had written them. exec only
 * echoes the arguments.
 */
package com.galretro.gpg;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Vector;

public class DummyShellProc extends ShellProc {
    static final String GPG_PATH = "/usr/local/bin/gpg";
    boolean pub;
    boolean wc;
    final Vector theData;
    PipedOutputStream po = new PipedOutputStream();
    
    public DummyShellProc(String[] s, PrintStream p) {
        this(s);
        log = p;
    }

    public DummyShellProc(String[] s) {
        super(s);
        // The listing option is expected at index 3 and the optional --with-colons at index 4; an
        // array shorter than four fails here with ArrayIndexOutOfBoundsException.
        pub = s[3].equals("--list-public-keys");
        wc = s.length > 4 && s[4].equals("--with-colons");
        theData = new Vector();
        try {
            in = new BufferedInputStream(new PipedInputStream(po));
            BufferedReader file = new BufferedReader(new FileReader("/Users/sample/Desktop/Gpg Tools log.txt"));
            boolean found = false;
            while (!found) {
                String x = file.readLine();
                if (x == null) break;
                // A section header is a line that starts with the gpg path, names the same listing
                // option and agrees on --with-colons; for example, when asking for public keys
                // with colons, a public-key header without --with-colons is skipped.
                if (x.startsWith(GPG_PATH) && x.indexOf(pub ? "--list-public-keys" : "--list-secret-keys") != -1
                        && wc == (x.indexOf("--with-colons") != -1)) {
                    while (true) {
                        x = file.readLine();
                        // A section runs until the next gpg command line or the end of the file.
                        if (x == null || x.startsWith(GPG_PATH)) break;
                        theData.add(x);
                    }
                    found = true;
                }
            }
            if (!found) {
                // Thrown only to reach the catch below, so a missing section is just printed and
                // theData stays empty.
                throw new EOFException("Can't find the appropriate section"); 
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void exec() {
        for (int i = 0; i < args.length; i++) {
            pr(args[i] + " ");
        }
        pl();
    }
    
    public Vector getAllOutput(boolean monitorStdErr, String encoding) {
        // Writing runs on its own thread because the pipe's buffer is finite: writing everything
        // on the reading thread before reading could block for good once the buffer fills.
        Runnable r = new Runnable() {
            public void run() {
                try {
                    for (Iterator i = theData.iterator(); i.hasNext();) {
                        String s = (String)i.next();
                        if (wc) {
                            // Colon output is written in the platform default charset, and
                            // human-readable output in UTF-8.
                            po.write(s.getBytes());
                        } else {
                            po.write(s.getBytes("utf-8"));
                        }
                        po.write('\n');
                    }
                    // Closing gives the reader end-of-stream, which lets the superclass read
                    // finish.
                    po.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(r).start();
        // The caller's monitorStdErr is ignored, and false is always passed on.
        return super.getAllOutput(false, encoding);
    }
}
