package com.galretro.gpg;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * A class to represent a key, public or secret. Two Keys are equal when their uid, key IDs
 * and secret flag match; trust and revocation are not part of the comparison.
 */
public class Key implements Comparable, Cloneable, Serializable {
	/**
     * A human-readable identifier for the key, typically a name followed by an e-mail address.
     */
    String uid;
    /**
     * The first element is the primary key ID. getPrimaryKey() and compareTo() cast elements to
     * String, so every element must be a String and the Vector must not be empty.
     */
    private Vector keyIDs;
    private Date expiryDate;
    private Date creationDate;
    private boolean isTrusted;
    private boolean isSecretKey;
    private boolean isIDOnly = false;
    boolean revoked=false;	// package-level access so KeyRing can update it
    
    /**
     * Only used by subclasses such as PlaceHolderKey, which fill in the fields they need themselves.
     */
    Key() {
    }
    
    /**
     * @throws NullPointerException if uid, keyIDs or cr is null
     */
    public Key(String uid, Vector keyIDs, Date ex, Date cr, boolean trust, boolean sec, boolean revoked) {
        // The expiry date may be null, which means the key never expires. Trust and revocation may
        // take any value.
        if (uid==null || keyIDs==null || cr==null) throw new NullPointerException("Can't create a Key with null fields");
        this.uid = uid;
        this.keyIDs = keyIDs;
        expiryDate = ex;
        creationDate = cr;
        isTrusted = trust;
        isSecretKey = sec;
        this.revoked = revoked;
    }
    
    public boolean isRevoked() {
        return revoked;
    }
    
    /**
     * This is identical to name().
     */
    public final String toString() {
        return name();
    }
    
    /**
     * Returns the name attached to this Key.
     */
    public String name() {
        return uid;
    }
    
    /**
     * Returns true if this Key has an expiry date AND the date has already passed.
     * Keys without an expiry date never expire.
     */
    public boolean hasExpired() {
        if (expiryDate==null) return false;
        return (new Date()).after(expiryDate);
    }
    
    /**
     * Returns the key IDs of this key; the first one is the primary key.
     */
    public Vector keyIDs() {
        return keyIDs;
    }
    
    /**
     * Returns the first key ID, for callers that need the primary key as a String.
     */
    public String getPrimaryKey() {
        // Throws if keyIDs is empty.
        return (String)keyIDs.get(0);
    }
    
    public boolean isTrusted() {
        return isTrusted;
    }
    
    public boolean isSecretKey() {
        return isSecretKey;
    }
    
    public Date creationDate() {
        return creationDate;
    }
    
    public Date expiryDate() {
        return expiryDate;
    }
    
    // sorts based on names, then creation dates, then primary key IDs.
    // A String argument is compared against the name only.
    public int compareTo(Object o) {
        // A String is compared with the name only, ignoring case. This lets a name be compared
        // directly against a Key.
        if (o instanceof String) return name().compareToIgnoreCase((String)o);
        Key k = (Key)o;
        int s = name().compareToIgnoreCase(k.name());
        if (s!=0) return s;
        // The constructor requires a creation date, so this is non-null for keys built through it.
        int t = creationDate.compareTo(k.creationDate);
        if (t!=0) return t;
        return ((String)keyIDs.get(0)).compareToIgnoreCase((String)k.keyIDs.get(0));
    }
    
    public boolean equals(Object o) {
        if (!(o instanceof Key)) return false;
        Key k = (Key)o;
        // note revoked and trusted aren't included in the comparison
        return this.uid.equals(k.uid) && this.keyIDs.equals(k.keyIDs) && this.isSecretKey==k.isSecretKey; 
    }
    
    /**
     * Equal Keys have the same uid, so they hash alike.
     */
    public int hashCode() {
        return uid.hashCode();
    }
    
    /**
     * Takes an unformatted string of digits and formats it as four digit blocks separated by one space. 
     * 
     * @param s the unformatted string
     * @return the formatted string
     */
    public static String format(String s) {
        StringBuffer sb = new StringBuffer(s);
        // The step is 5 because each inserted space shifts the remaining digits by one. For
        // example, "123456789012" becomes "1234 5678 9012". A string of four or fewer characters
        // is returned unchanged.
        for (int insAt=4;insAt<sb.length();insAt+=5) sb.insert(insAt, ' ');
        return sb.toString();
    }
    
}
