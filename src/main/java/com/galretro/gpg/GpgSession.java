/*
 * Drives the dialogs for one Gpg operation. start stores the Gpg object, log stream, operation
 * bitmask, source and destination, wires the two key tables, and then dispatches to signing,
 * conventional encryption, recipient choice or decryption. Each path runs an application-modal
 * window whose action methods end it with stopModalWithCode; the show method reads that code,
 * closes the window, clears its fields and hands on to performEncrypt, showSigning or
 * finishDecrypt. The users and recipients vectors back the tables, and globalTempRun and
 * conventionalPassTemp carry a pending run or passphrase from one modal step to the next.
 * succeeded is the shared end point and shows text results in the service window.
 */
package com.galretro.gpg;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSControl;
import com.apple.cocoa.application.NSDraggingInfo;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.application.NSOpenPanel;
import com.apple.cocoa.application.NSPasteboard;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSResponder;
import com.apple.cocoa.application.NSSecureTextField;
import com.apple.cocoa.application.NSSplitView;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSEnumerator;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSPathUtilities;
import com.apple.cocoa.foundation.NSSelector;
import com.galretro.javaFixup.JavaFixup;
import com.galretro.stuff.Stuff;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * Serves as data source, drag source and drop target for the key tables, as delegate for the split
 * view, as a responder for keys typed in usersT, and as target for the dialog buttons and fields.
 */
public class GpgSession extends NSResponder {
    /**
     * Operation bits for what, also tested as flags on Gpg.Run results; operations combine by OR,
     * e.g. ENCRYPT|SIGN is 20. DECRYPT is zero, so it is the case left over when no other bit is
     * set.
     */
    final static int ENCRYPT = 4;
    final static int SIGN = 16;
    final static int CONVENTIONAL = 2048;
    final static int DECRYPT = 0;

    //various return values
    final static int OK = 1;
    /**
     * These are the stop codes for the modal windows; recipientsButton passes a button's tag
     * through unchanged, so those buttons need tags equal to OK or CANCEL.
     */
    final static int CANCEL = 2;
    final static int ERROR = 4;

    //similar to NSFilenamesPboardType - no normal data type on pboard
    final static String KEY_PASTEBOARD_TYPE = "com.galretro.gpg.keyPasteboardType";

    /**
     * Smallest pane size, in points, that the split view delegate methods at the end of the class
     * allow.
     */
    final static float MIN_RECIPIENTS_SPLITVIEW = 80f;

    /**
     * Interface outlets. Nothing in this class assigns them, yet start and the show methods use
     * them directly, so they must be connected before start runs.
     */
    NSButton recipientsOK, creationDatesButton, keyIDsButton, mainDecryptButton;
    NSPopUpButton signingPassPhraseKey;
    NSSecureTextField decryptPassPhrase, signingPassPhrase;
    NSTextField  decryptPassPhraseKey;
    NSSecureTextField conventionalPass, conventionalConfirm, conventionalDecrypt;
    NSTextView serviceResult;
    NSTableColumn creationDateCol, keyIDCol;
    NSTableView decryptT, decryptFailedT, usersT, recipientsT;
    NSWindow conventionalEncW, conventionalDecW, decryptW, decryptFailedW, recipientsW, signingW, serviceW;

    /**
     * Backing data for usersT (candidate keys) and recipientsT (chosen keys). During recipient
     * choice a key is moved between them, never copied, and each is re-sorted after a change.
     */
    Vector users = new Vector(), recipients = new Vector();

    Gpg g;
    /**
     * Bitmask of the requested operation; start sets it and the later steps branch on it.
     */
    int what=DECRYPT;
    /**
     * View options that outlive one run; updateRecipients re-adds an optional column when its flag
     * is set but the column is absent.
     */
    boolean showUntrusted = false, showKeyID = false, showCreationDate = false;
    /**
     * Input and output of the operation; the show methods set both to null when they finish.
     */
    IOSrc src, dest;
    /**
     * Run waiting for a passphrase while decryptW or conventionalDecW is modal; decryptButton
     * continues this run and checks its flags.
     */
    Gpg.Run globalTempRun;
    /**
     * Conventional passphrase carried from the passphrase window to performEncrypt or
     * signingButton, and set back to null after use.
     */
    String conventionalPassTemp;

    /**
     * Destination for p; start replaces it with the caller's stream.
     */
    PrintStream log=System.out;

    /**
     * usersT is recognised by having a column identified as users. Every other table, including
     * decryptT and decryptFailedT, is backed by recipients.
     */
    public int numberOfRowsInTableView(NSTableView tableView) {
        if (tableView.columnWithIdentifier("users")>=0) return users.size();
        else return recipients.size();
    }

