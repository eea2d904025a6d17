/*
 * Tests a helper that finds USB mass-storage devices by a "bus.address" name, asks for permission,
 * opens them and moves data. Two devices are registered with UsbManager: a mass-storage disk and a
 * HID device, both without permission. Permission answers come back through `PermissionHandler` on
 * the main looper, so `idle()` has to run before checking them. Once `open` has succeeded, the
 * shadowed connection gives each open a descriptor, sends OUT transfers back on IN transfers, and
 * reports the device's own serial.
 */
package lornedor.device.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import usbdevice.StandInUsbManager;

@RunWith(RobolectricTestRunner.class)
public class USBStorageHelperTest {
	/**
	 * This name matches the device path "/dev/bus/usb/001/002". Open later splits it into a bus
	 * "001" and an address "002".
	 */
	private static final String DISK = "001.002";

	private UsbManager manager;
	private USBStorageHelper usb;
	/**
	 * Stays at -1 until a permission message arrives. After that it holds the message's arg1,
	 * which is 1 when granted and 0 when denied.
	 */
	private int permissionAnswer = -1;

	private static final UsbEndpoint IN = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
	private static final UsbEndpoint OUT = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);

	/**
	 * Builds a device with one configuration and one interface of the given class, vendor 0x1a2b
	 * and product 0x003c. Its serial reader returns `serial`.
	 */
	private static UsbDevice device(String name, int interfaceClass, int interfaceSubclass, String serial, Parcelable... endpoints) {
		UsbInterface intf = new UsbInterface(0, 0, null, interfaceClass, interfaceSubclass, 0);
		intf.setEndpoints(endpoints);
		UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
		config.setInterfaces(new Parcelable[] { intf });
		return new UsbDevice.Builder(name, 0x1a2b, 0x003c, 0, 0, 0, null, null, "1.0",
				new UsbConfiguration[] { config }, serial, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return serial;
					}
				});
	}

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		shadowOf(manager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_MASS_STORAGE, 6, "SN-DISK", IN, OUT), false);
		shadowOf(manager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_HID, 1, "SN-HID", IN, OUT), false);
		// The handler is replaced so the test gets each MSG_USB_PERMISSION answer on the main
		// looper.
		usb = new USBStorageHelper(context, context.getPackageName());
		usb.PermissionHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == USBStorageHelper.MSG_USB_PERMISSION)
					permissionAnswer = msg.arg1;
			}
		};
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * RequestPermission only starts the request, and the grant arrives after idling, so Open is
	 * called last.
	 */
	private void open(String sName) throws Exception {
		usb.RequestPermission(sName);
		idle();
		assertTrue(usb.Open(sName));
	}

	@Test
	public void getListGivesOnlyMassStorage() {
		// The HID device is left out. The entry has the form "bus.addr=VID.PID", with the IDs as
		// four uppercase hex digits.
		assertEquals(Collections.singletonList("001.002=1A2B.003C"), usb.GetList());
	}

	@Test
	public void requestPermissionReportsTheUsersAnswer() throws Exception {
		// The first request returns false while it waits for the answer. After idling it is
		// granted, so a second request returns true at once.
		assertFalse(usb.RequestPermission(DISK));
		assertTrue(usb.FRequestingPermission);
		idle();
		assertEquals(1, permissionAnswer);
		assertTrue(usb.FGrantedPermission);
		assertTrue(usb.RequestPermission(DISK));

		((StandInUsbManager) shadowOf(manager)).setUserAllows(false);
		// Denying the request gives an answer of 0 and clears `FGrantedPermission`.
		assertFalse(usb.RequestPermission("001.003"));
		idle();
		assertEquals(0, permissionAnswer);
		assertFalse(usb.FGrantedPermission);

		// A name that matches no device returns false and leaves `FoundDev` false.
		assertFalse(usb.RequestPermission("009.009"));
		assertFalse(usb.FoundDev);
	}

	@Test
	public void openFillsTheDeviceInfoOnce() throws Exception {
		// Open fails without permission. After a successful open, a second Open on the same device
		// also returns false.
		assertFalse(usb.Open(DISK));
		open(DISK);
		assertTrue(usb.FileHandle > 0);
		assertEquals("001", usb.BusNum);
		assertEquals("002", usb.DevAddr);
		assertEquals(0x1a2b, usb.wVid);
		assertEquals(0x003c, usb.wPid);
		assertEquals(0x81, usb.endpoint_in);
		assertEquals(0x02, usb.endpoint_out);
		assertTrue(usb.HasOpen(DISK));
		assertFalse(usb.Open(DISK));
	}

	@Test
	public void transfersMoveDataOnlyThroughTheOpenHandle() throws Exception {
		open(DISK);
		byte[] data = new byte[1300];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		// All 1300 bytes come back in order. Once the looped-back data is used up, the next IN
		// transfer returns -1.
		assertEquals(1300, usb.BulkTransfer(usb.FileHandle, 0x02, data, data.length, 1000));
		byte[] back = new byte[1300];
		assertEquals(1300, usb.BulkTransfer(usb.FileHandle, 0x81, back, back.length, 1000));
		assertArrayEquals(data, back);
		assertEquals(-1, usb.BulkTransfer(usb.FileHandle, 0x81, back, back.length, 1000));

		// With a handle that was never opened, the bulk transfer returns 0 and the control
		// transfer returns LIBUSB_ERROR_NOT_SUPPORTED. The open handle returns all 18 bytes of the
		// control transfer.
		assertEquals(0, usb.BulkTransfer(usb.FileHandle + 1, 0x02, data, data.length, 1000));
		assertEquals(usb.LIBUSB_ERROR_NOT_SUPPORTED, usb.ControlTransfer(usb.FileHandle + 1, 0x80, 6, 0x100, 0, back, 18, 1000));
		assertEquals(18, usb.ControlTransfer(usb.FileHandle, 0x80, 6, 0x100, 0, back, 18, 1000));
	}

	@Test
	public void transfersOnADeviceWithOnlyAnOutEndpoint() throws Exception {
		shadowOf(manager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", UsbConstants.USB_CLASS_MASS_STORAGE, 6, "SN-OUT", OUT), false);
		open("001.004");
		byte[] data = new byte[100];
		assertEquals(100, usb.BulkTransfer(usb.FileHandle, 0x02, data, data.length, 1000));
		assertEquals(0, usb.BulkTransfer(usb.FileHandle, 0x81, data, data.length, 1000));
	}

	@Test
	public void getSerialNumberReadsTheDevice() throws Exception {
		// The serial can be read by name before the device is opened, or with no argument after it
		// is open.
		assertEquals("SN-DISK", usb.GetSerialNumber(DISK));
		open(DISK);
		assertEquals("SN-DISK", usb.GetSerialNumber());
	}

	@Test
	public void closeOnlyOnce() throws Exception {
		open(DISK);
		// The first Close returns true and closes the device. A second Close returns false.
		assertTrue(usb.Close());
		assertFalse(usb.HasOpen(DISK));
		assertFalse(usb.Close());
	}
}
