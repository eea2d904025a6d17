package lornedor.common.util;

import android.view.View;

public class Util {
	/**
	 * Returns a fresh id for a view built in code.
	 */
	public static int generateViewId() {
		// View.generateViewId needs API level 17 or later.
		return View.generateViewId();
	}
}
