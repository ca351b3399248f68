/*
 * Bridges the logger interface used by the build, report and test tasks onto the owning mojo's
 * Maven log, which is fetched again on every call.
 */
package com.cyrilin.util.tasks.maven;

import com.ixnodor.transform.util.log.AbstractLogger;
import com.ixnodor.transform.util.log.Log;

import org.apache.maven.plugin.AbstractMojo;

/**
 * Adapts a maven AbstractMojo (a Task) to be a Volante logger.
 */
public class MavenLogAdapter extends AbstractLogger {

    /**
     * The mojo whose log receives every message; it is set once by the constructor.
     */
    AbstractMojo task;

    MavenLogAdapter(AbstractMojo task) {
        this.task = task;
    }

    /**
     * Every level reports itself as enabled, so all filtering is left to Maven's own log
     * configuration.
     */
    public boolean isDebugEnabled() {
        return true;
    }

    public boolean isErrorEnabled() {
        return true;
    }

    public boolean isFatalEnabled() {
        return true;
    }

    public boolean isInfoEnabled() {
        return true;
    }

    public boolean isTraceEnabled() {
        return true;
    }

    public boolean isWarnEnabled() {
        return true;
    }

    /**
     * Trace has no Maven level of its own, so it goes to debug, just as fatal goes to error below.
     */
    public void trace(Object msg, Throwable t) {
        task.getLog().debug(msg.toString(), t);
    }

    public void debug(Object msg, Throwable t) {
        task.getLog().debug(msg.toString(), t);
    }

    public void info(Object msg, Throwable t) {
        task.getLog().info(msg.toString(), t);
    }

    public void warn(Object msg, Throwable t) {
        task.getLog().warn(msg.toString(), t);
    }

    public void error(Object msg, Throwable t) {
        task.getLog().error(msg.toString(), t);
    }

    public void fatal(Object msg, Throwable t) {
        task.getLog().error(msg.toString(), t);
    }

    /**
     * Maven controls the logging messages, so this property is ignored
     * by this implementation.
     */
    public void setLevel(Log.LogLevel level) {

    }
}
