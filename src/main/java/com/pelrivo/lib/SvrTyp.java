/*
 * Fixed set of server kinds as a type-safe enumeration: the private constructor allows only the
 * five constants, each carrying a digit string that toString and getString both return.
 */
package com.pelrivo.lib;

import java.io.Serializable;

public class SvrTyp implements Serializable {

private final String name;

private SvrTyp(String name) { this.name = name; }

	public String toString() { return name; }
  public static final SvrTyp undefined = new SvrTyp("0");
  public static final SvrTyp connector = new SvrTyp("1");
  public static final SvrTyp transformer = new SvrTyp("2");
  public static final SvrTyp node = new SvrTyp("3");
  public static final SvrTyp monitor = new SvrTyp("4");

  public final String getString() {
        return name;
    }	
}
