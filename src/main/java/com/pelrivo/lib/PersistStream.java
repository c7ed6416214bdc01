/*
 * Saves and restores a ConfigParamTyp, TransactionListTyp or NameValueTyp in the one file named at
 * construction, using Java object serialization. Each write replaces the whole file with one
 * serialized object, and the matching read expects that type as the file's first object. Errors
 * surface as ThrowableString. On read, a missing file gives an empty message, which sets the
 * no-saved-data case apart from I/O and class errors that carry text. printMap is a static helper
 * that dumps a NameValueTyp to standard error.
 */
package com.pelrivo.lib;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;

/**
 *
 * This class provides a means to save and restore objects
 *
 *
 */

public class PersistStream implements java.io.Serializable
{
    String fileName = null;         // file spec
    FileInputStream in = null;      // input stream
    FileOutputStream out = null;    // output stream

    public PersistStream(String fn) throws ThrowableString
    {
		this.fileName = fn;
    }

    public static void printMap(NameValueTyp data)
    {
		String key = null;
		String value = null;
		// Keys come out in Hashtable enumeration order, not sorted.
		Enumeration e = data.keys();
	
		System.err.println("---------------Print Map------------------------"); 
		while (e.hasMoreElements())
		{
	   		key = (String)e.nextElement();
	    	value = data.get(key);
	
	   		System.err.println(key + " -> " + value);
		}
		System.err.println("----------------------------------------"); 
    }
       
    public ConfigParamTyp read() throws ThrowableString
    {
	

		ConfigParamTyp params = null;

		try
		{
	    	in = new FileInputStream(this.fileName);
	    
	    	ObjectInputStream p = new ObjectInputStream(in);
	
	   		// If the file holds an object of another type, this cast throws ClassCastException,
	   		// not ThrowableString.
	   		params = (ConfigParamTyp)p.readObject();
	
	    	in.close();

			return(params);
		}    
		catch(java.io.FileNotFoundException fnf)
		{
			// The empty message marks a missing file, so callers can tell it apart from the I/O
			// and class errors, which carry text.
			throw new ThrowableString("");
		}
		catch(java.io.IOException ioe)
		{
			throw new ThrowableString("PersistStream::read() - IO exception " + ioe.getMessage());
		}
		catch(ClassNotFoundException cnf)
		{
			throw new ThrowableString("PersistStream::read() - ClassNotFoundException: " + cnf.getMessage());
		}

    }

    public void write(ConfigParamTyp params) throws ThrowableString
    {

		try
		{
	    	// FileOutputStream truncates an existing file, so each write replaces the earlier
	    	// contents instead of appending.
	    	out = new FileOutputStream(this.fileName);
	
	    	ObjectOutputStream p = new ObjectOutputStream(out);

	    	p.writeObject(params);

	    	// Needed because only the file stream is closed; without the flush, data still
	    	// buffered in the ObjectOutputStream would be lost.
	    	p.flush();

	    	out.close();

		}
		catch(java.io.FileNotFoundException fnf)
		{
			throw new ThrowableString("PersistStream::write() - file not found exception");
		}
		catch(java.io.IOException ioe)
		{
			throw new ThrowableString("PersistStream::write() - IO exception " + ioe.getMessage());
		}

    }
	
    public void read(TransactionListTyp params) throws ThrowableString
    {

		try
		{
	    	in = new FileInputStream(this.fileName);
	    
	    	ObjectInputStream p = new ObjectInputStream(in);
	
	   		// Merges the stored list into the caller's list with addAll instead of replacing it,
	   		// so entries already in params are kept.
	   		params.addAll((TransactionListTyp)p.readObject());
	
	    	in.close();

		}    
		catch(java.io.FileNotFoundException fnf)
		{
			throw new ThrowableString("");
		}
		catch(java.io.IOException ioe)
		{
			throw new ThrowableString("PersistStream::read() - IO exception" + ioe.getMessage());
		}
		catch(ClassNotFoundException cnf)
		{
			throw new ThrowableString("PersistStream::read() - " + cnf.getMessage());
		}

    }

    public void write(TransactionListTyp params) throws ThrowableString
    {

		try
		{
	    	out = new FileOutputStream(this.fileName);
	
	    	ObjectOutputStream p = new ObjectOutputStream(out);

	    	p.writeObject(params);

	    	p.flush();

	    	out.close();

		}
		catch(java.io.FileNotFoundException fnf)
		{
			throw new ThrowableString("PersistStream::write() - file not found exception");
		}
		catch(java.io.IOException ioe)
		{
			throw new ThrowableString("PersistStream::write() - IO exception " + ioe.getMessage());
		}

    }

    public void read(NameValueTyp params) throws ThrowableString
    {

		try
		{
	    	in = new FileInputStream(this.fileName);
	    
	    	ObjectInputStream p = new ObjectInputStream(in);
	
	   		// putAll overwrites keys already in params with the saved values and leaves the other
	   		// keys alone.
	   		params.putAll((NameValueTyp)p.readObject());
	
	    	in.close();

		}    
		catch(java.io.FileNotFoundException fnf)
		{
			throw new ThrowableString("");
		}
		catch(java.io.IOException ioe)
		{
			throw new ThrowableString("PersistStream::read() - IO exception" + ioe.getMessage());
		}
		catch(ClassNotFoundException cnf)
		{
			throw new ThrowableString("PersistStream::read() - " + cnf.getMessage());
		}

    }

    public void write(NameValueTyp params) throws ThrowableString
    {

		try
		{
	    	out = new FileOutputStream(this.fileName);
	
	    	ObjectOutputStream p = new ObjectOutputStream(out);

	    	p.writeObject(params);

	    	p.flush();

	    	out.close();

		}
		catch(java.io.FileNotFoundException fnf)
		{
			throw new ThrowableString("PersistStream::write() - file not found exception");
		}
		catch(java.io.IOException ioe)
		{
			throw new ThrowableString("PersistStream::write() - IO exception " + ioe.getMessage());
		}

    }

}
