/*
 * Holds the currently selected printer socket and forwards each printing call to it, so callers
 * switch printer kinds with setStrategy and leave their call sites unchanged.
 */
package com.peltelin.AcademiaDoPro.printerLibrary;

public class StrategyPrinterContext {

    private AbstractPrinterSocket strategy;


    public void setStrategy(AbstractPrinterSocket ps){
        strategy = ps;
    }

    public AbstractPrinterSocket getStrategy() {
        return strategy;
    }

    /**
     * Each forwarding method throws a NullPointerException unless setStrategy was first called
     * with a non-null socket.
     */
    public void printType(){
        strategy.printType();
    }

    public int getStrategyIndex(){

        return strategy.getStrategyIndex();
    }

    //START TO BRIDGE
    public boolean openSocket(){
        return strategy.openSocket();
    }

    public void closeSocket(){
        strategy.closeSocket();
    }

    public void printString(String s, String position,String size){
        strategy.printString(s,position,size);
    }

    public void cut(){
        strategy.cut();
    }

    public void configure(){
        strategy.configure();
    }

}
