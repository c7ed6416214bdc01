/*
 * Maps column names to their TColumn descriptions for one table, with typed wrappers over
 * Hashtable.
 */
package com.pelrivo.connectors.TBDB;

import com.pelrivo.lib.ThrowableString;

import java.io.Serializable;
import java.util.Hashtable;

public class TTable extends Hashtable implements Serializable {

    public TColumn put(String k, TColumn v) {
        return (TColumn) super.put(k, v);
    }

    public TColumn remove(String k) {
        return (TColumn) super.remove(k);
    }

    public boolean containsKey(String k) {
        return super.containsKey(k);
    }

    /**
     * Unlike Hashtable, get throws ThrowableString for an absent column instead of returning null.
     */
    public TColumn get(String k) throws ThrowableString {
        if (!containsKey(k)) {
            throw new ThrowableString("TTable:get() - key: " + k + " not found in set");
        } else {
            return (TColumn) super.get(k);
        }
    }
}
