/*
 * Lets the user pick a text encoding for raw bytes while previewing the decoded text, and keeps a
 * user-editable list of the encodings on offer. promptForEncoding loads the accessory nib, fills
 * its popup and runs the window modally; on OK it hands the shown text, as UTF-8, to a
 * PasteboardSrc. The enabled list is a static cache sorted by localized name and read from user
 * defaults, a bundled resource or a built-in list. The Customize panel edits this list through a
 * checkbox matrix, after which the list is saved to defaults and the popup is rebuilt. Popup item
 * tags hold encoding numbers, with two negative sentinels for the Automatic and the
 * separator/Customize items.
 */
package com.galretro.gpg;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSMatrix;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPathUtilities;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSStringReference;
import com.apple.cocoa.foundation.NSSystem;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

public class EncodingHelper extends NSObject {

    /**
     * Tag of the optional Automatic item, which always sits at index 0 of a popup.
     */
    public static final int UnknownStringEncoding = -1000;
    /**
     * Tag of the separator and Customize items, and the starting value of currentEncoding; matrix
     * rows with this tag are never collected as encodings.
     */
    public static final int NoStringEncoding = -1;
    
    protected static List enabledEncodings;
    protected static EncodingHelper sharedHelper;
    /**
     * Orders Integer encodings by their localized display name, so lists read alphabetically
     * rather than numerically.
     */
    protected static Comparator ENCODINGS_COMPARATOR = new Comparator() {
        public int compare(Object o1, Object o2) {
            return NSStringReference.localizedNameOfStringEncoding(((Integer)o1).intValue()).compareTo(
                    NSStringReference.localizedNameOfStringEncoding(((Integer)o2).intValue()));
        }
        public boolean equals(Object other) { return super.equals(other); }
    };

    int currentEncoding = NoStringEncoding;
    
    NSData theData;
    public NSPopUpButton encodingPopUpButton;
    public NSWindow encodingWindow;
    public NSTextView theString;
    public NSMatrix encodingMatrix;
    
    // encoding dialog calls this
    public void success(Object sender) {
        // Only OK saves the choice. Stopping with 0 tells promptForEncoding to use the text, while
        // fail's code 1 discards it.
        NSUserDefaults.standardUserDefaults().setObjectForKey(new Integer(currentEncoding), "currentEncoding");
        NSApplication.sharedApplication().stopModalWithCode(0);
    }
    
    public void fail(Object sender) {
        NSApplication.sharedApplication().stopModalWithCode(1);
    }

    public void trydecode(NSPopUpButton sender) {
        convertTo(sender.selectedItem().tag());
    }
    
    /**
     * Decodes theData with the given encoding into the preview. Any exception or null result shows
     * a placeholder naming the encoding instead, so the view never keeps stale text. Also records
     * x as currentEncoding, which success later saves.
     */
    void convertTo(int x) {
        currentEncoding = x;
        String s = null;
        try {
            NSStringReference sr = new NSStringReference(theData, currentEncoding);
            s = sr.string();
        } catch (Exception e) {}
        if (s == null) {
            s = "-- Couldn't convert to "+NSStringReference.localizedNameOfStringEncoding(currentEncoding)+" --";
        } 
        theString.setString(s);
    }
    
    public boolean loadEncodingAccessory() {
        // Loading the nib with this object as owner fills the popup, window and text view outlets;
        // promptForEncoding takes a null popup to mean this has not happened yet.
        boolean success = NSApplication.loadNibNamed("EncodingAccessory", this);
        if (!success) {
            NSSystem.log("Couldn't load EncodingAccessory.nib");
        }
        return success;
    }
    
