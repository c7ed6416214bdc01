/*
 * Name-to-ServletObj table whose put, remove and containsKey accept only String keys and are
 * synchronized.
 */
package com.pelrivo.lib;

import java.util.Hashtable;

public class ServletMethodTyp extends Hashtable
{
  public synchronized Object put(String k, ServletObj v)
  {
    return(super.put(k,v));
  }

  public synchronized Object remove(String k)
  {
    return(super.remove(k));
  }

  public synchronized boolean containsKey(String k)
  {
    return(super.containsKey(k));
  }

}
