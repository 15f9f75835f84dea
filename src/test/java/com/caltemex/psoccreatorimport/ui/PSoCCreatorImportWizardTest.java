/*
 * Drives the CDT new-project wizard with the plug-in's page on a live display, as a user would.
 * open presses Next to reach the page, and fields are set by index. location goes back to the main
 * page and forward again so both pages validate again. The tests check error messages and
 * canFinish, then press Finish and inspect the project, and the last test runs the finish
 * operation alone. SharedDefaults carries the prefix and GCC path from one wizard to the next, so
 * the first test clears it.
 */
package com.caltemex.psoccreatorimport.ui;

import static org.junit.jupiter.api.Assertions.*;

import cdt.standin.Host;
import cdt.standin.NewProjectWizard;
import com.caltemex.psoccreatorimport.Messages;
import com.caltemex.psoccreatorimport.TestEclipse;
import com.caltemex.psoccreatorimport.sync.PSoCCreatorProjectNature;

import java.nio.file.Path;
import java.util.Map;

import org.eclipse.cdt.build.internal.core.scannerconfig2.CfgScannerConfigProfileManager;
import org.eclipse.cdt.core.templateengine.SharedDefaults;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The new-project wizard with the plug-in's page, driven on a real Display as a user would. */
class PSoCCreatorImportWizardTest {
    private Path sample;
    private NewProjectWizard wizard;
    private WizardDialog dialog;
    private IWizardPage page;

    @BeforeAll
    static void boot() throws Exception {
        TestEclipse.boot();
    }

    /**
     * The dialog opens without blocking so the test keeps control. Each call makes a fresh sample
     * copy, so one test can open a second wizard.
     */
    void open(String name) throws Exception {
        sample = TestEclipse.export(name);
        wizard = new NewProjectWizard(Host.PROJECT_TYPE, name, sample.resolve("Design01.cydsn").toString());
        dialog = new WizardDialog(null, wizard);
        dialog.setBlockOnOpen(false);
        dialog.open();
        assertTrue(Host.press(dialog.getShell(), "&Next >"));
        page = dialog.getCurrentPage();
        assertInstanceOf(PSoCCreatorImportWizardPage1.class, page);
    }

    /**
     * As the tests use them, index 0 is the GCC prefix and index 1 is the GCC path.
     */
    Text field(int index) {
        return Host.texts(page.getControl()).get(index);
    }

    /** Goes back to the main page for another location, then on, as a user does. */
    void location(String location) {
        dialog.showPage(wizard.mainPage);
        wizard.mainPage.location.setText(location);
        dialog.showPage(page);
    }

    /**
     * Closes any dialog a test left open so later tests start without stray shells, and skips one
     * whose shell is already disposed.
     */
    @AfterEach
    void close() {
        if (dialog != null && dialog.getShell() != null) {
            dialog.close();
        }
    }

    @Test
    void pageChecksGccPathAndExportLocation() throws Exception {
        // With the shared defaults empty, the prefix falls back to plugin.properties and the path
        // starts empty.
        SharedDefaults.getInstance().updateShareDefaultsMap(Map.of());
        open("PageChecks");
        assertEquals("arm-none-eabi-", field(0).getText(), "the prefix falls back to plugin.properties");
        assertEquals("", field(1).getText());
        assertEquals(Messages.PSoCCreatorImportErrorInvalidGCCToolsPath, page.getErrorMessage());
        assertFalse(wizard.canFinish());

        field(1).setText(sample.resolve("gcc").toString());
        // The path check looks for the prefixed gcc executable in the folder, so gcc fails and
        // gcc/bin passes. With prefix x- the same folder fails again.
        assertEquals(Messages.PSoCCreatorImportErrorInvalidGCCToolsPath, page.getErrorMessage(), "no gcc.exe there");
        field(1).setText(sample.resolve("gcc/bin").toString());
        assertNull(page.getErrorMessage());
        assertTrue(wizard.canFinish());

        field(0).setText("");
        // An empty prefix gets its own message rather than the path message.
        assertEquals(Messages.PSoCCreatorImportErrorInvalidGCCToolsPrefix, page.getErrorMessage());
        assertFalse(wizard.canFinish());
        field(0).setText("x-");
        assertEquals(Messages.PSoCCreatorImportErrorInvalidGCCToolsPath, page.getErrorMessage(), "no x-gcc.exe there");
        assertFalse(wizard.canFinish());
        field(0).setText("arm-none-eabi-");
        assertTrue(wizard.canFinish());

        // On the main page canFinish follows the location alone: the Shared folder cannot finish,
        // while the design folder can.
        dialog.showPage(wizard.mainPage);
        wizard.mainPage.location.setText(sample.resolve("Shared").toString());
        assertFalse(wizard.canFinish());
        wizard.mainPage.location.setText(sample.resolve("Design01.cydsn").toString());
        assertTrue(wizard.canFinish(), "a corrected location completes the wizard on the main page");

        // Shared exists but is no design and gives the project-path message, while Missing does
        // not exist and gives the folder message.
        location(sample.resolve("Shared").toString());
        assertFalse(wizard.canFinish());
        assertEquals(Messages.PSoCCreatorImportErrorInvalidProjectPath, wizard.mainPage.getErrorMessage());
        location(sample.resolve("Missing").toString());
        assertFalse(wizard.canFinish());
        assertEquals(Messages.PSoCCreatorImportErrorInvalidProjectFolder, wizard.mainPage.getErrorMessage());
        // Without postbuild.bat under Export, Design01 counts as not exported. Design02 keeps its
        // copy under Generated_Source/PSoC4 and still passes.
        sample.resolve("Design01.cydsn/Export/postbuild.bat").toFile().delete();
        location(sample.resolve("Design01.cydsn").toString());
        assertFalse(wizard.canFinish());
        assertEquals(Messages.PSoCCreatorImportErrorProjectNotExported, wizard.mainPage.getErrorMessage());
        location(sample.resolve("Design02.cydsn").toString());
        assertTrue(wizard.canFinish(), "the Generated_Source layout keeps postbuild.bat in Generated_Source/PSoC4");
    }

