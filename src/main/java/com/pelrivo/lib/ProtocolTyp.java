package com.pelrivo.lib;

/**
 *
 * The Protocol type is used to control how the Servlet and Engine communicate
 *
 *
 */

 public class ProtocolTyp implements java.io.Serializable
{
	private final String name;

	private ProtocolTyp(String name)
	{
		this.name = name;
	}
	
	public String toString()
	{
		return name;
	}

	// The objects of the type
	public static final ProtocolTyp thunderbolt = new ProtocolTyp("thunderbolt");
	public static final ProtocolTyp xml = new ProtocolTyp("xml");
	public static final ProtocolTyp http = new ProtocolTyp("http");

}
