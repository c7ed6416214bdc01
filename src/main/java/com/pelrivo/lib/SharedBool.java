/*
 * A boolean flag whose every read and write holds the inherited QSemaphore, so threads sharing one
 * instance access it one at a time.
 */
package com.pelrivo.lib;

public class SharedBool extends QSemaphore
{
  private boolean flag;

  public SharedBool() { flag = true;}

  public SharedBool(boolean flag)
  {
    this.flag = flag;
  }

  public boolean test()
  {
    boolean theVal = false;

    getSem();
    theVal = flag;
    releaseSem();

    return theVal;
  }

  public void clear()
  {
    getSem();
    flag = false;
    releaseSem();
  }

  public void set()
  {
    getSem();
    flag = true;
    releaseSem();
  }
}
