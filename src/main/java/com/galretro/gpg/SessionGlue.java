package com.galretro.gpg;

import java.io.PrintStream;

public class SessionGlue {
	
	public GpgSession session;
	Gpg g;
	int what;
	IOSrc src;
	IOSrc dest;
	PrintStream log;
	
	public SessionGlue(int aWhat, IOSrc aSrc, IOSrc aDest) {
		what = aWhat; src = aSrc; dest = aDest;
	}
	
	/**
	 * Must be called before the nib is loaded, because awakeFromNib() passes g and log on to the
	 * session outlet.
	 */
	public void construct(Gpg aG, PrintStream aStream) {
		g = aG; log = aStream;
	}
	
	// this will be run once the nib's been loaded and its outlets connected
	public void awakeFromNib() {
		session.start(g, log, what, src, dest);
	}
	
}
