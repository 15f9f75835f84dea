/*
 * Imports sample designs and reads the build environment that CDT's environment variable provider
 * builds for the managed project. The checks cover the variables derived from the processor,
 * linker file, tool chain, GCC path and export layout. Asking for the environment also rewrites
 * linker and include options in each configuration, and the tests read these back from the tools'
 * option lists.
 */
package com.caltemex.psoccreatorimport.toolchainsupport;

import static org.junit.jupiter.api.Assertions.*;

import com.caltemex.psoccreatorimport.TestEclipse;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The build environment that a build asks the project type's supplier for. */
class PSoCCreatorProjectEnvSupplierTest {
    @BeforeAll
    static void boot() throws Exception {
        TestEclipse.boot();
    }

    static IManagedProject managed(IProject project) {
        return ManagedBuildManager.getBuildInfo(project).getManagedProject();
    }

    static Map<String, String> environment(IProject project) {
        return ManagedBuildManager.getEnvironmentVariableProvider().getEnvironment(managed(project));
    }

    /**
     * Takes the first tool derived from the given superclass id and returns the option's stored
     * string list.
     */
    static List<String> values(IConfiguration cfg, String tool, String option) throws Exception {
        ITool t = cfg.getToolChain().getToolsBySuperClassId(tool)[0];
        return List.of(t.getOptionById(option).getBasicStringListValue());
    }

    @Test
    void cortexM3BuildEnvironmentIncludesAndLibraries() throws Exception {
        IProject project = TestEclipse.imported("EnvM3", "Design01.cydsn");
        // The sample puts the design folder and gcc/bin side by side, so the expected path is the
        // project location's parent plus gcc/bin.
        String gccPath = project.getLocation().removeLastSegments(1).append("gcc/bin").toOSString();
        Map<String, String> env = environment(project);
        assertEquals("-mcpu=cortex-m3 -mthumb", env.get("PROC_FLAGS"));
        // Only the Cortex-M3 link flags carry -mfix-cortex-m3-ldrd, whereas the M0 test below gets
        // the same flags for compiling and linking.
        assertEquals("-mcpu=cortex-m3 -mthumb -mfix-cortex-m3-ldrd", env.get("PROC_LINK_FLAGS"));
        assertEquals("PSoC5", env.get("GEN_ARCH"));
        assertEquals("cm3gcc.ld", env.get("LINKER_FILE"));
        assertEquals(gccPath, env.get("CROSS_GCC_PATH"));
        // The prefix given to the import was arm-none-eabi-, and the variable holds it without the
        // trailing dash.
        assertEquals("arm-none-eabi", env.get("CROSS_GCC_PREFIX"));
        assertEquals("5.4.1", env.get("CROSS_GCC_VERSION"));
        assertEquals("Export", env.get("EXPORT_FOLDER_PATH"));
        assertEquals("..", env.get("POSTBUILD_HEXFILE_PATH"));
        // The export's tool chain name "ARM GCC Generic" appears with underscores for spaces,
        // matching the library folder below.
        assertEquals("ARM_GCC_Generic", env.get("TOOL_NAME"));
        // The GCC folder is appended at the end of PATH, after a path separator.
        assertTrue(env.get("PATH").endsWith(File.pathSeparator + gccPath), env.get("PATH"));

        // Option ids carry the configuration name in lower case, so Debug gives
        // ...incpaths.debug.ext.
        for (IConfiguration cfg : managed(project).getConfigurations()) {
            String kind = cfg.getName().toLowerCase();
            // The linked Shared folder becomes a quoted workspace_loc include path for both the C
            // compiler and the assembler.
            List<String> include = List.of("\"${workspace_loc:/${ProjName}/Shared}\"");
            assertEquals(include, values(cfg, "cdt.managedbuild.tool.gnu.cross.c.compiler",
                    "com.caltemex.psoccreatorimport.gnu.compiler.option.incpaths." + kind + ".ext"));
            assertEquals(include, values(cfg, "cdt.managedbuild.tool.gnu.cross.assembler",
                    "com.caltemex.psoccreatorimport.gnu.asm.option.incpaths." + kind + ".ext"));
            assertEquals(List.of("../Export/ARM_GCC_Generic/CyComponentLibrary.a", "../Export/ARM_GCC_Generic/Design01.a"),
                    values(cfg, "cdt.managedbuild.tool.gnu.cross.c.linker",
                            "com.caltemex.psoccreatorimport.linker.option.userobjs." + kind + ".ext"));
        }
        assertTrue(project.getFolder("Shared").isLinked());
    }

