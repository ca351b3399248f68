/*
 * Base for tasks that run a designer tool installed under a home folder. A subclass sets home and
 * a project or cartridge inputs, calls validate and then loadDesigner, and invokes the tool by
 * reflection. loadDesigner builds one URLClassLoader over the jars in home/lib, caches it in
 * designerClassLoader and publishes the home paths as system properties. Tool output reaches the
 * task's Log through LogMessageListenerImpl, whose writers are LogWriter buffers that log per line
 * or on flush. Both inner classes are non-static, so they log through the enclosing task's log
 * method and its current Log.
 */
package com.cyrilin.util.tasks;

import com.ixnodor.transform.util.MessageListener;
import com.ixnodor.transform.util.log.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractVolanteTask {

	  protected static Log staticLog;
	  protected String home;
	  protected String userHome;
	  /**
	   * Holds File or String entries, which subclasses turn into absolute paths; setCartridge and
	   * addCartridge both append, while setCartridges replaces the whole list.
	   */
	  protected List cartridges = new ArrayList();
	  /**
	   * Copied from staticLog when the task is constructed, so a later change to staticLog does
	   * not reach an existing task; use setLog for that.
	   */
	  protected Log log = staticLog;
	  /**
	   * Built lazily by loadDesigner and then reused for the life of the task, so changing home
	   * afterwards does not affect it.
	   */
	  protected ClassLoader designerClassLoader;
	  protected File projectFile;
	  boolean fork;
	  
	  public boolean isFork() {
	    return fork;
	  }
	  
	  public void setFork(boolean fork) {
	    this.fork = fork;
	  }
	  
	  public void setLog(Log log) {
	    this.log = log;
	  }  
	  
	  public void setProject(File projectFile) {
	    this.projectFile = projectFile;
	  }
	  
	  public void setCartridge(File cartridge)
	  {
	    cartridges.add(cartridge); 
	  }
	  
	  public void setCartridges(List carts)
	  {
	    cartridges.clear();
	    addCartridges(carts);
	  }
	  
	  public void addCartridges(List carts)
	  {
	    cartridges.addAll(carts);
	  }  
	  public void addCartridge(File cartridge)
	  {
	    cartridges.add(cartridge);
	  }  
	  public void setHome(String home)
	  {
	    // Stored as an absolute path, so a relative value is resolved once, here, against the
	    // current working directory.
	    home = new File(home).getAbsolutePath();
	    this.home = home; 
	  }
	  
	  public String getHome()
	  {
	    return home; 
	  }
	  
	  public void setUserHome(String userHome)
	  {
	    this.userHome = userHome; 
	  }
	  
	  public String getUserHome()
	  {
	    return userHome;
	  }
	  
	  protected void log(String message, Log.LogLevel level)
	  {
	    log.log(message, level, null);
	  }
	  
	  protected void validate() throws VolanteTaskException
	  { 
			// Only home is required, because loadDesigner builds every path from it.
			if(home == null)
			{
			  log.error("Designer Home property not set");
				throw new VolanteTaskException("Designer Home property not set");
			}
			
		}
	  
	  protected Object runTool(ClassLoader loader, String[] args) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	  {
			// The class is resolved through the given loader, normally designerClassLoader, so the
			// designer jars must be visible to that loader.
			Class consoleDesignerCls = loader.loadClass("com.ixnodor.transform.design.app.ConsoleDesigner");
            Method runMethod = consoleDesignerCls.getMethod("run",new Class[]{String[].class,MessageListener.class});
            // run is static, hence the null target; a fresh listener routes tool messages into
            // this task's log, and callers treat the returned Object as an Integer exit code.
            return runMethod.invoke(null,new Object[]{args,new LogMessageListenerImpl()});
	  }
	  
	  protected void loadDesigner() throws VolanteTaskException
	  {
	    // Runs only once per task: while the loader is cached, later calls return at once.
	    if(designerClassLoader == null)
	    {
		  File homeFolder = new File(home);
		  String libFolder = (new File(homeFolder,"lib")).getAbsolutePath();
		  if(!(new File(libFolder).exists()))
		  {
			 throw new VolanteTaskException("Invalid designer.home folder "+homeFolder.getAbsolutePath());
		  }
		  // Only names ending in .jar are taken, and File.list guarantees no order, so the
		  // classpath order between jars is not fixed.
		  String[] jars = (new File(libFolder)).list(
		    new FilenameFilter()
		    {
		      public boolean accept(File dir, String name)
		      {
		        return name.endsWith(".jar");
		      }
		    });
		  for(int i=0;i<jars.length;i++)
		  {
		    // The relative names from list become absolute paths before they are turned into URLs.
		    jars[i] = new File(libFolder,jars[i]).getAbsolutePath();
		  }
		  
		  URL[] urls = toURLS(libFolder, jars);
		  // The task's own loader becomes the parent, with the system loader as fallback when it
		  // is null, so shared types such as MessageListener resolve through delegation on both
		  // sides of the reflective call.
		  ClassLoader parent = this.getClass().getClassLoader();
		  if(parent == null)
			parent = ClassLoader.getSystemClassLoader();
		  designerClassLoader = new URLClassLoader(urls,parent);
		  // System properties are process-wide, so every task in the same JVM sees the last values
		  // set here; designer.user.home is left untouched when userHome is null.
		  System.setProperty("designer.home",home);
		  if(userHome !=null)
		    System.setProperty("designer.user.home",userHome);
	    }
	  }

	  private URL[] toURLS(String libFolder, String[] jars)
	  {
		// Produces one URL per jar, in the same order as jars.
		URL[] urls = new URL[jars.length];
		for (int i = 0; i < jars.length; i++)
		{
		    String jar = jars[i];
		    try
			{
			    urls[i] = (new File(jar)).toURI().toURL();
			}
			catch(MalformedURLException ex)
			{
			  ex.printStackTrace();
			}
		}
		return urls;
	  }
	  
	  /**
	   * Entry point that subclasses implement; both tasks in this package call validate first.
	   */
	  public abstract  void execute() throws VolanteTaskException;
	  
	  /**
	   * Maps tool callbacks to log levels: errors go to ERROR and are also kept in errors, display
	   * text goes to INFO, and info and plain messages go to TRACE, while status updates are
	   * dropped.
	   */
	  public class LogMessageListenerImpl implements MessageListener 
	  {
	    public PrintWriter getErrorWriter()
	    {
	      // Each call returns a new buffering writer. Text that is not yet flushed is lost unless
	      // the caller flushes or closes it.
	      return new PrintWriter(new LogWriter(Log.ERROR));
	    }
	    
	    public PrintWriter getOutputWriter()
	    {
	      // The output and info writers both log at TRACE.
	      return new PrintWriter(new LogWriter(Log.TRACE));
	    }
	    
	    public PrintWriter getInfoWriter()
	    {
	      return new PrintWriter(new LogWriter(Log.TRACE));
	    }
	    
	    public List getErrors()
	    {
	      return errors;
	    }
	    
	    public void onError(String error)
	    {
	      errors.add(error);
	      log(error, Log.ERROR); 
	    }
	    
	    public void onInfo(String message)
	    {
	      log(message, Log.TRACE); 
	    }
	    
	    public void onDisplay(String message)
	    {
	      log(message, Log.INFO); 
	    }
	    
	    public void onMessage(String info)
	    {
	      log(info, Log.TRACE); 
	    }
	    
	    public void onStatus(String statusText)
	    {
	      
	    }
	    
	    public void onStatus(String statusText,Object identifier)
	    {
	    }
	    
      public int getErrorCount()
      {
        return errors.size();
      }
      /**
       * Each listener has its own list by default; a caller may swap in a shared list before a run
       * so that errors from several runs collect in one place.
       */
      List errors = new ArrayList();
	  }
	  
	  /**
	   * Buffers characters and emits one log entry per completed chunk. A trailing partial line
	   * waits for flush() or close().
	   */
	  class LogWriter extends Writer
	  {
	    private Log.LogLevel level;

			StringBuffer toWrite = new StringBuffer();
			LogWriter(Log.LogLevel level)
			{
				this.level = level;
			}

			public void write(int b)
			{
			    // The char is appended before the check, so the logged entry keeps its trailing
			    // newline.
			    toWrite.append((char)b);
			    if(b == '\n')
			      flushNow();
			}
			
	    private void flushNow()
	    {
	        // An empty buffer logs nothing, so flush or close after a newline adds no blank entry.
	        if(toWrite.length()>0)
	        {
	          log(toWrite.toString(), level);
	          toWrite.setLength(0);
	        }
	    }

			public void write(char[] b, int offset, int length)
			{
               toWrite.append(b, offset, length);
               // Only the new chars are scanned; at the first newline the whole buffer is logged,
               // including any text after that newline in the same chunk, so "a\nb" is logged as
               // one entry.
               for(int i = offset; i < offset + length ; i++)
               {
                 if(b[i] == '\n')
                 {
                   flushNow();
                   break;
                 }
               }
			}

			public void flush() throws IOException
			{
		        flushNow();
			}

			/**
			 * Logs buffered text that has no newline yet.
			 */
			public void close() throws IOException
			{
			  flushNow();
			}
	  }
	
	
	
}
