/*
 * Sends text and cut commands to a printer over a TCP socket. openSocket connects to the stored IP
 * on a fixed port and keeps the socket's output stream, which printString and cut then write to
 * and flush. printString writes an alignment command, then a mode command, then the string as
 * single-byte ISO-8859-1 with diacritics stripped and remaining high bytes remapped. openSocket
 * must succeed before printing, cutting or closing, since those use the fields it sets. Write
 * failures surface as RuntimeException, while connect failures show only as a false return.
 */
package com.peltelin.AcademiaDoPro.printerLibrary;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.Normalizer;

public class WifiPrinterSocket extends AbstractPrinterSocket {

    private String ip;
    private int port;
    /**
     * Both stay null until openSocket runs, and each openSocket call replaces them with a new
     * socket and its stream.
     */
    private Socket socket;
    private OutputStream outputStream;

    /**
     * Only the address is configurable; the port is fixed at 9100, and no connection is made until
     * openSocket.
     */
    public WifiPrinterSocket(String ip){
        this.ip = ip;
        port = 9100;
        socket = null;
        outputStream = null;
    }

    @Override
    public boolean openSocket(){
        boolean flag = false;
        try {
            socket = new Socket();
            // The timeout is 5000 milliseconds. Any exception, such as an unknown host or a
            // refused connection, is swallowed and leaves flag false, so callers learn of failure
            // only from the return value; outputStream then keeps its previous value, null on
            // first use.
            socket.connect(new InetSocketAddress(ip, port), 5000);
            outputStream = socket.getOutputStream();
            flag = true;
        } catch (Exception e){
        }
        return flag;
    }