    /**
     * Rebuilds a popup in place. With more than one item it keeps the existing entries and only
     * looks for an Automatic item; otherwise it fills the popup from enabledEncodings. It then
     * adds or removes Automatic, selects the item tagged selectedEncoding (index 0 if none
     * matches), and appends the separator and a Customize entry that opens the panel.
     */
    public static void setupEncodingPopUpButton(NSPopUpButton popup, int selectedEncoding, boolean includeDefaultItem) {
        boolean defaultItemIsIncluded = false;
        int itemToSelect = 0;
        
        int cnt = popup.numberOfItems();
        if (cnt > 1) {
            // Scans from the last index down: cnt-- tests and then decrements, so indices cnt-1
            // down to 0 are visited, and the loop stops at the first Automatic tag it finds.
            while (!defaultItemIsIncluded && cnt-- > 0) {
                NSMenuItem item = popup.itemAtIndex(cnt);
                if (item.tag() == UnknownStringEncoding) defaultItemIsIncluded = true;
            } 
        } else {
            List encodings = enabledEncodings();
            popup.removeAllItems();
            cnt = encodings.size();
            for (int i = 0; i < cnt; i++) {
                int encValue = ((Integer)encodings.get(i)).intValue();
                popup.addItem(NSStringReference.localizedNameOfStringEncoding(encValue));
                popup.lastItem().setTag(encValue);
            }
        }
                
        if (includeDefaultItem && !defaultItemIsIncluded) {
            popup.insertItemAtIndex(NSBundle.localizedString("Automatic", "Encoding popup entry indicating automatic choice of encoding"), 0);
            popup.itemAtIndex(0).setTag(UnknownStringEncoding);
        } else if (!includeDefaultItem && defaultItemIsIncluded) {
            // Automatic is only ever inserted at index 0, so removing index 0 removes it.
            popup.removeItemAtIndex(0);
        }
        defaultItemIsIncluded = includeDefaultItem;
        cnt = popup.numberOfItems();
        // Because the scan runs downward, the lowest matching index wins. The selection is worked
        // out before the trailing items are appended, and appending at the end leaves that index
        // valid.
        while (cnt-- > 0) {
            NSMenuItem item = popup.itemAtIndex(cnt);
            item.setEnabled(true);
            if (item.tag() == selectedEncoding) itemToSelect = cnt;
        }
        // A filled popup already ends with its separator and Customize item (both NoStringEncoding).
        if (popup.numberOfItems() > 0 && popup.lastItem().tag() != NoStringEncoding) {
            popup.menu().addItem(popup.lastItem().separatorItem());
            popup.lastItem().setTag(NoStringEncoding);
        }
        popup.addItem(NSBundle.localizedString("Customize Encodings List...", "Encoding popup entry for bringing up the Customize Encodings List panel (this also occurs as the title of the panel itself, they should have the same localization)"));
        popup.lastItem().setAction(new NSSelector("showPanel", new Class[] { objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass }));
        // The target is the shared helper, so showPanel runs on sharedHelper() whichever object
        // set up the popup.
        popup.lastItem().setTarget(sharedHelper());
        popup.lastItem().setTag(NoStringEncoding);
        popup.selectItemAtIndex(itemToSelect);
    }

    private static List enabledEncodings() {        
        // Cached until revertToDefault clears it to force a reload.
        if (enabledEncodings != null) return enabledEncodings;
        NSArray a = (NSArray)NSUserDefaults.standardUserDefaults().objectForKey("Encodings");
        if (a == null) {
            // Use the resource Encodings.txt
            String str = NSBundle.mainBundle().pathForResource("Encodings", "txt");
            NSStringReference strRef;
            if (str != null && (strRef = new NSStringReference(NSPathUtilities.URLWithPath(str))) != null) {
                // The resource holds encoding numbers separated by commas.
                a = NSArray.componentsSeparatedByString(strRef.string(), ",");
            }
        }
        if (a == null) {
            // Used only when neither the defaults nor the resource supply a list.
            int[] c = { 30, 12, 4, 2, 5, 9, 8, 3, 10 };
            NSMutableArray mutA = new NSMutableArray();
            for (int i = 0; i < c.length; i++) mutA.addObject(new Integer(c[i]));
            a = mutA;
        }
        Object tempArr[] = new Object[a.count()];
        a.getObjects(tempArr);
        // Entries are Numbers, or Strings from the resource. They are normalised to Integer so
        // contains() in noteEncodingListChange matches Integer cell tags.
        for (int i = 0; i < tempArr.length; i++) {
            // Whitespace around resource entries is trimmed, and a non-numeric entry makes new
            // Integer throw NumberFormatException.
            tempArr[i] = tempArr[i] instanceof String ? new Integer(((String)tempArr[i]).trim()) : new Integer(((Number)tempArr[i]).intValue());
        }
        Arrays.sort(tempArr, ENCODINGS_COMPARATOR);
        // Copied into an ArrayList so that clearAll can empty it; the list from Arrays.asList
        // alone is fixed-size.
        enabledEncodings = new ArrayList(Arrays.asList(tempArr));
        return enabledEncodings;
    }

    public static EncodingHelper sharedHelper() {
        if (sharedHelper == null) {
            sharedHelper = new EncodingHelper();
        }
        return sharedHelper;
    }
    
    public EncodingHelper() {
        // When no encoding has been saved, the constructor falls back to 4.
        Long n = (Long)NSUserDefaults.standardUserDefaults().objectForKey("currentEncoding");
        if (n != null) {
            currentEncoding = n.intValue();
        } else {
            currentEncoding = 4;
        }
    }
    
