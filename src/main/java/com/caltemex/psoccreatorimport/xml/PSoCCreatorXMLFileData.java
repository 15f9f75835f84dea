package com.caltemex.psoccreatorimport.xml;

import com.caltemex.psoccreatorimport.Messages;
import com.caltemex.psoccreatorimport.PSoCCreatorImportPlugin;
import com.caltemex.psoccreatorimport.PSoCCreatorImportUtils;
import com.caltemex.psoccreatorimport.PSoCCreatorImportVersion;
import com.caltemex.psoccreatorimport.ui.PSoCCreatorImportMessageDialog;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.FileInfoMatcherDescription;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceFilterDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * This class holds the data loaded from the PSoC Creator XML file 
 * for a single project.
 */
public class PSoCCreatorXMLFileData
{
	/** The set of file and path names excluded from the build */
	private HashSet<String> m_excludedFiles = null;
	
	/** The list of folders excluded from the build */
	private ArrayList<String> m_excludeFolders = null;
	
	/** The set of folders which get special processing */
	private HashSet<String> m_strictFolders = null;
	
	/** The part for the target Device */
	private String m_devicePart = null;
	
	/** The processor for the target Device */
	private String m_deviceProc = null;
	
	/** The chosen Toolchain Name */
	private String m_selectedToolchainName = null;

	/** The version of the project */
	private String m_projectVersion = null;

    /** A cached list of all excluded files and directories */
    private List<String> m_excludedItems = null;

	/** A list of all files which need to be linked */
	private List<PSoCCreatorLinkedResourcePair> m_linkedFiles = null;

	/** The minimum project version supported for importing */
	public String PSoCCreatorXMLFileDataMinimumVersion = "4.0";
	
	/** Parsed out tool options */
	private Hashtable<String, String> m_toolOptions = null;
	
	/** A list of asm files to rename. */
	private ArrayList<String> m_asmFilesToRename = null;
	
	/** The linker script. */
	private String m_linkerFile = null;

	
	public PSoCCreatorXMLFileData()
	{
		// Every field starts non-null, so the getters never return null. m_excludedItems is the
		// exception and is built on demand.
		m_excludedFiles = new HashSet<String>();
		m_excludeFolders = new ArrayList<String>();
		m_strictFolders = new HashSet<String>();
		m_devicePart = "";
		m_deviceProc = "";
		m_selectedToolchainName = "";
		m_projectVersion = "";
		m_linkedFiles = new ArrayList<PSoCCreatorLinkedResourcePair>();
		m_toolOptions = new Hashtable<String, String>();
		m_asmFilesToRename = new ArrayList<String>();
		m_linkerFile = "";
	}
	
