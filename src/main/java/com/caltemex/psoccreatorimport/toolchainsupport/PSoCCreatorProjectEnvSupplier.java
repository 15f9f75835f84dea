/*
 * Supplies build environment variables for a managed CDT project, such as compiler flags, linker
 * script, cross-GCC prefix/path/version, export and hex-file paths and tool name. Three fixed
 * tables of eleven variables each are built once, one per target core (Cortex-M0, M0+, M3), and
 * the project's toolchain options and XML data fill in their per-project entries. Each query calls
 * setVarTable, which rebuilds the entries only when the project's XML data object changes and then
 * points m_vars at the table matching the device processor. A rebuild also writes include paths,
 * linked folders and linker input objects back into the project's tool options.
 */
package com.caltemex.psoccreatorimport.toolchainsupport;

import com.caltemex.psoccreatorimport.PSoCCreatorImportPlugin;
import com.caltemex.psoccreatorimport.PSoCCreatorImportUtils;
import com.caltemex.psoccreatorimport.xml.PSoCCreatorXMLFileData;
import com.caltemex.psoccreatorimport.xml.PSoCCreatorXMLFileDataProvider;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.envvar.IBuildEnvironmentVariable;
import org.eclipse.cdt.managedbuilder.envvar.IEnvironmentVariableProvider;
import org.eclipse.cdt.managedbuilder.envvar.IProjectEnvironmentVariableSupplier;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;

/**
 * Implements CDT's project environment supplier: getVariable and getVariables both go through
 * setVarTable, so the tables are refreshed before any value is read.
 */
