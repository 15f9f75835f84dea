/*
 * Boots the Eclipse runtime and takes the plug-in activator through a full stop and start of its
 * bundle. It reads a property and captures a logged error through a platform log listener. It then
 * touches the export XML to see whether the data provider imports again. A new data object after
 * the touch means the workspace listener is active, and the same object means it is not.
 */
package com.caltemex.psoccreatorimport;

import static org.junit.jupiter.api.Assertions.*;

import cdt.standin.EclipseHost;
import cdt.standin.Host;
import com.caltemex.psoccreatorimport.xml.PSoCCreatorXMLFileData;
import com.caltemex.psoccreatorimport.xml.PSoCCreatorXMLFileDataProvider;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

class PSoCCreatorImportPluginTest {
    @BeforeAll
    static void boot() throws Exception {
        TestEclipse.boot();
    }

    /**
     * Writes the file's own bytes back through the workspace, so a content-change event fires
     * without altering the export. It then pumps events for 200 ms so the listener's import can
     * finish before the caller compares.
     */
    static void touch(IFile file) throws Exception {
        file.setContents(new ByteArrayInputStream(java.nio.file.Files.readAllBytes(file.getLocation().toFile().toPath())), true, false, null);
        Host.pump(200);
    }

    @Test
    void startListensReadsPropertiesAndLogsStopStopsListening() throws Exception {
        assertEquals("arm-none-eabi-", PSoCCreatorImportPlugin
                .getPropertyValue(PSoCCreatorImportPlugin.PSOC_CREATOR_IMPORT_ARM_PREFIX_PROPERTY_NAME));
        List<String> logged = new ArrayList<String>();
        ILogListener listener = (status, plugin) -> logged.add(status.getPlugin() + ": " + status.getMessage());
        Platform.addLogListener(listener);
        PSoCCreatorImportPlugin.logError("written by the test");
        // Removing the listener right after the one call keeps other log traffic out of the
        // captured list.
        Platform.removeLogListener(listener);
        assertTrue(logged.contains(PSoCCreatorImportPlugin.PLUGIN_ID + ": written by the test"), logged.toString());

        IProject project = TestEclipse.imported("StartStop", "Design02.cydsn");
        IFile xml = project.getFile("Generated_Source/PSoCCreatorExportIDE.xml");
        PSoCCreatorXMLFileDataProvider provider = PSoCCreatorXMLFileDataProvider.getDataProvider();
        PSoCCreatorXMLFileData data = provider.getData(project);
        touch(xml);
        assertNotSame(data, provider.getData(project), "the started plug-in re-imports a changed export");

        Bundle bundle = EclipseHost.bundle(PSoCCreatorImportPlugin.PLUGIN_ID);
        bundle.stop();
        try {
            assertNull(PSoCCreatorImportPlugin.getDefault());
            data = provider.getData(project);
            touch(xml);
            assertSame(data, provider.getData(project), "the stopped plug-in no longer listens");
        } finally {
            bundle.start();
        }
        assertNotNull(PSoCCreatorImportPlugin.getDefault());
        touch(xml);
        assertNotSame(data, provider.getData(project), "a restarted plug-in listens again");
    }
}
