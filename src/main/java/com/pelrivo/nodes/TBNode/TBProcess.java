/*
 * Starts servlet processes on request for a node controller. The constructor takes the table of
 * known servlet types, mapping names to ServletSpec, from the servlet's XMLStreamHandler; init
 * prints that table, and run dispatches on the sysMethod parameter. StartServlets reads numbered
 * instance keys and type keys from the parameters, looks up each type, and launches it either by
 * script or in an in-process container. Errors go back to the caller through sysResultStatus and
 * sysResultString.
 */
package com.pelrivo.nodes.TBNode;

import com.pelrivo.lib.BaseServlet;
import com.pelrivo.lib.NameValueTyp;
import com.pelrivo.lib.PersistStream;
import com.pelrivo.lib.ServletObj;
import com.pelrivo.lib.ServletSpec;
import com.pelrivo.lib.ThrowableString;
import com.pelrivo.lib.XMLStreamHandler;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class TBProcess extends ServletObj implements Serializable {

  /**
   * Maps each servlet type name to its ServletSpec. It is filled once in the constructor and only
   * read after that.
   */
  private Hashtable si = null;
  String tmpBuf = null;

  public TBProcess(BaseServlet servlet) {

  		try {
    		si = ((XMLStreamHandler)servlet.handler).getServletSpec();      
  		} catch (Exception ex) {
  			ex.printStackTrace(System.err);
  			// A missing or unreadable spec table ends the whole JVM with exit status 0.
  			System.exit(0);
  		}
  }

  public int init(NameValueTyp params)
    throws ThrowableString {

    String key   = null;
    ServletSpec value = null;

    System.out.println("---SERVLETS KNOWN TO THIS NODE CONTROLLER---");
    for (Enumeration e = si.keys() ; e.hasMoreElements() ;) {
      key   = (String)e.nextElement();
      value = (ServletSpec)si.get(key);
      System.out.println("Servlet Type Name  -> "+key);
      System.out.println("Servlet Run Script -> "+value.script);
      System.out.println("Servlet Run Mode   -> "+value.runMode);
    }
    System.out.println("--------------FINISHED---------------------");
    return(0);
  }

  public int run(NameValueTyp params) {
  		
  		String method = null;
        
    // A missing sysMethod returns -1; an unrecognised method name falls through and returns 0.
    if ((method = params.get("sysMethod")) == null) return(-1);

    if (method.equals("Get")) {
      return(Get(params));
    } else if (method.equals("Set")) {
      return(Set(params));
    } else if (method.equals("StartServlets")) {
      return(StartServletInstances(params));
    }
    return(0);
  }

  public int Set(NameValueTyp params) {

    return(0);
  }

  public int Get(NameValueTyp params) {

    return(0);
  }

  /**
   * Scans the keys sysServletInstance0, sysServletInstance1 and so on, stopping at the first
   * absent index, so any entries after a gap are never seen. Each value has the form type_name.
   * The part before the first underscore selects the ServletSpec, and the whole value is passed on
   * as the wanted name: "Logger_a1" starts type "Logger" as "Logger_a1". StartServletTypes then
   * runs on the same params.
   */
  public int StartServletInstances(NameValueTyp params) {

    String ndx        = null;
    String typeName   = null;
    StringTokenizer strTok = null;

    System.err.println("StartServletInstances called");
    params.put("sysResultString",""); // default no results...

    for (int i=0;(ndx = "sysServletInstance"+Integer.toString(i)) != null;i++) {
      if (params.containsKey(ndx)) {
      		
    		System.err.println("Starting: "+params.get(ndx));
    		strTok   = new StringTokenizer(params.get(ndx),"_",false);
    		typeName = strTok.nextToken();
        	
       	// An unknown type sets sysResultStatus to -1 and appends a message to sysResultString, and
       	// the scan moves on to the next index.
       	if (!si.containsKey(typeName)) {
            params.put("sysResultStatus","-1");
            tmpBuf = params.get("sysResultString");
            String errMsg = "StartServletInstances() - unknown servlet type: "+params.get(ndx)+"\n";
            System.err.println("ERR: Node controller - "+errMsg);
            params.put("sysResultString",tmpBuf+errMsg);
        } else {
          try {
            	StartServlet(typeName,params.get(ndx));
          } catch (ThrowableString s) {
              params.put("sysResultStatus","-1");
              System.err.println("ERR: Node controller - "+s);
              params.put("sysResultString",params.get("sysResultString")+s);
          }
        }
      	continue;
      }
      break;
    }
     StartServletTypes(params);
    return(0);
  }

  /**
   * Runs the same scan over sysStartServletType0, sysStartServletType1 and so on, up to the first
   * missing index. Here each value is a bare type name and is started with an empty wanted name.
   * sysResultString is reset to "" on entry.
   */
  public int StartServletTypes(NameValueTyp params) {

    String ndx        = null;
    String typeName   = null;

    System.err.println("StartServletTypes called");
    params.put("sysResultString",""); // default no results...
    
    PersistStream.printMap(params);
    
    for (int i=0;(ndx = "sysStartServletType"+Integer.toString(i)) != null;i++) {
      if (params.containsKey(ndx)) {
       	
       	typeName = params.get(ndx);
        	if (!si.containsKey(typeName)) {
            params.put("sysResultStatus","-1");
            tmpBuf = params.get("sysResultString");
            String errMsg = "StartServletTypes() - unknown servlet type: "+params.get(ndx)+"\n";
            System.err.println("ERR: Node controller - "+errMsg);
            params.put("sysResultString",tmpBuf+errMsg);
        } else {
    		    System.err.println("typeName: "+typeName);
          try {
            StartServlet(typeName,"");
          } catch (ThrowableString s) {
              params.put("sysResultStatus","-1");
              System.err.println("ERR: Node controller - "+s);
              params.put("sysResultString",params.get("sysResultString")+s);
          }
        }
        continue;
      }
      break;
    }
   System.err.println("FINISHED");
    return(0);
  }

  public void StartServlet(String typeName, String wantedName)
  						throws ThrowableString {

    // Both callers check containsKey first, so s is not null here.
    ServletSpec s = (ServletSpec)si.get(typeName);
    System.err.println("StartServlet() - typeName   >"+typeName+"<");
    System.err.println("StartServlet() - wantedName >"+wantedName+"<");
    // runMode chooses the launcher. "script" runs spec.script as an external command, while
    // "java_container" treats spec.script as a class name to run inside this JVM. "jvm" and any
    // other mode throw ThrowableString, which the callers append to sysResultString.
    if (s.runMode.equals("script")) {
        runByScript(s.script,wantedName);
    } else if (s.runMode.equals("java_container")) {
        runInContainer(s.script,wantedName);
    } else if (s.runMode.equals("jvm")) {
        throw(new ThrowableString("runMode: jvm not yet implemented for servlet type: "+typeName+"\n"));
    } else {
        throw(new ThrowableString("Unknown runMode: "+s.runMode+" for servlet type: "+typeName+"\n"));
    }
  }

  /**
   * Starts the container thread and returns at once. A failed class or main lookup is only printed
   * here, so it never reaches sysResultStatus.
   */
  public void runInContainer(String script, String wantedName) {
  		
  		ProcContainer runner = null;
  		
    	System.err.println("Run in container");    	
    	
    	try {
    		runner = new ProcContainer(script,wantedName);
    		runner.start();
    	} catch(ThrowableString s) {
    			System.err.println(s.getMessage());
    	}
  }

  /**
   * Builds the command "script wantedName" for the detected OS, runs it, and blocks until it
   * exits. Returns 0 after exit whatever the exit value was, or -1 if the name is rejected or
   * anything throws.
   */
  public int runByScript(String scriptName, String wantedName) {

    String cmd = null;
    String osName = System.getProperty("os.name");

    System.err.println("Run by script");
    System.err.println("osName: "+osName);
    try {
      if (osName != null) {
        // On any OS whose name starts with "Windows", a wantedName holding cmd.exe metacharacters
        // is rejected before any command line is built.
        if (osName.startsWith("Windows") && hasCmdMetaChars(wantedName)) {
          System.err.println("ERR: Node controller - invalid servlet name for script: "+wantedName);
          return(-1);
        }
        if (osName.equals("Windows 2000") || osName.equals("Windows NT") || osName.equals("Windows XP")) {
          cmd = "cmd.exe /C "+scriptName+" "+wantedName;
          System.err.println("Running command: "+cmd+" on OS "+osName);
        } else if (osName.equals("Windows 95")) {
          cmd = "command.com /C " + scriptName+" "+wantedName;
          System.err.println("Running command: "+cmd+" on OS "+osName);
        } else if (osName.equals("Linux")) {
          cmd = scriptName+" "+wantedName;
          System.err.println("Running command: "+cmd+" on OS "+osName);
        }
      } else {
        cmd = scriptName+" "+wantedName;
      }

      Runtime rt = Runtime.getRuntime();
      System.err.println("Trying to run >>>>>>>>>>>>>>>> "+cmd);
      Process proc = rt.exec(cmd);

      // The child's stderr and stdout are handed to StreamSync threads, which are started before
      // waitFor blocks this thread.
      StreamSync errorSync  = new StreamSync(proc.getErrorStream(), "ERROR");
      StreamSync outputSync = new StreamSync(proc.getInputStream(), "OUTPUT");

      errorSync.start();
      outputSync.start();

      int exitVal = proc.waitFor();
      System.err.println("ExitValue: " + exitVal);
    } catch (Throwable t) {
      t.printStackTrace();
    	return(-1);
    }
    return(0);
  }

  /**
   * Returns true when s holds any of & | < > ^ " % ( ) ! CR or LF; a null s returns false.
   */
  private static boolean hasCmdMetaChars(String s) {
    if (s == null) return false;
    for (int i = 0; i < s.length(); i++) {
      if ("&|<>^\"%()!\r\n".indexOf(s.charAt(i)) >= 0) return true;
    }
    return false;
  }
}