    @Test
    void finishConfiguresAndImportsTheProject() throws Exception {
        open("Finished");
        String gccPath = sample.resolve("gcc/bin").toString();
        field(0).setText("arm-none-eabi-");
        field(1).setText(gccPath);
        // Finish runs the import operation, and the 300 ms pump lets the workspace events it
        // triggers settle before the project is read.
        assertTrue(Host.press(dialog.getShell(), "&Finish"));
        Host.pump(300);
        IProject project = wizard.project;

        assertTrue(PSoCCreatorProjectNature.hasNature(project));
        IConfiguration[] cfgs = ManagedBuildManager.getBuildInfo(project).getManagedProject().getConfigurations();
        assertEquals(2, cfgs.length);
        for (IConfiguration cfg : cfgs) {
            assertEquals("arm-none-eabi-", cfg.getToolChain()
                    .getOptionBySuperClassId("cdt.managedbuild.option.gnu.cross.prefix").getStringValue());
            assertEquals(gccPath, cfg.getToolChain()
                    .getOptionBySuperClassId("cdt.managedbuild.option.gnu.cross.path").getStringValue());
            // The discovery command is the prefix joined to gcc, so arm-none-eabi- gives
            // arm-none-eabi-gcc.
            assertEquals("arm-none-eabi-gcc", CfgScannerConfigProfileManager.getCfgScannerConfigBuildInfo(cfg)
                    .getInfoMap().values().iterator().next().getProviderRunCommand("specsFile"));
        }
        // Finish saves prefix and path as shared defaults, which the Reopened wizard below reads
        // back into the path field.
        assertEquals(Map.of("prefix", "arm-none-eabi-", "path", gccPath), SharedDefaults.getInstance().getSharedDefaultsMap());
        assertTrue(project.getFolder("Shared").isLinked());
        assertTrue(project.getFile("Generated_Source/PSoC5/CyBootAsmGnu.S").exists());
        // A second run on the same project must not prepend the prefix again, so the command stays
        // arm-none-eabi-gcc.
        new PSoCCreatorImportWizardRunnable(project.getName(), "arm-none-eabi-", gccPath).run();
        Host.pump(300);
        assertEquals("arm-none-eabi-gcc", CfgScannerConfigProfileManager.getCfgScannerConfigBuildInfo(cfgs[0])
                .getInfoMap().values().iterator().next().getProviderRunCommand("specsFile"), "a second run keeps one prefix");

        open("Reopened");
        assertEquals(gccPath, field(1).getText(), "the next wizard restores the path");
    }

    @Test
    void operationOnAMissingProjectStillKeepsTheDefaults() throws Exception {
        // On a project that does not exist, the operation reports failure through getStatus yet
        // still saves the given prefix and path as defaults.
        PSoCCreatorImportWizardRunnable operation = new PSoCCreatorImportWizardRunnable("NoSuchProject", "x-", "/nowhere");
        operation.run();
        assertFalse(operation.getStatus());
        assertEquals(Map.of("prefix", "x-", "path", "/nowhere"), SharedDefaults.getInstance().getSharedDefaultsMap());
    }
}
