// Stand-in for a USB device, not a real one: a Robolectric shadow of UsbDeviceConnection that every
// test gets (see robolectric.properties). Each opened connection has a file descriptor of its own,
// reads its serial number from the UsbDevice it was opened for, and loops bulk transfers back:
// what is written to an OUT endpoint is read from an IN endpoint.
package usbdevice;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class StandInUsbDeviceConnection extends ShadowUsbDeviceConnection {
	private static final AtomicInteger lastDescriptor = new AtomicInteger(2);

	@RealObject
	private UsbDeviceConnection realConnection;
	private final int descriptor = lastDescriptor.incrementAndGet();
	private final ArrayDeque<Byte> loopback = new ArrayDeque<>();

	@Implementation
	protected int getFileDescriptor() {
		return descriptor;
	}

	@Implementation
	protected String getSerial() {
		UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
		return device.getSerialNumber();
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	// An IN transfer with nothing to read returns -1, as a timed-out transfer does.
	@Implementation
	@Override
	protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		// The timeout is ignored and the call never blocks; the real UsbDeviceConnection waits up
		// to the timeout.
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			for (int i = 0; i < length; i++)
				loopback.add(buffer[offset + i]);
			return length;
		}
		if (loopback.isEmpty())
			return -1;
		int count = Math.min(length, loopback.size());
		for (int i = 0; i < count; i++)
			buffer[offset + i] = loopback.poll();
		return count;
	}
}
