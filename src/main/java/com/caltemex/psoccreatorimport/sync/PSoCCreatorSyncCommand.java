package com.caltemex.psoccreatorimport.sync;

import com.caltemex.psoccreatorimport.Messages;
import com.caltemex.psoccreatorimport.PSoCCreatorImportPlugin;
import com.caltemex.psoccreatorimport.PSoCCreatorImportUtils;
import com.caltemex.psoccreatorimport.xml.PSoCCreatorXMLFileData;
import com.caltemex.psoccreatorimport.xml.PSoCCreatorXMLFileDataProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.resources.FileInfoMatcherDescription;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceFilterDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.Display;

/**
 * class PSoCCreatorSyncCommand
 * 
 * Handles the steps needed to make sure the project
 * structure is correctly mirroring the structure
 * of the PSoC Creator project.
 * 
 *
 */
public class PSoCCreatorSyncCommand
{
	/**
	 * checkAndUpdateAssemblyFiles
	 * Renames the ".s" files in the designwide source file of
	 * a PSoC Creator project to ".S".
	 * 
	 * @param project IProject
	 */
	private static void checkAndUpdateAssemblyFiles(IProject project)
	{
		boolean allGood = true;
		String problemMsg = "";
		// The XML data can be null here, and archName is then derived from an empty processor
		// name.
		PSoCCreatorXMLFileData psocCreatorXML = PSoCCreatorXMLFileDataProvider.getDataProvider().getData(project);
		String archName = psocCreatorXML != null ? psocCreatorXML.getDeviceProcessor() : "";
		archName = PSoCCreatorImportUtils.getArchTypeFromProcType(archName);
		IResource src = project.findMember(PSoCCreatorImportUtils.PSoCCreatorGeneratedSourceDir);
		
		if ((src != null) && (src.exists()) && (src.getType() == IResource.FOLDER)) {
			// The architecture-named folder inside the generated source folder is what gets
			// scanned.
			src = ((IFolder)src).findMember(archName);

			if ((src != null) && src.exists() && (src.getType() == IResource.FOLDER)) {

				List<String> asmFiles = psocCreatorXML.getAsmFiles();
				HashSet<String> asmHash = new HashSet<String>();

				// The set holds only the file names of ".s" entries under the generated source
				// folder. For example, an entry ending in ".../cm3/start.s" adds "start.s".
				for (String asmName : asmFiles) {

					if (asmName.endsWith(".s") && asmName.contains(PSoCCreatorImportUtils.PSoCCreatorGeneratedSourceDir)) {
						Path asmPath = new Path(asmName);
						asmHash.add(asmPath.lastSegment());
					}
				}

				IFolder asmFolder = (IFolder)src;

				try {
					IResource[] files = asmFolder.members();
					for (IResource file : files) {
						// The check is case-sensitive, so files already renamed to ".S" are
						// skipped on later runs.
						if (file.getName().endsWith(".s")) {
							boolean renamed = RenameAssemblyFile(asmHash, file);
							// Scanning continues past a failure, and every failing name is
							// collected for one report.
							allGood = allGood && renamed;
							if (!renamed) problemMsg += file.getName() + " ";
						}
					}
				} catch (CoreException e) {
					allGood = false;
					// The exception message replaces any names collected so far.
					problemMsg = e.getMessage();
				}
			}
		}
		
		// An error is reported only if some rename failed or the folder could not be listed.
		if (false == allGood) {
			String errMsg = "Problem renaming files: " + problemMsg;
			PSoCCreatorImportPlugin.logError(errMsg);
			PSoCCreatorImportUtils.reportError(project, errMsg);
		}
	}

	/**
	 * RenameAssemblyFile
	 * If the specified resource is a file, has the .s extension
	 * and exists in the set of known assembly files changes the extension to .S
	 * 
	 * The rename goes through an intermediate .tmp file; the result
	 * of the renaming is passed on to the caller.
	 * 
	 * @param asmHash HashSet<String>
	 * @param file IResource
	 * @return boolean
	 */
	private static boolean RenameAssemblyFile(HashSet<String> asmHash,
			IResource file) {

		boolean ok = true;
		if ((file != null) && (file.exists()) && (file.getType() == IResource.FILE) && (asmHash.contains(file.getName()))) {
		
			String filePath = file.getLocation().toPortableString();
			File oldFile = new File(filePath);
			// Strip only the trailing ".s" extension, not other ".s" parts of the path
			String basePath = filePath.substring(0, filePath.length() - 2);
			// Renaming through ".tmp" lets a name that differs only in case be reached, which a
			// direct rename may not do on case-insensitive file systems.
			String newNamePath = basePath + ".tmp";
			String realNamePath = basePath + ".S";
			File newFile = new File(newNamePath);

			ok = true;
			// A leftover ".tmp" from an earlier run is removed first. If that delete fails, no
			// rename is tried and false is returned.
			if (newFile.exists()) {
				ok = newFile.delete();
			}
			ok = ok && oldFile.renameTo(newFile);
			if (ok) {
				File realFile = new File(realNamePath);
				// The result of this delete is not checked; the final rename decides the outcome.
				if (realFile.exists()) {
					realFile.delete();
				}
				ok = newFile.renameTo(realFile);
			}
		}
		// Files that don't qualify (not a file, or not in asmHash) return true, so skipping one
		// counts as success.
		return ok;
	}
	
