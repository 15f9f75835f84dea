/* Stand-in for Eclipse CDT (served by no registry): only the members that the plug-in and the host example call. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

/**
 * The build definitions contributed to the extension point, indexed by id. An element inherits
 * the attributes and children of the element that its "superClass" attribute names.
 */
final class Definitions {
    static final String POINT = "org.eclipse.cdt.managedbuilder.core.buildDefinitions";
    private static Map<String, IConfigurationElement> byId;

    private Definitions() {
    }

    static synchronized IConfigurationElement get(String id) {
        if (byId == null) {
            byId = new HashMap<String, IConfigurationElement>();
            for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(POINT)) {
                index(e);
            }
        }
        return id == null ? null : byId.get(id);
    }

    private static void index(IConfigurationElement e) {
        if (e.getAttribute("id") != null) {
            byId.put(e.getAttribute("id"), e);
        }
        for (IConfigurationElement child : e.getChildren()) {
            index(child);
        }
    }

    static IConfigurationElement superOf(IConfigurationElement e) {
        return get(e.getAttribute("superClass"));
    }

    /** True when the element or one of its superclasses has the id. */
    static boolean isA(IConfigurationElement e, String id) {
        for (; e != null; e = superOf(e)) {
            if (id.equals(e.getAttribute("id"))) {
                return true;
            }
        }
        return false;
    }

    /** The attribute of the element, else of its nearest superclass that has it. */
    static String attribute(IConfigurationElement e, String name) {
        for (; e != null; e = superOf(e)) {
            if (e.getAttribute(name) != null) {
                return e.getAttribute(name);
            }
        }
        return null;
    }

    /** The children of that kind of the element and its superclasses; a nearer child hides the one it derives from. */
    static List<IConfigurationElement> children(IConfigurationElement e, String kind) {
        List<IConfigurationElement> found = new ArrayList<IConfigurationElement>();
        for (; e != null; e = superOf(e)) {
            for (IConfigurationElement child : e.getChildren(kind)) {
                boolean hidden = false;
                for (IConfigurationElement nearer : found) {
                    hidden |= isA(nearer, child.getAttribute("id"));
                }
                if (!hidden) {
                    found.add(child);
                }
            }
        }
        return found;
    }
}
