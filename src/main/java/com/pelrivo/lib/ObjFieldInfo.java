package com.pelrivo.lib;

/*
 * Application object dictionary definitions
 */

public class ObjFieldInfo implements java.io.Serializable
{
	public String type = "";
	public int size = 0;

	ObjFieldInfo()
	{
	}
}
