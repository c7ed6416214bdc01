/*
 * Typed Hashtable of configuration parameters keyed by name; get logs a missing key and returns a
 * new ServletParamInfo instead of null.
 */
package com.pelrivo.lib;

public class ConfigParamTyp extends java.util.Hashtable implements java.io.Serializable
{
	public Object put(String k, ServletParamInfo v)
    {
		return(super.put(k, v) );
    }

    public Object remove(String k)
    {
		return(super.remove(k) );
    }

    public boolean containsKey(String k)
    {
		return(super.containsKey(k) );
    }

    public ServletParamInfo get(String k)
    {
		if(super.containsKey(k) == true)
	    	return((ServletParamInfo) super.get(k) );
		else
        {
	    	System.err.println("ConfigParamTyp::get() - Key >" + k + "< requested does not exists!");
	    	return(new ServletParamInfo());
        }
    }

}