    public void promptForEncoding(byte[] data, PasteboardSrc pbs) {
        // theData must be set before convertTo previews it.
        theData = new NSData(data);
        if (encodingPopUpButton == null) loadEncodingAccessory();
        setupEncodingPopUpButton(encodingPopUpButton, currentEncoding, false);
        convertTo(currentEncoding);
        // Blocks until success or fail stops the modal session, and their stop codes come back
        // here.
        int result = NSApplication.sharedApplication().runModalForWindow(encodingWindow);
        encodingWindow.orderOut(this);
        if (result == 0) {
            try {
                // The caller gets the previewed text re-encoded as UTF-8, not the original bytes.
                byte[] newData = theString.string().getBytes("utf-8");
                pbs.handleOutput(newData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        theString.setString(""); // Remove the old text from the view
    }
    
    public void showPanel(Object sender) {
        // Choosing Customize leaves that item selected, so the popup is first reset to the current
        // encoding.
        encodingPopUpButton.selectItemAtIndex(encodingPopUpButton.indexOfItemWithTag(currentEncoding));
        // A null matrix means the panel nib has not been loaded yet; loading fills the outlet, so
        // this setup runs only once.
        if (encodingMatrix == null) {
            if (!NSApplication.loadNibNamed("SelectEncodingsPanel", this)) {
                NSSystem.log("Couldn't load SelectEncodingsPanel.nib");
                return;
            }
            ((NSPanel)encodingMatrix.window()).setWorksWhenModal(true);
            encodingMatrix.window().setLevel(3);
            setupEncodingsList();
        }
        NSApplication.sharedApplication().beginSheet(encodingMatrix.window(), encodingWindow, null, null, null);
    }
    
    /**
     * Writes one checkbox row per available encoding, adding rows when the nib's matrix has too
     * few. Each encoding number is stored in its cell's tag, which later sets the cell's check
     * state and decides what encodingListChanged collects.
     */
    public void setupEncodingsList() {
        List theList = allEncodings();
        int numEncodings = theList.size();
        for (int cnt = 0; cnt < numEncodings; cnt++) {
            int encoding = ((Integer)theList.get(cnt)).intValue();
            String encodingName = NSStringReference.localizedNameOfStringEncoding(encoding);
            if (cnt >= encodingMatrix.numberOfRows()) encodingMatrix.addRow();
            NSCell cell = encodingMatrix.cellAtLocation(cnt,0);
            cell.setTitle(encodingName);
            cell.setTag(encoding);
        }
        encodingMatrix.sizeToCells();
        noteEncodingListChange(false, true, false);
    }
    
    private static List allEncodings() {
        // Encodings without a localized name are dropped, so every entry can be given a title and
        // sorted.
        NSArray nsa = NSStringReference.availableStringEncodings();
        ArrayList encs = new ArrayList();
        Enumeration e = nsa.objectEnumerator();
        while (e.hasMoreElements()) {
            Integer x = (Integer)e.nextElement();
            if (NSStringReference.localizedNameOfStringEncoding(x.intValue()) != null) {
                encs.add(x);
            }
        }
        Collections.sort(encs, ENCODINGS_COMPARATOR);
        return encs;
    }
    
    /**
     * Three flags choose the work: save enabledEncodings to defaults, sync the checkbox states
     * from it, and post the change and rebuild the popup.
     */
    void noteEncodingListChange(boolean writeDefault, boolean updateList, boolean postNotification) {
        if (writeDefault) {
            NSUserDefaults.standardUserDefaults().setObjectForKey(new NSArray(enabledEncodings.toArray()), "Encodings");
        }
        
        if (updateList) {
            int numEncodings = encodingMatrix.numberOfRows();
            
            int cnt = 0;
            for (cnt = 0; cnt < numEncodings; cnt++) {
                NSCell cell = encodingMatrix.cellAtLocation(cnt,0);
                cell.setState(enabledEncodings.contains(new Integer(cell.tag())) ? NSCell.OnState : NSCell.OffState);
            }
        }
        
        if (postNotification) {
            NSNotificationCenter.defaultCenter().postNotification("EncodingsListChanged", null);
            // Emptying the popup first makes setupEncodingPopUpButton take its fill branch; with
            // items left in it, the old entries would be kept.
            encodingPopUpButton.removeAllItems();
            setupEncodingPopUpButton(encodingPopUpButton, currentEncoding, false);
        }
    }
    
    /**
     * The matrix is the source here, so the list is rebuilt from the checked rows and the matrix
     * is not updated back.
     */
    public void encodingListChanged(Object sender) {
        int numrows = encodingMatrix.numberOfRows();
        List encs = new ArrayList();
        for (int cnt = 0; cnt < numrows; cnt++) {
            NSCell cell = encodingMatrix.cellAtLocation(cnt,0);
            if (cell.tag() != NoStringEncoding && cell.state() == NSCell.OnState) {
                encs.add(new Integer(cell.tag()));
            }
        }
        enabledEncodings = encs;
        
        noteEncodingListChange(true, false, true);
    }
    
    public void selectAll(Object sender) {
        // Enables every available encoding, then saves the list, resyncs the checkboxes and
        // rebuilds the popup.
        enabledEncodings = allEncodings();
        noteEncodingListChange(true, true, true);
    }
    
    public void clearAll(Object sender) {
        // Empties the cached list in place, so the saved default becomes an empty array.
        enabledEncodings.clear();
        noteEncodingListChange(true, true, true);
    }
    
    public void revertToDefault(Object sender) {
        // Removing both the default and the cache makes enabledEncodings() fall back to the
        // resource or the built-in list, which is then written back to defaults.
        NSUserDefaults.standardUserDefaults().removeObjectForKey("Encodings");
        enabledEncodings = null;
        enabledEncodings();
        
        noteEncodingListChange(true, true, true);
    }
    
    public void encodingsListWindowOK(Object sender) {
        // Ends the sheet that showPanel began.
        encodingMatrix.window().orderOut(sender);
        NSApplication.sharedApplication().endSheet(encodingMatrix.window());
    }
    
    // Cached class used in the showPanel selector signature
    static Class objectClass;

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
