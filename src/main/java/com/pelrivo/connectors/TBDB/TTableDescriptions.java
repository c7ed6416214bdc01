package com.pelrivo.connectors.TBDB;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Tables keyed by table name. Unlike TTable, get returns null for an unknown table rather than
 * throwing.
 */
public class TTableDescriptions extends Hashtable implements Serializable {

    public com.pelrivo.connectors.TBDB.TTable put(String k, com.pelrivo.connectors.TBDB.TTable v) {
        return (com.pelrivo.connectors.TBDB.TTable) super.put(k, v);
    }

    public com.pelrivo.connectors.TBDB.TTable get(String k) {
        return (com.pelrivo.connectors.TBDB.TTable) super.get(k);
    }

    public com.pelrivo.connectors.TBDB.TTable remove(String k) {
        return (com.pelrivo.connectors.TBDB.TTable) super.remove(k);
    }

    public boolean containsKey(String k) {
        return super.containsKey(k);
    }
}
