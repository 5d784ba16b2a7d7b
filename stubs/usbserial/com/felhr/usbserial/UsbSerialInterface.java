/*
 * Stand-in for the USB-serial library the card-reader code imports (com.felhr.usbserial), which no
 * registry reachable here serves. Only the members the app calls; written from its callers.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 1;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