public class PSoCCreatorProjectEnvSupplier implements
		IProjectEnvironmentVariableSupplier {

	/**
	 * Active table returned to callers; it aliases one of the three tables below, or is a fresh
	 * array of nulls when the processor is not recognised.
	 */
	private PSoCCreatorImportBuildEnvVariable[] m_vars = null;
	/**
	 * Per-core tables, all indexed by the IDX_ constants; CheckCreate updates all three together,
	 * so switching the active table never exposes stale per-project values.
	 */
	private PSoCCreatorImportBuildEnvVariable[] m_PSoC4vars = null;
	private PSoCCreatorImportBuildEnvVariable[] m_PSoC4Plusvars = null;
	private PSoCCreatorImportBuildEnvVariable[] m_PSoC5vars = null;

	private final static String PSOC_ENV_VAR_PROC_FLAGS = "PROC_FLAGS";
	private final static String PSOC_ENV_VAR_PROC_LINK_FLAGS = "PROC_LINK_FLAGS";
	private final static String PSOC_ENV_VAR_GEN_ARCH_FLAG = "GEN_ARCH";
	private final static String PSOC_ENV_VAR_LINKER_FILE = "LINKER_FILE";
	private final static String PSOC_ENV_VAR_CROSS_GCC_PATH = "CROSS_GCC_PATH";
	private final static String PSOC_ENV_VAR_CROSS_GCC_PREFIX = "CROSS_GCC_PREFIX";
	private final static String PSOC_ENV_VAR_EXPORT_PATH = "EXPORT_FOLDER_PATH";
	private final static String PSOC_ENV_VAR_POSTBUILD_HEXFILE_PATH = "POSTBUILD_HEXFILE_PATH";
	private final static String PSOC_ENV_VAR_TOOL_NAME = "TOOL_NAME";
	private final static String PSOC_ENV_VAR_CROSS_GCC_VERSION = "CROSS_GCC_VERSION";
	private final static String PSOC_ENV_VAR_PATH = "PATH";

	private final static int IDX_PROC_FLAGS = 0;
	private final static int IDX_LINK_FLAGS = 1;
	private final static int IDX_GEN_ARCH_FLAG = 2;
	private final static int IDX_LINKER_FILE = 3;
	private final static int IDX_GCC_PATH = 4;
	private final static int IDX_GCC_PREFIX = 5;
	private final static int IDX_EXPORT_PATH = 6;
	private final static int IDX_HEXFILE_PATH = 7;
	private final static int IDX_TOOL_NAME = 8;
	private final static int IDX_GCC_VERSION = 9;
	private final static int IDX_PATH = 10;
	/**
	 * Highest valid index, not a count: tables are allocated with IDX_MAX+1 = 11 slots, one per
	 * variable name above.
	 */
	private final static int IDX_MAX = 10;
	
	/**
	 * Compared by identity in setVarTable; a different data object, even with equal content,
	 * triggers a rebuild.
	 */
	private PSoCCreatorXMLFileData m_lastData = null;
	
	public PSoCCreatorProjectEnvSupplier() {
		// With a null project only the default tables are built, and m_vars starts as the
		// Cortex-M3 table until setVarTable selects by processor.
		CheckCreate(null, null);
	}
	
	public IBuildEnvironmentVariable getVariable(String variableName,
			IManagedProject project,
			IEnvironmentVariableProvider provider) {
		IBuildEnvironmentVariable ret = null;
		// Refreshes the tables first, so the lookup always reads the table for the project's
		// current processor.
		setVarTable(project);
		
		// Names match case-insensitively; an unknown name leaves ret null, and a known name also
		// gives null when m_vars is the empty table for an unrecognised processor.
		if (variableName.equalsIgnoreCase(PSOC_ENV_VAR_PROC_FLAGS)) {
			ret = m_vars[IDX_PROC_FLAGS];
		} else if (variableName.equalsIgnoreCase(PSOC_ENV_VAR_PROC_LINK_FLAGS)) {
			ret = m_vars[IDX_LINK_FLAGS];
		} else if (variableName.equalsIgnoreCase(PSOC_ENV_VAR_GEN_ARCH_FLAG)) {
			ret = m_vars[IDX_GEN_ARCH_FLAG];
		} else if (variableName.equalsIgnoreCase(PSOC_ENV_VAR_LINKER_FILE)) {
			ret = m_vars[IDX_LINKER_FILE];
		} else if (variableName.equalsIgnoreCase(PSOC_ENV_VAR_CROSS_GCC_PATH)) {
			ret = m_vars[IDX_GCC_PATH];
		} else if (variableName.equalsIgnoreCase(PSOC_ENV_VAR_CROSS_GCC_PREFIX)) {
			ret = m_vars[IDX_GCC_PREFIX];
		} else if (variableName.equalsIgnoreCase(PSOC_ENV_VAR_EXPORT_PATH)) {
			ret = m_vars[IDX_EXPORT_PATH];
		} else if (variableName.equalsIgnoreCase(PSOC_ENV_VAR_POSTBUILD_HEXFILE_PATH)) {
			ret = m_vars[IDX_HEXFILE_PATH];
		} else if (variableName.equalsIgnoreCase(PSOC_ENV_VAR_TOOL_NAME)) {
			ret = m_vars[IDX_TOOL_NAME];
		} else if (variableName.equalsIgnoreCase(PSOC_ENV_VAR_CROSS_GCC_VERSION)) {
			ret = m_vars[IDX_GCC_VERSION];
		} else if (variableName.equalsIgnoreCase(PSOC_ENV_VAR_PATH)) {
			ret = m_vars[IDX_PATH];
		}

		return ret;
	}

	public IBuildEnvironmentVariable[] getVariables(
			IManagedProject project,
			IEnvironmentVariableProvider provider) {

		// Returns the live table itself, so callers see null slots when no processor matched.
		return setVarTable(project);
	}

	/**
	 * The data argument is not read here; the XML data is fetched again from the provider inside
	 * the configuration loop.
	 */
	private void CheckCreate(IManagedProject project, PSoCCreatorXMLFileData data) {
		
		String prefix = "";
		String path = "";
		String version = "";

		// The prefix property's trailing dash is dropped, e.g. "abc-" becomes "abc", so it can be
		// compared with a directory name below.
		String gnuDir = PSoCCreatorImportPlugin.getPropertyValue(PSoCCreatorImportPlugin.PSOC_CREATOR_IMPORT_ARM_PREFIX_PROPERTY_NAME);
		if ((gnuDir != null) && (gnuDir.endsWith("-"))) {
			gnuDir = gnuDir.substring(0, gnuDir.length() - 1);
		}

		// Tables are created only on the first call; later calls replace individual entries, never
		// whole tables.
		if (m_vars == null) {
			// Default table for the Cortex-M0 target; compiler and link flags are identical here,
			// unlike the M3 table which adds an extra link flag.
			m_PSoC4vars = new PSoCCreatorImportBuildEnvVariable[IDX_MAX+1];
			String psoc4ProcFlags = "-mcpu=cortex-m0 -mthumb";
			m_PSoC4vars[IDX_PROC_FLAGS] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_PROC_FLAGS, psoc4ProcFlags));
			m_PSoC4vars[IDX_LINK_FLAGS] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_PROC_LINK_FLAGS, psoc4ProcFlags));
			m_PSoC4vars[IDX_GEN_ARCH_FLAG] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_GEN_ARCH_FLAG, "PSoC4"));
			m_PSoC4vars[IDX_LINKER_FILE] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_LINKER_FILE, "cm0gcc.ld"));
			m_PSoC4vars[IDX_GCC_PREFIX] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_CROSS_GCC_PREFIX, gnuDir));
			m_PSoC4vars[IDX_GCC_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_CROSS_GCC_PATH, ""));
			m_PSoC4vars[IDX_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_PATH, ""));
			m_PSoC4vars[IDX_GCC_VERSION] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_CROSS_GCC_VERSION, ""));
			m_PSoC4vars[IDX_EXPORT_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_EXPORT_PATH, ""));
			m_PSoC4vars[IDX_HEXFILE_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_POSTBUILD_HEXFILE_PATH, ""));
			m_PSoC4vars[IDX_TOOL_NAME] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_TOOL_NAME, ""));

			m_PSoC4Plusvars = new PSoCCreatorImportBuildEnvVariable[IDX_MAX+1];
			String psoc4PlusProcFlags = "-mcpu=cortex-m0plus -mthumb";
			m_PSoC4Plusvars[IDX_PROC_FLAGS] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_PROC_FLAGS, psoc4PlusProcFlags));
			m_PSoC4Plusvars[IDX_LINK_FLAGS] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_PROC_LINK_FLAGS, psoc4PlusProcFlags));
			m_PSoC4Plusvars[IDX_GEN_ARCH_FLAG] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_GEN_ARCH_FLAG, "PSoC4"));
			m_PSoC4Plusvars[IDX_LINKER_FILE] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_LINKER_FILE, "cm0plusgcc.ld"));
			m_PSoC4Plusvars[IDX_GCC_PREFIX] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_CROSS_GCC_PREFIX, gnuDir));
			m_PSoC4Plusvars[IDX_GCC_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_CROSS_GCC_PATH, ""));
			m_PSoC4Plusvars[IDX_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_PATH, ""));
			m_PSoC4Plusvars[IDX_GCC_VERSION] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_CROSS_GCC_VERSION, ""));
			m_PSoC4Plusvars[IDX_EXPORT_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_EXPORT_PATH, ""));
			m_PSoC4Plusvars[IDX_HEXFILE_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_POSTBUILD_HEXFILE_PATH, ""));
			m_PSoC4Plusvars[IDX_TOOL_NAME] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_TOOL_NAME, ""));

			m_PSoC5vars = new PSoCCreatorImportBuildEnvVariable[IDX_MAX+1];
			String psoc5ProcFlags = "-mcpu=cortex-m3 -mthumb";
			m_PSoC5vars[IDX_PROC_FLAGS] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_PROC_FLAGS, psoc5ProcFlags));
			String modLinkflags = psoc5ProcFlags + " -mfix-cortex-m3-ldrd";
			m_PSoC5vars[IDX_LINK_FLAGS] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_PROC_LINK_FLAGS, modLinkflags));
			m_PSoC5vars[IDX_GEN_ARCH_FLAG] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_GEN_ARCH_FLAG, "PSoC5"));
			m_PSoC5vars[IDX_LINKER_FILE] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_LINKER_FILE, "cm3gcc.ld"));
			m_PSoC5vars[IDX_GCC_PREFIX] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_CROSS_GCC_PREFIX, gnuDir));
			m_PSoC5vars[IDX_GCC_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_CROSS_GCC_PATH, ""));
			m_PSoC5vars[IDX_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_PATH, ""));
			m_PSoC5vars[IDX_GCC_VERSION] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_CROSS_GCC_VERSION, ""));
			m_PSoC5vars[IDX_EXPORT_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_EXPORT_PATH, ""));
			m_PSoC5vars[IDX_HEXFILE_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_POSTBUILD_HEXFILE_PATH, ""));
			m_PSoC5vars[IDX_TOOL_NAME] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_TOOL_NAME, ""));

			// Cortex-M3 is the default active table until a processor is known.
			m_vars = m_PSoC5vars;
		}

		// Without a project only the defaults exist; everything below fills per-project values.
		if (project != null) {

			IConfiguration[] configs = project.getConfigurations();
			// All configurations write into the same shared tables, so the values left after the
			// loop are those of the last configuration processed.
			for (IConfiguration cfg : configs) {
				IToolChain toolChain = cfg.getToolChain();

				//
				// prefix
				//
				IOption prefixOption = toolChain.getOptionBySuperClassId(PSoCCreatorImportUtils.PSoCCreatorCrossGCCArmPrefix);
				// A failing option read falls back to an empty prefix, which later leaves the
				// table's existing prefix entry in place.
				try {
					prefix = prefixOption.getStringValue();
				} catch (BuildException err) {
					prefix = "";
				}

				//
				// path
				//
				IOption pathOption = toolChain.getOptionBySuperClassId(PSoCCreatorImportUtils.PSoCCreatorCrossGCCArmPath);
				try {
					path = pathOption.getStringValue();
				} catch (BuildException err) {
					path = "";
				}

				//
				// determine version, using the GCC version in the toolchain's libs
				//
				if (!path.isEmpty() && gnuDir != null && !gnuDir.isEmpty()) {
					IPath p = new Path(path);
					// strip off 'bin'
					p = p.removeLastSegments(1);
					// Handles layouts where the bin folder sits under a directory named after the
					// prefix, so both layouts reach the same lib folder.
					if (p.lastSegment().equalsIgnoreCase(gnuDir))
					{
						p = p.removeLastSegments(1);
					}
					// append lib\gcc\<gnu dir name>
					p = p.append("lib").append("gcc").append(gnuDir);
					File libDir = new File(p.toOSString());
					if (libDir.exists() && libDir.isDirectory()) {
						Pattern pattern = Pattern.compile("[0-9]*.[0-9]*.[0-9]*");
						version = "";
						// The first name that matches wins; File.listFiles gives no guaranteed
						// order, so with several version folders the chosen one is not fixed.
						for (File d : libDir.listFiles()) {
							if (pattern.matcher(d.getName()).matches()) {
								version = d.getName();
								break;
							}
						}
					}
				}


				// Only a non-empty prefix overrides the default from the plugin property; its
				// trailing dash is trimmed the same way as gnuDir.
				if (prefix != null && !prefix.isEmpty()) {
					if (prefix != null && prefix.endsWith("-")) {
						prefix = prefix.substring(0, prefix.length() - 1);
					}

					m_PSoC4vars[IDX_GCC_PREFIX] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_CROSS_GCC_PREFIX, prefix));
					m_PSoC4Plusvars[IDX_GCC_PREFIX] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_CROSS_GCC_PREFIX, prefix));
					m_PSoC5vars[IDX_GCC_PREFIX] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_CROSS_GCC_PREFIX, prefix));
				}

				// The toolchain path is used both as CROSS_GCC_PATH and as the PATH variable, so
				// build commands resolve the cross tools from it.
				if (path != null && !path.isEmpty()) {
					m_PSoC4vars[IDX_GCC_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_CROSS_GCC_PATH, path));
					m_PSoC4Plusvars[IDX_GCC_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_CROSS_GCC_PATH, path));
					m_PSoC5vars[IDX_GCC_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_CROSS_GCC_PATH, path));
					
					m_PSoC4vars[IDX_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_PATH, path));
					m_PSoC4Plusvars[IDX_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_PATH, path));
					m_PSoC5vars[IDX_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_PATH, path));
				}

				if (version != null && !version.isEmpty()) {
					m_PSoC4vars[IDX_GCC_VERSION] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_CROSS_GCC_VERSION, version));
					m_PSoC4Plusvars[IDX_GCC_VERSION] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_CROSS_GCC_VERSION, version));
					m_PSoC5vars[IDX_GCC_VERSION] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_CROSS_GCC_VERSION, version));
				}
				
				// EXPORT PATH
				IPath prjFolder = project.getOwner().getLocation();
				String cm0xport = "";
				String cm0plusxport = "";
				String cm3xport = "";
				String hexFile = "";
				// Two export layouts: the export-folder format shares one export dir and keeps the
				// hex file one level up, while the other layout appends each table's GEN_ARCH
				// value to the generated-source dir, which adds a directory level and so needs
				// "../.." for the hex file.
				if (PSoCCreatorImportUtils.IsExportFolderExportFormat(prjFolder)) {
					cm0xport = cm0plusxport = cm3xport = PSoCCreatorImportUtils.PSoCCreatorExportDir;
					hexFile = "..";
				} else {
					IPath rootPath = new Path(PSoCCreatorImportUtils.PSoCCreatorGeneratedSourceDir);
					cm0xport = rootPath.addTrailingSeparator().append(m_PSoC4vars[IDX_GEN_ARCH_FLAG].getValue()).toString();
					cm0plusxport = rootPath.addTrailingSeparator().append(m_PSoC4Plusvars[IDX_GEN_ARCH_FLAG].getValue()).toString();
					cm3xport = rootPath.addTrailingSeparator().append(m_PSoC5vars[IDX_GEN_ARCH_FLAG].getValue()).toString();
					hexFile = ".." + File.separator + "..";
				}

				m_PSoC4vars[IDX_EXPORT_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_EXPORT_PATH, cm0xport));
				m_PSoC4Plusvars[IDX_EXPORT_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_EXPORT_PATH, cm0plusxport));
				m_PSoC5vars[IDX_EXPORT_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_EXPORT_PATH, cm3xport));

				// hexfile path
				m_PSoC4vars[IDX_HEXFILE_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_POSTBUILD_HEXFILE_PATH, hexFile));
				m_PSoC4Plusvars[IDX_HEXFILE_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_POSTBUILD_HEXFILE_PATH, hexFile));
				m_PSoC5vars[IDX_HEXFILE_PATH] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_POSTBUILD_HEXFILE_PATH, hexFile));
				
				// tool name
				PSoCCreatorXMLFileData fileData = PSoCCreatorXMLFileDataProvider.getDataProvider().getData(project.getOwner().getProject());
				// Without export data there is no tool name, nor tool options to write.
				if (fileData == null) {
					// Returning here ends the whole method, so remaining configurations and the
					// option updates below are skipped when the project has no XML data.
					return;
				}
				String toolNameStr = fileData.getSelectedToolchainName();
				// Spaces become underscores, e.g. "Tool A" gives "Tool_A"; the same string is
				// later used as a folder name in the library-order path.
				toolNameStr = toolNameStr.replaceAll(" ", "_");
				if ((toolNameStr != null) && (!toolNameStr.isEmpty())) {
					m_PSoC4vars[IDX_TOOL_NAME] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_TOOL_NAME, toolNameStr));
					m_PSoC4Plusvars[IDX_TOOL_NAME] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_TOOL_NAME, toolNameStr));
					m_PSoC5vars[IDX_TOOL_NAME] = (new PSoCCreatorImportBuildEnvVariable(PSOC_ENV_VAR_TOOL_NAME, toolNameStr));
				}

				//
				// Set include paths and linker objects from the project data into the project-specific <debug|release> options
				//
				
				// Compile includes
				ITool[] cTools = toolChain.getToolsBySuperClassId("cdt.managedbuild.tool.gnu.cross.c.compiler");
				
				// Only the first tool derived from the GNU cross C compiler is updated; the option
				// is looked up as its debug or release variant and its project-specific copy
				// receives the paths.
				if (cTools.length > 0) {
					String optId = "com.caltemex.psoccreatorimport.gnu.compiler.option.incpaths";
					ITool toolChainCompiler = cTools[0];
					IOption opt = getParentOption(toolChainCompiler, optId);
					IOption projectSpecificOption = createProjectOption(toolChainCompiler, opt);
					// Include flags come from the XML data's "compiler" options and are merged
					// with the parent option's existing values.
					addIncludePaths(toolChainCompiler, opt, projectSpecificOption, fileData.getToolOptions("compiler"), prjFolder.toString(), project);					
				}
				
				// Assemble includes
				ITool[] asmTools = toolChain.getToolsBySuperClassId("cdt.managedbuild.tool.gnu.cross.assembler");
				
				if (asmTools.length > 0) {
					String optId = "com.caltemex.psoccreatorimport.gnu.asm.option.incpaths";
					ITool toolChainAssembler = asmTools[0];
					IOption opt = getParentOption(toolChainAssembler, optId);
					IOption projectSpecificOption = createProjectOption(toolChainAssembler, opt);
					// Same merge as for the compiler, using the XML data's "assembler" options and
					// the assembler's include option.
					addIncludePaths(toolChainAssembler, opt, projectSpecificOption, fileData.getToolOptions("assembler"), prjFolder.toString(), project);
				}
				
				// Linker
				ITool[] linkerTools = toolChain.getToolsBySuperClassId("cdt.managedbuild.tool.gnu.cross.c.linker");
				
				if (linkerTools.length > 0) {
					ITool linker = linkerTools[0];
					IOption opt = getParentOption(linker, "com.caltemex.psoccreatorimport.linker.option.userobjs");
					final IOption projectSpecificOption = createProjectOption(linker, opt);
					List<String> libraryList = new ArrayList<String>();
					List<String> psocLibraryFiles = new ArrayList<String>();
					// Library-order file lives at <project>/<export dir>/<tool name>/<order file>;
					// its entries are read into libraryList in file order.
					IPath libraryOrderPath = prjFolder.append(PSoCCreatorImportUtils.PSoCCreatorExportDir).append(toolNameStr).append(PSoCCreatorImportUtils.PSoCCreatorLibraryOrderFileName);
					PSoCCreatorImportLibraryFileReader.read(libraryOrderPath.toString(), libraryList);
					
					String separator = "/";
					String currentDir = "./"; 
					
					// Normalises each entry: backslashes become slashes, and a "./" start gains a
					// dot, e.g. ".\lib\x.a" becomes "./lib/x.a" and then "../lib/x.a".
					for(String psocLibFile: libraryList) {

						psocLibFile = psocLibFile.replace("\\", separator);
						if(psocLibFile.startsWith(currentDir)) {
							psocLibFile = "." + psocLibFile;
						}
						psocLibraryFiles.add(psocLibFile);
					}
					
					// The builder type decides whether export entries need a leading "../", so the
					// same option can be rewritten both ways.
					final boolean useInternalBuilder = toolChain.getBuilder().isInternalBuilder();
					boolean optChanged = false;
					List<String> strValue = new ArrayList<String>();
					int nNumOrgInputs = 0;
					
					try {
						final String[] inputs = projectSpecificOption.getBasicStringListValue();
						// Original count lets a size change alone trigger a write even when no
						// entry was flagged as changed.
						nNumOrgInputs = inputs.length;
						final Hashtable<String, String> dup = new Hashtable<String, String>();
						
						// Each existing entry is keyed by its file name, e.g. "\"../${X}/lib.a\""
						// gives key "lib.a" after cutting at the last '/' and stripping the
						// closing quote or "}\"".
						for (String input : inputs) {
							int index = input.lastIndexOf('/');
							String newInput = input;
							// A '/' at position 0 or none at all keeps the whole entry as the key.
							if (index > 0) {
								newInput = input.substring(index + 1);
							}
							if (newInput.endsWith("}\"")) {
								newInput = newInput.substring(0, newInput.length() -2);
							} else if (newInput.endsWith("\"")) {
								newInput = newInput.substring(0, newInput.length() - 1);
							}
								
							dup.put(newInput, input);
							// For the external builder a quoted "${EXPORT..." entry gains "../"
							// after its opening quote; the internal builder gets the reverse
							// rewrite, so entries always match the current builder.
							if(!useInternalBuilder) {
								if(input.startsWith("\"${EXPORT")) {
									input = "\"../" + input.substring(1);
									optChanged = true;
									input = new Path(input).toPortableString();
								}
							} else {
								// With the internal builder, drop the leading ../ from export entries
								if(input.startsWith("\"../${EXPORT")) {
									// Removes the four characters "\"../" and restores the opening
									// quote.
									input = "\"" + input.substring(4);
									optChanged = true;
								}
							}
							// Second put overwrites the first, so the key maps to the rewritten
							// form that is actually stored in strValue.
							dup.put(newInput, input);
							strValue.add(input);
						}
						
						// Entries already starting with "../Export" are left as they are; for the
						// external builder any other library path gets "../" prepended, e.g.
						// "lib/x.a" becomes "../lib/x.a".
						IPath exportPath = new Path("..").append("Export");
						String libraryPath = exportPath.toPortableString();
						
						for (final String psocLib : psocLibraryFiles) {
							String libPath = psocLib;
							if(!useInternalBuilder) {
								if(!psocLib.startsWith(libraryPath)) {
									IPath relPath = new Path("..").append(psocLib);
									libPath = relPath.toPortableString();
								}
							}

							// Matching is by file name only: a new name is appended, while a known
							// name with a different path has its old entry removed and the new
							// path appended at the end.
							String libName = new Path(psocLib).lastSegment();
							if (!dup.containsKey(libName)) {
								strValue.add(libPath);
								optChanged = true;
							} else {
								final String currObj = dup.get(libName);
								if(!currObj.equals(libPath)) {
									if(strValue.contains(currObj)) {
										strValue.remove(currObj);
									}
									strValue.add(libPath);									
									optChanged = true;
								}
							}
						}
						
					} catch (final BuildException e) {
						// If the option cannot be read, nothing is flagged as changed.
						optChanged = false;
					}
					
					try {
						
						int nInputs = strValue.size();
						// If an option is changed or there is a change in number of libraries:
						if(optChanged || (nInputs != nNumOrgInputs)) {
					
							final String output[] = new String[nInputs];
							int index = 0;
							for (final String value : strValue) {
								output[index++] = value;
							}
							// Value type is set to a string list before the array is stored in the
							// option.
							projectSpecificOption.setValueType(IOption.STRING_LIST);
							projectSpecificOption.setValue(output);
							
						}
					} catch (final BuildException e) {
						
					}	
				}
			}

		}
		
	}
	
	/**
	 * Looks for the option id with ".debug" appended first, then ".release"; returns null if the
	 * tool has neither.
	 */
	private IOption getParentOption(final ITool tool, final String optionTypeId) {
		IOption actual = tool.getOptionById(optionTypeId + ".debug");
		if (actual == null) {
			actual = tool.getOptionById(optionTypeId + ".release");
		}
		
		return actual;
	}
	
	// Returns the project-specific .ext option, creating it from the parent option if missing
	private IOption createProjectOption(
			ITool tool, IOption parentOpt) {
		
		// The project copy is the parent id plus ".ext", e.g. "a.opt.debug" gives
		// "a.opt.debug.ext"; an id already ending in ".ext" is used as is, and an existing option
		// is reused rather than created again.
		final String id = parentOpt.getId();
		String ext_id = id;
		if (!ext_id.endsWith(".ext")) {
			// The id of the new extended option ends with .ext
			ext_id += ".ext";
		}
		
		IOption prjOption = tool.getOptionById(ext_id);
		if (prjOption == null) {
			prjOption = tool.createOption(parentOpt, ext_id, id, false);
		}
		
		return prjOption;
	}

	// Adds include paths to <debug|release> project-specific compiler or assembler option
	private void addIncludePaths(
			ITool tool,
			IOption parentOpt,
			IOption projectSpecificOption,
			String commandOptions,
			String projLoc, 
			IManagedProject project) {

		List<String> incs = new ArrayList<String>();		
		String options = commandOptions;
		// Joins "-I dir" into "-Idir" so the split on spaces keeps flag and directory together,
		// e.g. "-I inc -Isrc" gives "-Iinc" and "-Isrc".
		options = options.replaceAll("-I ", "-I");
		options = options.replaceAll("-i ", "-i");
		String[] splitOptions = options.split(" ");
		
		for(String include: splitOptions) {
			String lowerInclude = include.toLowerCase();

			// Flags are matched case-insensitively; "-I." and any path containing the
			// generated-source dir are skipped, and the two flag characters are removed.
			if(lowerInclude.startsWith("-i") && !(lowerInclude.equals("-i."))) {
				if(!include.contains(PSoCCreatorImportUtils.PSoCCreatorGeneratedSourceDir)) {
					include = include.substring(2);
					if((include != null) && !include.isEmpty()) {
						incs.add(include);
					}
				}
			}
		}
		
		List<String> incList = new ArrayList<String>();
		List<String> oldIncList = new ArrayList<String>();
		List<String> oldProjNeutralIncList = new ArrayList<String>();
		// All three lists start from the parent option's values: incList is used for duplicate
		// checks, oldIncList to detect new entries, and oldProjNeutralIncList becomes the written
		// value.
		try {
			String[] oldIncs = parentOpt.getBasicStringListValue();		
			
			for (String oldInc : oldIncs) {
					incList.add(oldInc);
					oldIncList.add(oldInc);
					oldProjNeutralIncList.add(oldInc);				
			}
		} catch (BuildException err) {
			
		}
		
		int nInputs = incs.size();
		boolean optChanged = false;
		if (nInputs > 0) {
			// A new directory is stored portably in incList, and its last segment goes into the
			// written value as a workspace-relative entry, e.g. "../gen/Inc" gives
			// "\"${workspace_loc:/${ProjName}/Inc}\"".
			for (String newInc : incs) {
				newInc = newInc.replace('\\', '/');
				// The duplicate check uses the slash-normalised path, so "a\\b" and "a/b" count as
				// the same entry.
				if (!incList.contains(newInc)) {
					incList.add(new Path(newInc).toPortableString());
					
					IPath includePath = new Path(newInc);
				    String linkedProjString = "\"${workspace_loc:/${ProjName}/";
				    
					String lastSeg = includePath.lastSegment();
					String qualifiedDir = linkedProjString + lastSeg + "}\"";
					oldProjNeutralIncList.add(qualifiedDir);
					
					optChanged = true;
					
				}
			}
			
			// Create linked folders under the project root mapped to the option entries if they don't exist
			if (optChanged) {
				try {
					IProject proj = (IProject) project.getOwner();
					IWorkspace workspace = ResourcesPlugin.getWorkspace();
					IFolder idstFolder = null;
					// For each new entry a folder named after its last segment is linked under the
					// project root, pointing at the include directory resolved against the project
					// location.
					for (String checkInc : incList) {
						if (!oldIncList.contains(checkInc)) {
							String lastSegPart = (new Path(checkInc)).lastSegment();
							// Drops a trailing "}" so a variable-style entry still yields a usable
							// folder name.
							if (lastSegPart.endsWith("}")) {
								lastSegPart = lastSegPart.substring(0, lastSegPart.length() - 1);
							}
							idstFolder = proj.getFolder(lastSegPart);
							IPath locationPath = proj.getLocation();
							IPath incPath = locationPath.append(checkInc); 
							URI incUri = URIUtil.toURI(incPath); 
							// The location is converted to a path-variable-relative form where
							// possible, so the link does not store an absolute path.
							URI resolved = proj.getPathVariableManager().convertToRelative(incUri, true, null);
							IPath relativePathToInc = URIUtil.toPath(resolved);
							// A link is created only when the workspace reports no error for that
							// location; REPLACE lets an existing folder of that name be relinked.
							if (!workspace.validateLinkLocation(idstFolder, relativePathToInc).matches(IStatus.ERROR)) {
								idstFolder.createLink(relativePathToInc, IResource.REPLACE, null);
							}

						}
					}
				} catch (CoreException e) {
				} catch (Exception e) {
				}
				
				// Runs even if linking failed, since link errors are caught above; the option
				// receives the parent values plus the new workspace-relative entries.
				try {
					// Now set the option with all of the path names
					String[] outputs = new String[oldProjNeutralIncList.size()];
					projectSpecificOption.setValue(oldProjNeutralIncList.toArray(outputs));
				} catch (BuildException err) {
					
				}
			}
			
		}
	}
	
	/**
	 * Rebuilds when the provider returns a different data object or none was cached; with no data
	 * at all both are null, so every call rebuilds.
	 */
	private PSoCCreatorImportBuildEnvVariable[] setVarTable(IManagedProject project) {
		IProject prj = (IProject) project.getOwner();
		// Get the device processor from the xml file for this project.
		PSoCCreatorXMLFileData currentData = PSoCCreatorXMLFileDataProvider.getDataProvider().getData(prj);
		//
		// If the data are not the same, update the table
		//
		if ((currentData != m_lastData) || (m_lastData == null)) {
			m_lastData = currentData;
			// Values are refreshed before the table is chosen, so the selected table already holds
			// the current per-project entries.
			CheckCreate(project, m_lastData);
			// Without XML data the processor stays empty, matches no core name, and selects the
			// all-null table.
			String deviceProcessor = "";
			
			if (currentData != null) {
				deviceProcessor = currentData.getDeviceProcessor();
			}
			
			// Names are compared case-insensitively against the three core names; any other
			// processor yields a new table of eleven nulls.
			if (deviceProcessor.equalsIgnoreCase(PSoCCreatorImportUtils.PSoCCreatorImportCortexM3Name)) {
				m_vars = m_PSoC5vars;
			} else if (deviceProcessor.equalsIgnoreCase(PSoCCreatorImportUtils.PSoCCreatorImportCortexM0Name)) {
				m_vars = m_PSoC4vars;
			} else if (deviceProcessor.equalsIgnoreCase(PSoCCreatorImportUtils.PSoCCreatorImportCortexM0PlusName)){
				m_vars = m_PSoC4Plusvars;
			} else {
				m_vars = new PSoCCreatorImportBuildEnvVariable[IDX_MAX+1];
			}
		}

		return m_vars;
	}
}
