/* Stand-in for Eclipse CDT (served by no registry): only the members that the plug-in and the host example call. */
package org.eclipse.cdt.managedbuilder.core;

public class BuildException extends Exception {
    private static final long serialVersionUID = 1L;

    public BuildException(String msg) {
        super(msg);
    }
}