    /**
     * Picks the cell text from the column identifier; for every column except the trust columns,
     * any table other than usersT reads from recipients.
     */
    public Object tableViewObjectValueForLocation(NSTableView t, NSTableColumn c, int i) {
        String identifier=(String)c.identifier();
        // An untrusted key shows a bullet and a trusted one a blank cell.
        if (identifier.equals("trustU")) return (((Key)users.get(i)).isTrusted())?"":"\u2022";
        else if (identifier.equals("trustR")) return (((Key)recipients.get(i)).isTrusted())?"":"\u2022";
        else if (identifier.equals("keyID")) {
            // Keeps the characters from index 8 onward of the first key ID, so a 16-character ID
            // shows its last 8.
            if (t==usersT) return ((Key)users.get(i)).keyIDs().get(0).toString().substring(8);
            else return ((Key)recipients.get(i)).keyIDs().get(0).toString().substring(8);
        } else if (identifier.equals("creationDate")) {
            if (t==usersT) return Gpg.GPG_DATE.format(((Key)users.get(i)).creationDate());
            else return Gpg.GPG_DATE.format(((Key)recipients.get(i)).creationDate());
        } else {
            // Columns without a special identifier show the key's name.
            if (t==usersT) return ((Key)users.get(i)).name();
            else return ((Key)recipients.get(i)).name();
        }
    }

    //drag and drop
    public boolean tableViewWriteRowsToPasteboard(NSTableView tableView, NSArray rows, NSPasteboard pboard) {
        // Only the two key tables start drags, and the pasteboard carries row indexes, not keys.
        if (tableView != recipientsT && tableView != usersT) return false;
        else {
            // The type must be declared on the pasteboard before data for it can be set.
            pboard.declareTypes(new NSArray(KEY_PASTEBOARD_TYPE), this);
            pboard.setPropertyListForType(rows, KEY_PASTEBOARD_TYPE);
            return true;
        }
    }

    public int tableViewValidateDrop(NSTableView tableView, NSDraggingInfo info, int row, int operation) {
        // A drop back onto its own table is refused. Otherwise the drop is retargeted to the whole
        // table (row -1, DropOn), so the row under the cursor does not matter.
        if (tableView == info.draggingSource()) return NSDraggingInfo.DragOperationNone;
        else {
            tableView.setDropRowAndDropOperation(-1, NSTableView.DropOn);
            return NSDraggingInfo.DragOperationMove;
        }
    }

    public boolean tableViewAcceptDrop(NSTableView tableView, NSDraggingInfo info, int row, int operation) {
        // The row indexes refer to the source table; since validation refuses same-table drops, a
        // drop on usersT moves keys out of recipients and any other drop moves them out of users.
        NSArray rowsA=(NSArray)info.draggingPasteboard().propertyListForType(KEY_PASTEBOARD_TYPE);
        int[] rows = new int[rowsA.count()];
        for (int i=0; i<rows.length; i++) rows[i]=((Number)rowsA.objectAtIndex(i)).intValue();
        if (tableView == usersT) addRemoveRecipient(rows, users, recipients);
        else addRemoveRecipient(rows, recipients, users);
        return true;
    }

    //buttons
    public void addRecipient(NSTableView sender) {
        // A double-click on the header (row -1) or on an unselected row does nothing; otherwise
        // every selected row moves, not just the clicked one.
        if (sender.clickedRow()<0 || !sender.isRowSelected(sender.clickedRow())) return;
        addRemoveRecipient(usersT, recipients, users);
    }

    public void removeRecipient(NSTableView sender) {
        if (sender.clickedRow()<0 || !sender.isRowSelected(sender.clickedRow())) return;
        addRemoveRecipient(recipientsT, users, recipients);
    }

    /**
     * Rows are sorted, then removed from the highest index down so earlier removals do not shift
     * later ones. For rows {3,1}: sort to {1,3}, remove index 3, then index 1. Both tables are
     * then redrawn, and OK is enabled only while recipients is not empty.
     */
    private void addRemoveRecipient(int[] rows, Vector addTo, Vector removeFrom) {
        Arrays.sort(rows);
        for (int i = rows.length - 1; i >= 0; i--) {
            Object key = removeFrom.remove(rows[i]);
            addTo.add(key);
        }
        Collections.sort(addTo);
        usersT.reloadData();
        recipientsT.reloadData();
        if (recipients.size() > 0) recipientsOK.setEnabled(true);
        else recipientsOK.setEnabled(false);
    }

    /**
     * Copies the table's selected row indexes into an array for the index-based overload.
     */
    private void addRemoveRecipient(NSTableView sender, Vector addTo, Vector removeFrom) {
        int [] selectedRows = new int[sender.numberOfSelectedRows()];
        int i = 0;
        for (NSEnumerator e = sender.selectedRowEnumerator(); e.hasMoreElements(); i++) {
            selectedRows[i] = ((Integer)e.nextElement()).intValue();
        }

        addRemoveRecipient(selectedRows, addTo, removeFrom);
    }

