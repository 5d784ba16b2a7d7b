/*
 * Runs the tablet's settings screen, which reads and rewrites the shared preferences file
 * "com.onvirtualgym.tablet" that the rest of the app uses. On creation it starts two HTTP
 * requests, for the list of reservation modes and for gyms and studios, and their results fill the
 * static lists of OnVirtualGymConfigureTablet that the mode and studio dialogs read. Most dialogs
 * only store the user's choice in a field of this activity, and finalizeConfiguration writes those
 * pending choices to preferences before closing. A few dialogs save at once instead: printer
 * width, printer port, the two-option login dialog and the USB or RFID vendor lookup. A 40-second
 * inactivity timer closes the screen, and PrinterJobTicket prints a test ticket on a background
 * thread and retries on failure.
 */
package com.peltelin.AcademiaDoPro;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.AcademiaDoPro.library.Constants;
import com.peltelin.AcademiaDoPro.library.ConstantsNew;
import com.peltelin.AcademiaDoPro.library.RestClient;
import com.peltelin.AcademiaDoPro.printerLibrary.ClientPrinter;
import com.peltelin.AcademiaDoPro.printerLibrary.StrategyPrinterContext;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings activity. Its fields hold pending choices that stay local until finalizeConfiguration
 * saves them, and several of its methods are click handlers bound by the layout, each taking the
 * clicked View.
 */
public class OnVirtualGymUpdateApp  extends Activity{

    /**
     * Idle time in milliseconds before disconnectCallback finishes the activity, here 40 seconds.
     * resetDisconnectTimer reads it on each reset, so a change takes effect from the next reset.
     */
    public long DISCONNECT_TIMEOUT = 40000;

    private LinearLayout linearVisible, linearGone, linearButton5, linearButton6, linearButton7, linearButton8;
    private Button butaoSelecionarImpressora,botaoSelectLoginType, botaoSelectLoginType2, botaoSelectLoginType3, botaoSelectLoginType4,
            botaoSelectLoginOutType, botaoSelectShowName1, botaoSelecionarEndPoint,botaoObterVendorID;
    private TextView versionName;

    /**
     * Counts test-ticket retries after a failed print. onPostExecute retries while it is at most 1
     * and increments it each time, so one tap gives up to three attempts in all: the first try,
     * then retries at values 0 and 1. Only a successful print sets it back to 0.
     */
    public int condicaoParagem = 0;

    /**
     * Shared by onCreate, retirarSenha, getVendorID, the failure handler of getAllGyms and
     * PrinterJobTicket. Each new show replaces the reference, so a dismiss always acts on the
     * dialog shown most recently.
     */
    private ProgressDialog progressDialog;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the activity, the main thread. handleMessage does nothing because the handler is only
     * used to post and remove disconnectCallback.
     */
    private Handler disconnectHandler = new Handler(){
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Posted by resetDisconnectTimer. It runs on the main thread once DISCONNECT_TIMEOUT passes
     * without a reset or a stop.
     */
    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {
            // Perform any required operation on disconnect
            finish();
        }
    };

    /**
     * Pending choices. The empty strings, 0, false, null and null arrays mean "not changed", and
     * finalizeConfiguration writes only the settings that moved away from these values. Each
     * finalSelectedLoginType array is paired with the finalItemsLoginType array of the same
     * number, whose labels become the stored login type.
     */
    String logoutMethod = "";
    String showName = "";
    int menuSize = 0;
    String choosenMode = "";
    String choosenClassRoom = "";
    boolean[] finalSelectedLoginType;
    boolean[] finalSelectedLoginType2;
    boolean[] finalSelectedLoginType3;
    boolean[] finalSelectedLoginType4;
    CharSequence[] finalItemsLoginType;
    CharSequence[] finalItemsLoginType2;
    CharSequence[] finalItemsLoginType3;
    CharSequence[] finalItemsLoginType4;
    boolean configClassRoom = false;
    Boolean useOldMenu;
    Button spinner_modes;
    Button spinnerClassRoom;

    /**
     * The two requests go out before the layout is set. Their callbacks run later on the main
     * thread, so the mode and studio dialogs can be empty if the user opens them before the
     * responses arrive.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The dialog is dismissed straight away. This leaves progressDialog non-null, which the
        // failure handler of getAllGyms needs because it dismisses without a null check.
        progressDialog = ProgressDialog.show(OnVirtualGymUpdateApp.this, "",
                "A retirar senha de teste\n\nPor favor aguarde...");

        progressDialog.dismiss();

        // Only getAllGyms can throw UnsupportedEncodingException, from building its UTF-8 request
        // body. If it throws, getAllModes has already sent its request.
        try {
            getAllModes();
            getAllGyms();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        setContentView(R.layout.update_app);

        // Every method in this class opens this same private preferences file by name, so all keys
        // named below live in one store.
        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        versionName = findViewById(R.id.textViewVersion);

        linearVisible =  findViewById(R.id.linearVisible);
        linearGone =  findViewById(R.id.linearGone);

        butaoSelecionarImpressora =  findViewById(R.id.butaoSelecionarImpressora);

        botaoSelectLoginType =  findViewById(R.id.botaoSelectLoginType);
        botaoSelectLoginType2 =  findViewById(R.id.botaoSelectLoginType2);
        botaoSelectLoginType3 =  findViewById(R.id.botaoSelectLoginType3);
        botaoSelectLoginType4 =  findViewById(R.id.botaoSelectLoginType4);
        botaoSelectLoginOutType =  findViewById(R.id.botaoSelectLoginOutType);
        botaoSelectShowName1 =  findViewById(R.id.botaoSelectShowName1);

        linearButton5=  findViewById(R.id.linearButton5);
        linearButton6=  findViewById(R.id.linearButton6);

        botaoObterVendorID=  findViewById(R.id.botaoObterVendorID);

        // Shows the saved printer width, or "80mm" when none is stored. The same default is used
        // when the ticket is printed.
        butaoSelecionarImpressora.setText(prefs.getString("tipoImpresora", "80mm"));

        // Must run after the four login buttons are found above, because it writes their text.
        updateLoginButtonsNames();

        botaoSelectLoginOutType.setText("Modo de LogOut\n"+prefs.getString("logOutMode", "Área seleccionada"));

        // "Não" is the default shown when showName was never saved. getFormatedString leaves a
        // single value without ", " as plain text under the title.
        botaoSelectShowName1.setText(getFormatedString("Mostrar nome na Senha e Login:\n" ,prefs.getString("showName", "Não")));

        botaoSelecionarEndPoint =  findViewById(R.id.botaoEndPoint);
        // Printer port index, 0 when unset. selecionarEndPoint saves it.
        int endPoint = prefs.getInt("endPoint",0);
        botaoSelecionarEndPoint.setText(getFormatedString("Porta da impressora\n",""+endPoint));

        linearButton7 =  findViewById(R.id.linearButton7);
        linearButton8 =  findViewById(R.id.linearButton8);

        linearButton8.setVisibility(View.VISIBLE);

        // The card-related buttons and the port and vendor ID controls appear when printer_mod is
        // 3 or when either card key exists. The check is on the key's presence, so a stored empty
        // value still counts.
        if(prefs.getInt("printer_mod", 0)==3 || prefs.contains("VendorIDRFID") || prefs.contains("useCard")){
            linearButton5.setVisibility(View.VISIBLE);
            linearButton6.setVisibility(View.VISIBLE);
            botaoSelecionarEndPoint.setVisibility(View.VISIBLE);

            botaoObterVendorID.setVisibility(View.VISIBLE);
        }
        else
        {
            linearButton5.setVisibility(View.GONE);
            linearButton6.setVisibility(View.GONE);
            botaoObterVendorID.setVisibility(View.GONE);
            botaoSelecionarEndPoint.setVisibility(View.GONE);
        }


        if(prefs.contains("VendorIDRFID")){
            linearButton7.setVisibility(View.GONE);
        }else{
            linearButton7.setVisibility(View.GONE);
        }

        try {
            // Reads this app's own package info to show the installed version name. The catch
            // covers the checked exception from getPackageInfo.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName.setText("VERSÃO ATUAL - "+ pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        spinner_modes = (Button)findViewById(R.id.spinner_modes);

        // configNewModusOperandi stores modes joined by "," with no space. Adding a space lets
        // getFormatedString split them into bullets. For example, "Planos de Treino,Reserva de
        // Aulas" becomes "- Planos de Treino" and "- Reserva de Aulas" on two lines.
        String modusOperandiNew = prefs.getString("modusOperandiNew","");

        spinner_modes.setText(getFormatedString("Modos:\n", modusOperandiNew.replace(",", ", ")));
    }

    /**
     * Starts the idle timer whenever the screen comes to the front. onStop cancels it and
     * onUserInteraction restarts it, so the screen closes only after 40 seconds without a touch
     * while it is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();

        resetDisconnectTimer();
    }

    /**
     * Opens this app's store page through the market: scheme. If no activity handles that scheme,
     * startActivity throws ActivityNotFoundException and the same page opens as a web URL. The
     * settings screen closes either way.
     */
    public void updateApp(View v) throws UnsupportedEncodingException, JSONException {
        final String appPackageName = getBaseContext().getPackageName(); // getPackageName() from Context or Activity object
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        finish();
    }

