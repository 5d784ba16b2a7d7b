/*
 * Screen where a member types their member number to ask for a registration code. The click
 * handler hides the keyboard and rejects an empty field. The no-argument sendRegistCode then
 * builds a JSON body from the stored gym name and the number, locks the button, shows the progress
 * bar and posts to the client-state endpoint. Both response callbacks restore the button and
 * progress bar. On success, the integer result code either picks an alert message or, when an
 * email is found, opens the email confirmation screen. importarAssets has to run in onCreate,
 * because every other method uses the views it looks up.
 */
package com.peltelin.AcademiaDoPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.AcademiaDoPro.library.Constants;
import com.peltelin.AcademiaDoPro.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymRequestRegistCodeActivity extends Activity {

    private EditText editTextCustomerNumber;
    /**
     * Member number of the last request; it is set just before posting so the success callback can
     * pass the same value to the next screen.
     */
    private String numSocio;
    private Button bt_sendRegistCode;

    private ProgressBar progressSendRegistCode;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_code);
        // Must come after setContentView, since findViewById only finds views in the layout that
        // has already been inflated.
        importarAssets();

    }


    /**
     * Takes a View so it can act as a click handler; the length check runs before any network
     * work, so an empty field never reaches the server.
     */
    public void sendRegistCode(View v) throws UnsupportedEncodingException, JSONException {

        hideKeyboard();

        // length() counts characters, so a field holding only spaces passes this check and is
        // sent.
        if (editTextCustomerNumber.length() == 0) {

            Toast.makeText(this, "Por favor, indica o teu número de sócio.", Toast.LENGTH_SHORT).show();

        } else {

            sendRegistCode();
        }

    }


    /**
     * Does the network part of the request and returns straight away; the outcome is handled in
     * the anonymous handler's callbacks.
     */
    public void sendRegistCode() throws JSONException {

        final JSONObject jsonParams = new JSONObject();

        // If "gymName" was never stored, the default "" flows through the trimming below and is
        // sent as an empty gym name.
        SharedPreferences prefs = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
        final String gymName = prefs.getString("gymName", "");

        // Keeps the text after the last "- ". For example, "Lisboa - Centro" gives index 7, so
        // substring(8) is " Centro", and trimming sends "Centro". Without "- " the index is -1, so
        // the whole name is sent, and an unset preference sends "".
        String resultGymName = gymName.substring(gymName.lastIndexOf("- ") + 1).trim();

        jsonParams.put("gymName", resultGymName);

        // Locking the button before posting stops a second tap from sending another request;
        // onSuccess and onFailure both unlock it.
        bt_sendRegistCode.setEnabled(false);
        progressSendRegistCode.setVisibility(View.VISIBLE);

        numSocio = editTextCustomerNumber.getText().toString();
        jsonParams.put("numSocio", numSocio);

        StringEntity entity;

        // The body is encoded as UTF-8, so accented characters in the gym name are sent as
        // multi-byte sequences.
        entity = new StringEntity(jsonParams.toString(), "UTF-8");

        Log.d("teste", jsonParams.toString());
        RestClient.postJson(VirtualGymRequestRegistCodeActivity.this, Constants.BASE_URL, Constants.VERIFY_STATE_OF_CLIENT, entity, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";

                try {
                    // If decoding fails, stringResponse stays "", so the JSONObject parse below
                    // throws and the catch at the end only prints it.
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The progress bar and button are restored before parsing, so they recover even
                // when the reply is not valid JSON.
                progressSendRegistCode.setVisibility(View.GONE);

                bt_sendRegistCode.setEnabled(true);

                Log.d("teste", stringResponse);

                try {
                    final JSONObject jObject = new JSONObject(stringResponse);
                    // getInt throws if the key is missing, and that case ends in the catch below
                    // without any message to the user.
                    Integer res = jObject.getInt("successVerifyStateOfClient");

                    // The alert texts show how each code is handled: 0 not registered, 1 found, 2
                    // inactive, 3 no email; any other value shows nothing.
                    if (res == 0) {

                        showAlertDialogMessage("Obter Código", "Lamentamos, mas este número de sócio não se encontra registado.");

                    } else if (res == 1) {

                        Log.d("teste", "" + res);
                        JSONArray verifyStateOfClient = jObject.getJSONArray("verifyStateOfClient");

                        final String email;

                        String tempEmail = "";

                        // Only the last entry's email is kept; for example, entries with "a@x"
                        // then "b@x" give "b@x", and an empty array leaves "", which leads to the
                        // no-email alert.
                        for (int i = 0; i < verifyStateOfClient.length(); i++) {

                            JSONObject c = verifyStateOfClient.getJSONObject(i);

                            tempEmail = c.getString("email");
                        }

                        email = tempEmail;

                        if (email.equals("")) {

                            showAlertDialogMessage("Obter Código", "Lamentamos, mas este número de sócio não tem nenhum email associado.\n\nPor favor, diriga-se à receção para registar o seu email e obter o código de registo.");

                        } else {

                            Log.d("teste", email);

                            Intent confirmEmail = new Intent(getApplicationContext(), VirtualGymRegistCodeConfirmEmailActivity.class);
                            confirmEmail.putExtra("numSocio", numSocio);
                            confirmEmail.putExtra("email", email);
                            // Passes the full stored gym name, not the trimmed part that was sent
                            // in the request.
                            confirmEmail.putExtra("gymName", gymName);

                            startActivity(confirmEmail);
                        }

                    } else if (res == 2) {

                        showAlertDialogMessage("Obter Código", "Lamentamos, mas este número de sócio encontra-se inativo.");

                    } else if (res == 3) {

                        showAlertDialogMessage("Obter Código", "Lamentamos, mas este número de sócio não tem nenhum email associado.\n\nPor favor, diriga-se à receção para registar o seu email e obter o código de registo.");

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                // On a communication failure the screen is unlocked first, then the member is told
                // to retry.
                progressSendRegistCode.setVisibility(View.GONE);
                bt_sendRegistCode.setEnabled(true);
                showAlertDialogMessage("Falha de Comunicação", "Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.");
            }
        });
    }

    /**
     * Fechar a atividade ao selecionar um item do menu
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item closes the screen, whatever it is.
        finish();
        return true;
    }

    /**
     * Importar elementos do layout
     */
    private void importarAssets() {

        editTextCustomerNumber = (EditText) findViewById(R.id.editTextCustomerNumber);
        bt_sendRegistCode = (Button) findViewById(R.id.bt_sendRegistCode);

        progressSendRegistCode = (ProgressBar) findViewById(R.id.progressSendRegistCode);

    }

    /**
     * Funcao para mostrar uma mensagem de alerta ao utilizador
     */
    private void showAlertDialogMessage(String title, String message) {

        // construir mensagem de alerta
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymRequestRegistCodeActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);

        // adicionar botao
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            // The listener is empty, so the button's only effect is the dialog's own dismissal.
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // mostrar mensagem de alerta
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Funcao para esconder o teclado
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        try {

            // getCurrentFocus() can return null when no view has focus; the resulting exception is
            // caught here, so the request still goes ahead.
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
