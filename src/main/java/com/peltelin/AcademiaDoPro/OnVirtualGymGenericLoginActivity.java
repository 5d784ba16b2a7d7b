package com.peltelin.AcademiaDoPro;

import android.annotation.TargetApi;
import android.app.Activity;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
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
import com.peltelin.AcademiaDoPro.printerLibrary.ClientPrinter;
import com.peltelin.AcademiaDoPro.printerLibrary.StrategyPrinterContext;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are filled by importAssets and used across the lifecycle; many settings are reread from
 * the preferences on each use rather than cached, so values written between resumes are picked up.
 */
public class OnVirtualGymGenericLoginActivity extends Activity {

    /**
     * buttonLogin and bt_connect are both bound to the R.id.bt_connect view in importAssets, so
     * enabling one and hiding the other act on the same button.
     */
    private Button buttonLogin, buttonChooseClass;
    private Button bt_regist, bt_connect;
    private TextView textPageTitle, textViewPasseCartao, versionName;
    private EditText editTextUsername, editTextPassword, editTextNumSocio, editTextUsernameRFID;
    private ProgressBar progressBar;
    private LinearLayout valid;
    private LinearLayout invalid;
    private LinearLayout linearLayoutOldMenu, linearLayoutSeparator, linearLayoutRepeatRequest, linearLayoutLoginFuncionario, linearLayoutSessaoPt;
    /**
     * True while the staff-login mode toggled by linearLayoutLoginFuncionario is active;
     * startCredentialsLogin only accepts the update code while it is true, and a second tap resets
     * it and redraws through configScreen.
     */
    private boolean flagLoginFunc = false;

    /**
     * Used both for the PendingIntent sent with requestPermission in onClickStart and in the
     * receiver's filter; the two must match for the permission result to arrive here.
     */
    String ACTION_USB_PERMISSION = "com.peltelin.AcademiaDoPro.OnVirtualGymGenericLoginActivity.USB_PERMISSION";
    UsbManager usbManager;
    UsbDevice device;
    /**
     * Set by the receiver once a serial device exists for the reader, then closed and reset to
     * null in onPause so each resume opens a fresh port.
     */
    UsbSerialDevice serialPort = null;

    /**
     * currentModeID comes from the "currentModeId" extra ("Não disponivel" when absent) and is
     * sent as idTiposReserva; currentModeDesc stays null when no option id in ConstantsNew matches
     * it.
     */
    String currentModeID;
    String currentModeDesc;
    /**
     * NPS questionnaire ids from the latest login reply; they are forwarded only when both are
     * non-null.
     */
    Integer idQuestionariosNPS, idTipoQuestionarioNPS;

    /**
     * Read from "tipoLogin4" in correctPrefs, default "Número de Sócio"; a value other than that
     * or "Credências de entrada na aplicação" shows the member-number field but sends neither
     * credential in goToReservation.
     */
    String tipoLogin;
    SharedPreferences prefs;

    /**
     * Percentage of screen width for the side menu, default 30; correctWeights turns it into
     * layout weights.
     */
    int sideMenuSize;

    /**
     * Last MAC address resolved for the licence and login requests; the failure dialogs of
     * addLicenceButton show it as their message.
     */
    private String macAdressWiFi;

