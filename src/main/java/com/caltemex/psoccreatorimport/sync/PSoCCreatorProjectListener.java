/*
 * Registers one workspace listener for POST_CHANGE events that walks each resource delta from the
 * workspace root. It skips open projects that lack the PSoC Creator nature. It drops cached XML
 * data when a project closes or is deleted. It calls PSoCCreatorSyncCommand.UpdateProject when a
 * project opens without cached data, or when a file named like the export XML changes. The plug-in
 * activator calls startup and shutdown.
 */
package com.caltemex.psoccreatorimport.sync;

import com.caltemex.psoccreatorimport.PSoCCreatorImportPlugin;
import com.caltemex.psoccreatorimport.PSoCCreatorImportUtils;
import com.caltemex.psoccreatorimport.xml.PSoCCreatorXMLFileDataProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public class PSoCCreatorProjectListener implements IResourceChangeListener {
    /**
     * Holds the single registered instance; null means no listener is currently registered.
     */
    private static PSoCCreatorProjectListener PSoCProjectListener = null;

    private PSoCCreatorProjectListener() {
    }

    /**
     * Repeated calls register only once, because the null check guards creation.
     */
    public static void startup(){
        if (null == PSoCProjectListener) {
            PSoCProjectListener = new PSoCCreatorProjectListener();
            ResourcesPlugin.getWorkspace().addResourceChangeListener(PSoCProjectListener, 
                IResourceChangeEvent.POST_CHANGE);
        }
    }
    
    public static void shutdown(){
        if(null != PSoCProjectListener){
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(PSoCProjectListener);
        }
        // Cleared even when nothing was registered, so a later startup registers a fresh listener.
        PSoCProjectListener = null;
    }
    
    @Override
    public void resourceChanged(IResourceChangeEvent event) {
      
        final IResourceDelta delta = event.getDelta();
        try {
            // delta.accept will traverse from the root of the workspace
            delta.accept(new IResourceDeltaVisitor() {
                @Override
                public boolean visit(IResourceDelta delta) throws CoreException {
                    IResource resource = delta.getResource();
                    IProject p = null;
                    
                    if(null != resource) {
                        p = resource.getProject();
                    }
                    boolean isProject = false;
                    int kind = delta.getKind();
                    
                    // The workspace root has no project, so traversal continues into its project
                    // children.
                    if(null == p) {
                        return true;
                    }
                    
                    if(resource instanceof IProject){
                        isProject = true;
                    }
                    
                    boolean isOpen = p.isOpen();
                    
                    // Bail now if not a PSoCCreator Project (only an open project can be asked)
                    if(isOpen && !p.hasNature(PSoCCreatorProjectNature.PSOC_CREATOR_NATURE_ID)){
                        return false;
                    }
                    
                    // A CHANGED delta on a closed project means it was just closed; a REMOVED
                    // delta on the project means it was deleted. The nature check above is skipped
                    // for closed projects, so this removal can also run for projects that never
                    // had the nature.
                    if((kind == IResourceDelta.CHANGED && isOpen == false) ||
                            (kind == IResourceDelta.REMOVED && isProject == true)) {
                        // not open or deleted
                        PSoCCreatorXMLFileDataProvider.getDataProvider().remove(p);
                        return false;
                    } else if(isOpen == false) {
                        // must not be in the workspace
                        return false;
                    } else if (kind == IResourceDelta.CHANGED){
                        // The OPEN flag marks a change in open state. Since the project is open
                        // here, it has just been opened.
                        if((delta.getFlags() & IResourceDelta.OPEN) != 0 && isProject == true){
                            boolean loadXML = true;
                            PSoCCreatorXMLFileDataProvider dp = PSoCCreatorXMLFileDataProvider.getDataProvider();
                            // don't bother if we already have the data
                            if(null != dp.getData(p, true)){
                                loadXML = false;
                            }

                            if(dp != null && loadXML){
                                updateProject(p, true);
                                return true;
                            }
                        }
                        
                        // files
                        if(resource instanceof IFile){ 
                            // Matches by name alone, case-insensitively, at any depth.
                            // Export/PSoCCreatorExportIDE.xml and
                            // Generated_Source/PSoCCreatorExportIDE.xml both trigger an update,
                            // passing false for isOpen.
                            if(resource.getName().equalsIgnoreCase(PSoCCreatorImportUtils.GetIDEXMLFileName(p))){
                                updateProject(p, false);
                                return true;
                            }
                        }
                    }
                    
                    // visit the children as well
                    return true;
                }
                
                private void updateProject(IProject p, boolean isOpen) {
                    PSoCCreatorSyncCommand.UpdateProject(p, isOpen);
                }
            });
        } catch (CoreException e) {
            // A CoreException thrown during the visit, for example from hasNature, stops the rest
            // of the delta from being visited and is only logged.
            PSoCCreatorImportPlugin.logError(e.getMessage());
        }
    }

}
