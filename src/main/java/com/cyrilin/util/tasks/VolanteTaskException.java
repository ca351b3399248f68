/*
 * Checked exception that the tasks throw for missing settings and for builds or publishes that
 * failed.
 */
package com.cyrilin.util.tasks;

public class VolanteTaskException extends Exception 
{

	public VolanteTaskException() {}
	public VolanteTaskException(String desc) {super(desc);}
    public VolanteTaskException(String desc,Throwable t) {super(desc, t);}
    public VolanteTaskException(Throwable t) {super(t);}
}
