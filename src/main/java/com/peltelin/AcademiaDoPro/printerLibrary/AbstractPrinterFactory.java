/*
 * Factory contract: each subclass returns a printer socket from createPrinter.
 */
package com.peltelin.AcademiaDoPro.printerLibrary;

public abstract class AbstractPrinterFactory {
	public abstract AbstractPrinterSocket createPrinter();
}