    /**
     * Switches between showing all public keys and only trusted ones. The selected key objects are
     * saved first and reselected afterwards, because their row numbers change.
     */
    public void toggleTrustedKeys(NSButton sender) {
        Object [] oldUsers = Stuff.getSelectedRows(usersT, users);
        Object [] oldRecipients = Stuff.getSelectedRows(recipientsT, recipients);

        if (sender.state()==NSCell.OnState) {
            showUntrusted=true;
            // Clone the keyring's vector so that the removals below do not change the keyring's
            // own list.
            users=(Vector)g.kr.getPublicKeys().clone();
            for (Iterator i = recipients.iterator(); i.hasNext();) {
                Key rec=(Key)i.next();
                if (users.contains(rec)) users.remove(rec);
            }
        } else {
            showUntrusted=false;
            // Hiding untrusted keys also drops them from the chosen recipients, not only from the
            // candidates.
            for (Iterator i = recipients.iterator(); i.hasNext();) if (!((Key)i.next()).isTrusted()) i.remove();
            for (Iterator userIter = users.iterator(); userIter.hasNext();) if (!((Key)userIter.next()).isTrusted()) userIter.remove();
        }

        Collections.sort(users);
        Collections.sort(recipients);

        usersT.reloadData();
        recipientsT.reloadData();

        // Selection is restored after the reload so it matches the new row order.
        Stuff.setSelectedRows(usersT, users, oldUsers);
        Stuff.setSelectedRows(recipientsT, recipients, oldRecipients);
    }

    public void changeRecipientsLayout(NSButton sender) {
        // Tag 0 toggles the key ID column, which is moved to index 2. Tag 1 toggles the creation
        // date column, which stays last. In both cases the last column is then resized to fill the
        // table.
        if (sender.tag()==0) {
            //show key id
            if (sender.state()==NSCell.OnState) {
                showKeyID=true;
                recipientsT.addTableColumn(keyIDCol);
                recipientsT.moveColumnToColumn(recipientsT.columnWithIdentifier("keyID"), 2);
                usersT.addTableColumn(keyIDCol);
                usersT.moveColumnToColumn(usersT.columnWithIdentifier("keyID"), 2);
            } else {
                showKeyID=false;
                recipientsT.removeTableColumn(keyIDCol);
                usersT.removeTableColumn(keyIDCol);
            }
        } else if (sender.tag()==1)
            //show creation date
            if (sender.state()==NSCell.OnState) {
                showCreationDate=true;
                recipientsT.addTableColumn(creationDateCol);
                usersT.addTableColumn(creationDateCol);
            } else {
                showCreationDate=false;
                recipientsT.removeTableColumn(creationDateCol);
                usersT.removeTableColumn(creationDateCol);
            }
        usersT.sizeLastColumnToFit();
        recipientsT.sizeLastColumnToFit();
    }

    public void conventionalButton(NSView sender) {
        // Tag 2 is Cancel. The match check runs before the blank check, so two empty fields pass
        // the first test and then fail the second.
        if (sender instanceof NSButton && ((NSButton)sender).tag()==2) NSApplication.sharedApplication().stopModalWithCode(CANCEL);
        else if (!conventionalPass.stringValue().equals(conventionalConfirm.stringValue())) {
            NSAlertPanel.runAlert(NSBundle.localizedString("Passphrases did not match.", "Alert title"),
                    NSBundle.localizedString("Reenter the passphrase, making sure to type it the same in both boxes.", "Alert body"), null, null, null);
            conventionalPass.setStringValue("");
            conventionalConfirm.setStringValue("");
            conventionalEncW.makeFirstResponder(conventionalPass);
        } else if (conventionalPass.stringValue().equals("")) {
            NSAlertPanel.runAlert(NSBundle.localizedString("Blank passphrase.", "Alert title"),
                    NSBundle.localizedString("You cannot encrypt using a blank passphrase.", "Alert body"), null, null, null);
            conventionalEncW.makeFirstResponder(conventionalPass);
        } else {
            // Stored only once both entries match and are not blank.
            conventionalPassTemp = conventionalPass.stringValue();
            NSApplication.sharedApplication().stopModalWithCode(OK);
        }
    }

    public void recipientsButton(NSButton sender) {
        // The button's tag is the modal stop code.
        NSApplication.sharedApplication().stopModalWithCode(sender.tag());
    }

