/*
 * Imports the sample Design01 export into workspace projects and checks what findMember then
 * shows. The checks cover linked folders, the include-only resource filter and the renamed GNU
 * startup assembly file. They also cover problem markers for a broken export and the old-version
 * warning dialog. Each test uses its own project name and sample copy. rewrite edits the export
 * XML on disk so that the next UpdateProject sees the change.
 */
package com.caltemex.psoccreatorimport.sync;

import static org.junit.jupiter.api.Assertions.*;

import cdt.standin.Host;
import com.caltemex.psoccreatorimport.Messages;
import com.caltemex.psoccreatorimport.TestEclipse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceFilterDescription;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Import of the sample export into the real workspace. */
class PSoCCreatorSyncCommandTest {
    @BeforeAll
    static void boot() throws Exception {
        TestEclipse.boot();
    }

    /**
     * findMember returns null for resources the filter hides as well as for missing ones, so this
     * reports what the project shows, not what the disk holds.
     */
    static boolean shown(IProject project, String path) {
        return project.findMember(path) != null;
    }

    /**
     * Only markers on the project itself (depth zero) are collected, including problem subtypes,
     * and a marker with no message reads as "".
     */
    static List<String> markers(IProject project) throws Exception {
        List<String> messages = new ArrayList<String>();
        for (IMarker marker : project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO)) {
            messages.add(marker.getAttribute(IMarker.MESSAGE, ""));
        }
        return messages;
    }

    static void rewrite(IProject project, String from, String to) throws Exception {
        // Writing through java.nio bypasses the workspace, so no change event fires and the tests
        // call UpdateProject or refresh themselves.
        Path xml = project.getLocation().append("Export/PSoCCreatorExportIDE.xml").toFile().toPath();
        Files.writeString(xml, Files.readString(xml).replace(from, to));
    }

    @Test
    void importLinksFiltersAndRenames() throws Exception {
        IProject project = TestEclipse.imported("Imported", "Design01.cydsn");
        assertTrue(shown(project, "main.c"));
        assertTrue(shown(project, "Generated_Source/PSoC5/cyfitter_cfg.c"));
        assertTrue(shown(project, "Generated_Source/PSoC5/cm3gcc.ld"), "the linker file stays");
        // The selected GNU chain's .s file appears as .S and the lowercase file is gone from disk,
        // so it was renamed rather than copied.
        assertTrue(shown(project, "Generated_Source/PSoC5/CyBootAsmGnu.S"));
        assertFalse(Files.exists(project.getLocation().append("Generated_Source/PSoC5/CyBootAsmGnu.s").toFile().toPath()));
        assertFalse(shown(project, "notes.c"), "excluded by the export");
        // A file in Generated_Source/PSoC5 that the export does not name stays hidden.
        assertFalse(shown(project, "Generated_Source/PSoC5/leftover.c"), "not named in the strict folder");
        assertFalse(shown(project, "Generated_Source/PSoC5/CyBootAsmRv.s"), "another tool chain's file");
        assertFalse(shown(project, "codegentemp"), "an excluded folder");
        assertTrue(project.getFolder("Shared").isLinked());
        assertTrue(shown(project, "Shared/shared.c"));
        assertEquals(List.of(), markers(project));

        // A refresh followed by a forced UpdateProject must neither undo the rename nor add a
        // second filter.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        assertTrue(shown(project, "Generated_Source/PSoC5/CyBootAsmGnu.S"), "a second import keeps the renamed file");
        PSoCCreatorSyncCommand.UpdateProject(project, true);
        Host.pump(200);
        assertEquals(1, project.getFilters().length, "the filter is added once");
    }

    @Test
    void workspaceMakesTheMatcherForNewFiles() throws Exception {
        IProject project = TestEclipse.imported("Matched", "Design01.cydsn");
        IResourceFilterDescription filter = project.getFilters()[0];
        assertEquals("com.caltemex.psoccreatorimport.fileFilterMatcher", filter.getFileInfoMatcherDescription().getId());
        // The filter type is a bit set, so the INCLUDE_ONLY bit is masked out rather than compared
        // whole.
        assertEquals(IResourceFilterDescription.INCLUDE_ONLY, filter.getType() & IResourceFilterDescription.INCLUDE_ONLY);
        Path location = project.getLocation().toFile().toPath();
        Files.createDirectories(location.resolve("codegentemp2"));
        Files.writeString(location.resolve("codegentemp2/later.o"), "");
        Files.writeString(location.resolve("later.c"), "");
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
        assertTrue(shown(project, "later.c"));
        // codegentemp2 shares a prefix with the excluded codegentemp and still shows, so a folder
        // is matched by its full path and not by a name prefix.
        assertTrue(shown(project, "codegentemp2"), "a folder is hidden only by its own path");
        assertTrue(shown(project, "codegentemp2/later.o"), "a folder whose name begins with an excluded one is no part of it");
    }

    @Test
    void brokenExportGivesMarkers() throws Exception {
        IProject project = TestEclipse.imported("Broken", "Design01.cydsn");
        // Removing the Processor attribute breaks the schema. The import then marks the project
        // with the generic failure message plus a message naming the attribute.
        rewrite(project, "Processor=\"CortexM3\"", "");
        PSoCCreatorSyncCommand.UpdateProject(project, false);
        Host.pump(200);
        List<String> markers = markers(project);
        assertTrue(markers.contains(Messages.PSoCCreatorImportErrorIDEXMLFailed), markers.toString());
        assertTrue(markers.stream().anyMatch(m -> m.contains("Processor")), markers.toString());
    }

    @Test
    void oldVersionWarnsUntilIgnored() throws Exception {
        IProject project = TestEclipse.imported("OldVersion", "Design01.cydsn");
        rewrite(project, "Version=\"4.2\"", "Version=\"3.3\"");
        List<String> seen = new ArrayList<String>();
        // The dialog blocks UpdateProject, so the answer is scheduled beforehand on the display
        // timer. It finds the visible warning shell by its title, ticks ignore-in-future and
        // presses OK.
        Runnable answer = () -> {
            for (Shell shell : Display.getDefault().getShells()) {
                if (shell.isVisible() && Messages.PSoCCreatorImportWarningDialogTitle.equals(shell.getText())) {
                    seen.add(shell.getText());
                    Host.press(shell, Messages.PSoCCreatorImportWarningIgnoreInFuture);
                    Host.press(shell, Messages.PSoCCreatorImportOKButtonLabel);
                }
            }
        };
        Display.getDefault().timerExec(300, answer);
        PSoCCreatorSyncCommand.UpdateProject(project, false);
        assertEquals(1, seen.size(), "the warning was shown");
        Display.getDefault().timerExec(300, answer);
        // This update should open no dialog, so the scheduled answer finds nothing. Pumping for
        // 400 ms lets that timer run before the count is checked.
        PSoCCreatorSyncCommand.UpdateProject(project, false);
        Host.pump(400);
        assertEquals(1, seen.size(), "the ignored warning is not shown again");
    }
}