	/** This fetches the XML data for the project.
	 *
	 * @param   t_project       The project to read the data for
	 * @param   t_ErrorMessages The list to which error messages are added
	 * @return 			TRUE if the data was successfully parsed
	 */
	public boolean fetch(IProject t_project, List<String> t_ErrorMessages)
	{
		boolean t_Retval = true;

		String t_xmlFile = PSoCCreatorImportUtils.GetIDEXMLFilePath(t_project.getLocation().toString());

		PSoCCreatorXMLFileData t_myData;

		PSoCCreatorIDEXMLFileReader t_reader = new PSoCCreatorIDEXMLFileReader(this);
		
		// Version, linked files and the rest are read from the returned object. Reader errors are
		// collected in t_ErrorMessages.
		t_myData = t_reader.parse(t_project.getName(), t_project.getLocation().toString(), t_xmlFile, t_ErrorMessages);

		// Any reader error makes fetch return false and skips both the folder linking and the
		// version check.
		if(t_reader.hasErrors())
		{
			t_Retval = false;
		}

		if(t_Retval) 
		{
			if(!addLinkedFolders(t_project, t_myData, t_ErrorMessages))
			{
				t_Retval = false;
			}
		}

		//----- now, for version checks, if the version is not at least the min one as defined above we will warn the user
		PSoCCreatorImportVersion version = new PSoCCreatorImportVersion(t_myData.getProjectVersion());
		PSoCCreatorImportVersion minVersion = new PSoCCreatorImportVersion(this.PSoCCreatorXMLFileDataMinimumVersion);

		if(t_Retval)
		{
			//----- only if all else is good and dandy do we want to do this - as there 
			//----- is no point in displaying this if we cannot even import the project

			if(version.compare(minVersion) < 0)
			{
				String pathToSettings = PSoCCreatorImportPlugin.getDefault().getStateLocation().append("settings.txt").toOSString();
				
				IDialogSettings settings = PSoCCreatorImportPlugin.getDefault().getDialogSettings();

				boolean showVersionWarning = false;
				try 
				{
					//always try to reload the settings
					settings.load(pathToSettings); 

					showVersionWarning = settings.getBoolean(PSoCCreatorImportMessageDialog.s_VersionCheckSettingName);
				} 
				catch (IOException e) 
				{
					settings.put(PSoCCreatorImportMessageDialog.s_VersionCheckSettingName, "false");
				}

				// The warning shows whenever the stored flag does not read as true. After a failed
				// load the flag was just set to "false", so the warning is shown.
				if(!showVersionWarning)
				{
					// syncExec blocks until the dialog is closed. This means the save below runs
					// only after the user has dismissed it.
					Runnable syncVersionWarning = createRunnable(t_project.getName());

					//show the warning on the UI thread
					Display.getDefault().syncExec(syncVersionWarning);

					boolean am_really_saved = false;
					try 
					{
						settings.save(pathToSettings);
						am_really_saved = true;
					} 
					catch (IOException e) 
					{
						am_really_saved = false;
					}

					// A failed save is only logged and shown. fetch still returns true.
					if(!am_really_saved)
					{
						String msg = Messages.PSoCCreatorImportErrorSavingSettings + " " + Messages.PSoCCreatorImportErrorContactCypress;
						PSoCCreatorImportPlugin.logError(msg);
						PSoCCreatorImportUtils.displayErrorDialog(msg);
					}
				}
			}
		}

		return t_Retval;	
	}

	/** This method will add a linked folder for each parent folder of the linked file resources.
	 *
	 * @return TRUE if all folders were linked without errors
	 */
	private boolean addLinkedFolders(IProject t_project, PSoCCreatorXMLFileData t_myData, List<String> t_ErrorMessages)
	{
		boolean t_Retval = true;
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// A set, so each parent directory is linked once however many files it holds.
		HashSet<IPath> t_pathList = new HashSet<IPath>();

		for(int i = 0; i < t_myData.getLinkedFileResources().size(); ++i)
		{
			PSoCCreatorLinkedResourcePair pair = t_myData.getLinkedFileResources().get(i);

			String wdir = pair.getLocation();

			IPath t_WDir = new Path(wdir);

			//now, lop off the last item and mangage THAT
			IPath t_parentPath = t_WDir.uptoSegment(t_WDir.segmentCount() - 1);

			if(!t_pathList.contains(t_parentPath))
			{
				t_pathList.add(t_parentPath);
			}
		}

		for(IPath t_path : t_pathList)
		{
			// Only the last segment names the project folder, so parents sharing a last segment
			// map to one folder. For "../a/src" and "../b/src", whichever comes first in set order
			// is linked. The other then finds "src" already existing and is skipped.
			String t_pathStr = t_path.lastSegment();

			// A parent ending in ".." has no usable folder name, so it is linked as
			// "LinkedResources". For example, "../main.c" has the parent "..".
			if("..".equals(t_pathStr))
			{
				t_pathStr = "LinkedResources";
			}

			IFolder t_folder = t_project.getFolder(t_pathStr);
			// An existing folder or link of that name is left untouched and counts as success.
			if(!t_folder.exists())
			{
				try
				{
					//----- the location relative to the project
					IPath t_location = t_project.getLocation().append(t_path);

					//convert the location to a path relative to the path variables
					java.net.URI t_converted = t_project.getPathVariableManager().convertToRelative(URIUtil.toURI(t_location), true, null);

					IPath t_otherPath = URIUtil.toPath(t_converted);

					IStatus status = workspace.validateLinkLocation(t_folder, t_otherPath);
					// Only an ERROR status blocks the link; warnings go ahead.
					if (status.matches(IStatus.ERROR)) 
					{
						String msg = Messages.PSoCCreatorImportErrorFolderCreation + " (" + t_path.toString() + ")" + " : Could not validate link";
						t_ErrorMessages.add(msg);
						t_Retval = false;
						PSoCCreatorImportPlugin.logError(msg);
						PSoCCreatorImportUtils.displayErrorDialog(msg);
					}
					else
					{
						t_folder.createLink(t_otherPath, IResource.REPLACE, null);

						//----- add a filter that excludes all child folders of the linked folder
						FileInfoMatcherDescription fileInfo =
								new FileInfoMatcherDescription("org.eclipse.ui.ide.multiFilter", "1.0-name-matches-false-false-*");
						// Excluding all child folders leaves only the files directly inside the
						// linked directory.
						t_folder.createFilter(IResourceFilterDescription.EXCLUDE_ALL 
								| IResourceFilterDescription.FOLDERS, fileInfo, IResource.BACKGROUND_REFRESH, null);

					}
				}
				catch (Exception e)
				{
					String  msg = Messages.PSoCCreatorImportErrorFolderCreation + " (" + t_path.toString() + ")" + " : " + e.getMessage();
					t_ErrorMessages.add(msg);
					t_Retval = false;
					PSoCCreatorImportPlugin.logError(msg);
					PSoCCreatorImportUtils.displayErrorDialog(msg);
				}
			}
		}


		return t_Retval;
	}

