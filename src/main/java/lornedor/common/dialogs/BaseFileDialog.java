/*
 * Gives every file-dialog hook an empty body, so subclasses override only the events they need.
 */
package lornedor.common.dialogs;

import android.app.Dialog;

public class BaseFileDialog implements FileDialogInterface {
	public void OnInitParams() {}
	public void OnCreateDialog(Dialog mDialog) {}
	public void OnConfirmBtnClick(String sDir, String sPath, String sName) {}
	public void OnChangeDirectory(Dialog mDialog, String sDir) {}
	public void OnSelectedFile(Dialog mDialog, String sFile) { }
}
