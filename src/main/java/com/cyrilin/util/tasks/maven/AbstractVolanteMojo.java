/*
 * Shared base for the plugin goals. It holds the Maven-injected project, the install and user
 * directories, and the cartridge or project inputs. It also turns the cartridge configuration into
 * a file array. Subclasses call getCartridges only when projectFile is unset and pass the result
 * to their task.
 */
package com.cyrilin.util.tasks.maven;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.maven.model.FileSet;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.FileUtils;

public abstract class AbstractVolanteMojo extends AbstractMojo {

    /** @parameter expression="${project}" */
    protected MavenProject project;

    /**
     * Path to the Designer installation directory.
     * @parameter
     */
    protected String home;
    /**
     * Path to the Designer user directory.
     * @parameter
     */
    protected String userHome;
    /** @parameter */
    private FileSet cartridges;
    /** @parameter */
    protected File cartridgeFile;
    /** @parameter */
    protected File projectFile;

    /**
     * Resolves a relative path against the JVM's working directory, so the task always receives an
     * absolute path; userHome is stored without this conversion.
     */
    public void setHome(String home) {
        this.home = new File(home).getAbsolutePath();
    }
    public void setUserHome(String userHome) {
        this.userHome = userHome;
    }

    /**
     * Combines the fileset matches with the single cartridgeFile, if one is set. An empty result
     * only logs a warning and returns a zero-length array rather than failing.
     */
    protected File[] getCartridges() throws MojoExecutionException {
        try {
            List files = new ArrayList();
            if (cartridges != null) {
                String directoryStr = cartridges.getDirectory();
                // A fileset with no directory contributes nothing, so in that case only
                // cartridgeFile can supply a file.
                if (directoryStr != null) {
                    File directory = new File(directoryStr);
                    List includesList = cartridges.getIncludes();
                    List excludesList = cartridges.getExcludes();
                    // With no includes configured, every .car file under the directory is matched,
                    // at any depth.
                    if (includesList.size() == 0) includesList.add("**/*.car");
                    String includes = getCommaSeparatedList(includesList);
                    String excludes = getCommaSeparatedList(excludesList);
                    files = new ArrayList(FileUtils.getFiles(directory, includes, excludes));
                }
            }
            if (cartridgeFile != null) {
                files.add(cartridgeFile);
            }
            if (files.size() == 0) {
                getLog().warn("No cartridges specified");
            }
            return (File[]) files.toArray(new File[files.size()]);
        }
        catch (IOException e) {
            throw new MojoExecutionException("Unable to get paths to cartridges", e);
        }
    }
    protected String getCommaSeparatedList(List list) {
        StringBuffer buffer = new StringBuffer();
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            Object element = iterator.next();
            buffer.append(element.toString());
            if (iterator.hasNext()) {
                buffer.append(",");
            }
        }
        return buffer.toString();
    }
    private boolean isNotEmpty(String name) {
        return name != null && name.length() > 0;
    }
}
