/*
 * Creates a BluetoothPrinterSocket bound to the Context given at construction; each createPrinter
 * call builds a new socket.
 */
package com.peltelin.AcademiaDoPro.printerLibrary;

import android.content.Context;

public class BluetoothPrinterFactory extends AbstractPrinterFactory {
	Context c;

	public BluetoothPrinterFactory(Context c) {
		this.c = c;

	}

	@Override
	public AbstractPrinterSocket createPrinter() {
		return new BluetoothPrinterSocket(c);
	}
}