	/**
	 * Create the runnable that will display the version warning dialog
	 * 
	 * @param t_projName The name of the project shown in the warning
	 * @return The runnable that opens the dialog
	 */
	private Runnable createRunnable(final String t_projName)
	{
		return new Runnable() 
		{
			public void run()
			{
				final int OK_BUTTON = 0;

				String[] dialogButtonLabels = { Messages.PSoCCreatorImportOKButtonLabel };

				String messageString = MessageFormat.format(Messages.PSoCCreatorImportMinimumProjectVersionWarning, 
						t_projName, PSoCCreatorXMLFileDataMinimumVersion);			

				PSoCCreatorImportMessageDialog dlg = new PSoCCreatorImportMessageDialog(Display.getDefault().getActiveShell(),
						Messages.PSoCCreatorImportWarningDialogTitle, Display.getDefault().getSystemImage(SWT.ICON_WARNING),
						messageString,
						MessageDialog.WARNING, dialogButtonLabels, OK_BUTTON);

				dlg.open();				
			}
		};
	}


	/** Accessor for adding an item to the 'Excluded from Build' list
	 *
	 * @param t_filename The name of the file to add to the list for the project
	 */
	public void addExcludedFile(String t_filename)
	{
		//------ strip a leading "./" from two-segment paths
		String t_filename_new = t_filename;

		IPath t_Path = new Path(t_filename);
		if(t_Path.segmentCount() == 2)
		{
			// The leading "./" is removed only when the parsed path has exactly two segments.
			// Other paths are stored as given, and duplicates collapse in the set.
			if(t_filename_new.startsWith("./") == true)
			{
				//----- remove the 2 leading chars and leave it at that
				t_filename_new = t_filename_new.substring(2);
			}
		}

		m_excludedFiles.add(t_filename_new);
	}
	
	/** Accessor for getting the list of items to exclude from the build for
	 * the project
	 * 
	 * @return The set of string entries to exclude
	 */
	public HashSet<String> getExcludedFileData()
	{
		// Returns the live set, so callers' changes affect this object.
		return m_excludedFiles;
	}

	public void addLinkedFileResource(PSoCCreatorLinkedResourcePair t_pair)
	{
		m_linkedFiles.add(t_pair);
	}

	public List<PSoCCreatorLinkedResourcePair> getLinkedFileResources()
	{
		return m_linkedFiles;
	}

	/** Accessor for adding an folder to the list if the folder tagged items to ignore in the build for
	 * the project
	 *
	 * @param t_foldername The name of the folder to add to the list for the project
	 */
	public void addExcludeFolder(String t_foldername)
	{
		m_excludeFolders.add(t_foldername);
	}
	
	/** A list of all excluded files and directories */
	public List<String> getExcludedItems()
	{
		// Built once on the first call, with folders first and then files. Later calls to
		// addExcludeFolder or addExcludedFile are not reflected.
		if(m_excludedItems == null)
		{
			m_excludedItems = new ArrayList<String>();

			for(String item : this.getExcludeFolders())
			{
				m_excludedItems.add(item);
			}

			for(String item : this.getExcludedFileData())
			{
				m_excludedItems.add(item);
			}
		}

		return m_excludedItems;
	}