    //other methods
    private void performEncrypt() {
        // Take the passphrase and clear the field at once, so it does not outlive this call.
        String conv = conventionalPassTemp;
        conventionalPassTemp = null;
        Gpg.Run result;

        if ((what & CONVENTIONAL) > 0) {
            result = g.encodeConventional(src, dest, conv, null, null);
        } else {
            result = g.encode(src, dest, recipients, null, null);
        }

        //if any errors occurred with the encryption
        if (!result.getFlag(ENCRYPT) & !result.getFlag(CONVENTIONAL)) {
            NSAlertPanel.runAlert(NSBundle.localizedString("Encryption failed.", "Alert title"),
                    NSBundle.localizedString("More information may be available in the log file.",
                    "Alert body"), null, null, null);
            succeeded(false);
        } else {
            if (dest instanceof FileSrc) fixCreatorCode(dest.getString(), false);
            succeeded(true);
        }
    }

    private void showSigning() {
        // The popup is filled in the order of getSecretKeys, and signingButton relies on that
        // order when it indexes the same list with the selected item.
        signingPassPhraseKey.removeAllItems();
        for (Iterator i = g.kr.getSecretKeys().iterator(); i.hasNext(); ) {
            signingPassPhraseKey.addItem(((Key)i.next()).name());
        }
        if (g.getDefaultKey()!=null) signingPassPhraseKey.selectItemWithTitle(g.getDefaultKey().name());
        int res=NSApplication.sharedApplication().runModalForWindow(signingW);
        // A detached-signature type is used only when what is SIGN alone.
        if (res==OK && dest instanceof FileSrc) {
            fixCreatorCode(dest.getString(), what==SIGN);
        }
        // Clean up after the modal closes. succeeded runs before dest is cleared because it reads
        // dest.
        signingW.close();
        signingPassPhraseKey.removeAllItems();
        signingPassPhrase.setStringValue("");
        succeeded(res==OK);
        dest=null;
        src=null;
        // The error alert comes after cleanup, so the signing window is already gone.
        if (res==ERROR) NSAlertPanel.runAlert(NSBundle.localizedString("Operation failed.", "Alert title"),
                NSBundle.localizedString("More information may be available in the log file.", "Alert body"), null, null, null);
    }

    private void showConventional() {
        int res=NSApplication.sharedApplication().runModalForWindow(conventionalEncW);
        // Read the field whatever the stop code; conventionalButton has already stored the same
        // value on OK.
        conventionalPassTemp=conventionalPass.stringValue();
        conventionalPass.setStringValue("");
        conventionalConfirm.setStringValue("");
        conventionalEncW.close();
        // With CONVENTIONAL|SIGN (2064), the SIGN bit sends the flow to showSigning, and
        // signingButton then encrypts conventionally with a signature.
        if (res==OK && (what & SIGN)>0) showSigning();
        else if (res==OK) performEncrypt();
        conventionalPassTemp=null;
    }

    private void showRecipients() {
        updateRecipients();
        recipientsW.makeFirstResponder(usersT);
        // updateRecipients fills the tables before the modal opens, and focus starts in the
        // candidate list.
        int res=NSApplication.sharedApplication().runModalForWindow(recipientsW);
        recipientsW.close();
        if (res==OK) {
            // Only ENCRYPT alone encrypts straight away. ENCRYPT|SIGN (20) goes through
            // showSigning, which encrypts and signs in one call.
            if (what==ENCRYPT) performEncrypt();
            else showSigning();
        }
        // Empties both lists and the source and destination, so nothing is carried into the next
        // run.
        users.clear();
        recipients.clear();
        dest=null;
        src=null;
    }

    private void updateRecipients() {
        // Rebuild the candidates from the keyring as a copy, following showUntrusted.
        if (showUntrusted) users=(Vector)g.kr.getPublicKeys().clone();
        else users=(Vector)g.kr.getTrustedPublicKeys().clone();
        boolean resize=false;
        if (showKeyID & usersT.columnWithIdentifier("keyID")==-1) {
            usersT.addTableColumn(keyIDCol);
            recipientsT.addTableColumn(keyIDCol);
            resize=true;
            keyIDsButton.setState(NSCell.OnState);
        }
        if (showCreationDate & usersT.columnWithIdentifier("creationDate")==-1) {
            usersT.addTableColumn(creationDateCol);
            recipientsT.addTableColumn(creationDateCol);
            resize=true;
            creationDatesButton.setState(NSCell.OnState);
        }
        recipients.clear();
        Collections.sort(users);
        // Default encrypt-to keys start as recipients. users.remove returns true only when the key
        // is listed, so a key hidden from the candidates (for example an untrusted one) is not
        // added.
        Vector encTos=g.getEncryptTos();
        if (encTos!=null)
            for (Iterator i = encTos.iterator(); i.hasNext();) {
                Key k=(Key)i.next();
                if (users.remove(k)) recipients.add(k);
            }
        Collections.sort(recipients);
        if (recipients.size()>0) recipientsOK.setEnabled(true);
        else recipientsOK.setEnabled(false);
        recipientsT.reloadData();
        usersT.reloadData();
        if (resize) {
            usersT.sizeLastColumnToFit();
            recipientsT.sizeLastColumnToFit();
        }
    }

