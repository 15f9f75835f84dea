package com.caltemex.psoccreatorimport.ui;

import com.caltemex.psoccreatorimport.Messages;
import com.caltemex.psoccreatorimport.PSoCCreatorImportPlugin;
import com.caltemex.psoccreatorimport.PSoCCreatorImportUtils;

import java.io.File;

import org.eclipse.cdt.core.templateengine.SharedDefaults;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPage;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * Class: PSoCCreatorImportWizardPage1
 * 
 * A custom wizard page meant to house the prefix and path for the GCC compiler.
 * 
 * It stores the entered prefix and path as page properties, checks that
 * the path contains the gcc compiler for the given prefix, and checks that
 * the selected project location holds an exported PSoC Creator design.
 *
 */
public class PSoCCreatorImportWizardPage1 extends MBSCustomPage {

	/**
	 * toolPrefix - Text control to hold the GCC compiler's prefix
	 */
	private Text toolPrefix;

	/**
	 * toolPath - Text control to hold the GCC compiler's path
	 */
	private Text toolPath;

	/**
	 * finish - Whether the user is done or not
	 */
	private boolean finish = false;

	/**
	 * m_container - The containing window for this dialog
	 */
	private Composite m_container = null;

	/**
	 * toolPathOK - Flag to indicate user has entered in a valid path
	 */
	private boolean toolPathOK = false;

	/**
	 * toolPrefixOK - Flag to indicate user has entered in a valid prefix
	 */
	private boolean toolPrefixOK = false;
	
	/**
	 * m_workspacePath - The given workspace's path
	 */
	private String  m_workspacePath = "";

	/**
	 * Keys for the values stored with MBSCustomPageManager under PAGE_ID.
	 */
	public static final String CROSS_PROJECT_NAME = "crossProjectName"; //$NON-NLS-1$
	public static final String CROSS_COMMAND_PREFIX = "crossCommandPrefix"; //$NON-NLS-1$
	public static final String CROSS_COMMAND_PATH = "crossCommandPath"; //$NON-NLS-1$

	/**
	 * SHARED_DEFAULTS_PREFIX_KEY - The key for fetching the saved prefix
	 */
	static final String SHARED_DEFAULTS_PREFIX_KEY = "prefix"; //$NON-NLS-1$
	
	/**
	 * SHARED_DEFAULTS_PATH_KEY - The key for fetching the saved path
	 */
	static final String SHARED_DEFAULTS_PATH_KEY = "path"; //$NON-NLS-1$

	/**
	 * PAGE_ID - The page id
	 */
	public static final String PAGE_ID = "com.caltemex.psoccreatorimport.setCrossCommandWizardPage";

	/**
	 * Constructor
	 * 
	 * Sets the page id and the page properties to blank.
	 * Finally remembers the location of the workspace root.
	 */
	public PSoCCreatorImportWizardPage1() {
		pageID = PAGE_ID;
		MBSCustomPageManager.addPageProperty(PAGE_ID, CROSS_PROJECT_NAME, ""); //$NON-NLS-1$
		MBSCustomPageManager.addPageProperty(PAGE_ID, CROSS_COMMAND_PATH, ""); //$NON-NLS-1$
		MBSCustomPageManager.addPageProperty(PAGE_ID, CROSS_COMMAND_PREFIX, ""); //$NON-NLS-1$
		// Kept so that choosing the workspace root itself as the project location can be rejected.
		m_workspacePath = ResourcesPlugin.getWorkspace().getRoot().getRawLocation().toPortableString();
	}

	/**
	 * dispose
	 * 
	 * Inherited method
	 */
	public void dispose() {
	}

