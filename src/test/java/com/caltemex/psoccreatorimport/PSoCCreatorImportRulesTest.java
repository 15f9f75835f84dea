/*
 * Pins down the rules the import relies on: version parsing and ordering, and where an export's
 * IDE XML is found in its two layouts. It also covers how processor names map to architectures,
 * and what the XML reader extracts and reports. Each test works on its own copy of the sample
 * export, so rewriting the XML affects no other test.
 */
package com.caltemex.psoccreatorimport;

import static org.junit.jupiter.api.Assertions.*;

import com.caltemex.psoccreatorimport.xml.PSoCCreatorIDEXMLFileReader;
import com.caltemex.psoccreatorimport.xml.PSoCCreatorXMLFileData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules that the import rests on: versions, export layouts, processors and the reader. */
class PSoCCreatorImportRulesTest {
    @BeforeAll
    static void boot() throws Exception {
        TestEclipse.boot();
    }

    /**
     * The asserts expect only -1, 0 or 1, giving the order of a relative to b.
     */
    static int compare(String a, String b) {
        return new PSoCCreatorImportVersion(a).compare(new PSoCCreatorImportVersion(b));
    }

    @Test
    void versionsCompareMajorThenMinor() {
        assertEquals(0, compare("4.0", "4.0"));
        assertEquals(1, compare("3.1", "3.0"));
        assertEquals(-1, compare("2.9", "3.0"));
        // Parts compare as numbers, not text, so 4.2 is older than 10.0 even though "4" sorts
        // after "1".
        assertEquals(-1, compare("4.2", "10.0"));
        // Anything but exactly two dot-separated numbers, such as 3.0.1, "" or 4, yields -1.-1,
        // which compares below 0.0.
        assertEquals("-1.-1", new PSoCCreatorImportVersion("3.0.1").toString(), "a third part does not parse");
        assertEquals(-1, compare("", "0.0"));
        assertEquals("-1.-1", new PSoCCreatorImportVersion("4").toString(), "a version without a dot");
    }

    @Test
    void exportLayoutAndProcessorRules() throws Exception {
        Path sample = TestEclipse.export("Layouts");
        String m3 = sample.resolve("Design01.cydsn").toString();
        String m0 = sample.resolve("Design02.cydsn").toString();
        // Design01 keeps its export under Export, while Design02 has only Generated_Source.
        assertEquals(m3 + "/Export/PSoCCreatorExportIDE.xml", PSoCCreatorImportUtils.GetIDEXMLFilePath(m3));
        assertEquals(m0 + "/Generated_Source", PSoCCreatorImportUtils.GetIDEXMLFolderPath(m0));
        // Copying the XML into a new Export folder gives Design02 both layouts, and the folder
        // lookup then picks Export.
        Files.createDirectories(sample.resolve("Design02.cydsn/Export"));
        Files.copy(sample.resolve("Design02.cydsn/Generated_Source/PSoCCreatorExportIDE.xml"),
                sample.resolve("Design02.cydsn/Export/PSoCCreatorExportIDE.xml"));
        assertEquals(m0 + "/Export", PSoCCreatorImportUtils.GetIDEXMLFolderPath(m0), "the Export layout wins");
        // Design02 still counts as the generated-source layout with the Export copy present, while
        // Design01 does not.
        assertTrue(PSoCCreatorImportUtils.IsGenSrcExportFormat(IPath.fromOSString(m0)));
        assertFalse(PSoCCreatorImportUtils.IsGenSrcExportFormat(IPath.fromOSString(m3)));

        // Matching ignores case: M3 gives PSoC5, M0 and M0p give PSoC4, and any other processor
        // gives an empty string.
        assertEquals("PSoC5", PSoCCreatorImportUtils.getArchTypeFromProcType("cortexm3"));
        assertEquals("PSoC4", PSoCCreatorImportUtils.getArchTypeFromProcType("CortexM0"));
        assertEquals("PSoC4", PSoCCreatorImportUtils.getArchTypeFromProcType("CortexM0p"));
        assertEquals("", PSoCCreatorImportUtils.getArchTypeFromProcType("CortexM4"));
    }

    @Test
    void readerTakesTheSelectedToolchainAndReportsSchemaErrors() throws Exception {
        Path design = TestEclipse.export("Reader").resolve("Design01.cydsn");
        Path xml = design.resolve("Export/PSoCCreatorExportIDE.xml");
        List<String> errors = new ArrayList<String>();
        // parse appends schema problems to the caller's list instead of throwing. The same list is
        // reused below, so later calls are shown to add nothing until the schema is broken.
        PSoCCreatorXMLFileData data = new PSoCCreatorIDEXMLFileReader(new PSoCCreatorXMLFileData())
                .parse("Reader", design.toString(), xml.toString(), errors);
        assertEquals(List.of(), errors);
        assertEquals("CortexM3", data.getDeviceProcessor());
        assertEquals("ARM GCC Generic", data.getSelectedToolchainName());
        assertTrue(data.getToolOptions("compiler").startsWith("-mcpu=cortex-m3"), "the selected tool chain's options");
        // A tool that the selected chain gives no options for reads as an empty string.
        assertEquals("", data.getToolOptions("prebuild"));
        assertEquals("Generated_Source/PSoC5/cm3gcc.ld", data.getLinkerFile());
        assertEquals(List.of("Generated_Source/PSoC5/CyBootAsmGnu.s"), data.getAsmFiles());
        assertEquals("../Shared/shared.c", data.getLinkedFileResources().get(0).getLocation());

        new PSoCCreatorIDEXMLFileReader(new PSoCCreatorXMLFileData())
                .parse("Reader", design.toString(), design.resolve("missing.xml").toString(), errors);
        assertEquals(List.of(), errors, "a missing export is not read");

        // Escaped ampersands make the parser hand over each text in several chunks. The reader
        // joins them, so cm3&amp;gcc.ld reads back as cm3&gcc.ld.
        Files.writeString(xml, Files.readString(xml).replace("/PSoC5/cm3gcc.ld<", "/PSoC5/cm3&amp;gcc.ld<")
                .replace(">../Shared/shared.c<", ">../R&amp;D/shared.c<"));
        data = new PSoCCreatorIDEXMLFileReader(new PSoCCreatorXMLFileData()).parse("Reader", design.toString(), xml.toString(), errors);
        assertEquals("Generated_Source/PSoC5/cm3&gcc.ld", data.getLinkerFile(), "a text given in parts");
        assertEquals("../R&D/shared.c", data.getLinkedFileResources().get(0).getLocation());

        // An element that the schema does not allow inside Toolchains gives an error naming the
        // element and its line.
        Files.writeString(xml, Files.readString(xml).replace("<Toolchains>", "<Toolchains><Unknown/>"));
        new PSoCCreatorIDEXMLFileReader(new PSoCCreatorXMLFileData()).parse("Reader", design.toString(), xml.toString(), errors);
        assertTrue(errors.stream().anyMatch(e -> e.contains("Unknown") && e.contains("at line")), errors.toString());
    }
}
