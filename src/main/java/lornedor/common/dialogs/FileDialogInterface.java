/*
 * Hooks a file dialog calls to reset settings and report confirmation.
 */
package lornedor.common.dialogs;

public interface FileDialogInterface {
	void OnInitParams();
	void OnConfirmBtnClick(String sDir, String sPath, String sName);
}
