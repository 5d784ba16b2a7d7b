/*
 * Keeps the printer address given at construction and passes it to a new WifiPrinterSocket on each
 * createPrinter call.
 */
package com.peltelin.AcademiaDoPro.printerLibrary;

public class WifiPrinterFactory extends AbstractPrinterFactory {

    String ip;

    public WifiPrinterFactory(String ip) {
        this.ip = ip;
    }

    @Override
    public AbstractPrinterSocket createPrinter() {
        return new WifiPrinterSocket(ip);
    }

}
