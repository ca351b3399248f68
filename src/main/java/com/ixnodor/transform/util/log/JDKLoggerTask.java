/*
 * Maps AbstractLogger's level checks and logging calls onto one java.util.logging Logger looked up
 * by name. FATAL and ERROR both become SEVERE, WARN becomes WARNING, INFO stays INFO, DEBUG
 * becomes FINE and TRACE becomes FINEST. setLevel converts a Log.LogLevel using the same mapping,
 * and OFF and ALL go to the JUL levels of the same name.
 */
package com.ixnodor.transform.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log over a java.util.logging Logger, used by the command-line start.
 */
public class JDKLoggerTask extends AbstractLogger {

  /**
   * Logger.getLogger returns the same instance for the same name, so handlers or levels set on it
   * elsewhere apply here as well.
   */
  Logger logger;

  public JDKLoggerTask(String name) {
    logger = Logger.getLogger(name);
  }

  public boolean isDebugEnabled() {
    return logger.isLoggable(Level.FINE);
  }

  public boolean isErrorEnabled() {
    return logger.isLoggable(Level.SEVERE);
  }

  public boolean isFatalEnabled() {
    return logger.isLoggable(Level.SEVERE);
  }

  public boolean isInfoEnabled() {
    return logger.isLoggable(Level.INFO);
  }

  public boolean isTraceEnabled() {
    return logger.isLoggable(Level.FINEST);
  }

  public boolean isWarnEnabled() {
    return logger.isLoggable(Level.WARNING);
  }

  public void trace(Object message, Throwable t) {
    // String.valueOf turns a null message into the text "null" instead of passing null to the
    // logger.
    logger.log(Level.FINEST, String.valueOf(message), t);
  }

  public void debug(Object message, Throwable t) {
    logger.log(Level.FINE, String.valueOf(message), t);
  }

  public void info(Object message, Throwable t) {
    logger.log(Level.INFO, String.valueOf(message), t);
  }

  public void warn(Object message, Throwable t) {
    logger.log(Level.WARNING, String.valueOf(message), t);
  }

  public void error(Object message, Throwable t) {
    logger.log(Level.SEVERE, String.valueOf(message), t);
  }

  public void fatal(Object message, Throwable t) {
    logger.log(Level.SEVERE, String.valueOf(message), t);
  }

  /**
   * Each check is separate, and a level that matches none of them leaves the JUL level unchanged.
   * Because FATAL and ERROR both map to SEVERE, isFatalEnabled and isErrorEnabled always give the
   * same answer.
   */
  public void setLevel(Log.LogLevel level) {
    if (level == OFF) {
      logger.setLevel(Level.OFF);
    }
    if (level == FATAL || level == ERROR) {
      logger.setLevel(Level.SEVERE);
    }
    if (level == WARN) {
      logger.setLevel(Level.WARNING);
    }
    if (level == INFO) {
      logger.setLevel(Level.INFO);
    }
    if (level == DEBUG) {
      logger.setLevel(Level.FINE);
    }
    if (level == TRACE) {
      logger.setLevel(Level.FINEST);
    }
    if (level == ALL) {
      logger.setLevel(Level.ALL);
    }
  }
}
