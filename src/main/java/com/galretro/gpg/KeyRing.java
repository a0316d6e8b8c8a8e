package com.galretro.gpg;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Holds Key objects, both in a list and in a hashtable keyed by each of their key IDs.
 */
public class KeyRing {
    /**
     * Maps each key ID to the first Key added with that ID. Public and secret counterparts share
     * IDs, so whichever is added first owns the mapping.
     */
    Hashtable idToKey = new Hashtable();
    Vector theKeys = new Vector();
    
    public void clear() {
        idToKey.clear();
        theKeys.clear();
    }
    
    /**
     * Adds a Key to the keyring. If its public/secret counterpart is already on the keyring,
     * a revocation of either one is copied to the other.
     * @param k the key to add
     */
    public void addKey(Key k) {
        theKeys.add(k);
        // equals() ignores trust and revocation, so this copy with the secret flag flipped finds
        // the counterpart. It cannot match k itself, even though k was just added.
        Key pretendCounterpart = new Key(k.name(), k.keyIDs(), k.expiryDate(), k.creationDate(), k.isTrusted(), !k.isSecretKey(), k.isRevoked());
        // Revocation is copied both ways, so a key and its counterpart always agree after the
        // second one is added.
        if (theKeys.contains(pretendCounterpart) && ((Key)theKeys.get(theKeys.indexOf(pretendCounterpart))).isRevoked())
            k.revoked = true;
        if (k.isRevoked() && theKeys.contains(pretendCounterpart))
            ((Key)theKeys.get(theKeys.indexOf(pretendCounterpart))).revoked = true;
        for (Iterator i=k.keyIDs().iterator();i.hasNext();) {
            Object o = i.next();
            // A later key sharing an ID does not replace the earlier one, so get() keeps returning
            // the first.
            if (get(o)==null)
                idToKey.put(o,k);
        }
    }
    
    /**
     * Returns a Vector of the non-revoked Keys which match the secret/public and trust parameters.
     * Expired public keys are left out.
     */
    Vector getKeys(boolean getSecretKeys, boolean trustedOnly) {
        Vector v = new Vector();
        for (Iterator i=theKeys.iterator();i.hasNext();) {
            Key k = (Key)i.next();
            boolean isTrusted = k.isTrusted();
            boolean isSecretKey = k.isSecretKey();
            if (!isTrusted && trustedOnly) continue;
            if (isSecretKey!=getSecretKeys) continue;
            // Secret keys are returned even when expired. Only expired public keys are dropped.
            if (!k.isRevoked() && (isSecretKey || !k.hasExpired()))
                v.add(k);
        }
        return v;
    }
    
    /**
     * Gets the secret keys, if any.
     * @return a Vector of Key instances which represent all the secret keys on the keyring.
     */
    public Vector getSecretKeys() {
        return getKeys(true, false);
    }
    
    /**
     * Gets the public keys, if any.
     * @return a Vector of Key instances which represent all the public keys on the keyring.
     */
    public Vector getPublicKeys() {
        return getKeys(false, false);
    }
    
    /**
     * Gets the public keys that are trusted, if any.
     * @return a Vector of Key instances which represent all the public and trusted keys on the keyring.
     */
    public Vector getTrustedPublicKeys() {
        return getKeys(false, true);
    }
    
    /**
     * @param h a key ID as a String; a 16 character ID is looked up directly, anything shorter
     * matches the end of a stored key ID.
     * @return the matching Key, or null if there is none
     */
    public Key get(Object h) {
        String hexID = (String)h;
        // A shorter ID returns the first suffix match in hashtable order, which is unspecified. An
        // ID that matches several keys may therefore return any of them. The argument must be a
        // String.
        if (hexID.length()==16) return (Key)idToKey.get(hexID);
        for (Enumeration e=idToKey.keys();e.hasMoreElements();) {
            String next = (String)e.nextElement();
            if (next.endsWith(hexID)) return (Key)idToKey.get(next);
        }
        return null;
    }
    
}
