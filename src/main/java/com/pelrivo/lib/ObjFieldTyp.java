/*
 * Hashtable of field descriptions keyed by field name, adding String-keyed put, remove and
 * containsKey overloads that take ObjFieldInfo values.
 */
package com.pelrivo.lib;

/*
 * Fields defined for an application object
 */

public class ObjFieldTyp extends java.util.Hashtable
{
    public synchronized Object put(String k, ObjFieldInfo v)
    {
    
		return(super.put(k, v) );
    
    }

    public synchronized Object remove(String k)
    {
    
		return(super.remove(k) );
    
    }

    public synchronized boolean containsKey(String k)
    {
    
		return(super.containsKey(k) );
    
    }

}
