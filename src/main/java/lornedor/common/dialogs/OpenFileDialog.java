/*
 * Picks one file. OK starts disabled when the dialog shows, is disabled again on each directory
 * change and is enabled once a file is clicked; confirming sends the path in a Bundle under "Path"
 * to the static callback.
 */
package lornedor.common.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.Button;

public class OpenFileDialog extends BrowserFileDialog{

	public OpenFileDialog() {
	}
	
	public void OnInitParams() {
		mOnlyDir = false;
	}
	
	public void OnCreateDialog(Dialog mDialog) {
		Button positiveButton = ((AlertDialog)mDialog).getButton(AlertDialog.BUTTON_POSITIVE);  
		positiveButton.setEnabled(false);
	}
	
	 
	/**
	 * sPath is the last clicked entry, which the OK enablement limits to a file.
	 */
	public void OnConfirmBtnClick(String sDir, String sPath, String sName) {
		Bundle bundle = new Bundle();
		bundle.putString("Path", sPath);
		mCallback.OnBtnConfirmClick(bundle);
	}
	public void OnChangeDirectory(Dialog mDialog, String sDir) {
		Button positiveButton = ((AlertDialog)mDialog).getButton(AlertDialog.BUTTON_POSITIVE);  
		positiveButton.setEnabled(false);
	}

	public void OnSelectedFile(Dialog mDialog, String sFile) {
		Button positiveButton = ((AlertDialog)mDialog).getButton(AlertDialog.BUTTON_POSITIVE);  
		positiveButton.setEnabled(true);
	}
}
