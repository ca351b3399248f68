/*
 * Logging contract used by the tasks: level checks, per-level methods with an optional throwable
 * or caller class name, a generic log that takes a LogLevel, and setLevel.
 */
package com.ixnodor.transform.util.log;

public interface Log {
  /**
   * Empty marker class: a level has no order or name and is told apart only by reference to the
   * constants below.
   */
  public static class LogLevel {}
  
  /**
   * Interface fields are implicitly public static final, so each constant is one shared instance
   * that every implementation compares against.
   */
  LogLevel OFF = new LogLevel() ;
  LogLevel FATAL = new LogLevel() ;
  LogLevel ERROR = new LogLevel() ;
  LogLevel WARN = new LogLevel() ;
  LogLevel INFO = new LogLevel() ;
  LogLevel DEBUG = new LogLevel() ;
  LogLevel TRACE = new LogLevel() ;
  LogLevel ALL = new LogLevel() ;

  public boolean isDebugEnabled() ;

  public boolean isErrorEnabled() ;

  public boolean isFatalEnabled() ;

  public boolean isInfoEnabled() ;

  public boolean isTraceEnabled() ;

  public boolean isWarnEnabled() ;

  public void trace(Object message) ;

  public void trace(Object message, Throwable t) ;
  public void trace(String callerFQCN, Object message, Throwable t);

  public void debug(Object message) ;

  public void debug(Object message, Throwable t) ;
  public void debug(String callerFQCN, Object message, Throwable t);
  
  public void info(Object message) ;

  public void info(Object message, Throwable t) ;
  public void info(String callerFQCN, Object message, Throwable t);

  public void warn(Object message) ;

  public void warn(Object message, Throwable t) ;
  public void warn(String callerFQCN, Object message, Throwable t);

  public void error(Object message) ;

  public void error(Object message, Throwable t) ;
  public void error(String callerFQCN, Object message, Throwable t) ;

  public void fatal(Object message) ;

  public void fatal(Object message, Throwable t) ;
  public void fatal(String callerFQCN, Object message, Throwable t) ;

  public void log(Object message, LogLevel level, Throwable t) ;

  /**
   * Log unexpected runtime error and its callstack
   * @param exception
   */
  public void unexpectedError(Throwable exception); 
  public void remotingError(Throwable exception);
  
  /**
   * Sets the log level.
   * @param level
   */
  public void setLevel(LogLevel level);
}