    public void signingButton(Object sender) {
        // Return in the passphrase field or the button tagged 1 goes ahead; any other sender
        // cancels.
        if (sender instanceof NSSecureTextField || ((NSButton)sender).tag()==1) {

            // The popup index lines up with getSecretKeys because showSigning filled the popup
            // from that list in order.
            Key key=(Key)g.kr.getSecretKeys().get(signingPassPhraseKey.indexOfSelectedItem());
            String pass=signingPassPhrase.stringValue();
            Gpg.Run result=null;

            if (what==SIGN) {
                // SIGN alone passes no recipients to encode.
                result=g.encode(src, dest, null, key, pass);
                //mark the file as a detached signature
                if (result.getFlag(SIGN) && dest instanceof FileSrc) fixCreatorCode(dest.getString(), true);
            }
            else if ((what & CONVENTIONAL) > 0) {
                result=g.encodeConventional(src, dest, conventionalPassTemp, key, pass);
            }
            else result=g.encode(src, dest, recipients, key, pass);

            // PASS_NEEDED means a rejected passphrase: the field is cleared and the modal stays
            // open for another try.
            if (result.getFlag(Gpg.PASS_NEEDED)) {
                NSAlertPanel.runAlert(NSBundle.localizedString("Incorrect Passphrase.", "Alert title"),
                        NSBundle.localizedString("Please try again.", "Alert body"), null, null, null);
                signingPassPhrase.setStringValue("");
                signingW.makeFirstResponder(signingPassPhrase);
            } else if (result.getFlag(what)) {
                // Success is judged by the run carrying the flag equal to what.
                NSApplication.sharedApplication().stopModalWithCode(OK);
            } else NSApplication.sharedApplication().stopModalWithCode(ERROR);
        } else NSApplication.sharedApplication().stopModalWithCode(CANCEL);
    }

    /**
     * Writes one line to the session's log stream.
     */
    void p(String x) {
        log.println(x);
    }

    /**
     * Flags are tested in a fixed order and the first match decides the outcome. Errors come
     * before the passphrase prompts, and the final else covers public-key data and data that is
     * only signed.
     */
    private void handleDecryptResult(Gpg.Run result) {
        // DETACHED_SIG_FILE asks for the signed file. After continueDetachedSig the run is handled
        // again recursively; cancelling the panel terminates the run.
        if (result.getFlag(Gpg.DETACHED_SIG_FILE)) {
            //detached signature: ask for the signed file
            NSOpenPanel op=NSOpenPanel.openPanel();
            op.setTitle(NSBundle.localizedString("Please locate the file that this signature refers to", "Open dialog title"));
            int res=op.runModalInDirectory(null, null, (NSArray)null);
            // The return code 1 means the user chose a file; only the first chosen file is used.
            if (res==1) {
                String f=(String)op.filenames().objectAtIndex(0);
                result.continueDetachedSig(f);
                handleDecryptResult(result);
            } else { //cancel pressed
                result.terminateRun();
                succeeded(false);
            }
        } else if (result.getFlag(Gpg.NO_DATA)) {
            // The message names the source's data type.
            NSAlertPanel.runAlert("The "+src.dataType()+" does not contain any valid PGP data.", "Decryption cannot continue.", "OK", null, null);
            succeeded(false);
        } else if (result.getFlag(Gpg.MISSING_ALGORITHM)) {
            NSAlertPanel.runAlert("Unknown algorithm encountered.", "Decryption cannot continue because the algorithm used to encrypt this "+src.dataType()+" is not recognised. You may need to install the IDEA module; information on this can be found at\n\nhttp://macgpg.sourceforge.net/docs/howto-install-IDEA.txt.asc", "OK", null, null);
            succeeded(false);
        } else if (result.getFlag(Gpg.ERROR_CHECK_LOG)) {
            NSAlertPanel.runAlert(NSBundle.localizedString("An error occurred.", "Alert title"), NSBundle.localizedString("An unexpected error occurred while decrypting the data. The log file may contain more information.\n\nIf the problem persists send an email to support@mailhost.example enclosing the log file.", "Alert body"), null, null, null);
            succeeded(false);
        } else if (result.getFlag(Gpg.CONVENTIONAL_PASS_NEEDED)) {
            //conventionally encrypted: ask for the passphrase
            globalTempRun=result;
            // As for a public key below, Cancel ends the run; decryptButton has reported it.
            int res=NSApplication.sharedApplication().runModalForWindow(conventionalDecW);
            conventionalDecW.close();
            conventionalDecrypt.setStringValue("");
            if (res==OK) finishDecrypt(result);
            else result.terminateRun();
        } else {
            // The run's recipients replace the list so that decryptT and decryptFailedT can show
            // who the data was encrypted to; a null list becomes empty so sorting and row counting
            // work.
            recipients=result.getRecipients();
            if (recipients==null) recipients=new Vector();
            Collections.sort(recipients);
            Key theKey=result.getSignKey();
            if (!result.getFlag(ENCRYPT)) {
                // Signed text that is not encrypted is handed on as decrypted text is.
                if (dest instanceof PasteboardSrc) dest.handleOutput(result.p.readDeferred());
                result.continueSigned();
                finishDecrypt(result);
            } else if (result.getFlag(Gpg.NO_PRIVATE_KEY)) {
                decryptFailedT.reloadData();
                // The window's stop code is ignored: with no private key the run is always
                // terminated.
                NSApplication.sharedApplication().runModalForWindow(decryptFailedW);
                result.terminateRun();
                decryptFailedW.close();
                succeeded(false);
            } else if (result.getFlag(Gpg.NO_PASSPHRASE_NEEDED)) { //pgp 2.6.x detected
                result.continueDecrypt(null);
                finishDecrypt(result);
            } else {
                // The name of the run's signing key is shown beside the passphrase field.
                globalTempRun=result;
                decryptT.reloadData();
                decryptPassPhraseKey.setStringValue(theKey.name());
                int res=NSApplication.sharedApplication().runModalForWindow(decryptW);
                decryptW.close();
                decryptPassPhraseKey.setStringValue("");
                decryptPassPhrase.setStringValue("");
                if (res==OK) finishDecrypt(globalTempRun);
                else {
                    globalTempRun.terminateRun();
                    succeeded(false);
                }
            }
        }
    }

