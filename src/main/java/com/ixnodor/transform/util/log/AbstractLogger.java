/*
 * Supplies the convenience overloads of Log on top of the two-argument level methods that
 * subclasses implement. The one-argument forms pass a null throwable, the Formatted forms build
 * text with MessageFormat only when their level is enabled, and log sends a LogLevel constant to
 * the matching method. The static sanitizeMessage helpers replace line breaks so that a message
 * stays on one log line.
 */
package com.ixnodor.transform.util.log;

import java.text.MessageFormat;

public abstract class AbstractLogger implements Log {
  public void debug(String callerFQCN, Object message,Throwable t) {
    debug(message, null) ;
  }

  public void debug(Object message) {
    debug(message, null) ;
  }

  public void debugFormatted(String objectFormat, Object[] args) {
    // Formatting happens only when the level is enabled, so a disabled level skips the cost of
    // MessageFormat; "{0} of {1}" with 3 and 5 logs "3 of 5".
    if (isDebugEnabled()) {
      debug(MessageFormat.format(objectFormat, args));
    }
  }

  public void trace(String callerFQCN, Object message,Throwable t) {
    trace(message, null) ;
  }

  public void trace(Object message) {
    trace(message, null) ;
  }

  public void traceFormatted(String objectFormat, Object[] args) {
    if  (isTraceEnabled()) {
      trace(MessageFormat.format(objectFormat, args));
    }
  }

  public void info(String callerFQCN, Object message,Throwable t) {
    info(message, null) ;
  }

  public void info(Object message) {
    info(message, null) ;
  }

  public void infoFormatted(String objectFormat, Object[] args) {
    if (isInfoEnabled()) {
      info(MessageFormat.format(objectFormat, args));
    }
  }

  public void log(Object message, LogLevel level, Throwable t) {
    // Levels are compared by reference, so only the constants declared in Log match, and each
    // match forwards the message and throwable to the method of that name.
    if (level == DEBUG) {
      debug(message, t) ;
    }
    if (level == INFO) {
      info(message, t) ;
    }
    if (level == ERROR) {
      error(message, t) ;
    }
    if (level == WARN) {
      warn(message, t) ;
    }
    if (level == TRACE) {
      trace(message, t) ;
    }
  }

  public void warn(String callerFQCN, Object message,Throwable t) {
    warn(message, null) ;
  }

  public void warn(Object message) {
    warn(message, null) ;
  }

  public void warnFormatted(String objectFormat, Object[] args) {
    if (isWarnEnabled()) {
      warn(MessageFormat.format(objectFormat, args));
    }
  }
  
  public void fatal(String callerFQCN,Object message, Throwable t) {
    fatal(message, null);
  }

  public void fatal(Object message) {
    fatal(message, null);
  }

  public void fatalFormatted(String objectFormat, Object[] args) {
    if (isFatalEnabled()) {
      fatal(MessageFormat.format(objectFormat, args));
    }
  }

  public void error(String callerFQCN, Object message,Throwable t) {
    error(message, null);
  }

  public void error(Object message) {
    error(message, null);
  }

  public void errorFormatted(String objectFormat, Object[] args) {
    if (isErrorEnabled()) {
      error(MessageFormat.format(objectFormat, args));
    }
  }

  /**
   * Log unexpected runtime error and its callstack
   * @param exception
   */
  public void unexpectedError(Throwable exception) 
  {
    error("Unexpected runtime error", exception);
  } 

  public void remotingError(Throwable throwable) {
    error("Unexpected remote error", throwable);
  }  
  
  /**
   * Null is returned unchanged; any other object is converted to its string form before
   * sanitizing, so a non-null result is a String.
   */
  public static Object sanitizeMessage(Object message) {
    if (message != null) {
      String messageString = message.toString();
      message = sanitizeMessage(messageString);      
    }
    return message;
  }
    
  public static String sanitizeMessage(String message) {
    // Each break character becomes one underscore, so "a\r\nb" becomes "a__b".
    message = message.replace('\n', '_');
    message = message.replace('\r', '_');
    return message;
  }

}
