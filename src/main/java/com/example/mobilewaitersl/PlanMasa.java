/*
 * Shows a restaurant table plan and opens the order of the table a waiter taps. Tables of the
 * chosen plan, with open-order state and the waiter's colour, are loaded through a SQL-over-HTTP
 * endpoint and drawn as absolutely positioned buttons scaled to the screen width. A tap runs the
 * checks in verificari, which lock the table, then finds or creates the table's order on a worker
 * thread, loads its positions and opens sconsum2. Timers and a worker thread poll for
 * kitchen-finished orders and pending online orders, answering with a dialog, sound, vibration, a
 * badge on a button or a system notification. Flags such as facVerificare, isClicked,
 * activityVisible, active and activityClosed coordinate these pollers with the foreground flow and
 * must be reset on every exit path.
 */
package com.example.mobilewaitersl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mobilewaitersl.utils.MessageDisplayer;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate builds the plan buttons, loads the first plan and starts every poller; onActivityResult
 * reloads after a child screen closes; onDestroy stops the activity timer, the worker loop and the
 * online-order timer.
 */
public class PlanMasa extends Activity {

    private Biblio myBiblio;

    public static final String pr_nr_intern = "com.example.myfirstapp.pr_nrPlan";
    public static final String pr_nrPlan = "com.example.myfirstapp.pr_nrPlan";

    /**
     * Internal number of the order being opened. try_consum_alip_old fills it from an open order
     * or from myBiblio.da_urmat, and afis_sconsum reads it; an empty value means no order number
     * could be obtained.
     */
    private String nr_intern = "";
    /**
     * Comma-separated table numbers built by verific_comenzi for the alert text; rows (5,'A1') and
     * (7,'B2') give "5, 7".
     */
    private String myMese = "";
    /**
     * Same rows as quoted internal numbers, e.g. "'A1', 'B2'", ready to drop into the SQL IN list
     * of act_comenzi_finalizate.
     */
    private String myListNr_intern = "";

    /**
     * Tracks the screen state for PhoneUnlockedReceiver: cleared on SCREEN_OFF and set on
     * USER_PRESENT, so the plan reloads only on the first unlock after the screen went off.
     */
    private Boolean screenON_OFF = false;
    /**
     * False while sconsum2 is open; the unlock receiver reloads the plan only when this is true.
     */
    private Boolean onPlanMasa = true;

    /**
     * Set to false just before a child activity starts and back to true in onActivityResult;
     * startTimer posts no online-order checks while it is false, and onStop uses it to tell
     * leaving the app apart from opening a child screen.
     */
    private boolean activityVisible = true;

    /**
     * Shown by masaSelect while a table opens; each path of the open-table flow, success or
     * failure, has to dismiss it.
     */
    private ProgressDialog progress;
    private Connection pConSQL = null;
    private Vibrator vibe;
    View viewMese;

    /**
     * Table numbers in the same order as the buttons of the current plan; a button's click handler
     * passes its position here through masaSelect.
     */
    private ArrayList<String> myMeseList = new ArrayList<String>();

    private ProgressBar prBar;

    private MediaPlayer mp1;

    /**
     * Plan ids and, in the next list, plan names, filled in parallel by setPlanuri; index i
     * belongs to plan button cmd(i+1) and to plan number i+1 when swiping.
     */
    private ArrayList<BigDecimal> myPlanListId = new ArrayList<BigDecimal>();

    private ArrayList<String> myPlanListNume = new ArrayList<String>();

    private Handler handler = new Handler();
    private Timer myTmr;
    /**
     * Period in milliseconds of the kitchen-check timer; when VERIFICARE COMENZI is off it is
     * raised to 100000000 ms, about 27.8 hours, and the tick also checks cuVerificare.
     */
    private int tmrInterval=10000;  /*10 secunde*/

    /**
     * Gate for the kitchen-check tick: 1 lets verific_comenzi run, 0 holds it while an alert
     * dialog is pending, a check is in progress or sconsum2 is open.
     */
    private int facVerificare = 1;
    /**
     * Last count seen by LocalServiceKS; a notification goes out only when the count changes to a
     * nonzero value.
     */
    private int last_nr_comenzi_finalizate = 0;

    /**
     * 1 when the VERIFICARE COMENZI setting is ON; the timer tick does nothing otherwise.
     */
    private int cuVerificare = 0;

    /**
     * When true, the kitchen queries look at finished, unnotified positions in gest_esalon instead
     * of orders whose cod_stare is 'F'.
     */
    private boolean veriPozComenziKitchen = false;
    /**
     * Guards the first plan load in onCreate so it happens once.
     */
    private boolean ecran_incarcat=false;
    private int nrPlan;
    /**
     * Plan number currently shown; used to reload after a child screen, on unlock and after a
     * refused table, passed to sconsum2 and checked against ACCES DOAR LA PLAN.
     */
    private int nrPlan_afis;
    private String nrMasa;
    /**
     * Set by verificari: true for abbreviations ADM and OSPSE, which skip the check of who owns
     * the table's open order.
     */
    private boolean e_supervizor;
    /**
     * Waiter id owning the table's open order, parsed from cod_ospata; zero in try_consum_alip_old
     * means the owner could not be read.
     */
    private BigDecimal mycod_ospata;
    private static final int MESSAGE_CHECK_FOR_UPDATE = 1;

    /**
     * Ends the startTimer loop; set on confirmed back press and in onDestroy.
     */
    private boolean activityClosed=false;
    /**
     * False after onStop while no child screen is open; both background pollers send system
     * notifications only when it is false.
     */
    private boolean active=true;

    /**
     * Poll period in milliseconds for online orders and the kitchen service; the setting is in
     * seconds, so "30" becomes 30000.
     */
    private int intervalComenziOnline=20000;

    private Button cmd1, cmd2, cmd3, cmd4, cmd5, cmd6, cmd7, cmd8, cmdComenziOnline;

    private Intent serviceIntent;

    /**
     * Blocks a second table tap while one is being opened; every exit of the open-table flow sets
     * it back to false.
     */
    private boolean isClicked = false;

    /**
     * Receives MESSAGE_CHECK_FOR_UPDATE from the startTimer thread and does the query and button
     * update on the thread that created it.
     */
    private Handler updateUIHandler = null;

    /**
     * 1-based number of the plan shown, moved by swipes and kept in step with get_mese.
     */
    private int myPlan=1;

