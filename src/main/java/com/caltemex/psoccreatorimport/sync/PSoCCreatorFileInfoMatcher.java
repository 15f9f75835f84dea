package com.caltemex.psoccreatorimport.sync;

import com.caltemex.psoccreatorimport.xml.PSoCCreatorXMLFileData;
import com.caltemex.psoccreatorimport.xml.PSoCCreatorXMLFileDataProvider;

import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.filtermatchers.AbstractFileInfoMatcher;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class PSoCCreatorFileInfoMatcher extends AbstractFileInfoMatcher {

    private PSoCCreatorXMLFileData m_data = null;

    public PSoCCreatorFileInfoMatcher() {
    }

    public void initialize(IProject project, Object arguments) throws CoreException {
        // The data is fetched once here and reused for every match call.
        m_data = PSoCCreatorXMLFileDataProvider.getDataProvider().getData(project);
    }

    @Override
    public boolean matches(IContainer parent, IFileInfo fileInfo) {
        boolean ret = true;

        String fileName = fileInfo.getName();

        if (parent.getProject() == null) {
            return true;
        }

        // With no project or no export data, nothing is excluded.
        if (m_data == null) {
            return true;
        }

        // exclude files inside excluded folders and items matching an excluded path
        IPath projectRelative = parent.getProjectRelativePath();
        String parentString = projectRelative.toPortableString();
        boolean isDirectory = fileInfo.isDirectory();
        
        String fullPath = projectRelative.append(fileName).toPortableString();
        for (String item : m_data.getExcludedItems()) {
            // Entries are in portable path form.
            // A file is dropped when its parent's project-relative path is an entry or lies below
            // one, so entry "lib" drops "lib/sub/a.c" but not "lib2/a.c". A folder is dropped only
            // when its own path equals an entry exactly.
            if (!isDirectory && (parentString + "/").startsWith(item + "/")) {
                return false;
            }
            else if (fullPath.equals(item)) {
                return false;
            }
        }


        return ret;
    }

}
