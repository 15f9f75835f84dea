/* Stand-in for Eclipse CDT (served by no registry): only the members that the plug-in and the host example call. */
package org.eclipse.cdt.build.internal.core.scannerconfig2;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.build.core.scannerconfig.CfgInfoContext;
import org.eclipse.cdt.build.core.scannerconfig.ICfgScannerConfigBuilderInfo2Set;
import org.eclipse.cdt.make.core.scannerconfig.IScannerConfigBuilderInfo2;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Scanner discovery settings of a configuration: the run command of each discovery provider,
 * GCC's own by default, kept in the project's preferences when saved.
 */
public class CfgScannerConfigProfileManager {
    private static final Map<String, String> DEFAULT_COMMANDS = Map.of("specsFile", "gcc");

    public static ICfgScannerConfigBuilderInfo2Set getCfgScannerConfigBuildInfo(IConfiguration cfg) {
        Preferences node = new ProjectScope(cfg.getOwner().getProject()).getNode("cdt.standin").node(cfg.getId());
        Map<String, String> commands = new HashMap<String, String>();
        IScannerConfigBuilderInfo2 info = new IScannerConfigBuilderInfo2() {
            public String getProviderRunCommand(String providerId) {
                return commands.containsKey(providerId) ? commands.get(providerId)
                        : node.get("scd|" + providerId, DEFAULT_COMMANDS.get(providerId));
            }

            public void setProviderRunCommand(String providerId, String command) {
                commands.put(providerId, command);
            }

            public void save() throws CoreException {
                commands.forEach((id, command) -> node.put("scd|" + id, command));
                try {
                    node.flush();
                } catch (BackingStoreException e) {
                    throw new CoreException(new Status(IStatus.ERROR, "cdt.standin", e.getMessage(), e));
                }
            }
        };
        return () -> Map.of(new CfgInfoContext(cfg), info);
    }
}
