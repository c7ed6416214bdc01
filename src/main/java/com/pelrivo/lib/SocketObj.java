/*
 * Wraps one TCP connection, either as a client to a host and port, as a listener that accepts one
 * peer at a time, or around a socket accepted elsewhere, and carries two wire formats over it.
 * Text lines are read byte by byte up to a blank line, and a header block can be written, for
 * HTTP-style exchanges. Name/value maps travel as zero-terminated strings, key then value, closed
 * by an EOT string, with write(NameValueTyp) and read(NameValueTyp) as matching halves. The in and
 * out streams are shared by every read and write method, and getConnection replaces them on each
 * accept.
 */
package com.pelrivo.lib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

public class SocketObj {
                  /**
                   * Set true by the client constructor and by getConnection once the streams
                   * exist; close sets it false after all three closes succeed.
                   */
                  public boolean   connected = false;   
	private   int    				  port;
	private   String 				  hostName = null;
	private   Socket 				  sok = null;
	private   DataInputStream   	  in = null;
	private   DataOutputStream   	  out = null;
	private   String                  key;
	private   String                  value;
	
	/**
	 * EOT is the single control character 4; it ends a name/value message and, like every string
	 * in that format, is followed by a zero byte.
	 */
	public static final String EOT = "\004";
	public static final String CR = "\r";
	public static final String LF = "\n";
	public static final String CRLF = "\r\n";
	
	

private static final Thread    		cth = Thread.currentThread();
	private ServerSocket            ssok = null;
	private SocketTyp socketType = SocketTyp.undefined;
	private ProtocolTyp protocol = ProtocolTyp.thunderbolt;
	
	public Socket getSocket() {return sok;}
	
	/**
	 * Wraps an already connected socket and marks it as server type.
	 */
	public SocketObj(Socket sok) throws ThrowableString {
		this.sok = sok;
		try {
				in = new DataInputStream(sok.getInputStream());
				out = new DataOutputStream(sok.getOutputStream());
			} catch (IOException e) {throw new ThrowableString("SocketObj::SocketObj() - "+e.getMessage());}
		socketType = SocketTyp.server;
	}
	
	/**
	 * Opens a client connection. hostName must be non-null and non-empty, since its first
	 * character is tested. Only UnknownHostException is wrapped; other failures, such as a refused
	 * connection, propagate as IOException, so whenever this returns, connected is true.
	 */
	public SocketObj(int port, String hostName) throws ThrowableString, IOException {
		this.connected = false;
		this.port = port;
		
		// look up the host name if the host is given as an IP address
		if (Character.isDigit(hostName.charAt(0))) {
			try {
				InetAddress addr = InetAddress.getByName(hostName);
				// If the lookup fails, the given string is kept and used to connect.
				hostName = addr.getHostName();
			}catch (UnknownHostException e) { System.err.println("BaseServlet() - getHostName() - ");} 
		}
		this.hostName = hostName;
				
		try {
			sok = new Socket(hostName, port);
			in = new DataInputStream(sok.getInputStream());
			out = new DataOutputStream(sok.getOutputStream());
		} catch (UnknownHostException he) { 
			throw new ThrowableString("SocketObj() - Unknow host: "+hostName+" "+he.getMessage());
	  }
		connected = true;
		socketType = SocketTyp.client;
	}
	
	public void setProtocol (ProtocolTyp protocol) {this.protocol = protocol;}
	
	/**
	 * Blocks until a peer connects to the listener, then replaces the current socket and streams
	 * with the new connection. It needs the listener made by the port-only constructor;
	 * TCP_NODELAY sends small writes without waiting to batch them.
	 */
	public void getConnection() throws ThrowableString {

		if (socketType != SocketTyp.server) {
			throw new ThrowableString("getConnection() - can only be called on a server socket type");
		}
		
	 try {
			 sok = ssok.accept(); 
	     sok.setTcpNoDelay(true);
	     in = new DataInputStream(sok.getInputStream());
	     out = new DataOutputStream(sok.getOutputStream());
		 } catch (IOException e) {throw new ThrowableString(e.getMessage());}
		 connected = true;
	}
	
	/**
	 * Connections are then taken with getConnection, and the listener is released with
	 * closeListener.
	 */
	public SocketObj(int port) throws ThrowableString {
		// open the listener port for server connections
    this.port = port;
    try {
          ssok = new ServerSocket(port);
        } catch (UnknownHostException he) { 
                throw new ThrowableString("SocketObj() - Unknow host: "+hostName+" "+he.getMessage());
        } catch (IOException ioe) {
                throw new ThrowableString("SocketObj() - IO exception: "+ioe.getMessage()+" for port: "+port);
    } 
    socketType = SocketTyp.server;
	}
	
