/*
 * Stand-in for the USB-serial library the card-reader code imports (com.felhr.usbserial), which no
 * registry reachable here serves. Only the members the app calls; written from its callers: it opens
 * the device's interface, sends the line settings as a CDC SET_LINE_CODING request and reads the
 * bulk IN endpoint through the given connection on a thread of its own, one packet-sized UsbRequest
 * at a time, handing each chunk of bytes received to the callback.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class UsbSerialDevice {
    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private final int interfaceIndex;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private volatile boolean reading;
    private int baudRate = 9600, dataBits = UsbSerialInterface.DATA_BITS_8, stopBits = UsbSerialInterface.STOP_BITS_1, parity = UsbSerialInterface.PARITY_NONE;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection, int interfaceIndex) {
        this.device = device;
        this.connection = connection;
        this.interfaceIndex = interfaceIndex;
    }

    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection, int interfaceIndex) {
        if (device == null || connection == null || interfaceIndex >= device.getInterfaceCount()) {
            return null;
        }
        return new UsbSerialDevice(device, connection, interfaceIndex);
    }

    public boolean open() {
        usbInterface = device.getInterface(interfaceIndex);
        if (!connection.claimInterface(usbInterface, true)) {
            return false;
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = endpoint;
                return true;
            }
        }
        return false;
    }

    public void setBaudRate(int baudRate) { this.baudRate = baudRate; setLineCoding(); }

    public void setDataBits(int dataBits) { this.dataBits = dataBits; setLineCoding(); }

    public void setStopBits(int stopBits) { this.stopBits = stopBits; setLineCoding(); }

    public void setParity(int parity) { this.parity = parity; setLineCoding(); }

    /** Only "off" is called; a CDC line has no flow control of its own. */
    public void setFlowControl(int flowControl) { }

    private void setLineCoding() {
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits - 1), (byte) parity, (byte) dataBits};
        connection.controlTransfer(0x21, 0x20, 0, usbInterface == null ? 0 : usbInterface.getId(), coding, coding.length, 0);
    }

    public boolean read(final UsbSerialInterface.UsbReadCallback callback) {
        final UsbRequest request = new UsbRequest();
        if (inEndpoint == null || !request.initialize(connection, inEndpoint)) {
            return false;
        }
        reading = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
                // Ends when the port is closed: the connection then completes no more requests.
                while (reading && request.queue(buffer) && connection.requestWait() == request) {
                    if (buffer.position() > 0 && reading) {
                        callback.onReceivedData(Arrays.copyOf(buffer.array(), buffer.position()));
                    }
                    buffer.clear();
                }
                request.close();
            }
        }, "UsbSerialDevice-read");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    public void close() {
        reading = false;
        if (usbInterface != null) {
            connection.releaseInterface(usbInterface);
        }
        connection.close();
    }
}