    public void decryptButton(NSControl sender) {
        // Which window the sender is in decides both the passphrase field and the continue call,
        // so one method serves both decrypt windows.
        boolean conventional = sender.window() == conventionalDecW;

        if (sender instanceof NSSecureTextField || ((NSButton)sender).tag()==1) {
            NSSecureTextField pass;
            NSWindow theWin;
            if (conventional) {
                pass = conventionalDecrypt;
                theWin = conventionalDecW;
            } else {
                pass = decryptPassPhrase;
                theWin = decryptW;
            }
            // A blank passphrase is rejected without calling into the run.
            if (pass.stringValue().equals("")) {
                NSAlertPanel.runAlert(NSBundle.localizedString("You must supply a passphrase.", "Alert title"),
                        NSBundle.localizedString("Please try again.", "Alert body"), null, null, null);
                theWin.makeFirstResponder(pass);
            } else {
                String passphrase=pass.stringValue();
                if (!conventional) globalTempRun.continueDecrypt(passphrase);
                else globalTempRun.continueConventionalDecrypt(passphrase);
                // If PASS_NEEDED or CONVENTIONAL_PASS_NEEDED is still set after continuing, the
                // passphrase was wrong; the same run is retried with a new entry.
                if (globalTempRun.getFlag(Gpg.PASS_NEEDED) | globalTempRun.getFlag(Gpg.CONVENTIONAL_PASS_NEEDED)) {
                    NSAlertPanel.runAlert(NSBundle.localizedString("Incorrect Passphrase.", "Alert title"),
                            NSBundle.localizedString("Please try again.", "Alert body"), null, null, null);
                    pass.setStringValue("");
                    theWin.makeFirstResponder(pass);
                } else NSApplication.sharedApplication().stopModalWithCode(OK);
            }
        } else {
            // The failure is reported here because the show methods only terminate the run on
            // cancel.
            NSApplication.sharedApplication().stopModalWithCode(CANCEL);
            succeeded(false);
        }
    }

