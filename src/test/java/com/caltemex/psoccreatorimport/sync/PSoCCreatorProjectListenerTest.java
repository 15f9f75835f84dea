/*
 * Follows a project with the nature through the workspace listener by reading the data provider's
 * private m_dataTable cache. The imported project has an entry, a content change replaces it,
 * close and delete remove it, and reopening restores it. The second test adds and removes the
 * nature directly and checks that a closed project is left unchanged.
 */
package com.caltemex.psoccreatorimport.sync;

import static org.junit.jupiter.api.Assertions.*;

import cdt.standin.Host;
import com.caltemex.psoccreatorimport.TestEclipse;
import com.caltemex.psoccreatorimport.xml.PSoCCreatorXMLFileDataProvider;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The workspace listener, and the nature that it looks for. */
class PSoCCreatorProjectListenerTest {
    @BeforeAll
    static void boot() throws Exception {
        TestEclipse.boot();
    }

    /**
     * Reflection reads the provider's live map directly, so each check sees the cache as the
     * listener left it.
     */
    @SuppressWarnings("unchecked")
    static Map<IProject, Object> cached() throws Exception {
        Field table = PSoCCreatorXMLFileDataProvider.class.getDeclaredField("m_dataTable");
        table.setAccessible(true);
        return (Map<IProject, Object>) table.get(PSoCCreatorXMLFileDataProvider.getDataProvider());
    }

    @Test
    void openChangeCloseAndDeleteOfANatureProject() throws Exception {
        IProject project = TestEclipse.imported("Listened", "Design01.cydsn");
        Object data = cached().get(project);
        assertNotNull(data);

        IFile xml = project.getFile("Export/PSoCCreatorExportIDE.xml");
        // Rewriting the same bytes still counts as a change, so the export is read again and a new
        // object replaces the cached one.
        xml.setContents(new ByteArrayInputStream(xml.getContents().readAllBytes()), true, false, null);
        Host.pump(200);
        assertNotSame(data, cached().get(project), "a changed export is imported again");

        project.close(null);
        // There is no pump after close or delete, because the entry is gone as soon as the call
        // returns. The import after open needs events pumped.
        assertFalse(cached().containsKey(project), "closing drops the data");
        project.open(null);
        Host.pump(200);
        assertTrue(cached().containsKey(project), "opening imports");

        project.delete(false, true, null);
        assertFalse(cached().containsKey(project), "deleting drops the data");
    }

    @Test
    void natureIsAddedOnceAndRemoved() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Natured");
        project.create(null);
        project.open(null);
        PSoCCreatorProjectNature.addNature(project);
        // The second call must not add a duplicate, so the nature list holds the id exactly once.
        PSoCCreatorProjectNature.addNature(project);
        assertArrayEquals(new String[] { PSoCCreatorProjectNature.PSOC_CREATOR_NATURE_ID },
                project.getDescription().getNatureIds());
        assertSame(project, project.getNature(PSoCCreatorProjectNature.PSOC_CREATOR_NATURE_ID).getProject(),
                "the workspace made and configured the nature that plugin.xml names");
        PSoCCreatorProjectNature.removeNature(project);
        assertFalse(PSoCCreatorProjectNature.hasNature(project));
        project.close(null);
        // addNature on a closed project changes nothing, as the reopened project shows.
        PSoCCreatorProjectNature.addNature(project);
        project.open(null);
        assertFalse(PSoCCreatorProjectNature.hasNature(project), "a closed project is left as it is");
    }
}
