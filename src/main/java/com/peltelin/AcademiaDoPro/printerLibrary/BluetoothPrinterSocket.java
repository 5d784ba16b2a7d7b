/*
 * Sends text and cut commands to a Bluetooth printer over an RFCOMM socket. The constructor picks
 * the paired device whose name matches the value saved under bluetooth_printer. configure lets the
 * user choose a paired device from a dialog and saves its name there, so later instances start
 * with it. openSocket connects to the chosen device and must succeed before printString or cut
 * write to the output stream, and closeSocket releases both. After a failed connection, a receiver
 * is registered that answers pairing requests for the chosen device with a fixed PIN; a later
 * successful connection unregisters it.
 */
package com.peltelin.AcademiaDoPro.printerLibrary;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothPrinterSocket extends AbstractPrinterSocket {
	/**
	 * Created by openSocket and closed by closeSocket; null until an openSocket attempt reaches
	 * createInsecureRfcommSocketToServiceRecord.
	 */
	private BluetoothSocket socket;
	/**
	 * Set by the constructor from the saved name or by the configure dialog; while it is null,
	 * openSocket only shows a toast and returns false.
	 */
	private BluetoothDevice device;
	/**
	 * Taken from the connected socket; printString and cut write to it and throw a
	 * RuntimeException when it is null or closed.
	 */
	private OutputStream outputStream;
	private Context context;
	/**
	 * True while pairingRequest is registered on the application context; it keeps register and
	 * unregister paired, since unregistering a receiver that is not registered throws.
	 */
	private boolean pairingRegistered;

	/**
	 * Apart from a missing adapter, the checks only show toasts and do not stop the search for the
	 * saved printer. If no paired device's name equals the saved value, device stays null.
	 */
	public BluetoothPrinterSocket(Context context) {
		super();

		this.context = context;
		device = null;

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		if (mBluetoothAdapter == null) {
			Toast.makeText(context,
					"Este dispositivo não possui bluetooth",
					Toast.LENGTH_LONG).show();
		} else {
			if (!mBluetoothAdapter.isEnabled()) {
				Toast.makeText(context,
						"Por favor, ligue o bluetooth do seu dispositivo.",
						Toast.LENGTH_LONG).show();
			}

			final Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
					.getBondedDevices();

			if (pairedDevices.size() == 0) {
				Toast.makeText(context,
						"Emparelhe o seu dispositivo com uma impressora bluetooth.",
						Toast.LENGTH_LONG).show();
			}

			Set<String> pairedDevicesStrings = new HashSet<String>();

			// pick the printer saved in the preferences, if it is paired
			SharedPreferences prefs = context
					.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			// i tracks the position of deviceAux, so the device can be read back from toArray at
			// that index.
			int i = 0;
			for (BluetoothDevice deviceAux : pairedDevices) {
				if (deviceAux.getName().equals(
						prefs.getString("bluetooth_printer", ""))) {
					device = pairedDevices
							.toArray(new BluetoothDevice[pairedDevices.size()])[i];
					// Returning from the constructor ends the search at the first name match.
					return;
				}
				pairedDevicesStrings.add(deviceAux.getName());
				i++;
			}

		}
	}

	/**
	 * Lists the names of all paired devices in a dialog, which opens even when the list is empty.
	 * The tapped index picks from toArray of the same set, which maps a name back to its device.
	 * The choice is saved under bluetooth_printer in the preferences file the constructor reads.
	 * device is set only when the user taps, after configure has returned, so openSocket called
	 * straight after still sees the previous device.
	 */
	@Override
	public void configure() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		if (mBluetoothAdapter == null) {
			Toast.makeText(context,
					"Este dispositivo não possui bluetooth",
					Toast.LENGTH_LONG).show();
		} else {
			if (!mBluetoothAdapter.isEnabled()) {
				Toast.makeText(context,
						"Por favor, ligue o bluetooth do seu dispositivo.",
						Toast.LENGTH_LONG).show();
			}

			final Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
					.getBondedDevices();

			if (pairedDevices.size() == 0) {
				Toast.makeText(context,
						"Emparelhe o seu dispositivo com uma impressora bluetooth.",
						Toast.LENGTH_LONG).show();
			}

			List<String> pairedDevicesStrings = new ArrayList<String>();

			for (BluetoothDevice deviceAux : pairedDevices) {

				pairedDevicesStrings.add(deviceAux.getName());
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Escolha a impressora Bluetooth")

			.setItems(
					pairedDevicesStrings.toArray(new String[pairedDevicesStrings
							.size()]), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Any exception while storing the choice is swallowed, and the
							// confirmation toast is then not shown.
							try {
								device = pairedDevices
										.toArray(new BluetoothDevice[pairedDevices.size()])[which];
								SharedPreferences prefs = context
										.getSharedPreferences(
												"com.onvirtualgym.tablet", Context.MODE_PRIVATE);
								SharedPreferences.Editor editorPrefs = prefs
										.edit();
								editorPrefs.putString("bluetooth_printer",
										device.getName());
								editorPrefs.commit();
								Toast.makeText(context,
										"Impressora bluetooth seleccionada.",
										Toast.LENGTH_LONG).show();
							} catch (Exception exception) {

							}

						}
					});
			builder.create().show();
		}

	}

	/**
	 * Returns true only when the socket reports it is connected. It uses the first service UUID
	 * the device reports, so a device with no UUIDs throws and ends up in the catch. Discovery is
	 * cancelled first, since an active scan slows connecting. connect blocks the calling thread
	 * until it succeeds or throws.
	 */
	@Override
	public boolean openSocket() {
		boolean connected = false;
		try {
			if (device == null) {
				Toast.makeText(context,
						"Não foi seleccionada qualquer impressora Bluetooth.",
						Toast.LENGTH_LONG).show();
			} else {

				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
						.getDefaultAdapter();
				UUID uuid = device.getUuids()[0].getUuid();
				mBluetoothAdapter.cancelDiscovery();
				socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
				socket.connect();
				if (socket.isConnected()) {
					outputStream = socket.getOutputStream();
					connected = true;
					// Once connected, the receiver is removed, so it answers pairing requests only
					// between a failed attempt and the next success.
					if (pairingRegistered) {
						context.getApplicationContext().unregisterReceiver(pairingRequest);
						pairingRegistered = false;
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();

			// A failure closes what was opened and registers pairingRequest, so a pairing request
			// raised by the next attempt is answered automatically. The flag stops a second
			// registration, and both register and unregister use the application context because
			// they must target the same context.
			try {
				if (socket != null) {
					socket.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}

				Log.i("BroadcastReceiver", "Entrei -1");

				// answer the pairing request automatically on the next attempt
				final IntentFilter filter = new IntentFilter(
						"android.bluetooth.device.action.PAIRING_REQUEST");
				if (!pairingRegistered) {
					context.getApplicationContext().registerReceiver(pairingRequest, filter);
					pairingRegistered = true;
				}

			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return connected;
	}

	/**
	 * Any exception is ignored, including when no socket was ever opened.
	 */
	@Override
	public void closeSocket() {
		try {
			socket.close();
			outputStream.close();
		} catch (Exception e) {
		}

	}

	/**
	 * Sends one string as an alignment command, then a format command, then the text bytes, and
	 * flushes. It needs a successful openSocket and non-null alignment and format, and rethrows
	 * any failure wrapped in a RuntimeException. "left" and "right" each get their own byte; any
	 * other alignment gets the third.
	 */
	@Override
	public void printString(String val, String alignment, String format) {

		try {
			if (alignment.equals("left")) {
				outputStream.write(new byte[] { 0x1B, 'a', 0x00 });
			} else if (alignment.equals("right")) {
				outputStream.write(new byte[] { 0x1B, 'a', 0x02 });
			} else {
				outputStream.write(new byte[] { 0x1B, 'a', 0x01 });
			}

			// The third byte ends as 0x03 | 0x30 = 0x33.
			if (format.equals("large")) {

				byte[] format3 = new byte[] { 0x1B, 0x21, 0x03 };
				format3[2] = (byte) (format3[2] | 0x30);
				outputStream.write(format3);
			} else if (format.equals("largenotbold")) {
				byte[] format1 = new byte[] { 0x1B, '!', 0x00 };
				byte[] format2 = new byte[] { 0x1B, '!', 0x08 };
				format1[2] = (byte) (format2[2] | 0x08);
				format1[2] = (byte) (format2[2] | 0x35);

				outputStream.write(format1);
			} else if (format.equals("small")) {
				byte[] format3 = new byte[] { 0x1B, 0x21, 0x03 };

				format3[2] = (byte) (format3[2] | 0x01);
				outputStream.write(format3);
			} else if (format.equals("bold")) {
				byte[] format3 = new byte[] { 0x1B, '!', 0x00 };

				format3[2] = (byte) (format3[2] | 0x08);
				outputStream.write(format3);
			} else {
				byte[] format2 = new byte[] { 0x1B, '!', 0x00 };
				outputStream.write(format2);
			}
			byte[] teste;
			// NFD splits an accented letter into its base letter plus combining marks, and the
			// regex deletes the marks, e.g. "é" becomes "e"; getBytes then turns any character
			// ISO-8859-1 cannot encode into '?'.
			teste = Normalizer
					.normalize(val, Normalizer.Form.NFD)
					.replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
					.getBytes("ISO-8859-1"); // fix accents problem

			// map the remaining ISO-8859-1 characters to the printer's code page
			for (int i = 0; i < teste.length; i++) {
				// Java bytes are signed, so this test selects exactly the bytes 0x80 to 0xFF (0xFF
				// reads as -1). ASCII bytes are never changed, and a negative value not listed
				// below is sent as is.
				if (teste[i] < 0) {
					if (teste[i] == -25 || teste[i] == -57) { // if the chars
																// are ç
						teste[i] = -121;
					} else if (teste[i] == -30) {
						teste[i] = -125;
					} else if (teste[i] == -29) {
						teste[i] = 'a';
					} else if (teste[i] == -23 || teste[i] == -24) {
						teste[i] = -126;
					} else if (teste[i] == -22) {
						teste[i] = -120;
					} else if (teste[i] == -31 || teste[i] == -32) {
						teste[i] = -96;
					} else if (teste[i] == -6 || teste[i] == -7) {
						teste[i] = -93;
					} else if (teste[i] == -14 || teste[i] == -13) {
						teste[i] = -94;
					} else if (teste[i] == -11) {
						teste[i] = 'o';
					} else if (teste[i] == -12) {
						teste[i] = -109;
					} else if (teste[i] == -19 || teste[i] == -20) {
						teste[i] = -95;
					} else if (teste[i] == -62) {
						teste[i] = 'A';
					} else if (teste[i] == -61) {
						teste[i] = 'A';
					} else if (teste[i] == -63 || teste[i] == -64) {
						teste[i] = 'A';
					} else if (teste[i] == -55 || teste[i] == -56) {
						teste[i] = 'E';
					} else if (teste[i] == -54) {
						teste[i] = 'E';
					} else if (teste[i] == -45 || teste[i] == -46) {
						teste[i] = 'O';
					} else if (teste[i] == -44) {
						teste[i] = 'O';
					} else if (teste[i] == -43) {
						teste[i] = 'O';
					} else if (teste[i] == -52 || teste[i] == -51) {
						teste[i] = 'I';
					} else if (teste[i] == -38 || teste[i] == -39) {
						teste[i] = 'U';
					}
				}
			}

			// No line feed is appended, so any line break has to be part of val.
			outputStream.write(teste);

			outputStream.flush();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes a two-byte command and flushes; like printString, it needs an open stream and wraps
	 * any failure in a RuntimeException.
	 */
	@Override
	public void cut() {
		try {
			outputStream.write(new byte[] { 0x1B, 0x69 });
			outputStream.flush();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void printType() {
		System.out.println("Sou uma impressora blueetooth");

	}
	
	/**
	 * Registered only by openSocket after a failed attempt. It answers a pairing request with the
	 * fixed PIN "1234" and confirms the pairing, both through reflection, so the methods are
	 * looked up at run time; any lookup or call failure is logged and ignored.
	 */
	private final BroadcastReceiver pairingRequest = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"android.bluetooth.device.action.PAIRING_REQUEST")) {
				try {
					Log.i("BroadcastReceiver", "Entrei");
					byte[] pinBytes;

					// convertPinToBytes is static, so the target object passed to invoke is
					// ignored.
					pinBytes = (byte[]) BluetoothDevice.class.getMethod(
							"convertPinToBytes", String.class).invoke(
							BluetoothDevice.class, "1234");
					// The PIN goes to the field device, the chosen printer, not to a device read
					// from the intent.
					Method m = device.getClass().getMethod("setPin",
							byte[].class);
					m.invoke(device, pinBytes);
					device.getClass()
							.getMethod("setPairingConfirmation", boolean.class)
							.invoke(device, true);
				} catch (Exception e) {
					Log.i("BroadcastReceiver", "Entrei Erro");
					e.printStackTrace();
				}

			}
		}
	};

	/**
	 * A constant, the same for every instance of this socket type.
	 */
	@Override
	public int getStrategyIndex() {
		return 1;
	}
}
