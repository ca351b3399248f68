/*
 * Adapts the Volante logging interface to an Ant task, so messages logged by the build and test
 * code appear in Ant's output at a matching Ant level. Every level reports itself as enabled and
 * setLevel does nothing, so filtering is left to Ant's own message level.
 */
package com.cyrilin.util.tasks.ant;

import com.ixnodor.transform.util.log.AbstractLogger;
import com.ixnodor.transform.util.log.Log;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class AntLogAdapter extends AbstractLogger {

    Task task;

    AntLogAdapter(Task task) {
        this.task = task;
    }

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

    public void trace(Object message, Throwable t) {
        // Trace has no direct Ant level, so it maps to verbose. None of these methods logs the
        // throwable.
        task.log(message.toString(), Project.MSG_VERBOSE);
    }

    public void debug(Object message, Throwable t) {
        task.log(message.toString(), Project.MSG_DEBUG);
    }

    public void info(Object message, Throwable t) {
        task.log(message.toString(), Project.MSG_INFO);
    }

    public void warn(Object message, Throwable t) {
        task.log(message.toString(), Project.MSG_WARN);
    }

    public void error(Object message, Throwable t) {
        task.log(message.toString(), Project.MSG_ERR);
    }

    public void fatal(Object message, Throwable t) {
        // Fatal shares Ant's error level with error.
        task.log(message.toString(), Project.MSG_ERR);
    }

    public void setLevel(Log.LogLevel levelName) {
    }

}
