/*
 * Ant task that collects cartridge files from attributes and nested filesets, copies its settings
 * onto a VolanteBuildTask and runs it. Fileset entries are expanded to files when the task runs
 * and are appended after any cartridge attributes. The whole list is then handed over together
 * with the project file, if there is one. A VolanteTaskException from the build is rethrown as a
 * BuildException, and execute() logs a hint before passing it on to Ant.
 */
package com.cyrilin.util.tasks.ant;

import com.cyrilin.util.tasks.VolanteBuildTask;
import com.cyrilin.util.tasks.VolanteTaskException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * Ant task to invoke the code generation of Volante cartridges.
 */
public class CGTask extends Task {

    private String platform = "java";
    private String home;
    private List cartridges = new ArrayList();
    List fileSets = new ArrayList();
    boolean depend = false;
    boolean rebuild = false;
    boolean clean = false;
    private String userHome;
    /**
     * Defaults to true here, so without the attribute the first failing cartridge ends the build.
     */
    private boolean stopOnFailure = true;
    private Boolean noDebug;
    private File projectFile;
    private File targetDir;

    boolean includeDependencies;
    
    public CGTask() {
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
    
    public boolean isDepend() {
        return depend;
    }

    public void setDepend(boolean depend) {
        this.depend = depend;
    }

    public boolean isRebuild() {
        return rebuild;
    }

    public void setRebuild(boolean rebuild) {
        this.rebuild = rebuild;
    }

    public boolean isClean() {
        return clean;
    }

    public void setClean(boolean clean) {
        this.clean = clean;
    }
    
    public boolean isNoDebug() {
        return noDebug;
    }

    public void setNoDebug(boolean noDebug) {
        this.noDebug = noDebug;
    }

    /**
     * Each call appends rather than replaces, so the list grows with every cartridge given.
     */
    public void setCartridge(File cartridge) {
        cartridges.add(cartridge);
    }

    /**
     * Takes a File, which makes it an overload distinct from Ant's own setProject(Project). It is
     * passed to the builder only when non-null.
     */
    public void setProject(File projectFile) {
        this.projectFile = projectFile;
    }
    
    public File getTargetDir() {
        return targetDir;
    }

    public void setTargetDir(File targetDir) {
        this.targetDir = targetDir;
    }
    
    public boolean isIncludeDependencies() {
        return includeDependencies;
    }

    public void setIncludeDependencies(boolean includeDependencies) {
        this.includeDependencies = includeDependencies;
    }

    public void setHome(String home) {
        // Relative values resolve against the JVM's current working directory, not the Ant project
        // base directory.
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
        // Scans relative to the fileset's base directory, and joins each included relative name
        // back onto that directory so the list holds full paths.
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
            doCodeGen();
        } catch (BuildException e) {
            log("failure in the VolanteCG task. Use the Ant -verbose switch for more details");
            throw e;
        }

    }

    private void doCodeGen() throws BuildException {

        // Expansion happens at execute time, after all attributes and nested elements are set. It
        // appends to the same list as setCartridge, so a file named both ways appears twice.
        for (int i = 0; i < fileSets.size(); i++) {
            FileSet fileSet = (FileSet) fileSets.get(i);
            addIndividualFilesTo(fileSet, cartridges);
        }

        // Saved and restored in finally, so the thread's context loader is the same after the
        // build as before, even if the builder changed it and then failed.
        ClassLoader old = Thread.currentThread().getContextClassLoader();

        try {
            VolanteBuildTask builder = new VolanteBuildTask();
            builder.setPlatform(platform);
            // Routes the builder's logging through this task so it shows up in Ant's output.
            builder.setLog(new AntLogAdapter(this));
            builder.setDepend(	depend);
            builder.setNoDebug(noDebug);
            builder.setRebuild(rebuild);
            builder.setClean(clean);
            builder.setStopOnFailure(stopOnFailure);
            // Converted to an absolute path string, or null when no target directory was given.
            builder.setTargetDir(targetDir==null? null: targetDir.getAbsolutePath());
            builder.setIncludeDependencies(isIncludeDependencies());
            builder.setHome(home);
            builder.setUserHome(userHome);
            if(projectFile != null)
                builder.setProject(projectFile);
            builder.setCartridges(cartridges);
            try {
                builder.execute();
            } catch (VolanteTaskException e) {
                // Keeps both message and cause, so Ant reports the builder's reason and -verbose
                // shows the trace.
                throw new BuildException(e.getMessage(),e);
            }
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
    }

}
