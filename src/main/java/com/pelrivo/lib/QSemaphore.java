package com.pelrivo.lib;

public class QSemaphore
{
    private int val;

    public QSemaphore()
    {
		val = 1;	// default all Q's to unlocked
    }

    public QSemaphore(int initVal)
    {
		val = initVal;
    }

    public synchronized void getSem()
    {
		// see if anybody else has the Q
		while(val == 0)
		{
		    try
		    {
				super.wait();
		    }
		    catch (InterruptedException ie)
		    {
		    }
		}

		// at this point, the val is nonzero
		val = 0;
    }

    public synchronized void releaseSem()
    {
	
		val = 1;			// mark the Q unused
		super.notify();

    }
}
