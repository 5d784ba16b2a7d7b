/*
 * Drives a printer over a Bluetooth RFCOMM socket, turning text plus position and size strings
 * into byte commands written to the socket's output stream. The constructor looks for a bonded
 * device whose name matches a saved name. configure lets the user pick a bonded device and saves
 * its hardware address, and openSocket reconnects with that saved address, so the dialog choice is
 * what openSocket uses. openSocket must return true before printString or cut, because only it
 * sets outputStream, and closeSocket ends the session. Settings are kept in the same private
 * SharedPreferences file that ClientPrinter and USBPrinterSocket use.
 */
package com.peltelin.AcademiaDoPro.printerLibrary;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothPrinterUSBSocket extends AbstractPrinterSocket {

    /**
     * UUID passed to createRfcommSocketToServiceRecord in openSocket; connecting succeeds only if
     * the paired printer offers a service under this UUID.
     */
    static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Stays null until openSocket assigns it, because the constructor and configure each declare a
     * local variable of the same name.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * The constructor sets this from its name match, a tap in the configure dialog replaces it,
     * and openSocket replaces it again with the device at the saved address.
     */
    private BluetoothDevice device = null;
    private BluetoothSocket socket = null;
    /**
     * Assigned only by openSocket after a successful connect; printString and cut write to it, and
     * a null stream surfaces there as a RuntimeException.
     */
    private OutputStream outputStream = null;
    private Context context;

    public BluetoothPrinterUSBSocket(Context context) {
        this.context = context;
        this.device = null;

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter != null) {

            if (!mBluetoothAdapter.isEnabled())
                Toast.makeText(context, "Por favor, ligue o bluetooth do seu dispositivo.", Toast.LENGTH_LONG).show();

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() == 0)
                Toast.makeText(context, "Emparelhe o seu dispositivo com uma impressora bluetooth.", Toast.LENGTH_LONG).show();

            Set<String> pairedDevicesStrings = new HashSet<>();

            int i = 0;

            // The name key read here is not the key that configure writes, which holds an address.
            SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

            // Picks the first bonded device whose name equals the saved printer name. i counts
            // loop passes, so the element at index i of toArray is the same device as deviceAux as
            // long as toArray walks the set in the loop's order. With no match, device stays null.
            for (BluetoothDevice deviceAux : pairedDevices) {

                if (deviceAux.getName().equals(prefs.getString("bluetooth_printer", "")))
                {
                    this.device = pairedDevices.toArray(new BluetoothDevice[pairedDevices.size()])[i];
                    break;
                }
                else
                    pairedDevicesStrings.add(deviceAux.getName());
                i++;
            }
        } else {
            Toast.makeText(context, "Este dispositivo não possui bluetooth", Toast.LENGTH_LONG).show();

        }
    }

    @Override
    public void configure(){

    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


    if (mBluetoothAdapter == null) {

        Toast.makeText(context, "Este dispositivo não possui bluetooth", Toast.LENGTH_LONG).show();

    } else {

        if (!mBluetoothAdapter.isEnabled())
            Toast.makeText(context, "Por favor, ligue o bluetooth do seu dispositivo.", Toast.LENGTH_LONG).show();

        // Final so the click listener can index into the same set whose names fill the dialog.
        final Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() == 0) {

            Toast.makeText(context, "Emparelhe o seu dispositivo com uma impressora bluetooth.", Toast.LENGTH_LONG).show();
        }

        List<String> pairedDevicesStrings = new ArrayList<String>();

        // Names are added in iteration order, so list position n lines up with toArray()[n] in the
        // listener; the dialog is still shown when the list is empty.
        for (BluetoothDevice deviceAux : pairedDevices) {
            pairedDevicesStrings.add((deviceAux.getName()));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Escolha a impressora Bluetooth")
                .setItems(pairedDevicesStrings.toArray(new String[pairedDevicesStrings.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item

                        try {

                            // which is the tapped row, so tapping the third name gives which = 2
                            // and the third element of the array.
                            device = pairedDevices.toArray(new BluetoothDevice[pairedDevices.size()])[which];

                            SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editorPrefs = prefs.edit();

                            // commit writes synchronously, so a later openSocket reads this
                            // address; any exception in the listener is swallowed and the toast is
                            // skipped.
                            editorPrefs.putString("MacAdressBluetooth", device.getAddress());
                            editorPrefs.commit();

                            Toast.makeText(context, "Impressora bluetooth seleccionada.", Toast.LENGTH_LONG).show();

                        } catch (Exception e) {
                        }

                    }
                });

        builder.create().show();


    }

    }

