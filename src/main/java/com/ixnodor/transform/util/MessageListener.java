package com.ixnodor.transform.util;

import java.io.PrintWriter;

/**
 * Receives diagnostics and messages from a designer tool run. The writer getters let the tool
 * print directly instead of going through the callbacks.
 */
public interface MessageListener {
  void onError(String error);
  
  /**
   * Informational messages not meant for user consumption.
   */
  void onInfo(String info);
  
  /**
   * Informational messages not meant for user consumption.
   */
  void onMessage(String message); 
  void onStatus(String statusText);
  /**
   * The identifier lets a caller tag status text with the object it refers to.
   */
  void onStatus(String statusText, Object identifier);
  PrintWriter getErrorWriter();
  /**
   * 
   * @return PrintWriter to be used for messages meant for the user consumption.
   */
  PrintWriter getOutputWriter();
  
  /**
   * Returns the PrintWriter to which informational messages are to be written.
   */  
  PrintWriter getInfoWriter();
  
  /**
   * Displays the passed in message. 
   */
  void onDisplay(String message);
}
