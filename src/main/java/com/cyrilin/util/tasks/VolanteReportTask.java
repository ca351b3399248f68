/*
 * Publishes reports for a project file or for each cartridge through the designer's cartridge
 * publisher. execute validates, then doPublish runs the work with the designer loader as the
 * thread's context class loader and restores the previous loader afterwards. _doPublish builds an
 * argument array from format, template and destination and invokes the console runner: a project
 * file goes through runTool and a cartridge path through an equivalent reflective call. Failures
 * are logged and counted, and a single exception at the end reports how many inputs failed.
 */
package com.cyrilin.util.tasks;

import com.ixnodor.transform.util.MessageListener;
import com.ixnodor.transform.util.log.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class VolanteReportTask extends AbstractVolanteTask{

  
  String destinationDirectory;
  /**
   * A null format, template or destination leaves out that option and its value.
   */
  String format  = "html";
  String template = "Default";
  
  
  public String getDestinationDirectory()
  {
  
    return destinationDirectory;
  }

  public void setDestinationDirectory(String destinationDirectory)
  {
  
    this.destinationDirectory = destinationDirectory;
  }
  
  
  public String getFormat()
  {
    return format;
  }
  
  public void setFormat(String format)
  {
    this.format = format;
  }

  public String getTemplate()
  {
    return template;
  }
  
  public void setTemplate(String template)
  {
    this.template = template;
  }
  
  public void execute() throws VolanteTaskException
  {
	validate();
	doPublish();
  }
	  
  private void doPublish() throws VolanteTaskException
  {
     // Saved first so that the finally block restores it even when loading the designer or
     // publishing throws.
     ClassLoader old = Thread.currentThread().getContextClassLoader();
     try
     {
	   loadDesigner();
	   Thread.currentThread().setContextClassLoader(designerClassLoader);
	   _doPublish(designerClassLoader);
     }
     finally
     {
       Thread.currentThread().setContextClassLoader(old);
     }
  }

  private void _doPublish(ClassLoader classLoader) throws VolanteTaskException
  {
	  
	// Set process-wide before any run, and it stays set after the task ends.
	System.setProperty("exec.showinfo","false");
	List failedCartridges = new ArrayList();
    // A project file takes precedence over the cartridge list, and a failure here is counted like
    // a cartridge failure rather than thrown at once.
    if(projectFile != null)
    {
    	try
  	  {
  		log("Building "+projectFile, Log.INFO);
  		if(!_doPublish(classLoader, projectFile)) {
  			throw new Exception("Error executing report generator");
  		}
  	  }
  	  catch(Exception e) {
    		log("[Build Failed]"+projectFile+":"+e.getMessage(), Log.ERROR);
    		failedCartridges.add(projectFile);
  	  }
    }
	else if(cartridges != null)
	{
		// Every cartridge is tried; a failure does not stop the loop.
		for(int i=0;i<cartridges.size();i++)
		{
			Object o = cartridges.get(i);
		    String carFileName = null;
		    if(o instanceof String)
		      carFileName = (String) o;
		    else 
		      carFileName = ((File)o).getAbsolutePath();
			try
			{
			    log("Building "+carFileName,Log.INFO);
				if(!_doPublish(classLoader,carFileName))
				{
					throw new Exception("Error executing report generator");
				}
			}
    		catch(Exception e) {
    		  log("[Build Failed]"+carFileName+":"+e.getMessage(),Log.ERROR);
    		  failedCartridges.add(carFileName);
    		}
		}
	}
	if(failedCartridges.size()>0) {
    	// Only the count goes into the exception; the details of each failed input are already in
    	// the log.
    	throw new VolanteTaskException(failedCartridges.size()+" cartridge(s) failed build.");
    }
  }

  private boolean _doPublish(ClassLoader loader, File project) throws Exception
  {
      try
      {
		List argList = new ArrayList();
		// With the defaults and destination out, the arguments are [publisher, -format, html,
		// -template, Default, -output, out, projectPath].
		argList.add("com.ixnodor.transform.design.ui.ConsoleCartridgePublisher");
		if(format != null)
		{
		  argList.add("-format");
		  argList.add(format);
		}
		if(template != null)
		{
          argList.add("-template");
          argList.add(template);
		}
		if(destinationDirectory != null)
		{
          argList.add("-output");
		  argList.add(destinationDirectory);
		}
        
        argList.add(project.getAbsolutePath());
		String[] args = (String[]) argList.toArray(new String[argList.size()]);
		
		
		// runTool supplies a fresh listener, so the errors from this run go only to the log.
		Object invoke = runTool(loader, args);
		int toRet = ((Integer) invoke).intValue();
		return toRet == 0;
      }
      catch(Exception e)
      {
        throw new VolanteTaskException(e);
      }
  }
  
  
  private boolean _doPublish(ClassLoader loader, String cartridge) throws Exception
  {
      try
      {
        // The runner class and method are resolved again on every call, because this path does not
        // go through runTool.
        Class consoleDesignerCls = loader.loadClass("com.ixnodor.transform.design.app.ConsoleDesigner");
        Method runMethod = consoleDesignerCls.getMethod("run", new Class[]{String[].class,MessageListener.class});
		List argList = new ArrayList();
		argList.add("com.ixnodor.transform.design.ui.ConsoleCartridgePublisher");
		if(format != null)
		{
		  argList.add("-format");
		  argList.add(format);
		}
		if(template != null)
		{
          argList.add("-template");
          argList.add(template);
		}
		if(destinationDirectory != null)
		{
          argList.add("-output");
		  argList.add(destinationDirectory);
		}
        
        argList.add(cartridge);
		String[] args = (String[]) argList.toArray(new String[argList.size()]);
		Object invoke = runMethod.invoke(null, new Object[]{args, new LogMessageListenerImpl()});
		int toRet = ((Integer) invoke).intValue();
		return toRet == 0;
      }
      catch(Exception e)
      {
        throw new VolanteTaskException(e);
      }
  }
	
	
}
