/*
 * Sends printer commands and text over a USB bulk endpoint to the attached device whose vendor id
 * matches the saved VendorID preference. The constructor finds that device and requests USB
 * permission. When permission is granted, the static receiver opens a connection and records the
 * interface and endpoint, and openSocket separately rescans and reopens the connection. Device,
 * connection, interface, endpoint and manager are static, so all instances share and overwrite
 * them. printString and cut need mConnection and mEndPoint to be set, and closeSocket releases the
 * interface and closes the shared connection.
 */
package com.peltelin.AcademiaDoPro.printerLibrary;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.OutputStream;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public class USBPrinterSocket extends AbstractPrinterSocket {

    static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static UsbDevice mDevice;
    private static UsbDeviceConnection mConnection;
    private static UsbInterface mInterface;
    private static UsbEndpoint mEndPoint;
    private static UsbManager mUsbManager;
    /**
     * Passed to claimInterface so the interface is claimed even when a kernel driver holds it.
     */
    private static Boolean forceClaim = true;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothDevice device = null;
    private BluetoothSocket socket = null;
    private OutputStream outputStream = null;
    private PendingIntent mPermissionIntent;
    private Context context;
    /**
     * The receiver acts only on broadcasts carrying this action.
     */
    private static final String ACTION_USB_PERMISSION = "com.peltelin.AcademiaDoPro.printerLibrary.USB_PERMISSION_PRINTER";

    /**
     * Filled by the constructor's scan and read only there.
     */
    HashMap<String, UsbDevice> mDeviceList;
    Iterator<UsbDevice> mDeviceIterator;

    /**
     * Static and shared by all instances. It unregisters itself on the first matching broadcast,
     * so each registration made in the constructor handles exactly one permission result.
     */
    static BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                context.unregisterReceiver(this);
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A connection is opened only when permission was granted and the device's
                    // vendor id equals the saved one; otherwise nothing changes.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            // A non-numeric VendorID preference throws here, outside the inner
                            // try.
                            if (device.getVendorId() == Integer.parseInt(context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString("VendorID", "0"))) {
                                try {
                                    SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

                                    mInterface = device.getInterface(0);
                                    // The endpoint index comes from the endPoint preference,
                                    // defaulting to 0; any exception in these calls is swallowed,
                                    // leaving mConnection as it was.
                                    mEndPoint = mInterface.getEndpoint(prefs.getInt("endPoint", 0));

                                    // Saves the endpoint count of interface 0 under countEndPoint
                                    // each time permission is granted.
                                    prefs.edit().putInt("countEndPoint", mInterface.getEndpointCount()).commit();


                                    // Uses the static manager set by the constructor, which always
                                    // runs before this receiver is registered.
                                    mConnection = mUsbManager.openDevice(device);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Any exception in the constructor is swallowed, so construction succeeds even when no device
     * is found.
     */
    public USBPrinterSocket(Context context) {
        try {
            this.context = context;


            mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            // A snapshot of the devices attached at this moment; devices attached later are seen
            // only by openSocket's own rescan.
            mDeviceList = mUsbManager.getDeviceList();
            mDeviceIterator = mDeviceList.values().iterator();

            SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

            String vendorID = prefs.getString("VendorID", "0");

            // Stops at the first device whose vendor id equals the saved one, and each
            // non-matching device sets mDevice to null. With no devices attached the loop never
            // runs, so the static mDevice keeps whatever an earlier instance stored.
            while (mDeviceIterator.hasNext()) {
                UsbDevice usbDevice = mDeviceIterator.next();

                String deviceString =
                        "\nDeviceID: " + usbDevice.getDeviceId() + "\n" +
                                "DeviceName: " + usbDevice.getDeviceName() + "\n" +
                                "DeviceSubClass: " + usbDevice.getDeviceSubclass() + "\n" +
                                "VendorID: " + usbDevice.getVendorId() + "\n" +
                                "ProductID: " + usbDevice.getProductId() + "\n";

                Log.i("Device:", deviceString);


                if (Integer.parseInt(vendorID) == usbDevice.getVendorId()) {
                    mDevice = usbDevice;
                    break;
                } else {
                    mDevice = null;
                }
            }

            // Without a match, no receiver is registered and no permission is requested;
            // openSocket can still try on its own scan.
            if (mDevice == null)
                return;

            // The broadcast fired through this intent carries ACTION_USB_PERMISSION, which is how
            // mUsbReceiver recognises the answer.
            mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            // The receiver is registered before requestPermission so it is already listening when
            // the reply arrives.
            context.registerReceiver(mUsbReceiver, filter);
            mUsbManager.requestPermission(mDevice, mPermissionIntent);

        } catch (Exception e) {
            //doNothing
        }

    }

    /**
     * Left empty because the USB device is chosen by the saved vendor id, not by a dialog.
     */
    @Override
    public void configure() {

    }

    @Override
    public boolean openSocket() {

        SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        HashMap<String, UsbDevice> devices = manager.getDeviceList();

        Iterator<String> it = devices.keySet().iterator();

        UsbDevice usb = null;

        // Reads and parses VendorID on each pass; unlike in the constructor, a non-numeric value
        // throws out of this method.
        while (it.hasNext()) {
            String deviceName = it.next();
            usb = devices.get(deviceName);

            String vendorID = prefs.getString("VendorID", "0");

            if (Integer.parseInt(vendorID) == usb.getVendorId()) {

                // The hex ids are used only for the log line; for example, vendor id 1208 is
                // logged as 4B8.
                String VID = Integer.toHexString(usb.getVendorId()).toUpperCase();
                String PID = Integer.toHexString(usb.getProductId()).toUpperCase();

                mInterface = usb.getInterface(0);
                mEndPoint = mInterface.getEndpoint(prefs.getInt("endPoint", 0));
                // Closes any connection left by the receiver or an earlier call before opening a
                // new one, so only one connection is held.
                if (mConnection != null)
                    mConnection.close();
                mConnection = manager.openDevice(usb);

                Log.i("TAG", deviceName + " " + VID + ":" + PID + " " + manager.hasPermission(usb) + "\n"

                );
                // openDevice returns null when the device cannot be opened, so the result tells
                // whether printing can proceed; only the first matching device is tried.
                return mConnection != null;
            }
        }
        // No attached device matches the saved vendor id.
        return false;
    }

    @Override
    public void printString(String s, String position, String size) {
        try {

            // The interface is claimed with force on every call. mConnection and mInterface must
            // already be set by openSocket or the receiver; otherwise the NullPointerException is
            // rethrown below as a RuntimeException.
            mConnection.claimInterface(mInterface, forceClaim);

            // Each command is its own bulk transfer with a 5000 ms timeout. The position and size
            // bytes match the Bluetooth socket's, so 'large' sends 0x33 and 'largenotbold' sends
            // 0x3D.
            if (position.equals("left")) {
                byte[] leftarray = {0x1B, 'a', 0x00};
                mConnection.bulkTransfer(mEndPoint, leftarray, leftarray.length, 5000);
            } else if (position.equals("right")) {
                byte[] rightarray = {0x1B, 'a', 0x02};
                mConnection.bulkTransfer(mEndPoint, rightarray, rightarray.length, 5000);
            } else {
                byte[] centerarray = {0x1B, 'a', 0x01};
                mConnection.bulkTransfer(mEndPoint, centerarray, centerarray.length, 5000);
            }

            if (size.equals("large")) {
                final byte[] format = {0x1B, 0x21, 0x03};
                format[2] = (byte) (format[2] | 0x30);
                mConnection.bulkTransfer(mEndPoint, format, format.length, 5000);
            } else if (size.equals("largenotbold")) {
                final byte[] format = {0x1B, '!', 0x00};
                final byte[] base = {0x1B, '!', 0x08};
                format[2] = (byte) (base[2] | 0x08);
                format[2] = (byte) (base[2] | 0x35);
                mConnection.bulkTransfer(mEndPoint, format, format.length, 5000);
            } else if (size.equals("small")) {
                final byte[] format = {0x1B, 0x21, 0x03};
                format[2] = (byte) (format[2] | 0x01);
                mConnection.bulkTransfer(mEndPoint, format, format.length, 5000);
            } else if (size.equals("bold")) {
                final byte[] format = {0x1B, '!', 0x00};
                format[2] = (byte) (format[2] | 0x08);
                mConnection.bulkTransfer(mEndPoint, format, format.length, 5000);
            } else {
                final byte[] format = {0x1B, '!', 0x00};
                mConnection.bulkTransfer(mEndPoint, format, format.length, 5000);
            }

            byte[] teste;

            // Diacritics are stripped before encoding, so "Ação" becomes "Acao"; characters still
            // outside ISO-8859-1 become '?'.
            teste= Normalizer
                    //decompõe os caracteres acentuados em caracter base e diacrítico
                    .normalize(s, Normalizer.Form.NFD)
                    //retira todos os tipos de diacriticos
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                    //converte para ISO-8859-1
                    .getBytes("ISO-8859-1");


            // Same remapping as the Bluetooth socket: negative bytes with a case are replaced and
            // all other bytes are sent unchanged.
            for (int k = 0 ; k < teste.length ; k++)
            {
                if (teste[k] < 0)
                {
                    switch(teste[k])
                    {

                        case -25 :
                            teste[k] = -121;
                            break;
                        case -57 :
                            teste[k] = -121;
                            break;
                        case -30 :
                            teste[k] = -125;
                            break;
                        case -29 :
                            teste[k] = 97;
                            break;
                        case -23 :
                            teste[k] = -126;
                            break;
                        case -24 :
                            teste[k] = -126;
                            break;
                        case -22 :
                            teste[k] = -120;
                            break;
                        case -31 :
                            teste[k] = -96;
                            break;
                        case -32 :
                            teste[k] = -96;
                            break;
                        case -6 :
                            teste[k] = -93;
                            break;
                        case -7 :
                            teste[k] = -93;
                            break;
                        case -14 :
                            teste[k] = -94;
                            break;
                        case -13 :
                            teste[k] = -94;
                            break;
                        case -11 :
                            teste[k] = 111;
                            break;
                        case -12 :
                            teste[k] = -109;
                            break;
                        case -19 :
                            teste[k] = -95;
                            break;
                        case -20 :
                            teste[k] = -95;
                            break;


                        case -62 :
                            teste[k] = 65;
                            break;
                        case -61 :
                            teste[k] = 65;
                            break;
                        case -63 :
                            teste[k] = 65;
                            break;
                        case -64 :
                            teste[k] = 65;
                            break;
                        case -55 :
                            teste[k] = 69;
                            break;
                        case -56 :
                            teste[k] = 69;
                            break;
                        case -54 :
                            teste[k] = 69;
                            break;
                        case -45 :
                            teste[k] = 79;
                            break;
                        case -46 :
                            teste[k] = 79;
                            break;
                        case -44 :
                            teste[k] = 79;
                            break;
                        case -43 :
                            teste[k] = 79;
                            break;
                        case -52 :
                            teste[k] = 73;
                            break;
                        case -51 :
                            teste[k] = 73;
                            break;
                        case -38 :
                            teste[k] = 85;
                            break;
                        case -39 :
                            teste[k] = 85;
                            break;
                    }
                }
            }

            // The text goes out in one transfer; the interface stays claimed until closeSocket
            // releases it.
            mConnection.bulkTransfer(mEndPoint, teste, teste.length, 5000);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void cut() {
        try {
            // Three line feeds advance the paper before the cut command that follows.
            byte[] cut_paper_1 = {0x0A, 0x0A, 0x0A};
            mConnection.bulkTransfer(mEndPoint, cut_paper_1, cut_paper_1.length, 5000);

            byte[] cut_paper_2 = {0x1B, 'i'}; // partial cutter
            mConnection.bulkTransfer(mEndPoint, cut_paper_2, cut_paper_2.length, 5000);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void closeSocket() {
        try {
            // Releases the interface and closes the static connection shared by all instances;
            // exceptions, including a null connection, are swallowed.
            mConnection.releaseInterface(mInterface);
            mConnection.close();
        } catch (Exception e) {
        }
    }

    @Override
    public void printType() {
        System.out.println("Sou uma impressora USB");
    }

    @Override
    public int getStrategyIndex() {
        // Returns 1, the same value as BluetoothPrinterUSBSocket.
        return 1;
    }
}
