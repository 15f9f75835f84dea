/* Host stand-in for Eclipse with CDT, the program's start: boots Eclipse with the plug-in, opens CDT's new-project wizard on a copy of the sample export, and after Finish asks the project type's environment supplier for the build environment, as a build does, and prints it with the tools' options. */
package cdt.standin;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

public final class Host {
    public static final String PROJECT_TYPE = "com.caltemex.psoccreatorimport.projectType";
    public static final String[] TOOLS = { "cdt.managedbuild.tool.gnu.cross.c.compiler",
            "cdt.managedbuild.tool.gnu.cross.assembler", "cdt.managedbuild.tool.gnu.cross.c.linker" };

    private Host() {
    }

    /** Arguments: [location [project name]]; -Dhost.auto=true fills the GCC path and presses Finish itself. */
    public static void main(String[] args) throws Exception {
        Path dir = Paths.get("target", "host").toAbsolutePath();
        EclipseHost.boot(dir);
        try {
            for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
                project.delete(false, true, null);
            }
            Path sample = export(Paths.get("stubs", "sample"), dir.resolve("sample"));
            System.out.println("Sample export: " + sample.resolve("Design01.cydsn") + " (Cortex-M3), "
                    + sample.resolve("Design02.cydsn") + " (Cortex-M0); GCC path: " + sample.resolve("gcc/bin"));
            NewProjectWizard wizard = new NewProjectWizard(PROJECT_TYPE, args.length > 1 ? args[1] : "Design01",
                    args.length > 0 ? args[0] : sample.resolve("Design01.cydsn").toString());
            WizardDialog dialog = new WizardDialog(null, wizard);
            if (Boolean.getBoolean("host.auto")) {
                Display.getDefault().timerExec(500, () -> {
                    press(dialog.getShell(), "&Next >");
                    texts(dialog.getCurrentPage().getControl()).get(1).setText(sample.resolve("gcc/bin").toString());
                    press(dialog.getShell(), "&Finish");
                });
            }
            if (dialog.open() == Window.OK) {
                pump(1000);
                print(wizard.project, System.out);
            }
        } finally {
            EclipseHost.shutdown();
        }
    }

    /**
     * Stands in for PSoC Creator's export: copies the sample folders and writes the design
     * folders' absolute paths where the export XML says @DESIGN_DIR@.
     */
    public static Path export(Path sample, Path target) throws IOException {
        if (Files.exists(target)) {
            try (Stream<Path> old = Files.walk(target)) {
                for (Path p : (Iterable<Path>) old.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }
        try (Stream<Path> files = Files.walk(sample)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = target.resolve(sample.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else if (from.getFileName().toString().endsWith(".xml")) {
                    Path design = to.getParent().getParent().toAbsolutePath();
                    Files.writeString(to, Files.readString(from).replace("@DESIGN_DIR@", design.toString()));
                } else {
                    Files.copy(from, to);
                }
            }
        }
        return target;
    }

    /** Asks for the project's build environment as a build does and prints what the project sets, then the tools' options. */
    public static void print(IProject project, PrintStream out) throws BuildException {
        IManagedProject managed = ManagedBuildManager.getBuildInfo(project).getManagedProject();
        Map<String, String> env = ManagedBuildManager.getEnvironmentVariableProvider().getEnvironment(managed);
        out.println("Build environment of " + project.getName() + ":");
        env.forEach((name, value) -> {
            if (!Objects.equals(System.getenv(name), value)) {
                out.println("  " + name + "=" + value);
            }
        });
        for (IConfiguration cfg : managed.getConfigurations()) {
            out.println("Configuration " + cfg.getName() + ":");
            for (String toolId : TOOLS) {
                for (ITool tool : cfg.getToolChain().getToolsBySuperClassId(toolId)) {
                    for (IOption option : tool.getOptions()) {
                        String value;
                        try {
                            value = String.join(" ", option.getBasicStringListValue());
                        } catch (BuildException e) {
                            value = option.getStringValue();
                        }
                        out.println("  " + option.getId() + " = " + value);
                    }
                }
            }
        }
        ManagedBuildManager.saveBuildInfo(project, true);
    }

    /** Runs the UI events (asyncExec work) for the time given. */
    public static void pump(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (!Display.getDefault().readAndDispatch()) {
                Thread.sleep(10);
            }
        }
    }

    /** The text fields below the control, in the order they were made. */
    public static List<Text> texts(Control control) {
        List<Text> texts = new ArrayList<Text>();
        if (control instanceof Text && control.isVisible()) {
            texts.add((Text) control);
        } else if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                texts.addAll(texts(child));
            }
        }
        return texts;
    }

    /** Presses the enabled button with the label below the control, as a click does; false when there is none. */
    public static boolean press(Control control, String label) {
        if (control instanceof Button && label.equals(((Button) control).getText()) && control.isEnabled()) {
            if ((control.getStyle() & SWT.CHECK) != 0) {
                ((Button) control).setSelection(!((Button) control).getSelection());
            }
            control.notifyListeners(SWT.Selection, new Event());
            return true;
        } else if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                if (press(child, label)) {
                    return true;
                }
            }
        }
        return false;
    }
}
