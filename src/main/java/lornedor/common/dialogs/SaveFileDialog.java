/*
 * Limits the file browser to directories and hands the chosen directory to the callback in a
 * bundle under the key CurDir.
 */
package lornedor.common.dialogs;

import android.os.Bundle;

public class SaveFileDialog extends BrowserFileDialog {
    public void OnInitParams() {
        mOnlyDir = true;
    }

    public void OnConfirmBtnClick(String sDir, String sPath, String sName) {
        Bundle bundle = new Bundle();
        bundle.putString("CurDir", sDir);
        mCallback.OnBtnConfirmClick(bundle);
    }

}
