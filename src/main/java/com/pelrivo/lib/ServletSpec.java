/*
 * A serializable pair holding a run mode and a script string.
 */
package com.pelrivo.lib;

import java.io.Serializable;

public class ServletSpec implements Serializable {
    public String runMode;
    public String script;
}