    @Test
    void cortexM0InTheGeneratedSourceLayout() throws Exception {
        Map<String, String> env = environment(TestEclipse.imported("EnvM0", "Design02.cydsn"));
        assertEquals("-mcpu=cortex-m0 -mthumb", env.get("PROC_FLAGS"));
        assertEquals("-mcpu=cortex-m0 -mthumb", env.get("PROC_LINK_FLAGS"));
        assertEquals("PSoC4", env.get("GEN_ARCH"));
        assertEquals("cm0gcc.ld", env.get("LINKER_FILE"));
        assertEquals("Generated_Source/PSoC4", env.get("EXPORT_FOLDER_PATH"));
        // In the Generated_Source layout the export folder is two levels deep, so the hex file
        // path climbs two levels instead of one.
        assertEquals(".." + File.separator + "..", env.get("POSTBUILD_HEXFILE_PATH"));
    }

    @Test
    void anUnknownProcessorSetsNoVariables() throws Exception {
        IProject project = TestEclipse.imported("EnvM4", "Design01.cydsn");
        java.nio.file.Path xml = project.getLocation().append("Export/PSoCCreatorExportIDE.xml").toFile().toPath();
        // Every CortexM3 becomes CortexM4, a processor with no mapping. After the refresh, the
        // processor-derived variables are absent rather than empty.
        java.nio.file.Files.writeString(xml, java.nio.file.Files.readString(xml).replace("CortexM3", "CortexM4"));
        project.refreshLocal(org.eclipse.core.resources.IResource.DEPTH_INFINITE, null);
        cdt.standin.Host.pump(200);
        Map<String, String> env = environment(project);
        assertNull(env.get("PROC_FLAGS"));
        assertNull(env.get("LINKER_FILE"));
    }

    @Test
    void exportEntriesFollowTheBuilderAndKnownLibrariesMoveToTheEnd() throws Exception {
        IProject project = TestEclipse.imported("EnvLibs", "Design01.cydsn");
        for (IConfiguration cfg : managed(project).getConfigurations()) {
            ITool linker = cfg.getToolChain().getToolsBySuperClassId("cdt.managedbuild.tool.gnu.cross.c.linker")[0];
            String id = "com.caltemex.psoccreatorimport.linker.option.userobjs." + cfg.getName().toLowerCase();
            // Seeds each user-objects option with entries that name the export folder, a second
            // copy of the design library and a plain user object, to see how the supplier rewrites
            // them.
            linker.createOption(linker.getOptionById(id), id + ".ext", id, false).setValue(new String[] {
                    "\"${EXPORT_FOLDER_PATH}/Old.a\"", "\"../${EXPORT_FOLDER_PATH}/Older.a\"", "lib/Design01.a", "user.o" });
        }
        environment(project);
        IConfiguration[] cfgs = managed(project).getConfigurations();
        // Debug uses the external builder, where a bare ${EXPORT_FOLDER_PATH} entry gains ../ and
        // an already prefixed one is kept. lib/Design01.a is dropped, and both known libraries go
        // last with their export paths, after user.o.
        assertEquals(List.of("\"../${EXPORT_FOLDER_PATH}/Old.a\"", "\"../${EXPORT_FOLDER_PATH}/Older.a\"", "user.o",
                "../Export/ARM_GCC_Generic/CyComponentLibrary.a", "../Export/ARM_GCC_Generic/Design01.a"),
                values(cfgs[0], "cdt.managedbuild.tool.gnu.cross.c.linker",
                        "com.caltemex.psoccreatorimport.linker.option.userobjs.debug.ext"), "external builder");
        // Release uses the internal builder, where the ${EXPORT_FOLDER_PATH} entries lose their
        // ../ prefix. The libraries are handled the same way as in Debug.
        assertEquals(List.of("\"${EXPORT_FOLDER_PATH}/Old.a\"", "\"${EXPORT_FOLDER_PATH}/Older.a\"", "user.o",
                "../Export/ARM_GCC_Generic/CyComponentLibrary.a", "../Export/ARM_GCC_Generic/Design01.a"),
                values(cfgs[1], "cdt.managedbuild.tool.gnu.cross.c.linker",
                        "com.caltemex.psoccreatorimport.linker.option.userobjs.release.ext"), "internal builder");
    }
}
