package com.peltelin.AcademiaDoPro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.AcademiaDoPro.library.CalculationUtilities;
import com.peltelin.AcademiaDoPro.library.Constants;
import com.peltelin.AcademiaDoPro.library.ConstantsNew;
import com.peltelin.AcademiaDoPro.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnVirtualGymPTSessionLogin extends Activity {

    /**
     * Input fields for password, username, card tag and member number. Which of them are visible
     * depends on the onlyCard, cardAndLogin and visibleLogin preferences and on staff mode; the
     * login paths, the alert's OK button and its timer clear them so the next member starts from
     * empty fields.
     */
    private EditText editTextPassword, editTextUsername, editTextUsernameRFID, editTextNumSocio;
    /**
     * bt_connect is the same view later stored in buttonLogin; bt_regist opens registration and is
     * hidden in the layouts for a configured reader and for member-number login.
     */
    private Button bt_connect, bt_regist;
    /**
     * valid and invalid are the two panels makeValid swaps after the licence check; tvAppend also
     * reads valid's visibility and drops card reads while it is not shown.
     */
    private LinearLayout valid, invalid, linearLayoutSessaoPt, linearLayoutLoginFuncionario, linearLayoutOldMenu, linearLayoutSeparator;
    /**
     * Last device address read; it is sent with the licence check, licence registration and each
     * login request, stored as valorMacAdress, and shown in the registration failure alert.
     */
    private String macAdressWiFi;
    private ProgressBar progressBar;
    /**
     * Login type text from preference tipoLogin3, set by correctPrefs; the exact credentials text
     * selects username and password, the member-number text selects numSocio, and any other value
     * sends neither in a type 1 login.
     */
    private String tipoLogin;
    private TextView versionName, textViewPasseCartao;
    /**
     * Filled from the last row of getUserTablet and getClientManagerTablet in a successful reply,
     * then passed as extras to OnVirtualGymPtSession; earlier rows of either array are
     * overwritten.
     */
    private String nomeUser, numeroSocio, numeroFuncinario, nickName;
    private LinearLayout linearLayoutRepeatRequest;
    /**
     * Fetched in initAtivity before onClickStart or the VendorID scan use it; the broadcast
     * receiver also opens devices through it.
     */
    UsbManager usbManager;
    /**
     * True while the staff-login panel is toggled on: only the password field shows, and
     * connectToServer_DataBasePT then compares the password with Constants.CODIGO_ATUALIZAR_APP.
     * Tapping the panel again resets it and restores the normal layout.
     */
    private boolean flagLoginFunc = false;
    /**
     * Per-row temporaries used while reading getSessionOfUser.
     */
    private String duracao, idPagamentoSessoes;
    /**
     * Maps idPagamentoSessoes to duracao for a getSessionOfUser reply (versionOfPt 1); a repeated
     * payment id keeps only its last duration.
     */
    HashMap<String, String> duracaoAulaPt;
    /**
     * Durations from getPtTablet in reply order, for versionOfPt 0; rebuilt for each reply and
     * again in askOnDialog.
     */
    ArrayList<String> duracaoAulaPtList;
    /**
     * NPS questionnaire ids from the last login reply; both are reset to null before parsing, and
     * they are added as extras only when both were present.
     */
    Integer idQuestionariosNPS, idTipoQuestionarioNPS;

    /**
     * Set while scanning attached devices in initAtivity and onClickStart; after a scan with no
     * match it holds the last device seen. The receiver works with its own local device taken from
     * the intent.
     */
    UsbDevice device;
    /**
     * The reader port, assigned in the receiver once the library builds a serial device; onPause
     * closes and clears it.
     */
    UsbSerialDevice serialPort = null;

    private LinearLayout linearLayoutMain;

    private Button buttonLogin;

    /**
     * Shared by addLicenceButton and goToPtReservation; each show replaces the reference, so a
     * dismiss reaches only the latest dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Every getSharedPreferences call in this class names the same file, so the many reassignments
     * do not change which values are read.
     */
    private SharedPreferences prefs;

    /**
     * Static lists rebuilt empty in onCreate and refilled from getOtherPtEmployees; index i of
     * otherEmpIDs and otherEmpDescs describes the same employee, so both are cleared and appended
     * together.
     */
    public static ArrayList<String> otherEmpIDs;
    public static ArrayList<String> otherEmpDescs;

    /**
     * Binds views, writes the installed version into the label, wires licence registration and
     * runs correctPrefs so tipoLogin is set before onResume reaches initAtivity. Key listeners,
     * layout choice and reader setup are done on each resume in initAtivity instead.
     */
    @TargetApi(12)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_trainer_session_login);

        versionName = (TextView) findViewById(R.id.versionName);

        otherEmpIDs = new ArrayList<String>();
        otherEmpDescs = new ArrayList<String>();

        //To get the version name
        try {
            // Flags 0 request only basic package data, enough for versionName; if the package
            // lookup fails the error is printed and the label keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName.setText("VERSÃO ATUAL - " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        editTextUsernameRFID = (EditText) findViewById(R.id.editTextUsernameRFID);
        editTextNumSocio = (EditText) findViewById(R.id.editTextNumSocio);
        valid = (LinearLayout) findViewById(R.id.linearLayoutValidPlanoTreino);
        invalid = (LinearLayout) findViewById(R.id.linearLayoutInvalidPlanoTreino);
        linearLayoutRepeatRequest = (LinearLayout) findViewById(R.id.linearLayoutRepeatRequest);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        textViewPasseCartao = (TextView) findViewById(R.id.textViewPasseCartao);
        bt_connect = (Button) findViewById(R.id.bt_connect);
        linearLayoutSessaoPt = (LinearLayout) findViewById(R.id.linearLayoutSessaoPt);
        prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        linearLayoutLoginFuncionario = (LinearLayout) findViewById(R.id.linearLayoutLoginFuncionario);
        linearLayoutOldMenu = (LinearLayout) findViewById(R.id.linearLayoutOldMenu);
        linearLayoutSeparator = (LinearLayout) findViewById(R.id.linearLayoutSeparator);
        bt_regist = (Button) findViewById(R.id.bt_regist);
        // Clears any soft keyboard left from the previous screen; a missing focused view is caught
        // inside hideKeyboard.
        hideKeyboard();

        addLicenceButton();

        correctPrefs();
    }

    /**
     * On click, the typed licence code, gym name, both vendor ids and the device address are
     * posted to configMacAddressWithFuncCode. A reply with successConfigMacAddress 1 re-runs
     * validateMacAdress so the panels follow the new licence without a restart; any other reply or
     * a parse error shows an alert.
     */
    private void addLicenceButton() {
        final EditText editTextLicense = (EditText) findViewById(R.id.editTextLicense);
        Button buttonAddLicense = (Button) findViewById(R.id.buttonAddLicense);
        buttonAddLicense.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                JSONObject jsonInput = new JSONObject();

                try {

                    jsonInput.put("codRegisto", editTextLicense.getText().toString());
                    jsonInput.put("gymName", prefs.getString("gymName", ""));
                    jsonInput.put("vendorId", prefs.getString("VendorID", ""));
                    // vendorIdRFID comes from VendorIDRFIDSaved, the copy correctPrefs keeps even
                    // when card use is switched off, so the reader id is sent in either state.
                    jsonInput.put("vendorIdRFID", prefs.getString("VendorIDRFIDSaved", ""));

                    // API 23 and later read wlan0 through NetworkInterface, older levels ask
                    // WifiManager. getMacAddr never returns null, so the eth0 fallback below
                    // applies only on the older path when Wi-Fi is off or not connected.
                    if (android.os.Build.VERSION.SDK_INT >= 23)
                        macAdressWiFi = getMacAddr(); // get wifi mac address
                    else
                        macAdressWiFi = getMacAddress(getBaseContext()); // get wifi mac address

                    if (macAdressWiFi == null) {
                        macAdressWiFi = getMacAddressEthernet(); // get ethernet mac address
                    }

                    jsonInput.put("mac_address", macAdressWiFi);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // If a put threw, the entity still carries the fields added before the failure.
                StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

                progressDialog = ProgressDialog.show(OnVirtualGymPTSessionLogin.this, "", "Aguarde...");
                // RestClient.currentToken is set from the accessToken preference that
                // goToPtReservation saves from login replies, falling back to the text accessToken
                // when none is stored.
                RestClient.currentToken = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiUsers.php?method=configMacAddressWithFuncCode", entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String whatIsReturned = "";
                        try {
                            whatIsReturned = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject result = new JSONObject(whatIsReturned);

                            // The flag arrives as a string and is parsed; a missing key or a
                            // non-numeric value falls into the catch, which reports the address
                            // that was sent.
                            if (Integer.parseInt(result.getString("successConfigMacAddress")) == 1) {

                                validateMacAdress();

                            } else {
                                showAlertDialogMessage("Falha na configuração", result.getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showAlertDialogMessage("Falha na configuração", "" + macAdressWiFi);
                        }

                        // Runs after both branches and the catch, so the wait dialog closes
                        // whatever the reply held.
                        progressDialog.dismiss();

                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                        showAlertDialogMessage("Falha na configuração", "" + macAdressWiFi);
                        progressDialog.dismiss();
                    }
                });
            }
        });
    }

    // Metodo chamado no OnResume() (também quando a app esta suspensa no background
    //e ela volta a abrir)
    public void initAtivity() {
        getWindow().peekDecorView();

        // Mode 6 hides the choose-class button; with no stored mode the -1 default leaves it as
        // laid out.
        Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);

        if (ModusOperandi == 6) {
            findViewById(R.id.buttonChooseClass).setVisibility(View.GONE);
        }

        // Activity 1 is written on each resume and removed in onBackPressed; loginUser is dropped
        // because the reader callback and tvAppend ignore swipes while it is present.
        prefs.edit().putInt("Activity", 1).commit();
        //se deu log out do user que antes fez login a kiosk
        prefs.edit().remove("loginUser").commit();

        editTextPassword.setText("");
        editTextUsername.setText("");
        editTextUsernameRFID.setText("");
        editTextNumSocio.setText("");

        // Credentials passed in the launching intent prefill the fields.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String myStringPassword = bundle.getString("password");
            editTextPassword.setText(myStringPassword);
            bundle.remove("password");

            String myStringUsername = bundle.getString("username");
            editTextUsername.setText(myStringUsername);
            bundle.remove("username");

        }

        // The licence check is asynchronous; the layout below is set now and makeValid switches
        // panels when the reply arrives. Without a network the no-connection alert is shown
        // instead.
        try {
            validateMacAdress();
        } catch (JSONException e2) {
            e2.printStackTrace();
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }

        // A configured reader hides registration and clears the fields and loginUser again.
        if (prefs.contains("VendorIDRFID")) {
            bt_regist.setVisibility(View.GONE);
            //se deu log out do user que antes fez login a kiosk
            prefs.edit().remove("loginUser").commit();
            editTextUsername.setText("");
            editTextPassword.setText("");
            editTextUsernameRFID.setText("");
            editTextNumSocio.setText("");
        } else {
            bt_regist.setVisibility(View.VISIBLE);
        }

        returnFromFuncLogin();

        // buttonLogin is assigned a few lines below; this listener only runs on a later tap, by
        // which time it is set. Staff mode shows just the password field and the connect button.
        linearLayoutLoginFuncionario.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!flagLoginFunc) {
                    flagLoginFunc = true;
                    buttonLogin.setVisibility(View.VISIBLE);
                    editTextNumSocio.setVisibility(View.GONE);
                    editTextUsername.setVisibility(View.GONE);
                    editTextPassword.setVisibility(View.VISIBLE);
                    editTextUsernameRFID.setVisibility(View.GONE);
                    editTextNumSocio.setText("");
                    editTextUsername.setText("");
                    editTextPassword.setText("");
                    editTextUsernameRFID.setText("");
                } else {
                    flagLoginFunc = false;
                    returnFromFuncLogin();
                }
            }
        });

        // find main linear Layout
        linearLayoutMain = (LinearLayout) findViewById(R.id.ll1);

        // bt_connect again, under the name the login and dialog code use to disable and re-enable
        // the button.
        buttonLogin = (Button) findViewById(R.id.bt_connect);

        // Returning true consumes Enter only when a login was started; otherwise Enter passes on
        // to the field.
        editTextPassword.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    hideKeyboard();
                    // With a card reader configured, Enter with the username field filled submits
                    // as a card login (2); a password alone is no card. Without one, both fields
                    // must be filled for a credentials login (1).
                    if (editTextPassword.length() != 0 && editTextUsername.length() != 0 && prefs.contains("VendorIDRFID")) {
                        goToPtReservation(2);
                        return true;
                    } else if (editTextUsername.length() != 0 && prefs.contains("VendorIDRFID")) {
                        goToPtReservation(2);
                        return true;
                    } else if (editTextPassword.length() == 0) {
                        Toast.makeText(OnVirtualGymPTSessionLogin.this, "Introduz a tua password.", Toast.LENGTH_SHORT).show();
                    } else if (editTextUsername.length() == 0) {
                        Toast.makeText(OnVirtualGymPTSessionLogin.this, "Introduz o teu username.", Toast.LENGTH_SHORT).show();
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        goToPtReservation(1);
                        return true;
                    }
                }
                return false;
            }
        });

        // Same checks as the password field in another order, where the first branch already
        // covers the second. With no reader, username abc and an empty password give the password
        // toast; with a reader, username abc starts a card login with abc as the tag.
        editTextUsername.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    hideKeyboard();
                    if (editTextUsername.length() != 0 && prefs.contains("VendorIDRFID")) {
                        goToPtReservation(2);
                        return true;
                    } else if (editTextPassword.length() != 0 && editTextUsername.length() != 0 && prefs.contains("VendorIDRFID")) {
                        goToPtReservation(2);
                        return true;
                    } else if (editTextPassword.length() == 0) {
                        Toast.makeText(OnVirtualGymPTSessionLogin.this, "Introduz a tua password.", Toast.LENGTH_SHORT).show();
                    } else if (editTextUsername.length() == 0) {
                        Toast.makeText(OnVirtualGymPTSessionLogin.this, "Introduz o teu username.", Toast.LENGTH_SHORT).show();
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        goToPtReservation(1);
                        return true;
                    }
                }
                return false;
            }
        });

        // This field receives card reads; Enter with any text starts a card login whether or not a
        // reader vendor id is stored, and an empty field only shows a toast.
        editTextUsernameRFID.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    hideKeyboard();
                    if (editTextUsernameRFID.length() == 0) {
                        Toast.makeText(OnVirtualGymPTSessionLogin.this, "Introduz o teu username.", Toast.LENGTH_SHORT).show();
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        goToPtReservation(2);
                        return true;
                    }
                }
                return false;
            }
        });

        // Enter here logs in only when a reader is configured, and then as a card login that sends
        // this field's text when the username and RFID fields are empty. Without a reader,
        // member-number login goes through the connect button.
        editTextNumSocio.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    hideKeyboard();
                    if (prefs.contains("VendorIDRFID")) {
                        progressBar.setVisibility(View.VISIBLE);
                        goToPtReservation(2);
                        return true;
                    }
                }
                return false;
            }
        });

        // Layout choice: onlyCard shows username, password and connect; cardAndLogin with
        // visibleLogin shows credentials or the member number depending on tipoLogin; cardAndLogin
        // without visibleLogin shows only the RFID field with a swipe prompt and keeps the soft
        // keyboard hidden. With neither flag the layout is left unchanged, and onResume repeats
        // this block after initAtivity.
        if (prefs.contains("onlyCard")) {
            linearLayoutSessaoPt.setVisibility(View.GONE);
            textViewPasseCartao.setVisibility(View.GONE);
            bt_connect.setVisibility(View.VISIBLE);
            editTextUsername.setVisibility(View.VISIBLE);
            editTextUsernameRFID.setVisibility(View.GONE);
            editTextPassword.setVisibility(View.VISIBLE);
        } else if (prefs.contains("cardAndLogin")) {

            if (prefs.contains("visibleLogin")) {
                linearLayoutSessaoPt.setVisibility(View.GONE);
                textViewPasseCartao.setVisibility(View.GONE);
                bt_connect.setVisibility(View.VISIBLE);
                editTextUsername.setVisibility(View.VISIBLE);
                editTextUsernameRFID.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.VISIBLE);

                if (tipoLogin.equals("Credências de entrada na aplicação")) {
                    editTextPassword.setVisibility(View.VISIBLE);
                    editTextUsername.setVisibility(View.VISIBLE);
                    editTextNumSocio.setVisibility(View.GONE);
                    bt_regist.setVisibility(View.VISIBLE);
                } else {
                    editTextPassword.setVisibility(View.GONE);
                    editTextUsername.setVisibility(View.GONE);
                    editTextNumSocio.setVisibility(View.VISIBLE);
                    bt_regist.setVisibility(View.GONE);
                }

            } else {
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                linearLayoutSessaoPt.setVisibility(View.GONE);
                textViewPasseCartao.setVisibility(View.VISIBLE);
                textViewPasseCartao.setText("Passe o seu cartão no leitor de cartões.");
                editTextUsernameRFID.setVisibility(View.VISIBLE);
                bt_regist.setVisibility(View.GONE);
                bt_connect.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.GONE);
                editTextNumSocio.setVisibility(View.GONE);
            }
        }

        // The receiver is registered on each resume that has a reader id and released in onPause;
        // without one, unregReceiver drops any earlier registration. onClickStart then asks
        // permission for the matching device, and the answer arrives at the receiver.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (prefs.contains("VendorIDRFID")) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(broadcastReceiverPtLogin, filter);
            onClickStart();
        } else {
            unregReceiver();
        }

        // The first attached device whose vendor id equals VendorID gets a permission request too,
        // but the receiver only opens devices matching VendorIDRFID. For example, VendorID 1234
        // with an attached device of vendor id 1234 triggers a request and the loop stops there.
        if (prefs.contains("VendorID")) {
            prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
            HashMap<String, UsbDevice> usbDevices = new HashMap<String, UsbDevice>();
            usbDevices = usbManager.getDeviceList();
            if (!usbDevices.isEmpty()) {
                for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                    device = entry.getValue();
                    int deviceVID = device.getVendorId();

                    if (deviceVID == Integer.parseInt(prefs.getString("VendorID", "0"))) {
                        device = entry.getValue();
                        PendingIntent pi = PendingIntent.getBroadcast(OnVirtualGymPTSessionLogin.this, 0, new Intent(ACTION_USB_PERMISSION), 0);
                        usbManager.requestPermission(device, pi);
                        break;
                    }
                }
            }

        }

        //Saber se o sideMenu tem opções de acesso
        ConstantsNew.configSideMenu(prefs, getApplicationContext(), this,
                (ListView) findViewById(R.id.listViewMenu), "3");
    }

    /**
     * Re-applies the layout for the stored login mode; called on resume and when staff mode is
     * switched off, after the caller has reset flagLoginFunc. In the swipe-only branch it hides
     * the connect button and text inputs but sets no prompt text.
     */
    private void returnFromFuncLogin() {
        if (prefs.contains("onlyCard")) {
            linearLayoutSessaoPt.setVisibility(View.GONE);
            textViewPasseCartao.setVisibility(View.GONE);
            bt_connect.setVisibility(View.VISIBLE);
            editTextUsername.setVisibility(View.VISIBLE);
            editTextUsernameRFID.setVisibility(View.GONE);
            editTextPassword.setVisibility(View.VISIBLE);
        } else if (prefs.contains("cardAndLogin")) {

            if (prefs.contains("visibleLogin")) {
                linearLayoutSessaoPt.setVisibility(View.GONE);
                textViewPasseCartao.setVisibility(View.GONE);
                bt_connect.setVisibility(View.VISIBLE);
                editTextUsername.setVisibility(View.VISIBLE);
                editTextUsernameRFID.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.VISIBLE);

                if (tipoLogin.equals("Credências de entrada na aplicação")) {
                    editTextPassword.setVisibility(View.VISIBLE);
                    editTextUsername.setVisibility(View.VISIBLE);
                    editTextNumSocio.setVisibility(View.GONE);
                    bt_regist.setVisibility(View.VISIBLE);
                } else {
                    editTextPassword.setVisibility(View.GONE);
                    editTextUsername.setVisibility(View.GONE);
                    editTextNumSocio.setVisibility(View.VISIBLE);
                    bt_regist.setVisibility(View.GONE);
                }

            } else {
                linearLayoutSessaoPt.setVisibility(View.GONE);
                textViewPasseCartao.setVisibility(View.VISIBLE);
                bt_connect.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        prefs.edit().remove("Activity").commit();
        if (prefs.contains("loginUser")) {
            prefs.edit().remove("loginUser").commit();
        }
    }

    /**
     * Normalises the card and visible-login preferences before the layout reads them. visibleLogin
     * is remembered once in visibleLoginSaved when no per-type flag exists, and the reader id is
     * copied once into VendorIDRFIDSaved. visibleLoginTipoLogin3 then decides visibleLogin (S sets
     * it, anything else removes it), falling back to the saved copy, and usarCartaoTipoLogin3
     * restores VendorIDRFID from the saved copy when S or missing and removes it otherwise.
     */
    public void correctPrefs() {

        // A missing tipoLogin3 means member-number login.
        tipoLogin = this.prefs.getString("tipoLogin3", "Número de Sócio");

        SharedPreferences.Editor editor = this.prefs.edit();

        if (!this.prefs.contains("visibleLoginTipoLogin") &&
                !this.prefs.contains("visibleLoginTipoLogin2") &&
                !this.prefs.contains("visibleLoginTipoLogin3") &&
                !this.prefs.contains("visibleLoginTipoLogin4")) {

            if (this.prefs.contains("visibleLogin")) {
                if (!this.prefs.contains("visibleLoginSaved")) {
                    editor.putString("visibleLoginSaved", "YES");
                }
            }

        }

        // The saved copy is written only once, so removing VendorIDRFID later does not lose the
        // reader id.
        if (this.prefs.contains("VendorIDRFID")) {
            if (!this.prefs.contains("VendorIDRFIDSaved")) {
                editor.putString("VendorIDRFIDSaved", this.prefs.getString("VendorIDRFID", ""));
            }
        }

        if (this.prefs.contains("visibleLoginTipoLogin3")) {
            if (this.prefs.getString("visibleLoginTipoLogin3", "S").equals("S")) {
                editor.putString("visibleLogin", "YES");
            } else {
                editor.remove("visibleLogin");
            }
        } else {
            if (this.prefs.contains("visibleLoginSaved")) {
                editor.putString("visibleLogin", "YES");
            } else {
                editor.remove("visibleLogin");
            }
        }

        // Example: usarCartaoTipoLogin3 N removes VendorIDRFID but keeps VendorIDRFIDSaved;
        // setting it back to S on a later call restores VendorIDRFID from the saved copy, since
        // the outer check also accepts the saved key.
        if (this.prefs.contains("VendorIDRFID") || this.prefs.contains("VendorIDRFIDSaved")) {
            if (this.prefs.getString("usarCartaoTipoLogin3", "S").equals("S")) {
                editor.putString("VendorIDRFID", this.prefs.getString("VendorIDRFIDSaved", ""));
            } else {
                editor.remove("VendorIDRFID");
            }
        }

        // apply makes every queued change visible in memory at once and writes it to disk in the
        // background.
        editor.apply();

    }

    @Override
    protected void onResume() {
        super.onResume();

        hideKeyboard();

        prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        prefs.edit().putInt("Activity", 1).commit();

        prefs.edit().remove("onlyCode").commit();

        // correctPrefs runs before initAtivity, whose layout branches and reader setup read
        // visibleLogin and VendorIDRFID.
        correctPrefs();

        initAtivity();

        // Clearing after initAtivity leaves every field empty when the screen is shown.
        editTextUsername.setText("");
        editTextPassword.setText("");
        editTextUsernameRFID.setText("");
        editTextNumSocio.setText("");

        if (prefs.contains("onlyCard")) {
            linearLayoutSessaoPt.setVisibility(View.GONE);
            textViewPasseCartao.setVisibility(View.GONE);
            bt_connect.setVisibility(View.VISIBLE);
            editTextUsername.setVisibility(View.VISIBLE);
            editTextUsernameRFID.setVisibility(View.GONE);
            editTextPassword.setVisibility(View.VISIBLE);
        } else if (prefs.contains("cardAndLogin")) {

            if (prefs.contains("visibleLogin")) {
                linearLayoutSessaoPt.setVisibility(View.GONE);
                textViewPasseCartao.setVisibility(View.GONE);
                bt_connect.setVisibility(View.VISIBLE);
                editTextUsername.setVisibility(View.VISIBLE);
                editTextUsernameRFID.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.VISIBLE);
                if (tipoLogin.equals("Credências de entrada na aplicação")) {
                    editTextPassword.setVisibility(View.VISIBLE);
                    editTextUsername.setVisibility(View.VISIBLE);
                    editTextNumSocio.setVisibility(View.GONE);
                    bt_regist.setVisibility(View.VISIBLE);
                } else {
                    editTextPassword.setVisibility(View.GONE);
                    editTextUsername.setVisibility(View.GONE);
                    editTextNumSocio.setVisibility(View.VISIBLE);
                    bt_regist.setVisibility(View.GONE);
                }

            } else {
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                linearLayoutSessaoPt.setVisibility(View.GONE);
                textViewPasseCartao.setVisibility(View.VISIBLE);
                textViewPasseCartao.setText("Passe o seu cartão no leitor de cartões.");
                bt_regist.setVisibility(View.GONE);
                editTextUsernameRFID.setVisibility(View.VISIBLE);
                bt_connect.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.GONE);
                editTextNumSocio.setVisibility(View.GONE);
            }
        }

        // Side menu weights are reset on each resume, after configSideMenu has run in initAtivity.
        correctWeights();

        correctFocus();

        boolean defaultValue = false;
        if ("AcademiaDoPro".equals("MarFitness")) {
            defaultValue = true;
        }

        // A stored useOldMenu flag shows the old menu and its separator; without one the default
        // computed above is used.
        boolean useOldMenu = prefs.getBoolean("useOldMenu", defaultValue);

        if (useOldMenu) {
            linearLayoutOldMenu.setVisibility(View.VISIBLE);
            linearLayoutSeparator.setVisibility(View.VISIBLE);
        } else {
            linearLayoutOldMenu.setVisibility(View.GONE);
            linearLayoutSeparator.setVisibility(View.GONE);
        }

        // With no reader the member-number field takes digits only; with a reader it accepts text,
        // as card logins may read a tag from it.
        if (!prefs.contains("VendorIDRFID")) {
            editTextNumSocio.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            editTextNumSocio.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        }

        // The flag is removed before triggerRebirth so the restarted app does not restart again on
        // its first resume.
        if (prefs.contains("restartApp") && prefs.getBoolean("restartApp", false)) {
            prefs.edit().remove("restartApp").apply();
            OnVirtualGymConfigureTablet.triggerRebirth(getApplicationContext());
        }
    }

    /**
     * Splits width between the login area and side menu by sideMenuSize percent. Example: 30 gives
     * left 1.0 - 0.3 = 0.7 and right 0.3; dividing by 100f keeps the fraction, where integer
     * division would give 0. With one option or none the menu column is hidden and the left takes
     * weight 1.0.
     */
    private void correctWeights() {

        int sideMenuSize = prefs.getInt("sideMenuSize", 30);

        LinearLayout left = (LinearLayout) findViewById(R.id.linearLayoutLeft);

        LinearLayout right = (LinearLayout) findViewById(R.id.linearLayoutRight);

        if (ConstantsNew.allOptions.size() > 1) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) left.getLayoutParams();
            params.weight = 1.0f - (sideMenuSize / 100f);
            left.setLayoutParams(params);

            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) right.getLayoutParams();
            params2.weight = sideMenuSize / 100f; // share given to the side menu
            right.setLayoutParams(params2);
            right.setVisibility(View.VISIBLE);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) left.getLayoutParams();
            params.weight = 1.0f;
            left.setLayoutParams(params);
            right.setVisibility(View.GONE);
        }

    }

    /**
     * Puts the cursor where input is expected: username for credentials login or member number
     * otherwise when visibleLogin is set, and the RFID field, where card reads are appended, when
     * it is not. Called after each login reply so the next entry needs no tap.
     */
    private void correctFocus() {

        prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        if (prefs.contains("visibleLogin")) {
            if (tipoLogin.equals("Credências de entrada na aplicação")) {
                editTextUsername.requestFocus();
            } else {
                editTextNumSocio.requestFocus();
            }
        } else {
            editTextUsernameRFID.requestFocus();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The reader's receiver and the port opened for this resume are let go; the next resume
        // registers the receiver and asks for the reader again.
        unregReceiver();
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
    }

    /**
     * Unregisters again in case onPause did not; the helper ignores the error when the receiver is
     * already gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregReceiver();
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, so the empty catch lets
     * initAtivity, onPause and onDestroy call this in any order.
     */
    public void unregReceiver() {
        try {
            if (broadcastReceiverPtLogin != null)
                unregisterReceiver(broadcastReceiverPtLogin);
        } catch (Exception e) {
        }
    }

    /**
     * Hides the keyboard and then behaves as Back, so Activity and loginUser are cleared too.
     */
    public void backToChooseMode(View view) {
        hideKeyboard();

        onBackPressed();
    }

    /**
     * buttonOrCard 1 sends username and password or member number according to tipoLogin; 2 sends
     * a card tag. The JSON with gym, login data, showName, device address and typeOfLogin is
     * posted to loginGenericReservation, and the reply either opens OnVirtualGymPtSession, asks
     * for confirmation, or shows an alert.
     */
    public void goToPtReservation(int buttonOrCard) {

        // Offline, nothing is built or sent and only the no-connection alert appears.
        if (!isNetworkAvailable()) {
            if (this.progressBar != null)
                this.progressBar.setVisibility(View.GONE);
            showAlertDialogMessage(getString(R.string.no_conection), getString(R.string.no_con_message));
        } else {
            JSONObject jsonParams = new JSONObject();
            StringEntity entity = null;

            progressBar.setVisibility(View.VISIBLE);

            prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

            // show progress dialog
            try {
                // The dialog is dismissed just below, before the request starts, so the progress
                // bar is what stays visible while waiting. If showing it throws, no request is
                // sent.
                progressDialog = ProgressDialog.show(this, "", "A carregar treinos disponíveis.\n\nPor favor aguarde...");
            } catch (RuntimeException ex) {

                // With a reader, the fields are cleared and the checks run in order class login,
                // user login, this screen; the first top-activity match restarts that screen with
                // CLEAR_TOP after a card error toast and finishes this one. With no match, or
                // without a reader, the method just returns.
                if (prefs.contains("VendorIDRFID")) {
                    prefs.edit().remove("loginUser").commit();
                    editTextPassword.setText("");
                    editTextUsername.setText("");
                    editTextUsernameRFID.setText("");

                    // if the intent is not the ultimate intent
                    if (checkIfExistLoginClassActivityOnStack()) {
                        Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
                        Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
                        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainScreen);
                        finish();
                        return;
                    }
                    if (checkIfExistLoginUserActivityOnStack()) {
                        Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
                        Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
                        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainScreen);
                        finish();
                        return;
                    }
                    if (checkIfExistPtLoginActivityOnStack()) {
                        Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
                        Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
                        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainScreen);
                        finish();
                        return;
                    }

                }
                return;

            }

            // params to String Entity
            try {
                // This first entity holds an empty JSON object. It is replaced at the end of the
                // next try block; if anything there throws, nothing is posted.
                entity = new StringEntity(jsonParams.toString(), "UTF-8");
                if (progressDialog != null) progressDialog.dismiss();

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The button stays disabled until onSuccess, onFailure, the catch below, a
            // confirmation dialog button, or an alert's OK or timer re-enables it.
            buttonLogin.setEnabled(false);

            // add values to params
            try {

                jsonParams.put("gymName", prefs.getString("gymName", ""));
                if (buttonOrCard == 2) {

                    // Card login takes the first non-empty value in this order: username field,
                    // RFID field, member-number field. Keyboard Enter on username or password with
                    // a reader configured therefore sends the typed username as the tag.
                    String valorEditText = editTextUsername.getText().toString();
                    if (valorEditText.length() == 0) {
                        valorEditText = editTextUsernameRFID.getText().toString();
                    }

                    if (valorEditText.length() == 0) {
                        valorEditText = editTextNumSocio.getText().toString();
                    }

                    // The fields are cleared once the tag is captured, so bytes from the next
                    // swipe start a new tag.
                    editTextUsername.setText("");
                    editTextUsernameRFID.setText("");
                    editTextNumSocio.setText("");

                    // DECIMAL runs the tag through hex2decimal and sends the result as text;
                    // HEXADECIMALCONV parses the trimmed tag as a long and runs it through
                    // decimal2hex, keeping the raw tag if either step throws; other values,
                    // including the Vazio default, send the tag as read.
                    if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
                        valorEditText = String.valueOf(CalculationUtilities.hex2decimal(valorEditText));
                    } else if (prefs.getString("TipoRFID", "Vazio").equals("HEXADECIMALCONV")) {
                        try {
                            valorEditText = CalculationUtilities.decimal2hex(Long.valueOf(valorEditText.trim()));
                        } catch (Exception ex) {

                        }
                    }
                    // trim drops spaces and the newline that ended a reader read, so 1234 followed
                    // by a newline is sent as 1234; a comma terminator is not removed.
                    jsonParams.put("tagRFID", valorEditText.trim());
                } else {
                    // tipoLogin must match one of the two texts exactly; any other value sends
                    // only gym, showName, address and typeOfLogin.
                    if (tipoLogin.equals("Credências de entrada na aplicação")) {
                        jsonParams.put("username", editTextUsername.getText().toString());
                        jsonParams.put("password", editTextPassword.getText().toString());
                    } else if (tipoLogin.equals("Número de Sócio")) {
                        jsonParams.put("numSocio", editTextNumSocio.getText().toString());
                    }
                }

                // showName is 1 only for the exact value Sim; missing or other values send 0.
                if (prefs.getString("showName", "Não").equals("Sim")) {
                    jsonParams.put("showName", 1);
                } else {
                    jsonParams.put("showName", 0);
                }

                // Username and RFID are cleared again for type 1 logins, which skipped the card
                // branch; the password and member-number fields keep their text here.
                editTextUsername.setText("");
                editTextUsernameRFID.setText("");

                if (android.os.Build.VERSION.SDK_INT >= 23)
                    macAdressWiFi = getMacAddr(); // get wifi mac address
                else
                    macAdressWiFi = getMacAddress(getBaseContext()); // get wifi mac address

                // The address is stored before the null check and again after the eth0 fallback,
                // so valorMacAdress holds whatever is sent.
                prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();

                if (macAdressWiFi == null) {
                    macAdressWiFi = getMacAddressEthernet(); // get ethernet mac address
                    prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
                }

                jsonParams.put("macAddress", macAdressWiFi);
                jsonParams.put("typeOfLogin", 3);

                // Replaces the empty-object entity; reaching here means every put and conversion
                // above succeeded.
                entity = new StringEntity(jsonParams.toString(), "UTF-8");

            } catch (Exception e) {
                e.printStackTrace();
                // A card that reads as no tag (DECIMAL: not hex) is not sent.
                Toast.makeText(getBaseContext(), "Erro ao ler o cartão", Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
                buttonLogin.setEnabled(true);
                return;
            }

            RestClient.postJson(getBaseContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=loginGenericReservation", entity,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                            // Focus and the button are restored first, before any parsing that may
                            // throw.
                            correctFocus();

                            buttonLogin.setEnabled(true);

                            String whatIsReturned = "";
                            try {
                                whatIsReturned = new String(response, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            progressBar.setVisibility(View.GONE);

                            // New collections per reply keep durations from an earlier login out
                            // of this one.
                            duracaoAulaPt = new HashMap<String, String>();
                            duracaoAulaPtList = new ArrayList<String>();
                            prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

                            // if it is, it get all the user infs and send the rfid number to the ptsession actity.
                            try {
                                JSONObject json = null;

                                json = new JSONObject(whatIsReturned);

                                idQuestionariosNPS = null;
                                idTipoQuestionarioNPS = null;
                                if (json.has("questionariosNPS")) {
                                    JSONObject questionariosNPS = json.getJSONObject("questionariosNPS");
                                    idQuestionariosNPS = questionariosNPS.getInt("idQuestionarios");
                                    idTipoQuestionarioNPS = questionariosNPS.getInt("idTipoQuestionario");
                                }

                                // The token is kept for later requests; addLicenceButton copies
                                // this preference into RestClient.currentToken.
                                if (json.has("token")) {
                                    prefs.edit().putString("accessToken", json.getString("token")).apply();
                                }

                                // Routing on successLoginGenericReservation: any value other than
                                // 1 with both message and title shows that title and message; 0
                                // without a title shows a generic failure; then 1 opens the
                                // session screen, 6 offers the exhausted-pack dialog, and other
                                // codes show the reply message or a generic text. Example: 6 with
                                // title, message and getPtTablet takes the first branch, so the
                                // dialog appears only for 6 without a title.
                                if (Integer.parseInt(json.getString("successLoginGenericReservation")) != 1 &&
                                        json.has("message") && json.has("title")) {
                                    showAlertDialogMessage(json.getString("title"), json.getString("message"));
                                } else if (Integer.parseInt(json.getString("successLoginGenericReservation")) == 0) {
                                    showAlertDialogMessage("Falha ao realizar o login.", "Por favor, tente novamente.");
                                } else {
                                    // Success needs getUserTablet and getClientManagerTablet
                                    // arrays; if either is missing, getJSONArray throws and the
                                    // catch shows the failure toast. The last row of each supplies
                                    // the extras.
                                    if (Integer.parseInt(json.getString("successLoginGenericReservation")) == 1) {

                                        JSONArray json_arrayData = new JSONObject(whatIsReturned).getJSONArray("getUserTablet");
                                        for (int i = 0; i < json_arrayData.length(); i++) {
                                            JSONObject json_data;
                                            json_data = json_arrayData.getJSONObject(i);
                                            nomeUser = json_data.getString("nome");
                                            numeroSocio = json_data.getString("numSocio");
                                        }

                                        JSONArray json_arrayData_client_manager = new JSONObject(whatIsReturned).getJSONArray("getClientManagerTablet");
                                        for (int i = 0; i < json_arrayData_client_manager.length(); i++) {
                                            JSONObject json_data_client_manager;
                                            json_data_client_manager = json_arrayData_client_manager.getJSONObject(i);
                                            numeroFuncinario = json_data_client_manager.getString("numFuncionario");
                                            nickName = json_data_client_manager.getString("nickname");
                                        }

                                        // getSessionOfUser takes precedence and sends a payment-id
                                        // map as versionOfPt 1; otherwise getPtTablet sends a
                                        // duration list as versionOfPt 0. With neither, no screen
                                        // opens and the member stays here with the bar hidden.
                                        if (new JSONObject(whatIsReturned).has("getSessionOfUser")) {

                                            JSONArray json_arrayData_session_of_user = new JSONObject(whatIsReturned).getJSONArray("getSessionOfUser");
                                            for (int i = 0; i < json_arrayData_session_of_user.length(); i++) {
                                                JSONObject json_data_Session_of_user;
                                                json_data_Session_of_user = json_arrayData_session_of_user.getJSONObject(i);
                                                idPagamentoSessoes = json_data_Session_of_user.getString("idPagamentoSessoes");
                                                duracao = json_data_Session_of_user.getString("duracao");
                                                duracaoAulaPt.put(idPagamentoSessoes, duracao);
                                            }

                                            Intent myIntent = new Intent(OnVirtualGymPTSessionLogin.this, OnVirtualGymPtSession.class);
                                            myIntent.putExtra("versionOfPt", "1");
                                            myIntent.putExtra("nomeUser", nomeUser);
                                            myIntent.putExtra("numeroSocio", numeroSocio);
                                            myIntent.putExtra("numeroFuncinario", numeroFuncinario);
                                            myIntent.putExtra("nickName", nickName);
                                            // The same key mylist carries a map for version 1 and
                                            // a list for version 0; versionOfPt tells the two
                                            // apart.
                                            myIntent.putExtra("mylist", duracaoAulaPt);
                                            if (idQuestionariosNPS != null && idTipoQuestionarioNPS != null) {
                                                myIntent.putExtra("idQuestionariosNPS", idQuestionariosNPS);
                                                myIntent.putExtra("idTipoQuestionarioNPS", idTipoQuestionarioNPS);
                                            }
                                            startActivity(myIntent);
                                            // finish removes this login screen so Back from the
                                            // session screen does not return to it.
                                            finish();
                                        } else if (new JSONObject(whatIsReturned).has("getPtTablet")) {

                                            JSONArray json_arrayData_Pt = new JSONObject(whatIsReturned).getJSONArray("getPtTablet");
                                            for (int i = 0; i < json_arrayData_Pt.length(); i++) {
                                                JSONObject json_data_pt = json_arrayData_Pt.getJSONObject(i);
                                                duracaoAulaPtList.add(json_data_pt.getString("duracao"));
                                            }

                                            Intent myIntent = new Intent(OnVirtualGymPTSessionLogin.this, OnVirtualGymPtSession.class);
                                            myIntent.putExtra("versionOfPt", "0");
                                            myIntent.putExtra("nomeUser", nomeUser);
                                            myIntent.putExtra("numeroSocio", numeroSocio);
                                            myIntent.putExtra("numeroFuncinario", numeroFuncinario);
                                            myIntent.putExtra("nickName", nickName);
                                            myIntent.putExtra("mylist", duracaoAulaPtList);
                                            if (idQuestionariosNPS != null && idTipoQuestionarioNPS != null) {
                                                myIntent.putExtra("idQuestionariosNPS", idQuestionariosNPS);
                                                myIntent.putExtra("idTipoQuestionarioNPS", idTipoQuestionarioNPS);
                                            }
                                            startActivity(myIntent);
                                            finish();
                                        }
                                    } else if (Integer.parseInt(json.getString("successLoginGenericReservation")) == 6) {
                                        String message = json.getString("message");

                                        // Without getPtTablet there is nothing to open, so only an
                                        // alert is shown; with it, the bar stays visible and the
                                        // button disabled until a dialog button is pressed.
                                        if (!json.has("getPtTablet")) {
                                            showAlertDialogMessage("Pack de sessões esgotadas.", message);
                                        } else {
                                            progressBar.setVisibility(View.VISIBLE);
                                            buttonLogin.setEnabled(false);
                                            askOnDialog("Pack de sessões esgotadas.", message, json);
                                        }

                                    } else if (new JSONObject(whatIsReturned).has("message")) {
                                        JSONObject errorMsg = new JSONObject(whatIsReturned);
                                        showAlertDialogMessage("Falha ao realizar o login.", errorMsg.getString("message"));
                                    } else {
                                        showAlertDialogMessage("Falha ao realizar o login.", "Lamentamos, mas não foi possivel efectuar o login.\nPor favor, tente novamente!");

                                    }
                                    // Read only when the first two checks passed, including after
                                    // a success branch has already called finish, since finish
                                    // only schedules the activity's end; both static lists are
                                    // cleared and refilled together.
                                    if (new JSONObject(whatIsReturned).has("getOtherPtEmployees")) {
                                        otherEmpIDs.clear();
                                        otherEmpDescs.clear();

                                        JSONArray getOtherPtEmployees = new JSONObject(whatIsReturned).getJSONArray("getOtherPtEmployees");
                                        for (int i = 0; i < getOtherPtEmployees.length(); i++) {
                                            JSONObject row = getOtherPtEmployees.getJSONObject(i);

                                            otherEmpIDs.add(row.getString("numFuncionario"));
                                            otherEmpDescs.add(row.getString("nickname"));
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed or incomplete reply sets ptSession to SIM and shows
                                // a failure toast.
                                e.printStackTrace();
                                prefs.edit().putString("ptSession", "SIM").apply();
                                Toast.makeText(getBaseContext(), "Falha ao realizar o login.\n\nPor favor, tente novamente.",
                                        Toast.LENGTH_LONG).show();
                            }

                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            // Transport failures undo the waiting state and return focus so the
                            // member can try again.
                            progressBar.setVisibility(View.GONE);
                            buttonLogin.setEnabled(true);
                            correctFocus();
                            Toast.makeText(getBaseContext(), "Falhou a comunicação com o servidor.\n\nPor favor, tente novamente.",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    /**
     * Confirmation for an exhausted session pack. The reply JSON is kept in the listener; SIM
     * rebuilds the member, staff and duration data from it and opens OnVirtualGymPtSession as
     * versionOfPt 0, and NÃO clears the inputs. Both buttons re-enable login and hide the bar.
     */
    private void askOnDialog(String title, String message, final JSONObject json) {

        duracaoAulaPtList = new ArrayList<String>();

        //set configuration of the AlertDialog due to Android Version
        AlertDialog.Builder builder;
        // API 21 and later get the Material alert theme; older levels use the default builder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else builder = new AlertDialog.Builder(this);

        // Not cancelable, since only the two buttons restore the button and progress bar that the
        // caller set.
        builder.setCancelable(false);
        //set the title and the message of the AlertDialog
        builder.setTitle(title)
                .setMessage(message)

                //press button SIM to open the PT session with the data from the JSON
                .setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        buttonLogin.setEnabled(true);

                        progressBar.setVisibility(View.GONE);

                        try {
                            // The caller checks getPtTablet too; a missing user or staff array
                            // throws and is only printed, leaving the dialog closed with login
                            // re-enabled.
                            if (json.has("getPtTablet")) {
                                JSONArray json_arrayData = json.getJSONArray("getUserTablet");
                                for (int i = 0; i < json_arrayData.length(); i++) {
                                    JSONObject json_data;
                                    json_data = json_arrayData.getJSONObject(i);
                                    nomeUser = json_data.getString("nome");
                                    numeroSocio = json_data.getString("numSocio");
                                }

                                JSONArray json_arrayData_client_manager = json.getJSONArray("getClientManagerTablet");
                                for (int i = 0; i < json_arrayData_client_manager.length(); i++) {
                                    JSONObject json_data_client_manager;
                                    json_data_client_manager = json_arrayData_client_manager.getJSONObject(i);
                                    numeroFuncinario = json_data_client_manager.getString("numFuncionario");
                                    nickName = json_data_client_manager.getString("nickname");
                                }

                                JSONArray json_arrayData_Pt = json.getJSONArray("getPtTablet");
                                for (int i = 0; i < json_arrayData_Pt.length(); i++) {
                                    JSONObject json_data_pt = json_arrayData_Pt.getJSONObject(i);
                                    duracaoAulaPtList.add(json_data_pt.getString("duracao"));
                                }

                                Intent myIntent = new Intent(OnVirtualGymPTSessionLogin.this, OnVirtualGymPtSession.class);
                                // CLEAR_TOP removes activities above an existing
                                // OnVirtualGymPtSession in the task; the direct success paths in
                                // goToPtReservation start it without that flag.
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                myIntent.putExtra("versionOfPt", "0");
                                myIntent.putExtra("nomeUser", nomeUser);
                                myIntent.putExtra("numeroSocio", numeroSocio);
                                myIntent.putExtra("numeroFuncinario", numeroFuncinario);
                                myIntent.putExtra("nickName", nickName);
                                myIntent.putExtra("mylist", duracaoAulaPtList);
                                if (idQuestionariosNPS != null && idTipoQuestionarioNPS != null) {
                                    myIntent.putExtra("idQuestionariosNPS", idQuestionariosNPS);
                                    myIntent.putExtra("idTipoQuestionarioNPS", idTipoQuestionarioNPS);
                                }
                                startActivity(myIntent);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                })
                //peress button NAO to cancel the AlertDialog
                .setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
                    // NÃO resets all four inputs, so the member starts again from an empty screen.
                    public void onClick(DialogInterface dialog, int which) {
                        editTextPassword.setText("");
                        editTextUsername.setText("");
                        editTextUsernameRFID.setText("");
                        editTextNumSocio.setText("");
                        buttonLogin.setEnabled(true);
                        progressBar.setVisibility(View.GONE);

                    }
                })
                //set the icon of the AlerDialog
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * true re-applies menu weights and shows the login panel and side menu; false hides both,
     * gives the left column full width and shows the invalid-licence panel, which also blocks card
     * reads in tvAppend.
     */
    public void makeValid(boolean bool) {

        ListView listViewMenu = (ListView) findViewById(R.id.listViewMenu);

        if (bool) {

            correctWeights();

            valid.setVisibility(View.VISIBLE);
            listViewMenu.setVisibility(View.VISIBLE);
            invalid.setVisibility(View.GONE);

        } else {

            LinearLayout left = (LinearLayout) findViewById(R.id.linearLayoutLeft);

            LinearLayout right = (LinearLayout) findViewById(R.id.linearLayoutRight);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) left.getLayoutParams();
            params.weight = 1.0f;
            left.setLayoutParams(params);

            right.setVisibility(View.GONE);

            valid.setVisibility(View.GONE);
            listViewMenu.setVisibility(View.GONE);
            invalid.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Retry handler: re-runs the licence check, reporting a missing network with an alert.
     */
    public void repetirPedido(View v) {
        try {
            prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
            validateMacAdress();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows an alert and starts a 10 second timer. OK clears the fields and loginUser, re-enables
     * login and sets ClicarOk; when the timer ends it dismisses the dialog and clears the fields
     * only if ClicarOk is absent, then always re-enables login and removes ClicarOk.
     */
    private void showAlertDialogMessage(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                prefs.edit().remove("loginUser").commit();
                editTextUsername.setText("");
                editTextPassword.setText("");
                editTextUsernameRFID.setText("");
                buttonLogin.setEnabled(true);
                //atribuom um valor ao shearepreferences para ficar guardado que o user clicou no ok e evitar de entrar novamente no countdown
                prefs.edit().putString("ClicarOk", "NAO").commit();
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // display dialog
        final AlertDialog alertDialog = builder.create();
        // show can fail if the window is gone; the timer still runs and re-enables login.
        try {
            alertDialog.show();
        } catch (Exception ex) {

        }

        // 10000 ms total with 1000 ms ticks that do nothing; only onFinish matters.
        new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
                // not used
            }

            // Example: OK pressed at 3 s stores ClicarOk, so at 10 s the dialog is already closed
            // and only the button and key are reset; with no press the dialog is dismissed here.
            public void onFinish() {
                if (alertDialog != null) {
                    if (!prefs.contains("ClicarOk")) {
                        prefs.edit().remove("loginUser").commit();
                        editTextUsername.setText("");
                        editTextPassword.setText("");
                        editTextUsernameRFID.setText("");
                        alertDialog.dismiss();
                    }
                }
                buttonLogin.setEnabled(true);
                //fazer remove ao sharedPreferences para que seja possivel entrar aqui dentro novamente
                prefs.edit().remove("ClicarOk").commit();
            }
        }.start();
    }

    /**
     * Passes the NPS ids from the last login reply, if both are set, to the class-login screen and
     * finishes this one.
     */
    public void startChooseClasses(View view) {
        Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (idQuestionariosNPS != null && idTipoQuestionarioNPS != null) {
            mainScreen.putExtra("idQuestionariosNPS", idQuestionariosNPS);
            mainScreen.putExtra("idTipoQuestionarioNPS", idTipoQuestionarioNPS);
        }
        startActivity(mainScreen);
        finish();
    }

    /**
     * Hides the soft keyboard only while it accepts text; a null focused view throws inside the
     * try and is only printed.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        try {
            if (inputManager.isAcceptingText()) {
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * In staff mode a password equal to Constants.CODIGO_ATUALIZAR_APP, which the licence reply
     * sets from codigoConfiguracoes, opens OnVirtualGymUpdateApp. Otherwise the fields tipoLogin
     * needs are checked and a type 1 login starts. Example: staff mode with password abc under
     * member-number login gives the member-number toast, since that field is empty and hidden.
     */
    public void connectToServer_DataBasePT(View v) throws UnsupportedEncodingException, JSONException {
        // hide the keyboard
        hideKeyboard();
        prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP) && flagLoginFunc) {
            editTextPassword.setText("");

            Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainScreen);
        } else {

            if (tipoLogin.equals("Credências de entrada na aplicação")) {
                if (editTextPassword.length() == 0) {
                    Toast.makeText(this, "Introduza a sua password.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (editTextUsername.length() == 0) {
                    Toast.makeText(this, "Introduza o seu username.", Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                if (editTextNumSocio.length() == 0) {
                    Toast.makeText(this, "Introduza o seu numero de sócio.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            progressBar.setVisibility(View.VISIBLE);
            goToPtReservation(1);
        }
    }

    /**
     * Counts any active network as available, without checking that it is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Checks connectivity first and passes the result on.
     */
    public void validateMacAdress() throws JSONException, UnsupportedEncodingException {
        validateMacAdress(isNetworkAvailable());
    }

    /**
     * Sends gym name and device address to checkLicenseTablets. A flag of 1 shows the login panel
     * and stores the first row's codigo and codigoConfiguracoes in static fields; any other flag,
     * a parse error or a transport failure shows the invalid panel and a toast.
     */
    public void validateMacAdress(Boolean hasInternet) throws JSONException, UnsupportedEncodingException {

        if (!hasInternet) {
            if (this.progressBar != null)
                this.progressBar.setVisibility(View.GONE);
            showAlertDialogMessage(getString(R.string.no_conection), getString(R.string.no_con_message));

        } else {

            // The retry panel is hidden before each online attempt.
            linearLayoutRepeatRequest.setVisibility(View.GONE);

            prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

            if (android.os.Build.VERSION.SDK_INT >= 23)
                macAdressWiFi = getMacAddr(); // get wifi mac address
            else
                macAdressWiFi = getMacAddress(getBaseContext()); // get wifi mac address

            // Stored before and after the eth0 fallback so valorMacAdress matches the address
            // sent.
            prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();

            if (macAdressWiFi == null) {
                macAdressWiFi = getMacAddressEthernet(); // get ethernet mac address
                prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
            }

            RequestParams params = new RequestParams();
            params.put("method", "checkLicenseTablets");
            params.put("gymName", prefs.getString("gymName", ""));
            params.put("macAddress", macAdressWiFi);

            RestClient.get("apiUsers.php", params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String whatIsReturned = "";
                    try {
                        whatIsReturned = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    try {

                        JSONObject result = new JSONObject(whatIsReturned);

                        if (Integer.parseInt(result.getString("successCheckLicenseTablets")) == 1) {
                            makeValid(true);
                            // Only the first row of checkLicenseTablets is read; an empty array
                            // throws JSONException, and the catch then shows the invalid panel,
                            // undoing the makeValid(true) just applied.
                            ConstantsNew.LOGIN_FUNCIONARIO_AULAS = result.getJSONArray("checkLicenseTablets").getJSONObject(0).getString("codigo");
                            Constants.CODIGO_ATUALIZAR_APP = result.getJSONArray("checkLicenseTablets").getJSONObject(0).getString("codigoConfiguracoes");
                        } else {
                            makeValid(false);
                            Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.",
                                    Toast.LENGTH_LONG).show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        makeValid(false);
                        Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.",
                                Toast.LENGTH_LONG).show();

                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.",
                            Toast.LENGTH_LONG).show();
                    makeValid(false);
                }
            });
        }
    }

    public void changeToRegistActivity(View v) {
        Intent registScreen = new Intent(getApplicationContext(), OnVirtualGymRegistActivity.class);
        startActivity(registScreen);
        finish();
    }

    /**
     * Pre-23 path: returns the Wi-Fi address only when Wi-Fi is enabled and the supplicant state
     * maps to CONNECTED or OBTAINING_IPADDR; otherwise null, which callers replace with the eth0
     * address.
     */
    public String getMacAddress(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String macAddress = null;
        if (wm.isWifiEnabled()) {
            WifiInfo wifiInfo = wm.getConnectionInfo();
            if (wifiInfo != null) {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    macAddress = wifiInfo.getMacAddress();
                }
            }
        }
        return macAddress;
    }

    /*
     *  this function loads the specified text file, and returns it as a string
     *   */
    public static String loadFileAsString(String filename) throws java.io.IOException {
        // Reads in 1024-character chunks until read returns -1, appending only the numRead
        // characters filled each time; finally closes the reader even when a read throws.
        final int BUFLEN = 1024;
        BufferedReader is = new BufferedReader(new FileReader(filename), BUFLEN);
        try {
            StringBuffer fileData = new StringBuffer(BUFLEN);
            char[] buf = new char[BUFLEN];
            int numRead;
            String readData;
            while ((numRead = is.read(buf)) != -1) {
                readData = String.valueOf(buf, 0, numRead);
                fileData.append(readData);
            }
            return fileData.toString();
        } finally {
            is.close();
        }
    }

    /**
     * Returns the eth0 address in upper case, or null when the file cannot be read. The first 17
     * characters are six two-digit hex pairs and five colons, which leaves out the file's trailing
     * newline.
     */
    public String getMacAddressEthernet() {
        String macAddressEthernet = null;
        try {
            //get the ethernet mac address simply from /sys/class/net/eth0/address
            String m = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);

            macAddressEthernet = m;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return macAddressEthernet;
    }

    /**
     * Finds wlan0 and formats its hardware address as colon-separated hex. No hardware address
     * returns an empty string; no wlan0 or any exception returns the fixed string below. Bytes are
     * not zero-padded: bytes 0x0A and 0xFF give a:ff.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // & 0xFF turns a signed byte into 0 to 255, so -1 prints as ff rather than
                    // ffffffff.
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }

                if (res1.length() > 0) {
                    // Removes the colon after the last byte.
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        return "02:00:00:00:00:00";
    }

    /**
     * Action of the permission PendingIntent and of the receiver's filter; as an instance field
     * initialised before onCreate, it is ready when initAtivity registers the receiver.
     */
    public final String ACTION_USB_PERMISSION = "com.peltelin.AcademiaDoPro.OnVirtualGymPTSessionLogin.USB_PERMISSION";

    /**
     * Requests permission for the first attached device whose vendor id equals VendorIDRFID and
     * stops; the answer comes back as an ACTION_USB_PERMISSION broadcast to
     * broadcastReceiverPtLogin. No match or no devices means no request.
     */
    @TargetApi(12)
    public void onClickStart() {
        prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        HashMap<String, UsbDevice> usbDevices = new HashMap<String, UsbDevice>();
        usbDevices = usbManager.getDeviceList();
        if (!usbDevices.isEmpty()) {
            for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
                device = entry.getValue();
                int deviceVID = device.getVendorId();

                if (deviceVID == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))) {
                    device = entry.getValue();
                    PendingIntent pi = PendingIntent.getBroadcast(OnVirtualGymPTSessionLogin.this, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    usbManager.requestPermission(device, pi);
                    break;
                }
            }
        }
    }

    /**
     * Reader callback: bytes are dropped unless ConstantsNew.checkIfExistActivityOnStack reports
     * this screen, a reader id is configured and loginUser is absent. With loginUser set and an
     * empty RFID field the flag is cleared so the next swipe is read. Accepted bytes are decoded
     * as UTF-8 and handed to tvAppend, which moves to the UI thread.
     */
    UsbSerialInterface.UsbReadCallback mCallbackPtSession = new UsbSerialInterface.UsbReadCallback() {

        @Override
        public void onReceivedData(byte[] bytes) {
            boolean checkResult;
            try {
                // Any exception from the stack check drops the bytes.
                checkResult = ConstantsNew.checkIfExistActivityOnStack(getApplicationContext(), "OnVirtualGymPTSessionLogin");
            } catch (Exception e) {
                return;
            }

            if (checkResult) {
                if (prefs.contains("VendorIDRFID")) {
                    prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                    try {
                        if (prefs.contains("loginUser")) {
                            if (editTextUsernameRFID.getText().toString().length() == 0) {

                                prefs.edit().remove("loginUser").commit();
                            }
                        } else {
                            String data = new String(bytes, "UTF-8");
                            data.concat("/n");
                            tvAppend(editTextUsernameRFID, data);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Handles the permission answer: when granted and the device's vendor id equals VendorIDRFID,
     * it opens the device, wraps interface 0 as a serial port at 9600 baud, 8 data bits, 1 stop
     * bit, no parity and no flow control, and starts reading into mCallbackPtSession. A denial,
     * another vendor or a failure leaves the reader closed; exceptions are printed.
     */
    BroadcastReceiver broadcastReceiverPtLogin = new BroadcastReceiver() {
        @TargetApi(12)
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            //call method to set up device communication
                            try {
                                prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                                if (device.getVendorId() == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))) {
                                    UsbDeviceConnection connection = usbManager.openDevice(device);
                                    // A null result leaves serialPort unchanged and nothing is
                                    // read.
                                    UsbSerialDevice serial = UsbSerialDevice.createUsbSerialDevice(device, connection, 0);
                                    if (serial != null) {
                                        // serialPort is kept before open is tried, so onPause
                                        // closes it even when open returned false.
                                        serialPort = serial;
                                        if (serial.open()) {
                                            serial.setBaudRate(9600);
                                            serial.setDataBits(UsbSerialInterface.DATA_BITS_8);
                                            serial.setStopBits(UsbSerialInterface.STOP_BITS_1);
                                            serial.setParity(UsbSerialInterface.PARITY_NONE);
                                            serial.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                                            serial.read(mCallbackPtSession);
                                        }
                                    }
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Collects a card read that may arrive in several chunks: each chunk is appended to the field,
     * and one containing a comma or newline completes the tag and starts a card login. Example:
     * chunks 12 and 34 followed by a newline leave 1234 and a newline in the RFID field, which
     * goToPtReservation trims to 1234 when the username field is empty and TipoRFID converts
     * nothing.
     */
    private void tvAppend(EditText tv, final CharSequence text) {
        final EditText ftv = tv;
        final CharSequence ftext = text;

        prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A screen whose licence was refused logs nobody in.
                if (valid.getVisibility() != View.VISIBLE) {
                    return;
                }
                // While loginUser is set, reads are ignored; once the RFID field is empty the flag
                // is dropped so the following swipe is taken.
                if (prefs.contains("loginUser")) {
                    if (editTextUsernameRFID.getText().toString().length() == 0) {
                        prefs.edit().remove("loginUser").commit();
                    }
                } else {
                    ftv.append(ftext);
                    // a comma or newline marks the end of the card read
                    if (ftext.toString().contains(",") || ftext.toString().contains("\n")) {

                        try {
                            // DECIMAL: the read is only checked here; goToPtReservation converts it.
                            if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
                                CalculationUtilities.hex2decimal(editTextUsernameRFID.getText().toString());
                            }

                            goToPtReservation(2);
                        } catch (NumberFormatException e) {
                            Toast.makeText(getBaseContext(), "Erro ao ler o cartão", Toast.LENGTH_SHORT).show();
                            ftv.setText("");
                        }
                    }
                }
            }
        });
    }

    /**
     * getRunningTasks(1) returns at most the top task, so this only asks whether that task's top
     * activity short name contains VirtualGymLoginClassActivity; the Log lines print that task.
     * Any Throwable is logged and yields false.
     */
    public Boolean checkIfExistLoginClassActivityOnStack() {

        try {
            ActivityManager activityManager = (ActivityManager) getApplicationContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningTaskInfo> alltasks = activityManager
                    .getRunningTasks(1);

            for (ActivityManager.RunningTaskInfo aTask : alltasks) {

                Log.i("login activity =", "===============================");
                Log.i("login activity =",
                        "aTask.baseActivity: "
                                + aTask.baseActivity.flattenToShortString());
                Log.i("login activity =",
                        "aTask.baseActivity: "
                                + aTask.baseActivity.getClassName());
                Log.i("login activity =",
                        "aTask.topActivity: "
                                + aTask.topActivity.flattenToShortString());
                Log.i("login activity =",
                        "aTask.topActivity: "
                                + aTask.topActivity.getClassName());
                Log.i("login activity =", "===============================");

                if (aTask.topActivity.flattenToShortString().contains(
                        "VirtualGymLoginClassActivity")) {

                    return true;
                }

            }
            return false;
        } catch (Throwable t) {
            Log.i("MAINACTIVITY", "Throwable caught: "
                    + t.getMessage(), t);
        }
        return false;
    }

    /**
     * Same check for VirtualGymLoginActivity; VirtualGymLoginClassActivity does not contain that
     * text, so the two checks do not overlap.
     */
    public Boolean checkIfExistLoginUserActivityOnStack() {

        try {
            ActivityManager activityManager = (ActivityManager) getApplicationContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningTaskInfo> alltasks = activityManager
                    .getRunningTasks(1);

            for (ActivityManager.RunningTaskInfo aTask : alltasks) {

                Log.i("login activity =", "===============================");
                Log.i("login activity =",
                        "aTask.baseActivity: "
                                + aTask.baseActivity.flattenToShortString());
                Log.i("login activity =",
                        "aTask.baseActivity: "
                                + aTask.baseActivity.getClassName());
                Log.i("login activity =",
                        "aTask.topActivity: "
                                + aTask.topActivity.flattenToShortString());
                Log.i("login activity =",
                        "aTask.topActivity: "
                                + aTask.topActivity.getClassName());
                Log.i("login activity =", "===============================");

                if (aTask.topActivity.flattenToShortString().contains(
                        "VirtualGymLoginActivity")) {

                    return true;
                }

            }
            return false;
        } catch (Throwable t) {
            Log.i("MAINACTIVITY", "Throwable caught: "
                    + t.getMessage(), t);
        }
        return false;
    }

    /**
     * Same check for this screen's own name; goToPtReservation uses it last, to restart this
     * screen with CLEAR_TOP when neither other login screen is on top.
     */
    public Boolean checkIfExistPtLoginActivityOnStack() {

        try {
            ActivityManager activityManager = (ActivityManager) getApplicationContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningTaskInfo> alltasks = activityManager
                    .getRunningTasks(1);

            for (ActivityManager.RunningTaskInfo aTask : alltasks) {

                Log.i("login activity =", "===============================");
                Log.i("login activity =",
                        "aTask.baseActivity: "
                                + aTask.baseActivity.flattenToShortString());
                Log.i("login activity =",
                        "aTask.baseActivity: "
                                + aTask.baseActivity.getClassName());
                Log.i("login activity =",
                        "aTask.topActivity: "
                                + aTask.topActivity.flattenToShortString());
                Log.i("login activity =",
                        "aTask.topActivity: "
                                + aTask.topActivity.getClassName());
                Log.i("login activity =", "===============================");

                if (aTask.topActivity.flattenToShortString().contains(
                        "OnVirtualGymPTSessionLogin")) {

                    return true;
                }

            }
            return false;
        } catch (Throwable t) {
            Log.i("MAINACTIVITY", "Throwable caught: "
                    + t.getMessage(), t);
        }
        return false;
    }

}
