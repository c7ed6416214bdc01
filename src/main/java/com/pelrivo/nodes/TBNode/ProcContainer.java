/*
 * Loads a named class and runs its static main(String[]) on a separate thread, so that a servlet
 * can live inside this JVM. The constructor resolves the class and the method and builds the
 * argument array in advance, turning lookup failures into a ThrowableString. The run method,
 * reached through start, only makes the reflective call and logs any failure to stderr.
 */
package com.pelrivo.nodes.TBNode;

import com.pelrivo.lib.ThrowableString;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProcContainer extends Thread {
	
	Class[]  argTypes = null;
	Object[] argList  = null;
	Method   mainMethod = null;
	String sArr[] = null;
	String classToRun = null;

	public ProcContainer(String classToRun, String wantedName) throws ThrowableString {
		
		this.classToRun = classToRun;
		System.err.println("ProcContainer");
		
		System.err.println("classToRun: "+classToRun);
		System.err.println("wantedName: "+wantedName);

		// The process name is the text after the last dot, so "com.x.Foo" gives "Foo". With no
		// dot, or with a dot only at index 0, the whole string is used.
		int ndx = classToRun.lastIndexOf('.',classToRun.length());
		String procName = null;
		if (ndx>0) {
			procName = classToRun.substring(ndx+1);
		} else {
			procName = classToRun;
		}
		
		System.err.println("USING procName: "+procName);
	
		try {		
			argTypes = new Class[1];
			argTypes[0] = String[].class;
			// getDeclaredMethod finds only a main that this class declares itself, not one it
			// inherits.
			mainMethod = Class.forName(classToRun).getDeclaredMethod("main", argTypes);
			
			// main receives three arguments: the short name, the requested instance name and
			// "-noredirect".
			sArr = new String[3];
			sArr[0] = procName;
			sArr[1] = wantedName;
			sArr[2] = "-noredirect";
			
			argList    = new Object[1];
			argList[0] = sArr;
			
		} catch(ClassNotFoundException ex) {
			throw new ThrowableString("Class: "+classToRun+" not found in class path "+ex.getMessage());
		} catch (NoSuchMethodException ex) {
			throw new ThrowableString("Class: "+classToRun+" cannot find main class "+ex.getMessage());
		} 
	}
	
	public void run() {
		System.err.println("ProcContainer->run");
		try {
			// The null receiver fits a static main. Exceptions thrown inside main arrive wrapped
			// in InvocationTargetException, are logged, and the thread ends.
			mainMethod.invoke(null,argList);
		} catch(InvocationTargetException ex) {
			System.err.println("ProcContainer() - Servlet "+classToRun+" InvocationTargetException: "+ex.getMessage());
			ex.printStackTrace();
		} catch (IllegalAccessException ex) {
			System.err.println("ProcContainer() - Servlet "+classToRun+" IllegalAccessException: "+ex.getMessage());
			ex.printStackTrace();
		} catch (NullPointerException ex) {
			System.err.println("ProcContainer() - Servlet "+classToRun+" NullPointerException: "+ex.getMessage());
			ex.printStackTrace();
		} catch (ExceptionInInitializerError ex) {
			System.err.println("ProcContainer() - Servlet "+classToRun+" ExceptionInInitializerError: "+ex.getMessage());
			ex.printStackTrace();
		} catch (IllegalArgumentException ex) {
			System.err.println("ProcContainer() - Servlet "+classToRun+" IllegalArgumentException: "+ex.getMessage());
			ex.printStackTrace();
		}
			
	}
}