  public void open() throws ThrowableString {
  } 
	
  public void closeListener() throws ThrowableString {
    try {
      ssok.close();
    } catch (IOException ioe) {
      throw new ThrowableString("SocketObj::closeListener() - IO exception: "+ioe.getMessage()+" for port: "+port);
    }
  }
  
  /**
   * Reads LF- or CRLF-terminated lines into data, which is cleared first, until a line that is
   * only CRLF or LF is read or the stream ends. Each stored line keeps its terminator, and the
   * blank line is stored too: input "GET / HTTP/1.0\r\n\r\n" gives two entries, the request line
   * with its CRLF and then "\r\n".
   */
  public void read(Vector data) throws ThrowableString {
		byte[] buff = new byte[1];
		String line = "";
		int r = 0;
		data.clear();
		
		try {
	
			while (!line.equals(CRLF) && !line.equals(LF) || data.size() == 0){
				if (r == -1) {break;}
				line = "";
				buff[0] = 1;
								
				// Reads one byte at a time; a zero byte ends the line without being added, and so
				// do a line terminator and end of stream.
				while (buff[0] != 0 && r != -1) {
					
					r = in.read(buff, 0, 1);
					if (r == 0) {continue;}
					
					if (buff[0] != 0) {
							line = line + Character.toString((char)buff[0]);
					}
					if (line.lastIndexOf(CRLF) != -1 || line.lastIndexOf(LF) != -1) { break;}	
				}
    		// A line cut short by end of stream is dropped, and the outer loop stops at its next
    		// check.
    		if (r != -1 ) { 
    			data.add(line);
    			System.err.print("Adding line: "+line);
    		}	
    		if (line.equals(CRLF)) {System.err.println("!!!!!!!!!!!!!!!!Found: CRLF");}
    		if (line.equals(LF)) {System.err.println("!!!!!!!!!!!!!!!!Found: LF");}
    		if (r == -1) {System.err.println("!!!!!!!!!!!!!!!!r = -1");}
    	}
  	System.err.println ("************DONE READING************");
  	} catch (SocketException se) {
      throw new ThrowableString("Socket exception "+se.getMessage());
		} catch (IOException ioe) {
      throw new ThrowableString("SocketObj::read() - IO Socket exception "+ioe.getMessage());
    }	
	}

 	/**
 	 * Reads one message in the format write(NameValueTyp) sends and puts its pairs into data,
 	 * which is not cleared first. Zero-terminated strings are collected until the EOT string, then
 	 * taken two at a time as name and value: a\0 1\0 b\0 2\0 EOT\0 gives a=1 and b=2, while three
 	 * strings throw. End of stream before EOT throws, wrapped as ThrowableString.
 	 */
 	public void read(NameValueTyp data) throws ThrowableString {
		byte[] buff = new byte[1];
		String str = "";
		Vector v = new Vector(100);
		int r = 0;
		v.clear();
    
    try {
        while (!str.equals(EOT)){
				  str = "";
				  buff[0] = 1;
  				
          while (buff[0] != 0) {
            r = in.read(buff, 0, 1);
            if (r == 0) {continue;}
            if (r == -1) {throw new EOFException("connection closed before the end of the request");}

            if (buff[0] != 0) {
              str = str + Character.toString((char)buff[0]);
            }
          }
					if (!str.equals(EOT)) {v.add(str);}	
				}
      // Clears any read timeout, so later reads on this socket block without limit.
      sok.setSoTimeout(0);
		} catch (SocketException se) {
      throw new ThrowableString("Socket exception "+se.getMessage());
		} catch (IOException ioe) {
      throw new ThrowableString("SocketObj::read() - IO Socket exception "+ioe.getMessage());
    }

    if (v.size() > 0) {
      if (v.size()%2 != 0) {
        throw new ThrowableString("Socket() - Name/value param mismatch read in: "+v.size()+" prams.");
      }

      Enumeration e = v.elements();
      while (e.hasMoreElements()) data.put((String)e.nextElement(), (String)e.nextElement());
    }

	}

  /**
   * writeChars sends two bytes per char, high byte first, so "A" goes out as 0x00 0x41;
   * writeHeader and write(byte[]) send one byte per char.
   */
  public void write(String str) throws ThrowableString {
 
    try {
      out.writeChars(str);
      out.flush();
    } catch (IOException ioe) {
        throw new ThrowableString("SocketObj::write(String str) - IO exception"+ioe.getMessage());
    }
  }  
  
