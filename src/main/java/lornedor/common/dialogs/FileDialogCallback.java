/*
 * Receives a file dialog's confirmed result packed into a Bundle.
 */
package lornedor.common.dialogs;

import android.os.Bundle;

public interface FileDialogCallback {
	void OnBtnConfirmClick(Bundle bundle);
}
