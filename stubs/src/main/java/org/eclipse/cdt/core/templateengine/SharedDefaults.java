/* Stand-in for Eclipse CDT (served by no registry): only the members that the plug-in and the host example call. */
package org.eclipse.cdt.core.templateengine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;

/** Values that wizards share across runs, kept in the stand-in bundle's state location. */
public class SharedDefaults {
    private static SharedDefaults instance;
    private final File file;
    private final Properties values = new Properties();

    private SharedDefaults() {
        file = Platform.getStateLocation(Platform.getBundle("cdt.standin")).append("shareddefaults.properties").toFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                values.clear();
            }
        }
    }

    public static synchronized SharedDefaults getInstance() {
        if (instance == null) {
            instance = new SharedDefaults();
        }
        return instance;
    }

    public synchronized Map<String, String> getSharedDefaultsMap() {
        Map<String, String> map = new HashMap<String, String>();
        values.forEach((k, v) -> map.put((String) k, (String) v));
        return map;
    }

    public synchronized void updateShareDefaultsMap(Map<String, String> sharedDefaultsMap) {
        values.clear();
        values.putAll(sharedDefaultsMap);
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
