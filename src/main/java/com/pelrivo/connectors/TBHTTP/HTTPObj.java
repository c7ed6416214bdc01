/*
 * Backs the HTTPObj methods registered by the TBHTTP connector. run dispatches on the sysMethod
 * parameter to Get or Set, and both leave the parameters untouched and return 0.
 */
package com.pelrivo.connectors.TBHTTP;

import com.pelrivo.lib.NameValueTyp;
import com.pelrivo.lib.ServletObj;

import java.io.Serializable;

public class HTTPObj extends ServletObj implements Serializable
{
    /**
     * Returns -1 only when sysMethod is missing; every other case, matched or not, returns 0.
     */
    public int run(NameValueTyp p)
    {
        String method = null;
        
        if ((method = p.get("sysMethod")) == null)
            return -1;
        
        // get information pertaining to certain attribute
        else if (method.equals("Get"))
            return Get(p);
        
        else if (method.equals("Set"))
            return Set(p);
        
        // unknown methods are ignored
        else
            return 0;
    }
    
    public int Get(NameValueTyp p)
    {
        return 0;
    }
    
    public int Set(NameValueTyp p)
    {
        return 0;
    }
}
