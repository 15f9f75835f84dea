/* Stand-in for Eclipse CDT (served by no registry): only the members that the plug-in and the host example call. */
package org.eclipse.cdt.make.core.scannerconfig;

import org.eclipse.core.runtime.CoreException;

public interface IScannerConfigBuilderInfo2 {
    String getProviderRunCommand(String providerId);

    void setProviderRunCommand(String providerId, String command);

    void save() throws CoreException;
}
