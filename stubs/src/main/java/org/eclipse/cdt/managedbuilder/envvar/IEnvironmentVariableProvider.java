/* Stand-in for Eclipse CDT (served by no registry): only the members that the plug-in and the host example call. */
package org.eclipse.cdt.managedbuilder.envvar;

import org.eclipse.cdt.managedbuilder.core.IManagedProject;

public interface IEnvironmentVariableProvider {
    /** The build environment of the project: the process environment with the project's variables applied. */
    java.util.Map<String, String> getEnvironment(IManagedProject project);
}
