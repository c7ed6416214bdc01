package com.pelrivo.lib;

import java.io.Serializable;

/**
 * The private constructor limits instances to the two constants below, and getServletRunStatus
 * compares them with ==; a deserialized copy resolves to its constant.
 */
public class RunStatusTyp implements Serializable {
  private final String name;
  private RunStatusTyp(String name)
  {
    this.name = name;
  }
  public synchronized String toString()
  {
    return(this.name);
  }
  private Object readResolve()
  {
    return(name.equals(running.name) ? running : halted);
  }
    
  public final static RunStatusTyp running = new RunStatusTyp("running");
  public final static RunStatusTyp halted = new RunStatusTyp("halted");
   
}
