/*
 * A thread that reads an InputStream line by line until end of stream and prints each line to
 * standard output as the label, "> " and the line. An IOException ends the thread after one
 * message on standard error.
 */
package com.pelrivo.nodes.TBNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Drains one stream of a started script, printing each line with its label.
 */
public class StreamSync extends Thread {

  InputStream is = null;
  String label = null;

  public StreamSync(InputStream is, String label) {
    this.is = is;
    this.label = label;
  }

  public void run() {
    try {
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      String line = null;
      while ((line = br.readLine()) != null) {
        System.out.println(label + "> " + line);
      }
    } catch (IOException ioe) {
      System.err.println("StreamSync::run() - " + label + " IOException: " + ioe.getMessage());
    }
  }
}
