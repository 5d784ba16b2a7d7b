/*
 * Shows a satisfaction survey in a dialog over a given activity and tells the server when the
 * member dismisses it with "Ignorar". The stored access token is copied into the shared
 * RestClient.currentToken, then sent as a Bearer header when the survey page loads in a
 * JavaScript-enabled WebView. The "Ignorar" button posts both survey ids as JSON through
 * RestClient and only logs the reply. "Fechar" just closes the dialog.
 */
package com.peltelin.AcademiaDoPro.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

public class LayoutUtilities {

    /**
     * Shows the logged-in member the satisfaction (NPS) survey idQuestionarios of type
     * idTipoQuestionario over the activity: the survey page in a dialog, answered there, which the
     * member closes with "Fechar" or ignores with "Ignorar" (the server is told so). The member is
     * named by the token the login stored.
     */
    public static void showNPSInquiry(final Activity activity, final int idQuestionarios, final int idTipoQuestionario) {
        // A dialog cannot be attached to a closing activity, so nothing is shown or loaded then.
        if (activity.isFinishing()) {
            return;
        }
        // When no login stored a token, the literal "accessToken" is used instead, so the header
        // below is still built.
        RestClient.currentToken = activity.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps the survey's own links inside the dialog.
        webView.setWebViewClient(new WebViewClient());
        // For ids 7 and 2 this loads URL_INQUIRY + "?idQuestionarios=7&idTipoQuestionario=2". The
        // Authorization header goes with this load only.
        webView.loadUrl(ConstantsNew.URL_INQUIRY + "?idQuestionarios=" + idQuestionarios + "&idTipoQuestionario=" + idTipoQuestionario,
                Collections.singletonMap("Authorization", "Bearer " + RestClient.currentToken));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Inquérito de Satisfação");
        builder.setView(webView);
        // A null listener lets the button close the dialog without telling the server anything.
        builder.setPositiveButton("Fechar", null);
        builder.setNegativeButton("Ignorar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    JSONObject jsonParams = new JSONObject();
                    jsonParams.put("idQuestionarios", idQuestionarios);
                    jsonParams.put("idTipoQuestionario", idTipoQuestionario);
                    // The body is UTF-8 JSON such as {"idQuestionarios":7,"idTipoQuestionario":2}.
                    // Success and failure are only logged, and the dialog closes either way.
                    RestClient.postJson(activity, ConstantsNew.IGNORE_IQUIRY, new StringEntity(jsonParams.toString(), "UTF-8"), new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            Log.i("NPS", "Inquérito " + idQuestionarios + " ignorado");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                            Log.w("NPS", "Falha ao ignorar o inquérito " + idQuestionarios, e);
                        }
                    });
                } catch (JSONException e) {
                    // If the JSON cannot be built, nothing is posted and the trace is printed.
                    e.printStackTrace();
                }
            }
        });
        // The dialog shows at once; the method returns without waiting for an answer.
        builder.create().show();
    }
}
