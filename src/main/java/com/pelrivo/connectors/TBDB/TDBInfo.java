/*
 * Bundles the per-table column metadata with the database's read-only flag.
 */
package com.pelrivo.connectors.TBDB;

import java.io.Serializable;

public class TDBInfo implements Serializable {

    TTableDescriptions td = new TTableDescriptions();
    boolean isReadOnly;

    TDBInfo() {
    }
}
