/*
 * Wraps an array of IOSrc entries as one IOSrc, built either from file paths as an input or from a
 * given array as an output; the isSrc flag set by the factory decides whether input or output is
 * reported as possible.
 */
package com.galretro.gpg;

import com.apple.cocoa.foundation.NSArray;

/** A class to hold multiple file sources or destinations.
 */
public class MultiSrc extends IOSrc {
    IOSrc[] contents;
    boolean isSrc;
    
    public static IOSrc multiFileSrc(NSArray src) { // a single path gives a plain file source
        // One path returns a plain file source, not a MultiSrc, so callers can't cast the result;
        // this check comes before the empty check.
        if (src.count()==1) return IOSrc.fileSource((String)src.objectAtIndex(0));
        if (src.count()==0) throw new IllegalArgumentException("Can't have an empty source");
        MultiSrc self = new MultiSrc();
        self.isSrc=true;
        self.contents = new IOSrc[src.count()];
        for (int i=0;i<self.contents.length;i++)
            self.contents[i] = IOSrc.fileSource((String)src.objectAtIndex(i));
        return self;
    }
    
    public static IOSrc multiFileDest(IOSrc[] dest) {
        MultiSrc self = new MultiSrc();
        self.isSrc=false;
        // The caller's array is kept by reference with no empty check, so a zero-length array
        // gives count() of zero.
        self.contents = dest;
        return self;
    }
    
    public IOSrc get(int i) {
        return contents[i];
    }
    
    public int count() {
        return contents.length;
    }
    
    public String getString() {
        return toString();
    }
    
    public String toString() {
        // For example, three paths give "3 source IOSrc".
        return contents.length + (isSrc?" source ":" destination ") + "IOSrc";
    }
    
    public boolean canHandleInput() {
        return isSrc;
    }
    
    public boolean canHandleOutput() {
        return !isSrc;
    }
    
    public String dataType() {
        return "list";
    }
    
}
