/* Stand-in for Eclipse CDT (served by no registry): only the members that the plug-in and the host example call. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.envvar.IProjectEnvironmentVariableSupplier;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * A project's managed build info: the configurations of its project type, each with its own tool
 * chain. Option values are kept in the project's preferences (.settings), one node a configuration,
 * a key "holder|option" and a value "type|superclass option|values" (list values one a line).
 */
final class ManagedProject implements IManagedProject, IManagedBuildInfo {
    /**
     * Build settings persist in the project's preferences under this node in this stub, unlike
     * CDT, which keeps a project's configurations and option values in its .cproject file.
     */
    static final String NODE = "cdt.standin";
    private static final Map<String, IProjectEnvironmentVariableSupplier> SUPPLIERS = new HashMap<String, IProjectEnvironmentVariableSupplier>();
    private final IProject project;
    private final IConfigurationElement projectType;
    private final List<IConfiguration> configurations = new ArrayList<IConfiguration>();

    ManagedProject(IProject project, IConfigurationElement projectType) {
        this.project = project;
        this.projectType = projectType;
        for (IConfigurationElement cfg : Definitions.children(projectType, "configuration")) {
            ToolChain toolChain = new ToolChain(Definitions.children(cfg, "toolChain").get(0));
            configurations.add(new IConfiguration() {
                public String getId() {
                    return cfg.getAttribute("id");
                }

                public String getName() {
                    return cfg.getAttribute("name");
                }

                public IResource getOwner() {
                    return project;
                }

                public IToolChain getToolChain() {
                    return toolChain;
                }
            });
        }
    }

    static Preferences node(IProject project) {
        return new ProjectScope(project).getNode(NODE);
    }

    String getProjectTypeId() {
        return projectType.getAttribute("id");
    }

    @Override
    public IManagedProject getManagedProject() {
        return this;
    }

    @Override
    public IConfiguration[] getConfigurations() {
        return configurations.toArray(new IConfiguration[0]);
    }

    @Override
    public IResource getOwner() {
        return project;
    }

    private static List<Tool> holders(IConfiguration cfg) {
        ToolChain toolChain = (ToolChain) cfg.getToolChain();
        List<Tool> holders = new ArrayList<Tool>(toolChain.tools);
        holders.add(0, toolChain);
        return holders;
    }

    void load() throws BackingStoreException {
        Preferences root = node(project);
        for (IConfiguration cfg : configurations) {
            Preferences node = root.node(cfg.getId());
            for (Tool holder : holders(cfg)) {
                for (String key : node.keys()) {
                    String[] names = key.split("\\|", 2);
                    String[] stored = node.get(key, "").split("\\|", 3);
                    if (names.length < 2 || stored.length < 3 || !names[0].equals(holder.getId())) {
                        continue;
                    }
                    Option option = (Option) holder.getOptionById(names[1]);
                    if (option == null) {
                        option = (Option) holder.createOption(holder.getOptionById(stored[1]), names[1], names[1], false);
                    }
                    option.valueType = Integer.valueOf(stored[0]);
                    option.value = option.valueType >= IOption.STRING_LIST
                            ? (stored[2].isEmpty() ? new String[0] : stored[2].split("\n", -1)) : stored[2];
                }
            }
        }
    }

    void save() throws BackingStoreException {
        Preferences root = node(project);
        root.put("projectType", getProjectTypeId());
        for (IConfiguration cfg : configurations) {
            Preferences node = root.node(cfg.getId());
            for (Tool holder : holders(cfg)) {
                for (Option option : holder.options) {
                    if (option.value != null || option.superOption != null) {
                        int type = option.getValueType();
                        Object value = option.value == null ? "" : option.value;
                        String text = value instanceof String[] ? String.join("\n", (String[]) value) : (String) value;
                        node.put(holder.getId() + "|" + option.getId(), type + "|"
                                + (option.superOption == null ? "" : option.superOption.getId()) + "|" + text);
                    }
                }
            }
        }
        root.flush();
    }

    /** The project type's environment supplier, made once for each project type. */
    IProjectEnvironmentVariableSupplier supplier() throws CoreException {
        synchronized (SUPPLIERS) {
            if (!SUPPLIERS.containsKey(getProjectTypeId()) && projectType.getAttribute("projectEnvironmentSupplier") != null) {
                SUPPLIERS.put(getProjectTypeId(), (IProjectEnvironmentVariableSupplier) projectType
                        .createExecutableExtension("projectEnvironmentSupplier"));
            }
            return SUPPLIERS.get(getProjectTypeId());
        }
    }
}
