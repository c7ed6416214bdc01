/*
 * An invokable servlet method; RequestExecuter calls run with the request map.
 */
package com.pelrivo.lib;

public abstract class ServletObj
{
    abstract public int run(NameValueTyp r)  throws ThrowableString;
    abstract public int Set(NameValueTyp r)  throws ThrowableString;
    abstract public int Get(NameValueTyp r)  throws ThrowableString;
}
