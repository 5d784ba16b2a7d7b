/*
 * Shows today's group classes as a grid of tappable tiles and opens the class screen for the
 * tapped one. onCreate reads the login extras and starts one of two POSTs to the
 * loginGenericReservation method. The success callback checks the status fields and then either
 * shows a dialog (error, closed day or member status) or fills listClasses, caches it in the
 * shared preferences file, starts image loading and calls configureGridLayout. Back, the
 * back-to-login handler, dialog OK, network failure and the inactivity timeout all return to login
 * when logOutMode is its default or ModusOperandi is 1, then finish.
 */
package com.peltelin.AcademiaDoPro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.AcademiaDoPro.lazyImages.ImageLoaderImageGroupClass;
import com.peltelin.AcademiaDoPro.library.ClassItem;
import com.peltelin.AcademiaDoPro.library.Constants;
import com.peltelin.AcademiaDoPro.library.LayoutUtilities;
import com.peltelin.AcademiaDoPro.library.ListaPlanoTreino;
import com.peltelin.AcademiaDoPro.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The network callbacks and the UI handlers all read and write the same fields: listClasses,
 * arrayHolidays, progressDialog, relativeChooseClass and the preferences file. The tile timers run
 * on their own threads and hand their view work to runOnUiThread before touching any view. The
 * repeated logout rule reads logOutMode with the default "Área seleccionada", so a missing
 * preference counts as the default. It then starts the login activity with FLAG_ACTIVITY_CLEAR_TOP
 * and the MACADRESS extra set to "sim".
 */
public class OnVirtualGymChooseClasses extends Activity {
    /**
     * Root of the class grid. onCreate hides it, each response makes it visible before parsing,
     * and most error dialogs hide it again. A successful load leaves it shown with its tiles.
     */
    private RelativeLayout relativeChooseClass;
    /**
     * Set by each request method just before its POST and dismissed in both of that request's
     * callbacks. onDestroy also dismisses it, which covers the case where getClassesForToday
     * finishes early for lack of credentials while the dialog is still up.
     */
    private ProgressDialog progressDialog;
    private Handler mHandler = new Handler();
    private EditText editTextNumSocio;
    private Button buttonLogin;
    private String numSocio;
    /**
     * Member name taken from the "nome" field of the latest response. Because it is static it
     * outlives this activity, so onCreate clears it before each load and one member's name isn't
     * left over for the next.
     */
    public static String nome = "";
    /**
     * Shows "name - number", or the number alone, from the response. onCreate blanks it, so it
     * stays empty until a response supplies one of these.
     */
    private TextView txtNSocio;
    private ProgressBar progressBar;

    int item;
    TextView text[];

    /**
     * Classes shown as tiles, in the order the server sent them. Each successful load replaces it
     * with a new list before configureGridLayout reads it. A tile's click handler and image timer
     * keep their own ClassItem rather than looking it up in the list.
     */
    ArrayList<ClassItem> listClasses;
    StringBuilder planos;
    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();

    private String errorTitle;
    private String errorMsg;

    private int countHttpResponses = 0;

    /**
     * Holidays from the latest response. Each request method swaps in a fresh list before posting,
     * the success callback fills it, and tile clicks search it for today's date to pass special
     * opening hours on to the class screen.
     */
    private ArrayList<HolidaysItem> arrayHolidays = new ArrayList<OnVirtualGymChooseClasses.HolidaysItem>();

    /**
     * Matches connectivity-change broadcasts, the action whose EXTRA_NO_CONNECTIVITY flag
     * ConnectionDetector reads.
     */
    protected final IntentFilter mIntentFilter = new IntentFilter(
            ConnectivityManager.CONNECTIVITY_ACTION);

    //Lazy Images
    public ImageLoaderImageGroupClass imageLoaderGroupClasses;
    // The tiles' image timers, cancelled with the screen.
    private ArrayList<Timer> tileTimers = new ArrayList<Timer>();

    //timeout settings
    public long DISCONNECT_TIMEOUT = 15000;
    /**
     * Login extras copied from the launching intent in onCreate. getClassesForToday sends at most
     * one identity: username and password when both are non-null, else tagRFID, else numSocioNew.
     * Both request methods put macAddress into the request, and Android's JSONObject.put drops the
     * key when the value is null.
     */
    String username = null,password = null,numSocioNew = null,tagRFID = null,macAddress = null;

    // Handler and runnable that trigger timeout
    private Handler disconnectHandler = new Handler(){
        // Ignores messages. The handler only serves to post disconnectCallback with a delay and to
        // remove it, and that runs the callback on the main thread.
        public void handleMessage(Message msg) {
        }

    };
    /**
     * Runs once no user interaction has restarted the timer for DISCONNECT_TIMEOUT milliseconds;
     * 15000 means 15 seconds. It applies the shared logout rule, bringing the login activity
     * forward when logOutMode is missing or equal to its default, or when ModusOperandi is 1. In
     * every case it then finishes this screen.
     */
    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {
            SharedPreferences prefs = getSharedPreferences(
                    "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

            String tipoLogOut = prefs.getString("logOutMode", "Área seleccionada");
            Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);
            if(tipoLogOut.equals("Área seleccionada") || ModusOperandi == 1) {
                Intent mainScreen = new Intent(getApplicationContext(),VirtualGymLoginClassActivity.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                bundle.putString("MACADRESS","sim");
                mainScreen.putExtras(bundle);
                startActivity(mainScreen);
            }
            // Perform any required operation on timeout
            finish();
        }
    };

    /**
     * Order matters here: the grid is hidden before the request starts, so nothing shows until a
     * response arrives. The request is also started before listClasses and imageLoaderGroupClasses
     * are assigned. The success handler uses the image loader, so this relies on the response
     * handler running after onCreate has returned.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nome = "";

        setContentView(R.layout.choose_classes);

        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        // btReservar tells a grid returning from its class screen to log out; a new grid isn't returning.
        prefs.edit().remove("btReservar").apply();

        relativeChooseClass = (RelativeLayout) findViewById(R.id.relativeChooseClass);

        txtNSocio = (TextView) findViewById(R.id.textViewNumSocio);

        // The stored number "0000" hides the label, and any other value, including a missing one,
        // shows it. The text is blanked a few steps later, so even a visible label is empty until
        // a response fills it.
        if(prefs.getString("numSocio","").equals("0000")){
            txtNSocio.setVisibility(View.INVISIBLE);
        } else {
            txtNSocio.setVisibility(View.VISIBLE);
        }

        boolean usingMultiGym = false;

        for (int i = 0; i < Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT.length; i++) {
            if(Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT[i].equals("AcademiaDoPro")){
                usingMultiGym = true;
                break;
            }
        }

        txtNSocio.setText("");

        //hide layout for timeout -> reappea on callback
        relativeChooseClass.setVisibility(View.GONE);

        // Chooses which request to send from the extras. Only an imprimirAulas value that parses
        // to 3 selects getClassesForTodayWithoutNumSocio and stores "YES" under imprimirAulas. No
        // bundle, no value or any other number selects getClassesForToday. A non-numeric value
        // makes parseInt throw, the empty catch swallows it, and no request is sent, so the grid
        // stays hidden until the inactivity timeout closes the screen.
        try {
            Intent in = getIntent();
            Bundle b = in.getExtras();

            if (b != null) {
                b.getString("tipoPedido");
                username = b.getString("username");
                password = b.getString("password");
                numSocioNew = b.getString("numSocio");
                tagRFID = b.getString("tagRFID");
                macAddress = b.getString("macAddress");

                String imprimirAulas = b.getString("imprimirAulas");
                if (imprimirAulas != null) {
                    if (Integer.parseInt(imprimirAulas) == 3) {
                        getClassesForTodayWithoutNumSocio();
                        prefs.edit().putString("imprimirAulas","YES").commit();
                    } else {
                        getClassesForToday();
                    }
                } else {
                    getClassesForToday();
                }
            } else {
                getClassesForToday();
            }
        } catch (Exception e){
        }

        listClasses = new ArrayList<>();
        //LazyImages
        imageLoaderGroupClasses = new ImageLoaderImageGroupClass(
                getApplicationContext());
    }

    /**
     * Cancels a pending timeout without scheduling a new one. onStop uses it so a screen in the
     * background isn't closed by the timer, and onResume's resetDisconnectTimer starts the timer
     * again.
     */
    public void stopDisconnectTimer(){
        disconnectHandler.removeCallbacks(disconnectCallback);
    }

