/* Host stand-in: boots the Eclipse runtime (Equinox through Apache Felix Atomos) from the class path, with the plug-in and the CDT stand-in, as Eclipse with CDT would load them. Used by the host example and by the tests. */
package cdt.standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.FrameworkWiring;

public final class EclipseHost {
    public static final String PLUGIN = "com.caltemex.psoccreatorimport";
    private static final List<String> OWN = List.of("cdt.standin", PLUGIN);
    private static final String[] START = { "org.apache.felix.scr", "org.eclipse.equinox.common",
            "org.eclipse.equinox.registry", "org.eclipse.equinox.preferences", "org.eclipse.core.contenttype",
            "org.eclipse.core.jobs", "org.eclipse.core.runtime", "org.eclipse.core.filesystem",
            "org.eclipse.core.resources", "org.eclipse.ui.workbench", "org.eclipse.ui", "cdt.standin", PLUGIN };
    private static final List<Bundle> STARTED = new ArrayList<Bundle>();
    private static Framework framework;

    private EclipseHost() {
    }

    /** Starts Eclipse once, with its workspace and state under the folder; the calling thread owns the Display. */
    public static synchronized void boot(Path dir) throws Exception {
        if (framework != null) {
            return;
        }
        Display.getDefault();
        Map<String, String> cfg = new HashMap<String, String>();
        cfg.put("osgi.instance.area", dir.resolve("workspace").toUri().toString());
        cfg.put("osgi.user.area", dir.resolve("user").toUri().toString());
        cfg.put(Constants.FRAMEWORK_STORAGE, dir.resolve("osgi").toString());
        cfg.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        cfg.put(Atomos.ATOMOS_CONTENT_START, "false");
        cfg.put("eclipse.consoleLog", "true");
        cfg.put("eclipse.noRegistryCache", "true");
        framework = Atomos.newAtomos(cfg, EclipseHost::headers).newFramework(cfg);
        framework.start();
        framework.adapt(FrameworkWiring.class).resolveBundles(null);
        for (String name : START) {
            Bundle bundle = bundle(name);
            bundle.start();
            STARTED.add(bundle);
        }
    }

    public static Bundle bundle(String symbolicName) {
        for (Bundle bundle : framework.getBundleContext().getBundles()) {
            if (symbolicName.equals(bundle.getSymbolicName())) {
                return bundle;
            }
        }
        throw new IllegalStateException("No bundle " + symbolicName + " on the class path");
    }

    /** Maven Central lacks some bundles that the workbench requires: other bundles lose their requirements. */
    private static Optional<Map<String, String>> headers(String location, Map<String, String> headers) {
        String name = headers.get(Constants.BUNDLE_SYMBOLICNAME);
        if (name == null || OWN.contains(name.split(";")[0].trim())) {
            return Optional.empty();
        }
        Map<String, String> copy = new HashMap<String, String>(headers);
        copy.keySet().removeAll(List.of(Constants.REQUIRE_BUNDLE, Constants.IMPORT_PACKAGE,
                Constants.REQUIRE_CAPABILITY, Constants.DYNAMICIMPORT_PACKAGE));
        return Optional.of(copy);
    }

    /** Saves the workspace and stops what boot started, in reverse order. */
    public static synchronized void shutdown() throws Exception {
        if (framework == null) {
            return;
        }
        ResourcesPlugin.getWorkspace().save(true, null);
        Collections.reverse(STARTED);
        for (Bundle bundle : STARTED) {
            bundle.stop(Bundle.STOP_TRANSIENT);
        }
        STARTED.clear();
        framework.stop();
        framework.waitForStop(30000);
        framework = null;
    }
}
