/*
 * Boolean flag shared between threads; every access is synchronized, so a set or reset in one
 * thread is visible to test in another.
 */
package com.pelrivo.lib;

public class PollerState implements java.io.Serializable
{
    private boolean flag;

    public PollerState()
    {
		flag = false;
    }

    public PollerState(boolean initVal)
    {
		flag = initVal;
    }

    public synchronized void set()
    {
		flag = true;
    }

    public synchronized void reset()
    {
		flag = false;
    }

    public synchronized boolean test()
    {
	
		return(flag);
    }

}
