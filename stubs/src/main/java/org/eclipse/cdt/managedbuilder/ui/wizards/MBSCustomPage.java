/* Stand-in for Eclipse CDT (served by no registry): only the members that the plug-in and the host example call. */
package org.eclipse.cdt.managedbuilder.ui.wizards;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;

/** A page that a plug-in adds to the new-project wizard; it is complete when isCustomPageComplete says so. */
public abstract class MBSCustomPage implements IWizardPage {
    protected IWizard wizard;
    protected String pageID;
    private IWizardPage previousPage;

    protected abstract boolean isCustomPageComplete();

    public String getPageID() {
        return pageID;
    }

    @Override
    public boolean isPageComplete() {
        return isCustomPageComplete();
    }

    @Override
    public boolean canFlipToNextPage() {
        return isPageComplete() && getNextPage() != null;
    }

    @Override
    public IWizardPage getNextPage() {
        return wizard.getNextPage(this);
    }

    @Override
    public IWizardPage getPreviousPage() {
        return previousPage != null ? previousPage : wizard.getPreviousPage(this);
    }

    @Override
    public void setPreviousPage(IWizardPage page) {
        previousPage = page;
    }

    @Override
    public IWizard getWizard() {
        return wizard;
    }

    @Override
    public void setWizard(IWizard newWizard) {
        wizard = newWizard;
    }
}
