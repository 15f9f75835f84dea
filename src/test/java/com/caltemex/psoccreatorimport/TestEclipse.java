package com.caltemex.psoccreatorimport;

import cdt.standin.EclipseHost;
import cdt.standin.Host;
import com.caltemex.psoccreatorimport.ui.PSoCCreatorImportWizardRunnable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/** Boots the real Eclipse runtime once for the test run, and makes projects from copies of the sample export. */
public final class TestEclipse {
    private static Path dir;

    private TestEclipse() {
    }

    public static synchronized void boot() throws Exception {
        if (dir == null) {
            dir = Files.createTempDirectory("psoc-import-test");
            EclipseHost.boot(dir);
        }
    }

    /** A fresh copy of stubs/sample, exported for the test. */
    public static Path export(String name) throws Exception {
        return Host.export(Paths.get("stubs", "sample"), dir.resolve(name));
    }

    /** A new open project at the location, with the managed build info of the plug-in's project type. */
    public static IProject project(String name, Path location) throws Exception {
        IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(name);
        description.setLocation(IPath.fromOSString(location.toString()));
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        project.create(description, null);
        project.open(null);
        ManagedBuildManager.createBuildInfo(project, Host.PROJECT_TYPE);
        return project;
    }

    /** A project of the sample design, imported by the finish operation as the wizard runs it. */
    public static IProject imported(String name, String design) throws Exception {
        Path sample = export(name);
        IProject project = project(name, sample.resolve(design));
        new PSoCCreatorImportWizardRunnable(name, "arm-none-eabi-", sample.resolve("gcc/bin").toString()).run();
        Host.pump(300);
        return project;
    }
}
