/*
 * Describes one servlet object: its fields table and its table of invokable methods, both created
 * empty.
 */
package com.pelrivo.lib;

import java.io.Serializable;

public class ServletObjectInfo implements Serializable
{
    public int fieldCount;
    public ObjFieldTyp fields;
    public ServletMethodTyp methods;
    ServletObjectInfo()
    {
        fields = new ObjFieldTyp();
        methods = new ServletMethodTyp();
        fieldCount = 0;
    }
}
