/*
 * Wraps Android's UsbManager so one USB device at a time can be found by a "bus.device" name taken
 * from its device path, granted access, opened, and driven with control and bulk transfers. Create
 * gets the UsbManager and registers a receiver for a package-specific permission broadcast.
 * RequestPermission starts the system request, and the receiver stores the answer in public flags
 * and posts MSG_USB_PERMISSION to PermissionHandler. Open calls ConnectUSB and then
 * collectUsbDeviceInfo, which fills the public descriptor fields and picks the transfer endpoints.
 * The transfer methods act only when given the FileHandle that Open stored, and Close releases the
 * connection and clears those fields.
 */
package lornedor.device.usb;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import lornedor.common.string.StringList;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class USBStorageHelper {
	private static final String TAG = "Secuzre/Device/usb/USBStorageHelper";

	// Receives MSG_USB_PERMISSION with arg1 set to 1 when access was granted and 0 when denied; if
	// it is null, no message is sent.
	public Handler PermissionHandler;

	// Appended to mAppPkgName to form the one action string that both the pending intent and the
	// receiver's filter use.
	public static final String ACTION_USB_PERMISSION = ".USB_PERMISSION";
	public static final int MSG_USB_PERMISSION = 1234;
	
	// Type codes from GetUSBType. GetUSBType(UsbDevice) returns -1 for an unclassified device, but
	// GetUSBType(String) returns 0 when no device matches, which is the same value as USB_GENERIC.
	private static final int USB_GENERIC = 0;
	private static final int USB_MASS_STORAGE = 1;
	private static final int USB_HID = 2;
	private static final int USB_PRINTER = 3;
	private static final int USB_HUB = 4;

	// Interface subclass values; a device whose first interface has any other subclass is not
	// classified at all.
	private static final int USB_SC_RBC = 0x01;
	private static final int USB_SC_SCSI = 0x06;

	private UsbManager FUsbManager;
	private UsbDevice mUsbDevice;
	private UsbDeviceConnection FUsbDeviceConnection;
	// Set only by collectUsbDeviceInfo, and only for the device that is currently connected;
	// BulkTransfer needs at least one of the two.
	private UsbEndpoint FEndpointIn;
	private UsbEndpoint FEndpointOut;

	private Context FContext;
	private String mAppPkgName;

	public String FReceiveActionName;
	// FReceivePermission turns true once an answer arrives, FGrantedPermission holds that answer,
	// and FRequestingPermission stays true from the request until the answer.
	public boolean FReceivePermission;
	public boolean FGrantedPermission;
	public boolean FRequestingPermission;

	public USBBroadcastReceiver FReceiver;
	private boolean bRegRcv;

	private IntentFilter FFilter;
	private PendingIntent mPermissionIntent;
	private Intent usbIntent;

	// File descriptor of the open connection, or -1 when none; callers pass it back as hUSB to the
	// transfer methods.
	public int FileHandle;
	public String Name;

	// Descriptor fields filled by collectUsbDeviceInfo and reset by a successful Close.
	public String BusNum;
	public String DevAddr;
	public int n_type;
	public int n_speed;
	public int nb_ifaces;
	public int wVid;
	public int wPid;
	public int endpoint_in;
	public int endpoint_out;

	public USBStorageHelper() {

	}

	// Must run before any other call when the no-argument constructor was used, because the
	// context and package name set here feed Create() and RegRcv().
	public void Create(Context ctx, String sAppPkg) {
		FContext = ctx;
		mAppPkgName = sAppPkg;
		Create();
	}

	public USBStorageHelper(Context ctx, String sAppPkg) {
		Create(ctx, sAppPkg);
	}

	// Closes the connection and unregisters the receiver if the object is collected without
	// Destroy having been called.
	@Override
	protected void finalize() {
		Destroy();
	}

	// Returns the connection's file descriptor, or -1 if a connection is already open, permission
	// is not yet held, or no device matches. If permission has not been granted, the first call
	// starts the request and fails, so the caller must retry after the broadcast arrives.
	public int ConnectUSB(String sName) throws InterruptedException {
		UsbDevice uDev = null;
		int nResult = -1;

		if (this.FUsbDeviceConnection != null)
			return nResult;
		if (!RequestPermission(sName))
			return nResult;

		uDev = this.FindDevice(sName);

		if (uDev == null)
			return nResult;
		mUsbDevice = uDev;
		this.FUsbDeviceConnection = this.FUsbManager.openDevice(mUsbDevice);
		if (this.FUsbDeviceConnection != null) {
			nResult = this.FUsbDeviceConnection.getFileDescriptor();
			// a descriptor of 0 is treated as a failed open
			if (nResult == 0)
				nResult = -1;
			

			// Releasing the failed connection keeps the non-null check at the top of this method
			// from blocking later attempts.
			if (nResult == -1) {
				this.FUsbDeviceConnection.close();
				this.FUsbDeviceConnection = null;
				mUsbDevice = null;
			}
		}
		

		return nResult;
	}

	// Builds the pending intent that UsbManager fires with the user's answer, and registers the
	// receiver that catches it. bRegRcv becomes true only if registration succeeds, so unRegRcv
	// never unregisters a receiver that was not registered.
	public void RegRcv() {
		FReceiver = new USBBroadcastReceiver();
		if (FReceiver == null)
			return;
		FReceiver.FUSB = this;
		usbIntent = new Intent();
		usbIntent.setAction(mAppPkgName + ACTION_USB_PERMISSION);
		// Setting the package makes the broadcast explicit, so it is delivered only inside this
		// app.
		usbIntent.setPackage(FContext.getPackageName());
		// UsbManager fills in the answer's extras, so from Android 12 the intent must be mutable.
		mPermissionIntent = PendingIntent.getBroadcast(FContext, 0,
				usbIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
		FFilter = new IntentFilter(mAppPkgName + ACTION_USB_PERMISSION);
		if (FFilter == null)
			return;
		try {
			// From Android 13 a runtime receiver must declare whether it is exported; NOT_EXPORTED
			// keeps other apps from sending it this action.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				FContext.registerReceiver(FReceiver, FFilter,
						Context.RECEIVER_NOT_EXPORTED);
			else
				FContext.registerReceiver(FReceiver, FFilter);
			bRegRcv = true;
		} catch (Exception e) {

		}
	}

	public void unRegRcv() {
		if (FContext == null || FReceiver == null)
			return;
		if (bRegRcv)
			FContext.unregisterReceiver(FReceiver);
		FReceiver = null;

	}

	// Resets the connection state. It stops early when there is no context or no UsbManager, and
	// in that case the receiver is never registered.
	public void Create() {
		bRegRcv = false;
		FReceiveActionName = "";
		FileHandle = -1;
		FUsbDeviceConnection = null;
		if (FContext == null)
			return;
		FUsbManager = (UsbManager) FContext
				.getSystemService(Context.USB_SERVICE);
		if (FUsbManager == null)
			return;
		RegRcv();
	}

	public void Destroy() {
		Close(true);
	}

	public boolean Close() {
		return Close(false);
	}

	// Returns true only if a connection was open, and the descriptor fields are cleared only then;
	// the receiver is unregistered whenever bUnReg is set, whatever the result.
	public boolean Close(boolean bUnReg) {
		boolean bResult = false;

		if (DisConnectUSB()) {
			FileHandle = -1;
			Name = "";
			BusNum = "";
			DevAddr = "";
			n_type = 0;
			n_speed = 0;
			nb_ifaces = 0;
			wVid = 0;
			wPid = 0;
			endpoint_in = 0;
			endpoint_out = 0;
			bResult = true;
		}
		if (bUnReg)
			unRegRcv();
		return bResult;
	}

	// Returns false when nothing is open; otherwise it closes the connection and drops the device
	// and endpoints that BulkTransfer uses.
	public boolean DisConnectUSB() {
		boolean bResult = false;

		if (FUsbDeviceConnection == null)
			return bResult;

		this.FUsbDeviceConnection.close();
		this.FUsbDeviceConnection = null;
		
		mUsbDevice = null;
		FEndpointIn = null;
		FEndpointOut = null;
		bResult = true;
		return bResult;
	}

	// Scans every attached device and compares names without regard to case. It returns null for a
	// null name, no UsbManager, an empty device list, or no match.
	public UsbDevice FindDevice(String sName) {
		UsbDevice uResult = null;
		if (sName == null)
			return uResult;
		if (FUsbManager == null)
			return uResult;
		String sTmp;
		UsbDevice uDev;
		HashMap<String, UsbDevice> sList = FUsbManager.getDeviceList();
		if (sList.size() == 0)
			return uResult;
		Iterator<UsbDevice> deviceIterator = sList.values().iterator();
		while (deviceIterator.hasNext()) {
			uDev = deviceIterator.next();
			if (uDev == null)
				continue;
			// "/dev/bus/usb/BBB/DDD" becomes "BBB.DDD"
			sTmp = uDev.getDeviceName();
			sTmp = sTmp.replaceAll("/dev/bus/usb/", "");
			sTmp = sTmp.replaceAll("/", ".");

			if (sTmp.compareToIgnoreCase(sName) == 0) {
				uResult = uDev;
				break;
			}
		}
		return uResult;
	}

	// Lists only mass-storage devices, mapping each name to its vendor and product IDs as
	// upper-case hex; for example, vendor 0x1a2b and product 0xc give "1A2B.000C".
	public StringList GetList() {
		StringList sResult = new StringList();

		if (FUsbManager == null)
			return sResult;
		String sInfo;
		String sTmp;
		UsbDevice uDev;
		int nVID;
		int nPID;
		HashMap<String, UsbDevice> sList = FUsbManager.getDeviceList();
		if (sList.size() == 0)
			return sResult;
		Iterator<UsbDevice> deviceIterator = sList.values().iterator();
		while (deviceIterator.hasNext()) {
			uDev = deviceIterator.next();
			if (uDev == null)
				continue;
			if (!IsMassStorage(uDev))
				continue;
			nVID = uDev.getVendorId();
			nPID = uDev.getProductId();
			sTmp = uDev.getDeviceName();
			sTmp = sTmp.replaceAll("/dev/bus/usb/", "");
			sTmp = sTmp.replaceAll("/", ".");
			sInfo = String.format("%04x.%04x", nVID, nPID);
			sInfo = sInfo.toUpperCase();
			sResult.SetValue(sTmp, sInfo);
		}
		return sResult;
	}

	// Opens a short-lived second connection, independent of the one Open made, just to read the
	// serial. It returns "" if the device is missing or cannot be opened; getSerial itself may
	// return null.
	public String GetSerialNumber(String sName) {
		String sResult = "";
		UsbDevice uDev = FindDevice(sName);
		if (uDev == null)
			return sResult;
		if (FUsbManager == null)
			return sResult;
		UsbDeviceConnection uConnection = FUsbManager.openDevice(uDev);
		if (uConnection == null)
			return sResult;
		sResult = uConnection.getSerial();
		uConnection.close();
		return sResult;
	}

	// Valid only while a connection from Open is held.
	public String GetSerialNumber() {
		return FUsbDeviceConnection.getSerial();
	}

	// Classifies a device from its first interface only. For example, class 8 (mass storage) with
	// subclass 6 gives USB_MASS_STORAGE, while class 8 with subclass 5 gives -1.
	public int GetUSBType(UsbDevice uDev) {
		int nResult = -1;
		if (uDev == null)
			return nResult;
		if (uDev.getInterfaceCount() == 0)
			return nResult;
		UsbInterface intf = uDev.getInterface(0);
		if (intf == null)
			return nResult;
		int bDeviceClass = intf.getInterfaceClass();
		int bDeviceSubClass = intf.getInterfaceSubclass();
		if (bDeviceSubClass == USB_SC_RBC || bDeviceSubClass == USB_SC_SCSI) {
			if (bDeviceClass == UsbConstants.USB_CLASS_MASS_STORAGE)
				nResult = USB_MASS_STORAGE;
			else if (bDeviceClass == UsbConstants.USB_CLASS_HID)
				nResult = USB_HID;
			else if (bDeviceClass == UsbConstants.USB_CLASS_PRINTER)
				nResult = USB_PRINTER;
			else if (bDeviceClass == UsbConstants.USB_CLASS_HUB)
				nResult = USB_HUB;
			else
				nResult = USB_GENERIC;
		}
		return nResult;
	}

	// Matches the name as FindDevice does and then classifies that device; when nothing matches it
	// falls back to 0.
	public int GetUSBType(String sName) {
		int nResult = 0;
		if (FUsbManager == null)
			return nResult;
		String sTmp;
		UsbDevice uDev;
		HashMap<String, UsbDevice> sList = FUsbManager.getDeviceList();
		if (sList.size() == 0)
			return nResult;
		Iterator<UsbDevice> deviceIterator = sList.values().iterator();
		while (deviceIterator.hasNext()) {
			uDev = deviceIterator.next();
			sTmp = uDev.getDeviceName();
			sTmp = sTmp.replaceAll("/dev/bus/usb/", "");
			sTmp = sTmp.replaceAll("/", ".");
			if (sTmp.compareToIgnoreCase(sName) == 0) {
				nResult = GetUSBType(uDev);
				break;
			}
		}
		return nResult;
	}

	public boolean IsMassStorage(UsbDevice uDev) {
		return GetUSBType(uDev) == USB_MASS_STORAGE;
	}

	public boolean IsGeneric(UsbDevice uDev) {
		return GetUSBType(uDev) == USB_GENERIC;
	}

	public boolean IsMassStorage(String sName) {
		return GetUSBType(sName) == USB_MASS_STORAGE;
	}


	// Clears every field first, so an early false return leaves zeros and empty strings. It
	// returns false when the device is null or has no interfaces.
	private boolean collectUsbDeviceInfo(UsbDevice uDev) {
		BusNum = "";
		DevAddr = "";
		n_type = 0;
		n_speed = 0;
		nb_ifaces = 0;
		wVid = 0;
		wPid = 0;
		endpoint_in = 0;
		endpoint_out = 0;

		if (uDev == null)
			return false;

		String sTmp = uDev.getDeviceName();
		sTmp = sTmp.replaceAll("/dev/bus/usb/", "");
		sTmp = sTmp.replaceAll("/", ".");

		// Splits "001.004" into BusNum "001" and DevAddr "004"; if more dots follow, only the part
		// before the next dot is kept.
		int nPos = sTmp.indexOf(".");
		if (nPos > -1) {
			BusNum = sTmp.substring(0, nPos);
			sTmp = sTmp.substring(nPos + 1);
			nPos = sTmp.indexOf(".");
			if (nPos > 0)
				sTmp = sTmp.substring(0, nPos);
			DevAddr = sTmp;
		}

		wVid = uDev.getVendorId();
		wPid = uDev.getProductId();
		n_speed = 3;
		nb_ifaces = uDev.getInterfaceCount();

		if (nb_ifaces == 0)
			return false;

		UsbInterface intf = uDev.getInterface(0);
		if (intf == null)
			return false;
		int bDeviceClass = intf.getInterfaceClass();
		int bDeviceSubClass = intf.getInterfaceSubclass();
		// Uses the same classification as GetUSBType, except that an unclassified device leaves
		// n_type at 0 instead of -1.
		if (bDeviceSubClass == USB_SC_RBC || bDeviceSubClass == USB_SC_SCSI) {
			if (bDeviceClass == UsbConstants.USB_CLASS_MASS_STORAGE)
				n_type = USB_MASS_STORAGE;
			else if (bDeviceClass == UsbConstants.USB_CLASS_HID)
				n_type = USB_HID;
			else if (bDeviceClass == UsbConstants.USB_CLASS_PRINTER)
				n_type = USB_PRINTER;
			else if (bDeviceClass == UsbConstants.USB_CLASS_HUB)
				n_type = USB_HUB;
			else
				n_type = USB_GENERIC;
		}

		endpoint_in = 0;
		endpoint_out = 0;

		// Searches all interfaces rather than just the first, keeping the first non-control
		// endpoint found in each direction.
		for (int i = 0; i < nb_ifaces; i++) {
			UsbInterface tmpintf = uDev.getInterface(i);
			if (tmpintf == null)
				continue;
			if (tmpintf.getEndpointCount() > 0) {
				UsbEndpoint ep = null;
				for (int j = 0; j < tmpintf.getEndpointCount(); j++) {
					ep = tmpintf.getEndpoint(j);
					if (ep == null)
						continue;
					// take the first non-control endpoint in each direction
					if ((ep.getAttributes() & UsbConstants.USB_ENDPOINT_XFERTYPE_MASK) != 0) {
						if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
							if (endpoint_in == 0) {
								endpoint_in = ep.getAddress();
								// Endpoint objects are stored only for the connected device, so
								// gathering information about another device does not change where
								// transfers go.
								if (uDev == mUsbDevice)
									FEndpointIn = ep;
							}
						} else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
							if (endpoint_out == 0) {
								endpoint_out = ep.getAddress();
								if (uDev == mUsbDevice)
									FEndpointOut = ep;
							}
						}
					}
				}
			}
		}
		return true;
	}


	// Refuses to run while anything is open. It returns true whenever ConnectUSB succeeds, even if
	// collectUsbDeviceInfo then finds no interfaces.
	public boolean Open(String sName) throws InterruptedException {
		boolean bResult = false;
		if ((FUsbDeviceConnection != null) || (FileHandle != -1))
			return bResult;

		FileHandle = ConnectUSB(sName);

		if (FileHandle == -1)
			return bResult;
		Name = sName;
		collectUsbDeviceInfo(mUsbDevice);
		bResult = true;
		return bResult;
	}

	// A null or empty name asks whether any device is open; otherwise the name must match the one
	// given to Open exactly, case included.
	public boolean HasOpen(String sName) {
		if ((FUsbDeviceConnection == null) && (FileHandle == -1))
			return false;

		if (sName != null) {
			if (sName.length() != 0) {
				if (!Name.equals(sName))
					return false;
			}
		}
		return true;
	}


	public final int LIBUSB_ERROR_NOT_SUPPORTED = -12;
	private byte[] mTransferBuffer;
	
	// Hands back the same array while the requested size stays the same and allocates a new one
	// whenever it changes. Every caller therefore shares one buffer.
	public byte[] getTransferBuffer(int size) {
		if (mTransferBuffer == null
				||
			mTransferBuffer.length != size
		) {
			mTransferBuffer = new byte[size];
		}
		
		return mTransferBuffer;
	}
	
	private final int mMaxUSBSize = 65536;
	// Staging buffer for BulkTransfer; bulkTransfer reads and writes from index 0, so each chunk
	// passes through here.
	private byte[] mUSBBuffer = new byte[mMaxUSBSize];

	// Returns -12 when nothing is open or hUSB is not FileHandle, and otherwise passes back
	// controlTransfer's result. It locks the same monitor as BulkTransfer, so the two never use
	// the connection at once.
	public int ControlTransfer(int hUSB, int request_type, int request, int value, int index, byte[] data, int length, int timeout) {
		int ret = LIBUSB_ERROR_NOT_SUPPORTED;

		synchronized (this) {
			if (FUsbDeviceConnection == null || FileHandle == -1) {
				return ret;
			}

			if (hUSB == FileHandle) {
				ret = FUsbDeviceConnection.controlTransfer(request_type, request, value, index, data, length, timeout);
			}

			return ret;
		}
	}

	// Splits the transfer into chunks no larger than the endpoint's max packet size; for example,
	// 1000 bytes at 512 go as 512 and then 488. It returns the total bytes moved, a negative code
	// from the first failing chunk, or 0 if the handle or endpoint matches nothing.
	public int BulkTransfer(int hUSB, int endpoint, byte[] data, int length,
			int timeout) {

		int TransLen = 0, nOffset = 0, nMaxSize = 0, nTotal = 0, ret = LIBUSB_ERROR_NOT_SUPPORTED;

		Log.d(TAG, "BulkTransfer endpoint= "+ endpoint +" length="+ length);
		
		synchronized (this) {
			if (FUsbDeviceConnection == null || FileHandle == -1) {
				return ret;
			}

			if (hUSB == FileHandle) {
				if(FEndpointIn == null && FEndpointOut == null) {
					return ret;
				}
			
				// A device may have only one direction, so each endpoint is checked before use.
				if (FEndpointIn != null && endpoint == FEndpointIn.getAddress()) {
					nMaxSize = FEndpointIn.getMaxPacketSize();
					nOffset = 0;
					nTotal = 0;
	
					if (nMaxSize > mMaxUSBSize)
						nMaxSize = mMaxUSBSize;
	
					// A short read advances the offset only by the bytes received, so the loop
					// goes on asking for the rest.
					while (length - nOffset > 0) {
						TransLen = nMaxSize;
	
						if (TransLen > length - nOffset)
							TransLen = length - nOffset;
	
						ret = FUsbDeviceConnection.bulkTransfer(FEndpointIn, mUSBBuffer, TransLen, timeout);
						if (ret >= 0) {
							System.arraycopy(mUSBBuffer, 0, data, nOffset, ret);
						}
	
						if (ret < 0)
							return ret;
	
						nOffset += ret;
						nTotal += ret;
					}
				} 
				else if (FEndpointOut != null && endpoint == FEndpointOut.getAddress()) {
					nMaxSize = FEndpointOut.getMaxPacketSize();
					nOffset = 0;
					nTotal = 0;
	
					if (nMaxSize > mMaxUSBSize)
						nMaxSize = mMaxUSBSize;
	
					while (length - nOffset > 0) {
						TransLen = nMaxSize;
	
						if (TransLen > length - nOffset)
							TransLen = length - nOffset;
	
						// Copying into the staging buffer lets bulkTransfer send from index 0.
						System.arraycopy(data, nOffset, mUSBBuffer, 0, TransLen);
	
						ret = FUsbDeviceConnection.bulkTransfer(FEndpointOut, mUSBBuffer, TransLen, timeout);
	
						if (ret < 0)
							return ret;
	
						nOffset += ret;
						nTotal += ret;
					}
				}
			}
	
			return nTotal;
		}
	}

	public boolean getRequestingPermission() {
		return FRequestingPermission;
	}

	// Submits the permission request on its own thread. RequestPermission joins that thread, so it
	// resumes once the request is made, not once the user answers.
	private class UDevRequestPermissionThread extends Thread {
		UsbDevice FDev;

		public UDevRequestPermissionThread(UsbDevice uDev) {
			FDev = uDev;
		}

		@Override
		public void run() {
			synchronized (this) {
				FUsbManager.requestPermission(FDev, mPermissionIntent);
			}
		}
	}

	public boolean FoundDev;

	// Returns true only if access is already held. Otherwise it starts the request and returns
	// false, and the answer arrives later through USBBroadcastReceiver; FoundDev tells the caller
	// whether the device existed.
	public boolean RequestPermission(String sName) throws InterruptedException {
		UsbDevice uDev;
		boolean bResult = false;
		FRequestingPermission = false;
		FoundDev = false;

		uDev = FindDevice(sName);
		if (uDev == null)
			return bResult;
		FoundDev = true;

		bResult = FUsbManager.hasPermission(uDev);
		if (!bResult) {
			FReceiveActionName = "";
			FReceivePermission = false;
			FRequestingPermission = true;
			UDevRequestPermissionThread UDevThread = new UDevRequestPermissionThread(
					uDev);
			UDevThread.start();
			UDevThread.join();
		}
		return bResult;
	}

	// Copies the user's answer onto FUSB and, if a handler is set, posts a runnable to it that
	// sends the message.
	public class USBBroadcastReceiver extends BroadcastReceiver {
		public USBStorageHelper FUSB;

		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			Log.d(TAG, "....................BroadcastReceiver onReceive  action == "+ action);


			// Records every action received, including ones that are not the permission action.
			FReceiveActionName = action;
			if ((mAppPkgName + ACTION_USB_PERMISSION).equals(action)) {


				synchronized (this) {
						FUSB.FRequestingPermission = false;
						boolean bGranted = false;
						if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)){
							bGranted = true;
						}
						FUSB.FReceivePermission = true;
						FUSB.FGrantedPermission = bGranted;
						if (PermissionHandler != null){
							PermissionHandler.post(PostPermissionMsg);
						}
				}
			}
		}

		/**
		 * Runs on the handler's thread: it waits 100 ms, then sends MSG_USB_PERMISSION with arg1
		 * set from FGrantedPermission.
		 */
		Runnable PostPermissionMsg = new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Message msg = PermissionHandler.obtainMessage(MSG_USB_PERMISSION, null);
				if (FUSB.FGrantedPermission)
					msg.arg1 = 1;
				else
					msg.arg1 = 0;
				PermissionHandler.sendMessage(msg);
			}
		};
	}
}
