/*
 * Shows one fixed line of text as its whole screen, built in code with no layout resource and no
 * further behaviour.
 */
package com.peltelin.AcademiaDoPro;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Screen of mode 7 (ModusOperandi 7), the tablet's data-sending mode.
 */
public class Sendingdata_serverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Envio de dados para o servidor");
        setContentView(text);
    }
}
