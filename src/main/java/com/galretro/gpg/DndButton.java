/*
 * Makes a button accept file drags from the Finder and turn a valid drop into a session run by
 * GpgController. The drag type is registered when the nib wakes the button. Each drag callback
 * checks the pasteboard through validDrag, which asks GpgController.filesValid using the button's
 * tag. On a drop, the files become a multi-file source and a destination is derived from it.
 * startSession is then queued on the run loop with a SessionGlue that bundles the tag, source and
 * destination.
 */
package com.galretro.gpg;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSDraggingInfo;
import com.apple.cocoa.application.NSPasteboard;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSCoder;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;

public class DndButton extends NSButton {
    GpgController gpgController;
    
    public DndButton() { super(); }
    public DndButton(NSRect frameRect) { super(frameRect); }
    protected DndButton(NSCoder decoder, long mostDerivedObjCclass) {
       super(decoder, mostDerivedObjCclass);
    } 
    protected void encodeWithCoder(NSCoder encoder) { super.encodeWithCoder(encoder); }
    
    public void awakeFromNib() {
        // Without this registration Cocoa sends none of the dragging callbacks below, and only
        // filename drags are accepted.
        this.registerForDraggedTypes(new NSArray("NSFilenamesPboardType"));
    }
    
    /**
     * Returns the dragged paths only when the pasteboard carries filenames and every file passes
     * the check for this button's tag; otherwise it returns null, which callers treat as a
     * rejected drag.
     */
    private NSArray validDrag(NSPasteboard pb) {
        if (pb.types().containsObject("NSFilenamesPboardType")) {
            NSArray files = (NSArray)pb.propertyListForType("NSFilenamesPboardType");
            boolean allValid = GpgController.filesValid(files, tag());
            return allValid ? files : null;
        }
        return null;
    }
    
	public int draggingEntered(NSDraggingInfo sender) {
        NSArray files = validDrag(sender.draggingPasteboard());
        if (files != null) {
            highlight(true);
            // Generic lets the drop proceed; the highlight set here is cleared again by
            // draggingExited or performDragOperation.
            return NSDraggingInfo.DragOperationGeneric;
        } else {
            return NSDraggingInfo.DragOperationNone;
        }
    }
    
    public void draggingExited(NSDraggingInfo sender) {
        highlight(false);
    }

    public boolean performDragOperation(NSDraggingInfo sender) {
        // The highlight is cleared first, so it resets whether or not the drop is used.
        highlight(false);
        NSArray files = validDrag(sender.draggingPasteboard());
        if (files != null) {
            IOSrc theSrc = MultiSrc.multiFileSrc(files);
            IOSrc theDest = GpgController.destForFileSrc(theSrc, tag());
            
            NSApplication.sharedApplication().activateIgnoringOtherApps(true);
            SessionGlue theGlue = new SessionGlue(tag(), theSrc, theDest);
            // Queued rather than called directly, so startSession runs on a later run-loop pass in
            // default mode, after this drag callback returns; the selector takes one SessionGlue
            // argument, and its Class is looked up once and cached.
            NSRunLoop.currentRunLoop().performSelectorWithOrder(
                    new NSSelector("startSession", new Class[]{sessionGlueClass ==  null ? (sessionGlueClass = classForName("com.galretro.gpg.SessionGlue")) : sessionGlueClass}),
                    gpgController, theGlue, 0, new NSArray("NSDefaultRunLoopMode"));
        }
        // Reports success even when validation failed and nothing was queued.
        return true;
    }

    // Cached class used in the startSession selector signature
    static Class sessionGlueClass;
    
    /**
     * Turns a missing class into an Error, so the selector can be built inline without handling a
     * checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
