/*
 * Maps table names to their TTable column maps with typed wrappers over Hashtable; get returns
 * null for an unknown table, as Hashtable does.
 */
package com.pelrivo.connectors.TBDB;

import java.io.Serializable;
import java.util.Hashtable;

public class TTableDescriptions extends Hashtable implements Serializable {

    public TTable put(String k, TTable v) {
        return (TTable) super.put(k, v);
    }

    public TTable get(String k) {
        return (TTable) super.get(k);
    }

    public TTable remove(String k) {
        return (TTable) super.remove(k);
    }

    public boolean containsKey(String k) {
        return super.containsKey(k);
    }
}
