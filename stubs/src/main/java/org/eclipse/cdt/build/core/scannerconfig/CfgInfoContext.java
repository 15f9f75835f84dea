/* Stand-in for Eclipse CDT (served by no registry): only the members that the plug-in and the host example call. */
package org.eclipse.cdt.build.core.scannerconfig;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

/** The part of a configuration that scanner discovery settings belong to: here the whole configuration. */
public final class CfgInfoContext {
    private final IConfiguration cfg;

    public CfgInfoContext(IConfiguration cfg) {
        this.cfg = cfg;
    }

    public IConfiguration getConfiguration() {
        return cfg;
    }
}
