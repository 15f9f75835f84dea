/* Stand-in for Eclipse CDT (served by no registry): only the members that the plug-in and the host example call. */
package org.eclipse.cdt.managedbuilder.ui.wizards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.wizard.IWizardPage;

/**
 * The pages contributed to the new-project wizard (extension point newWizardPages), their
 * operations, and the properties that pages hand to the operations.
 */
public final class MBSCustomPageManager {
    public static final String POINT = "org.eclipse.cdt.managedbuilder.ui.newWizardPages";
    private static final Map<String, Map<String, Object>> PROPERTIES = new HashMap<String, Map<String, Object>>();

    private MBSCustomPageManager() {
    }

    public static synchronized void addPageProperty(String pageId, String key, Object value) {
        PROPERTIES.computeIfAbsent(pageId, id -> new HashMap<String, Object>()).put(key, value);
    }

    public static synchronized Object getPageProperty(String pageId, String key) {
        return PROPERTIES.getOrDefault(pageId, Map.of()).get(key);
    }

    /** The contributed pages (elements wizardPage) shown for the project type, in contribution order. */
    public static List<IConfigurationElement> getPageElements(String projectTypeId) {
        List<IConfigurationElement> pages = new ArrayList<IConfigurationElement>();
        for (IConfigurationElement page : Platform.getExtensionRegistry().getConfigurationElementsFor(POINT)) {
            boolean shown = page.getChildren("projectType").length == 0;
            for (IConfigurationElement type : page.getChildren("projectType")) {
                shown |= projectTypeId.equals(type.getAttribute("projectTypeID"));
            }
            if (shown) {
                pages.add(page);
            }
        }
        return pages;
    }

    public static IWizardPage createPage(IConfigurationElement page) throws CoreException {
        return (IWizardPage) page.createExecutableExtension("pageClass");
    }

    /** The page's operation, run when the wizard finishes; null when it names none. */
    public static Runnable createOperation(IConfigurationElement page) throws CoreException {
        return page.getAttribute("operationClass") == null ? null
                : (Runnable) page.createExecutableExtension("operationClass");
    }
}
