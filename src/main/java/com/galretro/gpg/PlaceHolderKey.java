package com.galretro.gpg;

import java.util.Date;
import java.util.Vector;

/**
 * This class is a placeholder Key for the cases where a user ID does not have a match in the
 * keyring. Only name() may be called; the other accessors throw an IllegalStateException.
 */
public class PlaceHolderKey extends Key {
    
    /**
     * Only uid is set, and every other inherited field stays null. The overridden accessors
     * therefore throw instead of returning empty data.
     */
    public PlaceHolderKey(String ident) {
        super();
        this.uid = ident;
    }
    
    public String name() {
        return uid;
    }
    
    public boolean isRevoked() {
        barf();
        // Never reached, because barf() always throws. It is needed only so the method compiles.
        return false;
    }
    
    
    public boolean hasExpired() {
        barf();
        return false;
    }
    
    
    public Vector keyIDs() {
        barf();
        return null;
    }
    
    public String getPrimaryKey() {
        barf();
        return null;
    }
    
    public boolean isTrusted() {
        barf();
        return false;
    }
    
    public boolean isSecretKey() {
        barf();
        return false;
    }
    
    public Date creationDate() {
        barf();
        return null;
    }
    
    public Date expiryDate() {
        barf();
        return null;
    }
    
    /**
     * Always throws IllegalStateException.
     */
    void barf() {
        throw new IllegalStateException("This is a placeholder Key which contains no data and " +
        "therefore does not allow certain method calls on it.");
    }
    
}
