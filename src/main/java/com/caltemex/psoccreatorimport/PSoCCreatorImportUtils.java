/*
 * Static helpers that find where a PSoC Creator export places its IDE XML file, map processor
 * names to device families, and queue workspace and UI work on the SWT display thread.
 * GetIDEXMLFilePath builds on GetIDEXMLFolderPath, which checks the disk with
 * IsExportFolderExportFormat and then IsGenSrcExportFormat. The refresh, dialog and marker helpers
 * all use asyncExec, so they return before their work runs and can be called from any thread.
 * Failures inside that queued work are logged through PSoCCreatorImportPlugin.logError, not
 * thrown.
 */
package com.caltemex.psoccreatorimport;

import java.io.File;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class PSoCCreatorImportUtils {
    public static String PSoCCreatorGeneratedSourceDir = "Generated_Source";
    public static String PSoCCreatorExportDir = "Export";
    public static String PSoCCreatorIDEXMLFileName = "PSoCCreatorExportIDE.xml";
    public static String PSoCCreatorLibraryOrderFileName = "libraryOrder.txt";    
    public static String PSoCCreatorDefaultToolchainShort = "ARM GCC";
    public static String PSoCCreatorDefaultToolchain = "ARM GCC Generic";
    public static String PSoCCreatorCrossGCCArmPrefix = "cdt.managedbuild.option.gnu.cross.prefix";
    public static String PSoCCreatorCrossGCCArmPath = "cdt.managedbuild.option.gnu.cross.path";
    public static String PSoCCreatorImportCortexM0Name = "CortexM0";
    public static String PSoCCreatorImportCortexM0PlusName = "CortexM0p";    
    public static String PSoCCreatorImportCortexM3Name = "CortexM3";
    public static String PSoCCreatorImportPSoC4Name = "PSoC4";
    public static String PSoCCreatorImportPSoC5Name = "PSoC5";
    
    /**
     * The project argument is ignored and the fixed file name is always returned. The project
     * listener compares changed file names against this value.
     */
    public static String GetIDEXMLFileName(IProject project) {
        return PSoCCreatorIDEXMLFileName;
    }
    
    /**
     * Example: for "C:/work/Design.cydsn" with Export/PSoCCreatorExportIDE.xml on disk, the result
     * is "C:/work/Design.cydsn/Export/PSoCCreatorExportIDE.xml".
     */
    public static String GetIDEXMLFilePath(String projectFolderpath) {
        String path = GetIDEXMLFolderPath(projectFolderpath);
        IPath xmlPath = new Path(path);
        
        // Appends the file name only to a non-empty folder, so an empty folder yields the plain
        // empty path instead of a bare file name.
        if(!path.isEmpty()) {
            xmlPath = xmlPath.addTrailingSeparator().append(PSoCCreatorIDEXMLFileName);
        }
        
        return xmlPath.toString();
    }
    
    public static String GetIDEXMLFolderPath(String projectFolderPath) {
        IPath p = new Path(projectFolderPath);
        String folder = "";

        // The Export layout wins when both layouts exist. When neither file exists, the
        // Generated_Source folder is still returned, so callers get a path even if no export was
        // made and must check existence themselves.
        if(IsExportFolderExportFormat(p)){
            // <project>/Export/<xml>
            folder = p.addTrailingSeparator().append(PSoCCreatorExportDir).toString();
        } else if(IsGenSrcExportFormat(p)){
            // <project>/Generated_Source/<xml>
            folder = p.addTrailingSeparator().append(PSoCCreatorGeneratedSourceDir).toString();
        } else {
            // <project>/Generated_Source/<xml>
            folder = p.addTrailingSeparator().append(PSoCCreatorGeneratedSourceDir).toString();
        }
        
        return folder;
    }
    
    public static boolean IsGenSrcExportFormat(IPath path) {
        // <project>/Generated_Source/<xml>
        File export_xml = path.addTrailingSeparator()
                .append(PSoCCreatorGeneratedSourceDir).addTrailingSeparator()
                .append(PSoCCreatorIDEXMLFileName).toFile();

        // Requires a regular file: a directory carrying the XML's name counts as absent.
        if(!export_xml.exists() || !export_xml.isFile()){
            return false;
        }
        return true;
    }
    
    public static boolean IsExportFolderExportFormat(IPath path) {
        // <project>/Export/<xml>
        File export_xml = path.addTrailingSeparator()
                .append(PSoCCreatorExportDir).addTrailingSeparator()
                .append(PSoCCreatorIDEXMLFileName).toFile();

        if(!export_xml.exists() || !export_xml.isFile()){
            return false;
        }
        return true;
    }
    
    /**
     * Case-insensitive match. "CortexM3" gives "PSoC5", "cortexm0p" or "CortexM0" give "PSoC4",
     * and any other name gives "".
     */
    public static String getArchTypeFromProcType(String procType){
        String arch = "";
        if(procType.equalsIgnoreCase(PSoCCreatorImportCortexM3Name)) {
            arch = PSoCCreatorImportPSoC5Name;
        } else if(procType.equalsIgnoreCase(PSoCCreatorImportCortexM0Name) ||
                procType.equalsIgnoreCase(PSoCCreatorImportCortexM0PlusName)) {
            arch = PSoCCreatorImportPSoC4Name;
        }
        
        return arch;
    }
    
    public static void refreshAsync(final IProject proj) { 
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    // Open state is checked when the runnable runs, not when it is queued, so a
                    // project closed in the meantime is skipped.
                    if (proj.isOpen()) {
                        // Refreshes the whole tree below the project with no progress monitor.
                        proj.refreshLocal(IResource.DEPTH_INFINITE, null);
                    }
                } catch (CoreException e) {
                    PSoCCreatorImportPlugin.logError(e.getMessage());
                }
            }
        });
    }
    
    public static void displayErrorDialog(final String msg) {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                String[] lbl = {Messages.PSoCCreatorImportOKButtonLabel};
                // Parented to whichever shell is active when the runnable runs. The dialog has a
                // single OK button, index 0, as the default.
                MessageDialog d = new MessageDialog(Display.getDefault().getActiveShell(),
                        Messages.PSoCCreatorImportErrorDialogTitle,
                        Display.getDefault().getSystemImage(SWT.ICON_ERROR), msg, MessageDialog.ERROR, lbl, 0);
                d.open();            
            }
        });
    }
    
    public static void displayWarningDialog(final String msg) {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                String[] lbl = {Messages.PSoCCreatorImportOKButtonLabel};
                MessageDialog d = new MessageDialog(Display.getDefault().getActiveShell(),
                        Messages.PSoCCreatorImportWarningDialogTitle,
                        Display.getDefault().getSystemImage(SWT.ICON_WARNING), msg, 
                        MessageDialog.WARNING, lbl, 0);
                d.open();            
            }
        });
    }
    
    public static void clearErrors(final IProject project) {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    // DEPTH_ZERO removes problem markers, including subtypes, only from the
                    // project resource itself, which is where reportError places them. Because
                    // asyncExec runs runnables in the order they are queued, calling clearErrors
                    // and then reportError keeps the new marker.
                    project.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
                } catch (CoreException e) {
                    PSoCCreatorImportPlugin.logError(e.getMessage());
                }

            }
        });
    }
    
    public static void reportError(final IProject project, final String msg) {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    IMarker marker = project.createMarker(IMarker.PROBLEM);
                    // If setting an attribute fails, the marker may stay with only some of its
                    // attributes; the failure is only logged.
                    if(marker.exists()) {
                        try {
                            marker.setAttribute(IMarker.MESSAGE, msg);
                            marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
                            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                        } catch(CoreException e) {
                            PSoCCreatorImportPlugin.logError(e.getMessage());
                        }
                    }
                } catch(CoreException e) {
                    PSoCCreatorImportPlugin.logError(e.getMessage());
                }
            }
        });
    }
}
