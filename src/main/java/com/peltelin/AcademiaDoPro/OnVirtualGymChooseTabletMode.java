/*
 * Decides, each time the activity is created, which screen the tablet opens, using the saved
 * "ModusOperandi" integer in the "com.onvirtualgym.tablet" preferences and the module flags in
 * Constants. It sends the user to the configuration, training-login, class-booking, PT-session or
 * data-sending screen, or stays on its own layout. Every route helper clears the shared static
 * ConstantsNew.firstEnter, and onCreate checks that flag after its main branch chain to do a
 * second, fallback routing. Between onResume and onPause a receiver listens for connectivity
 * broadcasts and shows an alert when connection is lost; static helpers read MAC addresses.
 */
package com.peltelin.AcademiaDoPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.peltelin.AcademiaDoPro.library.Constants;
import com.peltelin.AcademiaDoPro.library.ConstantsNew;
import com.peltelin.AcademiaDoPro.printerLibrary.ClientPrinter;
import com.peltelin.AcademiaDoPro.printerLibrary.StrategyPrinterContext;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class OnVirtualGymChooseTabletMode extends Activity {
    /**
     * Holds the most recently created instance; it is set in onCreate and cleared when that
     * instance is destroyed.
     */
    public static OnVirtualGymChooseTabletMode mainAtivity;
    /**
     * One of the two layouts that makeValid shows or hides; invalid on the next line is always set
     * to the opposite visibility.
     */
    private LinearLayout valid;
    private LinearLayout invalid;
    private LinearLayout linearLayoutRepeatRequest;
    private LinearLayout linearLayoutPlanoTreino;
    private LinearLayout linearLayoutReservaAula;
    private LinearLayout linearLayoutSessaoPt;
    private String macAdressWiFi;

    /**
     * Filter for the connectivity-change broadcast; it is registered in onResume and unregistered
     * in onPause together with mConnectionDetector.
     */
    protected final IntentFilter mIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    /**
     * A single receiver instance is kept so that the object unregistered in onPause is the same
     * one that was registered.
     */
    protected final ConnectionDetector mConnectionDetector = new ConnectionDetector();

    /**
     * Brings the home screen to the front with a MAIN/HOME intent; this activity is not finished
     * here.
     */
    public void leaveApp() {
        startActivity(new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME"));

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_on_virtual_gym_choose_tablet_mode);


        mainAtivity = this;
        valid = (LinearLayout) findViewById(R.id.linearLayoutValid);
        invalid = (LinearLayout) findViewById(R.id.linearLayoutInvalid);
        linearLayoutRepeatRequest = (LinearLayout) findViewById(R.id.linearLayoutRepeatRequest);
        linearLayoutPlanoTreino = (LinearLayout) findViewById(R.id.linearLayoutPlanoTreino);
        linearLayoutReservaAula = (LinearLayout) findViewById(R.id.linearLayoutReservaAula);
        linearLayoutSessaoPt = (LinearLayout) findViewById(R.id.linearLayoutSessaoPt);

        // Starts with the invalid layout shown; it has to come after valid and invalid are bound,
        // because makeValid dereferences both.
        makeValid(false);
        SharedPreferences preferences = this.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        // A stored "Activity" key is consumed once; finish() does not return, so the routing below
        // still runs in this same call.
        if (preferences.contains("Activity")) {
            preferences.edit().remove("Activity").commit();
            finish();
        }

        //print
        if (preferences.contains("printer_mod")) {
            // Printer mode defaults to -1 and IP to an empty string if missing; the strategy is
            // set on the shared singleton context, so later printing anywhere uses it.
            StrategyPrinterContext scontext = ClientPrinter.getSingletonInstance().getContext();

            scontext.setStrategy(ClientPrinter.getSingletonInstance().generatePrinterSocket(preferences.getInt("printer_mod", -1), this, preferences.getString("printer_ip", "")));
        }


        // With no saved mode the tablet has not been configured, so it goes to the configuration
        // screen; clearing firstEnter keeps the fallback block below from routing again.
        if (!preferences.contains("ModusOperandi")) {
            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymConfigureTablet.class);
            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainScreen);
            ConstantsNew.firstEnter = false;
        } else if (preferences.getInt("ModusOperandi", -1) == 0) {

            // Mode 0 needs the training-plans module; "MAC" is removed before opening login,
            // otherwise configuration is shown instead.
            if (Constants.MODULO_PLANOS_TREINO == 1) {
                preferences.edit().remove("MAC").commit();
                startLoginActivity();
            } else {
                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymConfigureTablet.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                ConstantsNew.firstEnter = false;
            }

        } else if (preferences.getInt("ModusOperandi", -1) == 1) {

            // Mode 1 needs the class-booking module, following the same pattern as mode 0.
            if (Constants.MODULO_RESERVA_AULAS == 1) {
                preferences.edit().remove("MAC").commit();
                startChooseClasses();
            } else {
                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymConfigureTablet.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                ConstantsNew.firstEnter = false;
            }

        } else if (preferences.getInt("ModusOperandi", -1) == 2) {

            // Combined mode: with both modules on, "MAC" is set to "nPedido" and nothing is
            // started, so this screen stays. With one module on, the saved mode is narrowed to it,
            // e.g. mode 2 with only bookings enabled is rewritten to 1 and class choice opens.
            if (Constants.MODULO_PLANOS_TREINO == 1 && Constants.MODULO_RESERVA_AULAS == 1) {
                preferences.edit().putString("MAC", "nPedido").commit();
            } else if (Constants.MODULO_RESERVA_AULAS == 1) {
                preferences.edit().putInt("ModusOperandi", 1).commit();
                preferences.edit().remove("MAC").commit();
                startChooseClasses();

            } else if (Constants.MODULO_PLANOS_TREINO == 1) {
                preferences.edit().putInt("ModusOperandi", 0).commit();
                preferences.edit().remove("MAC").commit();
                startLoginActivity();
            } else {
                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymConfigureTablet.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                ConstantsNew.firstEnter = false;
            }

        } else if (preferences.getInt("ModusOperandi", -1) == 3) {

            // Mode 3 combines training plans and PT sessions; if only PT is available the mode is
            // rewritten to 6, and if only plans are available it is rewritten to 0.
            if (Constants.MODULO_PLANOS_TREINO == 1 && Constants.MODULO_SESSAO_PT == 1) {
                preferences.edit().putString("MAC", "nPedido").commit();
            } else if (Constants.MODULO_SESSAO_PT == 1) {
                preferences.edit().putInt("ModusOperandi", 6).commit();
                preferences.edit().remove("MAC").commit();
                startChoosePT();

            } else if (Constants.MODULO_PLANOS_TREINO == 1) {
                preferences.edit().putInt("ModusOperandi", 0).commit();
                preferences.edit().remove("MAC").commit();
                startLoginActivity();
            } else {
                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymConfigureTablet.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                ConstantsNew.firstEnter = false;
            }

        } else if (preferences.getInt("ModusOperandi", -1) == 4) {

            // Mode 4 combines class booking and PT sessions, narrowing to 6 or 1 when just one of
            // them is enabled.
            if (Constants.MODULO_RESERVA_AULAS == 1 && Constants.MODULO_SESSAO_PT == 1) {
                preferences.edit().putString("MAC", "nPedido").commit();
            } else if (Constants.MODULO_SESSAO_PT == 1) {
                preferences.edit().putInt("ModusOperandi", 6).commit();
                preferences.edit().remove("MAC").commit();
                startChoosePT();

            } else if (Constants.MODULO_RESERVA_AULAS == 1) {
                preferences.edit().putInt("ModusOperandi", 1).commit();
                preferences.edit().remove("MAC").commit();
                startChooseClasses();
            } else {
                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymConfigureTablet.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                ConstantsNew.firstEnter = false;
            }

        } else if (preferences.getInt("ModusOperandi", -1) == 5) {

            // Mode 5 needs all three modules; there is no narrowing, so any missing module sends
            // the user to configuration.
            if (Constants.MODULO_RESERVA_AULAS == 1 && Constants.MODULO_SESSAO_PT == 1 && Constants.MODULO_PLANOS_TREINO == 1) {
                preferences.edit().putString("MAC", "nPedido").commit();
            } else {
                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymConfigureTablet.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                ConstantsNew.firstEnter = false;
            }

        } else if (preferences.getInt("ModusOperandi", -1) == 6) {
            // Mode 6 is PT sessions only.
            if (Constants.MODULO_SESSAO_PT == 1) {
                preferences.edit().remove("MAC").commit();
                startChoosePT();
            } else {
                Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymConfigureTablet.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainScreen);
                ConstantsNew.firstEnter = false;
            }

        } else if (preferences.getInt("ModusOperandi", -1) == 7) {

            // Mode 7 ignores the module flags. A saved value outside 0 to 7 matches no branch and
            // starts nothing here.
            startChooseServiceMode();

        }

        // Every route call above sets firstEnter to false, so this block runs only if the flag was
        // still true and no branch navigated. That happens for modes 2 to 5 with all their modules
        // enabled, or for unmatched values. For example, a first launch in mode 3 with plans and
        // PT enabled sets "MAC" and then opens login here. On later creations the flag is false,
        // so the screen stays.
        if (ConstantsNew.firstEnter == true) {
            Integer ModusOperandi = preferences.getInt("ModusOperandi", -1);
            if (ModusOperandi != -1) {
                if (ModusOperandi == 5 || ModusOperandi == 2 || ModusOperandi == 3 || ModusOperandi == 0) {
                    startLoginActivity();
                } else if (ModusOperandi == 4 || ModusOperandi == 1) {
                    startChooseClasses();
                } else if (ModusOperandi == 6) {
                    startChoosePT();
                }
            }
            ConstantsNew.firstEnter = false;
        }
    }


    public void startChooseServiceMode() {
        Intent mainScreen = new Intent(getApplicationContext(), Sendingdata_serverActivity.class);
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainScreen);
        ConstantsNew.firstEnter = false;
    }


    /**
     * Margins are in pixels and are applied only when the view's layout params support margins;
     * otherwise the call does nothing. requestLayout makes the change take effect.
     */
    public static void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }


    /**
     * Route helpers without a View parameter clear firstEnter; that is what stops onCreate's
     * fallback block from opening a second screen.
     */
    public void startChooseClasses() {
        Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainScreen);
        ConstantsNew.firstEnter = false;
    }

    public void startChoosePT() {
        Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainScreen);
        ConstantsNew.firstEnter = false;
    }

    public void startLoginActivity() {
        Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainScreen);
        ConstantsNew.firstEnter = false;
    }


    /**
     * Exactly one of the two layouts is visible afterwards; GONE also removes the hidden one from
     * layout space.
     */
    public void makeValid(boolean isValid) {
        if (isValid) {
            valid.setVisibility(LinearLayout.VISIBLE);
            invalid.setVisibility(LinearLayout.GONE);
        } else {
            valid.setVisibility(LinearLayout.GONE);
            invalid.setVisibility(LinearLayout.VISIBLE);
        }
    }

    //AlertBox Method
    private void showAlertDialogMessage(String title, String message) {
        // The "Ok" listener is empty because builder buttons dismiss the dialog on their own.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {

                    }
                });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The View overloads have the signature an android:onClick handler needs. Unlike the overloads
     * without a View parameter, they leave firstEnter unchanged.
     */
    public void startChooseClasses(View view) {
        Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainScreen);
    }

    public void startChoosePT(View view) {
        Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainScreen);
    }

    public void startLoginActivity(View view) {
        Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainScreen);
    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Any registration failure is silently ignored.
            registerReceiver(mConnectionDetector, mIntentFilter);
        } catch (Exception e) {

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only clears the static reference if it still points to this instance, so destroying an
        // older instance cannot erase a newer one set in its onCreate.
        if (mainAtivity == this) {
            mainAtivity = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws; the catch absorbs that, so
            // pause always completes.
            unregisterReceiver(mConnectionDetector);
        } catch (Exception e) {

        }
    }

    /**
     * Inner class, so it can show the dialog on the enclosing activity.
     */
    protected class ConnectionDetector extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Get connectivity
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            // Is there connectivity?
            if (noConnectivity) {
                Log.i("Test", "No connection");
                showAlertDialogMessage("Erro", "Lamentamos mas o seu smartphone não possui ligação à internet.");
            }
        }
    }

    /**
     * Reads the whole file in 1024-char chunks until read returns -1, decoding with the platform
     * default charset.
     */
    public static String loadFileAsString(String filePath) throws IOException {
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(
                new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }
        reader.close();
        return fileData.toString();
    }

    public String getMacAddressEthernet() {
        try {
            // A MAC in text form is 17 characters (six hex pairs and five colons), so the
            // substring drops the trailing newline. A shorter file makes substring throw an
            // exception that is not an IOException, and that exception is not caught here.
            return loadFileAsString("/sys/class/net/eth0/address")
                    .toUpperCase().substring(0, 17);
        } catch (IOException e) {
            e.printStackTrace();
            // Null is returned when the file cannot be read, for example on a device without eth0.
            return null;
        }

    }

    public String getMacAddress(Context context) {
        WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String macAddress = null;
        // Null is returned unless Wi-Fi is enabled and the supplicant state maps to CONNECTED or
        // OBTAINING_IPADDR.
        if (wimanager.isWifiEnabled()) {
            WifiInfo wifiInfo = wimanager.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    macAddress = wifiInfo.getMacAddress();
                }
            }
        }
        return macAddress;
    }

    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // Only the interface named wlan0, matched case-insensitively, is considered; the
                // first match decides the result.
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    // An interface without a hardware address yields an empty string, not the
                    // fallback value below.
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // toHexString does not zero-pad, so bytes {0x0A, 0x1B} become "a:1b:" before
                    // the trailing colon is trimmed.
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }

                // Skipped for an empty byte array, which then returns an empty string.
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        // A fixed fallback is returned when no wlan0 interface exists or enumeration throws.
        return "02:00:00:00:00:00";
    }


}
