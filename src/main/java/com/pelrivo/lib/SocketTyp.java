/*
 * Type-safe enumeration of socket roles: the private constructor limits instances to server,
 * client and undefined, so SocketObj compares them by identity.
 */
package com.pelrivo.lib;

public class SocketTyp {

private final String name;

private SocketTyp(String name) { this.name = name; }

	public String toString() { return name; }
  
  public static final SocketTyp server = new SocketTyp("server");
  public static final SocketTyp client = new SocketTyp("client");
  public static final SocketTyp undefined = new SocketTyp("undefined");

  public final String getString() {
        return name;
    }	
}
