package com.caltemex.psoccreatorimport.ui;

import com.caltemex.psoccreatorimport.Messages;
import com.caltemex.psoccreatorimport.PSoCCreatorImportPlugin;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * PSoCCreatorImportMessageDialog
 * 
 * A message dialog with an extra checkbox.
 * 
 * Allows the user to mute the version checking message.
 * 
 *
 */
public class PSoCCreatorImportMessageDialog extends MessageDialog {

	/**
	 * m_checkbox = Reference to containing checkbox
	 */
	private Button  m_checkbox = null;
	
	/**
	 * s_VersionCheckSettingName = Name used to retrieve the stored preference
	 */
	public static String s_VersionCheckSettingName = "IgnoreVersionFlag";

	/**
	 * Constructor
	 * 
	 * Calls up to initialize the superclass.
	 * 
	 * @param parentShell
	 * @param dialogTitle
	 * @param dialogTitleImage
	 * @param dialogMessage
	 * @param dialogImageType
	 * @param dialogButtonLabels
	 * @param defaultIndex
	 */
	public PSoCCreatorImportMessageDialog(Shell parentShell,
			String dialogTitle, Image dialogTitleImage, String dialogMessage,
			int dialogImageType, String[] dialogButtonLabels, int defaultIndex) {
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage,
				dialogImageType, dialogButtonLabels, defaultIndex);
	}

	/**
	 * createDialogArea
	 * 
	 * Called from the superclass. 
	 * Calls up to render the rest of the dialog first.
	 * Draw the checkbox and add it to the supplied painting object.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// The superclass result is ignored, and the checkbox is added to the same parent below the
		// message.
		super.createDialogArea(parent);
		
		IDialogSettings settings = PSoCCreatorImportPlugin.getDefault().getDialogSettings();

		m_checkbox = new Button(parent, SWT.CHECK);
		m_checkbox.setText(Messages.PSoCCreatorImportWarningIgnoreInFuture);
		// An unset entry reads as false, so the box starts unchecked the first time.
		boolean bSelection = settings.getBoolean(s_VersionCheckSettingName);
		m_checkbox.setSelection(bSelection);

 		// The parent is returned instead of the superclass's control.
 		return parent;
	}

	/**
	 * buttonPressed
	 * 
	 * Called when the buttons in the dialog are pressed.
	 * 
	 * On OK, stores the checkbox state in the dialog settings,
	 * then calls up to let the superclass handle the button.
	 * 
	 * param buttonId
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// check which button is pressed

		if (buttonId == Dialog.OK) {
			// handle events of checkbox's result
			IDialogSettings settings = PSoCCreatorImportPlugin.getDefault().getDialogSettings();
			// Only OK stores the state. Cancel or close keeps the previously saved value.
			settings.put(s_VersionCheckSettingName, m_checkbox.getSelection());
		}
		// The superclass closes the dialog, which disposes the checkbox, so its state must be read
		// before this call.
		super.buttonPressed(buttonId);
	}
}
