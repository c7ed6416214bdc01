/*
 * String-to-string Hashtable used for request and reply maps; get logs a missing key to standard
 * error and returns an empty string, so callers can compare results without null checks.
 */
package com.pelrivo.lib;

import java.util.Hashtable;

/**
 * A Hashtable meant to hold strings as keys and values.
 */

public class NameValueTyp extends Hashtable implements java.io.Serializable
{
    public NameValueTyp()
    {
    }

    public Object put(String k, String v)
    {
	
    	return (super.put(k, v) );
    }

    public Object remove(String k)
    {
		return(super.remove(k) );
    }

    public boolean containsKey(String k)
    {
		return(super.containsKey(k) );
    }

    public String get(String k)
    {
		if (containsKey(k) == true)
	    	return((String) super.get(k) );
		else
		{
	    	System.err.println("NameValueTyp::get() - Key >" + k + "< requested does not exists!");
	    	return("");
		}
    }

}
