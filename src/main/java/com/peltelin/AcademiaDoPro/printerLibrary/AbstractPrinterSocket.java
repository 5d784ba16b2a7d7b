/*
 * Operations each printer socket type supplies; in the Bluetooth implementation, printString and
 * cut need a successful openSocket first, and closeSocket ends the connection.
 */
package com.peltelin.AcademiaDoPro.printerLibrary;

public abstract class AbstractPrinterSocket {
	public abstract void configure();

	public abstract boolean openSocket();

	public abstract void closeSocket();
	
    public abstract void printString(String val, String alignment, String format);
    
    public abstract void cut();

    public abstract void printType();
    
    public abstract int getStrategyIndex();
}