    private PhoneUnlockedReceiver receiver;
    private LocalService ls;

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.planmasa);

        // Above API level 9 the thread policy is set to permitAll, so StrictMode flags no disk or
        // network work done on the UI thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy =
                    new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Biblio must load its configuration before any daconfig call below reads a setting.
        myBiblio = new Biblio(this);
        myBiblio.setConfigs();

        vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        setTitle("Plan mese  (" + myBiblio.getOapplic_username() + ")");
        prBar = (ProgressBar)findViewById(R.id.prBar);
        viewMese = findViewById(R.id.listviewlayout);
        // Only left and right swipes add behaviour; the other gestures just call the listener's
        // own handlers.
        viewMese.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onClick() {
                super.onClick();
            }

            public void onDoubleClick() {
                super.onDoubleClick();
            }

            public void onLongClick() {
                super.onLongClick();
            }

            public void onSwipeUp() {
                super.onSwipeUp();
            }

            public void onSwipeDown() {
                super.onSwipeDown();
            }

            public void onSwipeLeft() {
                super.onSwipeLeft();

                // With SWIPE PLANURI MOBIL on, a left swipe moves to the next plan while one
                // exists. With 3 plans and myPlan 2, myPlan becomes 3, the title takes name index
                // 2 and get_mese(3) loads it; at plan 3 nothing happens.
                if (myBiblio.daconfig("SWIPE PLANURI MOBIL").equalsIgnoreCase("ON")) {
                    if (myPlan < myPlanListNume.size()) {
                        myPlan++;
                        setTitle("Plan mese  (" + myBiblio.getOapplic_username() + ") " + myPlanListNume.get(myPlan-1).trim());
                        get_mese(myPlan);
                    }
                }
            }

            public void onSwipeRight() {
                super.onSwipeRight();

                if (myBiblio.daconfig("SWIPE PLANURI MOBIL").equalsIgnoreCase("ON")) {
                    // A right swipe moves back one plan and stops at plan 1; the title takes the
                    // name at index myPlan-1.
                    if (myPlan > 1) {
                        myPlan--;
                        setTitle("Plan mese  (" + myBiblio.getOapplic_username() + ") " + myPlanListNume.get(myPlan-1).trim());
                        get_mese(myPlan);
                    }
                }
            }
        });

        // PLANURI VIZIBILE is a comma-separated list of plan numbers; the first entry is the plan
        // loaded on start, so "3,5" opens plan 3, and an empty setting opens plan 1.
        String planuriVizibile=myBiblio.daconfig("PLANURI VIZIBILE");

        if (!ecran_incarcat) {
            ecran_incarcat=true;
            if (planuriVizibile.contentEquals("")) {
                get_mese(1);
            } else {
                ArrayList<String> myListaPlanuri = new ArrayList<>(Arrays.asList(planuriVizibile.split(",")));
                get_mese(Integer.parseInt(myListaPlanuri.get(0)));
            }
        }

        // Sound played by verific_comenzi for finished orders; it is rewound before each play and
        // paused when the alert is confirmed.
        mp1=MediaPlayer.create(this,R.raw.oder_please);
        // Only with VERIFICARE COMENZI on does the kitchen service start polling and the activity
        // timer check; otherwise the timer period is pushed far out.
        if (myBiblio.daconfig("VERIFICARE COMENZI").trim().compareTo("ON")==0) {
            cuVerificare=1;
            final LocalServiceKS lsks = new LocalServiceKS();
            lsks.startService();
        } else {
            tmrInterval=100000000;
        }

        if (myBiblio.daconfig("NOTIFICARE KITCHEN POZITII FINALIZATE").contentEquals("ON")) {
            veriPozComenziKitchen = true;
        }

        // The setting is in seconds; Integer.parseInt throws NumberFormatException for a
        // non-numeric value, which onCreate does not catch.
        if (!myBiblio.daconfig("INTERVAL SCANARE COMENZI ONLINE RESTAURANT").isEmpty()) {
            intervalComenziOnline =  (Integer.parseInt(myBiblio.daconfig("INTERVAL SCANARE COMENZI ONLINE RESTAURANT"))) * 1000;
        }

        // The tick runs on the Timer thread and hands its work to the UI thread because
        // verific_comenzi shows toasts and dialogs. It checks only when cuVerificare and
        // facVerificare are both 1 and Wi-Fi is connected.
        myTmr = new Timer();
        myTmr.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (cuVerificare==1) {
                            if (facVerificare==1) {
                                ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                                NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                if (mWifi.isConnected()) {
                                    verific_comenzi();
                                }
                            }
                        }
                    }
                });
            }
        }, tmrInterval, tmrInterval);


        // Opens the online orders screen with request code 5; activityVisible is cleared first so
        // startTimer stops posting checks until onActivityResult runs.
        cmdComenziOnline = (Button) findViewById(R.id.cmdComenziOnline);
        cmdComenziOnline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {

                Intent intent = new Intent(PlanMasa.this, comenziOnline.class);
                activityVisible = false;
                vibe.vibrate(100);
                startActivityForResult(intent, 5);

            }
        });

        // Each of the eight plan buttons loads plan n after the API connection test passes, titled
        // with name index n-1; without a connection it only shows the warning dialog.
        cmd1 = (Button) findViewById(R.id.cmd1);
        cmd1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                if (myBiblio.testConxiuneAPI()) {
                    setTitle("Plan mese  (" + myBiblio.getOapplic_username() + ") " + myPlanListNume.get(0).trim());
                    get_mese(1);
                } else {
                    MessageDisplayer.displayMessage(PlanMasa.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
                }
            }
        });

        cmd2 = (Button) findViewById(R.id.cmd2);
        cmd2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                if (myBiblio.testConxiuneAPI()) {
                    setTitle("Plan mese  (" + myBiblio.getOapplic_username() + ") " + myPlanListNume.get(1).trim());
                    get_mese(2);
                } else {
                    MessageDisplayer.displayMessage(PlanMasa.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
                }
            }
        });

        cmd3 = (Button) findViewById(R.id.cmd3);
        cmd3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                if (myBiblio.testConxiuneAPI()) {
                    get_mese(3);
                    setTitle("Plan mese  (" + myBiblio.getOapplic_username() + ") " + myPlanListNume.get(2).trim());
                } else {
                    MessageDisplayer.displayMessage(PlanMasa.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
                }
            }
        });

        cmd4 = (Button) findViewById(R.id.cmd4);
        cmd4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                if (myBiblio.testConxiuneAPI()) {
                    get_mese(4);
                    setTitle("Plan mese  (" + myBiblio.getOapplic_username() + ") " + myPlanListNume.get(3).trim());
                } else {
                    MessageDisplayer.displayMessage(PlanMasa.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
                }
            }
        });

        cmd5 = (Button) findViewById(R.id.cmd5);
        cmd5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                if (myBiblio.testConxiuneAPI()) {
                    get_mese(5);
                    setTitle("Plan mese  (" + myBiblio.getOapplic_username() + ") " + myPlanListNume.get(4).trim());
                } else {
                    MessageDisplayer.displayMessage(PlanMasa.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
                }
            }
        });

        cmd6 = (Button) findViewById(R.id.cmd6);
        cmd6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                if (myBiblio.testConxiuneAPI()) {
                    get_mese(6);
                    setTitle("Plan mese  (" + myBiblio.getOapplic_username() + ") " + myPlanListNume.get(5).trim());
                } else {
                    MessageDisplayer.displayMessage(PlanMasa.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
                }
            }
        });

        cmd7 = (Button) findViewById(R.id.cmd7);
        cmd7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                if (myBiblio.testConxiuneAPI()) {
                    get_mese(7);
                    setTitle("Plan mese  (" + myBiblio.getOapplic_username() + ") " + myPlanListNume.get(6).trim());
                } else {
                    MessageDisplayer.displayMessage(PlanMasa.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
                }
            }
        });

        cmd8 = (Button) findViewById(R.id.cmd8);
        cmd8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                if (myBiblio.testConxiuneAPI()) {
                    get_mese(8);
                    setTitle("Plan mese  (" + myBiblio.getOapplic_username() + ") " + myPlanListNume.get(7).trim());
                } else {
                    MessageDisplayer.displayMessage(PlanMasa.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
                }
            }
        });

        // With this setting the eight plan buttons share one layout object with weight 1, so they
        // split the row width evenly.
        if (myBiblio.daconfig("BUTOANE PLANURI MESE MODIFICATE").equalsIgnoreCase("ON")) {
            LinearLayout.LayoutParams buttonparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            cmd1.setLayoutParams(buttonparam);
            cmd2.setLayoutParams(buttonparam);
            cmd3.setLayoutParams(buttonparam);
            cmd4.setLayoutParams(buttonparam);
            cmd5.setLayoutParams(buttonparam);
            cmd6.setLayoutParams(buttonparam);
            cmd7.setLayoutParams(buttonparam);
            cmd8.setLayoutParams(buttonparam);
        }

        // Each button stays visible if its digit appears anywhere in the setting; "2,5" keeps cmd2
        // and cmd5 and hides the other six.
        if (!planuriVizibile.contentEquals("")) {
            if (!planuriVizibile.contains("1")) {cmd1.setVisibility(View.GONE);}
            if (!planuriVizibile.contains("2")) {cmd2.setVisibility(View.GONE);}
            if (!planuriVizibile.contains("3")) {cmd3.setVisibility(View.GONE);}
            if (!planuriVizibile.contains("4")) {cmd4.setVisibility(View.GONE);}
            if (!planuriVizibile.contains("5")) {cmd5.setVisibility(View.GONE);}
            if (!planuriVizibile.contains("6")) {cmd6.setVisibility(View.GONE);}
            if (!planuriVizibile.contains("7")) {cmd7.setVisibility(View.GONE);}
            if (!planuriVizibile.contains("8")) {cmd8.setVisibility(View.GONE);}
        }

        // Must run after the buttons are looked up, because setPlanuri writes their labels and
        // hides the ones with no plan behind them.
        get_planuri();

        // Listens for unlock and screen-off so the plan is refreshed when the phone is unlocked;
        // onDestroy unregisters it.
        receiver = new PhoneUnlockedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.USER_PRESENT");
        filter.addAction("android.intent.action.SCREEN_OFF");
        registerReceiver(receiver, filter);

        // The handler must exist before startTimer, whose thread sends messages to it;
        // LocalService then polls on its own timer to raise notifications while the app is in the
        // background.
        if (myBiblio.daconfig("PRELUARE COMENZI ONLINE RESTAURANT").equalsIgnoreCase("ON")) {
            createUpdateUiHandler();
            startTimer();
            ls = new LocalService();
            ls.startService();
        } else {
            cmdComenziOnline.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for both request codes, 1 from sconsum2 and 5 from the online orders screen:
        // reloads the shown plan, then re-enables table taps and kitchen checks.
        get_mese(nrPlan_afis);
        onPlanMasa=true;
        isClicked=false;
        facVerificare = 1;
        // Refreshes the online-order badge at once instead of waiting for the next startTimer
        // tick, and vibrates if orders are pending.
        if (myBiblio.daconfig("PRELUARE COMENZI ONLINE RESTAURANT").equalsIgnoreCase("ON")) {
            int nrCom = getNumarComenziOnline();
            updateButtonComenziOnline(nrCom);
            if (nrCom > 0) {
                vibe.vibrate(800);
            }
        }
        // Set last so startTimer posts checks again only after this refresh.
        activityVisible = true;
    }

    @Override
    public void onBackPressed() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Confirming stops the kitchen checks and ends the startTimer loop before the activity
        // finishes; "Nu" just closes the dialog.
        builder.setMessage("Inchideti planul de mese?").setCancelable(false).setPositiveButton("Da",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        facVerificare = 0;
                        activityClosed=true;
                        finish();
                    }
                });
        builder.setNegativeButton("Nu", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void stopService() {
        stopService(serviceIntent);
    }

    /**
     * Builds a query for one plan, waits for the HTTP result and hands it to setAdapterMese to
     * redraw the buttons; on failure the buttons already on screen stay as they are.
     */
    private void get_mese(int nrPlan) {

        // The first branch returns tables of the plan with an open order (inchis = 0) and the
        // owning waiter's culoare; the second returns the plan's tables without an open order,
        // with inchis forced to 1 and culoare 0, so setAdapterMese paints them white. Both skip
        // tipobj 'P', and rows come sorted by ptop, then pleft.
        String guerryString= "SELECT  c.nr_masa AS numar, " +
                " (case when c.inchis=1 then SPACE(7) else 'Ocupat' end) as stare, " +
                " c.inchis, " +
                " c.cod_ospata, c.nr_intern  " +
                ", m.ptop, m.pleft  " +
                ", m.lungime, m.marime  " +
                ", m.tipobj  " +
                ", u.culoare  " +
                "FROM gest_masa m, gest_comanda c,    " +
                Biblio.adminslDB + "..gene_user u  " +
                "WHERE c.nr_masa = m.numar " +
                " AND c.inchis = 0 " +
                " AND m.tipobj != 'P' " +
                " AND m.nrplan = " + nrPlan +
                " AND c.cod_ospata = u.iduser " +
                " UNION ALL " +
                " SELECT  m.numar, " +
                " SPACE(7) as stare, " +
                " CAST((1) AS bit) as inchis, " +
                " 0 as cod_ospata, " +
                " space(10) as nr_intern  " +
                ", m.ptop, m.pleft  " +
                ", m.lungime, m.marime  " +
                ", m.tipobj  " +
                ", 0 as culoare  " +
                "FROM gest_masa m  " +
                "WHERE m.nrplan = " + nrPlan +
                " AND m.tipobj != 'P' " +
                " AND m.numar NOT IN (SELECT  c.nr_masa AS numar " +
                " FROM gest_comanda c, gest_masa m " +
                " WHERE c.nr_masa = m.numar " +
                " AND c.inchis = 0 " +
                " AND m.tipobj != 'P' " +
                " AND m.nrplan = " + nrPlan + ")" +

                "  ORDER BY ptop, pleft ";

        // Updated before the request, so later reloads and swipes target this plan even if this
        // load fails.
        nrPlan_afis=nrPlan;
        myPlan=nrPlan;

        OkHttpHandler okHttpHandler=new OkHttpHandler();
        JSONObject json;

        try {

            // get() blocks the caller until the background request finishes; a null string means
            // the HTTP call failed.
            String s= okHttpHandler.execute(guerryString).get();

            if (s==null) {
                mesaj();
                return;
            }

            json = new JSONObject(s);
            setAdapterMese(json);

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Called from the timer tick on the UI thread. facVerificare is cleared first so no new check
     * starts while this one runs or while its alert is open; each path puts it back to 1.
     */
    private void verific_comenzi() {
        facVerificare = 0;
        myMese = "";
        myListNr_intern = "";
        try {

            // The default query lists the user's open orders whose cod_stare is 'F'; the position
            // variant groups by table and order, so an order with several finished, unnotified
            // positions is listed once.
            String querry = "SELECT  c.nr_masa,  c.nr_intern  FROM gest_comanda c  WHERE c.inchis = 0  AND c.cod_ospata =  " + Biblio.getOapplic_iduser().toString() + " AND c.cod_stare='F'  ORDER BY 1 ";
            if (veriPozComenziKitchen) {
                querry=" SELECT c.nr_masa       , c.nr_intern  FROM gest_comanda c           LEFT JOIN gest_esalon e ON e.nr_intern = c.nr_intern  WHERE c.inchis = 0       AND c.cod_ospata = "+Biblio.getOapplic_iduser().toString()+"      AND e.stare_fact = 'F'       AND e.notificat = 0  GROUP BY c.nr_masa       , c.nr_intern  ORDER BY 1 ";
            }

            String result = myBiblio.daHTTP_SQL(querry);

            if (result == null) {
                mesaj();
                return;
            }

            // The separator is added after every row but the last; rows (5,'A1') and (7,'B2') give
            // "5, 7" and "'A1', 'B2'".
            int nrRand = 0;
            JSONArray array = new JSONObject(result).getJSONArray("recordset");
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    nrRand=nrRand+1;
                    JSONObject recordLine = array.getJSONObject(i);

                    myMese = myMese + recordLine.getString("nr_masa").trim();
                    myListNr_intern = myListNr_intern + ("'"+recordLine.getString("nr_intern").trim()+"'");

                    if (nrRand!=array.length()) {
                        myMese = myMese + ", ";
                        myListNr_intern = myListNr_intern + ", ";
                    }
                }
            }

            if (myListNr_intern != "") {
                // Rewinds before playing so the sound starts from the beginning even if an earlier
                // alert paused it halfway.
                mp1.seekTo(0);
                mp1.start();
                Vibrator vb1 = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                long[] pattern = {0, 200, 210, 300, 410, 200, 210, 300};
                vb1.vibrate(pattern, -1);

                // The dialog cannot be cancelled, so the kitchen checks stay off until Ok is
                // pressed; Ok pauses the sound, marks the listed orders as notified and re-enables
                // checking.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage("Exista comenzi de bucatarie finalizate pt. mesele: \n" + myMese).setCancelable(false).setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mp1.pause();
                                act_comenzi_finalizate(myListNr_intern);
                                facVerificare = 1;
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();

            } else {
                facVerificare = 1;
            }

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Eroare: " +e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            Log.v("Error connection", "" + e.getMessage());
            facVerificare = 1;
        }
    }

    /**
     * Marks the orders in listNri as reported so the next check skips them. The order-level mode
     * blanks cod_stare; the position mode sets notificat = 1 only on finished, unnotified
     * positions. listNri must be the quoted, comma-separated list from verific_comenzi.
     */
    private void act_comenzi_finalizate(String listNri) {
        try {

            String querry = " UPDATE gest_comanda    SET cod_stare = ''  WHERE inchis = 0    AND nr_intern IN ( " + listNri +" )";
            if (veriPozComenziKitchen) {
                querry=" UPDATE gest_esalon    SET notificat = 1  WHERE notificat = 0    AND stare_fact = 'F'    AND nr_intern IN ( " + listNri +" )";
            }

            String result = myBiblio.daHTTP_SQL(querry);

            if (result == null) {
                mesaj();
                return;
            }

            // Parsing the reply makes a non-JSON reply throw JSONException, which lands in the
            // catch and shows the error toast.
            new JSONObject(result);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Eroare: " +e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            Log.v("Error connection", "" + e.getMessage());
        }
    }

    /**
     * Rules checked before a table opens, each returning false with a toast at the first failure:
     * closed business day, user set and nonzero, allowed role, allowed plan, then ownership of the
     * table's open order. When every rule passes, the table is marked islock = 1.
     */
    private boolean verificari() {

        String result="";
        // If the first ten characters of the latest data_econo equal today's date in yyyy-MM-dd,
        // the day is closed. A null result skips this rule; an empty recordset throws in
        // getJSONObject(0) and is caught, so the rule also passes.
        result=myBiblio.daHTTP_SQL("SELECT TOP 1 data_econo FROM gest_inchid ORDER BY data_econo desc");

        if (result!=null) {

            JSONObject jsonObject= null;
            try {
                jsonObject = new JSONObject(result);
                JSONArray array=jsonObject.getJSONArray("recordset");

                String data=array.getJSONObject(0).getString("data_econo").trim().substring(0, 10);
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                String date = df.format(Calendar.getInstance().getTime());

                if (data.compareToIgnoreCase(date) == 0) {
                    Toast.makeText(PlanMasa.this, "Nu puteti introduce comenzi pe data " + data + " deoarece aceasta zi a fost inchisa.", Toast.LENGTH_LONG).show();
                    return false;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        if (myBiblio.getOapplic_iduser()==null) {
            Toast.makeText(getApplicationContext(), "Nu s-a ales un utilizator!", Toast.LENGTH_LONG).show();
            return false;
        }

        if (myBiblio.getOapplic_iduser().compareTo(BigDecimal.ZERO)==0) {
            Toast.makeText(getApplicationContext(), "Nu puteti introduce comenzi cu acest utilizator, autentificati-va cu un utilizator de tip ospatar!", Toast.LENGTH_LONG).show();
            return false;
        }

        // The non-short-circuit & evaluates all four comparisons; only ADM, OSP, OSPST and OSPSE
        // may enter orders.
        if (!myBiblio.getOapplic_abreviere().equals("ADM") & !myBiblio.getOapplic_abreviere().equals("OSP") & !myBiblio.getOapplic_abreviere().equals("OSPST") & !myBiblio.getOapplic_abreviere().equals("OSPSE")) {
            Toast.makeText(getApplicationContext(), "Nu puteti introduce comenzi cu acest tip de utilizator, autentificati-va cu un utilizator de tip ospatar sau administrator!", Toast.LENGTH_LONG).show();
            return false;
        }

        if (!myBiblio.getOapplic_abreviere().equals("ADM") & !myBiblio.getOapplic_abreviere().equals("OSPSE")) {
            e_supervizor = false;
        } else {
            e_supervizor=true;
        }

        // The setting is wrapped in commas, e.g. "1,3" becomes ",1,3,", and ",<plan>" is passed to
        // myBiblio.StrExtract; an empty result means the shown plan is not allowed.
        String str_planuri=myBiblio.daconfig("ACCES DOAR LA PLAN");

        if (!"".equals(str_planuri)) {
            str_planuri = "," + str_planuri + ",";
            String str_cautare = "," + String.valueOf(nrPlan_afis);
            str_cautare = myBiblio.StrExtract(str_planuri, str_cautare, "");
            if (str_cautare.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Nu puteti introduce comenzi pe acest plan de mese!", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        // verificam cine are comanda deschisa pe masa si blocam masa

        if ( !e_supervizor ){

            boolean existaComandaDeschisa=false;
            boolean esteDeschisaDeMine=false;

            OkHttpHandler okHttpHandler1=new OkHttpHandler();
            try {
                // Reads cod_ospata of open orders on this table; only the first row is used.
                String s=okHttpHandler1.execute(myBiblio.dacSQLn_NOU("gest_comanda","cod_ospata"," inchis=0 AND nr_masa='" + nrMasa + "'")).get();

                if (s==null) {
                    mesaj();
                    return false;
                }

                JSONArray jsonArray=new JSONObject(s).getJSONArray("recordset");
                if (jsonArray.length()>0) {

                    JSONObject recordLine=jsonArray.getJSONObject(0);

                    existaComandaDeschisa=true;
                    // Going through Double and BigDecimal.compareTo makes "12" and "12.0" equal to
                    // the user id 12, because compareTo ignores scale.
                    mycod_ospata = BigDecimal.valueOf(Double.parseDouble(recordLine.getString("cod_ospata")));
                    if (mycod_ospata.compareTo(myBiblio.getOapplic_iduser())==0) {
                        esteDeschisaDeMine=true;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (existaComandaDeschisa) {
                if (!esteDeschisaDeMine) {
                    Toast.makeText(getApplicationContext(), "Masa deschisa de un alt utilizator!", Toast.LENGTH_LONG).show();
                    get_mese(nrPlan_afis);
                    return false;
                } else {

                    // A failed lock write (null result) stops the open-table flow.
                    String myLockUpd = " Update gest_masa set islock=1 where numar='"+nrMasa+"' ;";

                    String result1 = myBiblio.daHTTP_SQL(myLockUpd);

                    if (result1 == null) {
                        mesaj();
                        return false;
                    }

                }
            } else {

                String myLockUpd = " Update gest_masa set islock=1 where numar='"+nrMasa+"' ;";

                String result1 = myBiblio.daHTTP_SQL(myLockUpd);

                if (result1 == null) {
                    mesaj();
                    return false;
                }

            }

        } else {

            String myLockUpd = " Update gest_masa set islock=1 where numar='"+nrMasa+"' ;";

            String result1 = myBiblio.daHTTP_SQL(myLockUpd);

            if (result1 == null) {
                mesaj();
                return false;
            }

        }

        return true;
    }

    /**
     * Loads all plans ordered by idplan into the plan lists and button labels, then sets the
     * static Biblio.TVA_REDUS when gene_genunit.tva_redus reads "true"; it is never cleared here.
     */
    private void get_planuri() {

        String guerryString="SELECT idplan        ,numeplan  FROM gest_plan  ORDER by idplan ";

        OkHttpHandler okHttpHandler=new OkHttpHandler();
        JSONObject json;

        try {

            String result=okHttpHandler.execute(guerryString).get();

            if (result==null) {
                mesaj();
                return;
            }

            json = new JSONObject(result);
            setPlanuri(json);

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        if (myBiblio.dacSQL("gene_genunit","tva_redus","1=1").compareToIgnoreCase("true")==0) {
            myBiblio.TVA_REDUS=true;
        }

    }

    /**
     * Runs on a new thread: finds the table's open order or creates one, loads its positions for
     * an existing order, then calls afis_sconsum on the UI thread. Each failure dismisses the
     * progress dialog and clears isClicked so another table can be tapped.
     */
    private void try_consum_alip_old() {
        new Thread(new Runnable() {
            public void run() {

                // Both sides are trimmed, so padding in the stored nr_masa does not hide an open
                // order.
                String myQuerry=" SELECT c.nr_intern  FROM gest_comanda c  WHERE  c.inchis = 0  AND RTRIM(LTRIM(c.nr_masa)) = '"+nrMasa.trim()+"'";

                OkHttpHandler okHttpHandler=new OkHttpHandler();

                try {

                    String s=okHttpHandler.execute(myQuerry).get();

                    if (s==null) {
                        mesaj();
                        progress.dismiss(); // oprim progressul
                        isClicked=false;
                        return;
                    }

                    JSONArray array=new JSONObject(s).getJSONArray("recordset");
                    if (array.length()>0) {
                        JSONObject recordLine=array.getJSONObject(0);
                        nr_intern=recordLine.getString("nr_intern");
                    } else {
                        nr_intern="";
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    progress.dismiss(); // oprim progressul
                    isClicked=false;
                    return;
                }

                Boolean e_nou = true;
                // No open order on the table: a new order row is created before opening.
                if (nr_intern.compareToIgnoreCase("") == 0) {
                    e_nou = true;
                    // myBiblio.da_urmat supplies the number for the new order; an empty result
                    // aborts the flow.
                    nr_intern = myBiblio.da_urmat(PlanMasa.this);

                    if (nr_intern.contentEquals("")) // test preluare nr_intern
                    {
                        progress.dismiss(); // oprim progressul
                        isClicked=false;
                        return;
                    }

                    Date datacom = null;
                    Time ttimecom = null;

                    // Order date and time come from the database server's getdate(), not the phone
                    // clock.
                    String myQuerryDatacom=" SELECT getdate() AS mytime ";

                    OkHttpHandler okHttpHandlerDatacom = new OkHttpHandler();
                    try {

                        String s=okHttpHandlerDatacom.execute(myQuerryDatacom).get();

                        if (s==null) {
                            mesaj();
                            isClicked=false;
                            progress.dismiss(); // oprim progressul
                            return;
                        }

                        JSONArray array=new JSONObject(s).getJSONArray("recordset");
                        String data=array.getJSONObject(0).getString("mytime");

                        // Characters 0–9 and 11–18 of mytime are taken, so one separator at
                        // position 10 is skipped and anything after the seconds, such as
                        // fractions, is dropped; other layouts make valueOf throw.
                        datacom = java.sql.Date.valueOf(data.substring(0, 10));   // trebuie formatat sub forma 2007-11-03
                        String time = data.substring(11, 19);
                        ttimecom = Time.valueOf(time);   // trebuie formatat sub forma 13:53:09

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progress.dismiss(); // oprim progressul
                        isClicked=false;
                        return;
                    }

                    // The new order is stored with tip_docum 'COM', id_aplicat 'AN' and the
                    // current user as cod_ospata.
                    String myQuerryInsert="INSERT INTO gest_comanda (tip_docum, nr_intern, data, ora, nr_masa, cod_ospata, id_aplicat) VALUES ('COM','"+ nr_intern +"', '"+datacom.toString()+"', '"+ttimecom.toString()+"', '"+nrMasa+"', "+ myBiblio.getOapplic_iduser()+", 'AN')";

                    OkHttpHandler okHttpHandlerInsert = new OkHttpHandler();

                    try {

                        String s=okHttpHandlerInsert.execute(myQuerryInsert).get();

                        if (s==null) {
                            mesaj();
                            progress.dismiss(); // oprim progressul
                            isClicked=false;
                            return;
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                    // A new order has no positions, so the position load is skipped and
                    // afis_sconsum opens it directly.
                    e_nou = true;

                } else {
                    e_nou = false;
                }

                if (!e_nou) {

                    // comanda existenta: preluam ospatarul comenzii
                    OkHttpHandler okHttpHandlertest = new OkHttpHandler();

                    try {

                        // Only a zero owner is refused below; ownership by another waiter is
                        // already rejected in verificari for non-supervisors. A null reply or no
                        // row sets the owner to zero.
                        String s=okHttpHandlertest.execute(myBiblio.dacSQLn_NOU("gest_comanda","cod_ospata"," nr_intern='" + nr_intern + "'")).get();

                        if (s!=null) {

                            JSONArray jsonArray=new JSONObject(s).getJSONArray("recordset");
                            if (jsonArray.length()>0) {

                                JSONObject recordLine=jsonArray.getJSONObject(0);
                                mycod_ospata = BigDecimal.valueOf(Double.parseDouble(recordLine.getString("cod_ospata")));

                            } else {
                                mycod_ospata= BigDecimal.ZERO;
                            }

                        } else {
                            progress.dismiss(); // oprim progressul
                            isClicked=false;
                            mycod_ospata= BigDecimal.ZERO;
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (mycod_ospata.compareTo(BigDecimal.ZERO)==0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                progress.dismiss(); // oprim progressul
                                isClicked=false;
                                Toast.makeText(getApplicationContext(), "Aceasta masa este ocupata de alt ospatar 2!", Toast.LENGTH_LONG).show();
                                get_mese(nrPlan_afis);
                            }
                        });
                        return;
                    }

                    // incarcam pozitiile comenzii existente
                    String myQuerrySelect="SELECT nomencla.denumire, esalon.cantitate, CASE WHEN esalon.cantitate=0 THEN CAST(esalon.suma - esalon.suma AS NUMERIC(14,2)) ELSE CAST(ROUND(esalon.suma/esalon.cantitate, 2) AS NUMERIC(14,2)) END AS pu, esalon.stare_prod, nomencla.cod AS cod, nomencla.cod_produs AS cod_produs, gestiuni.den_gest, esalon.nr_bon, esalon.poz, esalon.suma, esalon.pu_vanzare, gr.standard,esalon.nr_intpoz, nomencla.tip, gestiuni.cod_gest, esalon.procent, esalon.k_tva_poz, nomencla.k_tva, nomencla.um, nomencla.reteta_var, dbo.PrelMemo(esalon.obspoz, 'PREPARARE:', 200) AS preparare, esalon.nri_comand FROM gest_comanda comanda, gest_esalon esalon,  gest_nomencla nomencla, gest_nomencla gr, gest_gestiuni gestiuni  WHERE(comanda.inchis = 0)  AND gestiuni.cod_gest = esalon.cod_gest  AND nomencla.cod = esalon.cod  AND nomencla.cod_grupa = gr.cod  AND comanda.nr_intern = esalon.nr_intern  AND comanda.nr_intern = '"+nr_intern+"'  ORDER BY esalon.poz ";

                    OkHttpHandler okHttpHandlerSelect = new OkHttpHandler();

                    try {

                        String s=okHttpHandlerSelect.execute(myQuerrySelect).get();

                        if (s==null) {
                            mesaj();
                            progress.dismiss(); // oprim progressul
                            isClicked=false;
                            return;
                        }

                        JSONArray array=new JSONObject(s).getJSONArray("recordset");

                        ArrayList<pozcom> arPozCom_l = new ArrayList<>();

                        // Numeric columns arrive as strings and go through Double into BigDecimal;
                        // a JSON error in any row skips setArPozCom, and the screen still opens.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject recordLine = array.getJSONObject(i);

                            pozcom rPozCom = new pozcom();

                            rPozCom.setDenumire(recordLine.getString("denumire"));
                            rPozCom.setCantitate(BigDecimal.valueOf(Double.parseDouble(recordLine.getString("cantitate"))));
                            rPozCom.setPu(BigDecimal.valueOf(Double.parseDouble(recordLine.getString("pu"))));
                            rPozCom.setStare_prod(recordLine.getString("stare_prod"));
                            rPozCom.setCod(recordLine.getString("cod"));
                            rPozCom.setCod_produs(recordLine.getString("cod_produs"));
                            rPozCom.setDen_gest(recordLine.getString("den_gest"));
                            rPozCom.setNr_bon(BigDecimal.valueOf(Double.parseDouble(recordLine.getString("nr_bon"))));
                            rPozCom.setPoz(BigDecimal.valueOf(Double.parseDouble(recordLine.getString("poz"))));
                            rPozCom.setPu_vanzare(BigDecimal.valueOf(Double.parseDouble(recordLine.getString("pu_vanzare"))));
                            rPozCom.setStandard(recordLine.getString("standard"));
                            rPozCom.setNr_intpoz(recordLine.getString("nr_intpoz"));
                            rPozCom.setTip(recordLine.getString("tip"));
                            rPozCom.setCod_gest(recordLine.getString("cod_gest"));
                            rPozCom.setProcent(BigDecimal.valueOf(Double.parseDouble(recordLine.getString("procent"))));
                            rPozCom.setUm(recordLine.getString("um"));
                            rPozCom.setPreparare(recordLine.getString("preparare"));
                            rPozCom.setRetetaVar(recordLine.getBoolean("reteta_var"));
                            rPozCom.setSuma(BigDecimal.valueOf(Double.parseDouble(recordLine.getString("suma"))));
                            // A nonzero VAT key on the position wins over the product's key:
                            // k_tva_poz 0 with k_tva 2 gives 2.
                            int k_tva = recordLine.getInt("k_tva_poz");
                            if (k_tva != 0) {
                                rPozCom.setK_tva(k_tva);
                            } else {
                                rPozCom.setK_tva(recordLine.getInt("k_tva"));
                            }
                            rPozCom.setNri_comand(recordLine.getString("nri_comand"));

                            arPozCom_l.add(rPozCom);

                        }

                        MobileWaiterSL.setArPozCom(arPozCom_l);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // afis_sconsum dismisses the dialog and starts an activity, so it is posted to
                    // the UI thread in both branches.
                    runOnUiThread(new Runnable() {
                        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                        public void run() {
                            afis_sconsum();
                        }
                    });

                } else {

                    runOnUiThread(new Runnable() {
                        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                        public void run() {
                            afis_sconsum();
                        }
                    });

                }

            }
        }).start();

    }

    /**
     * Opens sconsum2 for nr_intern with NR_PLAN and NR_INTERN extras and request code 1, so
     * onActivityResult reloads the plan on return. Kitchen checks and the plan flags are switched
     * off first; an empty nr_intern only gives a toast.
     */
    private void afis_sconsum() {

        if (nr_intern.equalsIgnoreCase("")){
            progress.dismiss();
            Toast.makeText(getApplicationContext(), "Nu s-a reusit generarea/preluarea nr_intern!", Toast.LENGTH_SHORT).show();
        } else {
            progress.dismiss();
            facVerificare = 0;
            Intent intent = new Intent(this, sconsum2.class);
            Bundle extras=new Bundle();
            extras.putString("NR_PLAN", String.valueOf(nrPlan_afis));
            extras.putString("NR_INTERN", nr_intern);
            intent.putExtras(extras);
            onPlanMasa=false;
            activityVisible = false;

            startActivityForResult(intent,1);
        }
    }

    /**
     * Entry point of a table tap. position indexes myMeseList, which setAdapterMese fills in
     * button order.
     */
    private void masaSelect(int position) {

        progress = ProgressDialog.show(this, "Asteptati", "Deschidere masa...", true);

        vibe.vibrate(100);

        nrMasa=myMeseList.get(position);

        // filtram caracterele speciale din nr masa
        nrMasa = myBiblio.ChrTran(myBiblio.ChrTran(nrMasa, "<", ""), ">", "");

        // A table number left empty after the filtering is dropped before any query runs.
        if (nrMasa.isEmpty()) {
            progress.dismiss(); // oprim progressul
            isClicked=false;
            return;
        }

        // isLock stays "" on a null reply, an empty recordset or an exception, so the table counts
        // as unlocked.
        String isLock = "";
        OkHttpHandler okHttpIsLocked=new OkHttpHandler();

        try {
            String s = okHttpIsLocked.execute(myBiblio.dacSQLn_NOU("gest_masa", "islock", " numar='" + nrMasa + "'")).get();

            if (s!=null) {
                JSONArray jsonArray=new JSONObject(s).getJSONArray("recordset");

                if (jsonArray.length()>0) {
                    isLock = jsonArray.getJSONObject(0).getString("islock");
                }

            } else {
                isLock="";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // islock was read before verificari because verificari itself writes islock = 1; reading
        // it afterwards would always show the table as locked.
        boolean verificat = verificari();
        // A locked table that passes the checks gets the forced-unlock warning; an unlocked one
        // opens directly; a failed check only cleans up.
        if (isLock.compareToIgnoreCase("true")==0 && verificat) {
            deschideMasaBlocata();
        } else if (verificat) {
            try_consum_alip_old();
        } else {
            progress.dismiss(); // oprim progressul
            isClicked=false;
        }

    }

    /**
     * Rebuilds the plan from a recordset: one button per row, coloured by state and waiter, sized
     * and placed from the table's marime, lungime, ptop and pleft scaled to the screen width.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setAdapterMese(JSONObject jsonObject) {

        try {

            JSONArray array=jsonObject.getJSONArray("recordset");
            int nr = 0;

            AbsoluteLayout layout= (AbsoluteLayout) findViewById(R.id.listviewlayout);

            // Clears the old buttons so a reload replaces the plan instead of stacking on it.
            layout.removeAllViews();

            // Local list that becomes myMeseList; a button's id_m - 1 is its entry's index here.
            ArrayList<String> myMese = new ArrayList<String>();

            for (int i = 0; i < array.length(); i++) {

                JSONObject recordLine=array.getJSONObject(i);

                nr++;

                try {

                    final Button myButton=new Button(getApplicationContext());
                    // Button ids are the 1-based row count.
                    myButton.setId(nr);

                    if (recordLine.getString("tipobj").trim().equalsIgnoreCase("P")) {

                        myButton.setText("");
                        myButton.setTextColor(Color.DKGRAY);

                    } else {
                        myButton.setText(recordLine.getString("numar").trim());

                        // Free tables (inchis true) are white with black text; occupied ones take
                        // the waiter's colour with white text.
                        if (recordLine.getBoolean("inchis")) {
                            myButton.setBackgroundColor(Color.WHITE);
                            myButton.setTextColor(Color.BLACK);
                        } else {
                            // culoare packs blue*65536 + green*256 + red; values below 1 use the
                            // fixed default. 197121 gives blue 3, remainder 513, green 2 and red
                            // 1.
                            int lnColor = recordLine.getInt("culoare");
                            if (lnColor <1) {
                                lnColor = 10178048;
                            }

                            int lnBlue = lnColor / (256 * 256);
                            lnColor = lnColor - lnBlue * (256 * 256);
                            int lnGreen = lnColor / (256);
                            lnColor = lnColor - lnGreen * 256;
                            int lnRed = lnColor;
                            myButton.setBackgroundColor(Color.rgb(lnRed, lnGreen, lnBlue));
                            myButton.setTextColor(Color.WHITE);
                        }

                    }

                    // detectam dimensiunile ecranului, in functie de rezolutie setam latimile

                    Display display = getWindowManager().getDefaultDisplay();
                    int screen_width;

                    // Display.getSize exists from API 13; older devices use getWidth.
                    if (Build.VERSION.SDK_INT >= 13) {
                        // Determine display size for devices running android 3.2 or higher
                        Point size = new Point();
                        display.getSize(size);
                        screen_width = size.x;
                    } else {
                        // Determine display size for devices running android prior to 3.2
                        screen_width = display.getWidth();
                    }

                    int coef_x = 27;
                    int coef_y = 30;

                    int r_width;
                    int r_height;

                    myButton.setMinimumWidth(0);
                    myButton.setMinimumHeight(0);

                    myButton.setPadding(0,0,0,0);

                    int c_height=45;
                    int c_width=45;

                    // Screen width picks one of five size buckets (≤480, 481–600, 601–720,
                    // 721–800, above 800) for position scale, text size and base cell size.
                    if (screen_width <=480) {
                        coef_x = 12;
                        coef_y = 10;
                        myButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                        c_width=24;
                        c_height=14;
                    } else if (screen_width > 480 & screen_width <= 600) {
                        coef_x = 16;
                        coef_y = 14;
                        myButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                        c_width=27;
                        c_height=17;
                    } else if (screen_width > 600 & screen_width <= 720) {
                        coef_x = 19;
                        coef_y = 17;
                        myButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                        c_width=33;
                        c_height=23;
                    } else if (screen_width > 720 & screen_width <= 800) {
                        coef_x = 20;
                        coef_y = 18;
                        myButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                        c_width=36;
                        c_height=26;
                    } else {
                        coef_x = 27;
                        coef_y = 30;
                        myButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                        c_width=45;
                        c_height=45;
                    }

                    // trebuie sa facem modificarile in functie de marimea masei
                    int marime_masa = recordLine.getInt("marime");
                    int lungime_masa = recordLine.getInt("lungime");

                    // Integer division adds one base cell per three size units: with c_width 45,
                    // marime 2 gives 45, 4 gives 90 and 6 gives 135.
                    r_width = c_width + marime_masa / 3 * c_width;
                    r_height = c_height + lungime_masa / 3 * c_height;

                    myButton.setWidth(r_width);
                    myButton.setHeight(r_height);

                    try {

                        myButton.setMaxLines(1);

                        // From API 26 text auto-sizes from 1 up to half the width for wide or
                        // square tables, or 18% for tall ones; r_width 90 caps it at 45 or 16.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (r_height<=r_width) {
                                myButton.setAutoSizeTextTypeUniformWithConfiguration(1, (int)(r_width * 0.5), 1, TypedValue.COMPLEX_UNIT_DIP);
                            } else {
                                myButton.setAutoSizeTextTypeUniformWithConfiguration(1, (int)(r_width * 0.18), 1, TypedValue.COMPLEX_UNIT_DIP);
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // X is measured from the right edge; on a 1080 screen with r_width 90, ptop 5
                    // and coef_x 27, X is 990 - 2*27 = 936, and pleft 4 with coef_y 30 gives Y 60.
                    int screen_width_re=screen_width-r_width;

                    myButton.setX(screen_width_re - (recordLine.getInt("ptop")-3)*coef_x);
                    myButton.setY((recordLine.getInt("pleft")-2)*coef_y);

                    final int id_m=myMese.size() + 1; // rows refused above are not in myMese

                    layout.addView(myButton);
                    // The connection is tested on every tap, and isClicked lets only one table
                    // open at a time.
                    myButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            if (myBiblio.testConxiuneAPI()) {
                                if (!isClicked) {
                                    isClicked=true;
                                    masaSelect(id_m - 1);
                                }
                            } else {
                                MessageDisplayer.displayMessage(PlanMasa.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
                            }

                        }
                    });
                    myMese.add(recordLine.getString("numar").trim());

                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Eroare adaugare: " +ex.getMessage(), Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                    Log.v("Error connection", "" + ex.getMessage());
                }
                myMeseList=myMese;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            atentionareOFF();
        }

        atentionareOFF();

    }

    /**
     * Appends each plan's id and name, then labels the first buttons with the names and hides the
     * rest; 3 plans label cmd1 to cmd3 and hide cmd4 to cmd8. With no rows a single plan named "1"
     * is assumed.
     */
    private void setPlanuri(JSONObject jsonObject) {
        try {
            JSONArray array=jsonObject.getJSONArray("recordset");

            for (int jj = 0; jj < array.length(); jj++) {
                JSONObject recordLine=array.getJSONObject(jj);

                myPlanListId.add(BigDecimal.valueOf(Double.parseDouble(recordLine.getString("idplan").trim())));
                myPlanListNume.add(recordLine.getString("numeplan").trim());

            }

            if (myPlanListId.isEmpty()) {
                myPlanListId.add(BigDecimal.ONE);myPlanListNume.add(String.valueOf(1));
            }

            if (myPlanListId.size() >= 1) {cmd1.setText(myPlanListNume.get(0));} else {cmd1.setVisibility(View.GONE);}
            if (myPlanListId.size() >= 2) {cmd2.setText(myPlanListNume.get(1));} else {cmd2.setVisibility(View.GONE);}
            if (myPlanListId.size() >= 3) {cmd3.setText(myPlanListNume.get(2));} else {cmd3.setVisibility(View.GONE);}
            if (myPlanListId.size() >= 4) {cmd4.setText(myPlanListNume.get(3));} else {cmd4.setVisibility(View.GONE);}
            if (myPlanListId.size() >= 5) {cmd5.setText(myPlanListNume.get(4));} else {cmd5.setVisibility(View.GONE);}
            if (myPlanListId.size() >= 6) {cmd6.setText(myPlanListNume.get(5));} else {cmd6.setVisibility(View.GONE);}
            if (myPlanListId.size() >= 7) {cmd7.setText(myPlanListNume.get(6));} else {cmd7.setVisibility(View.GONE);}
            if (myPlanListId.size() >= 8) {cmd8.setText(myPlanListNume.get(7));} else {cmd8.setVisibility(View.GONE);}

            atentionareOFF();

        } catch (JSONException e) {
            e.printStackTrace();
            atentionareOFF();
        }
        atentionareOFF();
    }

    private void atentionareOFF() {
    }

    /**
     * Posts the toast to the UI thread so the worker thread in try_consum_alip_old and the
     * AsyncTask can call it.
     */
    private void mesaj() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(PlanMasa.this, "Nu exista conexiune la internet!", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Counts online orders whose stare is null or empty, only on Wi-Fi; any exception or an empty
     * result gives 0. Called from the UI handler and from the LocalService timer thread.
     */
    private int getNumarComenziOnline () {
        int nrCom=0;

        try {
            String query = "SELECT     c.id_com FROM gest_com_on c WHERE c.stare IS NULL OR stare = ''";

            ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWifi.isConnected()) {
                String httpQuerryResult = myBiblio.daHTTP_SQL(query);
                Map<String, ArrayList<String>> result = Biblio.getSqlResult(httpQuerryResult);
                int nrColoane = result.keySet().size();
                if (nrColoane !=0) {
                    // Biblio.getSqlResult gives column name to list of values; the length of the
                    // id_com list is the order count.
                    nrCom = result.get("id_com").size();
                }
            }

        } catch (Exception e) {
        }
        return nrCom;
    }

    /**
     * A nonzero count shows the red style and the number, e.g. "Comenzi online: 3"; zero restores
     * the normal style and label.
     */
    private void updateButtonComenziOnline(int nrCom) {
        Drawable d = ContextCompat.getDrawable(this, R.drawable.rounded_button);
        Drawable d1 = ContextCompat.getDrawable(this, R.drawable.rounded_button_red);
        if (nrCom != 0) {
            cmdComenziOnline.setBackground(d1);
            cmdComenziOnline.setText("Comenzi online: " + nrCom);
        } else {
            cmdComenziOnline.setBackground(d);
            cmdComenziOnline.setText("Comenzi online");
        }

    }
    
    /** Starts a worker thread that periodically asks the handler to check online orders */
    private void startTimer() {
        // The loop ends only through activityClosed, checked once per sleep, so it can run one
        // more interval after onDestroy. Messages are skipped while a child screen is open.
        Thread workerThread = new Thread() {
            @Override
            public void run() {
                while (!activityClosed) {
                    if (activityVisible) {
                        Message message = new Message();
                        message.what = MESSAGE_CHECK_FOR_UPDATE;
                        updateUIHandler.sendMessage(message);
                    }
                    SystemClock.sleep(intervalComenziOnline);
                }
            }
        };
        workerThread.start();
    }
    
    /** Creates the handler that updates the online orders button */
    private  void createUpdateUiHandler() {
        // Created once, on the UI thread in onCreate, so handleMessage can touch the button. Each
        // tick with pending orders vibrates again.
        if (updateUIHandler == null) {
            updateUIHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    if (msg.what == MESSAGE_CHECK_FOR_UPDATE) {
                        int nrCom = 0;
                        try {
                            nrCom = getNumarComenziOnline();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (nrCom!=0) {
                            updateButtonComenziOnline(nrCom);
                            vibe.vibrate(800);
                        } else {
                            updateButtonComenziOnline(0);
                        }

                    }
                }
            };
        }
    }

    @Override
    protected void onDestroy() {
        // Setting activityClosed ends the startTimer loop; the activity timer and the LocalService
        // timer are cancelled, and the receiver and player are released before super.onDestroy.
        activityClosed=true;
        myTmr.cancel();
        if (ls != null) {ls.timer.cancel();}
        unregisterReceiver(receiver);
        if (mp1 != null) {mp1.release();}
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // active turns false only when the activity stops without a child screen open, e.g. when
        // the user leaves the app; only then do the background pollers send system notifications.
        if (activityVisible) {active = false;}
    }

    /**
     * Same criteria as verific_comenzi, but the position variant has no GROUP BY, so an order with
     * three finished positions counts 3. Returns 0 off Wi-Fi or on any error.
     */
    private int getNumarComenziKitchenScreen() {
        int nrCom=0;

        try {
            String query = "SELECT  c.nr_masa,  c.nr_intern  FROM gest_comanda c  WHERE c.inchis = 0  AND c.cod_ospata =  "+Biblio.getOapplic_iduser().toString()+" AND c.cod_stare='F'  ORDER BY 1 ";
            if (veriPozComenziKitchen) {
                query=" SELECT c.nr_masa       , c.nr_intern  FROM gest_comanda c           LEFT JOIN gest_esalon e ON e.nr_intern = c.nr_intern  WHERE c.inchis = 0       AND c.cod_ospata = " + Biblio.getOapplic_iduser().toString() + "      AND e.stare_fact = 'F'       AND e.notificat = 0  ORDER BY 1 ";
            }

            ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWifi.isConnected()) {
                String httpQuerryResult = myBiblio.daHTTP_SQL(query);
                Map<String, ArrayList<String>> result = Biblio.getSqlResult(httpQuerryResult);
                int nrColoane = result.keySet().size();
                if (nrColoane !=0) {
                    nrCom = result.get("nr_masa").size();
                }
            }

        } catch (Exception e) {
        }
        return nrCom;
    }

    public class PhoneUnlockedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Reloads the shown plan only on the first unlock after a screen-off, and only while
            // the plan screen is showing.
            if (intent.getAction().equals("android.intent.action.USER_PRESENT")) {
                if (!screenON_OFF) {
                    screenON_OFF = true;
                    if (onPlanMasa) {
                        get_mese(nrPlan_afis);
                    }
                }
                screenON_OFF = true;
            } else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                screenON_OFF = false;
            }
        }
    }

    /**
     * PlanMasa creates this with new and calls startService itself, so its timer runs in the
     * activity's process and uses the activity's fields and query helpers.
     */
    public class LocalService extends Service {
        private Context ctx;
        private Timer timer = new Timer();
        private int numarComenzi=0;

        @Override
        public IBinder onBind(Intent arg0) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            ctx = this;
            startService();
        }

        /**
         * Uses id 999, the same id mainTask cancels when no online orders remain.
         */
        private void sendNotification() {
            Biblio.showNotification("Comenzi online",
                    "Exista " + numarComenzi + " comenzi online nepreluate!",
                    PlanMasa.this, 999);
        }

        /**
         * The first check runs at once (delay 0), then every intervalComenziOnline ms.
         */
        private void startService() {
            // verificam periodic comenzile online
            timer.scheduleAtFixedRate(new mainTask(), 0, intervalComenziOnline);
        }
        @Override
        public void onDestroy() {
            super.onDestroy();
            Toast.makeText(this, "Service Stopped ...", Toast.LENGTH_SHORT).show();
        }

        /**
         * Runs on the Timer thread. With the app in the background, a nonzero count shows or
         * refreshes notification 999 and zero removes it; errors are swallowed so the timer keeps
         * running.
         */
        private class mainTask extends TimerTask {
            public void run() {
                numarComenzi = getNumarComenziOnline();
                if (numarComenzi!=0) {
                    if (!active) {
                        // notificare pt comenzile online
                        try {
                            sendNotification();
                        } catch (Exception e){}
                    }

                } else {
                    if (!active) {
                        try {
                            NotificationManager NM = (NotificationManager) PlanMasa.this.getSystemService(Context.NOTIFICATION_SERVICE);
                            NM.cancel(999);
                        } catch (Exception d) {}
                    }
                }
            }
        }
    }

    /**
     * Background poll for finished kitchen work. onCreate holds a partial wake lock, released in
     * onDestroy, and the timer counts finished items and notifies only on a new nonzero count.
     */
    public class LocalServiceKS extends Service {
        private Context ctx;

        PowerManager.WakeLock wakeLock;

        private Timer timer = new Timer();
        private int numarComenzi=0;

        @Override
        public IBinder onBind(Intent arg0) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            ctx = this;
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DemoPos::NotificareComenzi");
            wakeLock.acquire();
            startService();
        }

        private void sendNotification() {
            // The wording matches the query mode: finished positions or finished orders.
            if (veriPozComenziKitchen) {
                Biblio.showNotification("Preparate finalizate",
                        "Exista " + numarComenzi + " preparate finalizate!",
                        PlanMasa.this);
            } else {
                Biblio.showNotification("Comenzi finalizate",
                        "Exista " + numarComenzi + " comenzi finalizate!",
                        PlanMasa.this);
            }
        }

        private void startService() {
            // verificam periodic comenzile finalizate in bucatarie
            timer.scheduleAtFixedRate(new mainTask(), 0, intervalComenziOnline);
        }
        @Override
        public void onDestroy() {
            super.onDestroy();
            wakeLock.release();
            Toast.makeText(this, "Service Stopped ...", Toast.LENGTH_SHORT).show();
        }

        private class mainTask extends TimerTask {
            public void run() {
                numarComenzi = getNumarComenziKitchenScreen();
                boolean notific = false;

                // Notifies only when the count changes to nonzero: 0 to 2 notifies, 2 to 2 does
                // not, 2 to 3 does, and 3 to 0 stays silent but resets so a later 0 to 1 notifies.
                if (last_nr_comenzi_finalizate != numarComenzi) {
                    last_nr_comenzi_finalizate = numarComenzi;
                    if (last_nr_comenzi_finalizate!=0) {
                        notific = true;
                    }
                }

                if (notific) {
                    if (!active) {
                        // notificare pt comenzile finalizate
                        try {
                            sendNotification();
                        } catch (Exception d) {}
                    }
                }
            }
        }
    }

    /**
     * Sends one SQL text to the server and returns the raw JSON reply, or null on any exception.
     * Callers block on execute().get().
     */
    class OkHttpHandler extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(final String... args) {

            final String s = args[0];

            // SERVER NODE is preferred; SERVER SPRINGBOOT is used when it is empty.
            String ipServer=myBiblio.daconfig("SERVER NODE");
            if (ipServer.isEmpty()) {
                ipServer=myBiblio.daconfig("SERVER SPRINGBOOT");
            }
            final String[] url = {"http://"+ipServer+"/generic"};

            final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

            Map<String, String> params = new HashMap<String, String>();
            // The query goes in a JSON body as {"interogare": ...}, posted to /generic with the
            // token header from Biblio.tokenApiSpringBoot.
            params.put("interogare", args[0]);

            final JSONObject parameter = new JSONObject(params);

            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(JSON, parameter.toString());
            Request request = new Request.Builder()
                    .url(url[0])
                    .post(body)
                    .addHeader("content-type", "application/json; charset=utf-8")
                    .addHeader("token", Biblio.tokenApiSpringBoot)
                    .build();

            try {
                Response response = client.newCall(request).execute();
                return response.body().string();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        protected void onPreExecute() {}

        @SuppressLint("WrongConstant")
        @Override
        protected void onProgressUpdate(Void... values) {}

        @SuppressLint("WrongConstant")
        @Override
        protected void onPostExecute(String s) {
            // A failed request is reported with the no-connection toast.
            if (s==null) {
                atentionareOFF();
                mesaj();
            }
            atentionareOFF();
        }
    }

    /**
     * Warns that another waiter holds the table, with a blinking icon and a vibration every second
     * until the user chooses. "Accept" opens the table through try_consum_alip_old, "Renunt"
     * abandons it, and either stops the vibration timer.
     */
    public void deschideMasaBlocata() {

        // The progress dialog and tap guard are reset first, because the warning waits for the
        // user before any further step.
        progress.dismiss(); // oprim progressul
        isClicked=false;

        final Timer timer=new Timer();

        AlertDialog.Builder builder = new AlertDialog.Builder( this);

        builder.setTitle("Atenție!");
        View v = getLayoutInflater().inflate(R.layout.important_warning, null);

        builder.setView(v);

        TextView msgWarning = (TextView)v.findViewById(R.id.msgWarning);
        TextView sugestiiWarning = (TextView)v.findViewById(R.id.sugestiiWarning);

        final ImageView image = (ImageView)v.findViewById(R.id.img_exclamation);
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(700);
        fadeIn.setRepeatCount(Animation.INFINITE);

        image.setAnimation(fadeIn);
        image.startAnimation(fadeIn);

        msgWarning.setText("Masa e blocată de un alt ospatar!\n(deblocați masa doar în cazuri excepționale)");
        sugestiiWarning.setText("Deblocarea forțată poate în anumite circumstanțe să cauzeze un comportament neprevăzut al sistemului.\n Continuați?");

        builder.setNegativeButton("Accept", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("Renunt", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // tratat in onShow
            }
        });

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // getButton returns the buttons only once the dialog is shown, so the real
                // handlers are attached here; each cancels the vibration timer before dismissing.
                final Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        /* deschidem masa*/
                        try_consum_alip_old();
                        timer.cancel();
                        dialog.dismiss();
                    }
                });

                final Button button2 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        timer.cancel();
                        dialog.dismiss();
                    }
                });

            }
        });

        // The dialog cannot be cancelled, so the vibration timer stops only through one of the two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final long[] patternAtentionare={0, 40, 40, 40, 40, 40, 40, 40, 40};
        // The pattern is replayed every 1000 ms from the start, on the Timer's own thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                vibe.vibrate(patternAtentionare, -1);
            }
        }, 0, 1000);

        dialog.show();
    }

}