    /**
     * Turns the finished run's flags into at most one alert and then calls succeeded. Verification
     * results are checked first, then decryption failure; any other outcome succeeds without an
     * alert.
     */
    private void finishDecrypt(Gpg.Run result) {
        String main=null;
        String info=null;

        boolean success;

        if (result.getFlag(SIGN)) {
            // VERIFY_SUCCEEDED together with SIG_UNTRUSTED is reported as a valid signature from an
            // untrusted key. VERIFY_SUCCEEDED alone is a plain success.
            if (result.getFlag(Gpg.VERIFY_SUCCEEDED) && result.getFlag(Gpg.SIG_UNTRUSTED)) {
                main=NSBundle.localizedString("Document verified ok but key is untrusted.", "Alert title");
                info=NSBundle.localizedString("The key %@ signed this, but since the key is untrusted there is no guarantee it is owned by %@.\n\nSigned on: %@",
                        "The first %@ is replaced by the key id (eg AB2406DE); the second by the key name; the third by the date in localized long format");
                info=JavaFixup.format(info, new NSArray(new String[] {
                    Key.format(result.getSignKey().getPrimaryKey()), result.getSignKey().name(), result.getSignDate().toString() }));
                success=true;
            } else if (result.getFlag(Gpg.VERIFY_SUCCEEDED)) {
                main=NSBundle.localizedString("Document verified OK.", "Alert title");
                info=NSBundle.localizedString("%@ signed this on %@.\n\nKey ID of signer: %@", "First %@ is name of signer, second is full date, third is key ID");
                info=JavaFixup.format(info, new NSArray(new String[] { result.getSignKey().name(), result.getSignDate().toString(), Key.format(result.getSignKey().getPrimaryKey()) }));

                //if key has expired
                if (result.getFlag(32768)) info+="\n\n"+NSBundle.localizedString("NOTE: This key has expired!", "Warning that the key used to sign this document has expired");
                success=true;
            } else {
                success=false;
                main=NSBundle.localizedString("Document verification failed.", "Alert title");
                // The failure text depends on what is known: no signing key at all, a missing
                // public key (with the date when the run has one), or a signature that does not
                // match.
                if (result.getSignKey()==null) info=NSBundle.localizedString("Unable to verify origin of document.", "Alert body");
                else if (result.getFlag(Gpg.NO_PUBLIC_KEY)) {
                    if (result.getSignDate()!=null) {
                        info=NSBundle.localizedString("The public key of id %@ is not available so this signature cannot be verified. (Signed on %@.)", "Alert body");
                        info=JavaFixup.format(info, new NSArray(new String[] { Key.format(result.getSignKey().toString()), result.getSignDate().toString() }));
                    } else {
                        info=NSBundle.localizedString("The public key of id %@ is not available so this signature cannot be verified.", "Alert body");
                        info=JavaFixup.format(info, new NSArray(Key.format(result.getSignKey().toString())));
                    }
                } else {
                    info=NSBundle.localizedString("This document in this form does not originate from %@.", "Alert body");
                    info=JavaFixup.format(info, new NSArray(result.getSignKey()));
                }
            }
        } else if ((result.getFlag(ENCRYPT) | result.getFlag(CONVENTIONAL)) && !result.getFlag(Gpg.DECRYPT_SUCCEEDED)) {
            main=NSBundle.localizedString("Decryption failed.", "Alert title");
            info=NSBundle.localizedString("An error occurred during decryption. Either the data being decrypted was corrupted or Gpg Tools has failed to decrypt it correctly. If you are sure it is not corruption, send an email to <support@mailhost.example>", "Alert body");
            success=false;
        } else success=true;

        // Plain successful decryption sets no text, so no alert appears.
        if (main!=null && info!=null) NSAlertPanel.runAlert(main, info, null, null, null);
        succeeded(success);
    }

    //other NSResponder methods
    public void windowWillClose(NSNotification n) {
        // Clears the shown result when the window closes, so it is not left on screen.
        serviceResult.setString("");
    }

    /**
     * Reaches here from usersT because start puts this object next in that table's responder
     * chain. A space moves the selected candidates to recipients, and one printable character
     * jumps to the matching row.
     */
    public void keyDown(NSEvent e) {
        String s = e.characters();
        if (s.length() == 1) {
            char c = s.charAt(0);
            if (c == ' ') {
                addRemoveRecipient(usersT, recipients, users);
            } else if (!Character.isIdentifierIgnorable(c) && !Character.isISOControl(c) && Character.getType(c) != Character.PRIVATE_USE) {
                // binarySearch returns minus the insertion point minus one when there is no exact
                // match; XOR with all ones turns that back into the insertion point, e.g. -3
                // becomes 2.
                int pos = Collections.binarySearch(users, s);
                if (pos < 0) pos ^= 0xffffffff;
                // An insertion point past the end, e.g. 5 in a five-row list, is moved to the last
                // row, 4.
                if (pos >= users.size()) pos = users.size() - 1; //clamp to the last row
                if (pos >= 0) usersT.selectRow(pos, false); //none to select in an empty list
                usersT.scrollRowToVisible(pos);
            } else super.keyDown(e);
        } else super.keyDown(e);
    }

    //methods
    public void showDecryptResults(Object sender) {
        // Brings the result window back to the front.
        serviceW.makeKeyAndOrderFront(this);
    }

    /**
     * Sets the HFS creator and type codes on the output file, with one type code for detached
     * signatures and another for encrypted files.
     */
    private static void fixCreatorCode(String file, boolean detachedSig) {
        Object [] keys=new String[]{"NSFileHFSCreatorCode", "NSFileHFSTypeCode" };
        Object []items=new Object[2];
        items[0]=fourCharCode("GpgT");
        if (detachedSig) items[1]=fourCharCode("pgDS");
        else items[1]=fourCharCode("pgEF");

        NSDictionary attrib=new NSDictionary(items, keys);
        NSPathUtilities.setFileAttributes(file, attrib);
    }

