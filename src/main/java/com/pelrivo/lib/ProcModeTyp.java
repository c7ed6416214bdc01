package com.pelrivo.lib;

/**
 *
 * The servlet can be run in single or multi-threaded mode.
 *
 *
 */

public class ProcModeTyp implements java.io.Serializable
{
	private final String name;

	private ProcModeTyp(String name)
	{
		this.name = name;
	}
	
	public String toString()
	{
		return name;
	}

	// The objects of the type
	public static final ProcModeTyp single_threaded = new ProcModeTyp("single_threaded");
	public static final ProcModeTyp multi_threaded = new ProcModeTyp("multi_threaded");

}
