package com.galretro.gpg;

import java.io.File;

/** An IOSrc that represents a file */
public class FileSrc extends IOSrc {
    File f;
    boolean isDest;
    
    /**
     * @param isDestination If false, an exception is thrown if this file f does not exist.
     */
    FileSrc(File f, boolean isDestination) {
        // A source must exist when constructed, and a destination may not exist yet.
        if (f == null) throw new IllegalArgumentException("File cannot be null.");
        if (!isDestination && !f.exists()) {
            throw new IllegalArgumentException("Cannot use a non-existant file as a data source: "+f.getAbsolutePath());
        }
        this.f = f;
        this.isDest = isDestination;
    }
    
    public String getString() { return f.getAbsolutePath(); }
    public String toString() { return getString(); }
    /**
     * isDest fixes direction: a source only handles input and a destination only handles output.
     */
    public boolean canHandleInput() { return !isDest; }
    public boolean canHandleOutput() { return isDest; }
    public String dataType() { return "file"; }

}
