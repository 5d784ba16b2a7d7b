/*
 * Builds printer sockets from a type number through factories and records the chosen type in
 * shared preferences. It holds one StrategyPrinterContext, which callers load with the returned
 * socket through getContext().setStrategy. A lazily created static instance serves as the shared
 * entry point.
 */
package com.peltelin.AcademiaDoPro.printerLibrary;

import android.content.Context;
import android.content.SharedPreferences;

public class ClientPrinter {

    private static ClientPrinter singletonInstance=null;
    private StrategyPrinterContext strategyPrinterContext;

    public ClientPrinter(){
        strategyPrinterContext= new StrategyPrinterContext();
    }

    /**
     * Creates the instance on the first call; after removeSingletonInstance, the next call builds
     * a fresh one with an empty strategy context.
     */
    public static ClientPrinter getSingletonInstance() {
        if(singletonInstance!=null){
            return singletonInstance;
        }else{
            singletonInstance = new ClientPrinter();
            return singletonInstance;
        }
    }

    public void removeSingletonInstance(){
        singletonInstance = null;
    }

    public AbstractPrinterSocket generatePrinterSocket(int type, Context context, String ip){
        AbstractPrinterFactory apf = null;

        // Types 0 to 3 select a factory; any other type leaves apf null, so createPrinter throws
        // after the type has already been saved.
        switch(type){
            case 0:
                apf = new WifiPrinterFactory(ip);
                break;
            case 1:
                apf = new BluetoothPrinterFactory(context);
                break;
            case 2:
                apf = new BluetoothPrinterUSBFactory(context);
                break;
            case 3:
                apf = new USBPrinterFactory(context);
                break;
        }

        // context is needed for every type, including 0, because the type is written to
        // preferences here; ip is used only for type 0.
        SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        SharedPreferences.Editor editorPrefs = prefs.edit();

        editorPrefs.putInt("printer_mod", type);
        editorPrefs.commit();

        return apf.createPrinter();
    }

    public StrategyPrinterContext getContext() {
        return strategyPrinterContext;
    }

}
