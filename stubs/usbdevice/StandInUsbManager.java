// Stand-in for the system's USB permission dialog, not a real one: a Robolectric shadow of
// UsbManager that every test gets (see robolectric.properties). requestPermission answers as the
// user does: it allows by default, and denies once a test calls setUserAllows(false).
package usbdevice;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {
	private boolean userAllows = true;

	public void setUserAllows(boolean allows) {
		userAllows = allows;
	}

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) {
		// Answers at once without a dialog; the real UsbManager waits for the user.
		if (userAllows)
			grantPermission(device);
		Intent answer = new Intent();
		answer.putExtra(UsbManager.EXTRA_DEVICE, device);
		answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, userAllows);
		try {
			pi.send(RuntimeEnvironment.getApplication(), 0, answer);
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
	}
}
