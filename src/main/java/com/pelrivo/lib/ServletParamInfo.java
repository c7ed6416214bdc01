/*
 * Describes one config parameter, whose value, options, size, allowed values and display flag
 * RequestExecuter copies into replies.
 */
package com.pelrivo.lib;

import java.io.Serializable;
import java.util.Vector;

public class ServletParamInfo implements Serializable
{
    public String type;
    public int size;
    public String allow;
    public boolean display;
    public boolean set;                 // set value or not
    public String value;
    public Vector opt;

    ServletParamInfo()
    {
        opt = new Vector();
    }
}