//PARTE DA CENAS DO SOCKET

    @Override
    public boolean openSocket() {

        // Any exception in this block, such as a null adapter or an address that getRemoteDevice
        // rejects, makes the method return false before a socket is created.
        try {

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        device = mBluetoothAdapter.getRemoteDevice(prefs.getString("MacAdressBluetooth", ""));

            socket = device.createRfcommSocketToServiceRecord(MY_UUID);

        } catch (Exception e1) {

            return false;
        }

        // Discovery is cancelled before connect because an ongoing discovery slows down a
        // connection attempt.
        mBluetoothAdapter.cancelDiscovery();

        try {

            // Blocks until connected or failed; on failure the socket is closed and false is
            // returned whether or not close itself throws.
            socket.connect();

        } catch (IOException e) {
            try {

                socket.close();
                return false;
            } catch (IOException e2) {
                return false;
            }
        }
        Log.i("Test", "SendDataClient entrei no construtor");

        try {
            // The stream is set only after connect succeeds, so a true return means printString
            // and cut have somewhere to write.
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            return false;
        }
        return true;

    }

    @Override
    public void closeSocket() {

        // Exceptions are swallowed, including a null socket when openSocket never succeeded; if
        // socket.close throws, outputStream.close is skipped.
        try {
            socket.close();
            outputStream.close();
        } catch (Exception e) {
        }

    }

    @Override
    public void printString(String s, String position, String size) {
        try{

            // Alignment command: the last byte is 0x00 for left, 0x02 for right and 0x01 for any
            // other value; a null position throws and is rethrown below as a RuntimeException.
            if(position.equals("left")){
                outputStream.write(new byte[]{0x1B, 'a', 0x00});
            }
            else if(position.equals("right")){
                outputStream.write(new byte[]{0x1B, 'a', 0x02});
            }
            else{
                outputStream.write(new byte[]{0x1B, 'a', 0x01});
            }

            if(size.equals("large")){

                // 0x03 | 0x30 gives 0x33 as the third byte.
                final byte[] format = {0x1B, 0x21, 0x03};
                format[2] =(byte) (format[2] | 0x30);
                outputStream.write(format);

            }else if(size.equals("largenotbold")){

                final byte[] format = {0x1B, '!', 0x00};
                final byte[] base = {0x1B, '!', 0x08};
                // Only the later assignment counts, so the byte sent is 0x08 | 0x35 = 0x3D.
                format[2] =(byte) (base[2] | 0x08);
                format[2] =(byte) (base[2] | 0x35);
                outputStream.write(format);

            }else if(size.equals("small")){
                final byte[] format = {0x1B, 0x21, 0x03};
                // 0x03 | 0x01 leaves the byte at 0x03.
                format[2] =(byte) (format[2] | 0x01);
                outputStream.write(format);

            }else if(size.equals("bold")){
                final byte[] format = {0x1B, '!', 0x00};
                // 0x00 | 0x08 gives 0x08.
                format[2] =(byte) (format[2] | 0x08);
                outputStream.write(format);

            }else{
                // Any other size, including an unknown string, sends a third byte of 0x00.
                final byte[] format = {0x1B, '!', 0x00};
                outputStream.write(format);
            }

            byte[] teste=null;
            // Characters outside ISO-8859-1 are encoded as '?' bytes.
            teste= s.getBytes("ISO-8859-1");



            // Bytes 0 to 127 pass untouched. Negative bytes (high bit set) are rewritten through
            // the fixed table below, and a negative byte with no case is sent as it is.
            for (int k = 0 ; k < teste.length ; k++)
            {
                if (teste[k] < 0)
                {
                    switch(teste[k])
                    {

                        case -25 :
                            teste[k] = -121;
                            break;
                        case -57 :
                            teste[k] = -121;
                            break;
                        case -30 :
                            teste[k] = -125;
                            break;
                        case -29 :
                            teste[k] = 97;
                            break;
                        case -23 :
                            teste[k] = -126;
                            break;
                        case -24 :
                            teste[k] = -126;
                            break;
                        case -22 :
                            teste[k] = -120;
                            break;
                        case -31 :
                            teste[k] = -96;
                            break;
                        case -32 :
                            teste[k] = -96;
                            break;
                        case -6 :
                            teste[k] = -93;
                            break;
                        case -7 :
                            teste[k] = -93;
                            break;
                        case -14 :
                            teste[k] = -94;
                            break;
                        case -13 :
                            teste[k] = -94;
                            break;
                        case -11 :
                            teste[k] = 111;
                            break;
                        case -12 :
                            teste[k] = -109;
                            break;
                        case -19 :
                            teste[k] = -95;
                            break;
                        case -20 :
                            teste[k] = -95;
                            break;


                        case -62 :
                            teste[k] = 65;
                            break;
                        case -61 :
                            teste[k] = 65;
                            break;
                        case -63 :
                            teste[k] = 65;
                            break;
                        case -64 :
                            teste[k] = 65;
                            break;
                        case -55 :
                            teste[k] = 69;
                            break;
                        case -56 :
                            teste[k] = 69;
                            break;
                        case -54 :
                            teste[k] = 69;
                            break;
                        case -45 :
                            teste[k] = 79;
                            break;
                        case -46 :
                            teste[k] = 79;
                            break;
                        case -44 :
                            teste[k] = 79;
                            break;
                        case -43 :
                            teste[k] = 79;
                            break;
                        case -52 :
                            teste[k] = 73;
                            break;
                        case -51 :
                            teste[k] = 73;
                            break;
                        case -38 :
                            teste[k] = 85;
                            break;
                        case -39 :
                            teste[k] = 85;
                            break;
                    }
                }
            }

            // Commands and text are written as separate writes; flush pushes any buffered bytes to
            // the socket before the method returns.
            outputStream.write(teste);
            outputStream.flush();



        }catch (Exception e){
            // I/O errors become an unchecked exception, so callers get no boolean failure result
            // like the one openSocket returns.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void cut() {
        try{

            // Writes a fixed two-byte command and flushes; unlike the USB socket's cut, it sends
            // no line feeds first.
            outputStream.write(new byte[]{0x1B, 0x69});
            outputStream.flush();
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    @Override
    public void printType() {
        System.out.println("Sou uma impressora blueetooth");
    }

    @Override
    public int getStrategyIndex() {
        // Returns 1, the same value as USBPrinterSocket, so this index alone cannot tell the two
        // apart.
        return 1;
    }


}