    /**
     * Packs four characters big-endian into an int, e.g. "ABCD" gives 0x41424344; any other length
     * gives null.
     */
    private static Integer fourCharCode(String x) {
        if (x.length()!=4) return null;
        int res=0;
        res|=x.charAt(0) << 24;
        res|=x.charAt(1) << 16;
        res|=x.charAt(2) << 8;
        res|=x.charAt(3) << 0;
        return new Integer(res);
    }

    //delegate methods
    public void tabToConfirm(Object o) {
        // Moves focus to the confirmation field.
        conventionalEncW.makeFirstResponder(conventionalConfirm);
    }

    public void button(Object sender) {

    }

    //for public interface
    public void start(Gpg aG, PrintStream aStream, int aWhat, IOSrc aSrc, IOSrc aDest) {
        // These fields are set first because every dispatch path below reads g, what, src and
        // dest.
        g=aG;
        log=aStream;
        what=aWhat;
        src=aSrc;
        dest=aDest;

        // A double-click in recipientsT removes the clicked selection and one in usersT adds it.
        NSSelector recipientsAction = new NSSelector("removeRecipient", new Class [] { NSTableView.class });
        NSSelector usersAction = new NSSelector("addRecipient", new Class [] { NSTableView.class });

        recipientsT.setDoubleAction(recipientsAction);
        recipientsT.setTarget(this);
        usersT.setDoubleAction(usersAction);
        // Insert this object between usersT and its old next responder, so that keyDown here sees
        // keys typed in the table and passes on the rest.
        this.setNextResponder(usersT.nextResponder());
        usersT.setNextResponder(this);
        // Both tables accept the private key type; with vertical drag start turned off, dragging
        // up or down extends the selection instead.
        usersT.registerForDraggedTypes(new NSArray(KEY_PASTEBOARD_TYPE));
        recipientsT.registerForDraggedTypes(new NSArray(KEY_PASTEBOARD_TYPE));
        usersT.setVerticalMotionCanBeginDrag(false);
        recipientsT.setVerticalMotionCanBeginDrag(false);
        // SIGN is matched exactly, so SIGN|ENCRYPT (20) goes to showRecipients. CONVENTIONAL is
        // tested before ENCRYPT, so any value with the 2048 bit goes to the passphrase window.
        if (what==SIGN) showSigning();
        else if ((what & CONVENTIONAL)>0) showConventional();
        else if ((what & ENCRYPT)>0) showRecipients();
        else if (src instanceof MultiSrc) {
            // Several sources cannot be decrypted at once, so this case ends at once without
            // calling Gpg.
            NSAlertPanel.runAlert(NSBundle.localizedString("Can't decrypt multiple files.", "Alert title"), NSBundle.localizedString("Currently, decrypting multiple files at once is not supported.", "Alert body"), null, null, null);
            succeeded(false);
        } else {
            // The first decode result decides the rest of the flow.
            Gpg.Run result=g.decode(src, dest);
            handleDecryptResult(result);
        }
    }

    /**
     * Shows output only for a successful run whose destination is a string pasteboard; file
     * outputs and failures show nothing.
     */
    void succeeded(boolean success) {
        if (success && dest instanceof PasteboardSrc && ((PasteboardSrc)dest).isString()) {
            serviceResult.setString(dest.getString());
            serviceW.makeKeyAndOrderFront(this);
        }
    }

    public void serviceButton(Object sender) {
        // Tag 1 copies the result to the clipboard and leaves the window open; any other sender
        // closes and clears it.
        if (sender instanceof NSButton && ((NSButton)sender).tag()==1) setClipboard(serviceResult.string());
        else {
            serviceW.close();
            serviceResult.setString("");
        }
    }

    private void setClipboard(String s) {
        // Declaring the string type first takes ownership of the general pasteboard before the
        // string is written.
        NSPasteboard clip = NSPasteboard.generalPasteboard();
        NSArray types = new NSArray(NSPasteboard.StringPboardType);
        clip.declareTypes(types, null);
        clip.setStringForType(s, NSPasteboard.StringPboardType);
    }

    /**
     * Each pane keeps at least 80 points: with a proposed maximum of 400 the divider stops at 320.
     */
    public float splitViewConstrainMinSplitPosition(NSSplitView sender, float proposedMin, int offset) { return MIN_RECIPIENTS_SPLITVIEW; }
    public float splitViewConstrainMaxSplitPosition(NSSplitView sender, float proposedMax, int offset) { return proposedMax-MIN_RECIPIENTS_SPLITVIEW; }
}
