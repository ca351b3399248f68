/*
 * Runs the designer's code generator on a project file or on a list of cartridges and collects the
 * jars it produces. execute validates, then doCodeGen makes the designer loader the thread's
 * context class loader for the whole run and restores the previous loader afterwards. Each input
 * goes through _doCodeGen, which turns this task's flags into an argument array and calls the
 * tool's static run method with a listener and an exchange map. Reported errors gather in one
 * shared list and generated jar names in generatedJars across runs. main offers the same from the
 * command line.
 */
package com.cyrilin.util.tasks;

import com.ixnodor.transform.util.MessageListener;
import com.ixnodor.transform.util.log.JDKLoggerTask;
import com.ixnodor.transform.util.log.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VolanteBuildTask extends AbstractVolanteTask{

  private String platform = "java";
  boolean depend = false;
  boolean rebuild = false;
  boolean clean = false;
  private boolean stopOnFailure = true;
  /**
   * Null leaves the -nodebug flag out; true or false is passed as -nodebug=true or -nodebug=false.
   */
  private Boolean noDebug;
  private boolean noEJB;
  String targetDir;
  private boolean includeDependencies;
  /**
   * Never cleared, so a task that is executed twice keeps the jars from both runs.
   */
  List generatedJars = new ArrayList();
  /**
   * Read when the failure message is built, and, like generatedJars, never cleared between
   * executions.
   */
  private List errors = new ArrayList();
  
  public void setPlatform(String platform) {
    this.platform = platform;
  }
  
  public List getErrors()
  {
    return errors;
  }
  
  public boolean isStopOnFailure() {
    return stopOnFailure;
  }

  public List getGeneratedJars() {
    return generatedJars;
  }

  public void setStopOnFailure(boolean stopOnFailure) {
    this.stopOnFailure = stopOnFailure;
  }
  
  public boolean isDepend() {
    return depend;
  }

  public void setDepend(boolean depend) {
    this.depend = depend;
  }

  public boolean isClean() {
    return clean;
  }

  public void setClean(boolean clean) {
    this.clean = clean;
  }

  public boolean isRebuild() {
    return rebuild;
  }

  public void setRebuild(boolean rebuild) {
    this.rebuild = rebuild;
  }

  public Boolean isNoDebug() {
    return noDebug;
  }

  public void setNoDebug(Boolean noDebug) {
    this.noDebug = noDebug;
  }

  public boolean isNoEJB() {
    return noEJB;
  }

  public void setNoEJB(boolean noEJB) {
    this.noEJB = noEJB;
  }

  public String getTargetDir() {
    return targetDir;
  }

  public void setTargetDir(String targetDir) {
    this.targetDir = targetDir;
  }

  public boolean isIncludeDependencies() {
    return includeDependencies;
  }

  public void setIncludeDependencies(boolean includeDependencies) {
    this.includeDependencies = includeDependencies;
  }

  public void execute() throws VolanteTaskException
  {
	validate();
	doCodeGen();
  }
	  
  private void doCodeGen() throws VolanteTaskException
  {
     // Saved before loadDesigner so that the finally block can restore it even when loading or the
     // build throws.
     ClassLoader old = Thread.currentThread().getContextClassLoader();
     try
     {
	   loadDesigner();
	   // The tool may look up classes through the context loader, so it points at the designer
	   // jars for the duration of the run.
	   Thread.currentThread().setContextClassLoader(designerClassLoader);
	   _doCodeGen(designerClassLoader);
     }
     finally
     {
       Thread.currentThread().setContextClassLoader(old);
     }
  }

  private void _doCodeGen(ClassLoader classLoader) throws VolanteTaskException
  {
    // Set process-wide before any run, and it stays set after the task ends.
    System.setProperty("exec.showinfo","false");
    // A project file takes precedence: when it is set, the cartridge list is ignored.
    if(projectFile != null)
    {
      String projectFileName = projectFile.getAbsolutePath();
    
	  try
	  {
	    log("Building "+ projectFileName,Log.INFO);
		if(!_doCodeGen(classLoader,projectFileName)) 
		{
		 throw new VolanteTaskException(projectFileName+" : Error executing code generator for project");
		}
	  }
	  catch(VolanteTaskException e)
	  {
	   log("[Build Failed]"+e.getMessage(),Log.ERROR);
	   // The project is the only input, so its failure is thrown whatever stopOnFailure says.
	   throw e;
	  }
	  catch(Exception e)
	  {
	    log("[Build Failed]"+projectFileName+":"+e.getMessage(),Log.ERROR);
		throw new VolanteTaskException(projectFileName+":"+e.getMessage(),e);
	  }
    }
    else
    { 
	  List failedCartridges = new ArrayList();
	  if(cartridges != null)
	  {
		for(int i=0;i<cartridges.size();i++)
		{
			Object o = cartridges.get(i);
		    String carFileName = null;
		    // Entries must be String paths or File objects; a File is logged and passed by its
		    // absolute path.
		    if(o instanceof String)
		      carFileName = (String) o;
		    else 
		      carFileName = ((File)o).getAbsolutePath();
			try
			{
			  log("Building "+carFileName,Log.INFO);
				if(!_doCodeGen(classLoader,carFileName))
				{
					throw new Exception("Error executing code generator");
				}
			}
			catch(Exception e)
			{
			    log("[Build Failed]"+carFileName+":"+e.getMessage(),Log.ERROR);
			    failedCartridges.add(carFileName);
				// With stopOnFailure, the default, the first failure ends the loop and later
				// cartridges are not built; otherwise every cartridge is tried and each failure is
				// recorded.
				if(stopOnFailure)
				{
					break;
				}
			}
		}  
	  }
	  
	  if(failedCartridges.size()>0) {
	      List errorsList = getErrors();
	      StringBuffer toRet = new StringBuffer();
	      // The message lists every error the tool reported, not only those from failed
	      // cartridges; two failures reporting x and y give "2 cartridge(s) failed
	      // build.\nx\ny\n".
	      for(int i = 0; i < errorsList.size() ; i++)
	      {
	        String err = (String) errorsList.get(i);
	        toRet.append(err).append("\n");
	      }
	      
	      throw new VolanteTaskException(failedCartridges.size()+" cartridge(s) failed build."+"\n"+toRet);
	  }
    }
  }

  private boolean _doCodeGen(ClassLoader loader, String cartridge) throws Exception
  {
	try
	{
	  List argList = new ArrayList();
      // The first element names the generator class for the console runner, the flags follow, and
      // the input path is always last; with depend on and targetDir out this gives [generator,
      // -platform=java, -depend, -targetDir, out, path].
      argList.add("com.ixnodor.transform.design.codegen.CartridgeCodeGenerator");  
      argList.add( "-platform=" + platform);
      if(depend)
	      argList.add("-depend");
      if(noDebug != null)
          argList.add("-nodebug="+noDebug);
      
      if(noEJB)
          argList.add("-noEJB");
      if(rebuild)
          argList.add("-rebuild");
      if(clean)
          argList.add("-clean");
      if(targetDir != null) {
        argList.add("-targetDir");
        argList.add(targetDir);
        // includeDependencies is passed only together with a target directory.
        if(includeDependencies)
            argList.add("-includeDependencies");
      }
      
    
      argList.add( cartridge);
			String[] args = (String[]) argList.toArray(new String[argList.size()]);

			// The tool fills this map; after the call, its generated-assemblies entry, if present,
			// is a String array of the produced jars.
			Map exchange = new HashMap();
			LogMessageListenerImpl logMessageListener = new LogMessageListenerImpl();
			// Each run adds its errors to the task's list, so getErrors covers every cartridge.
			logMessageListener.errors = this.errors;
		    Class consoleDesignerCls = loader.loadClass("com.ixnodor.transform.design.app.ConsoleDesigner");
			Method runMethod = consoleDesignerCls.getMethod("run", new Class[]{String[].class,MessageListener.class,Map.class});
			Object invoke = runMethod.invoke(null, new Object[]{args, logMessageListener, exchange});
			String[] jars = (String[]) exchange.get("generated-assemblies");
			if(jars != null)
			generatedJars.addAll(Arrays.asList(jars));
			// Zero means success; any other value makes the caller treat this input as failed.
			int toRet = ((Integer) invoke).intValue();
            return (toRet == 0);  		
	}
	catch(Exception e)
	{
	  e.printStackTrace();
      // Any failure, including a missing class or method, reaches the caller as a
      // VolanteTaskException that wraps the cause.
      throw new VolanteTaskException(e);      
	}
    
  }
  
  public static void main(String[] args) throws VolanteTaskException
  {
    VolanteBuildTask volanteBuilder = new VolanteBuildTask();
    volanteBuilder.setLog(new JDKLoggerTask("Volante"));
    
    // Options are removed first and each remaining argument becomes a cartridge; "-home d a.car
    // b.car" sets home to the absolute path of d and builds a.car, then b.car.
    args = parseOptions(volanteBuilder,args);
    
    for(int i=0;i<args.length;i++)
    {
       String arg = args[i];
       volanteBuilder.addCartridge(new File(arg));
    }
    volanteBuilder.execute();
  }
  
  private static String[] parseOptions(VolanteBuildTask volanteBuilder, String[] args) {
    List remain = new ArrayList();
    for(int i=0;i<args.length;i++)
    {
       String arg = args[i];
       if(arg.startsWith("-"))
       {
         // Only -home, in any case, is understood, and it consumes the next argument; other
         // arguments that start with - are dropped.
         if(arg.equalsIgnoreCase("-home"))
         {
            volanteBuilder.setHome(args[++i]);
         }
       }
       else
         remain.add(arg);
    }
    return (String[]) remain.toArray(new String[remain.size()]);
    
  }
}