    /**
     * Takes a View so it can serve as a click handler. It removes the imprimirAulas flag with
     * commit, which writes synchronously, unlike apply. It then applies the shared logout rule and
     * finishes.
     */
    public void backToLogin(View v){
        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        //remove shared prefs related printer
        prefs.edit().remove("imprimirAulas").commit();

        String tipoLogOut = prefs.getString("logOutMode", "Área seleccionada");
        Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);
        if(tipoLogOut.equals("Área seleccionada") || ModusOperandi == 1) {
            Intent mainScreen = new Intent(getApplicationContext(),VirtualGymLoginClassActivity.class);
            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putString("MACADRESS","sim");
            mainScreen.putExtras(bundle);
            startActivity(mainScreen);
        }
        finish();
    }

    /**
     * Replaces the default back behaviour with the same steps as backToLogin: drop imprimirAulas,
     * apply the logout rule, finish. super isn't called, so the finish call is what closes the
     * screen.
     */
    @Override
    public void onBackPressed() {
        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        //remove shared prefs related printer
        prefs.edit().remove("imprimirAulas").commit();

        String tipoLogOut = prefs.getString("logOutMode","Área seleccionada");
        Integer ModusOperandi = prefs.getInt("ModusOperandi",-1);
        if(tipoLogOut.equals("Área seleccionada") || ModusOperandi == 1) {
            Intent mainScreen = new Intent(getApplicationContext(),VirtualGymLoginClassActivity.class);
            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putString("MACADRESS","sim");
            mainScreen.putExtras(bundle);
            startActivity(mainScreen);
        }
        finish();
    }

    /**
     * Converts Calendar's Sunday-first numbering (SUNDAY = 1 up to SATURDAY = 7) into a
     * Monday-first index from 0 to 6, the value sent as dia_semana. On a Sunday DAY_OF_WEEK is 1
     * and the result is 6. On a Wednesday it is 4 and the result is 2. The day comes from the
     * device's default time zone, and the zero default is kept only if none of the seven constants
     * matches.
     */
    public int getDayOfWeek() {
        int day_week = 0;
        Calendar in = Calendar.getInstance();
        int date = in.get(Calendar.DAY_OF_WEEK);
        if (Calendar.MONDAY  == date) {
            day_week = 0;
        } else {
            if (Calendar.TUESDAY == date) {
                day_week = 1;
            } else {
                if (Calendar.WEDNESDAY  == date) {
                    day_week = 2;
                } else {
                    if (Calendar.THURSDAY == date) {
                        day_week = 3;
                    } else {
                        if (Calendar.FRIDAY  == date) {
                            day_week = 4;
                        } else {
                            if (Calendar.SATURDAY == date) {
                                day_week = 5;
                            } else {
                                if (Calendar.SUNDAY == date) {
                                    day_week = 6;
                                }
                            }
                        }
                    }
                }
            }
        }
        return day_week;
    }


    /**
     * Rebuilds the grid from listClasses. It removes the old tiles, picks a column count and tile
     * size from the number of classes, then inflates one tile per class with its name, next-class
     * time, image and click handler. It must run on the main thread after listClasses has been
     * filled; both success callbacks call it as their last step.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void configureGridLayout() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        GridLayout gl = (GridLayout) findViewById(R.id.mainGridLayout);
        gl.removeAllViews();

        // Column count by number of classes. 4 classes give a 2 x 2 grid, 5 or 6 give 3 columns, 7
        // or 8 give 4, 9 or 10 give 5, 11 or 12 give 4 columns (three rows of four for 12), 13 to
        // 15 give 5, and more than 15 give 6. Zero classes fall into the first branch and leave an
        // empty 3-column grid.
        int numAulas = listClasses.size();
        if(numAulas <= 3){
            gl.setColumnCount(3);
        } else if(numAulas <= 4){
            gl.setColumnCount(2);
        } else if(numAulas <= 6){
            gl.setColumnCount(3);
        } else if(numAulas <= 8){
            gl.setColumnCount(4);
        } else if(numAulas <= 10){
            gl.setColumnCount(5);
        } else if(numAulas <= 12){
            gl.setColumnCount(4);
        } else if(numAulas <= 15){
            gl.setColumnCount(5);
        } else {
            gl.setColumnCount(6);
        }

        for (final ClassItem ci : listClasses) {

            // With no parent, the inflater drops the layout attributes of the tile's root view.
            // Sizing is therefore applied to the inner mainLinearLayout, whose params come from
            // the tile layout. Each pass through the loop gets its own views, closures and timer.
            View vi = inflater.inflate(R.layout.custom_class, null);

            LinearLayout mainLinearLayout = (LinearLayout) vi
                    .findViewById(R.id.mainLinearLayout);

            Resources r = getResources();

            // applyDimension turns dp into pixels using the screen density, and the cast
            // truncates: 240 dp at density 2.0 gives 480 px wide and 180 dp gives 360 px high.
            // Every size pair keeps close to a 4:3 ratio. With more than 10 classes no branch
            // matches, and the tile keeps the size its layout gives it.
            ViewGroup.LayoutParams params = mainLinearLayout.getLayoutParams();

            // tile size in dp depends on the number of classes
            if(numAulas == 1){
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 333, r.getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, r.getDisplayMetrics());
            } else if(numAulas == 2){
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 266, r.getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, r.getDisplayMetrics());
            } else if(numAulas == 3 || numAulas == 4){
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, r.getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, r.getDisplayMetrics());
            } else if(numAulas == 5 || numAulas == 6){
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 213, r.getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, r.getDisplayMetrics());
            } else if(numAulas == 7 || numAulas == 8){
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 193, r.getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 145, r.getDisplayMetrics());
            } else if(numAulas == 9 || numAulas == 10){
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 179, r.getDisplayMetrics());
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, r.getDisplayMetrics());
            }

            mainLinearLayout.setLayoutParams(params);

            // The tile shows the gym logo first; the timer below switches to the class bitmap once
            // the item holds one.
            final ImageView image = (ImageView) vi.findViewById(R.id.image);

            image.setImageResource(R.drawable.logo_gym);

            // One daemon timer per tile checks the item's bitmap at once and then every 1000 ms.
            // TimerTask runs on the timer's own thread, so the view update is posted to the main
            // thread. The bitmap is read inside that runnable, so a bitmap that reaches the
            // ClassItem later (the item is handed to the image loader) shows within about a
            // second. Adding the timer to tileTimers lets onDestroy cancel it.
            Timer myTimer = new Timer(true);
            tileTimers.add(myTimer);
            myTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Bitmap imag = ci.getImagem();

                            if(imag != null){
                                image.setImageBitmap(imag);
                            } else {
                                image.setImageResource(R.drawable.logo_gym);
                            }
                        }
                    });
                }
            }, 0, 1000);

            // Padding is set in pixels, not dp, and shrinks as the grid gets denser: 15 px for up
            // to 4 classes, then 12, 10, 8 and 5, and 3 px for more than 15.
            if(numAulas <= 4){
                vi.setPadding(15,15,15,15);
            } else if(numAulas <= 6){
                vi.setPadding(12,12,12,12);
            } else if(numAulas <= 8){
                vi.setPadding(10,10,10,10);
            } else if(numAulas <= 10){
                vi.setPadding(8,8,8,8);
            } else if(numAulas <= 15){
                vi.setPadding(5,5,5,5);
            } else {
                vi.setPadding(3,3,3,3);
            }

            // The tile's name TextView is captured so the click handler passes the text shown on
            // the tile as NomeDaAula.
            final TextView text = (TextView) vi.findViewById(R.id.text);
            text.setText(ci.nomeAula);

            TextView textNextGroupClass = (TextView) vi.findViewById(R.id.textNextGroupClasse);

            // Reformats the next class time from "HH:mm:ss" to "HH:mm", so "18:30:00" becomes
            // "18:30". When the server sent no horaProximaAula, the item holds an empty string,
            // parse throws, and the tile shows "RESERVAS FECHADAS" instead of a time.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            String newFormat;
            try {
                Date horaConvertida = sdf.parse(ci.horaProximaAula);
                newFormat = new SimpleDateFormat("HH:mm").format(horaConvertida);
            } catch (Exception e) {
                e.printStackTrace();
                newFormat = "RESERVAS FECHADAS";
            }

            textNextGroupClass.setText("PRÓXIMA AULA: " + newFormat);

            // On tap, opens the class screen with CLEAR_TOP, the tile's name, the image name and
            // the item's bitmap. ci.imagem is read at tap time, so the extra carries a bitmap only
            // if one had reached the item by then.
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SharedPreferences prefs = getSharedPreferences(
                            "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

                    Intent mainScreen = new Intent(getApplicationContext(),
                            OnVirtualGymClassActivity.class);
                    mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mainScreen.putExtra("NomeDaAula", text.getText().toString());
                    mainScreen.putExtra("ImagemDaAula", ci.nome_imagem);
                    mainScreen.putExtra("ImagemDaAulaBitmap", ci.imagem);

                    // Whether the flag is there decides, not what it holds: a stored "YES" or "1"
                    // both reach the class screen as "1".
                    if(prefs.contains("imprimirAulas")) {
                        mainScreen.putExtra("imprimirAulas", "1");
                    }

                    // Today's date is built at tap time in the yyyy-MM-dd form that the holiday
                    // "dia" field is compared in, using the device's time zone.
                    Calendar c = Calendar.getInstance();
                    Date currentDate = c.getTime();

                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    String formattedDate = df.format(currentDate);

                    // Only the first holiday for today that has an opening or a closing hour
                    // passes its hours on, even if one of them is empty. A matching holiday with
                    // both hours empty is skipped. If nothing matches, neither extra is added.
                    for (HolidaysItem hi: arrayHolidays) {
                        if(formattedDate.equals(hi.diaFeriado)){
                            if((hi.getHoraAbertura().length() > 0 || hi.getHoraEncerramento().length() > 0)){
                                mainScreen.putExtra("horaAbertura",hi.getHoraAbertura());
                                mainScreen.putExtra("horaEncerramento",hi.getHoraEncerramento());
                                break;
                            }
                        }
                    }

                    startActivity(mainScreen);
                }
            });
            gl.addView(vi);
        }
    }

    /**
     * Logs the member in and fetches today's classes in a single POST. The request JSON holds
     * gymName, dia_semana from getDayOfWeek, an optional estudios filter, one identity,
     * macAddress, showName (1 only when the showName preference is "Sim") and typeOfLogin 2. The
     * handler then ends in an error dialog, a closed-day dialog or the grid. A JSONException while
     * reading the response shows a toast and closes the screen, and a transport failure goes back
     * to login.
     */
    public void getClassesForToday(){
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        // Shown before anything can fail. If the credential check below finishes the screen,
        // onDestroy dismisses this dialog.
        progressDialog = ProgressDialog.show(this, "", "A carregar aulas de hoje.\n\nPor favor aguarde...");


        // A fresh list, so holidays from an earlier response can't match today. Tile clicks read
        // this field.
        arrayHolidays = new ArrayList<OnVirtualGymChooseClasses.HolidaysItem>();

        JSONObject params = new JSONObject();
        try {
            String idEstudio = prefs.getString("classRoomID", "");

            params.put("gymName", prefs.getString("gymName", ""));
            params.put("dia_semana", String.valueOf(getDayOfWeek()));

            if(idEstudio.length() > 0 && !prefs.getString("numSocio","").equals("0000")) { //SE FOI ESCOLHIDO UM ESTUDIO e o numero de cliente n for generico
                params.put("estudios", idEstudio);
            }

            // Identity precedence: username and password are sent only when both are non-null.
            // Otherwise tagRFID is sent, and failing that numSocioNew, which is also stored as the
            // numSocio preference. With none of them there is nothing to log in with, so the
            // screen finishes and returns before any request is sent.
            if(username == null || password == null){
                if(tagRFID != null){
                    params.put("tagRFID", tagRFID);
                } else {
                    if(numSocioNew != null){
                        prefs.edit().putString("numSocio", numSocioNew).apply();
                        params.put("numSocio", numSocioNew);
                    } else {
                        finish();
                        return;
                    }
                }
            } else {
                params.put("username", username);
                params.put("password", password);
            }

            params.put("macAddress", macAddress);

            if (prefs.getString("showName","Não").equals("Sim")) {
                params.put("showName", 1);
            } else {
                params.put("showName", 0);
            }
            params.put("typeOfLogin", 2);
        }catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        // The whole body is the JSON text encoded as UTF-8, so the accented strings in the
        // preferences survive.
        entity = new StringEntity(params.toString(), "UTF-8");

        // Empties the client's stored token before this login request. A new token from the
        // response is saved to the accessToken preference, not written back into this field.
        RestClient.currentToken = "";
        RestClient.postJson(getApplicationContext(),
                "apiCalendarAndSchedule.php?method=loginGenericReservation", entity,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        String stringResponse = "";
                        try {
                            // If decoding failed, the string stays empty. Parsing it below then
                            // throws JSONException, which leads to the failure toast and finish.
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            // The dialog is dismissed and the grid revealed before parsing, and
                            // the error branches hide the grid again. Handling must stay on the
                            // main thread because it touches views directly.
                            progressDialog.dismiss();
                            relativeChooseClass.setVisibility(View.VISIBLE);
                            JSONObject json_Data = new JSONObject(
                                    stringResponse);

                            // Any status other than 1 that comes with both a title and a message
                            // is shown as the server wrote it, and handling ends there. The
                            // numbered status cases further down are therefore only reached when
                            // the title or the message is missing.
                            if (json_Data.has("successLoginGenericReservation")
                                    && Integer.parseInt(json_Data
                                    .getString("successLoginGenericReservation")) != 1
                                    && json_Data.has("message")
                                    && json_Data.has("title")) {

                                showAlertDialogMessageNoClass(
                                        json_Data.getString("title"),
                                        json_Data.getString("message"));

                                relativeChooseClass.setVisibility(View.GONE);
                            } else {
                                // With both fields the label reads "name - number"; with only
                                // numSocio it shows the number. nome is set only in the first
                                // case, so it stays empty from onCreate when the server leaves out
                                // the name.
                                if(json_Data.has("nome") && json_Data.has("numSocio")){
                                    txtNSocio.setText(json_Data.getString("nome") + " - " + json_Data.getString("numSocio"));
                                    nome = json_Data.getString("nome");
                                } else if(json_Data.has("numSocio")){
                                    txtNSocio.setText(json_Data.getString("numSocio"));
                                }

                                //store token
                                if(json_Data.has("token")) {
                                    // apply writes in the background; later reads through this
                                    // preferences object already see the new token.
                                    prefs.edit().putString("accessToken",json_Data.getString("token")).apply();
                                }

                                // When the response carries a questionariosNPS object, its two ids
                                // are passed to LayoutUtilities.showNPSInquiry with this activity
                                // as the context. A missing id makes getInt throw JSONException,
                                // which ends in the failure toast.
                                if(json_Data.has("questionariosNPS")) {
                                    JSONObject questionariosNPS = json_Data.getJSONObject("questionariosNPS");

                                    LayoutUtilities.showNPSInquiry(OnVirtualGymChooseClasses.this,questionariosNPS.getInt("idQuestionarios"),questionariosNPS.getInt("idTipoQuestionario"));
                                }

                                // successLoginGenericReservation marks the member-login form of
                                // the response; the else branch further down handles the form that
                                // carries
                                // successGetAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken
                                // instead. imprimirAulas is removed here and set to "1" there, so
                                // tiles pass the flag on only for the second form.
                                if (json_Data.has("successLoginGenericReservation")) {

                                    prefs.edit().remove("imprimirAulas").apply();

                                    Integer successGetAllActivitiesOfTodayInGymFilteredWithToken = Integer
                                            .parseInt(json_Data
                                                    .getString("successLoginGenericReservation"));
                                    // Status 0 with a message shows it; since the early check
                                    // didn't fire, the title is missing and the default title is
                                    // used. Without a message, a maxMinutes value is turned into a
                                    // try-later message by checkMaxMinutes. With neither, the user
                                    // is told the member number doesn't exist.
                                    if (successGetAllActivitiesOfTodayInGymFilteredWithToken == 0) { //erro occurred message shows below on json
                                        String title = "Carregamento das Aulas de Grupo";
                                        if (json_Data.has("title")) {
                                            title = json_Data.getString("title");
                                        }
                                        if (json_Data.has("message")) {
                                            String message = json_Data.getString("message");
                                            showAlertDialogMessageNoClass(
                                                    title,
                                                    message);
                                            relativeChooseClass.setVisibility(View.GONE);
                                        } else if(json_Data.has("maxMinutes")){ //no classes found in interval of minutes defined by param
                                            checkMaxMinutes(json_Data.getString("maxMinutes"));
                                        } else {
                                            showAlertDialogMessageNoClass(
                                                    "Número de sócio inexistente",
                                                    "Por favor verifique o número de sócio inserido");

                                            relativeChooseClass.setVisibility(View.GONE);
                                        }
                                    } else {
                                        // Status 1 runs in a fixed order: parse holidays, stop
                                        // with a closed-gym dialog if today is a holiday with no
                                        // opening hour, store the member details, build
                                        // listClasses, start image downloads, cache the list in
                                        // preferences, and finally draw the grid.
                                        if (successGetAllActivitiesOfTodayInGymFilteredWithToken == 1) { //SUCESSO
                                            //Verifica se o ginasio está aberto nesse dia
                                            JSONArray json_arrayDataHolidays;
                                            // The response is parsed again to get the holiday
                                            // array; no array means no holidays. Every entry needs
                                            // dia, descricao, horaAbertura and horaEncerramento.
                                            // The first entry missing one throws, the empty catch
                                            // ends the loop, and only the entries before it are
                                            // kept.
                                            try {
                                                if (new JSONObject(stringResponse)
                                                        .has("getAllHolidaysInGym")) {
                                                    json_arrayDataHolidays = new JSONObject(
                                                            stringResponse)
                                                            .getJSONArray("getAllHolidaysInGym");
                                                } else {
                                                    json_arrayDataHolidays = new JSONArray();
                                                }

                                                for (int i = 0; i < json_arrayDataHolidays
                                                        .length(); i++) {
                                                    JSONObject json_dataHolidays = json_arrayDataHolidays
                                                            .getJSONObject(i);

                                                    String diaFeriado = json_dataHolidays
                                                            .getString("dia");
                                                    String descricaoFeriado = json_dataHolidays
                                                            .getString("descricao");

                                                    String horaAbertura = json_dataHolidays
                                                            .getString("horaAbertura");
                                                    String horaEncerramento = json_dataHolidays
                                                            .getString("horaEncerramento");

                                                    HolidaysItem newHoliday = new HolidaysItem(
                                                            diaFeriado, descricaoFeriado,
                                                            horaAbertura, horaEncerramento);
                                                    arrayHolidays.add(newHoliday);
                                                }
                                            } catch (JSONException e1) {
                                            }

                                            // Today is compared as yyyy-MM-dd in the device's time
                                            // zone. A holiday for today with an empty opening hour
                                            // means no classes all day, so the grid is hidden and
                                            // nothing is loaded. A holiday with an opening hour
                                            // lets loading go on, and a tile click later passes
                                            // its hours on.
                                            Calendar c = Calendar.getInstance();
                                            Date currentDate = c.getTime();

                                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                                            String formattedDate = df.format(currentDate);

                                            for (HolidaysItem hi : arrayHolidays) {
                                                if (formattedDate.equals(hi.diaFeriado)) {
                                                    if (hi.getHoraAbertura().length() == 0) {
                                                        showAlertDialogMessageNoClass(
                                                                "Ginásio Encerrado",
                                                                "Informamos que durante o dia de hoje, o ginásio não possui aulas de grupo disponíveis");
                                                        relativeChooseClass
                                                                .setVisibility(View.GONE);
                                                        return;
                                                    }
                                                }
                                            }

                                            //---------------LOAD ALL THE CLASSES------------------//

                                            if (json_Data.has("nameOfClient")) {
                                                // The name and number from the response overwrite
                                                // the stored nomeSocio and numSocio, replacing the
                                                // numSocioNew value written before the request.
                                                prefs.edit().putString("nomeSocio", json_Data.getString("nameOfClient")).apply();
                                            }

                                            if (json_Data.has("numSocio")) {
                                                prefs.edit().putString("numSocio", json_Data.getString("numSocio")).apply();
                                            }

                                            boolean usingMultiGym = false;

                                            for (int i = 0; i < Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT.length; i++) {
                                                if(Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT[i].equals("AcademiaDoPro")){
                                                    usingMultiGym = true;
                                                    break;
                                                }
                                            }
                                            // getJSONArray throws when the class array is missing.
                                            // That sends handling to the failure toast and finish
                                            // even though the login status was 1.
                                            JSONArray json_classes = new JSONObject(
                                                    stringResponse)
                                                    .getJSONArray("getAllActivitiesOfTodayInGymFilteredWithToken");

                                            listClasses = new ArrayList<ClassItem>();
                                            planos = new StringBuilder();

                                            // A single editor gathers every cache write for the
                                            // class list so they are saved together at the end.
                                            // For class i, aula_i holds its description and
                                            // aula_imagemi its image name, e.g. aula_0 and
                                            // aula_imagem0 for the first class. Keys left from an
                                            // earlier, longer list aren't removed, so numero_aulas
                                            // is the count that bounds the valid ones.
                                            SharedPreferences.Editor editorPrefs = getSharedPreferences(
                                                    "com.onvirtualgym.tablet", Context.MODE_PRIVATE)
                                                    .edit();

                                            for (int i = 0; i < json_classes.length(); i++) {
                                                JSONObject json_aula = json_classes
                                                        .getJSONObject(i);

                                                // A missing horaProximaAula is kept as an empty
                                                // string, which configureGridLayout shows as
                                                // "RESERVAS FECHADAS". descricao and nome_imagem are
                                                // required, and if either is missing getString
                                                // throws.
                                                String horaProximaAula = "";
                                                if (json_aula.has("horaProximaAula")) {
                                                    horaProximaAula = json_aula.getString("horaProximaAula");
                                                }

                                                // The bitmap slot starts as null, so the tile shows
                                                // the logo until the item holds a bitmap.
                                                listClasses.add(new ClassItem(json_aula
                                                        .getString("descricao"), json_aula
                                                        .getString("nome_imagem"), null, horaProximaAula));

                                                editorPrefs.putString("aula_" + i,
                                                        json_aula.getString("descricao"));
                                                editorPrefs.putString("aula_imagem" + i,
                                                        json_aula.getString("nome_imagem"));
                                            }

                                            // Each class asks the image loader for a .jpg named
                                            // after nome_imagem in the group-class image folder.
                                            // The ClassItem itself is passed along, and its bitmap
                                            // is what the tile timers check.
                                            for (ClassItem ci : listClasses) {
                                                String imageUrlGroupClasses = "https://cdn.gymapp.example/images/gym/group_classes/mobile/"
                                                        + ci.nome_imagem + ".jpg";
                                                imageLoaderGroupClasses.DisplayImage(
                                                        imageUrlGroupClasses, ci.nome_imagem,
                                                        ci);
                                            }

                                            // The count is stored from the JSON array's length,
                                            // which equals the number of aula_ pairs written in
                                            // this pass.
                                            editorPrefs.putInt("numero_aulas", json_classes.length());

                                            // Stores the date of this load as dd-MM-yyyy, a
                                            // different pattern from the yyyy-MM-dd used for
                                            // holidays.
                                            Date today = new Date();
                                            SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
                                                    "dd-MM-yyyy");
                                            String date = DATE_FORMAT.format(today);

                                            editorPrefs.putString("lastRequestClasses", date);

                                            // apply saves the cached list in the background; the
                                            // without-member branch uses commit, which writes
                                            // before returning.
                                            editorPrefs.apply();

                                            // Drawn last, after listClasses is complete and the
                                            // image requests have started.
                                            configureGridLayout();
                                        } else {
                                            // Statuses 2 and 3 share the inactive-member message,
                                            // 4 is pending and 5 is suspended. Any other value
                                            // falls back to asking the user to check the number.
                                            // Each of these hides the grid, and the dialog's OK
                                            // applies the logout rule.
                                            if (successGetAllActivitiesOfTodayInGymFilteredWithToken == 2) { //CLIENTE INATIVO
                                                showAlertDialogMessageNoClass(
                                                        "Carregamento de Aulas",
                                                        "Lamentamos, mas neste momento não se encontra como cliente ativo.");
                                                relativeChooseClass
                                                        .setVisibility(View.GONE);
                                            } else {
                                                if (successGetAllActivitiesOfTodayInGymFilteredWithToken == 3) {
                                                    showAlertDialogMessageNoClass(
                                                            "Carregamento de Aulas",
                                                            "Lamentamos, mas neste momento não se encontra como cliente ativo.");
                                                    relativeChooseClass
                                                            .setVisibility(View.GONE);
                                                } else {
                                                    if (successGetAllActivitiesOfTodayInGymFilteredWithToken == 4) { //CLIENTE PENDENTE
                                                        showAlertDialogMessageNoClass(
                                                                "Carregamento de Aulas",
                                                                "Lamentamos, mas uma vez que o seu estado se encontra como pendente não é possível reservar senhas para as aulas de grupo.\n\nPara mais informações dirija-se à receção.");
                                                        relativeChooseClass
                                                                .setVisibility(View.GONE);
                                                    } else {
                                                        if (successGetAllActivitiesOfTodayInGymFilteredWithToken == 5) { //CLIENTE SUSPENSO
                                                            showAlertDialogMessageNoClass(
                                                                    "Carregamento de Aulas",
                                                                    "Lamentamos, mas uma vez que o seu estado se encontra como suspenso não é possível reservar senhas para as aulas de grupo.\n\nPara mais informações dirija-se à receção.");
                                                            relativeChooseClass
                                                                    .setVisibility(View.GONE);
                                                        } else {
                                                            showAlertDialogMessageNoClass(
                                                                    "Carregamento de Aulas",
                                                                    "Por favor verifique o número de sócio inserido");
                                                            relativeChooseClass
                                                                    .setVisibility(View.GONE);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Reached when the response lacks
                                    // successLoginGenericReservation. If it carries the
                                    // without-member status, imprimirAulas is set to "1" first,
                                    // and the numeric status field must be 200; a missing status
                                    // throws JSONException. A response with neither status key
                                    // only updates the label and token and leaves the grid shown
                                    // without tiles.
                                    if(json_Data.has("successGetAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken")) {
                                        prefs.edit().putString("imprimirAulas","1").apply();
                                        int responseStatus = json_Data.getInt("status");
                                        if(responseStatus != 200){
                                            showAlertDialogMessageNoClass("Carregamento de Aulas","Lamentamos, mas você não possui permissão para realizar esta operação.");
                                            relativeChooseClass.setVisibility(View.GONE);
                                        } else {
                                            // Unlike the member branch, the early
                                            // title-and-message check didn't apply here, so a
                                            // status 0 with both fields shows the server's own
                                            // title. Status 1 loads the classes. Any other value
                                            // ends handling with the grid shown but empty.
                                            Integer successGetAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken = Integer.parseInt(json_Data.getString("successGetAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken"));

                                            if (successGetAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken == 0) {
                                                //onError
                                                String title = "Carregamento das Aulas de Grupo";
                                                if (json_Data.has("title")) {
                                                    title = json_Data.getString("title");
                                                }

                                                if (json_Data.has("message")) {
                                                    String message = json_Data.getString("message");
                                                    showAlertDialogMessageNoClass(title, message);

                                                    relativeChooseClass.setVisibility(View.GONE);
                                                } else if (json_Data.has("maxMinutes")) { //no classes found in interval of minutes defined by param
                                                    checkMaxMinutes(json_Data.getString("maxMinutes"));
                                                } else {
                                                    showAlertDialogMessageNoClass("Número de sócio inexistente", "Por favor verifique o número de sócio inserido");

                                                    relativeChooseClass.setVisibility(View.GONE);
                                                }
                                            } else if (successGetAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken == 1) { //sucesso

                                                //Verifica se o ginasio está aberto nesse dia
                                                JSONArray json_arrayDataHolidays;
                                                // Same holiday parsing as above, read from
                                                // getAllHolidaysInGymWithoutNumSocio; the first
                                                // entry missing a field still ends the loop and
                                                // keeps the earlier ones.
                                                try {
                                                    if (new JSONObject(stringResponse).has("getAllHolidaysInGymWithoutNumSocio")) {
                                                        json_arrayDataHolidays = new JSONObject(stringResponse).getJSONArray("getAllHolidaysInGymWithoutNumSocio");
                                                    } else {
                                                        json_arrayDataHolidays = new JSONArray();
                                                    }

                                                    for (int i = 0; i < json_arrayDataHolidays.length(); i++) {
                                                        JSONObject json_dataHolidays = json_arrayDataHolidays.getJSONObject(i);

                                                        String diaFeriado = json_dataHolidays.getString("dia");
                                                        String descricaoFeriado = json_dataHolidays.getString("descricao");

                                                        String horaAbertura = json_dataHolidays.getString("horaAbertura");
                                                        String horaEncerramento = json_dataHolidays.getString("horaEncerramento");

                                                        HolidaysItem newHoliday = new HolidaysItem(diaFeriado, descricaoFeriado, horaAbertura, horaEncerramento);
                                                        arrayHolidays.add(newHoliday);
                                                    }
                                                } catch (JSONException e1) {
                                                }

                                                Calendar c = Calendar.getInstance();
                                                Date currentDate = c.getTime();

                                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                                                String formattedDate = df.format(currentDate);

                                                // Same closed-day test: a holiday for today with no
                                                // opening hour stops loading before any class is
                                                // read.
                                                for (HolidaysItem hi : arrayHolidays) {
                                                    if (formattedDate.equals(hi.diaFeriado)) {
                                                        if (hi.getHoraAbertura().length() == 0) {
                                                            showAlertDialogMessageNoClass("Ginásio Encerrado", "Informamos que durante o dia de hoje, o ginásio não possui aulas de grupo disponíveis");

                                                            relativeChooseClass.setVisibility(View.GONE);
                                                            return;
                                                        }
                                                    }
                                                }

                                                //---------------LOAD ALL THE CLASSES------------------//
                                                if (json_Data.has("numSocio")) {
                                                    prefs.edit().putString("numSocio", json_Data.getString("numSocio")).apply();
                                                }

                                                // The class list for this form comes from the array
                                                // named after its status key; if it is missing, the
                                                // failure toast follows.
                                                JSONArray json_classes = new JSONObject(stringResponse).getJSONArray("getAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken");

                                                listClasses = new ArrayList<ClassItem>();
                                                planos = new StringBuilder();

                                                // Writes the same aula_, aula_imagem and
                                                // numero_aulas keys as the member branch, so either
                                                // form of the response leaves the same cache layout.
                                                SharedPreferences.Editor editorPrefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).edit();

                                                for (int i = 0; i < json_classes.length(); i++) {
                                                    JSONObject json_aula = json_classes.getJSONObject(i);

                                                    String horaProximaAula = "";
                                                    if (json_aula.has("horaProximaAula")) {
                                                        horaProximaAula = json_aula.getString("horaProximaAula");
                                                    }

                                                    listClasses.add(new ClassItem(json_aula.getString("descricao"), json_aula.getString("nome_imagem"), null, horaProximaAula));

                                                    editorPrefs.putString("aula_" + i, json_aula.getString("descricao"));
                                                    editorPrefs.putString("aula_imagem" + i, json_aula.getString("nome_imagem"));
                                                }

                                                for (ClassItem ci : listClasses) {
                                                    String imageUrlGroupClasses = "https://cdn.gymapp.example/images/gym/group_classes/mobile/" + ci.nome_imagem + ".jpg";
                                                    imageLoaderGroupClasses.DisplayImage(imageUrlGroupClasses, ci.nome_imagem, ci);
                                                }

                                                editorPrefs.putInt("numero_aulas", json_classes.length());

                                                Date today = new Date();
                                                SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
                                                String date = DATE_FORMAT.format(today);

                                                editorPrefs.putString("lastRequestClasses", date);

                                                // commit writes synchronously on the main thread
                                                // before the grid is drawn.
                                                editorPrefs.commit();

                                                configureGridLayout();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A JSONException anywhere in the handling, including a required field
                            // that is missing, shows a retry toast and finishes without the logout
                            // rule. Whatever activity sits below then comes back.
                            e.printStackTrace();

                            Toast.makeText(
                                    getBaseContext(),
                                    "Falhou o carregamento das aulas de grupo\n\nPor favor, tente novamente.",
                                    Toast.LENGTH_LONG).show();

                            finish();
                        }
                    }

                    // Transport or HTTP error: dismiss the dialog, apply the logout rule and
                    // finish. The toast is raised after finish, using the base context.
                    @Override
                    public void onFailure(
                            int statusCode,
                            cz.msebera.android.httpclient.Header[] headers,
                            byte[] bytes, Throwable throwable) {
                        progressDialog.dismiss();

                        SharedPreferences prefs = getSharedPreferences(
                                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

                        String tipoLogOut = prefs.getString("logOutMode", "Área seleccionada");
                        Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);
                        if(tipoLogOut.equals("Área seleccionada") || ModusOperandi == 1) {
                            Intent mainScreen = new Intent(getApplicationContext(),VirtualGymLoginClassActivity.class);
                            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            Bundle bundle = new Bundle();
                            bundle.putString("MACADRESS","sim");
                            mainScreen.putExtras(bundle);
                            startActivity(mainScreen);
                        }
                        finish();
                        Toast.makeText(
                                getBaseContext(),

                                "Falhou a comunicação com o servidor.\n\nPor favor, tente novamente.",
                                Toast.LENGTH_LONG).show();
                    }
                });

    }

    /**
     * Variant of getClassesForToday, chosen when imprimirAulas is 3. Instead of a member identity
     * it sends the fixed number "1000000" and saves it as the numSocio preference. The response
     * handling matches getClassesForToday except that no NPS survey is shown, and both methods
     * read the class list from the same keys.
     */
    public void getClassesForTodayWithoutNumSocio(){
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        progressDialog = ProgressDialog.show(this, "", "A carregar aulas de hoje.\n\nPor favor aguarde...");


        arrayHolidays = new ArrayList<OnVirtualGymChooseClasses.HolidaysItem>();

        JSONObject params = new JSONObject();
        try {
            String idEstudio = prefs.getString("classRoomID", "");

            params.put("gymName", prefs.getString("gymName", ""));
            params.put("dia_semana", String.valueOf(getDayOfWeek()));

            // The "0000" test reads the stored number before it is overwritten with "1000000" just
            // below, so it checks the value left by an earlier session.
            if(idEstudio.length() > 0 && !prefs.getString("numSocio","").equals("0000")) { //SE FOI ESCOLHIDO UM ESTUDIO
                params.put("estudios", idEstudio);
            }

            // Written before the request, so the stored numSocio is "1000000" even if the request
            // then fails. A numSocio in the response replaces it later.
            prefs.edit().putString("numSocio", "1000000").apply();
            params.put("numSocio", "1000000");

            params.put("macAddress", macAddress);

            if (prefs.getString("showName","Não").equals("Sim")) {
                params.put("showName", 1);
            } else {
                params.put("showName", 0);
            }
            params.put("typeOfLogin", 2);
        }catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        entity = new StringEntity(params.toString(), "UTF-8");

        // Empties the stored token for this request as well; a token in the response goes only to
        // the accessToken preference.
        RestClient.currentToken = "";
        RestClient.postJson(getApplicationContext(),
                "apiCalendarAndSchedule.php?method=loginGenericReservation", entity,
                new AsyncHttpResponseHandler() {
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
                            relativeChooseClass.setVisibility(View.VISIBLE);
                            JSONObject json_Data = new JSONObject(
                                    stringResponse);

                            // Same early exit as in getClassesForToday: a status other than 1 with
                            // both a title and a message shows the server's text, hides the grid
                            // and stops.
                            if (json_Data.has("successLoginGenericReservation")
                                    && Integer.parseInt(json_Data
                                    .getString("successLoginGenericReservation")) != 1
                                    && json_Data.has("message")
                                    && json_Data.has("title")) {

                                showAlertDialogMessageNoClass(
                                        json_Data.getString("title"),
                                        json_Data.getString("message"));

                                relativeChooseClass.setVisibility(View.GONE);
                            } else {
                                if(json_Data.has("nome") && json_Data.has("numSocio")){
                                    txtNSocio.setText(json_Data.getString("nome") + " - " + json_Data.getString("numSocio"));
                                    nome = json_Data.getString("nome");
                                } else if(json_Data.has("numSocio")){
                                    txtNSocio.setText(json_Data.getString("numSocio"));
                                }

                                //store token
                                if(json_Data.has("token")) {
                                    prefs.edit().putString("accessToken",json_Data.getString("token")).apply();
                                }

                                // The member-status form also clears imprimirAulas on this path.
                                // The "YES" stored by onCreate is therefore gone before any tile
                                // is tapped if the server answers with
                                // successLoginGenericReservation.
                                if (json_Data.has("successLoginGenericReservation")) {

                                    prefs.edit().remove("imprimirAulas").apply();

                                    Integer successGetAllActivitiesOfTodayInGymFilteredWithToken = Integer
                                            .parseInt(json_Data
                                                    .getString("successLoginGenericReservation"));
                                    if (successGetAllActivitiesOfTodayInGymFilteredWithToken == 0) { //erro occurred message shows below on json
                                        String title = "Carregamento das Aulas de Grupo";
                                        if (json_Data.has("title")) {
                                            title = json_Data.getString("title");
                                        }
                                        if (json_Data.has("message")) {
                                            String message = json_Data.getString("message");
                                            showAlertDialogMessageNoClass(
                                                    title,
                                                    message);
                                            relativeChooseClass.setVisibility(View.GONE);
                                        } else if(json_Data.has("maxMinutes")){ //no classes found in interval of minutes defined by param
                                            checkMaxMinutes(json_Data.getString("maxMinutes"));
                                        } else {
                                            showAlertDialogMessageNoClass(
                                                    "Número de sócio inexistente",
                                                    "Por favor verifique o número de sócio inserido");

                                            relativeChooseClass.setVisibility(View.GONE);
                                        }
                                    } else {
                                        if (successGetAllActivitiesOfTodayInGymFilteredWithToken == 1) { //SUCESSO
                                            //Verifica se o ginasio está aberto nesse dia
                                            JSONArray json_arrayDataHolidays;
                                            // Holiday entries are parsed the same way, and the
                                            // first entry missing one of its four fields ends the
                                            // loop, keeping only the entries before it.
                                            try {
                                                if (new JSONObject(stringResponse)
                                                        .has("getAllHolidaysInGym")) {
                                                    json_arrayDataHolidays = new JSONObject(
                                                            stringResponse)
                                                            .getJSONArray("getAllHolidaysInGym");
                                                } else {
                                                    json_arrayDataHolidays = new JSONArray();
                                                }

                                                for (int i = 0; i < json_arrayDataHolidays
                                                        .length(); i++) {
                                                    JSONObject json_dataHolidays = json_arrayDataHolidays
                                                            .getJSONObject(i);

                                                    String diaFeriado = json_dataHolidays
                                                            .getString("dia");
                                                    String descricaoFeriado = json_dataHolidays
                                                            .getString("descricao");

                                                    String horaAbertura = json_dataHolidays
                                                            .getString("horaAbertura");
                                                    String horaEncerramento = json_dataHolidays
                                                            .getString("horaEncerramento");

                                                    HolidaysItem newHoliday = new HolidaysItem(
                                                            diaFeriado, descricaoFeriado,
                                                            horaAbertura, horaEncerramento);
                                                    arrayHolidays.add(newHoliday);
                                                }
                                            } catch (JSONException e1) {
                                            }

                                            Calendar c = Calendar.getInstance();
                                            Date currentDate = c.getTime();

                                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                                            String formattedDate = df.format(currentDate);

                                            // A holiday for today with an empty opening hour shows
                                            // the closed-gym dialog, hides the grid and returns
                                            // before any class is loaded.
                                            for (HolidaysItem hi : arrayHolidays) {
                                                if (formattedDate.equals(hi.diaFeriado)) {
                                                    if (hi.getHoraAbertura().length() == 0) {
                                                        showAlertDialogMessageNoClass(
                                                                "Ginásio Encerrado",
                                                                "Informamos que durante o dia de hoje, o ginásio não possui aulas de grupo disponíveis");
                                                        relativeChooseClass
                                                                .setVisibility(View.GONE);
                                                        return;
                                                    }
                                                }
                                            }

                                            //---------------LOAD ALL THE CLASSES------------------//

                                            if (json_Data.has("nameOfClient")) {
                                                // Member name and number from the response replace
                                                // the stored values, including the "1000000" written
                                                // before the request.
                                                prefs.edit().putString("nomeSocio", json_Data.getString("nameOfClient")).apply();
                                            }

                                            if (json_Data.has("numSocio")) {
                                                prefs.edit().putString("numSocio", json_Data.getString("numSocio")).apply();
                                            }

                                            boolean usingMultiGym = false;

                                            for (int i = 0; i < Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT.length; i++) {
                                                if(Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT[i].equals("AcademiaDoPro")){
                                                    usingMultiGym = true;
                                                    break;
                                                }
                                            }
                                            // The class array key here is the same as in the
                                            // member-login path; if it is missing, the handler
                                            // throws and ends in the failure toast.
                                            JSONArray json_classes = new JSONObject(
                                                    stringResponse)
                                                    .getJSONArray("getAllActivitiesOfTodayInGymFilteredWithToken");

                                            listClasses = new ArrayList<ClassItem>();
                                            planos = new StringBuilder();

                                            // Cache writes are collected in one editor: aula_i and
                                            // aula_imagemi per class, then numero_aulas and
                                            // lastRequestClasses, applied together before the grid
                                            // is drawn.
                                            SharedPreferences.Editor editorPrefs = getSharedPreferences(
                                                    "com.onvirtualgym.tablet", Context.MODE_PRIVATE)
                                                    .edit();

                                            for (int i = 0; i < json_classes.length(); i++) {
                                                JSONObject json_aula = json_classes
                                                        .getJSONObject(i);

                                                String horaProximaAula = "";
                                                if (json_aula.has("horaProximaAula")) {
                                                    horaProximaAula = json_aula.getString("horaProximaAula");
                                                }

                                                listClasses.add(new ClassItem(json_aula
                                                        .getString("descricao"), json_aula
                                                        .getString("nome_imagem"), null, horaProximaAula));

                                                editorPrefs.putString("aula_" + i,
                                                        json_aula.getString("descricao"));
                                                editorPrefs.putString("aula_imagem" + i,
                                                        json_aula.getString("nome_imagem"));
                                            }

                                            for (ClassItem ci : listClasses) {
                                                String imageUrlGroupClasses = "https://cdn.gymapp.example/images/gym/group_classes/mobile/"
                                                        + ci.nome_imagem + ".jpg";
                                                imageLoaderGroupClasses.DisplayImage(
                                                        imageUrlGroupClasses, ci.nome_imagem,
                                                        ci);
                                            }

                                            editorPrefs.putInt("numero_aulas", json_classes.length());

                                            Date today = new Date();
                                            SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
                                                    "dd-MM-yyyy");
                                            String date = DATE_FORMAT.format(today);

                                            editorPrefs.putString("lastRequestClasses", date);

                                            // apply stores the list in the background before
                                            // configureGridLayout draws the tiles.
                                            editorPrefs.apply();

                                            configureGridLayout();
                                        } else {
                                            // Member statuses 2 to 5 and the fallback work as in
                                            // getClassesForToday, each hiding the grid behind a
                                            // dialog whose OK applies the logout rule.
                                            if (successGetAllActivitiesOfTodayInGymFilteredWithToken == 2) { //CLIENTE INATIVO
                                                showAlertDialogMessageNoClass(
                                                        "Carregamento de Aulas",
                                                        "Lamentamos, mas neste momento não se encontra como cliente ativo.");
                                                relativeChooseClass
                                                        .setVisibility(View.GONE);
                                            } else {
                                                if (successGetAllActivitiesOfTodayInGymFilteredWithToken == 3) {
                                                    showAlertDialogMessageNoClass(
                                                            "Carregamento de Aulas",
                                                            "Lamentamos, mas neste momento não se encontra como cliente ativo.");
                                                    relativeChooseClass
                                                            .setVisibility(View.GONE);
                                                } else {
                                                    if (successGetAllActivitiesOfTodayInGymFilteredWithToken == 4) { //CLIENTE PENDENTE
                                                        showAlertDialogMessageNoClass(
                                                                "Carregamento de Aulas",
                                                                "Lamentamos, mas uma vez que o seu estado se encontra como pendente não é possível reservar senhas para as aulas de grupo.\n\nPara mais informações dirija-se à receção.");
                                                        relativeChooseClass
                                                                .setVisibility(View.GONE);
                                                    } else {
                                                        if (successGetAllActivitiesOfTodayInGymFilteredWithToken == 5) { //CLIENTE SUSPENSO
                                                            showAlertDialogMessageNoClass(
                                                                    "Carregamento de Aulas",
                                                                    "Lamentamos, mas uma vez que o seu estado se encontra como suspenso não é possível reservar senhas para as aulas de grupo.\n\nPara mais informações dirija-se à receção.");
                                                            relativeChooseClass
                                                                    .setVisibility(View.GONE);
                                                        } else {
                                                            showAlertDialogMessageNoClass(
                                                                    "Carregamento de Aulas",
                                                                    "Por favor verifique o número de sócio inserido");
                                                            relativeChooseClass
                                                                    .setVisibility(View.GONE);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Without the member-status key, the without-member status
                                    // sets imprimirAulas to "1" and requires the status field to
                                    // be 200. A response with neither key leaves the grid shown
                                    // without tiles.
                                    if(json_Data.has("successGetAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken")) {
                                        prefs.edit().putString("imprimirAulas","1").apply();
                                        int responseStatus = json_Data.getInt("status");
                                        if(responseStatus != 200){
                                            showAlertDialogMessageNoClass("Carregamento de Aulas","Lamentamos, mas você não possui permissão para realizar esta operação.");
                                            relativeChooseClass.setVisibility(View.GONE);
                                        } else {
                                            // A status value that isn't an integer makes parseInt
                                            // throw NumberFormatException rather than
                                            // JSONException.
                                            Integer successGetAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken = Integer.parseInt(json_Data.getString("successGetAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken"));

                                            if (successGetAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken == 0) {
                                                //onError
                                                String title = "Carregamento das Aulas de Grupo";
                                                if (json_Data.has("title")) {
                                                    title = json_Data.getString("title");
                                                }

                                                if (json_Data.has("message")) {
                                                    String message = json_Data.getString("message");
                                                    showAlertDialogMessageNoClass(title, message);

                                                    relativeChooseClass.setVisibility(View.GONE);
                                                } else if (json_Data.has("maxMinutes")) { //no classes found in interval of minutes defined by param
                                                    checkMaxMinutes(json_Data.getString("maxMinutes"));
                                                } else {
                                                    showAlertDialogMessageNoClass("Número de sócio inexistente", "Por favor verifique o número de sócio inserido");

                                                    relativeChooseClass.setVisibility(View.GONE);
                                                }
                                            } else if (successGetAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken == 1) { //sucesso

                                                //Verifica se o ginasio está aberto nesse dia
                                                JSONArray json_arrayDataHolidays;
                                                // Holidays for this form come from
                                                // getAllHolidaysInGymWithoutNumSocio, and a missing
                                                // array counts as no holidays.
                                                try {
                                                    if (new JSONObject(stringResponse).has("getAllHolidaysInGymWithoutNumSocio")) {
                                                        json_arrayDataHolidays = new JSONObject(stringResponse).getJSONArray("getAllHolidaysInGymWithoutNumSocio");
                                                    } else {
                                                        json_arrayDataHolidays = new JSONArray();
                                                    }

                                                    for (int i = 0; i < json_arrayDataHolidays.length(); i++) {
                                                        JSONObject json_dataHolidays = json_arrayDataHolidays.getJSONObject(i);

                                                        String diaFeriado = json_dataHolidays.getString("dia");
                                                        String descricaoFeriado = json_dataHolidays.getString("descricao");

                                                        String horaAbertura = json_dataHolidays.getString("horaAbertura");
                                                        String horaEncerramento = json_dataHolidays.getString("horaEncerramento");

                                                        HolidaysItem newHoliday = new HolidaysItem(diaFeriado, descricaoFeriado, horaAbertura, horaEncerramento);
                                                        arrayHolidays.add(newHoliday);
                                                    }
                                                } catch (JSONException e1) {
                                                }

                                                Calendar c = Calendar.getInstance();
                                                Date currentDate = c.getTime();

                                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                                                String formattedDate = df.format(currentDate);

                                                // Closed-day check for the without-member form:
                                                // today's holiday with an empty opening hour stops
                                                // loading.
                                                for (HolidaysItem hi : arrayHolidays) {
                                                    if (formattedDate.equals(hi.diaFeriado)) {
                                                        if (hi.getHoraAbertura().length() == 0) {
                                                            showAlertDialogMessageNoClass("Ginásio Encerrado", "Informamos que durante o dia de hoje, o ginásio não possui aulas de grupo disponíveis");

                                                            relativeChooseClass.setVisibility(View.GONE);
                                                            return;
                                                        }
                                                    }
                                                }

                                                //---------------LOAD ALL THE CLASSES------------------//
                                                if (json_Data.has("numSocio")) {
                                                    prefs.edit().putString("numSocio", json_Data.getString("numSocio")).apply();
                                                }

                                                // Reads the without-member class array; each entry
                                                // needs descricao and nome_imagem, while
                                                // horaProximaAula is optional.
                                                JSONArray json_classes = new JSONObject(stringResponse).getJSONArray("getAllActivitiesOfTodayInGymFilteredWithoutNumSocioWithToken");

                                                listClasses = new ArrayList<ClassItem>();
                                                planos = new StringBuilder();

                                                SharedPreferences.Editor editorPrefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).edit();

                                                for (int i = 0; i < json_classes.length(); i++) {
                                                    JSONObject json_aula = json_classes.getJSONObject(i);

                                                    String horaProximaAula = "";
                                                    if (json_aula.has("horaProximaAula")) {
                                                        horaProximaAula = json_aula.getString("horaProximaAula");
                                                    }

                                                    listClasses.add(new ClassItem(json_aula.getString("descricao"), json_aula.getString("nome_imagem"), null, horaProximaAula));

                                                    editorPrefs.putString("aula_" + i, json_aula.getString("descricao"));
                                                    editorPrefs.putString("aula_imagem" + i, json_aula.getString("nome_imagem"));
                                                }

                                                for (ClassItem ci : listClasses) {
                                                    String imageUrlGroupClasses = "https://cdn.gymapp.example/images/gym/group_classes/mobile/" + ci.nome_imagem + ".jpg";
                                                    imageLoaderGroupClasses.DisplayImage(imageUrlGroupClasses, ci.nome_imagem, ci);
                                                }

                                                editorPrefs.putInt("numero_aulas", json_classes.length());

                                                Date today = new Date();
                                                SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
                                                String date = DATE_FORMAT.format(today);

                                                editorPrefs.putString("lastRequestClasses", date);

                                                // commit saves the cache synchronously before the
                                                // grid is drawn.
                                                editorPrefs.commit();

                                                configureGridLayout();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // Any JSONException in the handling shows the retry toast and closes
                            // the screen without applying the logout rule.
                            e.printStackTrace();

                            Toast.makeText(
                                    getBaseContext(),
                                    "Falhou o carregamento das aulas de grupo\n\nPor favor, tente novamente.",
                                    Toast.LENGTH_LONG).show();

                            finish();
                        }
                    }

                    // Same failure path as the member request: dismiss, apply the logout rule,
                    // finish, then toast.
                    @Override
                    public void onFailure(
                            int statusCode,
                            cz.msebera.android.httpclient.Header[] headers,
                            byte[] bytes, Throwable throwable) {
                        progressDialog.dismiss();

                        SharedPreferences prefs = getSharedPreferences(
                                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

                        String tipoLogOut = prefs.getString("logOutMode", "Área seleccionada");
                        Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);
                        if(tipoLogOut.equals("Área seleccionada") || ModusOperandi == 1) {
                            Intent mainScreen = new Intent(getApplicationContext(),VirtualGymLoginClassActivity.class);
                            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            Bundle bundle = new Bundle();
                            bundle.putString("MACADRESS","sim");
                            mainScreen.putExtras(bundle);
                            startActivity(mainScreen);
                        }
                        finish();
                        Toast.makeText(
                                getBaseContext(),

                                "Falhou a comunicação com o servidor.\n\nPor favor, tente novamente.",
                                Toast.LENGTH_LONG).show();
                    }
                });

    }


    /**
     * Runs once the screen is finished. It asks for garbage collection twice (System.gc forwards
     * to Runtime.gc), dismisses a progress dialog that is still open so its window isn't leaked,
     * and cancels every tile timer so no task keeps posting to the destroyed views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();
        Runtime runtime = Runtime.getRuntime();

        runtime.gc();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        for (Timer timer : tileTimers) {
            timer.cancel();
        }
    }

    /**
     * Error dialog that ends the screen: its OK button applies the logout rule and finishes.
     * Cancelable is left at its default, so closing the dialog with back skips this handler. The
     * screen then stays open until the inactivity timeout closes it.
     */
    private void showAlertDialogMessageNoClass(String title, String alertMsg) {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(
                OnVirtualGymChooseClasses.this);

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(alertMsg);

        // On pressing Ok button
        alertDialog.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    // Same logout rule as disconnectCallback, so the OK button and the timeout
                    // leave the screen the same way.
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences prefs = getSharedPreferences(
                                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

                        String tipoLogOut = prefs.getString("logOutMode", "Área seleccionada");
                        Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);
                        if(tipoLogOut.equals("Área seleccionada") || ModusOperandi == 1) {
                            Intent mainScreen = new Intent(getApplicationContext(),VirtualGymLoginClassActivity.class);
                            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            Bundle bundle = new Bundle();
                            bundle.putString("MACADRESS","sim");
                            mainScreen.putExtras(bundle);
                            startActivity(mainScreen);
                        }
                        finish();
                    }
                });

        // Showing Alert Message
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        android.app.AlertDialog alertDialogBox = alertDialog.create();
        alertDialogBox.show();
    }

    /**
     * Informational dialog whose OK button only closes the dialog and leaves the screen as it is;
     * ConnectionDetector uses it.
     */
    private void showAlertDialogMessage(String title, String alertMsg) {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(
                OnVirtualGymChooseClasses.this);

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(alertMsg);

        // On pressing Ok button
        alertDialog.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // Showing Alert Message
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        android.app.AlertDialog alertDialogBox = alertDialog.create();
        alertDialogBox.show();
    }

    /**
     * restarts the inactivity timer. called from onResume() and on every
     * user interaction
     **/
    public void resetDisconnectTimer() {
        // remove all pending runnable from the message queue.
        disconnectHandler.removeCallbacks(disconnectCallback);

        // then schedule runnable:
        disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
    }

    /** listener getting notified with user interaction. **/
    @Override
    public void onUserInteraction() {
        resetDisconnectTimer(); // restart timer when there's interaction with the user.
    }

    /**
     * Stops the timeout while another screen, such as the class screen, is in front, so the timer
     * can't finish this one in the background. onResume restarts it.
     */
    @Override
    public void onStop() {
        super.onStop();

        stopDisconnectTimer();
    }

    /**
     * A btReservar flag present on return is removed so it acts once; then the logout rule is
     * applied and the screen finished. The inactivity timer is restarted in every case, and onStop
     * clears it again after a finish.
     */
    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        if(prefs.contains("btReservar")){
            prefs.edit().remove("btReservar").apply();

            String tipoLogOut = prefs.getString("logOutMode","Área seleccionada");
            Integer ModusOperandi = prefs.getInt("ModusOperandi",-1);
            if(tipoLogOut.equals("Área seleccionada") || ModusOperandi == 1) {
                Intent mainScreen = new Intent(getApplicationContext(),VirtualGymLoginClassActivity.class);
                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                bundle.putString("MACADRESS","sim");
                mainScreen.putExtras(bundle);
                startActivity(mainScreen);
            }
            finish();
        }

        resetDisconnectTimer();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Receiver for connectivity changes. EXTRA_NO_CONNECTIVITY, read as false when absent, decides
     * the outcome: true shows a no-internet dialog and disables buttonLogin, and false enables it
     * again.
     */
    protected class ConnectionDetector extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean noConnectivity = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            if (noConnectivity) {
                Log.i("Test", "No connection");
                showAlertDialogMessage("Erro",
                        "Lamentamos mas o seu smartphone não possui ligação à internet.");
                buttonLogin.setEnabled(false);
            } else {
                buttonLogin.setEnabled(true);
            }
        }
    }

    /**
     * Turns the server's maxMinutes window into Portuguese text and shows a try-later dialog. At
     * 60 minutes or more it splits into hours and minutes: 90 gives "1 hora(s) e 30 minuto(s)" and
     * 120 gives "2 hora(s)". Below 60, 45 stays "45 minuto(s)". A non-numeric value makes parseInt
     * throw.
     */
    public void checkMaxMinutes(String maxMinutes){
        final SharedPreferences prefs = getSharedPreferences(
                "com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        String valorHoras = "";
        long diffTime = Integer.parseInt(maxMinutes);
        if(diffTime >= 60) { //converter para horas
            long diffTimeMinutes = diffTime % 60;
            diffTime = (diffTime / 60);

            if(diffTimeMinutes == 0){
                valorHoras = "na(s) próxima(s) " + diffTime + " hora(s)";
            } else {
                valorHoras = "na(s) próxima(s) " + diffTime + " hora(s) e " + diffTimeMinutes + " minuto(s)";
            }
        } else {
            valorHoras = "no(s) próximo(s) " + diffTime + " minuto(s)";
        }

        // A studio list is added only when a description is stored and classRoomSize differs from
        // classRoomSizeSelected. The description loses each "Estúdio" and its ", " separators
        // become " | ", so "Estúdio A, Estúdio B" becomes " A |  B". The grid is hidden only in
        // the branch without studios.
        String estudio = prefs.getString("classRoomDescrition", "");
        int estudioSize = prefs.getInt("classRoomSize", 0);
        int estudioSizeSelected = prefs.getInt("classRoomSizeSelected", 0);
        if(estudio.length() > 0 && (estudioSize != estudioSizeSelected)) {
            String estudiosFinal = estudio.replace("Estúdio", "").replaceAll(", ", " | ");

            showAlertDialogMessageNoClass("Tente mais tarde por favor", "Para o seu plano de aulas, " + valorHoras + " e estúdio(s) " + estudiosFinal + ", não existem aulas que possa reservar.");
        } else {
            showAlertDialogMessageNoClass("Tente mais tarde por favor", "Para o seu plano de aulas, " + valorHoras + ", não existem aulas que possa reservar.");
            relativeChooseClass.setVisibility(View.GONE);
        }
    }

    /**
     * One day from the holiday list, with its strings kept exactly as the server sent them. An
     * empty horaAbertura makes the success handlers report the gym closed; otherwise a tile click
     * passes horaAbertura and horaEncerramento to the class screen. As a non-static inner class,
     * each instance holds a reference to the activity.
     */
    public class HolidaysItem {

        /**
         * diaFeriado is compared against today's date formatted as yyyy-MM-dd. The hour fields may
         * be empty strings, and the code tests their length.
         */
        public String diaFeriado, descricaoFeriado, horaAbertura, horaEncerramento;

        public HolidaysItem(String diaFeriado, String descricaoFeriado,
                            String horaAbertura, String horaEncerramento) {
            this.diaFeriado = diaFeriado;
            this.descricaoFeriado = descricaoFeriado;

            this.horaAbertura = horaAbertura;
            this.horaEncerramento = horaEncerramento;
        }

        public String getDiaFeriado() {
            return diaFeriado;
        }

        /**
         * The success handlers test this getter for empty text to decide whether today is closed,
         * and tile clicks read it as an extra.
         */
        public String getHoraAbertura() {
            return horaAbertura;
        }

        public String getHoraEncerramento() {
            return horaEncerramento;
        }
    }
}
