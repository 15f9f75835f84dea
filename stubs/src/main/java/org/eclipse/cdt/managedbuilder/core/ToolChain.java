/* Stand-in for Eclipse CDT (served by no registry): only the members that the plug-in and the host example call. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

/** A configuration's tool chain: its options (as a tool's), its tools and its builder. */
final class ToolChain extends Tool implements IToolChain {
    static final String INTERNAL_BUILDER = "org.eclipse.cdt.build.core.internal.builder";
    final List<Tool> tools = new ArrayList<Tool>();
    private final IConfigurationElement builder;

    ToolChain(IConfigurationElement definition) {
        super(definition);
        for (IConfigurationElement tool : Definitions.children(definition, "tool")) {
            tools.add(new Tool(tool));
        }
        List<IConfigurationElement> builders = Definitions.children(definition, "builder");
        builder = builders.isEmpty() ? null : builders.get(0);
    }

    @Override
    public ITool[] getToolsBySuperClassId(String superClassId) {
        return tools.stream().filter(t -> Definitions.isA(t.definition, superClassId)).toArray(ITool[]::new);
    }

    @Override
    public IBuilder getBuilder() {
        return () -> builder != null && Definitions.isA(builder, INTERNAL_BUILDER);
    }
}
