package com.pelrivo.connectors.TBHTTPSample;

import com.pelrivo.lib.NameValueTyp;
import com.pelrivo.lib.ServletObj;

import java.io.Serializable;

/**
 * An implementation of a model class for the TBHTTPSample connector.
 */

public class HTTPObj extends ServletObj implements Serializable {
	/**
	 * Interrogates the parameter list structure for specific request
	 * and calls approprte method to process that request
	 * 
	 * @param params the parameters for the request
	 */
	
	public int run(NameValueTyp params) {
		String method = null;
		
		// A missing sysMethod returns -1; any value other than the exact, case-sensitive "Get" or
		// "Set" falls through and returns 0.
		if( (method = params.get("sysMethod")) == null ) {
			return -1; 
		} else if( method.equals("Get") ) {
			return(Get(params));
		} else if( method.equals("Set") ) {
			return(Set(params));
		}
		
		return 0;
	}

	/**
	 * Always returns 0; params is not read.
	 */
	public int Get(NameValueTyp params) {
		return 0;
	}

	/**
	 * Always returns 0; params is not read.
	 */
	public int Set(NameValueTyp params) {
		return 0;
	}

}