    /**
     * Binds the views and opens the preferences; it must run after setContentView and before any
     * method that touches these fields, which is why onCreate calls it first.
     */
    public void importAssets(){
        prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        versionName = (TextView) findViewById(R.id.versionName);

        textPageTitle = ((TextView) findViewById(R.id.textPageTitle));
        textViewPasseCartao = (TextView) findViewById(R.id.textViewPasseCartao);
        editTextPassword = (EditText)findViewById(R.id.editTextPassword);
        editTextUsername = (EditText)findViewById(R.id.editTextUsername);
        editTextUsernameRFID = (EditText)findViewById(R.id.editTextUsernameRFID);
        editTextNumSocio = (EditText)findViewById(R.id.editTextNumSocio);
        valid = (LinearLayout) findViewById(R.id.linearLayoutValidPlanoTreino);
        invalid = (LinearLayout) findViewById(R.id.linearLayoutInvalidPlanoTreino);
        linearLayoutRepeatRequest = (LinearLayout) findViewById(R.id.linearLayoutRepeatRequest);
        linearLayoutLoginFuncionario =  (LinearLayout) findViewById(R.id.linearLayoutLoginFuncionario);
        linearLayoutSessaoPt =  (LinearLayout) findViewById(R.id.linearLayoutSessaoPt);
        linearLayoutOldMenu =  (LinearLayout) findViewById(R.id.linearLayoutOldMenu);
        linearLayoutSeparator =  (LinearLayout) findViewById(R.id.linearLayoutSeparator);
        buttonLogin = (Button) findViewById(R.id.bt_connect);
        bt_regist = (Button) findViewById(R.id.bt_regist);
        bt_connect = (Button) findViewById(R.id.bt_connect);
        buttonChooseClass = (Button) findViewById(R.id.buttonChooseClass);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);

    }

    /**
     * Does only one-time setup: views, version label, the licence button listener and a first pass
     * of correctPrefs; the licence check and screen layout happen on every resume in initAtivity.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.generic_login);

        importAssets();

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            versionName.setText("VERSÃO ATUAL - " + pInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        hideKeyboard();

        addLicenceButton();

        correctPrefs();

    }

    /**
     * Wires the licence-registration button: it posts the typed code with the stored gym name,
     * both vendor ids and this device's MAC address, and a success flag of 1 reruns the licence
     * check so the screen can switch to the valid layout without a restart.
     */
    private void addLicenceButton() {
        final EditText editTextLicense = (EditText) findViewById(R.id.editTextLicense);
        Button buttonAddLicense = (Button) findViewById(R.id.buttonAddLicense);
        buttonAddLicense.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                JSONObject params = new JSONObject();
                try {
                    params.put("codRegisto", editTextLicense.getText().toString());
                    params.put("gymName", prefs.getString("gymName",""));
                    params.put("vendorId", prefs.getString("VendorID",""));
                    params.put("vendorIdRFID", prefs.getString("VendorIDRFIDSaved",""));

                    // MAC lookup order, repeated in validateMacAdress and goToReservation: from
                    // Android M the wlan0 interface is read directly, before it WifiManager is
                    // asked, and only a null result falls back to the eth0 file; a "" from
                    // getMacAddr does not fall back.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        macAdressWiFi = getMacAddr();
                    }else
                    {
                        macAdressWiFi = getMacAddress(getBaseContext());
                    }

                    if(macAdressWiFi == null)
                    {
                        macAdressWiFi = getMacAddressEthernet();
                    }

                    // org.json's put with a null value removes the key, so an unresolved address
                    // leaves mac_address out of the body.
                    params.put("mac_address", macAdressWiFi);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                StringEntity entity = new StringEntity(params.toString(), "UTF-8");
                final ProgressDialog progressDialog = ProgressDialog.show(OnVirtualGymGenericLoginActivity.this, "", "Aguarde...");
                // The stored token, or the literal "accessToken" when none is stored, is placed in
                // RestClient's static currentToken before the post.
                RestClient.currentToken = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiUsers.php?method=configMacAddressWithFuncCode", entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        String strJSon = "";
                        try {
                            strJSon = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {

                            JSONObject json = new JSONObject(strJSon);
                            // The flag is read as a string and parsed; a missing key or
                            // non-numeric value throws into the catch, which shows the MAC address
                            // instead of the server message.
                            if (Integer.parseInt(json.getString("successConfigMacAddress")) == 1)
                            {
                                validateMacAdress();
                            }else {
                                showAlertDialogMessage("Falha na configuração", json.getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showAlertDialogMessage("Falha na configuração", ""+macAdressWiFi);
                        }
                        // The progress dialog is dismissed on every path of both handlers, after
                        // any alert is shown.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes,
                                          Throwable throwable) {
                        showAlertDialogMessage("Falha na configuração", ""+macAdressWiFi);
                        progressDialog.dismiss();
                    }

                });

            }
        });
    }

    /**
     * Runs on every resume after correctPrefs. It sets the title from the launch mode, clears the
     * inputs and loginUser, starts the licence check, lays out the screen and attaches listeners.
     * When a vendor id is stored it registers the USB receiver and requests reader permission;
     * then it builds the side menu and resets the form through enableLogin.
     */
    public void initAtivity(){

        sideMenuSize = prefs.getInt("sideMenuSize", 30);

        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){

            if(bundle.containsKey("currentModeId")){
                currentModeID = (String) bundle.get("currentModeId");
            }else{
                currentModeID = "Não disponivel";
            }
            int index = 0;
            // allOptionsIds and allOptions are used as parallel lists: ids ["3","7"] with
            // currentModeID "7" take allOptions.get(1) as the title.
            for(String optionId : ConstantsNew.allOptionsIds){

                if(optionId.equals(currentModeID)){

                    currentModeDesc = ConstantsNew.allOptions.get(index);
                    textPageTitle.setText(currentModeDesc);
                }
                index++;
            }
        }

        // "Activity" = 1 marks this screen as open; onBackPressed removes it.
        prefs.edit().putInt("Activity", 1).apply();

        if(prefs.contains("loginUser")){
            prefs.edit().remove("loginUser").apply();
        }

        editTextPassword.setText("");
        editTextUsername.setText("");
        editTextUsernameRFID.setText("");
        editTextNumSocio.setText("");

        // The licence request is asynchronous, so the rest of this method runs before makeValid
        // switches between the valid and invalid layouts.
        validateMacAdress();

        if(prefs.contains("VendorIDRFID")) {

            bt_regist.setVisibility(View.GONE);

            if(prefs.contains("loginUser")){
                prefs.edit().remove("loginUser").apply();
            }

            editTextUsername.setText("");
            editTextPassword.setText("");
            editTextUsernameRFID.setText("");
            editTextNumSocio.setText("");
        }else{
            bt_regist.setVisibility(View.VISIBLE);
        }

        configDecorView();
        configScreen();
        configEvents();

        // The receiver is registered here on each resume and released in onPause; without a vendor
        // id unregReceiver is called instead, and its catch absorbs the error when nothing was
        // registered.
        if(prefs.contains("VendorIDRFID")) {

            usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(broadcastReceiverGenericLogin, filter);

            onClickStart();
        }else{
            unregReceiver();
        }

        ConstantsNew.configSideMenu(prefs, getApplicationContext(),this, (ListView) findViewById(R.id.listViewMenu), currentModeID);

        enableLogin();
    }

    /**
     * Rebuilds visibleLogin and VendorIDRFID from the per-kind flags "visibleLoginTipoLogin4" and
     * "usarCartaoTipoLogin4", keeping "Saved" copies to restore from. Every check reads the values
     * as stored when the method began, because the editor's changes are applied only at the end.
     */
    public void correctPrefs() {

        tipoLogin = prefs.getString("tipoLogin4", "Número de Sócio");

        SharedPreferences.Editor editor = prefs.edit();

        // visibleLoginSaved is set only when visibleLogin exists and neither the four per-kind
        // keys nor the saved key do, so the else branch below can restore visibleLogin from it.
        if (!prefs.contains("visibleLoginTipoLogin") && !prefs.contains("visibleLoginTipoLogin2") && !prefs.contains("visibleLoginTipoLogin3") && !prefs.contains("visibleLoginTipoLogin4") && prefs.contains("visibleLogin") && !prefs.contains("visibleLoginSaved")) {
            editor.putString("visibleLoginSaved", "YES");
        }

        if(prefs.contains("VendorIDRFID") && !prefs.contains("VendorIDRFIDSaved")){
            editor.putString("VendorIDRFIDSaved", prefs.getString("VendorIDRFID", ""));
        }

        // With "visibleLoginTipoLogin4" present its value decides: "S" sets visibleLogin to "YES",
        // anything else removes it; without it, the saved key decides.
        if(prefs.contains("visibleLoginTipoLogin4")) {
            if(prefs.getString("visibleLoginTipoLogin4", "S").equals("S")){
                editor.putString("visibleLogin", "YES");
            }else{
                editor.remove("visibleLogin");
            }
        }else{
            if(prefs.contains("visibleLoginSaved")) {
                editor.putString("visibleLogin", "YES");
            } else {
                editor.remove("visibleLogin");
            }
        }

        // "usarCartaoTipoLogin4" equal to "S" or absent writes VendorIDRFID from
        // VendorIDRFIDSaved; any other value removes VendorIDRFID, which turns off the RFID field,
        // the receiver and the reader request in this class.
        if(prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved")) {
            if (prefs.getString("usarCartaoTipoLogin4", "S").equals("S")) {
                editor.putString("VendorIDRFID", prefs.getString("VendorIDRFIDSaved", ""));
            } else {
                editor.remove("VendorIDRFID");
            }
        }

        editor.apply();
    }

    /**
     * correctPrefs must run before initAtivity, because initAtivity and configScreen decide
     * visibility from visibleLogin and VendorIDRFID.
     */
    @Override
    protected void onResume() {
        super.onResume();

        correctPrefs();
        initAtivity();

        sideMenuSize = prefs.getInt("sideMenuSize", 30);
        configScreen();

        boolean def = false;
        if("AcademiaDoPro".equals("MarFitness"))
            def = true;

        boolean useOldMenu = prefs.getBoolean("useOldMenu", def);

        if(useOldMenu){
            linearLayoutOldMenu.setVisibility(View.VISIBLE);
            linearLayoutSeparator.setVisibility(View.VISIBLE);
        }else{
            linearLayoutOldMenu.setVisibility(View.GONE);
            linearLayoutSeparator.setVisibility(View.GONE);
        }

        // The numeric keyboard is used only for member-number login without a card reader; with a
        // reader the field stays a text field.
        if(!prefs.contains("VendorIDRFID")) {
            if(tipoLogin.equals("Número de Sócio")){
                editTextUsername.setInputType(InputType.TYPE_CLASS_NUMBER);
            }else{
                editTextUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            }
        }else {
            editTextUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        }

        // The flag is removed before triggerRebirth so the restarted app does not restart again on
        // its next resume.
        if(prefs.contains("restartApp")) {

            if (prefs.getBoolean("restartApp", false)) {

                prefs.edit().remove("restartApp").apply();

                OnVirtualGymConfigureTablet.triggerRebirth(getApplicationContext());
            }
        }

    }

    /**
     * Splits the screen between content and side menu: with sideMenuSize 30 the left weight is 1 -
     * 0.30 = 0.70 and the right 0.30. With one option or none in ConstantsNew.allOptions, the menu
     * column is hidden and the left one takes weight 1.
     */
    private void correctWeights() {
        LinearLayout linearLayoutLeft = (LinearLayout)findViewById(R.id.linearLayoutLeft);
        LinearLayout linearLayoutRight = (LinearLayout)findViewById(R.id.linearLayoutRight);

        if(ConstantsNew.allOptions.size()>1){
            LinearLayout.LayoutParams lparams1 = (LinearLayout.LayoutParams) linearLayoutLeft.getLayoutParams();
            // Dividing by 100f keeps the result fractional; integer division would give 0 for any
            // size below 100.
            lparams1.weight = 1 - sideMenuSize / 100f;
            linearLayoutLeft.setLayoutParams(lparams1);
            LinearLayout.LayoutParams lparams2 = (LinearLayout.LayoutParams) linearLayoutRight.getLayoutParams();
            lparams2.weight = sideMenuSize / 100f;
            linearLayoutRight.setLayoutParams(lparams2);
            linearLayoutRight.setVisibility(View.VISIBLE);
        }else{
            LinearLayout.LayoutParams lparams1 = (LinearLayout.LayoutParams) linearLayoutLeft
                    .getLayoutParams();
            lparams1.weight = 1;
            linearLayoutLeft.setLayoutParams(lparams1);
            linearLayoutRight.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The reader's receiver and the port opened for this resume are let go; the next resume
        // registers the receiver and asks for the reader again.
        unregReceiver();
        if(serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
    }

    /**
     * After onPause has released the receiver, this second call throws inside unregReceiver, which
     * swallows it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregReceiver();

        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * the catch lets onPause, onDestroy and initAtivity call this without tracking registration.
     */
    public void unregReceiver(){
        try{
            if(broadcastReceiverGenericLogin != null) {
                unregisterReceiver(broadcastReceiverGenericLogin);
            }
        }catch (Exception e){}

    }

    /**
     * getCurrentFocus can be null when nothing has focus; the resulting exception is caught and
     * only printed.
     */
    private void hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        try {
            if(inputManager.isAcceptingText())
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * true shows the content and side menu with weights from correctWeights; false gives the left
     * column full width, hides the menu and shows the invalid panel. Because tvAppend checks the
     * valid panel's visibility, false also stops card reads from logging in.
     */
    public void makeValid(boolean b){

        ListView listView = (ListView) findViewById(R.id.listViewMenu);

        if(b){
            correctWeights();
            valid.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            invalid.setVisibility(View.GONE);

        }else{
            LinearLayout linearLayoutLeft = (LinearLayout)findViewById(R.id.linearLayoutLeft);
            LinearLayout linearLayoutRight = (LinearLayout)findViewById(R.id.linearLayoutRight);

            LinearLayout.LayoutParams lparams1 = (LinearLayout.LayoutParams) linearLayoutLeft
                    .getLayoutParams();
            lparams1.weight = 1;
            linearLayoutLeft.setLayoutParams(lparams1);

            linearLayoutRight.setVisibility(View.GONE);

            valid.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            invalid.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Only checks that some network is active, not that the server answers; an unreachable server
     * shows up in the request handlers' failure paths.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Used by initAtivity, the licence button and repetirPedido; it passes the current network
     * state to the overload below.
     */
    public void validateMacAdress(){
        validateMacAdress(isNetworkAvailable());
    }

    public void validateMacAdress(Boolean b){

        // Without a network the spinner is hidden and an alert shown; the layout is left as it
        // was.
        if(!b){

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            showAlertDialogMessage(getString(R.string.no_conection), getString(R.string.no_con_message));

        }else{

            linearLayoutRepeatRequest.setVisibility(View.GONE);

            SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                macAdressWiFi = getMacAddr();
            }else
            {
                macAdressWiFi = getMacAddress(getBaseContext());
            }

            // Stored synchronously as "valorMacAdress", then overwritten with the eth0 value when
            // the Wi-Fi lookups gave null.
            prefs.edit().putString("valorMacAdress",macAdressWiFi).commit();

            if(macAdressWiFi == null)
            {
                macAdressWiFi = getMacAddressEthernet();

                prefs.edit().putString("valorMacAdress",macAdressWiFi).commit();
            }

            RequestParams params = new RequestParams();

            params.put("method", "checkLicenseTablets");
            params.put("gymName", prefs.getString("gymName",""));
            params.put("macAddress", macAdressWiFi);

            // Sends method=checkLicenseTablets with gym name and MAC address as query parameters.
            // A success value of 1 validates the screen and copies two codes from the first array
            // element into static fields. Any other value, a parse error or a transport failure
            // marks the screen invalid and shows a toast.
            RestClient.get("apiUsers.php", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String strJSon = "";
                    try {
                        strJSon = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {

                        JSONObject json = new JSONObject(strJSon);
                        if (Integer.parseInt(json.getString("successCheckLicenseTablets")) == 1) {
                            // makeValid(true) runs before the codes are read; if the array is
                            // missing or empty, the resulting JSONException still switches the
                            // screen to invalid.
                            makeValid(true);

                            ConstantsNew.LOGIN_FUNCIONARIO_AULAS = json.getJSONArray("checkLicenseTablets").getJSONObject(0).getString("codigo");
                            // In staff mode, startCredentialsLogin compares the typed password
                            // with this code to open the update screen.
                            Constants.CODIGO_ATUALIZAR_APP = json.getJSONArray("checkLicenseTablets").getJSONObject(0).getString("codigoConfiguracoes");
                        } else {
                            makeValid(false);
                            Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        makeValid(false);
                        Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes,
                                      Throwable throwable) {

                    Toast.makeText(getBaseContext(), "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();
                    makeValid(false);
                }
            });
        }
    }

    public void configDecorView(){
    }

    /**
     * Sets visibility from the cardAndLogin, onlyCard and visibleLogin keys plus tipoLogin. The
     * cardAndLogin block at the top is repeated by the else-if below. When onlyCard is set, its
     * block overrides the button, username, password, prompt and PT-session views, while the
     * member-number field and register button keep the state the first block left.
     */
    public void configScreen(){

        if(prefs.contains("cardAndLogin")) {
            if(prefs.contains("visibleLogin")) {
                linearLayoutSessaoPt.setVisibility(View.GONE);
                textViewPasseCartao.setVisibility(View.GONE);
                bt_connect.setVisibility(View.VISIBLE);
                editTextUsername.setVisibility(View.VISIBLE);
                editTextPassword.setVisibility(View.VISIBLE);

                if(tipoLogin.equals("Credências de entrada na aplicação")) {
                    editTextPassword.setVisibility(View.VISIBLE);
                    editTextUsername.setVisibility(View.VISIBLE);
                    editTextNumSocio.setVisibility(View.GONE);
                    bt_regist.setVisibility(View.VISIBLE);
                }else{
                    editTextPassword.setVisibility(View.GONE);
                    editTextUsername.setVisibility(View.GONE);
                    editTextNumSocio.setVisibility(View.VISIBLE);
                    bt_regist.setVisibility(View.GONE);
                }

            }else{
                linearLayoutSessaoPt.setVisibility(View.GONE);
                textViewPasseCartao.setVisibility(View.VISIBLE);
                bt_connect.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.GONE);
            }
        }

        if(prefs.contains("onlyCard")) {
            linearLayoutSessaoPt.setVisibility(View.GONE);
            textViewPasseCartao.setVisibility(View.GONE);
            bt_connect.setVisibility(View.VISIBLE);
            editTextUsername.setVisibility(View.VISIBLE);
            editTextPassword.setVisibility(View.VISIBLE);

        }else if(prefs.contains("cardAndLogin")) {
            if(prefs.contains("visibleLogin")) {
                linearLayoutSessaoPt.setVisibility(View.GONE);
                textViewPasseCartao.setVisibility(View.GONE);
                bt_connect.setVisibility(View.VISIBLE);
                editTextUsername.setVisibility(View.VISIBLE);
                editTextPassword.setVisibility(View.VISIBLE);

                if(tipoLogin.equals("Credências de entrada na aplicação")) {
                    editTextPassword.setVisibility(View.VISIBLE);
                    editTextUsername.setVisibility(View.VISIBLE);
                    editTextNumSocio.setVisibility(View.GONE);
                    bt_regist.setVisibility(View.VISIBLE);
                }else{
                    editTextPassword.setVisibility(View.GONE);
                    editTextUsername.setVisibility(View.GONE);
                    editTextNumSocio.setVisibility(View.VISIBLE);
                    bt_regist.setVisibility(View.GONE);
                }

            }else{
                // In the card-only layout the soft keyboard is kept hidden and every typed input
                // is hidden, leaving only the prompt.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                linearLayoutSessaoPt.setVisibility(View.GONE);
                textViewPasseCartao.setVisibility(View.VISIBLE);
                textViewPasseCartao.setText("Passe o seu cartão no leitor de cartões.");
                bt_regist.setVisibility(View.GONE);
                bt_connect.setVisibility(View.GONE);
                editTextUsername.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.GONE);
                editTextNumSocio.setVisibility(View.GONE);
            }

        }

        // Weights are reapplied after the visibility changes so the menu width follows
        // sideMenuSize.
        correctWeights();

        Integer ModusOperandi = prefs.getInt("ModusOperandi",-1);
        if(ModusOperandi == 6 || ModusOperandi == 0 || ModusOperandi == 1){
            findViewById(R.id.buttonChooseClass).setVisibility(View.GONE);
        }

        // tvAppend writes card reads into this field, so it is shown exactly when a reader vendor
        // id is stored.
        if(prefs.contains("VendorIDRFID")) {

            editTextUsernameRFID.setVisibility(View.VISIBLE);
        }else{

            editTextUsernameRFID.setVisibility(View.GONE);
        }
    }

    /**
     * Called on each resume; setting a listener replaces the previous one, so no duplicates
     * accumulate. Enter on the password or member-number field, or a tap on bt_connect, goes to
     * startCredentialsLogin; Enter on the RFID field logs in with the card.
     */
    public void configEvents(){

        linearLayoutLoginFuncionario.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The first tap enters staff mode, which shows only the password field and login
                // button and clears all inputs; the next tap leaves it and redraws the normal
                // layout.
                if(!flagLoginFunc){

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

                }else{
                    flagLoginFunc = false;
                    configScreen();
                }
            }
        });

        editTextPassword.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    if(editTextPassword.length() == 0){

                        Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Introduz a tua password.", Toast.LENGTH_SHORT).show();

                    }else{

                        if(editTextUsername.length() == 0){
                            Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Introduz o teu username.", Toast.LENGTH_SHORT).show();
                        }else{
                            goToReservation(1);

                            return true;
                        }
                    }
                }
                return false;
            }
        });

        if(prefs.contains("VendorIDRFID")) {
            bt_regist.setVisibility(View.GONE);

            // With a reader, Enter here sends credentials only when both fields are filled; the
            // password is checked first, so an empty password is reported even when the username
            // is empty too.
            editTextUsername.setOnKeyListener(new View.OnKeyListener() {

                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                        hideKeyboard();

                        if (editTextPassword.length() == 0) {

                            Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Introduz a tua password.", Toast.LENGTH_SHORT).show();

                        } else {

                            if (editTextUsername.length() == 0) {
                                Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Introduz o teu username.", Toast.LENGTH_SHORT).show();
                            } else {
                                goToReservation(1);

                                return true;
                            }
                        }
                    }
                    return false;
                }
            });

        }

        // Returning true consumes the Enter so it does not also reach the field; an empty field
        // shows a read failure instead.
        editTextUsernameRFID.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard();

                    if(editTextUsernameRFID.length() == 0){

                        Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Falha na leitura!", Toast.LENGTH_SHORT).show();

                    }else{
                        goToReservation(2);
                        return true;
                    }
                }
                return false;
            }
        });

        editTextPassword.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    startCredentialsLogin();

                    return true;
                }
                return false;
            }
        });

        editTextNumSocio.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    startCredentialsLogin();

                    return true;
                }
                return false;
            }
        });

        bt_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startCredentialsLogin();

            }
        });

        // Clears the reservation lists that goToReservation fills, then leaves through
        // onBackPressed, which also removes the "Activity" marker and loginUser.
        buttonChooseClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ConstantsNew.reservationEmpIDs.clear();
                ConstantsNew.reservationEmpDescs.clear();
                ConstantsNew.reservationOptionsIDs.clear();
                ConstantsNew.reservationOptionsDescs.clear();
                ConstantsNew.reservationOptionsCriterioAdicionarReserva.clear();
                ConstantsNew.reservationOptionsDescsSenha.clear();
                ConstantsNew.reservationOptionsDescsButton.clear();

                hideKeyboard();
                onBackPressed();
            }
        });

    }

    /**
     * In staff mode a password equal to CODIGO_ATUALIZAR_APP opens the update screen instead of
     * logging in. Otherwise credentials mode needs a password and a username (the password is
     * checked first), and any other tipoLogin needs a member number. A missing field shows a toast
     * and nothing is sent.
     */
    public void startCredentialsLogin(){
        if(editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP) && flagLoginFunc){

            editTextPassword.setText("");

            Intent myIntent2 = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
            myIntent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent2);

        }else{
            if(tipoLogin.equals("Credências de entrada na aplicação")) {
                if(editTextPassword.length() == 0){

                    Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Introduza a sua password.", Toast.LENGTH_SHORT).show();

                }else {
                    if (editTextUsername.length() == 0) {
                        Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Introduza o seu username.", Toast.LENGTH_SHORT).show();
                    } else {
                        goToReservation(1);
                    }
                }
            }else{

                if(editTextNumSocio.length() == 0){

                    Toast.makeText(OnVirtualGymGenericLoginActivity.this, "Introduza o seu numero de sócio.", Toast.LENGTH_SHORT).show();

                }else {
                    goToReservation(1);
                }
            }
        }
    }

    /**
     * super finishes the activity first; the marker and loginUser are then removed with commit,
     * which writes synchronously.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();

        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        prefs.edit().remove("Activity").commit();

        if(prefs.contains("loginUser")){
            prefs.edit().remove("loginUser").commit();
        }

    }

    /**
     * Returns the form to idle: spinner hidden, button enabled, all four inputs cleared, and focus
     * on the RFID field when a reader is configured, otherwise on username or member number by
     * tipoLogin. Called after every login reply, when building the request fails, and by the
     * inactivity timer.
     */
    public void enableLogin(){
        progressBar.setVisibility(View.GONE);
        buttonLogin.setEnabled(true);

        editTextNumSocio.setText("");
        editTextPassword.setText("");
        editTextUsername.setText("");
        editTextUsernameRFID.setText("");

        if(prefs.contains("VendorIDRFID")) {
            hideKeyboard();
            editTextUsernameRFID.requestFocus();
        }else{
            if(tipoLogin.equals("Credências de entrada na aplicação")) {
                editTextUsername.requestFocus();
            }else{
                editTextNumSocio.requestFocus();
            }
        }
    }

    /**
     * buttonOrCard is 1 for typed credentials and 2 for a card read. It locks the button, clears
     * the reservation lists and builds a JSON body with gym name, credentials or card tag, MAC
     * address, mode id and showName. It then posts the body to loginGenericReservation.
     */
    public void goToReservation(Integer buttonOrCard){

        if(!isNetworkAvailable()) {

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            showAlertDialogMessage(getString(R.string.no_conection), getString(R.string.no_con_message));

        } else {

            progressBar.setVisibility(View.VISIBLE);
            buttonLogin.setEnabled(false);

            // These static lists are refilled in step from the reply, so clearing them first keeps
            // rows from an earlier login out of this one.
            ConstantsNew.reservationEmpIDs.clear();
            ConstantsNew.reservationEmpDescs.clear();
            ConstantsNew.reservationOptionsIDs.clear();
            ConstantsNew.reservationOptionsDescs.clear();
            ConstantsNew.reservationOptionsCriterioAdicionarReserva.clear();
            ConstantsNew.reservationOptionsDescsSenha.clear();
            ConstantsNew.reservationOptionsDescsButton.clear();

            JSONObject params = new JSONObject();
            try {
                params.put("gymName", prefs.getString("gymName",""));

                if(buttonOrCard == 2){

                    String valorEditText = editTextUsernameRFID.getText().toString();
                    Log.d("RESTCLIENT","valorEditText -> "+valorEditText);

                    // "TipoRFID" selects how the raw read is rewritten: DECIMAL passes it through
                    // CalculationUtilities.hex2decimal, HEXADECIMALCONV parses it as a decimal
                    // long and passes it to decimal2hex, and any other value sends it as read. A
                    // HEXADECIMALCONV read that is not a number is sent raw because its exception
                    // is swallowed.
                    if(prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
                        valorEditText = String.valueOf(CalculationUtilities.hex2decimal(valorEditText));
                    }else if(prefs.getString("TipoRFID", "Vazio").equals("HEXADECIMALCONV")){
                        try {
                            valorEditText = CalculationUtilities.decimal2hex(Long.valueOf(valorEditText.trim()));
                        }catch (Exception e){}
                    }

                    params.put("tagRFID", valorEditText.trim());
                }else{
                    if(tipoLogin.equals("Credências de entrada na aplicação")) {
                        params.put("username", editTextUsername.getText().toString());
                        params.put("password", editTextPassword.getText().toString());
                    }else {
                        if(tipoLogin.equals("Número de Sócio")) {
                            params.put("numSocio", editTextNumSocio.getText().toString());
                        }
                    }
                }

                //Limpar dados da edittext
                editTextUsername.setText("");
                // Username and RFID are cleared before the request so the next card read appends
                // to an empty field; password and member number stay until enableLogin runs in the
                // handlers.
                editTextUsernameRFID.setText("");

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    macAdressWiFi = getMacAddr();
                }else
                {
                    macAdressWiFi = getMacAddress(getBaseContext());
                }

                // apply writes asynchronously; the stored value is replaced by the eth0 address
                // when the Wi-Fi lookups return null.
                prefs.edit().putString("valorMacAdress",macAdressWiFi).apply();

                if(macAdressWiFi == null)
                {
                    macAdressWiFi = getMacAddressEthernet();
                    prefs.edit().putString("valorMacAdress",macAdressWiFi).apply();
                }

                params.put("macAddress", macAdressWiFi);
                params.put("idTiposReserva", currentModeID);

                // showName is 1 only when the stored value is exactly "Sim"; a missing key
                // defaults to "Não" and sends 0.
                if(prefs.getString("showName", "Não").equals("Sim")){
                    params.put("showName", 1);
                }else{
                    params.put("showName", 0);
                }

                StringEntity entity = new StringEntity(params.toString(), "UTF-8");
                RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=loginGenericReservation", entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        // enableLogin runs first in both handlers, so the form is unlocked and
                        // cleared whatever the reply holds.
                        enableLogin();

                        String strJSon ="";
                        try {
                            strJSon = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {

                            JSONObject json = new JSONObject(strJSon);

                            // Reset for each reply so questionnaire ids from an earlier login are
                            // never forwarded with this one.
                            idQuestionariosNPS = null;
                            idTipoQuestionarioNPS = null;

                            if(json.has("questionariosNPS")){
                                JSONObject questionariosNPS = json.getJSONObject("questionariosNPS");

                                idQuestionariosNPS = questionariosNPS.getInt("idQuestionarios");
                                idTipoQuestionarioNPS = questionariosNPS.getInt("idTipoQuestionario");
                            }

                            // A missing or non-numeric success field throws into the catch below,
                            // which shows the generic reservation failure.
                            int res =  Integer.parseInt(json.getString("successLoginGenericReservation"));
                            if(res == 1){

                                if(json.has("token")){
                                    prefs.edit().putString("accessToken", json.getString("token")).apply();
                                }

                                // Employees add numFuncionario and nickname at the same index.
                                // Each option row adds one entry to each of five lists, with ""
                                // stored when criterioAdicionarReserva is absent, so the lists
                                // share indexes.
                                if(json.has("getEmployees")){

                                    JSONArray allSteps = json.getJSONArray("getEmployees");

                                    for (int i = 0; i < allSteps.length(); ++i) {
                                        JSONObject row = allSteps.getJSONObject(i);
                                        ConstantsNew.reservationEmpIDs.add(row.getInt("numFuncionario"));
                                        ConstantsNew.reservationEmpDescs.add(row.getString("nickname"));

                                    }
                                }

                                if(json.has("getOptions")){

                                    JSONArray allSteps = json.getJSONArray("getOptions");

                                    for (int i = 0; i < allSteps.length(); ++i) {
                                        JSONObject row = allSteps.getJSONObject(i);
                                        ConstantsNew.reservationOptionsIDs.add(row.getInt("idOpcoesReserva"));

                                        if(row.has("criterioAdicionarReserva")) {
                                            ConstantsNew.reservationOptionsCriterioAdicionarReserva.add(row.getString("criterioAdicionarReserva"));
                                        }else{
                                            ConstantsNew.reservationOptionsCriterioAdicionarReserva.add("");
                                        }

                                        ConstantsNew.reservationOptionsDescs.add(row.getString("descricao"));
                                        ConstantsNew.reservationOptionsDescsSenha.add(row.getString("textoSenha"));
                                        ConstantsNew.reservationOptionsDescsButton.add(row.getString("textoQuiosque"));

                                    }
                                }

                                // Every successful reply must carry numSocio; without it getString
                                // throws and the generic failure is shown.
                                String numSocio = json.getString("numSocio");

                                // When successAddGenericReservation is present, the result is
                                // reported here: 1 prints a ticket if "use_printer" is true or
                                // otherwise shows a confirmation, and any other value shows the
                                // server message or a default. When it is absent,
                                // OnVirtualGymGenericActivity is opened with member number, name,
                                // mode and any NPS ids.
                                if(json.has("successAddGenericReservation")) {
                                    int successAddGenericReservation = json.getInt("successAddGenericReservation");
                                    if (successAddGenericReservation == 1) {

                                        String nome = null;
                                        if(json.has("nome")) {
                                            nome = json.getString("nome");
                                        }

                                        if(prefs.getBoolean("use_printer", false)) {
                                            // The ticket gets no teacher and no option, so only
                                            // the mode title, the member line and the feed are
                                            // printed; it runs as an AsyncTask off the UI thread.
                                            new PrinterJobTicket(currentModeDesc, numSocio, null,null, prefs, nome).execute();
                                        }else {
                                            showAlertDialogMessage("Reserva","Reserva efetuada com sucesso");
                                        }

                                    }else{
                                        String messageResponse = "Lamentamos, mas não foi possivel efetuar a reserva!";

                                        if(json.has("message")){
                                            messageResponse = json.getString("message");
                                        }
                                        showAlertDialogMessage("Reserva", messageResponse);

                                    }
                                }else{
                                    Intent myIntent = new Intent(OnVirtualGymGenericLoginActivity.this, OnVirtualGymGenericActivity.class);
                                    myIntent.putExtra("numeroSocio", numSocio);

                                    if(json.has("nome")) {
                                        myIntent.putExtra("nome",json.getString("nome"));
                                    }

                                    myIntent.putExtra("currentModeDesc", currentModeDesc);
                                    myIntent.putExtra("currentModeID", currentModeID);

                                    // Both ids come from the same object and are reset together
                                    // above, so here they are either both set or both null.
                                    if(!(idQuestionariosNPS == null || idTipoQuestionarioNPS == null)){
                                        myIntent.putExtra("idQuestionariosNPS", idQuestionariosNPS);
                                        myIntent.putExtra("idTipoQuestionarioNPS", idTipoQuestionarioNPS);
                                    }

                                    startActivity(myIntent);
                                }

                            }else{
                                String messageResponse = "Lamentamos, mas não foi possivel verificar o número de sócio!";

                                if(json.has("message")){
                                    messageResponse = json.getString("message");
                                }
                                showAlertDialogMessage("Reserva", messageResponse);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            String messageResponse = "Lamentamos, mas não foi possivel efetuar a reserva!";
                            showAlertDialogMessage("Reserva", messageResponse);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes,
                                          Throwable throwable) {

                        enableLogin();

                        String messageResponse = "Lamentamos, mas ocorreu um erro ao comunicar com o servidor!";

                        showAlertDialogMessage("Reserva", messageResponse);

                    }
                });

            } catch (Exception e1) {
                e1.printStackTrace();
                enableLogin();
            }

        }

    }

    /**
     * Called from the serial read callback; the work is posted to the UI thread because it changes
     * views. Data is appended chunk by chunk, and a login starts when a chunk contains a comma or
     * newline: chunks "04A1" then "B2\n" build "04A1B2\n", and the second chunk triggers
     * goToReservation(2).
     */
    private void tvAppend(final EditText target, final CharSequence s) {

        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        runOnUiThread(new Runnable(){
            public void run() {
                // A screen whose licence was refused logs nobody in.
                if (valid.getVisibility() != View.VISIBLE) {
                    return;
                }
                // While loginUser is stored, incoming data is dropped; the flag is cleared only
                // once the RFID field is empty, so only later reads are accepted.
                if(prefs.contains("loginUser")){
                    if(editTextUsernameRFID.getText().toString().length() == 0){
                        prefs.edit().remove("loginUser").commit();
                    }
                }else{
                    target.append(s);

                    if(s.toString().contains(",") || s.toString().contains("\n")) {
                        try {

                            // DECIMAL: the read is only checked here; goToReservation converts it.
                            if(prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
                                CalculationUtilities.hex2decimal(editTextUsernameRFID.getText().toString());
                            }

                            goToReservation(2);
                        } catch (NumberFormatException e) {
                            // A read that hex2decimal rejects shows a toast and clears the field
                            // so the next card starts from empty.
                            Toast.makeText(getBaseContext(), "Erro ao ler o cartão", Toast.LENGTH_SHORT).show();
                            target.setText("");
                        }
                    }
                }
            }
        });

    }

    //Handles all the USB Stuff
    BroadcastReceiver broadcastReceiverGenericLogin = new BroadcastReceiver() {
        // Acts only on the permission result. For a granted device whose vendor id matches the
        // stored one, it opens the device and creates a serial device on interface 0. If open
        // succeeds, it sets 9600 baud, 8 data bits, 1 stop bit, no parity and no flow control,
        // then starts reads into mCallbackGeneric. Parse or open errors are printed and the reader
        // stays closed.
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this)
                {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    {
                        if(device != null)
                        {
                            try{
                                SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

                                if(device.getVendorId() == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))) {

                                    UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(device);
                                    UsbSerialDevice serial = UsbSerialDevice.createUsbSerialDevice(device, usbDeviceConnection, 0);
                                    if(serial != null){
                                        // serialPort is set before open so onPause also closes a
                                        // device whose open failed.
                                        serialPort = serial;
                                        if(serial.open()){
                                            serial.setBaudRate(9600);
                                            serial.setDataBits(UsbSerialInterface.DATA_BITS_8);
                                            serial.setStopBits(UsbSerialInterface.STOP_BITS_1);
                                            serial.setParity(UsbSerialInterface.PARITY_NONE);
                                            serial.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                                            serial.read(mCallbackGeneric);
                                        }
                                    }
                                }

                            }catch (Exception e){
                                e.printStackTrace();
                            }

                        }
                    }
                }
            }

        }
    };

    /**
     * Requests permission for the first attached USB device whose vendor id equals the stored
     * VendorIDRFID; the answer arrives as an ACTION_USB_PERMISSION broadcast to the receiver
     * above. With no matching device nothing happens until the next resume. usbManager must
     * already be set, which initAtivity does just before calling this.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void onClickStart() {

        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        HashMap<String, UsbDevice> usbDeviceList = new HashMap<String, UsbDevice>();
        usbDeviceList = usbManager.getDeviceList();

        if(!usbDeviceList.isEmpty())
        {
            Iterator<Map.Entry<String, UsbDevice>> usbDeviceIterator = usbDeviceList.entrySet().iterator();

            while(usbDeviceIterator.hasNext())
            {
                Map.Entry<String, UsbDevice> entry = usbDeviceIterator.next();
                device = entry.getValue();

                int deviceVID = device.getVendorId();

                if(deviceVID == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))){

                    device = entry.getValue();
                    PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    usbManager.requestPermission(device, pi);
                    break;
                }

            }

        }

    }



    /**
     * Data is handled only when ConstantsNew.checkIfExistActivityOnStack returns true for this
     * class name and a reader is configured; if that call throws, the bytes are dropped. Accepted
     * bytes are decoded as UTF-8 and passed to tvAppend.
     */
    UsbSerialInterface.UsbReadCallback mCallbackGeneric = new UsbSerialInterface.UsbReadCallback() {
        @Override
        public void onReceivedData(byte[] bytes) {

            boolean activityActiva = true;
            try{
                activityActiva = ConstantsNew.checkIfExistActivityOnStack(getApplicationContext(), "OnVirtualGymGenericLoginActivity");
            }catch (Exception e){ return; }

            if(activityActiva && prefs.contains("VendorIDRFID")){

                SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet",Context.MODE_PRIVATE);

                try {

                    if(prefs.contains("loginUser")){
                        if(editTextUsernameRFID.getText().toString().length() == 0){
                            prefs.edit().remove("loginUser").commit();
                        }
                    }else{

                        String dataUtf8 = new String(bytes, "UTF-8");
                        dataUtf8.concat("/n");
                        tvAppend(editTextUsernameRFID,dataUtf8);
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * Formats the hardware address of the interface named wlan0 as lowercase hex joined by colons,
     * without zero padding: bytes 0x0A 0x1B 0x2C 0x3D 0x4E 0x5F give "a:1b:2c:3d:4e:5f". A wlan0
     * without an address gives ""; no wlan0, or any exception, gives the fixed string at the end.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // b & 0xFF maps the signed byte to 0..255, so byte -1 prints as "ff"
                        // rather than a negative value.
                        res1.append(Integer.toHexString(b & 0xFF) + ":");
                    }

                    // Drops the trailing colon; the length check avoids deleting at index -1 when
                    // the address has no bytes.
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        } catch (Exception ex) { }
        return "02:00:00:00:00:00";
    }

    /**
     * Used before Android M: returns the Wi-Fi MAC only when Wi-Fi is on and the supplicant state
     * maps to CONNECTED or OBTAINING_IPADDR; otherwise null, which makes callers try eth0.
     */
    public String getMacAddress(Context context){

        WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if(wimanager.isWifiEnabled()){
            WifiInfo winfo = wimanager.getConnectionInfo();
            if(winfo != null){
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(winfo.getSupplicantState());
                if(state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR){
                    return winfo.getMacAddress();
                }
            }
        }

        return null;
    }

    /**
     * Shows a titled alert and schedules a 10000 ms CountDownTimer. When it fires and Ok was not
     * pressed (no "ClicarOk" key), it clears loginUser and the username, password and RFID fields
     * and dismisses the dialog. In every case it re-enables the login button and removes ClicarOk
     * so the next dialog starts unmarked.
     */
    private void showAlertDialogMessage(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(OnVirtualGymGenericLoginActivity.this);

        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Pressing Ok clears loginUser and writes ClicarOk so the pending timer skips its
                // clearing step.
                prefs.edit().remove("loginUser").apply();
                prefs.edit().putString("ClicarOk", "NAO").apply();
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        final AlertDialog alertDialog = builder.create();
        try {
            // If show throws, the exception is ignored and the timer still runs.
            alertDialog.show();
        }catch (Exception e){}

        CountDownTimer timer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                if (alertDialog != null && !prefs.contains("ClicarOk")) {

                    prefs.edit().remove("loginUser").commit();
                    editTextUsername.setText("");
                    editTextPassword.setText("");
                    editTextUsernameRFID.setText("");

                    alertDialog.dismiss();
                }

                buttonLogin.setEnabled(true);

                prefs.edit().remove("ClicarOk").commit();
            }
        }.start();
    }

    /**
     * Reads eth0's address from sysfs, upper-cases it and keeps the first 17 characters: file text
     * "aa:bb:cc:dd:ee:ff\n" gives "AA:BB:CC:DD:EE:FF". An unreadable file returns null; text
     * shorter than 17 characters throws StringIndexOutOfBoundsException, which this catch does not
     * cover.
     */
    public String getMacAddressEthernet() {

        String macAddress = null;

        try
        {
            macAddress = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);

        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return macAddress;
    }

    /**
     * Reads the whole file in 1024-char chunks into one string; the finally block closes the
     * reader on success and on error.
     */
    public static String loadFileAsString(String filename) throws IOException
    {
        final int BUFLEN=1024;
        BufferedReader is = new BufferedReader(new FileReader(filename));

        try
        {
            StringBuffer fileData = new StringBuffer(1000);
            char[] buf = new char[BUFLEN];
            int numRead=0;

            while((numRead=is.read(buf)) != -1){
                String readData = String.valueOf(buf, 0, numRead);
                fileData.append(readData);
            }

            return fileData.toString();
        }

        finally{
            is.close();
        }
    }

    /**
     * Reruns the licence check; with a network present it also hides the repeat-request panel.
     */
    public void repetirPedido(View view) {

        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        validateMacAdress();

    }

    /**
     * Inactivity timer: every interaction cancels disconnectCallback and posts it again 10000 ms
     * ahead, so enableLogin resets the form ten seconds after the last touch. The Handler is
     * created with the activity, so the callback runs on the main thread.
     */
    private Handler disconnectHandler = new Handler();

    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {
            enableLogin();
        }
    };

    public void resetDisconnectTimer() {
        disconnectHandler.removeCallbacks(disconnectCallback);

        disconnectHandler.postDelayed(disconnectCallback, 10000);
    }

    public void stopDisconnectTimer() {
        disconnectHandler.removeCallbacks(disconnectCallback);
    }

    /**
     * Android calls this for touch, key and trackball input on this activity, so each input
     * restarts the countdown.
     */
    @Override
    public void onUserInteraction() {
        resetDisconnectTimer();
    }

    /**
     * Cancels the pending reset so enableLogin is not posted while the screen is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopDisconnectTimer();
    }

    /**
     * Prints a reservation ticket in the background through the ClientPrinter singleton's strategy
     * context: it opens the socket, prints the mode title, an optional teacher line, an optional
     * dated option line and the member line with or without name, feeds, cuts and closes. Being
     * static, it holds only the values passed to the constructor.
     */
    public static class PrinterJobTicket extends AsyncTask<Void, Void, Void> {

        SharedPreferences prefs;
        boolean printed = false;
        String tipoReserva, numSocio, nomeProf, nomeSocio, opcao;

        public PrinterJobTicket(String tipoReserva, String numSocio, String nomeProf, String opcao, SharedPreferences prefs, String nomeSocio) {

            this.tipoReserva = tipoReserva;
            this.numSocio = numSocio;
            this.nomeProf = nomeProf;
            this.opcao = opcao;
            this.prefs = prefs;
            this.printed = true;
            this.nomeSocio = nomeSocio;
        }

        protected Void doInBackground(Void... args) {

            StrategyPrinterContext strategyContext = ClientPrinter.getSingletonInstance().getContext();
            try {

                // Day/month/year with 24-hour time, used only in the option line.
                SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                String date = DATE_FORMAT.format(new Date());


                // printed takes the result of openSocket, replacing the true set in the constructor.
                // Any exception sets it to false.
                printed = strategyContext.openSocket();

                // "76mm" indents each line with four spaces; any other value, including the
                // default "80mm", prints flush left.
                if(prefs.getString("tipoImpresora", "80mm").equals("76mm")) {

                    strategyContext.printString("    " + tipoReserva + "\n", "center", "large");

                    if (nomeProf != null) {
                        strategyContext.printString("    (Prof: " + nomeProf + ")\n", "center", "bold");
                    }

                    if(opcao!= null){
                        strategyContext.printString("\n    " + date + " - " + opcao + "\n\n", "left", "largenotbold");
                    }

                    if(nomeSocio != null) {
                        strategyContext.printString("    " + nomeSocio + " - N.: " + numSocio, "left", "");
                    }else{
                        strategyContext.printString("    N.: " + numSocio, "left", "");
                    }

                    if(prefs.getString("tipoImpresora", "80mm").equals("58mm")) {
                        strategyContext.printString("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n", "left", "");
                    }else{
                        strategyContext.printString("\n\n", "left", "");
                    }
                }else{

                    strategyContext.printString(tipoReserva + "\n", "center", "large");

                    if(nomeProf != null) {
                        strategyContext.printString("(Prof: "+nomeProf+")\n", "center", "bold");
                    }

                    if(opcao!= null){
                        strategyContext.printString("\n" + date + " - " + opcao + "\n\n", "left", "largenotbold");
                    }

                    if(nomeSocio != null) {
                        strategyContext.printString(nomeSocio + " - N.: " + numSocio, "left", "");
                    }else{
                        strategyContext.printString("N.: " + numSocio, "left", "");
                    }

                    // "58mm" adds fifteen blank lines before the cut; other sizes add two.
                    if(prefs.getString("tipoImpresora", "80mm").equals("58mm")) {
                        strategyContext.printString("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n", "left", "");
                    }else{
                        strategyContext.printString("\n\n", "left", "");
                    }
                }

                strategyContext.cut();
                strategyContext.closeSocket();

            } catch (Exception e) {
                // Any exception marks the job as not printed and closes the socket when the
                // context has a strategy.
                this.printed = false;
                if (strategyContext.getStrategy() != null) strategyContext.closeSocket();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!this.printed) {

            }
        }
    }

}