	/** Accessor for getting the list of folders to exclude from the build for
	 * the project
	 * 
	 * @return The list of folders to exclude
	 */
	public List<String> getExcludeFolders()
	{
		return m_excludeFolders;
	}

	/** Accessor for adding an item to the list of files and folders for very special processing
	 *
	 * @param t_foldername The name of the folder to add to the list for the project
	 */
	public void addStrictFolder(String t_foldername)
	{
		m_strictFolders.add(t_foldername);
	}
	
	/** Accessor for getting the list of items for very special processing
	 * 
	 * @return The set of string entries for special processing
	 */
	public HashSet<String> getStrictFolders()
	{
		return m_strictFolders;
	}
	
	/** Accessor for setting the Device name
	 * 
	 * @param t_device The part number to set
	 */
	public void setDevicePart(String t_device)
	{
		m_devicePart = t_device;
	}
	
	/** accessor for the Device Part
	 * 
	 * @return The Device Part name
	 */
	public String getDevicePart()
	{
		return m_devicePart;
	}
	
	/** Accessor for setting the Device Processor
	 * 
	 * @param t_deviceproc The Device Processor to set
	 */
	public void setDeviceProcessor(String t_deviceproc)
	{
		m_deviceProc = t_deviceproc;
	}
	
	/** accessor for the Device Processor
	 * 
	 * @return The Device Processor
	 */
	public String getDeviceProcessor()
	{
		return m_deviceProc;
	}
	
	/** Accessor for setting the selected toolchain name
	 * 
	 * @param t_selectedToolchainName The name of the 
	 * selected toolchain to set
	 */
	 
	public void setSelectedToolchainName(String t_selectedToolchainName)
	{
		m_selectedToolchainName = t_selectedToolchainName;
	}
	
	/** accessor for the selected toolchain name
	 * 
	 * @return The selected toolchain name
	 */
	public String getSelectedToolchainName()
	{
		//keep the chosen toolchain only if it starts with the default toolchain prefix
		if (m_selectedToolchainName.startsWith(PSoCCreatorImportUtils.PSoCCreatorDefaultToolchainShort))
		{	
			return m_selectedToolchainName;
		}
		else
		{
			return PSoCCreatorImportUtils.PSoCCreatorDefaultToolchain;
		}
	}
	
	/** Accessor for setting the project version
	 * 
	 * @param t_project The project version to set
	 */
	public void setProjectVersion(String t_project)
	{
		m_projectVersion = t_project;
	}
	
	/** accessor for the project version
	 * 
	 * @return The project version
	 */
	public String getProjectVersion()
	{
		return m_projectVersion;
	}
	
	/** This adds in the tool options to hashtable
	 * parsed from xml file
	 * @param t_ToolName Tool Name
	 * @param t_Options Tool Options
	 */
	public void addToolOptions(String t_ToolName, String t_Options)
	{
		// Hashtable rejects null keys and values with a NullPointerException. A repeated tool name
		// overwrites the earlier options.
		m_toolOptions.put(t_ToolName, t_Options);
	}
	
	/** This returns our tool options in string equivalent 
	 * @param t_ToolName Tool Name
	 * @return The options associated with the tool. Returned String will be empty string if the key is not found
	 */
	public String getToolOptions(String t_ToolName)
	{
		String t_value = "";
		// Unknown tools yield "" rather than null.
		if(m_toolOptions.containsKey(t_ToolName))
		{
			t_value = m_toolOptions.get(t_ToolName);
		}
		return t_value;
	}

	/** This adds in the item to list
	 * parsed from xml file
	 * @param asmFilename file name
	 */
	public void addAsmFile(String asmFilename)
	{
		m_asmFilesToRename.add(asmFilename);
	}
	
	/** This returns a list of AsmFile files
	 * parsed from xml file
	 * @return list of strings representing file names
	 */
	public List<String> getAsmFiles()
	{
		return m_asmFilesToRename;
	}
	
	/** Accessor for setting the Linker script file
	 * 
	 * @param linkerFile file name
	 */
	public void setLinkerFile(String linkerFile)
	{
		m_linkerFile = linkerFile;
	}
	
	/** accessor for the linker script file
	 * 
	 * @return The linker script file name
	 */
	public String getLinkerFile()
	{
		return m_linkerFile;
	}
}
