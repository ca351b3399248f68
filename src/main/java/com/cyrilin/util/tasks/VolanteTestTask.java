/*
 * Runs the test suites of a project file or of a list of cartridges by calling a designer entry
 * point through reflection, once for each input. execute() validates first, and then doTest()
 * loads the designer, installs its class loader as the thread context loader and restores the old
 * loader afterwards. For each input, the second _doTest builds a command-line style argument array
 * from the tag, output, fork, VM, thread and report settings, and it treats a zero return code as
 * success. The first _doTest chooses between the single project and the cartridge list. Based on
 * stopOnFailure, it either stops at the first failure or reports all failures at the end.
 */
package com.cyrilin.util.tasks;

import com.ixnodor.transform.util.MessageListener;
import com.ixnodor.transform.util.log.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VolanteTestTask extends AbstractVolanteTask {
    /**
     * Defaults to false, so failures are logged and the run goes on. When true, the first failure
     * is thrown at once.
     */
    private boolean stopOnFailure;
    /**
     * Read only when cartridges fail, with each entry joined into the final exception message.
     * Each run's listener adds its errors to it, so it holds the errors of every cartridge.
     */
    private List errors = new ArrayList();
    /**
     * Only the first entry is turned into arguments. It may be replaced, or set to null, by
     * setReportOptions, and _doTest allows for null.
     */
    private List reportOptions = new ArrayList();
    String includeTags;
    String excludeTags;
    String testOutputDirectory;
    /**
     * Sent to the designer only when it differs from 1, so the default adds no -threads argument.
     */
    int threads = 1;
    private boolean forkTestSuite;
    String vmOptions;

    public List getErrors()
    {
        return errors;
    }

    public String getIncludeTags()
    {
        return includeTags;
    }

    public void setIncludeTags(String includeTags)
    {
        this.includeTags = includeTags;
    }

    public String getExcludeTags()
    {
        return excludeTags;
    }

    public void setExcludeTags(String excludeTags)
    {
        this.excludeTags = excludeTags;
    }

    public String getTestOutputDirectory()
    {
        return testOutputDirectory;
    }

    public void setTestOutputDirectory(String testOutputDirectory)
    {
        this.testOutputDirectory = testOutputDirectory;
    }

    public int getThreads()
    {
        return threads;
    }

    public void setThreads(int threads)
    {
        this.threads = threads;
    }

    public boolean getForkTestSuite()
    {
        return forkTestSuite;
    }

    public void setForkTestSuite(boolean forkTestSuite)
    {
        this.forkTestSuite = forkTestSuite;
    }

    public String getVmOptions()
    {
        return vmOptions;
    }

    public void setVmOptions(String vmOptions)
    {
        this.vmOptions = vmOptions;
    }

    public void execute() throws VolanteTaskException {
        // Runs before any class loading, so if it throws, no test is started.
        validate();
        doTest();
    }

    private void doTest() throws VolanteTaskException {
        // Saved so the finally block can put it back even when loading or testing throws, which
        // leaves the calling thread as it was.
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        try {
            loadDesigner();
            // loadDesigner() has to run first because this line and the next read
            // designerClassLoader. Installing it as the context loader lets designer code that
            // looks up classes through the thread find its own classes.
            Thread.currentThread().setContextClassLoader(designerClassLoader);
            _doTest(designerClassLoader);
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
    }

    private void _doTest(ClassLoader classLoader) throws VolanteTaskException {
        // A project file takes precedence: when it is set, the cartridges list is not looked at at
        // all.
        if (projectFile != null) {
            String projectFileName = projectFile.getAbsolutePath();
            try {
                log("Testing " + projectFileName, Log.INFO);
                // A false result (a nonzero return code) is turned into an exception here, so both
                // kinds of failure go through the same logging below.
                if (!_doTest(classLoader, projectFileName)) {
                    throw new VolanteTaskException(
                            projectFileName + " : Error executing test cases for project");
                }
            } catch (VolanteTaskException e) {
                log("[Test Failed]" + e.getMessage(), Log.ERROR);
                // The project is the only input, so its failure is thrown whatever stopOnFailure
                // says.
                throw e;
            } catch (Exception e) {
                log(
                        "[Test Failed]" + projectFileName + ":" + e.getMessage(),
                        Log.ERROR);
                throw new VolanteTaskException(
                        projectFileName + ":" + e.getMessage(), e);
            }

        } else {
            List failedCartridges = new ArrayList();
            if (cartridges != null) {
                for (int i = 0; i < cartridges.size(); i++) {
                    Object o = cartridges.get(i);
                    String carFileName;
                    // Entries must be String paths or File objects. Any other type makes the cast
                    // below throw outside the try, which ends the whole run.
                    if (o instanceof String) {
                        carFileName = (String) o;
                    } else {
                        carFileName = ((File) o).getAbsolutePath();
                    }
                    try {
                        log("Testing " + carFileName, Log.INFO);
                        if (!_doTest(classLoader, carFileName)) {
                            throw new Exception(
                                    "Error executing test cases for cartridge");
                        }
                    } catch (Exception e) {
                        log(
                                "[Test Failed]" + carFileName + ":" + e.getMessage(),
                                Log.ERROR);
                        // Recorded before the stopOnFailure check, so the count below covers every
                        // cartridge that failed.
                        failedCartridges.add(carFileName);
                        if (stopOnFailure) {
                            throw new VolanteTaskException(
                                    carFileName + ":" + e.getMessage(), e);
                        }
                    }
                }
            }
            // Reached only when stopOnFailure is false and at least one cartridge failed. With 5
            // cartridges of which 2 failed, the message starts "2 cartridge(s) failed test." and
            // is followed by each entry of errors on its own line.
            if (failedCartridges.size() > 0) {
                List errorsList = getErrors();
                StringBuffer toRet = new StringBuffer();
                for (int i = 0; i < errorsList.size(); i++) {
                    String err = (String) errorsList.get(i);
                    toRet.append(err).append("\n");
                }
                throw new VolanteTaskException(
                        failedCartridges.size()
                        + " cartridge(s) failed test."
                        + "\n"
                        + toRet.toString());
            }
        }
    }

    private boolean _doTest(ClassLoader loader, String cartridge)
            throws Exception {
        // Any exception below is wrapped in VolanteTaskException. This covers a missing class or
        // method, an exception thrown inside run, and a result that is not an Integer.
        try {
            List argList = new ArrayList();
            // The generator class name comes first, the options follow, and the input path is
            // always appended last. For example, includeTags "smoke", threads 4 and cartridge
            // /w/a.car give: generator class, -test, -nobuild, -includetags, smoke, -threads, 4,
            // /w/a.car.
            argList.add("com.ixnodor.transform.design.codegen.CartridgeCodeGenerator");
            argList.add("-test");
            argList.add("-nobuild");
            if(includeTags != null)
            {
                argList.add("-includetags");
                argList.add(includeTags);
            }
            if(excludeTags != null)
            {
                argList.add("-excludeTags");
                argList.add(excludeTags);
            }
            if(testOutputDirectory != null)
            {
                argList.add("-testOutputDirectory");
                argList.add(testOutputDirectory);
            }
            if(forkTestSuite)
            {
                argList.add("-forkTestSuite");
            }
            if(vmOptions != null)
            {
                argList.add("-vmOptions");
                argList.add(vmOptions);
            }
            if(threads != 1)
            {
                argList.add("-threads");
                argList.add(Integer.toString(threads));
            }
            if(reportOptions != null && reportOptions.size()>0)
            {
                // only the first report option is used
                ReportOption reportOption = (ReportOption) reportOptions.get(0);
                // Each report setting becomes a -name value pair only when it is non-null. A
                // report element with just a format therefore adds only -reportformat and its
                // value.
                addOptionIgnoreNull(argList, "reportoption", reportOption.getOption());
                addOptionIgnoreNull(argList, "reportformat", reportOption.getFormat());
                addOptionIgnoreNull(argList, "reportdir", reportOption.getToDir());
                addOptionIgnoreNull(argList, "reporttype", reportOption.getType());
            }
            argList.add(cartridge);

            String[] args = (String[])argList.toArray(new String[argList.size()]);
            // Passed to run as its third argument, and nothing is read back from it after the
            // call.
            Map exchange = new HashMap();

            LogMessageListenerImpl logMessageListener = new LogMessageListenerImpl();
            logMessageListener.errors = this.errors;
            // Loaded through the given loader rather than this class's own, so the class is
            // resolved from the designer's class path.
            Class consoleDesignerCls = loader.loadClass("com.ixnodor.transform.design.app.ConsoleDesigner");
            Method runMethod = consoleDesignerCls.getMethod("run", new Class[]{String[].class, MessageListener.class, Map.class});
            // The null target means run must be static. The Integer it returns is the exit status,
            // and only 0 counts as success.
            Object invoke = runMethod.invoke(null, new Object[]{args, logMessageListener, exchange});
            int toRet = ((Integer) invoke).intValue();

            return (toRet == 0);
        }
        catch (Exception e)
        {
            throw new VolanteTaskException(e);
        }
    }

    /**
     * Adds the dash-prefixed flag and its value as two separate arguments, and adds nothing at all
     * for a null value.
     */
    private void addOptionIgnoreNull(List argList, String name, String value)
    {
        if(value != null)
        {
            argList.add("-"+name);
            argList.add(value);
        }
    }

    public void setStopOnFailure(boolean stopOnFailure) {
        this.stopOnFailure = stopOnFailure;
    }

    public boolean isStopOnFailure() {
        return stopOnFailure;
    }

    public void setReportOptions(List reportOptions)
    {
        this.reportOptions = reportOptions;
    }

    public List getReportOptions()
    {
        return reportOptions;
    }

    public void addReportOptions(ReportOption reportOption)
    {
        // Appends to the current list, which after setReportOptions is the caller's own list
        // object.
        reportOptions.add(reportOption);
    }

    /**
     * Holds one report element's settings, and any field left null is left out of the arguments.
     */
    public static class ReportOption{
        String format;
        String toDir;
        String type;
        String option;

        public String getFormat()
        {
            return format;
        }

        public void setFormat(String format)
        {
            this.format = format;
        }

        public String getToDir()
        {
            return toDir;
        }

        public void setToDir(String toDir)
        {
            this.toDir = toDir;
        }

        public String getType()
        {
            return type;
        }

        public void setType(String type)
        {
            this.type = type;
        }

        public String getOption()
        {
            return option;
        }

        public void setOption(String option)
        {
            this.option = option;
        }

        public String toString()
        {
            return "ReportOption{" +
                    "format='" + format + '\'' +
                    ", toDir='" + toDir + '\'' +
                    ", type='" + type + '\'' +
                    ", option='" + option + '\'' +
                    '}';
        }
    }
}
