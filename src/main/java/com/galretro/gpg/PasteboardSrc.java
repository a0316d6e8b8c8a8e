package com.galretro.gpg;

import com.apple.cocoa.application.NSPasteboard;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSSelector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

// yet another class to handle input and output.... normalises line endings on output
public class PasteboardSrc extends IOSrc {
    /**
     * True for destinations. getInput() and handleOutput() throw IllegalStateException when called
     * on the wrong kind.
     */
    boolean isDest;
    boolean isString = false;
    
    Object callbackObject;
    NSSelector callbackSelector;
    // the selector has the form methodName(byte[] bytesThatExecutedTheCallback, PasteboardSrc theSrc)
    // methodName should have no return value (return will be ignored)
    
    NSPasteboard pb;
    String fallbackEncoding;
    
    public static PasteboardSrc pasteboardDestination(NSPasteboard pb) {
        PasteboardSrc pbs = new PasteboardSrc();
        pbs.isDest=true;
        pbs.pb = pb;
        return pbs;
    }
    
    /**
     * @param failureCallbackObject the object upon which methodName can be executed
     * @param methodName the method to be executed (must take two parameters, a byte[] and a PasteboardSrc and have no return type)
     * @throws IllegalArgumentException if failureCallbackObject is null or doesn't implement methodName(byte[],PasteboardSrc)
     */
    public static PasteboardSrc pasteboardDestination(NSPasteboard pb, Object failureCallbackObject, String methodName) {
        // The class objects are looked up once and cached. The selector is built before methodName
        // is checked.
        NSSelector ns = new NSSelector(methodName, new Class[] {byteArrayClass==null?(byteArrayClass=classForName("[B")):byteArrayClass,
        pasteboardSrcClass==null?(pasteboardSrcClass=classForName("com.galretro.gpg.PasteboardSrc")):pasteboardSrcClass});
        if (failureCallbackObject==null || methodName==null || !ns.implementedByObject(failureCallbackObject))
            throw new IllegalArgumentException("The failure callback object must be non-null, and it must implement methodName(byte[] byteData, PasteboardSrc theSrc)");
        PasteboardSrc pbs = new PasteboardSrc();
        pbs.isDest=true; pbs.pb = pb;
        pbs.callbackSelector = ns;
        pbs.callbackObject = failureCallbackObject;
        return pbs;
    }
    
    /**
     * Filled lazily and shared by both factory methods that take a callback.
     */
    static Class byteArrayClass, pasteboardSrcClass;
    
    /**
     * @param failureCallbackObject the object upon which methodName can be executed
     * @param methodName the method to be executed (must take two parameters, a byte[] and a PasteboardSrc and have no return type)
     * @throws IllegalArgumentException if failureCallbackObject is null or doesn't implement methodName(byte[],PasteboardSrc)
     */
    public static PasteboardSrc stringDestination(Object failureCallbackObject, String methodName) {
        NSSelector ns = new NSSelector(methodName, new Class[] {byteArrayClass==null?(byteArrayClass=classForName("[B")):byteArrayClass,
        pasteboardSrcClass==null?(pasteboardSrcClass=classForName("com.galretro.gpg.PasteboardSrc")):pasteboardSrcClass});
        if (failureCallbackObject==null || methodName==null || !ns.implementedByObject(failureCallbackObject))
            throw new IllegalArgumentException("The failure callback object must be non-null, and it must implement methodName(byte[] byteData, PasteboardSrc theSrc)");
        PasteboardSrc pbs = new PasteboardSrc();
        // The string is read back through getString(), which uses the pasteboard text only when
        // isString is set.
        pbs.isDest=true; pbs.isString=true;
        pbs.pb = NSPasteboard.pasteboardWithUniqueName();
        // a uniquely named pasteboard keeps this string private
        pbs.callbackSelector = ns;
        pbs.callbackObject = failureCallbackObject;
        return pbs;
    }
    
    public boolean isString() {
        return isString;
    }
    
    /**
     * Creates an input IOSrc from a pasteboard.
     */
    public static PasteboardSrc pasteboardSource(NSPasteboard pb) {
        PasteboardSrc pbs = new PasteboardSrc();
        pbs.isDest = false;
        pbs.pb = pb;
        return pbs;
    }
    
    public byte[] getInput() {
        if (isDest) throw new IllegalStateException("Can't use call getInput() on an output IOSrc.");
        try {
            // Only plain string text is read. The result is null when the pasteboard holds no
            // text, and the bytes are UTF-8.
            boolean hasText = pb.types().containsObject("NSStringPboardType");
            return hasText?pb.stringForType("NSStringPboardType").getBytes("utf-8"):null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public String getString() {
        // For non-string sources or destinations, this is the pasteboard's own description rather
        // than its contents.
        return isString?pb.stringForType("NSStringPboardType"):pb.toString();
    }
    
    public String toString() {
        return getString();
    }
    
    public boolean canHandleInput() {
        return !isDest;
    }
    
    public boolean canHandleOutput() {
        return isDest;
    }
    
    public void handleOutput(byte[] byteData) {
        if (!isDest) throw new IllegalStateException("Can't use call handleOutput() on an input IOSrc.");
        String out = null;
        boolean failedHandle = false;
        try {
            out = new String(byteData, "utf-8");
            // Decoding counts as failed when the bytes are not well-formed UTF-8: Java puts U+FFFD
            // in place of malformed bytes, so the text then does not encode back to the same bytes.
            failedHandle = !java.util.Arrays.equals(out.getBytes("utf-8"), byteData);
        } catch (IOException e) {
            e.printStackTrace();
            failedHandle=true;
        }
        // Without a callback, even failed output goes through the rewrite below.
        if (failedHandle && callbackSelector!=null) {
            // the data couldn't be decoded, so hand the raw bytes to the callback
            try {
                callbackSelector.invoke(callbackObject, new Object[] {byteData, this});
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // rewrite it line by line before putting it on the pasteboard
            BufferedReader inR = new BufferedReader(new StringReader(out));
            StringWriter stringWriter = new StringWriter(out.length());
            BufferedWriter outW = new BufferedWriter(stringWriter);
            try {
                for (;;) {
                    String x = inR.readLine();
                    if (x==null) {
                        outW.flush();
                        out = stringWriter.toString();
                        break;
                    }
                    outW.write(x); outW.newLine();
                }
            } catch (IOException e) {}
            // Types must be declared before setting the string. This object is registered as the
            // pasteboard owner.
            pb.declareTypes(new NSArray("NSStringPboardType"), this);
            pb.setStringForType(out, "NSStringPboardType");
        }
    }
    
    public String dataType() {
        return "clipboard";
    }
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // This is rethrown as an Error so the inline class lookups in the factory methods need
            // no try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