	/**
	 * UpdateProject
	 * 
	 * Executes the steps needed to add the proper filtering of
	 * the resources fetched from the PSoC Creator project 
	 * into the managed make project defined in the Eclipse IDE.
	 * 
	 * Also does the assembly resource renaming needed to set the 
	 * proper build rules for those files.
	 * 
	 * @param proj IProject
	 * @param bNew boolean
	 */
	public static void UpdateProject(final IProject proj, boolean bNew)
	{
		// Clear the list. Let builds operate according to the current status.
		PSoCCreatorImportUtils.clearErrors(proj);
		
		// Fetch the PSoC Creator's project files and populate the project view.
		PSoCCreatorSyncCommand.updateProjectResourcesFromXMLFile(proj);
		
		// This ID marks the plug-in's own filter, so an existing one can be detected and not added
		// twice.
		final String matcherID = "com.caltemex.psoccreatorimport.fileFilterMatcher";

		if (bNew) {
			// Adds the plug-in's resource filter if it is not already present.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					try {
						boolean bFound    = false;
						IResourceFilterDescription[] descriptions = proj.getFilters();
						for (IResourceFilterDescription description : descriptions) {
							FileInfoMatcherDescription matcherDescription = description.getFileInfoMatcherDescription();
							if ((null != matcherID) && (matcherDescription.getId().equals(matcherID))) bFound = true;
						}
						// Renaming runs before the filter is created or the project is refreshed.
						PSoCCreatorSyncCommand.checkAndUpdateAssemblyFiles(proj);
						if (!bFound) {
							FileInfoMatcherDescription filter = new FileInfoMatcherDescription(matcherID, null);
							proj.createFilter(IResourceFilterDescription.INCLUDE_ONLY | IResourceFilterDescription.FOLDERS | IResourceFilterDescription.FILES | IResourceFilterDescription.INHERITABLE, filter, IResource.BACKGROUND_REFRESH, new NullProgressMonitor());
							
						} else {
							// If the filter already exists, nothing is created and only a refresh
							// is requested.
							PSoCCreatorImportUtils.refreshAsync(proj);
						}

					} catch (CoreException e) {
						PSoCCreatorImportPlugin.logError(Messages.PSoCCreatorImportErrorResourceFilterFailed + " " + e.getMessage());
						PSoCCreatorImportUtils.reportError(proj, Messages.PSoCCreatorImportErrorResourceFilterFailed);
					}
				}
			});
		} else {
			// For an existing project, renaming runs on the calling thread before the refresh.
			PSoCCreatorSyncCommand.checkAndUpdateAssemblyFiles(proj);
			PSoCCreatorImportUtils.refreshAsync(proj);
		}
	}
	
	/**
	 * updateProjectResourcesFromXMLFile
	 * 
	 * Parses the XML file and stores the fetched project data.
	 * On failure, stores empty data and reports the errors.
	 *   
	 * @param project IProject
	 */
	private static void updateProjectResourcesFromXMLFile(IProject project) {
		
		PSoCCreatorXMLFileData xmlFileData = new PSoCCreatorXMLFileData();
		boolean foundProjectData = false;
		List<String> errorList = new ArrayList<String>();
		// fetch fills errorList with the reasons it failed.
		foundProjectData = xmlFileData.fetch(project, errorList);
		
		if (!foundProjectData) {
			// Empty data replaces anything stored by an earlier sync, so stale results are not
			// used.
			PSoCCreatorXMLFileDataProvider.getDataProvider().setData(project,
					new PSoCCreatorXMLFileData());
		
			PSoCCreatorImportUtils.reportError(project, Messages.PSoCCreatorImportErrorIDEXMLFailed);
			for (String error : errorList) {
				PSoCCreatorImportUtils.reportError(project, error);
			}
			return;
		}

		// now store data
		PSoCCreatorXMLFileDataProvider.getDataProvider().setData(project,
				xmlFileData);
	}	
}
