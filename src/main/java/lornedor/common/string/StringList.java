package lornedor.common.string;

import java.util.ArrayList;

/**
 * A list of "name=value" strings.
 */
public class StringList extends ArrayList<String> {
	/**
	 * Replaces the value of the entry named sName, or appends "sName=sValue" when there is none.
	 */
	public void SetValue(String sName, String sValue) {
		String sEntry = sName + "=" + sValue;
		for (int i = 0; i < size(); i++) {
			// Matching on "=" keeps name "a" from hitting entry "ab=1"; only the first matching
			// entry is replaced.
			if (get(i).startsWith(sName + "=")) {
				set(i, sEntry);
				return;
			}
		}
		add(sEntry);
	}
}
