/*
 * Shows a member's training plan on a tablet as a list of exercises with one tab per plan letter,
 * filled from the shared ListaPlanoTreino and from values in the "com.onvirtualgym.tablet"
 * preferences. onCreate binds the views and tabs, fills the header, checks plan expiry and
 * birthday, then builds the list for the current letter and rebuilds it on each tab change.
 * Printing runs as a chain: the print button fetches the member's plan letters, a menu picks one
 * or all, the exercises are fetched again into the shared store, and a socketPrint task writes
 * them to a receipt printer. The inactivity timer, the exit dialog and a successful print all end
 * by opening VirtualGymLoginActivity under the default logout mode or ModusOperandi 0, then
 * finishing.
 */
package com.peltelin.AcademiaDoPro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.AcademiaDoPro.lazyImages.LazyAdapter;
import com.peltelin.AcademiaDoPro.library.Alongamentos;
import com.peltelin.AcademiaDoPro.library.CardioFitness;
import com.peltelin.AcademiaDoPro.library.Constants;
import com.peltelin.AcademiaDoPro.library.CustomListViewExercisesAdapter;
import com.peltelin.AcademiaDoPro.library.FileDownloader;
import com.peltelin.AcademiaDoPro.library.LayoutUtilities;
import com.peltelin.AcademiaDoPro.library.ListaPlanoTreino;
import com.peltelin.AcademiaDoPro.library.Musculacao;
import com.peltelin.AcademiaDoPro.library.RestClient;
import com.peltelin.AcademiaDoPro.library.SubPlanoTreino;
import com.peltelin.AcademiaDoPro.library.TreinoFuncional;
import com.peltelin.AcademiaDoPro.printerLibrary.ClientPrinter;
import com.peltelin.AcademiaDoPro.printerLibrary.StrategyPrinterContext;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymListExercisesActivity extends Activity {

    /**
     * Static, so the adapter from the latest loadListOfExercises call can be reached without this
     * instance; each call replaces it.
     */
    public static CustomListViewExercisesAdapter adapter;
    /**
     * Reference to the shared plan store; loadTrainingPlanForPrinting reassigns it after clearing,
     * so later reads go through this field rather than through the static getter.
     */
    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
    /**
     * Counts consecutive print failures handled by the Bluetooth reset path in
     * socketPrint.onPostExecute: values 0 and 1 allow that path, the third failure in a row goes
     * to the login screen, and a successful print sets it back to 0.
     */
    public int condicaoParagem = 0;
    /**
     * Folder under external storage; with filename, the member number and ".pdf" it forms the PDF
     * path used by DownloadFile, createWebPrintJob and deleteAllFilesOfTrainingPlansDirectory. For
     * member 123 the file is plano_socio_123.pdf inside /planosdetreino/.
     */
    String dest_folder = "/planosdetreino/";
    String filename = "plano_socio_";
    /**
     * Set to true by the "all plans" menu option; socketPrint then skips
     * finalizeTrainingPlanRequest, which reports only a single letter.
     */
    boolean todosPlanos = false;
    private TabHost mTabHost;
    private TextView textViewTitle, numEsquema, inicioPlanoTextView, fimPlanoTextView;
    private TextView textViewNumSocio, textViewNome, textViewNome2, textViewMG_atual, codigotv, codigotv2,
            textViewObjetivo, textViewMetodoTreino, textViewVelocidadeExecucao, textViewTrabalhoMuscular,
            textViewIntensidade, textViewFrequenciaTreino, textViewProfessor, textViewObservacoes, textViewPathologies;
    private ListView listViewExercises;
    /**
     * Letter of the plan on screen, 'A' to 'F'. Tab changes and the print menu both write it, and
     * finalizeTrainingPlanRequest sends it to the server.
     */
    private char plano;
    private LinearLayout linearLayoutListViewExercises;
    private Bitmap imgBitmapUser;
    private ImageView imageViewMG_atual, imageViewFoto;
    private Button bt_print;
    private WebView mWebView;
    private ArrayList<SubPlanoTreino> listExercises;
    private ProgressDialog progressDialog;
    /**
     * Set back to 0 by onResume and by every tab change.
     */
    private static int varStatic;
    private String numSocio, id_planoTreino;
    LazyAdapter lazyAdapter;
    StringBuilder planos;
    private Handler mHandler = new Handler();
    /**
     * Idle time in milliseconds before disconnectCallback runs; resetDisconnectTimer reposts the
     * callback with this delay on every user interaction.
     */
    public long DISCONNECT_TIMEOUT = 30000; // 30 seg
    /**
     * Serves only as the queue for the delayed disconnectCallback; it handles no messages of its
     * own.
     */
    private Handler disconnectHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };
    /**
     * Runs after DISCONNECT_TIMEOUT without interaction. Under the default "Área seleccionada"
     * mode or ModusOperandi 0 it opens the login screen with FLAG_ACTIVITY_CLEAR_TOP and the
     * MACADRESS extra set to "sim", so activities above an existing login instance are removed.
     */
    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
            String tipoLogOut = prefs.getString("logOutMode", "Área seleccionada");
            // The default of -1 means a missing ModusOperandi never matches 0, so only the logout
            // mode decides.
            Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);

            if (tipoLogOut.equals("Área seleccionada") || ModusOperandi == 0) {
                Intent loginScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
                loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                bundle.putString("MACADRESS", "sim");
                loginScreen.putExtras(bundle);
                startActivity(loginScreen);
            }
            // finish runs in every case, so under other logout modes the activity closes and
            // whatever lies beneath it shows.
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before importarAssets, whose findViewById calls would otherwise
        // return null and leave every view field empty.
        setContentView(R.layout.list_exercises_listview);
        // Binds views and builds the tabs; it must come before the listener setup below, which
        // dereferences listViewExercises.
        importarAssets();
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Tapping a row shows that row's exercise picture in a dialog. The bitmap is read from the
        // row's ImageView, so it shows whatever the adapter put there; when the drawable holds no
        // bitmap the dialog falls back to the no_exercise drawable.
        listViewExercises.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                ImageView imageExercise = (ImageView) view.findViewById(R.id.itemImageViewExercise);
                // The cast requires the row image to hold a BitmapDrawable.
                Bitmap image = ((BitmapDrawable) imageExercise.getDrawable()).getBitmap();

                final AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(VirtualGymListExercisesActivity.this);

                LayoutInflater inf = LayoutInflater.from(VirtualGymListExercisesActivity.this);
                View mView = inf.inflate(R.layout.image_dialog, null);

                ImageView iv = (ImageView) mView.findViewById(R.id.image);
                if (image != null)
                    iv.setImageBitmap(image);
                else
                    iv.setImageResource(R.drawable.no_exercise);
                builder.setView(mView);
                builder.create().show();
            }
        });

        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        //Parte para mostrar o inquerito NPS
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // The NPS survey opens only when both the survey id and its type arrive as extras;
            // either one alone is ignored.
            if (b.containsKey("idQuestionariosNPS") && b.containsKey("idTipoQuestionarioNPS"))
                LayoutUtilities.showNPSInquiry(this, b.getInt("idQuestionariosNPS"), b.getInt("idTipoQuestionarioNPS"));
        }

        // showName defaults to "Não", so a missing setting hides both name views.
        if (prefs.getString("showName", "Não").equals("Não")) {
            textViewNome.setVisibility(View.GONE);
            textViewNome2.setVisibility(View.GONE);
        }

        // The first character of LastTrainingPlan picks the opening tab. When the shared store
        // returns 0 from receberExerciciosPorPlano for that letter, the screen falls back to 'A'.
        // For example, a stored 'D' for a member with only plans A and B opens on A.
        plano = prefs.getString("LastTrainingPlan", "A").charAt(0);
        if (planoTreino.receberExerciciosPorPlano(plano) == 0)
            plano = 'A';

        // Appends a suffix to the stored scheme number: "3" shows as "3º Esquema", and a missing
        // value shows just "º Esquema".
        numEsquema.setText(prefs.getString("numEsquema", "") + "º Esquema");
        inicioPlanoTextView.setText(prefs.getString("inicioPlano", ""));
        fimPlanoTextView.setText(prefs.getString("fimPlano", ""));

        // Defaults to true here. The print button is made INVISIBLE, which keeps its layout space,
        // only when printing is switched off.
        boolean use_printer = prefs.getBoolean("use_printer", true);

        if (!use_printer)
            bt_print.setVisibility(View.INVISIBLE);
        // fillGeneralTrainingData sets numSocio before getImageOfUser reads it. These calls must
        // follow importarAssets because each of them writes to bound views.
        fillGeneralTrainingData();
        checkDateOfTraning();
        getAllImagesOfExercises();
        checkBirthdayDateOfUser();
        showAnimationOfPathologiesText();

        // The dialog is shown and then dismissed at the end of loadListOfExercises, which runs
        // synchronously on this thread, so it covers only the building of the first list.
        progressDialog = ProgressDialog.show(this, "", "A carregar imagens do plano de treino.\n\nPor favor aguarde...");
        loadListOfExercises();

        // Faço um switch de acordo com o plano do treino
        switch (plano) {
            // Maps the letter to a tab index, A=0 up to F=5; any other character selects the first
            // tab. The listener is attached only after this switch, so this first selection does
            // not load the list a second time.
            case 'A':
                mTabHost.setCurrentTab(0);
                break;
            case 'B':
                mTabHost.setCurrentTab(1);
                break;
            case 'C':
                mTabHost.setCurrentTab(2);
                break;
            case 'D':
                mTabHost.setCurrentTab(3);
                break;
            case 'E':
                mTabHost.setCurrentTab(4);
                break;
            case 'F':
                mTabHost.setCurrentTab(5);
                break;
            default:
                mTabHost.setCurrentTab(0);
                break;
        }
        // Each tab change sets plano from the tag given in importarAssets and rebuilds the list.
        // An unknown tag leaves plano as it was and reloads the same plan.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (tabId.equals("tagA"))
                    plano = 'A';
                else if (tabId.equals("tagB"))
                    plano = 'B';
                else if (tabId.equals("tagC"))
                    plano = 'C';
                else if (tabId.equals("tagD"))
                    plano = 'D';
                else if (tabId.equals("tagE"))
                    plano = 'E';
                else if (tabId.equals("tagF"))
                    plano = 'F';
                varStatic = 0;
                loadListOfExercises();
            }
        });
    }//fim onCreate

    /**
     * Creates a LazyAdapter over the shared plan store, with null for its last two arguments, and
     * keeps it in lazyAdapter.
     */
    public void getAllImagesOfExercises() {

        Musculacao musculacao = (Musculacao) planoTreino.receberPrimeiroExercicio("Musculacao", plano);
        lazyAdapter = new LazyAdapter(VirtualGymListExercisesActivity.this, planoTreino, null, null);

    }

    /**
     * Compares today's day and month with the stored dataDeNascimento, which must begin with day
     * and month separated by dashes. Both values are split on '-' and the first two parts are
     * compared as integers, so birth date "07-03-1990" matches today "07-03". A match sets the
     * birthday background and opens a greeting dialog. Any failure, including the default "-"
     * (which splits into no parts) or non-numeric parts, ends in the catch and only clears the
     * background.
     */
    public void checkBirthdayDateOfUser() {
        try {
            // get today's date
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM");
            String currentDate = simpleDateFormat.format(new Date());
            String arrayCurrentDate[] = new String[2];

            SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
            String birthdayDate = prefs.getString("dataDeNascimento", "-");
            String arrayBirthdayDate[] = new String[2];

            if (currentDate.contains("-") && birthdayDate.contains("-")) {
                arrayCurrentDate = currentDate.split("-");
                arrayBirthdayDate = birthdayDate.split("-");
            } else
                this.linearLayoutListViewExercises.setBackgroundResource(0);


            // The background is cleared before the comparison, so only a match leaves the birthday
            // image in place.
            this.linearLayoutListViewExercises.setBackgroundResource(0);

            if ((Integer.parseInt(arrayCurrentDate[1]) == Integer.parseInt(arrayBirthdayDate[1])) &&
                    (Integer.parseInt(arrayCurrentDate[0]) == Integer.parseInt(arrayBirthdayDate[0]))) {

                this.linearLayoutListViewExercises.setBackgroundResource(R.drawable.background_parabens);
                showAlertDialogMessage("PARABÉNS", "Sabemos que hoje é uma dia especial para ti. Em nome de toda a nossa equipa desejamos-te um ótimo aniversário...\n\nGinasio Exemplo e Exemplo Software");
            }
        } catch (Exception e) {
            this.linearLayoutListViewExercises.setBackgroundResource(0);
        }
    }

    /**
     * Scrolls the stored pathology text horizontally without end. The TranslateAnimation runs from
     * x = screen width + a quarter of the view width to −(screen width − a quarter of the view
     * width) over 25 s. With a 1280 px screen and a 400 px view it runs from 1380 to −1180, and
     * RESTART jumps back to the start on each cycle.
     */
    @SuppressLint("NewApi")
    public void showAnimationOfPathologiesText() {
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        textViewPathologies.setText(prefs.getString("patologias", ""));

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int widthScreen = size.x;

        Animation animation = new TranslateAnimation(widthScreen + (textViewPathologies.getWidth() / 4), 0 - (widthScreen - (textViewPathologies.getWidth() / 4)), 0, 0);
        animation.setDuration(25000);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
        textViewPathologies.startAnimation(animation);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of closing the screen directly.
        showExitDialog();
    }

    /**
     * Marks the plan as expired when fimPlano, read as yyyy-MM-dd, lies before the current moment.
     * A missing or unparsable date leaves strDate null and skips the check. The parsed date is
     * midnight at the start of that day, so the warning already appears during the plan's last
     * day.
     */
    @SuppressLint("SimpleDateFormat")
    public void checkDateOfTraning() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date strDate = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        try {
            strDate = sdf.parse(sharedPreferences.getString("fimPlano", ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (strDate != null && new Date().after(strDate)) {
            fimPlanoTextView.setTextColor(Color.RED);
            showAlertDialogMessage("Plano de treino expirado", "Por favor, pede ao teu treinador para revalidar o plano de treino.");
        }
    }

    /**
     * Shared one-button alert used for the expiry and birthday messages. The Ok listener does
     * nothing because an AlertDialog button already closes the dialog.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymListExercisesActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Removing the callback first keeps only one pending, so the countdown restarts from
     * DISCONNECT_TIMEOUT instead of stacking several callbacks.
     */
    public void resetDisconnectTimer() {
        disconnectHandler.removeCallbacks(disconnectCallback);
        disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
    }

    /**
     * Called when printing starts and when the activity stops, so the automatic logout cannot fire
     * during a print job or while the screen is in the background.
     */
    public void stopDisconnectTimer() {
        disconnectHandler.removeCallbacks(disconnectCallback);
    }

    @Override
    public void onUserInteraction() {
        // The framework calls this for each touch, key or trackball event, so any interaction
        // restarts the countdown.
        resetDisconnectTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopDisconnectTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The countdown starts each time the screen comes to the front; onStop cancels it.
        resetDisconnectTimer();
        varStatic = 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button asks for confirmation first. Any other menu item clears the shared plan
        // store and logs out at once, using the same rule as the exit dialog.
        switch (item.getItemId()) {
            case android.R.id.home:
                showExitDialog();
                break;
            default:
                Log.i("Size After", "S= " + planoTreino.receberTamanho());
                planoTreino.removeSingletonInstance();
                Log.i("Size Before", "S= " + planoTreino.receberTamanho());

                SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                String tipoLogOut = prefs.getString("logOutMode", "Área seleccionada");
                Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);

                if (tipoLogOut.equals("Área seleccionada") || ModusOperandi == 0) {
                    Intent loginScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
                    loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle = new Bundle();
                    bundle.putString("MACADRESS", "sim");
                    loginScreen.putExtras(bundle);
                    startActivity(loginScreen);
                }
                finish();
        }
        return true;
    }

    /**
     * On "Sim" the shared plan store is cleared and the activity ends, opening the login screen
     * first under the default logout mode or ModusOperandi 0. "Não" only closes the dialog.
     */
    private void showExitDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Sair")
                .setMessage("Tens a certeza que queres terminar o treino?")
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Log.i("Size After", "S= " + planoTreino.receberTamanho());
                        planoTreino.removeSingletonInstance();
                        Log.i("Size Before", "S= " + planoTreino.receberTamanho());

                        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                        String tipoLogOut = prefs.getString("logOutMode", "Área seleccionada");
                        Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);

                        if (tipoLogOut.equals("Área seleccionada") || ModusOperandi == 0) {
                            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
                            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            Bundle bundle = new Bundle();
                            bundle.putString("MACADRESS", "sim");
                            loginScreen.putExtras(bundle);
                            startActivity(loginScreen);
                        }
                        finish();
                    }
                }).setNegativeButton("Não", null).show();
    }

	/*	APLICAO ANDROID - assets (ListViewExercisesActivity)	*/

    private void fillGeneralTrainingData() {
        // Fills the header from preferences. numSocio is stored before getImageOfUser starts,
        // because the download thread builds the photo address from it.
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        this.numSocio = prefs.getString("numSocio", "");
        getImageOfUser();
        this.textViewNumSocio.setText(this.numSocio);
        this.textViewNome.setText(prefs.getString("nome", ""));
        calcularMG_Actual();
        this.textViewObjetivo.setText(prefs.getString("programaTreino", ""));

        // The code line is shown only when the literal gym name is absent from
        // Constants.VERIFY_GYM_EXERCISES. When the name is present, the line is hidden but keeps
        // its space (INVISIBLE).
        boolean verificaGinasio = false;
        for (int i = 0; i < Constants.VERIFY_GYM_EXERCISES.length; i++)
            if (Constants.VERIFY_GYM_EXERCISES[i].equals("AcademiaDoPro")) {
                verificaGinasio = true;
                break;
            }
        if (!verificaGinasio) {
            this.codigotv2.setVisibility(View.VISIBLE);
            this.codigotv.setText(prefs.getString("codigo", ""));
        } else
            this.codigotv2.setVisibility(View.INVISIBLE);

        this.textViewMetodoTreino.setText(prefs.getString("metodoTreino", ""));
        this.textViewVelocidadeExecucao.setText(prefs.getString("modoAplicacao", ""));
        this.textViewTrabalhoMuscular.setText(prefs.getString("tipoTrabalhoMuscular", ""));
        this.textViewIntensidade.setText(prefs.getString("intensidade", ""));
        this.textViewFrequenciaTreino.setText(prefs.getString("frequenciaTreino", ""));
        this.textViewObservacoes.setText(prefs.getString("observacoesTreino", ""));
        this.textViewProfessor.setText(prefs.getString("professor", ""));
    }

    private void loadListOfExercises() {
        // Builds one row per exercise of the current plan from the shared store. The two text
        // columns depend on the exercise's runtime class, matched by simple name, so an exercise
        // of any other class gets empty columns.
        List<ListViewItem> items = new ArrayList<ListViewItem>();
        String campos1, campos2, maquina, observacoes;
        int countImg = 0;

        this.listExercises = planoTreino.receberListaExercicios(plano);

        int i = 0;
        while (i < this.listExercises.size()) {
            SubPlanoTreino exercicio = this.listExercises.get(i);
            campos1 = "";
            campos2 = "";
            maquina = "";
            observacoes = "";

            Log.i("", exercicio.getClass().getSimpleName());

            //  TREINO FUNCIONAL
            if (exercicio.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")) {
                // Functional-training rows put sets, load and time on the left and repetitions and
                // interval on the right, e.g. "Séries: 3\nCarga: 10\nTempo: 30".
                TreinoFuncional exe = (TreinoFuncional) exercicio;
                campos1 += "Séries: " + exe.getSeries() + "\nCarga: " + exe.getCarga() + "\nTempo: " + exe.getTempo();
                campos2 += "Repetições: " + exe.getRepeticoes() + "\nIntervalo: " + exe.getIntervalo();
            }
            //  CARDIO
            if (exercicio.getClass().getSimpleName().equalsIgnoreCase("CardioFitness")) {
                CardioFitness exe = (CardioFitness) exercicio;
                campos1 += "Velocidade: " + exe.getVelocidade() + "\nInclinação/Nível: " + exe.getInclinacaoNivel();
                campos2 += "Tempo: " + exe.getTempo() + "\nF.C.: " + exe.getFCT();
            }
            //  MUSCULACAO
            if (exercicio.getClass().getSimpleName().equalsIgnoreCase("Musculacao")) {
                // Weight-training rows use the same columns as functional training, without time,
                // plus an optional machine line.
                Musculacao exe = (Musculacao) exercicio;
                // A machine number of "0" means no machine, so the machine line stays empty.
                if (!exe.getNumeroMaquina().equals("0"))
                    maquina += "Máquina Nº: " + exe.getNumeroMaquina();
                campos1 += "Séries: " + exe.getSeries() + "\nCarga: " + exe.getCarga();
                campos2 += "Repetições: " + exe.getRepeticoes() + "\nIntervalo: " + exe.getIntervalo();
            }
            //  ALONGAMENTOS
            if (exercicio.getClass().getSimpleName().equalsIgnoreCase("Alongamentos")) {
                Alongamentos exe = (Alongamentos) exercicio;
                campos1 += "Séries: " + exe.getSeries();
                campos2 += "Tempo: " + exe.getTempo();
            }
            // Empty notes and notes equal to "-" are left out. For example, "-" gives no notes
            // line, while "Lento" gives "Observações: Lento".
            if (!exercicio.getObservacoes().isEmpty() && !exercicio.getObservacoes().equalsIgnoreCase("-"))
                observacoes += "Observações: " + exercicio.getObservacoes();
            // The class simple name is also stored as typePlan, and the row keeps the exercise
            // object itself for the adapter.
            items.add(new ListViewItem(exercicio, exercicio.getNome(), maquina, campos1, campos2, observacoes, exercicio.getSequencia(), exercicio.getClass().getSimpleName()));
            i++;

            if (exercicio.getImageExercise() == null)
                countImg++;
        }
        // The first call closes the dialog shown in onCreate; on later calls from tab changes that
        // dialog is already closed.
        progressDialog.dismiss();
        // A new adapter replaces the static one on each call, so the list shows only the current
        // plan.
        adapter = new CustomListViewExercisesAdapter(VirtualGymListExercisesActivity.this, items);
        listViewExercises.setAdapter(adapter);
    }

    /**
     * Opens the training notes in a scrolling dialog. The text is taken from the header view
     * rather than from preferences, and each literal backslash-n pair becomes a line break, so
     * stored "a\nb" shows on two lines. Its public void (View) signature is the form an
     * android:onClick layout attribute calls.
     */
    public void showTextDialogNotes(View v) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.text_dialog);
        dialog.setTitle("Observações");

        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        image.setImageResource(R.drawable.icon_notas);

        TextView text = (TextView) dialog.findViewById(R.id.text);
        text.setText(textViewObservacoes.getText().toString().replace("\\n", "\n"));
        text.setTextColor(Color.parseColor("#FFFFFF"));
        text.setMovementMethod(new ScrollingMovementMethod());

        // popup dialog
        dialog.show();
    }

    /*	APLICAO ANDROID - assets (ListViewExercisesActivity)	*/
    public void importarAssets() {
        // Binds every view field. It must run after setContentView and before any method that
        // writes to these views.
        linearLayoutListViewExercises = (LinearLayout) findViewById(R.id.linearLayoutExercisesListView);
        listViewExercises = (ListView) findViewById(R.id.listExercisesListView);

        imageViewFoto = (ImageView) findViewById(R.id.imageViewFoto);
        textViewNumSocio = (TextView) findViewById(R.id.socioTextView);
        textViewNome = (TextView) findViewById(R.id.nomeTextView);
        textViewNome2 = (TextView) findViewById(R.id.nomeTextView2);
        textViewMG_atual = (TextView) findViewById(R.id.MG_atualTextView);
        imageViewMG_atual = (ImageView) findViewById(R.id.iconMG_ImageView);
        codigotv = (TextView) findViewById(R.id.codigoTv);
        codigotv2 = (TextView) findViewById(R.id.codigoTv2);
        textViewObjetivo = (TextView) findViewById(R.id.objetivoTextView);
        textViewMetodoTreino = (TextView) findViewById(R.id.metodoTreinoTextView);
        textViewVelocidadeExecucao = (TextView) findViewById(R.id.modoAplicacaoTextView);
        textViewTrabalhoMuscular = (TextView) findViewById(R.id.tipoTrabalhoMuscularTextView);
        textViewIntensidade = (TextView) findViewById(R.id.intensidadeTextView);
        textViewFrequenciaTreino = (TextView) findViewById(R.id.frequenciaTextView);
        textViewObservacoes = (TextView) findViewById(R.id.observacoesTextView);
        textViewProfessor = (TextView) findViewById(R.id.professorTextView);
        numEsquema = (TextView) findViewById(R.id.numEsquemaTextView);

        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        inicioPlanoTextView = (TextView) findViewById(R.id.inicioPlanoTextView);
        fimPlanoTextView = (TextView) findViewById(R.id.fimPlanoTextView);
        textViewPathologies = (TextView) findViewById(R.id.textViewPathologies);
        bt_print = (Button) findViewById(R.id.bt_print);
        // declarar e configurar as tabs-
        TabHost.TabSpec ts;
        // setup() is required before tabs can be added to a TabHost obtained with findViewById.
        this.mTabHost = (TabHost) findViewById(R.id.tabHost);
        this.mTabHost.setup();
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        // listOfPlans holds plan letters joined by ';', as stored by getTrainingPlansForPrinting,
        // e.g. "A;B;C;". split drops the trailing empty part and gives three entries. A missing
        // value splits into one empty entry, so tab A always appears.
        ArrayList<String> planos = new ArrayList<String>(Arrays.asList(prefs.getString("listOfPlans", "").split(";")));

        ts = mTabHost.newTabSpec("tagA");
        ts.setContent(R.id.tab1);
        ts.setIndicator("PLANO A");
        this.mTabHost.addTab(ts);

        // Tabs are added by count, not by letter: each nested check adds the next letter while the
        // list has more entries. One entry gives A, three give A–C, and six or more give all six
        // tabs. The tags tagA–tagF are the values onTabChanged maps back to letters.
        if (planos.size() != 1) {
            ts = mTabHost.newTabSpec("tagB");
            ts.setContent(R.id.tab2);
            ts.setIndicator("PLANO B");
            this.mTabHost.addTab(ts);

            if (planos.size() != 2) {
                ts = mTabHost.newTabSpec("tagC");
                ts.setContent(R.id.tab3);
                ts.setIndicator("PLANO C");
                this.mTabHost.addTab(ts);

                if (planos.size() != 3) {
                    ts = mTabHost.newTabSpec("tagD");
                    ts.setContent(R.id.tab4);
                    ts.setIndicator("PLANO D");
                    this.mTabHost.addTab(ts);

                    if (planos.size() != 4) {
                        ts = mTabHost.newTabSpec("tagE");
                        ts.setContent(R.id.tab5);
                        ts.setIndicator("PLANO E");
                        this.mTabHost.addTab(ts);

                        if (planos.size() != 5) {
                            ts = mTabHost.newTabSpec("tagF");
                            ts.setContent(R.id.tab6);
                            ts.setIndicator("PLANO F");
                            this.mTabHost.addTab(ts);
                        }
                    }
                }
            }
        }

    }

    // Cálculo de Massa Gorda ---------------------------------------------------------------------------------------------------------------------------------
    public void calcularMG_Actual() {
        // Shows the stored body-fat percentage and picks a coloured icon from sex, age band and
        // value. The values "---" and "null" mean no measurement, so the view shows "---" and the
        // icon stays unchanged. Otherwise "idade" must hold an integer, because it is parsed
        // without a fallback.
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        String massa_gorda = prefs.getString("massa_gorda", "");

        if (!massa_gorda.equalsIgnoreCase("---") && massa_gorda != null && !massa_gorda.equalsIgnoreCase("null")) {
            this.textViewMG_atual.setText(massa_gorda + " %");
            float val_MG_atual = Float.parseFloat(massa_gorda);
            int age = Integer.parseInt(prefs.getString("idade", ""));

            // Sex "M", in either case, uses the male table; any other value, including empty, uses
            // the female table. The age bands are under 26, 26–35, 36–45, 46–55, and 56 or over.
            if (prefs.getString("sexo", "").equalsIgnoreCase("M")) {  // HOMEM
                if (age < 26) {
                    // Thresholds are inclusive upper bounds compared as floats, so fractional
                    // values fall to the next colour. For a man under 26, 16.0 gives green, while
                    // 16.5 is above 16 and gives yellow.
                    if (val_MG_atual <= 10)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue)); // 0-10
                    else if (val_MG_atual <= 16)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green)); //11-16
                    else if (val_MG_atual <= 20)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow)); //17-20
                    else if (val_MG_atual <= 24)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange)); //21-24
                    else
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red)); //24-100
                } else if (age < 36) {
                    // Worked case: a 30-year-old man at 21.5 is above 15 and above 20, and within
                    // 22, so he gets the yellow icon.
                    if (val_MG_atual <= 15)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue)); // 0-15
                    else if (val_MG_atual <= 20)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green)); //16-20
                    else if (val_MG_atual <= 22)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow)); //21-22
                    else if (val_MG_atual <= 24)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange)); //23-24
                    else
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red)); //24-100
                } else if (age < 46) {
                    if (val_MG_atual <= 18)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue)); // 0-18
                    else if (val_MG_atual <= 23)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green)); //19-23
                    else if (val_MG_atual <= 25)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow)); //24-25
                    else if (val_MG_atual <= 29)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange)); //26-29
                    else
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red)); //30-100
                } else if (age < 56) {
                    if (val_MG_atual <= 20)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue)); // 0-20
                    else if (val_MG_atual <= 25)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green)); //21-25
                    else if (val_MG_atual <= 27)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow)); //26-27
                    else if (val_MG_atual <= 30)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange)); //28-30
                    else
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red)); //31-100
                } else {
                    if (val_MG_atual <= 21)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue)); // 0-21
                    else if (val_MG_atual <= 25)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green)); //22-25
                    else if (val_MG_atual <= 27)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow)); //26-27
                    else if (val_MG_atual <= 30)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange)); //28-30
                    else
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red)); //31-100
                }
            } else {  // MULHER
                // The female bands follow the male pattern with higher thresholds. A 40-year-old
                // woman at 30 is above 29 and within 32, so she gets yellow.
                if (age < 26) {
                    if (val_MG_atual <= 19)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue)); // 0-19
                    else if (val_MG_atual <= 25)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green)); //20-25
                    else if (val_MG_atual <= 28)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow)); //26-28
                    else if (val_MG_atual <= 31)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange)); //29-31
                    else
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red)); //32-100
                } else if (age < 36) {
                    if (val_MG_atual <= 20)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue)); // 0-20
                    else if (val_MG_atual <= 25)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green)); //21-25
                    else if (val_MG_atual <= 29)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow)); //26-29
                    else if (val_MG_atual <= 33)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange)); //30-33
                    else
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red)); //34-100
                } else if (age < 46) {
                    if (val_MG_atual <= 23)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue)); // 0-23
                    else if (val_MG_atual <= 29)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green)); //24-29
                    else if (val_MG_atual <= 32)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow)); //30-32
                    else if (val_MG_atual <= 36)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange)); //33-36
                    else
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red)); //37-100
                } else if (age < 56) {
                    if (val_MG_atual <= 25)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue)); // 0-25
                    else if (val_MG_atual <= 31)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green)); //26-31
                    else if (val_MG_atual <= 34)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow)); //32-34
                    else if (val_MG_atual <= 38)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange)); //35-38
                    else
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red)); //39-100
                } else {
                    // From age 56 on, anything above 38 is red; for example, 40 gives red.
                    if (val_MG_atual <= 26)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue)); // 0-26
                    else if (val_MG_atual <= 32)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green)); //27-32
                    else if (val_MG_atual <= 35)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow)); //33-35
                    else if (val_MG_atual <= 38)
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange)); //36-38
                    else
                        imageViewMG_atual.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red)); //39-100
                }
            }
        } else
            textViewMG_atual.setText("---");
    }
    // -------------------------------------------------------------------------------------------------------------------------------------------------------------------

    private void getImageOfUser() {
        // Loads the member photo on a new thread so the network read stays off the UI thread. The
        // Handler is created here, on the calling thread, and its post runs the view update back
        // on that thread.
        final Handler h = new Handler();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The photo address is a fixed image path followed by the member number and
                    // ".jpg".
                    String imageUrl = "https://cdn.exemplo.example/images/GinasioExemplo/users/" + numSocio + ".jpg";
                    URL url = new URL(imageUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // Any I/O failure is only logged. imgBitmapUser then keeps its earlier value,
                    // which is null on the first load.
                    InputStream is = connection.getInputStream();
                    imgBitmapUser = BitmapFactory.decodeStream(is);
                    is.close();
                    connection.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                h.post(new Runnable() {
                    public void run() {
                        // This gets executed on the UI thread so it can safely
                        // modify Views
                        try {
                            // getRoundedShape dereferences the bitmap, so a null imgBitmapUser,
                            // from a failed download or data BitmapFactory could not decode,
                            // throws here. The catch then shows the bundled userphoto drawable
                            // with a transparent background in place of the profile frame.
                            imageViewFoto.setImageBitmap(getRoundedShape(imgBitmapUser));
                            imageViewFoto.setBackgroundResource(R.drawable.shape_profile);
                        } catch (Exception e) {
                            imageViewFoto.setImageBitmap(
                                    getRoundedShape(
                                            BitmapFactory.decodeResource(
                                                    getBaseContext().getResources(),
                                                    R.drawable.userphoto)
                                    )
                            );
                            imageViewFoto.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                });

            }
        });
        t.start();
    }

    /**
     * Scales the bitmap to 100 px wide while keeping its aspect ratio, and clips it to a centred
     * circle. A 400×300 source gives a ratio of 1.33, a 100×75 target, and a circle of radius 37.5
     * centred at (49.5, 37). The whole source is drawn into the target rectangle, so the corners
     * outside the circle stay transparent in the ARGB_8888 bitmap.
     */
    public Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
        int targetWidth = scaleBitmapImage.getWidth();
        int targetHeight = scaleBitmapImage.getHeight();
        int maxSize = 100;

        float bitmapRatio = (float) targetWidth / (float) targetHeight;
        if (bitmapRatio > 0) {
            targetWidth = maxSize;
            targetHeight = (int) (targetWidth / bitmapRatio);
        } else {
            targetHeight = maxSize;
            targetWidth = (int) (targetHeight * bitmapRatio);
        }

        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();
        path.addCircle(((float) targetWidth - 1) / 2, ((float) targetHeight - 1) / 2, (Math.min(((float) targetWidth), ((float) targetHeight)) / 2), Path.Direction.CCW);

        canvas.clipPath(path);
        Bitmap sourceBitmap = scaleBitmapImage;
        canvas.drawBitmap(sourceBitmap,
                new Rect(0, 0, sourceBitmap.getWidth(),
                        sourceBitmap.getHeight()),
                new Rect(0, 0, targetWidth,
                        targetHeight), null);
        return targetBitmap;
    }

	/*	APLICAO ANDROID - FIM assets (ListViewExercisesActivity)	*/

    //Métodos para lógica de impressão

    public void printTrainingPlanClicked(View v) {
        // The logout timer is stopped for the whole print flow so it cannot fire while the dialogs
        // or the printer are busy. showInsertDialog's button and the Bluetooth retry path restart
        // it.
        stopDisconnectTimer();
        this.progressDialog = ProgressDialog.show(this, "", "A carregar a lista de planos de treino.\n\nPor favor aguarde...");

        // The progress dialog stays up until the server answers; each callback dismisses it.
        getTrainingPlansForPrinting();
    }

    public void getTrainingPlansForPrinting() {
        // Asks the server which plan letters the member has. The access token is copied into
        // RestClient.currentToken before the request, with the literal "accessToken" used when
        // none is stored.
        RequestParams params = new RequestParams();
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        params.put("method", "getNumberTrainingPlansForPrinting");
        params.put("numSocio", this.numSocio);
        params.put("gymName", prefs.getString("gymName", ""));
        RestClient.currentToken = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("api.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    progressDialog.dismiss();
                    JSONObject json_Data = new JSONObject(stringResponse);
                    // A success value of 0 ends the flow without a message: the dialog is already
                    // dismissed and no menu opens.
                    int success = Integer.parseInt(json_Data.getString("successGetNumberTrainingPlansForPrinting"));
                    if (success != 0) {

                        // id_planoTreino is kept in the field for
                        // preencherExerciciosPlanoTreinoForPrintingSocket, while
                        // finalizeTrainingPlanRequest reads the same key from preferences.
                        id_planoTreino = json_Data.getString("id_planoTreino");
                        JSONArray json_planData = new JSONObject(stringResponse).getJSONArray("getNumberTrainingPlansForPrinting");
                        List<String> listItems = new ArrayList<String>();

                        // Each entry adds a menu label and its letter to planos. Entries A and B
                        // give the labels "PLANO A" and "PLANO B" and the string "A;B;".
                        planos = new StringBuilder();

                        for (int i = 0; i < json_planData.length(); i++) {
                            JSONObject json_numPlanosTreino = json_planData.getJSONObject(i);
                            listItems.add("PLANO " + json_numPlanosTreino.getString("plano"));
                            planos.append(json_numPlanosTreino.getString("plano"));
                            planos.append(";");
                        }

                        // Overwrites listOfPlans so that socketPrint's "ALL" mode and the next tab
                        // count in importarAssets use the server's list. commit() writes
                        // synchronously before the menu appears.
                        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editorPrefs = prefs.edit();
                        editorPrefs.putString("listOfPlans", planos.toString());
                        editorPrefs.commit();

                        if (listItems.size() > 1)
                            listItems.add("TODOS OS PLANOS");
                        listItems.add("Cancelar");

                        showOptionsMenu(listItems);
                    }
                } catch (JSONException e) {
                    // A malformed body or a missing key ends up here: the dialog is dismissed
                    // again and a retry toast is shown.
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(getBaseContext(), "Falhou o carregamento do plano de treino.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
                }

            }

            // Network or HTTP errors end the flow with a toast.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                progressDialog.dismiss();
                Toast.makeText(getBaseContext(), "Falhou a comunicação com o servidor.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
            }
        });
    }

    // Function to display a menu with options for printing the workout plan
    private void showOptionsMenu(List<String> listItems) {
        final CharSequence[] options = listItems.toArray(new CharSequence[listItems.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um Plano de Treino para Imprimir");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("PLANO A")) {
                    loadTrainingPlanForPrinting("A");
                    todosPlanos = false;
                    plano = 'A';
                } else if (options[item].equals("PLANO B")) {
                    loadTrainingPlanForPrinting("B");
                    todosPlanos = false;
                    plano = 'B';
                } else if (options[item].equals("PLANO C")) {
                    loadTrainingPlanForPrinting("C");
                    todosPlanos = false;
                    plano = 'C';
                } else if (options[item].equals("PLANO D")) {
                    loadTrainingPlanForPrinting("D");
                    todosPlanos = false;
                    plano = 'D';
                } else if (options[item].equals("PLANO E")) {
                    loadTrainingPlanForPrinting("E");
                    todosPlanos = false;
                    plano = 'E';
                } else if (options[item].equals("PLANO F")) {
                    loadTrainingPlanForPrinting("F");
                    todosPlanos = false;
                    plano = 'F';
                } else if (options[item].equals("TODOS OS PLANOS")) {
                    loadTrainingPlanForPrinting("ALL");
                    todosPlanos = true;
                } else if (options[item].equals("Cancelar")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * The parameter plano is a code, 'A'–'F' or "ALL", and hides the char field of the same name.
     * The shared store is cleared only when it holds exercises; the field is then refreshed from
     * getSingletonInstance before the fetch fills the store for printing.
     */
    public void loadTrainingPlanForPrinting(String plano) {

        this.progressDialog = ProgressDialog.show(this, "", "A carregar para imprimir o plano de treino desejado.\n\nPor favor aguarde...");

        if (planoTreino.receberTamanho() > 0)
            planoTreino.removeSingletonInstance();

        planoTreino = ListaPlanoTreino.getSingletonInstance();

        preencherExerciciosPlanoTreinoForPrintingSocket(plano);

    }

    //APLICAÇÃO ANDROID - (tablet)
    public void preencherExerciciosPlanoTreinoForPrintingSocket(final String plano) {
        // Fetches the personal data, the plan header and the exercises for the chosen code from
        // pdf.php in one response. It rebuilds the shared store from the exercise array, then
        // hands the two header arrays to socketPrint.
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("method", "getTrainingPlanMobileForPrinting");
        params.put("id_planoTreino", this.id_planoTreino);
        params.put("numSocio", numSocio);
        params.put("plano", plano);
        params.put("gymName", prefs.getString("gymName", ""));
        RestClient.currentToken = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("/pdf.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONArray json_personalData = new JSONObject(stringResponse).getJSONArray("getPersonalDataForPrinting");
                    JSONArray json_trainingData = new JSONObject(stringResponse).getJSONArray("getDataTrainingPlanMobileForPrinting");
                    JSONArray json_planData = new JSONObject(stringResponse).getJSONArray("getTrainingPlanMobileForPrinting");
                    for (int i = 0; i < json_planData.length(); i++) {
                        JSONObject json_plano = json_planData.getJSONObject(i);

                        // typePlan picks the class: 1 TreinoFuncional, 2 CardioFitness, 3
                        // Musculacao, 4 Alongamentos; any other number adds nothing. Each
                        // exercise's plan letter is the first character of its "plano" value.
                        switch (Integer.parseInt(json_plano.getString("typePlan"))) {
                            case 1:
                                planoTreino.insereExercicio(new TreinoFuncional(json_plano.getString("plano").charAt(0),
                                        json_plano.getString("nome"), json_plano.getString("sequencia"), json_plano.getString("series"), json_plano.getString("carga"),
                                        json_plano.getString("repeticoes"), json_plano.getString("intervalo"), "", json_plano.getString("especificacao"),
                                        json_plano.getString("id"), json_plano.getString("descricao"), json_plano.getString("tempo"), json_plano.getString("observacoes")));
                                break;
                            case 2:
                                planoTreino.insereExercicio(new CardioFitness(json_plano.getString("plano").charAt(0),
                                        json_plano.getString("nome"), json_plano.getString("sequencia"), json_plano.getString("tempo"), json_plano.getString("velocidade"),
                                        json_plano.getString("inclinacaoNivel"), json_plano.getString("FCT"), "", json_plano.getString("especificacao"),
                                        json_plano.getString("id"), json_plano.getString("observacoes")));
                                break;
                            case 3:
                                planoTreino.insereExercicio(new Musculacao(json_plano.getString("plano").charAt(0),
                                        json_plano.getString("nome"), json_plano.getString("sequencia"), json_plano.getString("series"), json_plano.getString("carga"),
                                        json_plano.getString("repeticoes"), json_plano.getString("intervalo"), "", json_plano.getString("especificacao"),
                                        json_plano.getString("id"), json_plano.getString("descricao"), json_plano.getString("id_along"),
                                        json_plano.getString("numeroMaq"), json_plano.getString("observacoes")));
                                break;
                            case 4:
                                planoTreino.insereExercicio(new Alongamentos(json_plano.getString("plano").charAt(0),
                                        json_plano.getString("nome"), json_plano.getString("sequencia"), json_plano.getString("series"),
                                        json_plano.getString("tempo"), "", json_plano.getString("especificacao"),
                                        json_plano.getString("id"), json_plano.getString("descricao"), json_plano.getString("observacoes")));
                                break;
                        }
                    }
                    // socketPrint receives the code from this call, not from the field, so "ALL"
                    // reaches it unchanged.
                    socketPrint socket = new socketPrint(plano, json_personalData, json_trainingData);
                    socket.execute();

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Bad data closes the print progress dialog opened in
                    // loadTrainingPlanForPrinting.
                    progressDialog.dismiss();
                    Toast.makeText(getBaseContext(), "Falhou o carregamento do plano de treino.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                progressDialog.dismiss();
                Toast.makeText(getBaseContext(), "Falhou a comunicação com o servidor.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
            }
        });
    }

    //Função chamada quando o cliente introduz o socio para imprimir
    public void showInsertDialog(final String plano) {
        // Shows a dialog whose button restarts the logout timer, shows its spinner and runs
        // printerTest for the given plan code; printerTest closes this dialog before it connects.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View vi = inflater.inflate(R.layout.insert_num_socio_dialog, null, false);
        final TextView view1 = (TextView) vi.findViewById(R.id.aulaInfo);
        final ProgressBar pgbar = (ProgressBar) vi.findViewById(R.id.progressBar1);
        final EditText text = (EditText) vi.findViewById(R.id.editTextCode);
        Button checkBoxCode = (Button) vi.findViewById(R.id.checkBoxCode);
        builder.setView(vi);
        final AlertDialog alertDialog = builder.create();

        checkBoxCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetDisconnectTimer();
                pgbar.setVisibility(View.VISIBLE);
                printerTest imp = new printerTest(plano, alertDialog);
                imp.execute();
            }
        });

        alertDialog.show();
    }

    /**
     * With a WebView, the page goes to the system PrintManager with default attributes under the
     * job name plano_socio_<member>.pdf. Without one, it opens CloudPrintDialog on the PDF saved
     * under dest_folder; if that activity cannot start, a toast is shown instead.
     */
    public void createWebPrintJob(WebView webView) {

        if (webView != null) {
            // Get a PrintManager instance
            PrintManager printManager = (PrintManager) this
                    .getSystemService(Context.PRINT_SERVICE);

            // Get a print adapter instance
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

            // Create a print job with name and adapter instance
            PrintAttributes.Builder mBuilder = new PrintAttributes.Builder();
            String jobName = filename + numSocio + ".pdf";
            printManager.print(jobName, printAdapter,
                    mBuilder.build());
        } else {
            //Se não existir wedbview utilizar os seguintes passos
            Intent printIntent = new Intent(this, CloudPrintDialog.class);
            // The member number comes from the header view, which fillGeneralTrainingData filled
            // from numSocio, so both branches refer to the same file name.
            File pdfDocument = new File(
                    Environment.getExternalStorageDirectory() + this.dest_folder + this.filename + textViewNumSocio.getText().toString() + ".pdf");

            Uri path = Uri.fromFile(pdfDocument);

            printIntent.setDataAndType(path, "application/pdf");
            printIntent.putExtra("title", filename + textViewNumSocio.getText().toString() + ".pdf");
            try {
                startActivity(printIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Lamentamos mas nãs possui a app Google Cloud Print instalada.", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void printPDF() {
        // Always takes the file branch and prints the PDF saved by DownloadFile.
        createWebPrintJob(null);
    }

    /**
     * Deletes each entry directly inside dest_folder. The folder must exist, since File.list()
     * returns null when it does not. File.delete() does not recurse, so a subfolder is removed
     * only when it is empty.
     */
    public void deleteAllFilesOfTrainingPlansDirectory() {

        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        File folder = new File(extStorageDirectory, this.dest_folder);
        String[] myFiles = folder.list();

        for (int i = 0; i < myFiles.length; i++) {
            File myFile = new File(folder, myFiles[i]);
            myFile.delete();
        }
    }

    /**
     * Tells the server the member has finished the plan. It posts JSON holding id_planoTreino from
     * preferences and the current plano letter, and puts the member number in the query string.
     * The reply is parsed only to read the success flag, and only malformed JSON dismisses the
     * progress dialog.
     */
    public void finalizeTrainingPlanRequest() {
        StringEntity entity = null;

        JSONObject jsonParams = new JSONObject();

        try {
            jsonParams.put("id_planoTreino", this.getBaseContext().getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString("id_planoTreino", ""));
            jsonParams.put("plano", plano + "");
            entity = new StringEntity(jsonParams.toString(), "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }

        RestClient.currentToken = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(this.getBaseContext(), Constants.BASE_URL, "api.php?method=finishTrainingPlanOfClient&fk_numSocio=" + numSocio, entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json_Data = new JSONObject(stringResponse);
                    Integer.parseInt(json_Data.getString("successFinishTrainingPlanOfClient"));
                } catch (JSONException e) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }
        });
    }

    /**
     * Checks the printer connection before printing. It closes the member-number dialog and any
     * progress dialog, opens the socket of the shared ClientPrinter context off the UI thread, and
     * on success calls loadTrainingPlanForPrinting with its plan code; a failure only shows a
     * toast.
     */
    private class printerTest extends AsyncTask<Void, Void, Void> {
        String plano;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs those two steps in
         * that order.
         */
        boolean connect;
        AlertDialog ad;

        public printerTest(String planoString, AlertDialog alertDialog) {
            super();
            this.plano = planoString;
            this.ad = alertDialog;
            this.connect = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.ad != null)
                ad.dismiss();
            if (progressDialog != null)
                progressDialog.dismiss();

        }

        @Override
        protected Void doInBackground(Void... params) {

            StrategyPrinterContext strategyContext = ClientPrinter.getSingletonInstance().getContext();
            connect = strategyContext.openSocket();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!connect)
                Toast.makeText(getBaseContext(), "Erro na ligação à impressora.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
            else {
                Toast.makeText(getBaseContext(), "Sucesso na ligação com impressora.", Toast.LENGTH_LONG).show();
                loadTrainingPlanForPrinting(this.plano);
            }
        }

    }

    /**
     * Prints the loaded plan on the receipt printer. The constructor runs on the UI thread, copies
     * the header values and selects the printer strategy; doInBackground writes the ticket;
     * onPostExecute either logs out or handles a failure with up to two Bluetooth resets.
     */
    private class socketPrint extends AsyncTask<Void, Void, Void> {

        String plano;
        boolean connect;
        /**
         * Set when the socket cannot open or any print call throws; it alone decides which branch
         * onPostExecute takes.
         */
        boolean erro = false;
        String numEsquema, objectivo, inicioefim, nome;


        public socketPrint(String plano, JSONArray personalData, JSONArray trainingData) {
            this.plano = plano;

            try {
                this.connect = false;

                // Only the first object of each array is read. A missing key throws JSONException,
                // which is only logged, leaves the later fields null so they print as "null", and
                // skips the strategy selection below.
                this.numEsquema = personalData.getJSONObject(0).getString("numEsquema");
                this.objectivo = trainingData.getJSONObject(0).getString("Objectivo");
                this.inicioefim = trainingData.getJSONObject(0).getString("inicio") + " / " + trainingData.getJSONObject(0).getString("fim");
                this.nome = personalData.getJSONObject(0).getString("nome");
                SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                // With showName "Sim", the locally stored name replaces the one from the server.
                if (prefs.getString("showName", "Não").equals("Sim"))
                    this.nome = prefs.getString("nome", "");

                StrategyPrinterContext contexts = ClientPrinter.getSingletonInstance().getContext();
                // The strategy is built from printer_mod (default -1) and printer_ip (default
                // empty); doInBackground then uses the same singleton context.
                contexts.setStrategy(ClientPrinter.getSingletonInstance().generatePrinterSocket(prefs.getInt("printer_mod", -1), VirtualGymListExercisesActivity.this, prefs.getString("printer_ip", "")));


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            StrategyPrinterContext strategyContext = ClientPrinter.getSingletonInstance().getContext();
            try {
                // A false return or an exception on open ends the task with erro set and nothing
                // printed.
                this.connect = strategyContext.openSocket();
                if (connect != true) {
                    this.erro = true;
                    return null;
                }
            } catch (Exception ex) {
                this.erro = true;
                return null;
            }


            SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
            try {
                // tipoImpresora defaults to "80mm", and only the exact value "76mm" selects the
                // narrower layout, which indents lines by four spaces. The two headers differ:
                // 76mm prints the member number only when showName is "Sim", while 80mm always
                // prints it and prints the name only when showName is "Sim".
                if (prefs.getString("tipoImpresora", "80mm").equals("76mm")) {
                    strategyContext.printString("    Esquema n: ", "left", "bold");
                    strategyContext.printString("    " + this.numEsquema + "\n", "left", "");
                    if (prefs.getString("showName", "Não").equals("Sim")) {
                        strategyContext.printString("    Socio N: ", "left", "bold");
                        strategyContext.printString("    " + numSocio + "\n", "left", "");
                    }
                    strategyContext.printString("    Nome: ", "left", "bold");
                    strategyContext.printString("    " + this.nome + "\n", "left", "");
                    strategyContext.printString("    Objetivo: ", "left", "bold");
                    strategyContext.printString("    " + this.objectivo + "\n", "left", "");
                    strategyContext.printString("    Início/Fim do plano: ", "left", "bold");
                    strategyContext.printString("    " + this.inicioefim + "\n", "left", "");
                } else {
                    strategyContext.printString("Esquema n: ", "left", "bold");
                    strategyContext.printString(this.numEsquema + "\n", "left", "");
                    strategyContext.printString("Socio N: ", "left", "bold");
                    strategyContext.printString(numSocio + "\n", "left", "");
                    if (prefs.getString("showName", "Não").equals("Sim")) {
                        strategyContext.printString("Nome: ", "left", "bold");
                        strategyContext.printString(this.nome + "\n", "left", "");
                    }
                    strategyContext.printString("Objetivo: ", "left", "bold");
                    strategyContext.printString(this.objectivo + "\n", "left", "");
                    strategyContext.printString("Início/Fim do plano: ", "left", "bold");
                    strategyContext.printString(this.inicioefim + "\n", "left", "");
                }

                ArrayList<String> planos;

                // "ALL" prints each letter stored in listOfPlans, so "A;B;" prints plan A and then
                // plan B; any other code prints only itself.
                if (plano.equals("ALL")) {
                    planos = new ArrayList<String>(Arrays.asList(prefs.getString("listOfPlans", "").split(";")));

                } else {
                    planos = new ArrayList<String>();
                    planos.add(this.plano);
                }
                char plano_aux = '0';
                for (int j = 0; j < planos.size(); j++) {

                    // Each plan starts with a centred heading followed by its exercises from
                    // receberListaExerciciosSemAlongamentos; the class check below also skips any
                    // Alongamentos entry.
                    strategyContext.printString("\nPLANO " + planos.get(j) + "\n", "center", "largenotbold2");
                    ArrayList<SubPlanoTreino> listExercises = planoTreino.receberListaExerciciosSemAlongamentos(planos.get(j).charAt(0));
                    int i = 1;
                    for (SubPlanoTreino exercicio : listExercises) {
                        if (!exercicio.getClass().getSimpleName().equalsIgnoreCase("Alongamentos")) {
                            if (plano_aux != exercicio.getPlano()) {
                                plano_aux = exercicio.getPlano();
                                i = 1;
                            }
                            i++;
                            //TREINOFUNCIONAL
                            if (exercicio.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")) {
                                TreinoFuncional exe = (TreinoFuncional) exercicio;
                                if (prefs.getString("tipoImpresora", "80mm").equals("76mm")) {
                                    strategyContext.printString("    " + exe.getNome() + "\n", "center", "fatnormal");
                                    // %-27s left-aligns the first field and pads it with spaces to
                                    // 27 characters so the second field lines up: "Séries: 3" (9
                                    // characters) gets 18 spaces before " Carga: …". In the 76mm
                                    // layout the four-space indent sits both inside the format and
                                    // in front of it, giving eight leading spaces.
                                    String series = String.format("    %-27s", "Séries: " + exe.getSeries());
                                    strategyContext.printString("    " + series + " Carga: " + exe.getCarga() + "\n", "left", "small");
                                    String intervalo = String.format("    %-27s", "Intervalo: " + exe.getIntervalo());
                                    strategyContext.printString("    " + intervalo + " Repetiçoes: " + exe.getRepeticoes() + "\n", "left", "small");
                                    String tempo = String.format("    %-27s", "Tempo: " + exe.getTempo());
                                    strategyContext.printString("    " + tempo + "\n", "left", "small");
                                } else {
                                    strategyContext.printString(exe.getNome() + "\n", "center", "fatnormal");
                                    String series = String.format("%-27s", "Séries: " + exe.getSeries());
                                    strategyContext.printString(series + " Carga: " + exe.getCarga() + "\n", "left", "small");
                                    String intervalo = String.format("%-27s", "Intervalo: " + exe.getIntervalo());
                                    strategyContext.printString(intervalo + " Repetiçoes: " + exe.getRepeticoes() + "\n", "left", "small");
                                    String tempo = String.format("%-27s", "Tempo: " + exe.getTempo());
                                    strategyContext.printString(tempo + "\n", "left", "small");

                                }
                            }

                            if (exercicio.getClass().getSimpleName().equalsIgnoreCase("CardioFitness")) {
                                CardioFitness exe = (CardioFitness) exercicio;
                                if (prefs.getString("tipoImpresora", "80mm").equals("76mm")) {
                                    strategyContext.printString("    " + exe.getNome() + "\n", "center", "fatnormal");
                                    String velocidade = String.format("    %-27s", "Velocidade: " + exe.getVelocidade());
                                    strategyContext.printString("    " + velocidade + " Tempo: " + exe.getTempo() + "\n", "left", "small");
                                    String inclinacao = String.format("    %-27s", "Inclinação: " + exe.getInclinacaoNivel());
                                    strategyContext.printString("    " + inclinacao + " F.C: " + exe.getFCT() + "\n", "left", "small");
                                } else {
                                    strategyContext.printString(exe.getNome() + "\n", "center", "fatnormal");
                                    String velocidade = String.format("%-27s", "Velocidade: " + exe.getVelocidade());
                                    strategyContext.printString(velocidade + " Tempo: " + exe.getTempo() + "\n", "left", "small");
                                    String inclinacao = String.format("%-27s", "Inclinação: " + exe.getInclinacaoNivel());
                                    strategyContext.printString(inclinacao + " F.C: " + exe.getFCT() + "\n", "left", "small");

                                }
                            }

                            if (exercicio.getClass().getSimpleName().equalsIgnoreCase("Musculacao")) {
                                Musculacao exe = (Musculacao) exercicio;
                                if (prefs.getString("tipoImpresora", "80mm").equals("76mm")) {
                                    strategyContext.printString("    " + exe.getNome() + "\n", "center", "fatnormal");
                                    // Uses the same rule as the screen list: a machine number of
                                    // "0" prints no machine line.
                                    if (!exe.getNumeroMaquina().equals("0"))
                                        strategyContext.printString("    Máquina N: " + exe.getNumeroMaquina() + "\n", "left", "small");
                                    String series = String.format("    %-27s", "Séries: " + exe.getSeries());
                                    strategyContext.printString("    " + series + " Carga: " + exe.getCarga() + "\n", "left", "small");
                                    String intervalo = String.format("    %-27s", "Intervalo: " + exe.getIntervalo());
                                    strategyContext.printString("    " + intervalo + " Repetiçoes: " + exe.getRepeticoes() + "\n", "left", "small");
                                } else {
                                    strategyContext.printString(exe.getNome() + "\n", "center", "fatnormal");
                                    if (!exe.getNumeroMaquina().equals("0"))
                                        strategyContext.printString("Máquina N: " + exe.getNumeroMaquina() + "\n", "left", "small");
                                    String series = String.format("%-27s", "Séries: " + exe.getSeries());
                                    strategyContext.printString(series + " Carga: " + exe.getCarga() + "\n", "left", "small");
                                    String intervalo = String.format("%-27s", "Intervalo: " + exe.getIntervalo());
                                    strategyContext.printString(intervalo + " Repetiçoes: " + exe.getRepeticoes() + "\n", "left", "small");

                                }
                            }
                            // Notes print whenever they are non-empty, including a lone "-", which
                            // the screen list hides; otherwise an empty line separates the
                            // exercises.
                            if (prefs.getString("tipoImpresora", "80mm").equals("76mm")) {
                                if (!exercicio.getObservacoes().isEmpty())
                                    strategyContext.printString("    Observações: " + exercicio.getObservacoes() + "\n\n", "left", "small");
                                else
                                    strategyContext.printString("\n", "left", "small");
                            } else {
                                if (!exercicio.getObservacoes().isEmpty())
                                    strategyContext.printString("Observações: " + exercicio.getObservacoes() + "\n\n", "left", "small");
                                else
                                    strategyContext.printString("\n", "left", "small");
                            }
                        }
                    }
                }
                // After all plans come a closing reminder line and a paper cut, and then the
                // socket is closed. On an exception the catch closes the socket only when a
                // strategy is set.
                strategyContext.printString("\n    No final do treino deve realizar os alongamentos dos grupos musculares que treinou.\n", "center", "");
                strategyContext.cut();

                strategyContext.closeSocket();

            } catch (Exception e) {
                e.printStackTrace();
                this.erro = true;
                if (strategyContext.getStrategy() != null) strategyContext.closeSocket();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // use_printer defaults to false here but true in onCreate. While it is on and
            // condicaoParagem is 0 or 1, a failure restarts the logout timer, counts the attempt
            // and, in Bluetooth mode (the default) with the adapter on, turns Bluetooth off and
            // back on after about 2 s; the user then starts the print again. The third failure in
            // a row, or any failure with printing off, shows an error and opens the login screen.
            if (this.erro == true) {
                SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                boolean use_printer = prefs.getBoolean("use_printer", false);
                if ((use_printer == true) && (condicaoParagem <= 1)) {
                    resetDisconnectTimer();
                    condicaoParagem++;
                    progressDialog.dismiss();
                    String modoConexao = prefs.getString("ModoConexao", "Bluetooth");
                    if (modoConexao.equals("Bluetooth")) {
                        final BluetoothAdapter bluetoothadapter = BluetoothAdapter.getDefaultAdapter();
                        if (bluetoothadapter.isEnabled()) {
                            bluetoothadapter.disable();
                            // CountDownTimer(2000, 1000) calls onFinish about 2 s after start;
                            // only onFinish acts, by turning the adapter back on.
                            new CountDownTimer(2000, 1000) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    bluetoothadapter.enable();
                                    new CountDownTimer(5000, 1000) {
                                        public void onTick(long millisUntilFinished) {
                                        }

                                        public void onFinish() {
                                        }
                                    }.start();
                                }
                            }.start();
                        }
                    }
                } else {
                    Toast.makeText(getBaseContext(), "Erro ao imprimir o plano de treino.\nPor favor tente novamente", Toast.LENGTH_LONG).show();
                    Intent loginScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
                    loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle = new Bundle();
                    bundle.putString("MACADRESS", "sim");
                    loginScreen.putExtras(bundle);
                    startActivity(loginScreen);
                    progressDialog.dismiss();
                }
            } else {
                // On success the failure count is reset and the finished plan is reported unless
                // all plans were printed. The usual logout rule then applies, and the activity
                // finishes.
                progressDialog.dismiss();
                condicaoParagem = 0;
                Toast.makeText(getBaseContext(), "Sucesso na ligação com impressora.", Toast.LENGTH_LONG).show();
                if (todosPlanos == false)
                    finalizeTrainingPlanRequest();
                SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                String tipoLogOut = prefs.getString("logOutMode", "Área seleccionada");
                Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);

                if (tipoLogOut.equals("Área seleccionada") || ModusOperandi == 0) {
                    Intent loginScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
                    loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle = new Bundle();
                    bundle.putString("MACADRESS", "sim");
                    loginScreen.putExtras(bundle);
                    startActivity(loginScreen);
                }
                finish();
            }
        }
    }

    /**
     * Downloads a file into dest_folder, where strings[0] is the address and strings[1] the file
     * name. mkdir creates only the last folder level and returns false when the folder exists; a
     * createNewFile failure is only logged before FileDownloader writes the file. Afterwards
     * printPDF opens plano_socio_<member>.pdf, so the name passed must follow that pattern for the
     * downloaded file to be the one printed.
     */
    private class DownloadFile extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {

            String fileUrl = strings[0];
            String fileName = strings[1];
            String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
            File folder = new File(extStorageDirectory, dest_folder);
            folder.mkdir();
            File pdfFile = new File(folder, fileName);

            try {
                pdfFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            FileDownloader.downloadFile(fileUrl, pdfFile);
            return null;
        }


        @Override
        protected void onProgressUpdate(Void... progress) {
            Log.i("Tag", "a");
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            Toast.makeText(VirtualGymListExercisesActivity.this, "Terminou com sucesso o carregamento do teu plano de treino em pdf.", Toast.LENGTH_LONG).show();
            printPDF();
        }
    }

    /**
     * Row model handed to CustomListViewExercisesAdapter. It holds the exercise itself, its name
     * as title, the machine line, the two column texts, the notes line, the sequence and the class
     * simple name; the constructor leaves image unset.
     */
    public class ListViewItem {

        public SubPlanoTreino subPlanoTreino;
        public String title, maquina, camposLeft, camposRight, observacoes;
        public String sequence, typePlan;
        public Bitmap image;

        public ListViewItem(SubPlanoTreino subPlanoTreino, String title, String maquina, String camposLeft, String camposRight, String observacoes, String sequence, String typePlan) {
            super();
            this.subPlanoTreino = subPlanoTreino;
            this.title = title;
            this.maquina = maquina;
            this.camposLeft = camposLeft;
            this.camposRight = camposRight;
            this.observacoes = observacoes;
            this.sequence = sequence;
            this.typePlan = typePlan;
        }
    }

}
