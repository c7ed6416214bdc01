/*
 * Static helpers that send one name/value request to the engine host and port recorded on a
 * BaseServlet and merge the reply into the same map. runModel adds the request flags and runs a
 * named model; verifyModel asks for the model list and checks a name against it.
 */
package com.pelrivo.lib;

import java.io.IOException;

public class Utils {

	/**
	 * Writes to the caller's map: sysTransName, sysClientId, sysDebug and sysReply are set, and
	 * the reply pairs are added on return. The socket is closed even when the write or read
	 * throws.
	 */
	public static NameValueTyp runModel(NameValueTyp tmpMap, BaseServlet svr, String model, boolean sync, boolean debug) throws ThrowableString {
   	  SocketObj sok = null;
	  
      tmpMap.put("sysTransName", model);
      tmpMap.put("sysClientId", svr.assignedName);
      if (debug) {
        tmpMap.put("sysDebug", "True");
  	  } else {
        tmpMap.put("sysDebug", "False");
      }		         	  
      
      if (sync) {
        tmpMap.put("sysReply", "True");
	  } else {
        tmpMap.put("sysReply", "False");
      }

         try {
          sok = new SocketObj(svr.enginePort, svr.engineHostName);
          if (sok.connected) {
            try {
              sok.write(tmpMap);
              sok.read(tmpMap);
            } finally {
              sok.close();
            }
       	  } else {
             tmpMap.put("sysResultStatus", "-1");
             tmpMap.put("sysResultString", "Socket Connection failed");
		  }
	  } catch (IOException ioe) {
             throw new ThrowableString (ioe.getMessage());
   	  }
	  	
      return  tmpMap;
	}
	
	/**
	 * Returns model unchanged, or throws when the engine lists models and none equals it. An empty
	 * model skips all checks. A failed connection, or a reply with sysResultStatus -1, counts as
	 * valid, so only a reachable engine can reject a name.
	 */
	public static String verifyModel(BaseServlet svr, String model) throws ThrowableString {
      boolean validModel = false;
		
      if (!model.equals("")) { 
        String modelName = null;
		    NameValueTyp tmpMap = new NameValueTyp();
        tmpMap.put("sysRequest", "List Models");
        tmpMap.put("sysClientId", svr.assignedName);
        tmpMap.put("sysDebug", "True");
        tmpMap.put("sysReply", "True");

        SocketObj sok = null;	
        try {
          sok = new SocketObj(svr.enginePort, svr.engineHostName);
		} catch (IOException ioe) {
		  System.err.println("Utils::verifyModel() - No Engine Found "+ioe.getMessage());            
        }
        if (sok != null && sok.connected) {
          try {
            sok.write(tmpMap);
            sok.read(tmpMap);
          } finally {
            sok.close();
          }
       	} else {
          tmpMap.put("sysResultStatus", "-1");
          tmpMap.put("sysResultString", "Socket Connection failed");
 		}
	  	
	    if (tmpMap.containsKey("sysResultStatus")) {
	      if (tmpMap.get("sysResultStatus").equals("-1")) {
              System.err.println("Utils::verifyModel() - Cannot verify configured transaction model " + tmpMap.get("sysResultString"));            
              validModel = true;	
		    }
	    }
	  
		int i = 0;
		// Reply names are keyed sysModelName0, sysModelName1 and so on, and the scan stops at the
		// first missing index. With names A and B and model B, index 0 misses, index 1 matches and
		// index 2 is absent, so the loop ends without throwing.
		while(true) {
          if (!tmpMap.containsKey("sysModelName"+Integer.toString(i))) {
		    if(!validModel) { throw new ThrowableString("Servlet::getVerifiedModel() - Execute model does not exist");}
		    break;
		  }
		  modelName = tmpMap.get("sysModelName"+Integer.toString(i));
		  if (modelName.equals(model)) {
		    validModel = true;
	        System.err.println("Utils::verifyModel() - Configured model verified OK");
		  }
          i++;
	    } 
	  }
	  return model;
	}
}
