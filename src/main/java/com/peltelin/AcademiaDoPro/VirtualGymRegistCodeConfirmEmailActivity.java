/*
 * Takes the member number, email and gym name from the Intent, shows the email, and on the button
 * asks the server to send a registration code. While the request is pending the button is disabled
 * and a progress bar shown; both are restored on every reply. A successful send opens a
 * non-cancelable dialog that leads back to the registration screen. A refusal or a network failure
 * shows an alert and leaves the member here to try again.
 */
package com.peltelin.AcademiaDoPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.AcademiaDoPro.library.Constants;
import com.peltelin.AcademiaDoPro.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the email the registration code will go to and, when the member confirms, asks the server
 * to send the code there. The member then goes back to the registration screen to type it.
 */
public class VirtualGymRegistCodeConfirmEmailActivity extends Activity {

    private String numSocio;
    private String email;
    private String gymName;

    private Button bt_confirmEmail;
    private ProgressBar progressConfirmEmail;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist_code_confirm_email);

        // All three come from the Intent extras set by the screen that opened this one.
        numSocio = getIntent().getStringExtra("numSocio");
        email = getIntent().getStringExtra("email");
        gymName = getIntent().getStringExtra("gymName");

        ((TextView) findViewById(R.id.textViewEmail)).setText(email);
        bt_confirmEmail = (Button) findViewById(R.id.bt_confirmEmail);
        progressConfirmEmail = (ProgressBar) findViewById(R.id.progressConfirmEmail);
    }

    /**
     * Sends the member number and the gym (the part after the last "- ", as the other
     * registration requests send it) to the send-code endpoint.
     */
    public void confirmEmail(View v) throws JSONException {

        JSONObject jsonParams = new JSONObject();
        // Only the text after the last "- " is sent: "Lisboa - Centro" gives "Centro". A name
        // without "- " gives index -1 + 1 = 0, so the whole name is sent, trimmed.
        jsonParams.put("gymName", gymName.substring(gymName.lastIndexOf("- ") + 1).trim());
        jsonParams.put("numSocio", numSocio);

        // Disabled while the request is pending, so that repeated taps cannot send several codes.
        bt_confirmEmail.setEnabled(false);
        progressConfirmEmail.setVisibility(View.VISIBLE);

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.postJson(this, Constants.BASE_URL, Constants.SEND_CODE_TO_CLIENT, entity, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // Stays empty if decoding fails; parsing it below then throws and is only logged.
                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Restored before the reply is parsed, so even an unreadable reply re-enables the
                // button.
                progressConfirmEmail.setVisibility(View.GONE);
                bt_confirmEmail.setEnabled(true);

                try {
                    JSONObject jObject = new JSONObject(stringResponse);

                    // 1 sent; anything else is a refusal, explained by the server's message.
                    if (jObject.getInt("successSendRegisterCodeToClient") == 1) {
                        showCodeSentDialog();
                    } else {
                        // optString falls back to the fixed Portuguese text when the reply has no
                        // "message".
                        showAlertDialogMessage("Obter Código", jObject.optString("message", "Lamentamos, mas não foi possível enviar o código de registo."));
                    }

                } catch (JSONException e) {
                    // An unreadable reply is only logged; the member sees no message and can press
                    // the button again.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                // The button and progress bar are reset here too, so a retry is possible.
                progressConfirmEmail.setVisibility(View.GONE);
                bt_confirmEmail.setEnabled(true);
                showAlertDialogMessage("Falha de Comunicação", "Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.");
            }
        });
    }

    /**
     * Ok returns to the registration screen already open below (with what was typed there),
     * closing the code screens.
     */
    private void showCodeSentDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Código Enviado");
        builder.setMessage("O código de registo foi enviado para " + email + ".\n\nPor favor, introduza-o no registo para criar a sua conta.");
        // Not cancelable, so Ok is the only way out and always returns to the registration screen.
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent registScreen = new Intent(getApplicationContext(), OnVirtualGymRegistActivity.class);
                // CLEAR_TOP closes the screens above the registration screen, and SINGLE_TOP
                // reuses that instance instead of creating a new one.
                registScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(registScreen);
                // Finished as well, so going back does not return to this screen.
                finish();
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.create().show();
    }

    /**
     * Funcao para mostrar uma mensagem de alerta ao utilizador
     */
    private void showAlertDialogMessage(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // The empty listener means Ok only closes the dialog.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.create().show();
    }
}