  /**
   * One byte per char. The blank line that ends a header block is not written here.
   */
  public void writeHeader() throws ThrowableString {
    String   header = "";
    header = "HTTP/1.0 200 OK\r\n"+
             "Date: Fri, 31 Dec 1999 23:59:59 GMT\r\n"+
             "Server: Thunderbolt HTTP connector V1.1.2\r\n"+
             "Content-Type: text/html\r\n"+
             "Allow: GET\r\n"+
             "Connection: close\r\n";
 
    try {
      out.writeBytes(header);
      out.flush();
    } catch (IOException ioe) {
              throw new ThrowableString("SocketObj::writeChars(String s) - IO exception"+ioe.getMessage());
    }
  }

  /**
   * Copies the file at fn to the socket one byte at a time, without a flush. An unreadable file
   * closes the socket before throwing; a failure while copying closes both the file and the socket
   * before throwing.
   */
  public void writeBinaryFile(String fn) throws ThrowableString {
		File        f = new File(fn);
    byte[]      buffer = null;    
    if (!f.canRead()) { 
      try {
        sok.close();
      } catch (IOException ioe) { System.err.println("1) IOException when trying to close the socket: "+ioe.getMessage());}
      throw new ThrowableString("SocketObj::writeBinaryFile(String fn) - can't read: "+fn);
    } 

    int read;
    FileInputStream fr = null;
	  try {
      fr = new FileInputStream(fn);
			// the file's bytes go out as they are
			while ((read = fr.read()) != -1) {out.write(read);}    
      fr.close();
    } catch (FileNotFoundException fnf) { 
      try {
        if (fr != null) fr.close();
        sok.close();
      } catch (IOException ioe) { System.err.println("1) IOException when trying to close file and or socket after already having thrown an FileNotFoundException: "+ioe.getMessage()+" The original exception: "+fnf.getMessage());}
      throw new ThrowableString(fnf.getMessage()); 
    } catch (IOException ioe) { 
      try {
        fr.close();
        sok.close();
      } catch (IOException ioe2) { System.err.println("2) IOException when trying to close file and or socket after already having thrown an IOException: "+ioe2.getMessage()+" The original exception: "+ioe.getMessage());}
      throw new ThrowableString("SocketObj::writeBinaryFile(String fn) - IOException: "+ioe.getMessage()+" Writing: "+fn);
    } 
  } 
  
	public void write(byte[] data) throws ThrowableString {

		try {
		      out.write(data, 0, data.length);
	        out.flush();
        } catch (FileNotFoundException fnf) { 
          throw new ThrowableString(fnf.getMessage()); 
        } catch (IOException ioe) {
            throw new ThrowableString("SocketObj::write(int data) - IO exception"+ioe.getMessage());
    }
		
	}

	/**
	 * Sends only the low 8 bits of data and does not flush.
	 */
	public void write(int data) throws ThrowableString {

		try {
       out.write(data);
        } catch (FileNotFoundException fnf) { 
          throw new ThrowableString(fnf.getMessage()); 
        } catch (IOException ioe) {
            throw new ThrowableString("SocketObj::write(int data) - IO exception"+ioe.getMessage());
    }
		
	}

	/**
	 * Sends data as one message: each key and value is written with writeBytes, one byte per char,
	 * and followed by a zero byte, and an EOT string plus a zero byte ends it. A missing
	 * sysTimeout entry is added to the caller's map as 5 before sending. Keys go out in the order
	 * data.keys() yields them.
	 */
	public void write(NameValueTyp data) throws ThrowableString {

		if (!data.containsKey("sysTimeout")) {data.put("sysTimeout", "5");}
		
    try {
        Enumeration it = data.keys(); 
        // Sets the socket read timeout to 5 ms while sending; it is set back to 0 after the flush.
        sok.setSoTimeout(5);
        while (it.hasMoreElements()) {
          key = (String)it.nextElement();
          value = data.get(key);
          out.writeBytes(key);
          out.write(0);
          out.writeBytes(value);
          out.write(0);
        }
        out.writeBytes(EOT);
        out.write(0);
        out.flush();
        sok.setSoTimeout(0);
        } catch (SocketException se) {
        throw new ThrowableString("Socket exception "+se.getMessage());
	  	} catch (IOException ioe) {
        throw new ThrowableString("IO Socket exception "+ioe.getMessage());
	  	}
	}

	/**
	 * Closes input, output and socket in that order; connected becomes false only if all three
	 * close without error.
	 */
	public void close() throws ThrowableString {
			try {
			  in.close();
			  out.close();
			  sok.close();
		} catch (IOException ioe) {
			  throw new ThrowableString("Socket IO exception while closing "+ioe.getMessage());
		}
		
    connected = false;
		
	}
}
