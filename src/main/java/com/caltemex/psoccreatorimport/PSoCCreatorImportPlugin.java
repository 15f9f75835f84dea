package com.caltemex.psoccreatorimport;

import com.caltemex.psoccreatorimport.sync.PSoCCreatorProjectListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class PSoCCreatorImportPlugin extends AbstractUIPlugin {

    // The plug-in ID
    public static final String PLUGIN_ID = "com.caltemex.psoccreatorimport";

    // The shared instance
    private static PSoCCreatorImportPlugin s_plugin = null;

    protected PropertyResourceBundle myProperties;
    public static String PSOC_CREATOR_IMPORT_ARM_PREFIX_PROPERTY_NAME = "EnvVarArmPrefixValue";


    /**
     * The constructor
     */
    public PSoCCreatorImportPlugin() {
        // Set here rather than in start, so getDefault is non-null as soon as the activator
        // exists. Stop clears it again.
        s_plugin = this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        // The superclass starts first so the bundle is fully started before the workspace listener
        // can deliver events.
        super.start(context);
        
        //Listen for workspace level project changes
        PSoCCreatorProjectListener.startup();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        //stop project listening
        PSoCCreatorProjectListener.shutdown();
        // The listener is removed before the instance is cleared. From here on, logError drops
        // messages silently.
        s_plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance
     * 
     * @return the shared instance
     */
    public static PSoCCreatorImportPlugin getDefault() {
        // Null before construction and after stop.
        return s_plugin;
    }

    /**
     * Returns an image descriptor for the image file at the given plug-in relative path
     * 
     * @param path the path
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }

    /**
     * Returns this plug-in's plugin.properties file as a PropertyResourceBundle
     *
     * @return the plugin.properties file as a PropertyResourceBundle
     */
    private PropertyResourceBundle getMyProperties() {
        // Loaded once and cached. If opening plugin.properties fails, the field stays null and the
        // next call tries again.
        if (myProperties == null) {
            try (InputStream in = FileLocator.openStream(getBundle(), new Path("plugin.properties"), false)) {
                myProperties = new PropertyResourceBundle(in);
            } catch (IOException e) {
                logError(e.getMessage());
            }
        }
        return myProperties;
    }

    /**
     * Reads a property from the plugin.properties file
     *
     * @param property the property key
     * @return the value of the property
     */
    public static String getPropertyValue(String property) {
        // ResourceBundle.getString throws MissingResourceException when the key is absent.
        return getDefault().getMyProperties().getString(property);
    }
    
    public static void logError(String msg) {
        // No log is available without an instance, so errors before construction or after stop are
        // discarded.
        if (s_plugin != null) {
            s_plugin.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, msg));
        }
    }
}
