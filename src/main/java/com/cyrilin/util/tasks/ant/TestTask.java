/*
 * Ant task that runs Volante test suites. It gathers cartridges from cartridge attributes and
 * nested filesets, copies the tag, output, threading, fork, VM and report settings onto a
 * VolanteTestTask and executes it. Nested report elements are created through createReport, and
 * the same list object is handed to the test task, which only reads its first entry. Failures come
 * back as VolanteTaskException and are rethrown as BuildException, with execute() logging a hint
 * first.
 */
package com.cyrilin.util.tasks.ant;

import com.cyrilin.util.tasks.VolanteTaskException;
import com.cyrilin.util.tasks.VolanteTestTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * Ant task to invoke the test suite of Volante cartridges.
 */
public class TestTask extends Task {

    private String platform;
    private String home;
    private List cartridges = new ArrayList();
    List fileSets = new ArrayList();
    private String userHome;
    /**
     * Defaults to true here, unlike in VolanteTestTask, so without the attribute the first failing
     * input ends the run.
     */
    private boolean stopOnFailure = true;
    private File projectFile;

    String includeTags;
    String excludeTags;
    String testOutputDirectory;
    int threads = 1;
    private boolean forkTestSuite = false;
    private String vmOptions = null;
    /**
     * Filled by createReport and passed as this same list object to the test task.
     */
    List reportOptions = new ArrayList();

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

    public TestTask() {
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public boolean isStopOnFailure() {
        return stopOnFailure;
    }

    public void setStopOnFailure(boolean stopOnFailure) {
        this.stopOnFailure = stopOnFailure;
    }

    public int getThreads()
    {
        return threads;
    }

    public void setThreads(int threads)
    {
        this.threads = threads;
    }

    public boolean isForkTestSuite()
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

    /**
     * Appends on each call, so several cartridge attributes accumulate.
     */
    public void setCartridge(File cartridge) {
        cartridges.add(cartridge);
    }

    public void setProject(File projectFile) {
        this.projectFile = projectFile;
    }

    public void setHome(String home) {
        // Relative values resolve against the JVM working directory, not the Ant base directory.
        home = new File(home).getAbsolutePath();
        this.home = home;
    }

    public String getHome() {
        return home;
    }

    public void setUserHome(String userHome) {
        this.userHome = userHome;
    }

    public String getUserHome() {
        return userHome;
    }

    public void addFileset(FileSet set) {
        fileSets.add(set);
    }

    private void addIndividualFilesTo(FileSet fs, List lst) {
        // Scans relative to the fileset's base directory and rebuilds full paths by joining each
        // relative name onto it.
        DirectoryScanner ds = fs.getDirectoryScanner(getProject());
        String[] includedFiles = ds.getIncludedFiles();
        File baseDir = ds.getBasedir();
        for (int i = 0; i < includedFiles.length; i++) {
            String value = includedFiles[i];
            lst.add(new File(baseDir, value));
        }
    }

    public void execute() throws BuildException {
        try {
            doTest();
        } catch (BuildException e) {
            log("failure in the Volante Test task. Use the Ant -verbose switch for more details");
            throw e;
        }

    }

    /**
     * Ant calls this for each nested report element and then sets that element's attributes on the
     * returned object, so every element is kept in order. Only the first one affects the test
     * arguments.
     */
    public VolanteTestTask.ReportOption createReport()
    {
        VolanteTestTask.ReportOption reportOption = new VolanteTestTask.ReportOption();
        reportOptions.add(reportOption);
        return reportOption;
    }

    private void doTest() throws BuildException {

        // Runs at execute time, once all nested filesets are known. Appended files follow any
        // given by attribute, and a file given twice is tested twice.
        for (int i = 0; i < fileSets.size(); i++) {
            FileSet fileSet = (FileSet) fileSets.get(i);
            addIndividualFilesTo(fileSet, cartridges);
        }

        // Restored in finally, so the caller's context loader survives a failed run.
        ClassLoader old = Thread.currentThread().getContextClassLoader();

        try {
            VolanteTestTask testTask = new VolanteTestTask();
            testTask.setLog(new AntLogAdapter(this));
            testTask.setStopOnFailure(stopOnFailure);
            testTask.setHome(home);
            testTask.setUserHome(userHome);
            // Hands over this task's own list rather than a copy, because VolanteTestTask just
            // stores the reference.
            testTask.setReportOptions(reportOptions);
            testTask.setIncludeTags(includeTags);
            testTask.setExcludeTags(excludeTags);
            testTask.setTestOutputDirectory(testOutputDirectory);
            testTask.setThreads(threads);
            testTask.setForkTestSuite(forkTestSuite);
            testTask.setVmOptions(vmOptions);
            // Only a non-null project file is passed on.
            if (projectFile != null)
                testTask.setProject(projectFile);
            testTask.setCartridges(cartridges);
            try {
                testTask.execute();
            } catch (VolanteTaskException e) {
                // Keeps message and cause so Ant shows the test task's reason.
                throw new BuildException(e.getMessage(), e);
            }
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
    }

}
