/*
 * Exposes the plug-in's user-visible strings as public static fields that Eclipse NLS fills from a
 * localized properties bundle when the class loads. Each field's name is the key looked up in that
 * bundle. The fields start as empty strings, and the static block runs after those initializers,
 * so the bundle values replace them. Other classes read the fields directly, for example as dialog
 * titles and button labels.
 */
package com.caltemex.psoccreatorimport;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Bundle base name. NLS resolves it as messages.properties in this package, plus any
     * locale-specific variants.
     */
    private static final String BUNDLE_NAME = "com.caltemex.psoccreatorimport.messages"; //$NON-NLS-1$
    
    public static String PSoCCreatorImportWizardPageTitle = "";
    public static String PSoCCreatorImportWizardPageDescription = "";
    public static String PSoCCreatorImportWizardPageName = "";
    public static String PSoCCreatorImportWizardTooltip1 = "";
    public static String PSoCCreatorImportWizardTooltip2 = "";
    public static String PSoCCreatorImportWizardPrefixLabel = "";
    public static String PSoCCreatorImportWizardPathLabel = "";
    public static String PSoCCreatorImportWizardBrowseText = "";
    public static String PSoCCreatorImportMinimumProjectVersionWarning = "";
    public static String PSoCCreatorImportOKButtonLabel = "";
    public static String PSoCCreatorImportWarningDialogTitle = "";
    public static String PSoCCreatorImportErrorDialogTitle = "";
    public static String PSoCCreatorImportErrorIDEXMLFailed = "";
    public static String PSoCCreatorImportErrorResourceFilterFailed = "";
    public static String PSoCCreatorImportWarningIgnoreInFuture = "";
    public static String PSoCCreatorImportErrorLinkedResource = "";
    public static String PSoCCreatorImportErrorLinkedResourceReasons = "";
    public static String PSoCCreatorImportErrorContactCypress = "";
    public static String PSoCCreatorImportErrorSavingSettings = "";
    public static String PSoCCreatorImportErrorInvalidGCCToolsPrefix = "";
    public static String PSoCCreatorImportErrorInvalidGCCToolsPath = "";
    public static String PSoCCreatorImportErrorInvalidProjectPath = "";
    public static String PSoCCreatorImportErrorInvalidProjectFolder = "";
    public static String PSoCCreatorImportErrorProjectNotExported = "";
    public static String PSoCCreatorImportErrorFolderCreation = "";
    
    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private so the class is never instantiated; all access goes through the static fields.
     */
    private Messages() {}
}
