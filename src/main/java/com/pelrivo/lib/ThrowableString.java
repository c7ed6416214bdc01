/*
 * Checked Throwable, not an Exception, whose getMessage returns the string passed to its
 * constructor.
 */
package com.pelrivo.lib;

public class ThrowableString extends Throwable {
  String msg;

  public ThrowableString(String s) {
    msg = s;
  }
 
  public String getMessage() { return msg; }
}
