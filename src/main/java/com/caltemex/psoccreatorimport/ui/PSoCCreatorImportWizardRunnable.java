/*
 * Applies a cross-toolchain prefix and path to an existing managed-build project, then adds the
 * PSoC Creator nature and forces a sync. run(monitor) takes the project name, prefix and path from
 * the constructor, or from the wizard's first page when they are empty. It saves the prefix and
 * path as shared defaults, writes them into each configuration's tool-chain options and scanner
 * commands, and saves the build info. The result is kept in a flag that getStatus reads after the
 * run.
 */
package com.caltemex.psoccreatorimport.ui;

import com.caltemex.psoccreatorimport.PSoCCreatorImportPlugin;
import com.caltemex.psoccreatorimport.PSoCCreatorImportUtils;
import com.caltemex.psoccreatorimport.sync.PSoCCreatorProjectNature;
import com.caltemex.psoccreatorimport.sync.PSoCCreatorSyncCommand;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.cdt.build.core.scannerconfig.CfgInfoContext;
import org.eclipse.cdt.build.internal.core.scannerconfig2.CfgScannerConfigProfileManager;
import org.eclipse.cdt.core.templateengine.SharedDefaults;
import org.eclipse.cdt.make.core.scannerconfig.IScannerConfigBuilderInfo2;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class PSoCCreatorImportWizardRunnable implements Runnable {

	private String m_projectName;
	private String m_prefix;
	private String m_path;
    /**
     * Reset to true at the start of each run. It becomes false when the project or its build info
     * is missing, when a scanner context fails to save, or when saving the build info fails.
     */
    private boolean m_status = true;

	/**
	 * With empty values, run reads all three settings from the wizard page properties.
	 */
	public PSoCCreatorImportWizardRunnable() {
		m_projectName = "";
		m_prefix = "";
		m_path = "";
	}
	
	public PSoCCreatorImportWizardRunnable(String projectName, String prefix, String path) {
		m_projectName = projectName;
		m_prefix = prefix;
		m_path = path;
	}
	
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
		
		String projectName = m_projectName;
		String prefix = m_prefix;
		String path = m_path;

        m_status = true;

        // Each empty value is replaced by the matching page property, so non-empty constructor
        // values take precedence over the page.
        if (projectName.isEmpty()) {
            projectName = (String) MBSCustomPageManager.getPageProperty(
                    PSoCCreatorImportWizardPage1.PAGE_ID,
                    PSoCCreatorImportWizardPage1.CROSS_PROJECT_NAME);
        }

        if (prefix.isEmpty()) {
            prefix = (String) MBSCustomPageManager.getPageProperty(
                    PSoCCreatorImportWizardPage1.PAGE_ID,
                    PSoCCreatorImportWizardPage1.CROSS_COMMAND_PREFIX);
        }
            
        if (path.isEmpty()) {
            path = (String) MBSCustomPageManager.getPageProperty(
                    PSoCCreatorImportWizardPage1.PAGE_ID,
                    PSoCCreatorImportWizardPage1.CROSS_COMMAND_PATH);
        }
            
		// The path and prefix go into the shared defaults before the project checks, so they are
		// stored even when the project is missing.
		SharedDefaults sharedDefaults = SharedDefaults.getInstance();
		Map<String, String> sharedDefaultsMap = sharedDefaults.getSharedDefaultsMap();
        sharedDefaultsMap.put(PSoCCreatorImportWizardPage1.SHARED_DEFAULTS_PATH_KEY, path);
		sharedDefaultsMap.put(PSoCCreatorImportWizardPage1.SHARED_DEFAULTS_PREFIX_KEY, prefix);
		sharedDefaults.updateShareDefaultsMap(sharedDefaultsMap);

        IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        if (!proj.exists()) {
            m_status = false;
            return;
        }

        IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(proj);
        if (null == buildInfo) {
            m_status = false;
            return;
        }

        IConfiguration[] configurations = buildInfo.getManagedProject()
            .getConfigurations();
        for (IConfiguration cfg : configurations) {
            IToolChain tc = cfg.getToolChain();
        
            // An option is set only when the tool chain has one derived from the known prefix or
            // path superclass id. Tool chains without it are left unchanged.
            IOption prefixOption = tc.getOptionBySuperClassId(PSoCCreatorImportUtils.PSoCCreatorCrossGCCArmPrefix);
            if (prefixOption != null) {
                ManagedBuildManager.setOption(cfg, tc, prefixOption, prefix);
            }
            IOption pathOption = tc.getOptionBySuperClassId(PSoCCreatorImportUtils.PSoCCreatorCrossGCCArmPath);
            if (pathOption != null) {
                ManagedBuildManager.setOption(cfg, tc, pathOption, path);
            }
            // Because && short-circuits, once one configuration fails, the scanner info of the
            // later configurations is not updated. The build info is then not saved either.
            m_status = m_status && UpdateScannerInfo(cfg, proj, prefix);
        }

        m_status = m_status && ManagedBuildManager.saveBuildInfo(proj, true);

        // Reached whatever the status, so the nature and sync are applied even after a failed
        // scanner update or save. They are not applied after the early returns above.
        runCommand(proj);
	}
    
    public boolean getStatus() {
        return m_status;
    }

    /**
     * Prepends the prefix to the "specsFile" provider command of each scanner context. For
     * example, prefix "arm-none-eabi-" and command "gcc -E" give "arm-none-eabi-gcc -E". A command
     * that already starts with the prefix, as after an earlier run, is kept.
     */
    private boolean UpdateScannerInfo(IConfiguration cfg, IProject proj, String prefix){
        boolean status = true;
		IScannerConfigBuilderInfo2 info2 = null;
		Map<CfgInfoContext, IScannerConfigBuilderInfo2> infoMap = CfgScannerConfigProfileManager.getCfgScannerConfigBuildInfo(cfg)
				.getInfoMap();

		for (CfgInfoContext ctx : infoMap.keySet()) {
			info2 = infoMap.get(ctx);

            final String CrossCommandSpec = "specsFile"; //$NON-NLS-1$

			String oldCommand = info2.getProviderRunCommand(CrossCommandSpec);

			String newCommand = (oldCommand != null && oldCommand.startsWith(prefix)) ? oldCommand : prefix + oldCommand;
			
			info2.setProviderRunCommand(CrossCommandSpec, newCommand);

			// A failed save is logged and makes the result false, but the remaining contexts are
			// still processed.
			try {
				info2.save();
			} catch (CoreException e) {
				PSoCCreatorImportPlugin.logError(e.getMessage());
                status = false;
			}
		}
        return status;
    }

    private void runCommand(IProject proj) {

        // The nature is added only when absent, and the update below is forced in both cases.
        if (!PSoCCreatorProjectNature.hasNature(proj))
        {
            /* Add PSoC Creator Project Nature to current project */
            PSoCCreatorProjectNature.addNature(proj);
        }
        final boolean IS_FORCED = true;
        PSoCCreatorSyncCommand.UpdateProject(proj, IS_FORCED);
    }

    /**
     * Runnable entry point that runs with a NullProgressMonitor. Either checked exception is
     * logged and printed rather than propagated, so callers learn of it only from the log.
     */
    public void run() {
		try {
            run(new NullProgressMonitor());
		}
        catch (InvocationTargetException ie) {
			PSoCCreatorImportPlugin.logError(ie.getMessage());
            ie.printStackTrace();
		} 
        catch (InterruptedException e) {
			PSoCCreatorImportPlugin.logError(e.getMessage());
            e.printStackTrace();
		}		
    }
}