    @Override
    public void closeSocket(){
        try {
            // Only IOException is caught, so calling this before openSocket throws
            // NullPointerException.
            socket.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    @Override
    public void printString(String string, String alignment, String mode) {
        try {

            byte[] cc = new byte[]{};

            // A null alignment throws here and is rethrown as RuntimeException. The third byte is
            // 0x00 for "left", 0x02 for "right" and 0x01 for any other value.
            switch (alignment){
                case "left":
                    cc = new byte[]{0x1B, 'a', 0x00};
                    break;
                case "right":
                    cc = new byte[]{0x1B, 'a', 0x02};
                    break;
                default:
                    cc = new byte[]{0x1B, 'a', 0x01};
                    break;
            }

            outputStream.write(cc);

            // mode must be non-null; an unrecognised mode writes the command with a zero third
            // byte.
            if(mode.equals("large")){
                byte[] niceFormat = new byte[]{0x1B, 0x21, 0x03};
                // 0x03 | 0x30 gives a third byte of 0x33.
                niceFormat[2] |=  0x30;
                outputStream.write(niceFormat);
            }
            else if (mode.equals("largenotbold")){
                byte[] niceFormat = new byte[]{ 0x1B, '!', 0x00 };
                // 0x00 | 0x08 | 0x35 gives a third byte of 0x3D.
                niceFormat[2] |=  0x08;
                niceFormat[2] |=  0x35;
                outputStream.write(niceFormat);
            }
            else if (mode.equals("small")) {
                byte[] niceFormat = new byte[]{0x1B, 0x21, 0x03};
                // 0x03 | 0x01 leaves the third byte at 0x03.
                niceFormat[2] |= 0x01;
                outputStream.write(niceFormat);
            }
            else if (mode.equals("bold")) {
                byte[] niceFormat = new byte[]{ 0x1B, '!', 0x00 };
                niceFormat[2] |=  0x08;
                outputStream.write(niceFormat);
            }
            else{
                byte[] niceFormat = new byte[]{ 0x1B, '!', 0x00 };
                outputStream.write(niceFormat);
            }

            // NFD splits an accented letter into its base letter plus combining marks, which the
            // regex removes, so "é" becomes "e". Characters with no ISO-8859-1 byte are encoded as
            // the charset's replacement byte.
            byte[] teste = Normalizer.normalize(string, Normalizer.Form.NFD)
                    .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                    .getBytes("ISO-8859-1");

            // Map remaining accented Latin-1 bytes to printer code page characters or plain letters
            for(int i = 0; i < teste.length; i++){
                // Java bytes are signed, so only values 0x80 and above are negative. Each branch
                // compares against the byte cast of an unsigned value: (byte) 0xe9 is -23, and -25
                // is the same byte as (byte) 0xe7. Unlisted high bytes pass through unchanged.
                if(teste[i] < 0) {
                    if (teste[i] == -25 || teste[i] == (byte) (0xc7 & 0xff)) {
                        teste[i] = (byte) (0x87 & 0xff);
                    } else if (teste[i] == (byte) (0xe2 & 0xff)) {
                        teste[i] = (byte) (0x83 & 0xff);
                    } else if (teste[i] == (byte) (0xe3 & 0xff)) {
                        teste[i] = (byte) (0x61 & 0xff);
                    } else if (teste[i] == (byte) (0xe9 & 0xff) || teste[i] == (byte) (0xe8 & 0xff)) {
                        teste[i] = (byte) (0x82 & 0xff);
                    } else if (teste[i] == (byte) (0xea & 0xff)) {
                        teste[i] = (byte) (0x88 & 0xff);
                    } else if (teste[i] == (byte) (0xe1 & 0xff) || teste[i] == (byte) (0xe0 & 0xff)) {
                        teste[i] = (byte) (0xa0 & 0xff);
                    } else if (teste[i] == (byte) (0xfa & 0xff) || teste[i] == (byte) (0xf9 & 0xff)) {
                        teste[i] = (byte) (0xa3 & 0xff);
                    } else if (teste[i] == (byte) (0xf2 & 0xff) || teste[i] == (byte) (0xf3 & 0xff)) {
                        teste[i] = (byte) (0xa2 & 0xff);
                    } else if (teste[i] == (byte) (0xf5 & 0xff)) {
                        teste[i] = (byte) (0x6f & 0xff);
                    } else if (teste[i] == (byte) (0xf4 & 0xff)) {
                        teste[i] = (byte) (0x93 & 0xff);
                    } else if (teste[i] == (byte) (0xed & 0xff) || teste[i] == (byte) (0xec & 0xff)) {
                        teste[i] = (byte) (0xa1 & 0xff);
                    } else if (teste[i] == (byte) (0xc2 & 0xff)) {
                        // The uppercase entries map to plain ASCII letters: 65 is 'A', 69 'E', 73
                        // 'I', 79 'O' and 85 'U'.
                        teste[i] = 65;
                    } else if (teste[i] == (byte) (0xc3 & 0xff)) {
                        teste[i] = 65;
                    } else if (teste[i] == (byte) (0xc1 & 0xff) || teste[i] == (byte) (0xc0 & 0xff)) {
                        teste[i] = 65;
                    } else if (teste[i] == (byte) (0xc9 & 0xff) || teste[i] == (byte) (0xc8 & 0xff)) {
                        teste[i] = 69;
                    } else if (teste[i] == (byte) (0xca & 0xff)) {
                        teste[i] = 69;
                    } else if (teste[i] == (byte) (0xd3 & 0xff) || teste[i] == (byte) (0xd2 & 0xff)) {
                        teste[i] = 79;
                    } else if (teste[i] == (byte) (0xd4 & 0xff)) {
                        teste[i] = 79;
                    } else if (teste[i] == (byte) (0xd5 & 0xff)) {
                        teste[i] = 79;
                    } else if (teste[i] == (byte) (0xcc & 0xff) || teste[i] == (byte) (0xcd & 0xff)) {
                        teste[i] = 73;
                    } else if (teste[i] == (byte) (0xda & 0xff) || teste[i] == (byte) (0xd9 & 0xff)) {
                        teste[i] = 85;
                    }
                }
            }

            outputStream.write(teste);
            // Flushing pushes the alignment, mode and text bytes out together, since the stream
            // may buffer them.
            outputStream.flush();
        }
        catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    @Override
    public void cut(){
        try {
            // If the socket was never opened, the null stream throws NullPointerException, which
            // is wrapped in a RuntimeException like any write failure.
            outputStream.write(new byte[]{0x1B, 0x69});
            outputStream.flush();
        }
        catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    @Override
    public void configure() {
    }

    @Override
    public void printType() {
        // Prints a fixed message to standard output.
        System.out.println("Sou uma impressora wifi");
    }

    @Override
    public int getStrategyIndex() {
        return 0;
    }
}
