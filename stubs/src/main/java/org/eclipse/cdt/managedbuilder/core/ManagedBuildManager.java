/* Stand-in for Eclipse CDT (served by no registry): only the members that the plug-in and the host example call. */
package org.eclipse.cdt.managedbuilder.core;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.cdt.managedbuilder.envvar.IBuildEnvironmentVariable;
import org.eclipse.cdt.managedbuilder.envvar.IEnvironmentVariableProvider;
import org.eclipse.cdt.managedbuilder.envvar.IProjectEnvironmentVariableSupplier;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.osgi.service.prefs.BackingStoreException;

/** The managed-build model of the projects, built from the build definitions in plugin.xml. */
public class ManagedBuildManager {
    private static final Map<IProject, ManagedProject> INFOS = new HashMap<IProject, ManagedProject>();

    /** Makes the project a managed project of the project type, as the new-project wizard does. */
    public static synchronized IManagedBuildInfo createBuildInfo(IProject project, String projectTypeId) {
        ManagedProject info = new ManagedProject(project, Definitions.get(projectTypeId));
        INFOS.put(project, info);
        return info;
    }

    /** The project's build info, read from the project the first time; null for a project that has none. */
    public static synchronized IManagedBuildInfo getBuildInfo(IProject project) {
        if (!project.isOpen()) {
            INFOS.remove(project);
            return null;
        }
        if (!INFOS.containsKey(project)) {
            String type = ManagedProject.node(project).get("projectType", null);
            if (type == null || Definitions.get(type) == null) {
                return null;
            }
            ManagedProject info = new ManagedProject(project, Definitions.get(type));
            try {
                info.load();
            } catch (BackingStoreException e) {
                return null;
            }
            INFOS.put(project, info);
        }
        return INFOS.get(project);
    }

    /**
     * Ignores the configuration and holder and sets the value on the option given; CDT goes
     * through the configuration, which can create a copy of the option in the holder and return
     * that instead.
     */
    public static IOption setOption(IConfiguration config, IToolChain holder, IOption option, String value) {
        try {
            option.setValue(value);
            return option;
        } catch (BuildException e) {
            return null;
        }
    }

    public static synchronized boolean saveBuildInfo(IProject project, boolean force) {
        try {
            INFOS.get(project).save();
            return true;
        } catch (BackingStoreException | NullPointerException e) {
            return false;
        }
    }

    /** The provider that a build asks for its environment. */
    public static IEnvironmentVariableProvider getEnvironmentVariableProvider() {
        return new IEnvironmentVariableProvider() {
            @Override
            public Map<String, String> getEnvironment(IManagedProject project) {
                // Starts from the process environment and applies only the project supplier; CDT
                // also applies configuration suppliers and the user's build-environment settings.
                Map<String, String> env = new TreeMap<String, String>(System.getenv());
                IProjectEnvironmentVariableSupplier supplier;
                try {
                    supplier = ((ManagedProject) project).supplier();
                } catch (CoreException e) {
                    throw new IllegalStateException(e);
                }
                if (supplier != null) {
                    for (IBuildEnvironmentVariable v : supplier.getVariables(project, this)) {
                        if (v != null) {
                            apply(env, v);
                        }
                    }
                }
                return env;
            }
        };
    }

    private static void apply(Map<String, String> env, IBuildEnvironmentVariable v) {
        String delimiter = v.getDelimiter() != null ? v.getDelimiter() : File.pathSeparator;
        String old = env.get(v.getName());
        String value = v.getValue() == null ? "" : v.getValue();
        if (v.getOperation() == IBuildEnvironmentVariable.ENVVAR_REMOVE) {
            env.remove(v.getName());
        } else if (old == null || old.isEmpty() || v.getOperation() == IBuildEnvironmentVariable.ENVVAR_REPLACE) {
            env.put(v.getName(), value);
        } else if (!value.isEmpty()) {
            env.put(v.getName(), v.getOperation() == IBuildEnvironmentVariable.ENVVAR_PREPEND
                    ? value + delimiter + old : old + delimiter + value);
        }
    }
}
