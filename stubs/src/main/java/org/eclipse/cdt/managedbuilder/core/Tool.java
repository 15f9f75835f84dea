/* Stand-in for Eclipse CDT (served by no registry): only the members that the plug-in and the host example call. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

/** A tool of one configuration, with its own copies of the options that its definition holds or inherits. */
class Tool implements ITool {
    final IConfigurationElement definition;
    final List<Option> options = new ArrayList<Option>();

    Tool(IConfigurationElement definition) {
        this.definition = definition;
        for (IConfigurationElement option : Definitions.children(definition, "option")) {
            options.add(new Option(option));
        }
    }

    @Override
    public String getId() {
        return definition.getAttribute("id");
    }

    @Override
    public IOption[] getOptions() {
        return options.toArray(new IOption[0]);
    }

    @Override
    public IOption getOptionById(String id) {
        for (Option option : options) {
            if (option.getId().equals(id)) {
                return option;
            }
        }
        return null;
    }

    public IOption getOptionBySuperClassId(String superClassId) {
        for (Option option : options) {
            if (option.isA(superClassId)) {
                return option;
            }
        }
        return null;
    }

    @Override
    public IOption createOption(IOption superClass, String id, String name, boolean isExtensionElement) {
        Option option = new Option((Option) superClass, id);
        options.add(option);
        return option;
    }
}
