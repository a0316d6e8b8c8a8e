package com.galretro.gpg;

import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSPathUtilities;

import java.io.File;

public class NativeIO {
    
    public static native boolean writeBytesToFile(byte[] data, String fileName);
    
    static {
        // The library is loaded from the app bundle's resource directory, using the platform's
        // file name for "NativeIO".
        String resPath = NSBundle.mainBundle().resourcePath();
        try {
            System.load(NSPathUtilities.stringByAppendingPathComponent(resPath, System.mapLibraryName("NativeIO")));
        } catch (UnsatisfiedLinkError e) {
            System.err.println("java.library.path = " + System.getProperty("java.library.path"));
            // Rethrowing fails class initialisation. Any later use of NativeIO then gets a
            // NoClassDefFoundError.
            throw e;
        }
    }
    
    // this creates a named pipe at location (using mkfifo(1)), deleting whatever
    // was there first. Returns false if the old file can't be deleted or mkfifo fails.
    public static boolean setupNamedPipe(String location) {
        try {
            File f = new File(location);
            if (f.exists() && !f.delete()) return false;
            // 600 gives only the owner read and write access to the pipe.
            Process p = Runtime.getRuntime().exec(new String[] {"/usr/bin/mkfifo", "-m", "600", location});
            // Waiting ensures the pipe exists before the exit status decides the result.
            int x = p.waitFor();
            // The pipe is removed when the JVM exits normally.
            f.deleteOnExit();
            
            return x==0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
}
