/* Host stand-in: CDT's new-project wizard for a managed-build project type, a main page (name and location) and then the pages contributed for the project type. Finish creates the project with the project type's build info and runs the pages' operations. */
package cdt.standin;

import java.util.List;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.wizards.MBSCustomPageManager;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class NewProjectWizard extends Wizard {
    private final String projectTypeId;
    private final List<IConfigurationElement> pages;
    public final MainPage mainPage;
    public IProject project;

    public NewProjectWizard(String projectTypeId, String name, String location) {
        this.projectTypeId = projectTypeId;
        this.pages = MBSCustomPageManager.getPageElements(projectTypeId);
        this.mainPage = new MainPage(name, location);
        setWindowTitle("New C Project");
    }

    @Override
    public void addPages() {
        addPage(mainPage);
        try {
            for (IConfigurationElement page : pages) {
                addPage(MBSCustomPageManager.createPage(page));
            }
        } catch (CoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean performFinish() {
        try {
            IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(mainPage.getProjectName());
            description.setLocation(mainPage.getLocationPath());
            project = ResourcesPlugin.getWorkspace().getRoot().getProject(mainPage.getProjectName());
            project.create(description, null);
            project.open(null);
            ManagedBuildManager.createBuildInfo(project, projectTypeId);
            ManagedBuildManager.saveBuildInfo(project, true);
            for (IConfigurationElement page : pages) {
                Runnable operation = MBSCustomPageManager.createOperation(page);
                if (operation != null) {
                    operation.run();
                }
            }
            return true;
        } catch (CoreException e) {
            mainPage.setErrorMessage(e.getMessage());
            return false;
        }
    }

    /** CDT's main page: the project name and its location, the folder that holds the sources. */
    public static final class MainPage extends WizardNewProjectCreationPage {
        private final String initialName;
        private final String initialLocation;
        public Text name;
        public Text location;

        MainPage(String name, String location) {
            super("mainPage");
            setTitle("C Project");
            setDescription("Create a C project in the folder that holds its sources.");
            this.initialName = name;
            this.initialLocation = location;
        }

        @Override
        public void createControl(Composite parent) {
            Composite composite = new Composite(parent, SWT.NONE);
            composite.setLayout(new GridLayout(2, false));
            new Label(composite, SWT.NONE).setText("Project name:");
            name = new Text(composite, SWT.BORDER);
            new Label(composite, SWT.NONE).setText("Location:");
            location = new Text(composite, SWT.BORDER);
            name.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            location.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            name.setText(initialName);
            location.setText(initialLocation);
            name.addModifyListener(e -> validate());
            location.addModifyListener(e -> validate());
            setControl(composite);
            validate();
        }

        private void validate() {
            // Checks only for an empty name or location and an existing project; the Eclipse page
            // also tests the name against the workspace's naming rules and checks that the
            // location is usable.
            boolean valid = !getProjectName().isEmpty() && !location.getText().isEmpty()
                    && !ResourcesPlugin.getWorkspace().getRoot().getProject(getProjectName()).exists();
            setErrorMessage(valid ? null : "Enter the name of a new project and its location.");
            setPageComplete(valid);
        }

        @Override
        public String getProjectName() {
            return name.getText().trim();
        }

        @Override
        public IPath getLocationPath() {
            return new Path(location.getText().trim());
        }

        @Override
        public java.net.URI getLocationURI() {
            return URIUtil.toURI(getLocationPath());
        }

        @Override
        public boolean useDefaults() {
            // Always false, so the location field is always used; the Eclipse page answers with
            // the state of its default-location check box.
            return false;
        }

        @Override
        public void setVisible(boolean visible) {
            // Only shows or hides the control; the Eclipse page also gives the name field focus
            // when it is shown.
            getControl().setVisible(visible);
        }
    }
}