	/**
	 * createControl
	 * 
	 * Creates and initializes the looks and the use of this form,
	 * filling the fields with the last known values.
	 * 
	 */
	public void createControl(Composite parent) {

		m_container = new Composite(parent, SWT.NONE);
		// Each text field gets its own GridData, as a layout data object serves one control.
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		GridLayout gl = new GridLayout();
		m_container.setLayout(gl);
		// Three columns: each row is a label, a text field, and then the spacer (row one) or the
		// Browse button (row two).
		gl.numColumns = 3;
		gl.verticalSpacing = 9;
		Label prefixLabel = new Label(m_container, SWT.NULL);
		prefixLabel.setText(Messages.PSoCCreatorImportWizardPrefixLabel);
		prefixLabel.setToolTipText(Messages.PSoCCreatorImportWizardTooltip1);

		toolPrefix = new Text(m_container, SWT.BORDER | SWT.SINGLE);
		toolPrefix.setLayoutData(gd);
		toolPrefix.setToolTipText(Messages.PSoCCreatorImportWizardTooltip1);
		// The listener is added before the initial setText, so the restored prefix is validated in
		// the same way as typed text.
		toolPrefix.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updatePrefixProperty();
				// A non-empty prefix counts as valid, and the path is checked again for its compiler
				// (the path field does not exist yet while the saved prefix is restored).
				if (toolPrefix.getText().length() > 0 && toolPath != null) {
					toolPath.notifyListeners(SWT.Modify, null);
				}
				finish = toolPrefixOK = toolPrefix.getText().length() > 0;
				update();
			}
		});
		// The saved shared default takes precedence. The plug-in property is used only when that
		// default is missing or empty.
		String lastKnownValue = SharedDefaults.getInstance().getSharedDefaultsMap().get(SHARED_DEFAULTS_PREFIX_KEY);
		if ((null != lastKnownValue) && (lastKnownValue.length() != 0)) {
			toolPrefix.setText(lastKnownValue);
			updatePrefixProperty();
		} else {
			lastKnownValue = PSoCCreatorImportPlugin.getPropertyValue(PSoCCreatorImportPlugin.PSOC_CREATOR_IMPORT_ARM_PREFIX_PROPERTY_NAME);
			toolPrefix.setText(lastKnownValue);
			updatePrefixProperty();
		}

		// spacer
		Label spacer = new Label(m_container, SWT.NULL);
		spacer.setText("");
		spacer.setVisible(false);

		Label pathLabel = new Label(m_container, SWT.NULL);
		pathLabel.setText(Messages.PSoCCreatorImportWizardPathLabel);
		pathLabel.setToolTipText(Messages.PSoCCreatorImportWizardTooltip2);

		toolPath = new Text(m_container, SWT.BORDER | SWT.SINGLE);
		toolPath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		toolPath.setToolTipText(Messages.PSoCCreatorImportWizardTooltip2);
		toolPath.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updatePathProperty();

				String path = toolPath.getText();
				boolean found = false;
				// An empty path, a non-directory or one that cannot be listed leaves found false.
				if (path.length() > 0) {
					File target = new File(path);
					if (target.isDirectory()) {
						String[] names = target.list();
						// The match is case-insensitive. For example, prefix "arm-none-eabi-"
						// requires a file named "arm-none-eabi-gcc.exe" in the directory.
						String desired = toolPrefix.getText() + "gcc.exe";
						desired = desired.toLowerCase();
						for (String name : names == null ? new String[0] : names) {
							name = name.toLowerCase();
							if (name.equals(desired)) found = true;
						}
					}
				}
				toolPathOK = found;
				// The finish flag follows the path result alone.
				finish = found;
				update();
			}
		});
		// The path is restored only from a non-empty saved default. Otherwise the field stays
		// empty and toolPathOK stays false.
		lastKnownValue = SharedDefaults.getInstance().getSharedDefaultsMap().get(SHARED_DEFAULTS_PATH_KEY);
		if ((null != lastKnownValue) && (lastKnownValue.length() != 0)) {
			toolPath.setText(lastKnownValue);
			updatePathProperty();
		}
		Button button = new Button(m_container, SWT.PUSH);
		button.setText(Messages.PSoCCreatorImportWizardBrowseText);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleBrowse(m_container);
			}
		});
	}

	/**
	 * update
	 * 
	 * Updates the visible state of the buttons of the containing page.
	 * Also a method used by this host class.
	 */
	protected void update() {
		getWizard().getContainer().updateButtons();
		getWizard().getContainer().updateMessage();
		getWizard().getContainer().updateTitleBar();
	}

	/**
	 * handleBrowse
	 * 
	 * Handles clicks on the browse button
	 * 
	 * @param parent - the parent container to be used to create the dialog
	 */
	private void handleBrowse(Composite parent) {
		DirectoryDialog dlg = new DirectoryDialog(parent.getShell());
		String path = dlg.open();
		// A cancelled dialog returns null and leaves the field unchanged. Setting the text
		// triggers path validation.
		if (path != null) {
			toolPath.setText(path);
		}
	}

	/**
	 * isCustomPageComplete
	 * 
	 * Returns a value indicating whether the user has completed 
	 * this page: the project location must hold an exported design
	 * and the tool path and prefix must be valid.
	 * 
	 */
	protected boolean isCustomPageComplete() {
		// The project name is recorded each time completeness is queried, so the latest entry is
		// stored.
		updateProjectNameProperty();
		
		IPath projectPath = null;
		WizardNewProjectCreationPage wizardNewProjectPage = null;
		for (IWizardPage page : getWizard().getPages()) {
			if (page instanceof WizardNewProjectCreationPage) {
				wizardNewProjectPage = (WizardNewProjectCreationPage)page;
				projectPath = wizardNewProjectPage.getLocationPath();
				break;
			}
		}
		
		// Without a new project creation page or location, the location checks are skipped and
		// only the tool flags below decide.
		if ((null != projectPath) && (null != wizardNewProjectPage)) {
			File projectDirectory = projectPath.toFile();
			String projectPathString = projectPath.toString();
			
			if (!projectDirectory.exists()) {
				wizardNewProjectPage.setErrorMessage(Messages.PSoCCreatorImportErrorInvalidProjectFolder);
				finish = false;
			} else if (projectPathString.equals(m_workspacePath)) {
				finish = false;
			} else {	
				boolean bIDEXmlFileFound = true;
				boolean bNewFormat       = false;
				String ideXMLFile = PSoCCreatorImportUtils.GetIDEXMLFilePath(projectPathString);
				IPath ideXMLPath = new Path(ideXMLFile);
				File ideXMLPathFile = ideXMLPath.toFile();
				if ((ideXMLPathFile.exists()) && (ideXMLPathFile.isFile())) {					
					bNewFormat = PSoCCreatorImportUtils.IsGenSrcExportFormat(projectPath);
				} else {
					wizardNewProjectPage.setErrorMessage(Messages.PSoCCreatorImportErrorInvalidProjectPath);
					finish = false;
					bIDEXmlFileFound = false;
				}
				// This returns when the IDE XML file is missing. A false left by an earlier
				// location or by the tool field checks does not count: those are applied below.
				if (!bIDEXmlFileFound) return finish;
				
				// The exported design is searched in the IDE XML folder, not in the project folder
				// itself.
				ideXMLFile = PSoCCreatorImportUtils.GetIDEXMLFolderPath(projectPath.toString());
			
				ideXMLPath = new Path(ideXMLFile);
				if (bIDEXmlFileFound && !isExportedDesign(ideXMLPath, bNewFormat)) {
					wizardNewProjectPage.setErrorMessage(Messages.PSoCCreatorImportErrorProjectNotExported);
					finish = false;
				} else {
					// This clears any earlier false from the field listeners. The tool flags are
					// applied again below.
					finish = true;
				}
			}
		}
		
		// The tool flags are applied last, so a valid location never hides an invalid path or
		// prefix.
		if (true == finish && false == toolPathOK) 
			finish = false;

		if (true == finish && false == toolPrefixOK) 
			finish = false;
		
		return finish;
	}
	
	/**
	 * isExportedDesign
	 * 
	 * Searches for a postbuild.bat file in the given folder. If bFishForNew,
	 * also searches its child folders whose names start with "PSoC".
	 * Returns false if no such file is found.
	 * 
	 * @param projectPath - path to search in, if nothing is found, no export was done.
	 * @param bFishForNew - If a new format is expected, may need to look deeper than old one.
	 * @return boolean
	 */
	private boolean isExportedDesign(IPath projectPath, boolean bFishForNew) {
		boolean bFound = false;
		
		File projectFile = projectPath.toFile();
		if (projectFile.exists()) {
			if (projectFile.isDirectory()) {
				// For example, this looks for "<folder>/postbuild.bat". The nested search below
				// looks for "<folder>/PSoC5/postbuild.bat".
				IPath postBuild = projectPath.addTrailingSeparator().append("postbuild.bat");
				File postBuildFile = postBuild.toFile();
				if (postBuildFile.exists() && postBuildFile.isFile()) {
					bFound = true;
				}
				if (!bFound && bFishForNew) {
					File [] files = projectFile.listFiles();
					for (File file : files) {
						// Only child folders whose names start with "PSoC" are searched. The first
						// match returns at once.
						if (file.exists() && file.isDirectory() && file.getName().startsWith("PSoC")) {
							postBuild = projectPath.addTrailingSeparator().append(file.getName()).addTrailingSeparator().append("postbuild.bat");
							postBuildFile = postBuild.toFile();
							if (postBuildFile.exists() && postBuildFile.isFile()) {
								return true;
							}
						} 
					}
				}
			}
		} 
		return bFound;
	}

	/**
	 * getName
	 */
	public String getName() {
		return Messages.PSoCCreatorImportWizardPageName;
	}

	/**
	 * getControl
	 */
	public Control getControl() {
		return m_container;
	}

	/**
	 * getDescription
	 */
	public String getDescription() {
		return Messages.PSoCCreatorImportWizardPageDescription;
	}

	/**
	 * getErrorMessage
	 * 
	 * Similar to isCustomPageComplete, but returns the specific
	 * reason the page is not completed instead of just a flag indicating failure.
	 */
	public String getErrorMessage() {
		// The path is checked before the prefix, so only the first problem is shown. Location
		// problems go to the new project page instead.
		if (false == toolPathOK) 
			return Messages.PSoCCreatorImportErrorInvalidGCCToolsPath;
		if (false == toolPrefixOK) 
			return Messages.PSoCCreatorImportErrorInvalidGCCToolsPrefix;
		return null;
	}

	/**
	 * getImage
	 */
	public Image getImage() {
		return wizard.getDefaultPageImage();
	}

	/**
	 * getMessage
	 */
	public String getMessage() {
		return null;
	}

	/**
	 * getTitle
	 */
	public String getTitle() {
		return Messages.PSoCCreatorImportWizardPageTitle;
	}

	/**
	 * performHelp
	 */
	public void performHelp() {
	}

	/**
	 * setDescription (ignored)
	 */
	public void setDescription(String description) {
	}

	/**
	 * setImageDescriptor (ignored)
	 */
	public void setImageDescriptor(ImageDescriptor image) {
	}

	/**
	 * setTitle (ignored)
	 */
	public void setTitle(String title) {
	}

	/**
	 * setVisible
	 * 
	 * This method is indirectly involved in the calculation 
	 * of whether or not the finish button appears available or not.
	 * 
	 * When the page becomes visible it is declared ready, so the
	 * results entered in the current page decide the finish state.
	 */
	public void setVisible(boolean visible) {
		// Showing the page marks it ready so the field checks decide. Hiding it leaves finish
		// unchanged.
		if (visible) 
			finish = true;
		// createControl must have run already, otherwise m_container is null.
		m_container.setVisible(visible);
	}

	/**
	 * updatePathProperty
	 * 
	 * Updates the path of the current page before wrap up
	 */
	private void updatePathProperty() {
		// This is called on every edit, so the stored property always holds the current text.
		MBSCustomPageManager.addPageProperty(PAGE_ID, CROSS_COMMAND_PATH, toolPath.getText());
	}

	/**
	 * updatePrefixProperty
	 * 
	 * Updates the prefix of the current page before wrap up
	 */
	private void updatePrefixProperty() {
		MBSCustomPageManager.addPageProperty(PAGE_ID, CROSS_COMMAND_PREFIX, toolPrefix.getText());
	}

	/**
	 * updateProjectNameProperty
	 * 
	 * Stores the project name entered on the wizard's new project
	 * creation page as a page property.
	 */
	private void updateProjectNameProperty() {
		for (IWizardPage page : getWizard().getPages()) {
			if (page instanceof WizardNewProjectCreationPage) {
				String projectName = ((WizardNewProjectCreationPage)page).getProjectName();
				MBSCustomPageManager.addPageProperty(PAGE_ID, CROSS_PROJECT_NAME, projectName);
				break;
			}
		}
	}
}
