/*
 * Publishes a report for the configured project file or cartridges. It configures a
 * VolanteReportTask with the chosen template and format, runs it, and rethrows any failure as a
 * MojoExecutionException. The context class loader is restored afterwards.
 */
package com.cyrilin.util.tasks.maven;

import com.cyrilin.util.tasks.VolanteReportTask;
import com.cyrilin.util.tasks.VolanteTaskException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

/**
 * Goal for publishing reports.
 *
 * @goal report
 */
public class VolanteReportMojo extends AbstractVolanteMojo {
    
    /**
     * Format.
     * @parameter default-value="html"
     */
    private String format = "html";
    
    /**
     * Report template.
     * @parameter default-value="Default"
     */
    private String template = "Default";

    /**
     * Execute goal.
     * @throws MojoExecutionException if an error occurs.
     */
    public void execute() throws MojoExecutionException, MojoFailureException
    {
        doPublish();
    }
    
    private void doPublish() throws MojoExecutionException {
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        try {
            VolanteReportTask builder = new VolanteReportTask();
            builder.setLog(new MavenLogAdapter(this));
            // Template and format come from plugin configuration and default to Default and html.
            builder.setTemplate(template);
            builder.setFormat(format);
            getLog().debug("Designer home = " + home);
            builder.setHome(home);
            builder.setUserHome(userHome);
            // As in the other goals, projectFile wins over cartridges; cartridge files are
            // gathered and logged at debug level only when it is absent.
            if (projectFile == null) {
                List<File> cartridgeList = new ArrayList<File>();
                cartridgeList.addAll(Arrays.asList(getCartridges()));
                getLog().debug("Cartridges = " + cartridgeList);
                builder.setCartridges(cartridgeList);
            }
            else {
                builder.setProject(projectFile);
            }
            try {
                builder.execute();
            }
            catch (VolanteTaskException e) {
                // Wrapping keeps the original exception as the cause in Maven's error output.
                throw new MojoExecutionException(e.getMessage(), e);
            }
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
     }

}
