/*
 * Creates a new USBPrinterSocket for the stored context on each createPrinter call; that
 * constructor scans attached USB devices and may request permission.
 */
package com.peltelin.AcademiaDoPro.printerLibrary;

import android.content.Context;

public class USBPrinterFactory extends AbstractPrinterFactory {

    Context c;

    public USBPrinterFactory(Context context) {
        this.c = context;
    }

    @Override
    public AbstractPrinterSocket createPrinter() {
        return new USBPrinterSocket(c);
    }


}
