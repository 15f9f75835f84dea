/*
 * Implements the PSoC Creator project nature. configure and deconfigure delegate to static helpers
 * that rewrite the project description's list of nature IDs. The static methods can also be called
 * directly on any project without a nature instance. All of them do nothing on closed projects and
 * log CoreExceptions instead of throwing them.
 */
package com.caltemex.psoccreatorimport.sync;

import com.caltemex.psoccreatorimport.PSoCCreatorImportPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

public class PSoCCreatorProjectNature implements IProjectNature {
    /**
     * The project listener looks for this ID when deciding whether a project's deltas concern this
     * plug-in.
     */
    public final static String PSOC_CREATOR_NATURE_ID = "com.caltemex.psoccreatorimport.PSoCCreatorNature";

    private IProject project = null;
    
    @Override
    public IProject getProject() {
        return project;
    }
    
    @Override
    public void setProject(IProject proj) {
        this.project = proj;
    }
    
    @Override
    public void configure() throws CoreException {
        // Before setProject has been called, configure and deconfigure do nothing.
        if (project != null) {
            addNature(project);
        }
    }
    
    @Override
    public void deconfigure() throws CoreException {
        if (project != null) {
            removeNature(project);
        }
    }
    
    public static void addNature(IProject proj) {
        // A closed project's description is not read, so it is left unchanged without any message.
        if(!proj.isOpen()) { 
            return;
        }
        
        
        IProjectDescription description = null;
        try {
            description = proj.getDescription();
        } catch (CoreException e) {
            PSoCCreatorImportPlugin.logError(e.getMessage());
            return;
        }
        
        List<String> list = new ArrayList<String>();
        list.addAll(Arrays.asList(description.getNatureIds()));
        // Prevents duplicates: for natures [a], the result is [a, PSOC_CREATOR_NATURE_ID]; if the
        // ID is already present, nothing is written.
        if(list.indexOf(PSOC_CREATOR_NATURE_ID) != -1) {
            return;
        } else {
            list.add(PSOC_CREATOR_NATURE_ID);
            description.setNatureIds(list.toArray(new String[list.size()]));
            try {
                proj.setDescription(description, null);
            } catch (CoreException e) {
                PSoCCreatorImportPlugin.logError(e.getMessage());
            }
        }
        return;
    }
    
    public static boolean hasNature(IProject proj) {
        try {
            // Returns false both for closed projects and when the nature query throws.
            if(true == proj.isOpen() &&
                   proj.hasNature(PSOC_CREATOR_NATURE_ID)) {
                return true;
            }
        } catch (CoreException e) {
            PSoCCreatorImportPlugin.logError(e.getMessage());
        }
        return false;
    }
    
    public static void removeNature(IProject proj) {
        if(!proj.isOpen()) { 
            return;
        }
        
        IProjectDescription description = null;
        try {
            description = proj.getDescription();
        } catch (CoreException e) {
            PSoCCreatorImportPlugin.logError(e.getMessage());
            return;
        }
        
        List<String> list = new ArrayList<String>();
        list.addAll(Arrays.asList(description.getNatureIds()));
        int idx = list.indexOf(PSOC_CREATOR_NATURE_ID);
        if(idx == -1) {
            return;
        } else {
            // Removes by index, so only the first occurrence of the ID is dropped.
            list.remove(idx);
            description.setNatureIds(list.toArray(new String[list.size()]));
            try {
                proj.setDescription(description, null);
            } catch (CoreException e) {
                PSoCCreatorImportPlugin.logError(e.getMessage());
            }
        }
        return;      
    }

}
