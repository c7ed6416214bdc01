/*
 * Hashtable that servletSpec and executeMethod treat as object names mapped to ServletObjectInfo.
 */
package com.pelrivo.lib;

import java.util.Hashtable;

public class ServletObjTyp extends Hashtable
{
}
