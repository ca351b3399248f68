/*
 * Runs test cases. doTest copies the tag filters and the threading, forking and output-directory
 * settings to a VolanteTestTask, attaches an optional report request built from the nested Report
 * object, picks the project file or cartridge list as input, and executes. Task failures become
 * MojoExecutionException, and the thread's context class loader is restored in a finally block.
 * The Report class only holds configuration, which Maven fills from the nested report element.
 */
package com.cyrilin.util.tasks.maven;

import com.cyrilin.util.tasks.VolanteTaskException;
import com.cyrilin.util.tasks.VolanteTestTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

/**
 * Goal for running Volante test cases.
 *
 * @goal test
 */
public class VolanteTestMojo extends AbstractVolanteMojo
{
    /**
     * Plain holder for report settings. Its getters are read only in doTest, which copies their
     * values into a VolanteTestTask.ReportOption.
     */
    public static class Report {
        /**
         * Type of report template.
         * @parameter 
         */
        private String type;
        /**
         * Format of report.
         * @parameter 
         */
        private String format;
        /**
         * Formatting options for chosen type/format.
         * @parameter 
         */
        private String option;
        /**
         * Destination directory for reports.
         * @parameter 
         */
        private File toDir;

        /**
         * @return Returns the format.
         */
        public String getFormat() {
            return format;
        }
        /**
         * @param format The format to set.
         */
        public void setFormat(String format) {
            this.format = format;
        }
        /**
         * @return Returns the option.
         */
        public String getOption() {
            return option;
        }
        /**
         * @param option The option to set.
         */
        public void setOption(String option) {
            this.option = option;
        }
        /**
         * @return Returns the toDir.
         */
        public File getToDir() {
            return toDir;
        }
        /**
         * @param toDir The toDir to set.
         */
        public void setToDir(File toDir) {
            this.toDir = toDir;
        }
        /**
         * @return Returns the type.
         */
        public String getType() {
            return type;
        }
        /**
         * @param type The type to set.
         */
        public void setType(String type) {
            this.type = type;
        }
    }
    
    /**
     * Target platform.
     * @parameter default-value="Java/EJB"
     */
    private String platform = "Java/EJB";
    
    /**
     * Tags to include (comma separated)
     * @parameter 
     */
    private String includeTags = null;
    
    /**
     * Tags to exclude (comma separated)
     * @parameter 
     */
    private String excludeTags = null;
    
    /**
     * Custom location where platform-specific test classes should be compiled.
     * @parameter 
     */    
    private String testOutputDirectory = null;
    
    /**
     * Number of threads to use.
     * @parameter default-value="1"
     */
    private int threads = 1;
    
    /**
     * Fork (spawn) out the test class creation and execution.
     * @parameter default="false"
     */
    private boolean forkTestSuite = false;
    
    /**
     * JVM arguments to pass to test thread.
     * @parameter 
     */
    private String vmOptions = null;
    
    /**
     * Generate a test report.
     * @parameter 
     */
    private Report report = new Report();
    
    /**
     * Stop the build when an error occurs.
     * @parameter default-value="true"
     */
    private boolean stopOnFailure = true;
    
    /**
     * Execute goal.
     */
    public void execute() throws MojoExecutionException, MojoFailureException
    {
        doTest();
    }
    
    private void doTest() throws MojoExecutionException {
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        try {
            VolanteTestTask testTask = new VolanteTestTask();
            testTask.setLog(new MavenLogAdapter(this));
            testTask.setStopOnFailure(stopOnFailure);
            getLog().debug("Designer home = " + home);
            getLog().debug("Platform = " + platform);
            testTask.setHome(home);
            testTask.setUserHome(userHome);
            // Tag filters are comma-separated strings, null when unconfigured, and are passed to
            // the task unparsed.
            testTask.setIncludeTags(includeTags);
            testTask.setExcludeTags(excludeTags);
            // A null value, the default, is handed to the task as is; nothing here substitutes a
            // directory.
            testTask.setTestOutputDirectory(testOutputDirectory);
            // Passed unchecked: this code enforces no lower bound, so a configured zero or
            // negative count reaches the task as given.
            testTask.setThreads(threads);
            testTask.setForkTestSuite(forkTestSuite);
            testTask.setVmOptions(vmOptions);
            
            // The report field starts as an empty Report, so a report is requested only when toDir
            // is configured. Type, format and option may still be null and are copied as they are.
            if (report.getToDir() != null) {
                VolanteTestTask.ReportOption reportOption = new VolanteTestTask.ReportOption();
                reportOption.setType(report.getType());
                reportOption.setFormat(report.getFormat());
                reportOption.setOption(report.getOption());
                reportOption.setToDir(report.getToDir().getAbsolutePath());
                // At most one report option is added, since only a single Report can be
                // configured.
                testTask.addReportOptions(reportOption);
            }
            
            // projectFile takes precedence, and cartridges are gathered only when it is absent. An
            // empty cartridge set still reaches the task, as an empty list, after a warning.
            if (projectFile == null) {
                List<File> cartridgeList = new ArrayList<File>();
                cartridgeList.addAll(Arrays.asList(getCartridges()));
                getLog().debug("Cartridges = " + cartridgeList);
                testTask.setCartridges(cartridgeList);
            }
            else {
                testTask.setProject(projectFile);
            }
            try {
                testTask.execute();
            }
            catch (VolanteTaskException e) {
                // Keeps the task's message and uses its exception as the cause, so Maven fails the
                // goal with the test task's own explanation.
                throw new MojoExecutionException(e.getMessage(), e);
            }
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
     }

}
