/*
 * Creates a BluetoothPrinterUSBSocket from the stored Context; each createPrinter call returns a
 * new instance.
 */
package com.peltelin.AcademiaDoPro.printerLibrary;

import android.content.Context;

public class BluetoothPrinterUSBFactory extends AbstractPrinterFactory {
	Context c;

	public BluetoothPrinterUSBFactory(Context c) {
		this.c = c;

	}

	@Override
	public AbstractPrinterSocket createPrinter() {
		return new BluetoothPrinterUSBSocket(c);
	}
}