    /**
     * Removes every key in the preferences file, not only the ones this screen edits, and then
     * opens the configuration activity. FLAG_ACTIVITY_CLEAR_TOP removes any activities above an
     * existing instance of it from the task.
     */
    public void reconfigApp(View v) throws UnsupportedEncodingException, JSONException {

        // Restore preferences
        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        // apply clears the in-memory copy at once, so the configuration activity started next
        // already sees an empty store.
        prefs.edit().clear().apply();

        Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymConfigureTablet.class);
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainScreen);
        finish();
    }

    public void backToLogin(View view) {
        finish();
    }

    /**
     * Writes every pending choice to preferences in a fixed order (modes, studios, the four login
     * areas, then logout mode, name display, menu size and old-menu flag) and then finishes.
     * Settings whose fields still hold their "not changed" value keep what is stored.
     */
    public void finalizeConfiguration(View view) {

        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        /*Verificar o que querem fazer em relação aos modos de operação*/
        if(!choosenMode.equals("")){

            // This block runs only when the OK button of chooseMode set choosenMode. The button
            // text follows the static selection list, so confirming with nothing checked resets
            // the label.
            if(OnVirtualGymConfigureTablet.seletedItems.size()>0) {
                spinner_modes.setText(getFormatedString("Modos:\n", choosenMode));
            } else {
                spinner_modes.setText(getFormatedString("Selecionar Modos", ""));
            }

            // The mode code is worked out by substring tests on the joined text. The test with all
            // three modes comes first because each test for a pair would also match it. For
            // example, "Planos de Treino, Sessão de PT" skips the first two tests and gets 3. Text
            // matching none of the three names leaves ModusOperandi as stored.
            SharedPreferences.Editor editorPrefs = prefs.edit();

            // 0-planos; 1-reservas; 2-os dois; 3-ambos os planos e a reunião de pit; 4- reserva de aulas e a reunião de pit

            if (choosenMode.contains("Planos de Treino") && choosenMode.contains("Reserva de Aulas") && choosenMode.contains("Sessão de PT")) {
                editorPrefs.putInt("ModusOperandi", 5);
            } else if (choosenMode.contains("Planos de Treino") && choosenMode.contains("Reserva de Aulas")) {
                editorPrefs.putInt("ModusOperandi", 2);
            } else if (choosenMode.contains("Planos de Treino") && choosenMode.contains("Sessão de PT")) {
                editorPrefs.putInt("ModusOperandi", 3);
            } else if (choosenMode.contains("Reserva de Aulas") && choosenMode.contains("Sessão de PT")) {
                editorPrefs.putInt("ModusOperandi", 4);
            } else if (choosenMode.contains("Planos de Treino")) {
                editorPrefs.putInt("ModusOperandi", 0);
            } else if (choosenMode.contains("Reserva de Aulas")) {
                editorPrefs.putInt("ModusOperandi", 1);
            } else if (choosenMode.contains("Sessão de PT")) {
                editorPrefs.putInt("ModusOperandi", 6);
            }

            // configNewModusOperandi calls apply on this same editor. That call also commits the
            // ModusOperandi value put above, which is never applied on its own.
            configNewModusOperandi(editorPrefs);

            // Empties the two lists in ConstantsNew after the modes change.
            ConstantsNew.allOptions.clear();
            ConstantsNew.allOptionsIds.clear();

            // Runs on a separate editor after the mode editor has been applied.
            prefs.edit().putBoolean("restartApp",true).apply();
        }

        /*Verificar o que querem fazer em relação aos estúdios*/
        if(configClassRoom){

            // This block runs only after OK in chooseClassRoom, which sets configClassRoom even
            // when no studio is checked.
            String spinner_classroom_msg = "";
            String spinner_classroom_id = "";
            SharedPreferences.Editor editorPrefs = prefs.edit();

            // Replaced with a new empty list. This method never fills it.
            OnVirtualGymConfigureTablet.classRoomID = new ArrayList<>();

            int cont = 0;

            // Both keys are removed and committed synchronously first. If no chosen name matches
            // the map below, they stay removed, and classRoomSizeSelected keeps its old value.
            editorPrefs.remove("classRoomID").commit();
            editorPrefs.remove("classRoomDescrition").commit();

            // For each chosen name, scans every map entry and collects all ids whose description
            // equals it. Two studios sharing one description therefore both get added, and cont
            // counts both. For example, choosing "Sala 1" with map {4="Sala 1", 7="Sala 1"} gives
            // ids "4, 7, " and cont 2.
            for (CharSequence cs : OnVirtualGymConfigureTablet.spinner_text_class_room){

                spinner_classroom_msg = spinner_classroom_msg + cs + ", ";

                Iterator<Map.Entry<Integer, String> > it = OnVirtualGymConfigureTablet.classRoomMap.entrySet().iterator();
                while (it.hasNext()) {

                    Map.Entry<Integer,String> pair = it.next();

                    if(pair.getValue().equals(cs)){
                        spinner_classroom_id =spinner_classroom_id + pair.getKey().toString() + ", ";
                        cont++;
                    }
                }
            }

            // Runs twice to strip the trailing ", " of two characters. For example, "Sala 1, Sala
            // 2, " becomes "Sala 1, Sala 2". The length check prevents substring from going
            // negative when nothing was chosen.
            if(spinner_classroom_msg.length()>0){
                for(int i = 0; i <= 1; i++){
                    spinner_classroom_msg = spinner_classroom_msg.substring(0, spinner_classroom_msg.length() - 1);
                }
            }

            // The ids, descriptions and count are saved only when at least one id matched. A
            // non-empty description list with no matching ids saves nothing.
            if(spinner_classroom_id.length()>0){
                for(int i = 0; i <= 1; i++){
                    spinner_classroom_id = spinner_classroom_id.substring(0, spinner_classroom_id.length() - 1);
                }

                packagesharedPreferences(spinner_classroom_id);
                packagesharedPreferencesDescription(spinner_classroom_msg);
                packagesharedPreferencesSize(cont);
            }
            choosenClassRoom = spinner_classroom_msg;

            // spinnerClassRoom is only assigned in chooseClassRoom, and only that method sets
            // configClassRoom, so the button is known here.
            if(OnVirtualGymConfigureTablet.seletedItemsRoomClass.size()>0) {
                spinnerClassRoom.setText(getFormatedString("Estúdios:\n", choosenClassRoom));
            } else {
                spinnerClassRoom.setText(getFormatedString("Selecionar Estúdios", ""));
            }
        }

        // Set only when the confirm button of selecionarLoginType found at least one checked
        // option, so a cancelled dialog or an empty selection leaves this area unchanged.
        if(finalSelectedLoginType != null) {

            SharedPreferences.Editor editor = prefs.edit();

            // Element 2, the card option, is stored only when the dialog offered it, that is when
            // it built a three-element array.
            if(finalSelectedLoginType.length > 2){
                if(finalSelectedLoginType[2]) {
                    editor.putString("usarCartaoTipoLogin","S");
                } else {
                    editor.putString("usarCartaoTipoLogin","N");
                }
            }

            // The dialog listener clears one of elements 0 and 1 when the other is checked, so at
            // most one is true. The stored type is that option's label, which
            // updateLoginButtonsNames and selecionarLoginType compare against "Número de Sócio".
            if(finalSelectedLoginType[0]==true || finalSelectedLoginType[1]==true) {
                editor.putString("visibleLoginTipoLogin","S");

                // Element 0 is tested first, so it wins if both were somehow true.
                if(finalSelectedLoginType[0]==true)
                    editor.putString("tipoLogin",finalItemsLoginType[0].toString());
                else
                    editor.putString("tipoLogin",finalItemsLoginType[1].toString());
            }
            else{
                // Reached when only the card option is checked. tipoLogin keeps its previous
                // value, but the displays treat this area as having no typed login.
                editor.putString("visibleLoginTipoLogin","N");
            }

            editor.apply();

            // apply updates the in-memory preferences at once, so the labels rebuilt here already
            // reflect the values just put.
            updateLoginButtonsNames();
        }

        // Same rules as the first area, applied to the keys with suffix 2 for the group classes
        // login.
        if(finalSelectedLoginType2 != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if(finalSelectedLoginType2.length > 2){
                if(finalSelectedLoginType2[2]) {
                    editor.putString("usarCartaoTipoLogin2","S");
                } else {
                    editor.putString("usarCartaoTipoLogin2","N");
                }
            }

            if(finalSelectedLoginType2[0]==true || finalSelectedLoginType2[1]==true) {
                editor.putString("visibleLoginTipoLogin2","S");

                if(finalSelectedLoginType2[0]==true)
                    editor.putString("tipoLogin2",finalItemsLoginType2[0].toString());
                else
                    editor.putString("tipoLogin2",finalItemsLoginType2[1].toString());
            }
            else{
                editor.putString("visibleLoginTipoLogin2","N");
            }

            editor.apply();

            updateLoginButtonsNames();

        }

        // Same rules, applied to the keys with suffix 3 for the PT sessions login.
        if(finalSelectedLoginType3 != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if(finalSelectedLoginType3.length > 2){
                if(finalSelectedLoginType3[2]) {
                    editor.putString("usarCartaoTipoLogin3","S");
                } else {
                    editor.putString("usarCartaoTipoLogin3","N");
                }
            }

            if(finalSelectedLoginType3[0]==true || finalSelectedLoginType3[1]==true) {
                editor.putString("visibleLoginTipoLogin3","S");

                if(finalSelectedLoginType3[0]==true)
                    editor.putString("tipoLogin3",finalItemsLoginType3[0].toString());
                else
                    editor.putString("tipoLogin3",finalItemsLoginType3[1].toString());
            }
            else{
                editor.putString("visibleLoginTipoLogin3","N");
            }

            editor.apply();

            updateLoginButtonsNames();
        }

        // Same rules, applied to the keys with suffix 4 for the other reservations login.
        if(finalSelectedLoginType4 != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if(finalSelectedLoginType4.length > 2){
                if(finalSelectedLoginType4[2]) {
                    editor.putString("usarCartaoTipoLogin4","S");
                } else {
                    editor.putString("usarCartaoTipoLogin4","N");
                }
            }

            if(finalSelectedLoginType4[0]==true || finalSelectedLoginType4[1]==true) {
                editor.putString("visibleLoginTipoLogin4","S");

                if(finalSelectedLoginType4[0]==true)
                    editor.putString("tipoLogin4",finalItemsLoginType4[0].toString());
                else
                    editor.putString("tipoLogin4",finalItemsLoginType4[1].toString());
            }
            else{
                editor.putString("visibleLoginTipoLogin4","N");
            }

            editor.apply();

            updateLoginButtonsNames();
        }

        // Each remaining setting is written only when its dialog was used, each through its own
        // apply.
        if(!logoutMethod.equals(""))
            prefs.edit().putString("logOutMode",logoutMethod).apply();

        if(!showName.equals(""))
            prefs.edit().putString("showName",showName).apply();

        // menuSize is 0 only while selectMenuSize has not been used. Its list starts at 10, so
        // every real choice passes this test.
        if(menuSize!=0)
            prefs.edit().putInt("sideMenuSize", menuSize).apply();

        // A null Boolean means the old-menu dialog was never answered. Both answers, true and
        // false, are stored.
        if(useOldMenu!=null)
            prefs.edit().putBoolean("useOldMenu",useOldMenu).apply();

        // Closing also triggers onStop, which cancels the idle timer.
        finish();
    }

    /**
     * Removing the callback first keeps only one finish pending, so each reset moves the deadline
     * forward instead of adding a second timer.
     */
    public void resetDisconnectTimer(){
        disconnectHandler.removeCallbacks(disconnectCallback);
        disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
    }

    /**
     * Cancels the pending finish without scheduling a new one.
     */
    public void stopDisconnectTimer(){
        disconnectHandler.removeCallbacks(disconnectCallback);
    }

    /**
     * Android calls this before any touch, key or trackball event reaches the activity, so any
     * input restarts the 40-second countdown.
     */
    @Override
    public void onUserInteraction(){
        resetDisconnectTimer();
    }

    /**
     * Alert with a single "Ok" button that only closes the dialog. It is used for request failures
     * in getAllGyms.
     */
    private void showAlertDialogMessage(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Setting Dialog Title
        builder.setTitle(title);
        // Setting Dialog Message
        builder.setMessage(message);
        // Setting Positive "Yes" Button
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            }
        });

        // Setting alert dialog icon
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // Showing Alert Message
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Yes/no dialog for using two login options. Both answers remove onlyCard and set cardAndLogin
     * to "YES". "SIM" also sets visibleLogin and visibleLoginSaved, and "NÃO" removes them. Each
     * write is its own apply.
     */
    private void showAlertDialogMessageHideLogin(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        // Setting Dialog Title
        builder.setTitle(title);
        // Setting Dialog Message
        builder.setMessage(message);
        // Setting Positive "Yes" Button
        builder.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {

                prefs.edit().remove("onlyCard").apply();
                prefs.edit().putString("visibleLogin", "YES").apply();
                prefs.edit().putString("visibleLoginSaved", "YES").apply();
                prefs.edit().putString("cardAndLogin", "YES").apply();
            }
        });

        // Setting Negative "NO" Button
        builder.setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                prefs.edit().putString("cardAndLogin", "YES").apply();
                prefs.edit().remove("onlyCard").apply();

                // visibleLoginSaved is removed only when visibleLogin exists. A saved flag without
                // a live one survives a "NÃO".
                if (prefs.contains("visibleLogin")) {

                    prefs.edit().remove("visibleLogin").apply();
                    prefs.edit().remove("visibleLoginSaved").apply();
                }

            }
        });

        // Setting alert dialog icon
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // Showing Alert Message
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Prints a test ticket only when use_printer is true. Otherwise the tap does nothing and shows
     * no message.
     */
    public void retirarSenha(View v) {

        boolean use_printer = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE).getBoolean("use_printer", false);

        if(use_printer) {
            progressDialog = ProgressDialog.show(OnVirtualGymUpdateApp.this, "",
                    "A retirar senha de teste\n\nPor favor aguarde...");

            // Runs the print on a background thread. PrinterJobTicket dismisses the progress
            // dialog when it finishes, whether the print succeeded or failed.
            new PrinterJobTicket().execute();
        }
    }

    /**
     * getDefaultAdapter returns null on devices without Bluetooth hardware. Only when an adapter
     * exists does it open the system Bluetooth settings screen.
     */
    public void ligarBluetooth(View v) {

        BluetoothAdapter bluetoothadapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothadapter == null) {
            Toast.makeText(this, "O seu dispositivo não possui bluetooth", Toast.LENGTH_SHORT).show();
        } else {
            Intent settingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(settingsIntent);
        }
    }

    /**
     * Printer width dialog. Unlike most settings here, the choice is saved at once with a
     * synchronous commit and does not wait for finalizeConfiguration.
     */
    public void selecionarImpressora(View v){

        final ArrayList<String> items = new ArrayList<>();
        items.add("80mm");
        items.add("58mm");
        items.add("76mm");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um tipo de impressora")
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        butaoSelecionarImpressora.setText(items.get(which));
                        // Restore preferences
                        SharedPreferences prefs = getSharedPreferences(
                                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                        // Stores the button text just set, so the saved value is exactly one of
                        // the three labels that PrinterJobTicket compares against.
                        prefs.edit().putString("tipoImpresora", butaoSelecionarImpressora.getText().toString()).commit();
                    }
                });
        builder.create().show();
    }

    /**
     * Rebuilds the four login area buttons from preferences alone, not from the pending dialog
     * arrays. Each label is a title at 0.9 size followed by option lines at 0.7 size. The typed
     * login line appears when the area's visible flag is "S", or when visibleLoginSaved exists and
     * the area has no visible flag yet. "Usar Cartão" appears when a card key exists and the
     * area's card flag is "S" or missing.
     */
    public void updateLoginButtonsNames() {
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        SpannableStringBuilder formatedText = new SpannableStringBuilder();
        String areaName = "Login nos Planos de Treino:";
        float sizeTitle = 0.9f;
        float sizeOptions = 0.7f;

        formatedText.append(areaName);
        int length = formatedText.length();
        // The title span covers [0, length). The options span added later starts at length, so the
        // two sizes never overlap.
        formatedText.setSpan(new RelativeSizeSpan(sizeTitle), 0, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // "S" is written by finalizeConfiguration. Any other value, or a missing key, falls
        // through to the fallback test.
        if((prefs.getString("visibleLoginTipoLogin", "N").equals("S")))
        {
            if (prefs.getString("tipoLogin", "Número de Sócio").equals("Número de Sócio"))
                formatedText.append("\n- Número de Sócio");
            else
                formatedText.append("\n- Credências de entrada na aplicação");
        }
        else if(prefs.contains("visibleLoginSaved") && !prefs.contains("visibleLoginTipoLogin"))
        {
            // Fallback for stores that have only the general visibleLoginSaved flag. It is used
            // only while the area key is absent, so an explicit "N" hides the line.
            if (prefs.getString("tipoLogin", "Número de Sócio").equals("Número de Sócio"))
                formatedText.append("\n- Número de Sócio");
            else
                formatedText.append("\n- Credências de entrada na aplicação");
        }

        // The card flag defaults to "S", so a device with card support but no saved choice shows
        // "Usar Cartão".
        if (prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved") || prefs.contains("useCard"))
            if(prefs.getString("usarCartaoTipoLogin", "S").equals("S"))
                formatedText.append("\n- Usar Cartão");

        // When no option line was added, this span is empty.
        formatedText.setSpan(new RelativeSizeSpan(sizeOptions), length, formatedText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Sets the label for the training plans area.
        botaoSelectLoginType.setText(formatedText);

        formatedText = new SpannableStringBuilder();
        areaName = "Login nas Aulas de Grupo:";
        formatedText.append(areaName);
        length = formatedText.length();
        formatedText.setSpan(new RelativeSizeSpan(sizeTitle), 0, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);


        // Same rules for the group classes area, using keys with suffix 2.
        if((prefs.getString("visibleLoginTipoLogin2", "N").equals("S")))
        {
            if (prefs.getString("tipoLogin2", "Número de Sócio").equals("Número de Sócio"))
                formatedText.append("\n- Número de Sócio");
            else
                formatedText.append("\n- Credências de entrada na aplicação");
        }
        else if(prefs.contains("visibleLoginSaved") && !prefs.contains("visibleLoginTipoLogin2"))
        {
            if (prefs.getString("tipoLogin2", "Número de Sócio").equals("Número de Sócio"))
                formatedText.append("\n- Número de Sócio");
            else
                formatedText.append("\n- Credências de entrada na aplicação");
        }

        if (prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved") || prefs.contains("useCard"))
            if(prefs.getString("usarCartaoTipoLogin2", "S").equals("S"))
                formatedText.append("\n- Usar Cartão");

        formatedText.setSpan(new RelativeSizeSpan(sizeOptions), length, formatedText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Sets the label for the group classes area.
        botaoSelectLoginType2.setText(formatedText);

        formatedText = new SpannableStringBuilder();
        areaName = "Login nas Sessões de PT:";
        formatedText.append(areaName);
        length = formatedText.length();
        formatedText.setSpan(new RelativeSizeSpan(sizeTitle), 0, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Same rules for the PT sessions area, using keys with suffix 3.
        if((prefs.getString("visibleLoginTipoLogin3", "N").equals("S")))
        {
            if (prefs.getString("tipoLogin3", "Número de Sócio").equals("Número de Sócio"))
                formatedText.append("\n- Número de Sócio");
            else
                formatedText.append("\n- Credências de entrada na aplicação");
        }
        else if(prefs.contains("visibleLoginSaved") && !prefs.contains("visibleLoginTipoLogin3"))
        {
            if (prefs.getString("tipoLogin3", "Número de Sócio").equals("Número de Sócio"))
                formatedText.append("\n- Número de Sócio");
            else
                formatedText.append("\n- Credências de entrada na aplicação");
        }

        if (prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved") || prefs.contains("useCard"))
            if(prefs.getString("usarCartaoTipoLogin3", "S").equals("S"))
                formatedText.append("\n- Usar Cartão");

        formatedText.setSpan(new RelativeSizeSpan(sizeOptions), length, formatedText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Sets the label for the PT sessions area.
        botaoSelectLoginType3.setText(formatedText);

        formatedText = new SpannableStringBuilder();
        areaName = "Login nas Outras Reservas";
        formatedText.append(areaName);
        length = formatedText.length();
        formatedText.setSpan(new RelativeSizeSpan(sizeTitle), 0, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        if((prefs.getString("visibleLoginTipoLogin4", "N").equals("S")))
        {
            // In this area, a visible flag of "S" with no saved tipoLogin4 shows the credentials
            // line, while the fallback branch below defaults to member number. The same defaults
            // are used in selecionarLoginType4.
            if (prefs.getString("tipoLogin4", "Credências de entrada na aplicação").equals("Número de Sócio"))
                formatedText.append("\n- Número de Sócio");
            else
                formatedText.append("\n- Credências de entrada na aplicação");
        }
        else if(prefs.contains("visibleLoginSaved") && !prefs.contains("visibleLoginTipoLogin4"))
        {
            if (prefs.getString("tipoLogin4", "Número de Sócio").equals("Número de Sócio"))
                formatedText.append("\n- Número de Sócio");
            else
                formatedText.append("\n- Credências de entrada na aplicação");
        }

        if (prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved") || prefs.contains("useCard"))
            if(prefs.getString("usarCartaoTipoLogin4", "S").equals("S"))
                formatedText.append("\n- Usar Cartão");

        formatedText.setSpan(new RelativeSizeSpan(sizeOptions), length, formatedText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Sets the label for the other reservations area.
        botaoSelectLoginType4.setText(formatedText);

    }

    /**
     * Login option dialog for the training plans area. It offers member number and app
     * credentials, plus "Usar Cartão" when a card key exists. The options start from the stored
     * values. Confirming with at least one option checked stores the arrays in fields for
     * finalizeConfiguration. Nothing is written to preferences here.
     */
    public void selecionarLoginType(View v) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        CharSequence[] items = {"Número de Sócio","Credências de entrada na aplicação"};
        // All entries start false. When neither visibility test below passes, the typed options
        // start unchecked.
        boolean[] selected = new boolean[2];

        if(prefs.contains("VendorIDRFID") || (prefs.contains("VendorIDRFIDSaved")) || prefs.contains("useCard")){
            items = new CharSequence[]{"Número de Sócio", "Credências de entrada na aplicação", "Usar Cartão"};
            selected = new boolean[3];
            selected[2] = prefs.getString("usarCartaoTipoLogin", "S").equals("S");
        }

        // The checks start from the same rules that updateLoginButtonsNames uses to show this
        // area.
        if((prefs.getString("visibleLoginTipoLogin", "N").equals("S")))
        {
            selected[0] = prefs.getString("tipoLogin", "Número de Sócio").equals("Número de Sócio");
            selected[1] = prefs.getString("tipoLogin", "Número de Sócio").equals("Credências de entrada na aplicação");
        }
        else if((prefs.contains("visibleLoginSaved") && !prefs.contains("visibleLoginTipoLogin")))
        {
            // Fallback taken while only visibleLoginSaved exists. It uses the same defaults as the
            // visible case.
            selected[0] = prefs.getString("tipoLogin", "Número de Sócio").equals("Número de Sócio");
            selected[1] = prefs.getString("tipoLogin", "Número de Sócio").equals("Credências de entrada na aplicação");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // This is the same array passed to setMultiChoiceItems, which the dialog updates on each
        // click. The listener and the confirm handler both read the live checks through it.
        final boolean[] finalSelected = selected;
        final CharSequence[] finalItems = items;

        builder.setMultiChoiceItems(items, selected,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                        ListAdapter diaglistAdapter = ((AlertDialog) dialog).getListView().getAdapter();

                        // Keeps member number and credentials exclusive. For example, with member
                        // number checked, tapping credentials clears element 0. Setting the same
                        // adapter again makes the list rebuild its rows from the array, so the
                        // cleared box shows unchecked.
                        if (which == 0 && isChecked &&finalSelected[1] == true){
                            finalSelected[which+1]=false;
                            ((AlertDialog)dialog).getListView().setAdapter(diaglistAdapter);
                        }
                        else if (which == 1 && isChecked && finalSelected[0] == true){
                            finalSelected[which-1]=false;
                            ((AlertDialog)dialog).getListView().setAdapter(diaglistAdapter);
                        }
                    }
                });

        // With no negative button, the dialog closes only by confirming or by a back press or tap
        // outside, and the last two leave the pending fields unchanged.
        builder.setPositiveButton("Confirmar", new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                boolean checked = false;

                // Becomes true when any element is true, the card option included, so card-only is
                // a valid selection.
                for (boolean b : finalSelected) {
                    if(b)
                        checked = b;
                }

                // The dialog still closes. The previous pending arrays stay in place, so the area
                // keeps its last confirmed or stored setting.
                if(!checked){
                    Toast.makeText(OnVirtualGymUpdateApp.this, "Pelo menos um modo tem de estar ativo!", Toast.LENGTH_SHORT).show();
                }

                else {
                    finalSelectedLoginType = finalSelected;
                    finalItemsLoginType = finalItems;
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same dialog for the group classes area. It reads the keys with suffix 2 and fills
     * finalSelectedLoginType2 and finalItemsLoginType2.
     */
    public void selecionarLoginType2(View v) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        CharSequence[] items = {"Número de Sócio","Credências de entrada na aplicação"};
        boolean[] selected = new boolean[2];

        if(prefs.contains("VendorIDRFID") || (prefs.contains("VendorIDRFIDSaved")) || prefs.contains("useCard")){
            items = new CharSequence[]{"Número de Sócio", "Credências de entrada na aplicação", "Usar Cartão"};
            selected = new boolean[3];
            selected[2] = prefs.getString("usarCartaoTipoLogin2", "S").equals("S");
        }

        if((prefs.getString("visibleLoginTipoLogin2", "N").equals("S")))
        {
            selected[0] = prefs.getString("tipoLogin2", "Número de Sócio").equals("Número de Sócio");
            selected[1] = prefs.getString("tipoLogin2", "Número de Sócio").equals("Credências de entrada na aplicação");
        }
        else if((prefs.contains("visibleLoginSaved") && !prefs.contains("visibleLoginTipoLogin2")))
        {
            selected[0] = prefs.getString("tipoLogin2", "Número de Sócio").equals("Número de Sócio");
            selected[1] = prefs.getString("tipoLogin2", "Número de Sócio").equals("Credências de entrada na aplicação");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final boolean[] finalSelected = selected;
        final CharSequence[] finalItems = items;

        builder.setMultiChoiceItems(items, selected,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                        ListAdapter diaglistAdapter = ((AlertDialog) dialog).getListView().getAdapter();

                        // Same exclusivity rule between member number and credentials as in the
                        // first area.
                        if (which == 0 && isChecked &&finalSelected[1] == true){
                            finalSelected[which+1]=false;
                            ((AlertDialog)dialog).getListView().setAdapter(diaglistAdapter);
                        }
                        else if (which == 1 && isChecked && finalSelected[0] == true){
                            finalSelected[which-1]=false;
                            ((AlertDialog)dialog).getListView().setAdapter(diaglistAdapter);
                        }
                    }
                });

        builder.setPositiveButton("Confirmar", new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                boolean checked = false;

                // Any checked element, card included, counts as a valid selection.
                for (boolean b : finalSelected) {
                    if(b)
                        checked = b;
                }

                if(!checked){
                    Toast.makeText(OnVirtualGymUpdateApp.this, "Pelo menos um modo tem de estar ativo!", Toast.LENGTH_SHORT).show();
                }

                else {
                    finalSelectedLoginType2 = finalSelected;
                    finalItemsLoginType2 = finalItems;
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same dialog for the PT sessions area. It reads the keys with suffix 3 and fills
     * finalSelectedLoginType3 and finalItemsLoginType3.
     */
    public void selecionarLoginType3(View v) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        CharSequence[] items = {"Número de Sócio","Credências de entrada na aplicação"};
        boolean[] selected = new boolean[2];

        if(prefs.contains("VendorIDRFID") || (prefs.contains("VendorIDRFIDSaved")) || prefs.contains("useCard")){
            items = new CharSequence[]{"Número de Sócio", "Credências de entrada na aplicação", "Usar Cartão"};
            selected = new boolean[3];
            selected[2] = prefs.getString("usarCartaoTipoLogin3", "S").equals("S");
        }

        if((prefs.getString("visibleLoginTipoLogin3", "N").equals("S")))
        {
            selected[0] = prefs.getString("tipoLogin3", "Número de Sócio").equals("Número de Sócio");
            selected[1] = prefs.getString("tipoLogin3", "Número de Sócio").equals("Credências de entrada na aplicação");
        }
        else if((prefs.contains("visibleLoginSaved") && !prefs.contains("visibleLoginTipoLogin3")))
        {
            selected[0] = prefs.getString("tipoLogin3", "Número de Sócio").equals("Número de Sócio");
            selected[1] = prefs.getString("tipoLogin3", "Número de Sócio").equals("Credências de entrada na aplicação");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final boolean[] finalSelected = selected;
        final CharSequence[] finalItems = items;

        builder.setMultiChoiceItems(items, selected,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                        ListAdapter diaglistAdapter = ((AlertDialog) dialog).getListView().getAdapter();

                        // Same exclusivity rule between member number and credentials.
                        if (which == 0 && isChecked &&finalSelected[1] == true){
                            finalSelected[which+1]=false;
                            ((AlertDialog)dialog).getListView().setAdapter(diaglistAdapter);
                        }
                        else if (which == 1 && isChecked && finalSelected[0] == true){
                            finalSelected[which-1]=false;
                            ((AlertDialog)dialog).getListView().setAdapter(diaglistAdapter);
                        }
                    }
                });

        builder.setPositiveButton("Confirmar", new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                boolean checked = false;

                // Any checked element, card included, counts as a valid selection.
                for (boolean b : finalSelected) {
                    if(b)
                        checked = b;
                }

                if(!checked){
                    Toast.makeText(OnVirtualGymUpdateApp.this, "Pelo menos um modo tem de estar ativo!", Toast.LENGTH_SHORT).show();
                }

                else {
                    finalSelectedLoginType3 = finalSelected;
                    finalItemsLoginType3 = finalItems;
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same dialog for the other reservations area. It reads the keys with suffix 4 and fills
     * finalSelectedLoginType4 and finalItemsLoginType4.
     */
    public void selecionarLoginType4(View v) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        CharSequence[] items = {"Número de Sócio","Credências de entrada na aplicação"};
        boolean[] selected = new boolean[2];

        if(prefs.contains("VendorIDRFID") || (prefs.contains("VendorIDRFIDSaved")) || prefs.contains("useCard")){
            items = new CharSequence[]{"Número de Sócio", "Credências de entrada na aplicação", "Usar Cartão"};
            selected = new boolean[3];
            selected[2] = prefs.getString("usarCartaoTipoLogin4", "S").equals("S");
        }

        if((prefs.getString("visibleLoginTipoLogin4", "N").equals("S")))
        {
            // When visible is "S" and tipoLogin4 is missing, credentials starts checked, matching
            // what updateLoginButtonsNames shows for this area.
            selected[0] = prefs.getString("tipoLogin4", "Credências de entrada na aplicação").equals("Número de Sócio");
            selected[1] = prefs.getString("tipoLogin4", "Credências de entrada na aplicação").equals("Credências de entrada na aplicação");
        }
        else if((prefs.contains("visibleLoginSaved") && !prefs.contains("visibleLoginTipoLogin4")))
        {
            // The fallback path defaults to member number instead.
            selected[0] = prefs.getString("tipoLogin4", "Número de Sócio").equals("Número de Sócio");
            selected[1] = prefs.getString("tipoLogin4", "Número de Sócio").equals("Credências de entrada na aplicação");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final boolean[] finalSelected = selected;
        final CharSequence[] finalItems = items;

        builder.setMultiChoiceItems(items, selected,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                        ListAdapter diaglistAdapter = ((AlertDialog) dialog).getListView().getAdapter();

                        // Same exclusivity rule between member number and credentials.
                        if (which == 0 && isChecked &&finalSelected[1] == true){
                            finalSelected[which+1]=false;
                            ((AlertDialog)dialog).getListView().setAdapter(diaglistAdapter);
                        }
                        else if (which == 1 && isChecked && finalSelected[0] == true){
                            finalSelected[which-1]=false;
                            ((AlertDialog)dialog).getListView().setAdapter(diaglistAdapter);
                        }
                    }
                });

        builder.setPositiveButton("Confirmar", new  DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                boolean checked = false;

                // Any checked element, card included, counts as a valid selection.
                for (boolean b : finalSelected) {
                    if(b)
                        checked = b;
                }

                if(!checked){
                    Toast.makeText(OnVirtualGymUpdateApp.this, "Pelo menos um modo tem de estar ativo!", Toast.LENGTH_SHORT).show();
                }

                else {
                    finalSelectedLoginType4 = finalSelected;
                    finalItemsLoginType4 = finalItems;
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Logout mode choice. Only the button text changes at once, and the value is saved as
     * logOutMode when finalizeConfiguration runs.
     */
    public void selecionarLogoutType(View v){

        final ArrayList<String> items = new ArrayList<>();
        items.add("Área seleccionada");
        items.add("Primeiro ecrã");


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um tipo de logout")
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored value is the label itself, so "Área seleccionada" or
                        // "Primeiro ecrã".
                        logoutMethod = items.get(which);
                        botaoSelectLoginOutType.setText("Modo de LogOut\n"+logoutMethod);
                    }
                });
        builder.create().show();
    }

    /**
     * Choice to show the name. It is kept in showName as "Sim" or "Não" and saved by
     * finalizeConfiguration.
     */
    public void selecionarMostratNome(View v){

        final ArrayList<String> items = new ArrayList<>();
        items.add("Sim");
        items.add("Não");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Mostrar nome após login e na senha?")
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showName = items.get(which);
                        botaoSelectShowName1.setText(getFormatedString("Mostrar nome na Senha e Login:\n" ,showName));
                    }
                });
        builder.create().show();
    }

    /**
     * Builds a two-size label: the title at 0.9 size, then the body at 0.7 size. A body containing
     * ", " becomes bullet lines, and anything else is appended as it is, including an empty
     * string.
     */
    public SpannableStringBuilder getFormatedString(String title ,String area){
        float sizeTitle = 0.9f;
        float sizeOptions = 0.7f;
        final SpannableStringBuilder formatedText = new SpannableStringBuilder();
        String bulletedBody = "";
        String body = area;

        if(body.contains(", ")){

            // Splits on comma plus space only, so text joined with "," alone is left as a single
            // piece.
            String[] bodyParts = body.split(", ");

            bulletedBody = "";
            for(int i = 0; i < bodyParts.length; i++){

                // Shows at most three items, then "...". For example, "A, B, C, D, E" becomes "-
                // A", "- B", "- C" and "..." on four lines. With exactly three items, the loop
                // ends at i = 2 and no "..." is added.
                if(i==3){
                    bulletedBody += "...";

                    break;
                } else if (i ==  bodyParts.length - 1){
                    bulletedBody += "- " + bodyParts[i];
                } else {
                    bulletedBody += "- " + bodyParts[i] + "\n";
                }
            }
            body = bulletedBody;

        }

        formatedText.append(title);
        int length = formatedText.length();
        formatedText.setSpan(new RelativeSizeSpan(sizeTitle), 0, length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        formatedText.append(body);
        formatedText.setSpan(new RelativeSizeSpan(sizeOptions), length, formatedText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);


        return formatedText;
    }

    /**
     * Lists port numbers from 0 up to countEndPoint minus 1, or 0 to 4 when that key is missing.
     * The choice is saved at once with commit, and then the app's launch activity is started with
     * FLAG_ACTIVITY_CLEAR_TOP.
     */
    public void selecionarEndPoint(View v){

        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        final ArrayList<String> items = new ArrayList<>();

        for(int i = 0; i< prefs.getInt("countEndPoint", 5); i++){
            items.add(""+i);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um valor para o EndPoint")
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        botaoSelecionarEndPoint.setText(getFormatedString("Porta da impressora\n", ""+items.get(which)));
                        // items holds only decimal digit strings built above, so parseInt always
                        // gets a number it can read.
                        prefs.edit().putInt("endPoint", Integer.parseInt(items.get(which))).commit();

                        Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName() );
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                });
        builder.create().show();
    }

    /**
     * Offers sizes 10 to 45 in steps of 5, eight values in all. The pick stays in menuSize until
     * finalizeConfiguration saves it as sideMenuSize.
     */
    public void selectMenuSize(View v){
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        final ArrayList<String> items = new ArrayList<>();
        for(int i = 10; i < 50; i+=5){
            items.add(String.valueOf(i));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um tamanho")
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        menuSize = Integer.parseInt(items.get(which));
                    }
                });
        builder.create().show();
    }

    /**
     * Kept in the Boolean field. Only the label "Sim" gives true, and finalizeConfiguration saves
     * either answer.
     */
    public void useOldMenu(View v){
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        final ArrayList<String> items = new ArrayList<>();
        items.add("Sim");
        items.add("Não");


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Deseja usar o menu antigo")
                .setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(items.get(which).equals("Sim")) {
                            useOldMenu = true;
                        } else {
                            useOldMenu = false;
                        }
                    }
                });
        builder.create().show();

    }

    /**
     * Lists each attached USB device with its name, numeric vendor and product ids, interface
     * count and whether this app has permission. It adds the stored MAC address, default "0", and
     * offers buttons that ask the server for an RFID or printer vendor id.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void obterVendorID(View v){

        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> devices = manager.getDeviceList();

        Iterator<String> it = devices.keySet().iterator();
        String usbDevice ="";

        while(it.hasNext()) {
            String deviceName = it.next();
            UsbDevice device = devices.get(deviceName);

            String vendorId = Integer.toHexString(device.getVendorId()).toUpperCase();
            String prodId = Integer.toHexString(device.getProductId()).toUpperCase();


            // The message shows the ids from getVendorId and getProductId as decimal integers.
            usbDevice +="\nDEVICENAME: "+device.getDeviceName()+"\nVENDORID: "+device.getVendorId()+"\nPRODUCTID: "+device.getProductId()+"\nINTERFACECOUNT: "+device.getInterfaceCount()+"\nPERMISSION: "+manager.hasPermission(device)+"\n";
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        String mac = prefs.getString("valorMacAdress", "0");

        // The device count comes from the map size, so it reads 0 with an empty device list.
        showAlertDialogMessageUSB("Valores de configuração","NÚMERO DE DISPOSITIVOS: "+devices.size()+"\n"+usbDevice+"\n\nMACADRESS: "+mac);

    }

    /**
     * Opens the two-option login dialog, which writes its keys as soon as a button is pressed.
     */
    public void esconderLogin(View v){
        showAlertDialogMessageHideLogin("Login com duas opções.", "Deseja realizar login com as duas opções?");
    }

    /**
     * Cancels the pending finish so the activity is not closed while it is in the background.
     * onResume starts the timer again.
     */
    @Override
    public void onStop() {
        super.onStop();

        stopDisconnectTimer();
    }

    /**
     * Asks apiUsers.php for a vendor id linked to this gym and MAC address. tipo 1 adds the "tipo"
     * parameter and any other value sends none. Reply code 1 stores VendorID, code 2 stores
     * VendorIDRFID and VendorIDRFIDSaved, and any other code stores nothing. The progress dialog
     * is dismissed on every path, including parse errors and failures.
     */
    public void getVendorID(String macAdressWiFi,int tipo) throws JSONException, UnsupportedEncodingException {
        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        progressDialog = ProgressDialog.show(OnVirtualGymUpdateApp.this, "", "A carregar definições\n\nPor favor aguarde...");
        // One editor serves both branches. Each put is applied or committed right away.
        final SharedPreferences.Editor editorPrefs = prefs.edit();

        RequestParams params = new RequestParams();
        params.put("method", "checkLicenseTabletsVendorId");
        params.put("gymName", prefs.getString("gymName", ""));
        params.put("macAddress", macAdressWiFi);
        if(tipo == 1){
            params.put("tipo", "1");
        }
        RestClient.get("apiUsers.php", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        String stringResponse = "";
                        try {
                            // Decodes the reply as UTF-8. If decoding failed, the empty string
                            // makes the JSONObject constructor throw, and the catch below
                            // dismisses the dialog.
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject json = new JSONObject(stringResponse);

                            // The success code arrives as a string and is parsed to an int before
                            // it is compared.
                            if(Integer.parseInt(json.getString("successCheckLicenseTabletsVendorId"))==1){

                                if(progressDialog!=null)
                                    progressDialog.dismiss();

                                JSONArray json_UserData = new JSONObject(stringResponse).getJSONArray("checkLicenseTabletsVendorId");

                                // Only the first entry is used
                                if (json_UserData.length() > 0) {
                                    JSONObject userData = json_UserData.getJSONObject(0);

                                    // The toast shows the stored id so the operator can check it.
                                    editorPrefs.putString("VendorID", userData.getString("vendorId")).apply();

                                    Toast.makeText(getBaseContext(), "USB "+userData.getString("vendorId"), Toast.LENGTH_SHORT).show();

                                }
                            } else if (Integer.parseInt(json.getString("successCheckLicenseTabletsVendorId"))==2){

                                if(progressDialog!=null)
                                    progressDialog.dismiss();

                                JSONArray json_UserData = new JSONObject(stringResponse).getJSONArray("checkLicenseTabletsVendorIdRFID");

                                // Only the first entry is used
                                if (json_UserData.length() > 0) {
                                    JSONObject userData = json_UserData.getJSONObject(0);


                                    // Both keys get the same value. VendorIDRFIDSaved is one of
                                    // the keys that updateLoginButtonsNames and the login dialogs
                                    // check when deciding to offer the card option.
                                    editorPrefs.putString("VendorIDRFID", userData.getString("vendorIdRFID")).commit();
                                    editorPrefs.putString("VendorIDRFIDSaved", userData.getString("vendorIdRFID")).commit();
                                }
                            }
                            else {


                                if(progressDialog!=null)
                                    progressDialog.dismiss();
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();

                            if(progressDialog!=null)
                                progressDialog.dismiss();

                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        if(progressDialog!=null)
                            progressDialog.dismiss();
                    }
                });
    }

    /**
     * Alert that shows the USB details. "TAG RFID" asks the server with tipo 1 and "USB Printer"
     * with tipo 2, both using the stored MAC address with default "0".
     */
    private void showAlertDialogMessageUSB(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Setting Dialog Title
        builder.setTitle(title);
        // Setting Dialog Message
        builder.setMessage(message);
        // Setting Positive "Yes" Button
        builder.setPositiveButton("TAG RFID", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                try {

                    SharedPreferences prefs = getSharedPreferences(
                            "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

                    String mac = prefs.getString("valorMacAdress", "0");

                    // getVendorID declares checked exceptions it does not throw from its own body.
                    // They are caught here only to satisfy the compiler.
                    getVendorID(mac,1);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setNegativeButton("USB Printer", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                try {
                    SharedPreferences prefs = getSharedPreferences(
                            "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

                    String mac = prefs.getString("valorMacAdress", "0");

                    // Same request without the tipo parameter.
                    getVendorID(mac,2);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        // Setting alert dialog icon
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // Showing Alert Message
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Studio picker over the static lists that getAllGyms fills. Each check or uncheck updates the
     * shared static selection at once, and pressing Cancel does not undo it. Cancel only leaves
     * configClassRoom as it was, so finalizeConfiguration skips the studio block unless an earlier
     * OK set the flag.
     */
    public void chooseClassRoom(View v){

        spinnerClassRoom = (Button)findViewById(R.id.spinnerClassRoom);

        android.app.AlertDialog dialog = new AlertDialog.Builder(OnVirtualGymUpdateApp.this)
                .setTitle("Escolha os Estúdios")
                .setMultiChoiceItems(OnVirtualGymConfigureTablet.AllClassRoom, OnVirtualGymConfigureTablet.arrayClassroom, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                        // Checking adds the index and the studio name. Unchecking removes them
                        // only if the index was recorded, so a box that started checked with no
                        // recorded index stays out of the lists.
                        if (isChecked == true) {
                            OnVirtualGymConfigureTablet.seletedItemsRoomClass.add(indexSelected);
                            OnVirtualGymConfigureTablet.arrayClassroom[indexSelected]=true;
                            OnVirtualGymConfigureTablet.spinner_text_class_room.add(OnVirtualGymConfigureTablet.AllClassRoom[indexSelected]);
                        } else if (OnVirtualGymConfigureTablet.seletedItemsRoomClass.contains(indexSelected)) {
                            // Integer.valueOf makes remove drop the matching value, not the
                            // element at that position.
                            OnVirtualGymConfigureTablet.seletedItemsRoomClass.remove(Integer.valueOf(indexSelected));
                            OnVirtualGymConfigureTablet.arrayClassroom[indexSelected]=false;
                            OnVirtualGymConfigureTablet.spinner_text_class_room.remove(OnVirtualGymConfigureTablet.AllClassRoom[indexSelected]);
                        }
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {


                        configClassRoom = true;
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create();
        dialog.show();

    }

    /**
     * Stores the comma-separated studio ids synchronously with commit.
     */
    private void packagesharedPreferences(String ID) {
        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorPrefs = prefs.edit();
        editorPrefs.putString("classRoomID",ID);
        editorPrefs.commit();
    }

    /**
     * Stores the matching studio names under the key classRoomDescrition, spelled exactly as the
     * other code reads it.
     */
    private void packagesharedPreferencesDescription(String description) {
        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorPrefs = prefs.edit();
        editorPrefs.putString("classRoomDescrition",description);
        editorPrefs.commit();
    }

    /**
     * Stores how many ids matched, which can be more than the number of names chosen when names
     * repeat.
     */
    private void packagesharedPreferencesSize(int size) {
        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorPrefs = prefs.edit();
        editorPrefs.putInt("classRoomSizeSelected",size);
        editorPrefs.commit();
    }

    /**
     * Sends an empty JSON object to getConfigurationsDataTablet. The reply carries both the gym
     * list and the studio list, each with its own success code. It resets AllGyms first, and
     * replaces the studio arrays and map only when the studio code is 1.
     */
    private void getAllGyms() throws UnsupportedEncodingException {

        JSONObject jsonParams = new JSONObject();

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=getConfigurationsDataTablet", entity,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        String stringResponse = "";
                        try {
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // Reset before parsing, so a reply that fails to parse leaves an empty gym
                        // list instead of stale entries.
                        OnVirtualGymConfigureTablet.AllGyms = new ArrayList<String>();

                        try {
                            String res = new JSONObject(stringResponse).getString("successGetAllGyms");

                            // Code 0 shows an alert and skips the studios too. Any other code goes
                            // on to the studio part, and only code 1 loads gyms.
                            if (Integer.parseInt(res) == 0) {

                                showAlertDialogMessage("Falha no pedido", "Lamentamos, mas ocorreu uma falha no pedido da listagem dos clubes.\nPor favor, tente de novo.");

                            } else {

                                if (Integer.parseInt(res) == 1) {

                                    JSONArray json_UserData = new JSONObject(stringResponse).getJSONArray("getAllGyms");

                                    for (int i = 0; i < json_UserData.length(); i++) {

                                        JSONObject userData = json_UserData.getJSONObject(i);

                                        OnVirtualGymConfigureTablet.AllGyms.add(userData.getString("descricao"));
                                    }

                                }

                                try {

                                    // Wrapped in its own try, so a missing studio section does not
                                    // affect the gyms already loaded.
                                    String res2 = new JSONObject(stringResponse).getString("successGetAllClassroomTablet");

                                    if (Integer.parseInt(res2) == 0) {

                                        showAlertDialogMessage("Falha no pedido", "Lamentamos, mas ocorreu uma falha no pedido na obtenção dos estúdios.\nPor favor, tente de novo.");

                                    } else if (Integer.parseInt(res2) == 1) {

                                        JSONArray json_UserDataClassRoom = new JSONObject(stringResponse).getJSONArray("getAllClassRoomTablet");

                                        // New arrays replace any previous selection in
                                        // arrayClassroom, so the studio dialog then opens with
                                        // nothing checked.
                                        OnVirtualGymConfigureTablet.AllClassRoom = new CharSequence[json_UserDataClassRoom.length()];
                                        OnVirtualGymConfigureTablet.arrayClassroom = new boolean[json_UserDataClassRoom.length()];
                                        OnVirtualGymConfigureTablet.classRoomMap = new HashMap<>();

                                        for (int i = 0; i < json_UserDataClassRoom.length(); i++) {

                                            JSONObject userDataClassRoom = json_UserDataClassRoom.getJSONObject(i);

                                            OnVirtualGymConfigureTablet.AllClassRoom[i]=userDataClassRoom.getString("descricao");
                                            // Keys are the parsed ids. A repeated id overwrites
                                            // its earlier entry, so the map can hold fewer entries
                                            // than AllClassRoom.
                                            OnVirtualGymConfigureTablet.classRoomMap.put(Integer.parseInt(userDataClassRoom.getString("idLocalAtividades")),userDataClassRoom.getString("descricao"));
                                        }

                                        SharedPreferences prefs = getSharedPreferences(
                                                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editorPrefs = prefs.edit();
                                        // classRoomSize counts distinct ids in the map, not the
                                        // rows returned.
                                        editorPrefs.putInt("classRoomSize", OnVirtualGymConfigureTablet.classRoomMap.size()).commit();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        // Relies on onCreate having assigned progressDialog before this request
                        // was sent.
                        progressDialog.dismiss();
                        showAlertDialogMessage("Falha de Comunicação", "Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.");
                    }
                });
    }

    /**
     * Rebuilds the static mode selection from the saved mode string before showing the dialog. OK
     * joins the checked labels with ", " in the order they were checked into choosenMode, which
     * finalizeConfiguration later saves. Cancel keeps the static changes made while the dialog was
     * open but leaves choosenMode untouched.
     */
    public void chooseMode(View v){

        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        String modusOperandiNew = prefs.getString("modusOperandiNew","");

        // All three lists are cleared first, so the loop below rebuilds them from the saved string
        // alone.
        OnVirtualGymConfigureTablet.seletedItems.clear();
        OnVirtualGymConfigureTablet.spinner_text.clear();
        OnVirtualGymConfigureTablet.selectedIndexs.clear();

        for (int i = 0; i < OnVirtualGymConfigureTablet.modos.length; i++) {
            // Substring test against the saved string. For example, "Planos de Treino,Sessão de
            // PT" checks both of those modes, and a label that is part of another label would
            // match too.
            if (modusOperandiNew.contains(OnVirtualGymConfigureTablet.modos[i])) {
                OnVirtualGymConfigureTablet.array[i] = true;
                OnVirtualGymConfigureTablet.seletedItems.add(i);
                OnVirtualGymConfigureTablet.spinner_text.add(OnVirtualGymConfigureTablet.modos[i]);
                OnVirtualGymConfigureTablet.selectedIndexs.add(i);
            } else {
                OnVirtualGymConfigureTablet.array[i] = false;
                // After the clears above, these removals find nothing. Integer.valueOf makes each
                // remove match by value.
                OnVirtualGymConfigureTablet.seletedItems.remove(Integer.valueOf(i));
                OnVirtualGymConfigureTablet.spinner_text.remove(OnVirtualGymConfigureTablet.modos[i]);
                OnVirtualGymConfigureTablet.selectedIndexs.remove(Integer.valueOf(i));
            }
        }
        // Assigned here as well, so finalizeConfiguration can set the button's text.
        spinner_modes = (Button)findViewById(R.id.spinner_modes);
        android.app.AlertDialog dialog = new AlertDialog.Builder(OnVirtualGymUpdateApp.this)
                .setTitle("Escolha os Modos de Operação")
                .setMultiChoiceItems(OnVirtualGymConfigureTablet.modos, OnVirtualGymConfigureTablet.array, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                        // Same add and remove rules as the studio dialog, applied to the four
                        // parallel mode structures.
                        if (isChecked == true) {
                            OnVirtualGymConfigureTablet.seletedItems.add(indexSelected);
                            OnVirtualGymConfigureTablet.array[indexSelected]=true;
                            OnVirtualGymConfigureTablet.spinner_text.add(OnVirtualGymConfigureTablet.modos[indexSelected]);
                            OnVirtualGymConfigureTablet.selectedIndexs.add(indexSelected);
                        } else if (OnVirtualGymConfigureTablet.seletedItems.contains(indexSelected)) {
                            OnVirtualGymConfigureTablet.seletedItems.remove(Integer.valueOf(indexSelected));
                            OnVirtualGymConfigureTablet.array[indexSelected]=false;
                            OnVirtualGymConfigureTablet.spinner_text.remove(OnVirtualGymConfigureTablet.modos[indexSelected]);
                            OnVirtualGymConfigureTablet.selectedIndexs.remove(Integer.valueOf(indexSelected));
                        }
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {


                        // spinner_text is in the order the boxes were checked. For example,
                        // checking PT and then Planos gives "Sessão de PT, Planos de Treino".
                        StringBuilder spinner_modes_msg = new StringBuilder("");

                        for (CharSequence cs : OnVirtualGymConfigureTablet.spinner_text) {
                            if (spinner_modes_msg.toString().equals("")) {
                                spinner_modes_msg.append(cs);
                            } else {
                                spinner_modes_msg.append(", " + cs);
                            }
                        }

                        choosenMode = spinner_modes_msg.toString();
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create();
        dialog.show();

    }

    /**
     * Writes two strings that line up item by item: mode labels joined by "," and their server ids
     * joined by ",". The indexes are sorted first, so the order follows the server list. For
     * example, indexes [2, 0] with modos [Planos de Treino, Reserva de Aulas, Sessão de PT] and
     * ids [1, 2, 3] give "Planos de Treino,Sessão de PT" and "1,3". apply also saves anything else
     * already put on the editor.
     */
    public void configNewModusOperandi(SharedPreferences.Editor editorPrefs){
        StringBuilder modusOperandiNew = new StringBuilder("");
        StringBuilder modusOperandiNewIds = new StringBuilder("");

        // Sorts the shared static list in place.
        Collections.sort(OnVirtualGymConfigureTablet.selectedIndexs);

        for(Integer index :  OnVirtualGymConfigureTablet.selectedIndexs){
            if (modusOperandiNew.toString().equals("")) {
                modusOperandiNew.append(OnVirtualGymConfigureTablet.modos[index]);
                modusOperandiNewIds.append(String.valueOf(OnVirtualGymConfigureTablet.ids.get(index)));
            }
            else{
                modusOperandiNew.append("," + OnVirtualGymConfigureTablet.modos[index]);
                modusOperandiNewIds.append("," + String.valueOf(OnVirtualGymConfigureTablet.ids.get(index)));
            }

        }

        editorPrefs.putString("modusOperandiNew", modusOperandiNew.toString());
        editorPrefs.putString("modusOperandiNewIds", modusOperandiNewIds.toString());

        editorPrefs.apply();

    }

    /**
     * Background job that prints a test ticket. The field printed ends true when the whole
     * print sequence ran without an exception, and false when anything threw. onPostExecute treats
     * false as the case that needs a retry.
     */
    private class PrinterJobTicket extends AsyncTask<Void, Void, Void> {

        /**
         * Takes no arguments. The task reads preferences and the printer singleton itself.
         */
        public PrinterJobTicket(){ }

        /**
         * Starts true, then openSocket sets it, and the catch can set it to false. onPostExecute
         * reads it on the main thread after doInBackground finishes.
         */
        boolean printed = true;

        /**
         * Builds and sends the test ticket on the background thread: title, teacher line, date and
         * time, client line, room, feed lines, then cut and close. The layout depends on the saved
         * printer width.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // Every attempt uses the same printer context from the ClientPrinter singleton.
            StrategyPrinterContext strategyContext = ClientPrinter.getSingletonInstance().getContext();
            try
            {
                SharedPreferences prefs = getSharedPreferences(
                        "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

                // The date is formatted in the default locale with day first. The time below uses
                // the 24-hour clock with minutes padded to two digits and hours not padded, for
                // example "9:05".
                SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");

                String date = DATE_FORMAT.format(new Date());

                Calendar rightNow = Calendar.getInstance();
                int currentHour = rightNow.get(Calendar.HOUR_OF_DAY);
                int currentMinuts = rightNow.get(Calendar.MINUTE);

                // The return value of openSocket becomes the starting value of printed. A
                // normal run through the block leaves that value unchanged.
                printed = strategyContext.openSocket();

                // True when "AcademiaDoPro" appears in the gym list in Constants. The ticket then
                // leaves out the member number.
                boolean verificaGinasio = false;

                int sizeOfArray = Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER.length;

                for (int i = 0; i < sizeOfArray; i++) {
                    if (Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER[i].equals("AcademiaDoPro")) {

                        verificaGinasio = true;
                        break;
                    }
                }

                // The 76mm layout prefixes each line with four spaces. The other widths use the
                // same lines with no indent.
                if (prefs.getString("tipoImpresora", "80mm").equals("76mm")) {

                    strategyContext.printString("    CYCLING\n", "center", "large");
                    strategyContext.printString("    (Prof. Teste)", "center", "small");
                    strategyContext.printString("\n\n    " + date + " - " + currentHour + ":" + String.format("%02d", currentMinuts) + "\n\n", "center", "largenotbold");

                    if(verificaGinasio==false) {
                        strategyContext.printString("    Cliente Teste - N.: 1000000\n", "left", "");
                    }else{
                        strategyContext.printString("    Cliente Teste\n", "left", "");
                    }

                    strategyContext.printString("    SALA TESTE\n", "left", "");

                    if (prefs.getString("tipoImpresora", "80mm").equals("58mm"))
                        strategyContext.printString("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n", "left", "");
                    else
                        strategyContext.printString("\n", "left", "");

                } else {

                    strategyContext.printString("CYCLING\n", "center", "large");
                    strategyContext.printString("(Prof. Teste)", "center", "small");
                    strategyContext.printString("\n\n" + date + " - " + currentHour + ":" + String.format("%02d", currentMinuts) + "\n\n", "center", "largenotbold");

                    if(verificaGinasio==false) {
                        strategyContext.printString("Cliente Teste - N.: 1000000\n", "left", "");
                    }else{
                        strategyContext.printString("Cliente Teste\n", "left", "");
                    }

                    strategyContext.printString("SALA TESTE\n", "left", "");

                    // A 58mm printer gets fifteen blank lines before the cut, and other widths get
                    // one.
                    if (prefs.getString("tipoImpresora", "80mm").equals("58mm"))
                        strategyContext.printString("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n", "left", "");
                    else
                        strategyContext.printString("\n", "left", "");
                }

                // The paper is cut before the socket closes, so the cut command goes out on the
                // open connection.
                strategyContext.cut();

                strategyContext.closeSocket();
            }
            catch (Exception e)
            {
                // Any exception from opening, printing, cutting or closing ends up here. It closes
                // the socket of a configured printer and sends onPostExecute into the retry branch
                // rather than the success branch.
                printed = false;
                // closeSocket is called only when the context has a strategy set.
                if (strategyContext.getStrategy() != null) strategyContext.closeSocket();
            }

            // The outcome is passed through the printed field, not through the Void result.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs on the main thread, so it may show toasts, dismiss the dialog and start timers.
            if (!printed)
            {
                SharedPreferences prefs = getSharedPreferences(
                        "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

                boolean use_printer = prefs.getBoolean("use_printer", false);

                // A retry happens only while printing is still enabled and fewer than two retries
                // have run. The idle timer is reset so the screen does not close during the
                // Bluetooth wait.
                if(use_printer && condicaoParagem <= 1)
                {
                    resetDisconnectTimer();
                    condicaoParagem++;

                    // "Bluetooth" is the default when no connection mode is stored. Any other mode
                    // retries at once.
                    final String connectionType = prefs.getString("ModoConexao", "Bluetooth");

                    if(connectionType.equals("Bluetooth")) {
                        final BluetoothAdapter bluetoothadapter = BluetoothAdapter.getDefaultAdapter();

                        // For Bluetooth, the retry cycles the adapter first: it switches off,
                        // waits 2 s, switches back on, then waits 5 s more before the next print
                        // job starts. If the adapter is already off, the next print job starts at
                        // once.
                        if (bluetoothadapter.isEnabled()) {
                            // Each retry creates a new task, because an AsyncTask instance can run
                            // only once.
                            bluetoothadapter.disable();
                            // The tick interval is unused. Only onFinish, after 2 seconds, acts.
                            new CountDownTimer(2000, 1000) {

                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {

                                    bluetoothadapter.enable();

                                    // A second 5-second wait starts only after the adapter is
                                    // switched back on.
                                    new CountDownTimer(5000, 1000) {

                                        public void onTick(long millisUntilFinished) {
                                        }

                                        public void onFinish() {

                                            new PrinterJobTicket().execute();
                                        }
                                    }.start();

                                }
                            }.start();
                        }
                        else
                            new PrinterJobTicket().execute();
                    }
                    else
                        new PrinterJobTicket().execute();
                }
                else {
                    // condicaoParagem is left at its final count here, so later failures on this
                    // instance show this error without retrying until a print succeeds.
                    Toast.makeText(getBaseContext(), "Erro ao imprimir a senha de teste.", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                }
            }
            else
            {
                // On success the counter resets and the settings screen closes.
                Toast.makeText(getBaseContext(), "Retire o ticket.", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                condicaoParagem = 0;
                finish();
            }
        }
    }

    private void getAllModes() {

        // The lists are cleared before the request goes out, modos and array with them. If the
        // request fails, they all stay empty, so no mode can be picked without its id.
        OnVirtualGymConfigureTablet.ids.clear();
        // The reservation type list is emptied together with ids because the two are filled as
        // parallel lists below.
        OnVirtualGymConfigureTablet.desc.clear();
        OnVirtualGymConfigureTablet.modos = new CharSequence[0];
        OnVirtualGymConfigureTablet.array = new boolean[0];

        // Sends no parameters. The method name is part of the path.
        RequestParams params = new RequestParams();

        RestClient.get("apiCalendarAndSchedule.php?method=getAllReserveItems", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        String stringResponse = "";
                        try {
                            stringResponse = new String(response, "UTF-8");
                        } catch (
                                UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        JSONObject jsonResponse = null;

                        try {
                            jsonResponse = new JSONObject(stringResponse);

                            // getInt accepts the code as a number or a numeric string, and throws
                            // when it is missing.
                            Integer successGetAllReserveItems = jsonResponse.getInt("successGetAllReserveItems");

                            if (successGetAllReserveItems == 1) {

                                JSONArray getAllReserveItems = jsonResponse.getJSONArray("getAllReserveItems");

                                // parsing JSON response
                                for (int j = 0; j < getAllReserveItems.length(); j++) {

                                    JSONObject row = getAllReserveItems.getJSONObject(j);

                                    // ids and desc are filled together, so index i refers to the
                                    // same row in both.
                                    OnVirtualGymConfigureTablet.ids.add(row.getInt("idTiposReserva"));
                                    OnVirtualGymConfigureTablet.desc.add(row.getString("descricao"));
                                }

                                // Sets the three module flags in Constants from whether ids 1, 2
                                // and 3 are present in the reply.
                                if (OnVirtualGymConfigureTablet.ids.contains(1))
                                    Constants.MODULO_PLANOS_TREINO = 1;
                                else
                                    Constants.MODULO_PLANOS_TREINO = 0;

                                if (OnVirtualGymConfigureTablet.ids.contains(2))
                                    Constants.MODULO_RESERVA_AULAS = 1;
                                else
                                    Constants.MODULO_RESERVA_AULAS = 0;

                                if (OnVirtualGymConfigureTablet.ids.contains(3))
                                    Constants.MODULO_SESSAO_PT = 1;
                                else
                                    Constants.MODULO_SESSAO_PT = 0;

                                // Arrays are sized to the number of rows. array starts all false,
                                // and chooseMode sets the checks.
                                int contModos = OnVirtualGymConfigureTablet.ids.size();
                                OnVirtualGymConfigureTablet.modos = new CharSequence[contModos];
                                OnVirtualGymConfigureTablet.array = new boolean[contModos];

                                for (int i = 0; i < OnVirtualGymConfigureTablet.ids.size(); i++) {

                                    int id = OnVirtualGymConfigureTablet.ids.get(i);

                                    // Ids 1 to 3 get fixed labels that match the strings
                                    // finalizeConfiguration tests when it picks ModusOperandi. Any
                                    // other id shows the server description.
                                    if (id == 1) {
                                        OnVirtualGymConfigureTablet.modos[i] = "Planos de Treino";
                                    } else if (id == 2) {
                                        OnVirtualGymConfigureTablet.modos[i] = "Reserva de Aulas";
                                    } else if (id == 3) {
                                        OnVirtualGymConfigureTablet.modos[i] = "Sessão de PT";
                                    } else {
                                        OnVirtualGymConfigureTablet.modos[i] = OnVirtualGymConfigureTablet.desc.get(i);
                                    }
                                }
                            }

                        } catch (
                                JSONException e) {

                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                    }
                });
    }

    /**
     * Leaving goes through the mode-selection activity's static instance, or, once that instance
     * is gone, brings up the home screen the same way from here.
     */
    public void leaveApp(View view) {
        // The fallback uses the standard MAIN action with the HOME category, which opens the
        // device home screen and leaves this activity in place.
        if (OnVirtualGymChooseTabletMode.mainAtivity != null)
            OnVirtualGymChooseTabletMode.mainAtivity.leaveApp();
        else
            startActivity(new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME"));
    }
}
