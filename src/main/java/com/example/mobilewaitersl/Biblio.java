/*
 * Static helpers and shared state for the waiter app. Configuration is plain KEY=VALUE text from
 * four sources: a private local file and three server columns (application, role, user); daconfig
 * searches them in the order local, user, role, application. Most database work sends SQL text as
 * JSON to an HTTP "/generic" endpoint through OkHttpHandler and reads back a {"recordset": [...]}
 * answer, while dacSQLn, serverdate and servertime use the jTDS JDBC connection that conectareSQL
 * stores in pSQLConn. Query methods block on AsyncTask.get() until the background request
 * finishes, so setConfigs and getFileConfig must run before anything that depends on daconfig. The
 * class also builds device identity and activation hashes, posts device registration data, shows
 * notifications and converts loosely typed values.
 */
package com.example.mobilewaitersl;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.example.mobilewaitersl.utils.API_Services;
import com.example.mobilewaitersl.utils.API_Services_Generic;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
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
 * Extends Activity, but the code creates it with new Biblio(context). The Context saved by the
 * constructor, not the Activity itself, is what mesaj uses for toasts; most other state is static
 * and shared by every instance.
 */
public class Biblio extends Activity {

    public static ArrayList<String> myAbrevList;
    public static ArrayList<BigDecimal> myidList;
    public static ArrayList<String> mypassList;
    public static ArrayList<String> mypassList2;
    public static ArrayList<String> myuseriList;

    /**
     * Shared JDBC connection. conectareSQL sets it, and dacSQLn, serverdate and servertime read
     * it; each of those fails into its catch block while it is null.
     */
    private static Connection pSQLConn = null;
    /**
     * Database name used as the prefix in "<db>..table" for the gene_applic, gene_user, gene_rol
     * and gene_accuser queries. setConfigs replaces it when the ADMINSL config value is not blank.
     */
    public static String adminslDB = "adminsl";
    /**
     * Local configuration text, one KEY=VALUE per line, loaded from the private "config" file by
     * getFileConfig; daconfig searches it first. The next three fields hold the application, role
     * and user texts read by setConfigs.
     */
    private static String pConfig = "";
    private static String pAppConfig = "";
    private static String pRolConfig = "";
    private static String pUsrConfig = "";

    /**
     * Reported as versiune_app by registerDevice and updateInfoDevice through getAppVersion.
     */
    public static String pVersiuneApp = "3.6.4";


    private static String oapplic_username = "";
    private static String oapplic_abreviere = "";
    private static BigDecimal oapplic_iduser;

    private static BigDecimal oapplic_idAcc;
    private static String pCaleImagini = "";

    /**
     * Endpoints for the device registration, device update, activation code and password services;
     * tokenApiRegisterDevice goes with each of them as the "token" header.
     */
    public static String linkApiRegisterDevice = "http://0.00.000.00:9003/set_date_dev";
    public static String linkApiUpdDeviceInfo = "http://0.00.000.00:9003/upd_date_dev";
    public static String linkApiCodActivare = "http://0.00.000.00:9003/get_cod_activ";
    public static String linkApiPassUpg = "http://0.00.000.00:9003/da_pass_upg";
    public static String tokenApiRegisterDevice = "YOUR_REGISTER_DEVICE_TOKEN";
    private ProgressDialog progress;
    private Context context;

    public static ArrayList<Integer> myPublicId_plata = new ArrayList<>();
    public static ArrayList<BigDecimal> myPublicSuma_plata = new ArrayList<>();

    public static ArrayList<pozcom> copyArPozCom = new ArrayList<>();

    public static String tokenApiSpringBoot = "YOUR_API_TOKEN";

    public static Boolean TVA_REDUS = false;
    public static ArrayList<pozcom> temporaryList = new ArrayList<>();

    private static String oapplic_cf = "";

    /**
     * A single inner array listing every NFC tech class, which is the String[][] shape Android's
     * NFC foreground dispatch takes as its tech list.
     */
    public static final String[][] techList = {{NfcA.class.getName(), NfcB.class.getName(), NfcF.class.getName(),
            NfcV.class.getName(), IsoDep.class.getName(), MifareClassic.class.getName(),
            MifareUltralight.class.getName(), Ndef.class.getName()}};

    /**
     * Reads CALE IMAGINI with whatever config texts are loaded at construction time and falls back
     * to the device storage folder when the value is empty. Because pCaleImagini is static, the
     * last Biblio built decides the image path for everyone.
     */
    public Biblio(Context context) {

        this.context = context;
        String myCaleImagini = daconfig("CALE IMAGINI");
        if (myCaleImagini.length() == 0) {
            myCaleImagini = "/storage/emulated/0/slimg/";
        }
        setpCaleImagini(myCaleImagini);
    }

    public static String getOapplic_cf() {
        return oapplic_cf;
    }

    public static void setOapplic_cf(String oaplic_cf) {
        oapplic_cf = oaplic_cf;
    }

    public static Connection getpSQLConn() {
        return pSQLConn;
    }

    public static void setpSQLConn(Connection pSQLConn) {
        Biblio.pSQLConn = pSQLConn;
    }

    public static void setpCaleImagini(String pCaleImagini) {
        Biblio.pCaleImagini = pCaleImagini;
    }

    public static String getpCaleImagini() {
        return pCaleImagini;
    }

    /**
     * Sets the shared JDBC connection to null and re-applies the image path rule from the
     * constructor; it opens no connection.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void conectareSQL_old(Context myContext) {

        Connection myconn = null;
        setpSQLConn(myconn);

        String myCaleImagini = daconfig("CALE IMAGINI");
        if (myCaleImagini.length() == 0) {
            myCaleImagini = "/storage/emulated/0/slimg/";
        }
        setpCaleImagini(myCaleImagini);
    }

    /**
     * A null argument throws inside the try and is only logged, like any failure from close.
     */
    public void deconectareSQL(Connection myConn) {
        try {
            myConn.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("Eroare deconectare SQL", "" + e.getMessage());
        }
    }

    public static String getpConfig() {
        return pConfig;
    }

    public static void setpConfig(String pConfig) {
        Biblio.pConfig = pConfig;
    }

    public static String getpAppConfig() {
        return pAppConfig;
    }

    public static void setpAppConfig(String pAppConfig) {
        Biblio.pAppConfig = pAppConfig;
    }

    public static String getpRolConfig() {
        return pRolConfig;
    }

    public static void setpRolConfig(String pRolConfig) {
        Biblio.pRolConfig = pRolConfig;
    }

    public static String getpUsrConfig() {
        return pUsrConfig;
    }

    public static void setpUsrConfig(String pUsrConfig) {
        Biblio.pUsrConfig = pUsrConfig;
    }

    /**
     * Swaps each character of myPass for the one at the same position in the second fixed table,
     * matched through its position in the first. Characters found in neither table pass through
     * unchanged.
     */
    public String decode(String myPass) {
        String myResult = "";

        myResult = ChrTran(myPass, "0987654321MNBVCXZLKJHGFDSAPOIUYTREWQmnbvcxzlkjhgfdsapoiuytrewq", "1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM");

        return myResult;

    }

    /**
     * Character translation in the style of FoxPro CHRTRAN. Each input character is checked
     * against cSearchFor in order and replaced by the character at the same index in cReplaceWith.
     * When cReplaceWith is shorter than that index, the character is dropped. daconfig uses this
     * with ("\r", "") to remove carriage returns. The string is rebuilt by concatenation, so cost
     * grows with length times table size.
     */
    public String ChrTran(String cSearchIn, String cSearchFor, String cReplaceWith) {
        String cDecode = "";
        String iniChar = "";
        String cReplaceChar = "";
        String lcRetVal = "";
        for (int n = 0; n < cSearchIn.length(); n++) {
            iniChar = Character.toString(cSearchIn.charAt(n));
            lcRetVal = iniChar;
            for (int i = 0; i < cSearchFor.length(); i++) {
                if (cReplaceWith.length() <= i){
                    cReplaceChar = "";
                }else{
                    cReplaceChar = Character.toString(cReplaceWith.charAt(i));
                }
                // Replacing on a one-character string either returns the new character or leaves
                // the text unchanged; a change ends the scan, so only the first matching table
                // entry applies.
                lcRetVal = iniChar.replace(Character.toString(cSearchFor.charAt(i)), cReplaceChar);
                if (lcRetVal != iniChar) {
                    break;
                }
            }
            cDecode = cDecode + lcRetVal;
        }
        return (cDecode);
    }

    /**
     * Loads the server-side config texts in two blocking HTTP queries: the application text from
     * gene_applic row 2, then the user and role texts for the current account. setOapplic_idAcc
     * must be called first, because the second query calls toString on it and a null throws before
     * the request is sent. A null response shows the no-internet toast and leaves the earlier
     * values as they were.
     */
    public void setConfigs() {

        // ADMINSL is read with daconfig before the server texts are loaded, so only the local file
        // can set it at this point.
        String myAdminsl = daconfig("ADMINSL").trim();
        if (!myAdminsl.isEmpty()) {
            adminslDB = myAdminsl;
        }

        String myQuerry = " SELECT configapp as myconfig "
                + " FROM " + adminslDB + "..gene_applic "
                + " WHERE idapplic = 2 ";

        OkHttpHandler okHttpHandler = new OkHttpHandler();
        try {
            // execute(...).get() blocks the calling thread until OkHttpHandler.doInBackground
            // returns.
            String result = okHttpHandler.execute(myQuerry).get();

            if (result != null) {
                JSONArray array;

                JSONObject jsonObject = new JSONObject(result);
                array = jsonObject.getJSONArray("recordset");

                if (array.length() > 0) {
                    setpAppConfig(array.getJSONObject(0).getString("myconfig"));
                }
            }else{
                mesaj();
            }


        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Joins user, role and account so that a single first row supplies both configusr and
        // configrol; with no matching row both values keep their earlier contents.
        myQuerry = " SELECT u.configusr, r.configrol "
                + " FROM " + adminslDB + "..gene_user u "
                + "   , " + adminslDB + "..gene_rol r "
                + "   , " + adminslDB + "..gene_accuser acc "
                + "   WHERE u.idapplic = 2 "
                + " AND acc.idacc = " + getOapplic_idAcc().toString()
                + " AND acc.idacc=u.idacc "
                + " AND u.idrol=r.idrol ";

        OkHttpHandler okHttpHandler1 = new OkHttpHandler();
        try {
            String result = okHttpHandler1.execute(myQuerry).get();

            if (result != null) {
                JSONArray array;

                JSONObject jsonObject = new JSONObject(result);

                array = jsonObject.getJSONArray("recordset");

                if (array.length() > 0) {
                    JSONObject recordLine = array.getJSONObject(0);

                    setpUsrConfig(recordLine.getString("configusr"));
                    setpRolConfig(recordLine.getString("configrol"));
                }
            }else{
                mesaj();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the value of myOpt from the first source that gives a non-empty value: local file,
     * user, role, then application. An empty value such as "X=" counts as missing and the search
     * moves to the next source. Example: local "A=1\nB=" and role "B=7" give daconfig("B") = "7".
     */
    public String daconfig(String myOpt) {
        String myConfig = getpConfig();
        // Wrapping the text in newlines lets a key on the first line match "\nKEY=" and makes sure
        // a value on the last line still has an ending "\n". The leading newline also keeps a key
        // from matching the tail of a longer key, so "B=" does not match inside "AB=".
        myConfig = "\n" + myConfig + "\n";
        String myReturnStr = StrExtract(myConfig,"\n" + myOpt + "=","\n");
        if (myReturnStr.isEmpty()) {
            myConfig = getpUsrConfig();
            myConfig = "\n" + myConfig + "\n";
            myReturnStr = StrExtract(myConfig,"\n" + myOpt + "=","\n");
        }
        if (myReturnStr.isEmpty()) {
            myConfig = getpRolConfig();
            myConfig = "\n" + myConfig + "\n";
            myReturnStr = StrExtract(myConfig,"\n" + myOpt + "=","\n");
        }
        if (myReturnStr.isEmpty()) {
            myConfig = getpAppConfig();
            myConfig = "\n" + myConfig + "\n";
            myReturnStr = StrExtract(myConfig,"\n" + myOpt + "=","\n");
        }
        // Values saved with CRLF line endings would otherwise keep a trailing "\r", so a check
        // such as equals("ON") would fail.
        myReturnStr = ChrTran(myReturnStr, "\r","");
        return myReturnStr;
    }

    /**
     * Returns the text between the first cBeginDelim and the next cEndDelim. An empty source, or a
     * begin delimiter that is not found, gives "". An empty end delimiter returns everything after
     * the begin delimiter. Example: ("\nA=1\nB=2\n", "\nB=", "\n") cuts the text after "\nB=" to
     * "2\n" and returns "2".
     */
    public String StrExtract(String myString, String cBeginDelim, String cEndDelim) {
        // e ca si in VFP
        if (myString.equalsIgnoreCase("")) {
            return ("");
        }
        // An empty begin delimiter is turned into a "~" prefix on the text, so the extraction then
        // starts at the start of the string.
        if (cBeginDelim.equalsIgnoreCase("")) {
            cBeginDelim = "~";
            myString = "~" + myString;
        }
        if (myString.indexOf(cBeginDelim) == -1) {
            return ("");
        }
        if (!cEndDelim.equalsIgnoreCase("")) {
            if (myString.indexOf(cEndDelim) == -1) {
                return ("");
            } else {
                // From here the text starts just after the begin delimiter, and the end delimiter
                // is searched for only in that remainder.
                myString = myString.substring(myString.indexOf(cBeginDelim) + cBeginDelim.length());
                cBeginDelim.length();
                myString.indexOf(cBeginDelim) ;
                myString.indexOf(cEndDelim);
                return myString.substring(0, myString.indexOf(cEndDelim));
            }
        } else {
            return myString.substring(myString.indexOf(cBeginDelim) + cBeginDelim.length());
        }
    }

    public static BigDecimal getOapplic_iduser() {
        return oapplic_iduser;
    }

    public static void setOapplic_iduser(BigDecimal oapplic_iduser) {
        Biblio.oapplic_iduser = oapplic_iduser;
    }

    public static String getOapplic_username() {
        return oapplic_username;
    }

    public static void setOapplic_username(String oapplic_username) {
        Biblio.oapplic_username = oapplic_username;
    }

    public static String getOapplic_abreviere() {
        return oapplic_abreviere;
    }

    public static void setOapplic_abreviere(String oapplic_abreviere) {
        Biblio.oapplic_abreviere = oapplic_abreviere;
    }

    public static BigDecimal getOapplic_idAcc() {
        return oapplic_idAcc;
    }

    public static void setOapplic_idAcc(BigDecimal oapplic_idAcc) {
        Biblio.oapplic_idAcc = oapplic_idAcc;
    }

    /**
     * Runs "SELECT myCamp FROM myTabel WHERE myCond" over HTTP and returns the first row's value
     * as a string. It returns "" when there are no rows or on any error, and shows the no-internet
     * toast on a null response. myTabel, myCamp and myCond are joined into the SQL unchanged.
     */
    public String dacSQL(String myTabel, String myCamp, String myCond) {

        String myRetVal = "";
        String myQuerry = "";

        myQuerry = "SELECT " + myCamp + " FROM " + myTabel + " WHERE " + myCond;

        OkHttpHandler okHttpHandler = new OkHttpHandler();
        try {
            String result = okHttpHandler.execute(myQuerry).get();

            if (result != null) {
                JSONArray array;

                JSONObject jsonObject = new JSONObject(result);
                array = jsonObject.getJSONArray("recordset");
                if (array.length() > 0) {
                    JSONObject recordLine = array.getJSONObject(0);
                    // myCamp is also used as the JSON key, so the column the server returns must
                    // have exactly that name; otherwise getString throws, the exception is caught
                    // and "" is returned.
                    myRetVal  = recordLine.getString(myCamp);
                }
            }else{
                mesaj();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return myRetVal;
    }

    /**
     * Returns the raw JSON body, null when OkHttpHandler got no response, and "" when waiting is
     * interrupted or the task fails. Callers treat null as "server not reachable".
     */
    public String daHTTP_SQL(String myQuerry) {


        String myRetVal = "";

        OkHttpHandler okHttpHandler = new OkHttpHandler();
        try {
            String result = okHttpHandler.execute(myQuerry).get();
            if (result != null) {
                myRetVal = result;
            }else{
                return null;
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        return myRetVal;
    }

    /**
     * JDBC version of dacSQL that reads the first column of the first row as a BigDecimal. It
     * returns ZERO when there are no rows or anything fails, including a missing connection, and
     * null when that first value is SQL NULL.
     */
    public BigDecimal dacSQLn(String myTabel, String myCamp, String myCond) {

        BigDecimal myRetVal = BigDecimal.ZERO;

        Statement dacSQLnStmt = null;
        ResultSet dacSQLnReSet = null;
        try {

            dacSQLnStmt = getpSQLConn().createStatement();
            dacSQLnReSet = dacSQLnStmt.executeQuery("SELECT " + myCamp + " FROM " + myTabel + " WHERE " + myCond);
            if (dacSQLnReSet.next()) {
                myRetVal = dacSQLnReSet.getBigDecimal(1);
            }
            dacSQLnReSet.close();
            dacSQLnStmt.close();

        } catch (Exception e) {
            e.printStackTrace();
            Log.v("Error connection", "" + e.getMessage());
        } finally {
            try { if (dacSQLnStmt != null) dacSQLnStmt.close(); } catch (Exception e) { e.printStackTrace(); }
        }

        return myRetVal;
    }

    /**
     * Only builds the SELECT text and returns it; nothing is executed.
     */
    public String dacSQLn_NOU(String myTabel, String myCamp, String myCond) {
        String querry = "SELECT " + myCamp + " FROM " + myTabel + " WHERE " + myCond;
        return querry;
    }

    /**
     * Increments the ULTIM_NRI counter and reads it back in a single request, with no lock across
     * devices. The stored value is left-padded with zeros, so 41 becomes 42 written as eight zeros
     * followed by "42".
     */
    public String da_urmat_old() {
        String myUrmat = "";


        try {

            String querry = " UPDATE gene_genunit "
                    + " SET ULTIM_NRI = REPLICATE('0',10-LEN(CAST(CAST(ULTIM_NRI AS int)+1 AS char))) + CAST(CAST(ULTIM_NRI AS int)+1 AS char); "
                    + " SELECT ULTIM_NRI AS rez FROM gene_genunit";

            String result = daHTTP_SQL(querry);

            if (result != null) {

                JSONObject jsonObject = new JSONObject(result);
                JSONArray array = jsonObject.getJSONArray("recordset");

                if (array.length() > 0) {
                    myUrmat = array.getJSONObject(0).getString("rez");
                }
            }else{
                mesaj();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("Error connection", "" + e.getMessage());
        }

        return myUrmat;

    }

    /**
     * Uses ANDROID_ID, or Build.SERIAL when that is null, and keeps only the last six characters.
     * da_urmat uses this as the lock owner id, so two devices whose ids end the same would count
     * as one owner.
     */
    private String GetDeviceID(Context ctx){
        String mydeviceId = "";

        mydeviceId = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (mydeviceId == null) {
            mydeviceId = Build.SERIAL;
        }
        mydeviceId = mydeviceId.substring(mydeviceId.length()-6);
        return mydeviceId;
    }

    /**
     * Gets the next document number under a lock held in the single gene_genunit row. id_sesiune
     * names the owner and act_time is when it was taken. The loop claims the row, reads it back,
     * and only when the stored owner is this device does it increment ULTIM_NRI, read it, and
     * clear id_sesiune. Otherwise it waits 200 ms and tries again, so while another device keeps a
     * fresh lock the call keeps waiting. It returns "" when the server stops answering.
     */
    public String da_urmat(Context ctx) {
        String myUrmat = "";

        String idDevice = GetDeviceID(ctx);
        boolean ok = false;

        try {
            while (!ok) {
                Date d = new Date();
                String timeStamp = "'" + new Timestamp(d.getTime()).toString() + "'";

                // The claim succeeds when the row is free, when act_time is later than this
                // device's clock, or when DATEDIFF(minute) is at least 1. DATEDIFF counts minute
                // boundaries crossed, so a lock taken at 12:00:50 can already be taken over at
                // 12:01:05.
                String query = " UPDATE gene_genunit SET id_sesiune = " + sqlval(idDevice) + " ,act_time = " + timeStamp + " WHERE id_sesiune = ''  OR (act_time > " + timeStamp + " OR datediff(minute, act_time, " + timeStamp + ") >= 1) ";
                // Only this first update is checked for null; it is the only exit from the loop
                // other than a successful number.
                if (daHTTP_SQL(query) == null) break; // serverul nu raspunde

                query = " SELECT  id_sesiune  FROM gene_genunit ";
                Map<String, ArrayList<String>> result = getSqlResult(daHTTP_SQL(query));
                int nrColoane = result.keySet().size();

                String id_sesiune = "";
                if (nrColoane != 0 && result.get("id_sesiune") != null) {
                    id_sesiune = result.get("id_sesiune").get(0);
                }

                // Reading the row back decides the race. If two devices both ran the update, only
                // the one whose id was written last sees its own id and goes on.
                if (id_sesiune.trim().contentEquals(idDevice)) {

                    // Same zero-padded increment as in da_urmat_old, now done while this device
                    // holds the lock.
                    query = " UPDATE gene_genunit "
                            + " SET ULTIM_NRI = REPLICATE('0',10-LEN(CAST(CAST(ULTIM_NRI AS int)+1 AS char))) + CAST(CAST(ULTIM_NRI AS int)+1 AS char) ";
                    daHTTP_SQL(query);
                    query = " SELECT ULTIM_NRI AS rez  FROM gene_genunit ";
                    Map<String, ArrayList<String>> resultUltimNri = getSqlResult(daHTTP_SQL(query));
                    int nrColoaneUltimNri = resultUltimNri.keySet().size();
                    if (nrColoaneUltimNri != 0 && resultUltimNri.get("rez") != null) {
                        myUrmat = resultUltimNri.get("rez").get(0);
                    }
                    ok = true;
                    // Clearing the owner lets other devices claim the row at once, without waiting
                    // for the one-minute takeover rule.
                    query = " UPDATE gene_genunit  SET id_sesiune = '' ";
                    daHTTP_SQL(query);
                } else {
                    //Echivalentul lui PausaSec
                    try {
                        // Retry pause while another device holds the lock; an interruption is
                        // logged and the loop goes on.
                        Thread.sleep(200);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if(myUrmat.isEmpty()){

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return myUrmat;
    }

    /**
     * Reads getdate() over the shared JDBC connection as a date. It returns null when there is no
     * connection, no row, or the query fails.
     */
    public static java.sql.Date serverdate() {
        java.sql.Date myServerDate = null;

        Statement myStmt = null;
        ResultSet myDtReSet = null;
        try {

            myStmt = getpSQLConn().createStatement();
            myDtReSet = myStmt.executeQuery(" SELECT getdate() AS mytime ");
            if (myDtReSet.next()) {
                myServerDate = myDtReSet.getDate(1);

            }
            myDtReSet.close();
            myStmt.close();

        } catch (Exception e) {
            e.printStackTrace();
            Log.v("Error connection", "" + e.getMessage());
        } finally {
            try { if (myStmt != null) myStmt.close(); } catch (Exception e) { e.printStackTrace(); }
        }
        return myServerDate;
    }

    /**
     * Same query as serverdate, read as a time of day; null on failure.
     */
    public static Time servertime() {
        Time myServerTime = null;

        Statement myStmt = null;
        ResultSet myTReSet = null;

        try {

            myStmt = getpSQLConn().createStatement();
            myTReSet = myStmt.executeQuery(" SELECT getdate() AS mytime ");
            if (myTReSet.next()) {
                myServerTime = myTReSet.getTime(1);
            }
            myTReSet.close();
            myStmt.close();

        } catch (Exception e) {
            e.printStackTrace();
            Log.v("Error connection", "" + e.getMessage());
        } finally {
            try { if (myStmt != null) myStmt.close(); } catch (Exception e) { e.printStackTrace(); }
        }
        return myServerTime;
    }

    /**
     * Parses a number formatted for locale by removing its grouping separator and turning its
     * decimal separator into '.'. Example for German: "1.234,5" becomes "1234,5", then "1234.5".
     * Text that still is not a plain decimal makes the BigDecimal constructor throw
     * NumberFormatException.
     */
    public static BigDecimal stringToBigDecimal(String formattedString, Locale locale) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        char groupSeparatorChar = symbols.getGroupingSeparator();
        char decimalSeparatorChar = symbols.getDecimalSeparator();
        String groupSeparator = null;
        // replaceAll takes a regular expression, so '.' must be escaped; unescaped it would match
        // every character.
        if (groupSeparatorChar == '.') groupSeparator = "\\" + groupSeparatorChar;
        else groupSeparator = Character.toString(groupSeparatorChar);
        String decimalSeparator = null;
        if (decimalSeparatorChar == '.') decimalSeparator = "\\" + decimalSeparatorChar;
        else decimalSeparator = Character.toString(decimalSeparatorChar);
        String fixedString = formattedString.replaceAll(groupSeparator, "").replaceAll(decimalSeparator, ".");
        BigDecimal number = new BigDecimal(fixedString);
        return number;
    }

    /**
     * Returns the partner's balance: the sum of order positions coded "AV…" minus the sum of all
     * other positions, over every order where part_crean is the partner. Example: positions 150
     * and advances 100 give -50. It returns null when either request gets no answer or a sum
     * cannot be parsed.
     */
    public BigDecimal daSumaCom(String myCod_parten) {
        BigDecimal mysuma_com = BigDecimal.ZERO;

        BigDecimal mysuma_avans = BigDecimal.ZERO;

        BigDecimal sold = BigDecimal.ZERO;

        try {
            // COALESCE makes the server send 0 rather than NULL when nothing matches, so an empty
            // partner gives a balance of zero.
            String querry = "SELECT COALESCE(SUM(e.suma), 0) as val_come FROM gest_esalon e, gest_comanda c " +
                    " WHERE c.part_crean=" + sqlval(myCod_parten) + " AND c.nr_intern=e.nr_intern AND LEFT(e.cod,2) != 'AV'";
            String result = daHTTP_SQL(querry);

            if (result == null) {
                return null;
            }

            JSONArray array;
            JSONObject jsonObject = new JSONObject(result);
            array = jsonObject.getJSONArray("recordset");

            if (array.length() > 0) {
                JSONObject recordLine = array.getJSONObject(0);
                if (recordLine.getString("val_come").compareToIgnoreCase("null") == 0) {
                    mysuma_com = null;
                } else {
                    try {
                        mysuma_com = BigDecimal.valueOf(Double.parseDouble(recordLine.getString("val_come").trim()));
                    } catch (Exception e) {
                        return null;
                    }
                }
            }

            if (mysuma_com == null) {
                mysuma_com = BigDecimal.ZERO;
            }

            // The same join with the opposite LEFT(e.cod,2) test, so every position counts in
            // exactly one of the two sums.
            String querryAvans = "SELECT COALESCE(SUM(e.suma), 0) as val_ava FROM gest_esalon e, gest_comanda c " +
                    " WHERE c.part_crean=" + sqlval(myCod_parten) + " AND c.nr_intern=e.nr_intern AND LEFT(e.cod,2) = 'AV'";
            String resultAvans = daHTTP_SQL(querryAvans);

            if (resultAvans == null) {
                return null;
            }

            JSONArray arrayAvans;
            JSONObject jsonObjectAvans = new JSONObject(resultAvans);
            arrayAvans = jsonObjectAvans.getJSONArray("recordset");

            if (arrayAvans.length() > 0) {
                try {
                    mysuma_avans = BigDecimal.valueOf(Double.parseDouble(arrayAvans.getJSONObject(0).getString("val_ava").trim()));
                } catch (Exception e) {
                    return null;
                }
            }

            if (mysuma_avans == null) {
                mysuma_avans = BigDecimal.ZERO;
            }

            // Sums pass through Double on parsing, so the result carries double rounding rather
            // than exact decimal arithmetic.
            sold = mysuma_avans.subtract(mysuma_com);
        } catch (Exception e) {
            e.printStackTrace();
            Log.v("Error connection", "" + e.getMessage());
            return null;
        }

        return sold;
    }

    /**
     * Stores in gest_comanda.suma_docv the sum of the order's gest_esalon positions, or 0 when it
     * has none. The response is not checked, so a failed update is not reported.
     */
    public void calcSumaComanda(String nr_intern) {
        String querrySuma ="UPDATE gest_comanda " +
                "SET suma_docv = coalesce(" +
                "(SELECT SUM(suma) FROM gest_esalon " +
                "WHERE nr_intern=" + sqlval(nr_intern) + "), 0) " +
                "WHERE nr_intern= " + sqlval(nr_intern) + "; ";
        daHTTP_SQL(querrySuma);
    }

    private void atentionareON() {
    }

    private void atentionareOFF() {
    }

    /**
     * Needs the Context given to the constructor.
     */
    private void mesaj() {
        Toast.makeText(this.context, "Nu exista conexiune la internet!", Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the log line prefix, for example "05.03.2024 14:07:09 ana ( mobil Samsung SM-A515F
     * unknown ): ". Build.SERIAL is part of it.
     */
    @SuppressLint("ObsoleteSdkInt")
    public String jurnalInit() {
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String date = df.format(Calendar.getInstance().getTime());

        return date + " " + getOapplic_username() + " ( mobil " + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.SERIAL + " ): ";
    }

    /**
     * Appends one CRLF-terminated line to the jurnal column of gene_applic row 2. The column is
     * converted to varchar(max) so text can be concatenated to it. It returns "Eroare scriere
     * jurnal" only when no response came back, and "" otherwise.
     */
    public String scrieJurnal(String mesaj) {
        String jurnalQuerry = " UPDATE " + adminslDB + "..gene_applic "
                + " set jurnal = convert(varchar(Max), jurnal) + " + sqlval(jurnalInit() + mesaj) + " + CHAR(13) + CHAR(10) "
                + " WHERE idapplic=2";

        String resultJurnal = daHTTP_SQL(jurnalQuerry);

        if (resultJurnal == null) {
            return "Eroare scriere jurnal";
        }

        return "";
    }

    /**
     * Pads mesaj on the right with spaces up to nrSpace characters and never cuts it. Example:
     * ("Bere", 8) gives "Bere    ", and a longer text comes back unchanged.
     */
    public String fillSpace(String mesaj, int nrSpace){
        String spatii = "";

        for (int i = 0; i < nrSpace-mesaj.length(); i++){
            spatii += " ";
        }

        return mesaj + spatii;
    }

    /**
     * Builds new pozcom objects with the listed fields copied from each original, so changing a
     * copy does not change the original object. Each copy starts with an empty stare_prod and
     * obspoz.
     */
    public ArrayList<pozcom> clone(ArrayList<pozcom> orig){
        ArrayList<pozcom> dest = new ArrayList<>();
        for(int i =0; i<orig.size(); i++){
            pozcom rAddPozCom = new pozcom();
            rAddPozCom.cantitate = orig.get(i).getCantitate();
            rAddPozCom.cod = orig.get(i).getCod();
            rAddPozCom.denumire = orig.get(i).getDenumire();
            rAddPozCom.cod_gest = orig.get(i).getCod_gest();
            rAddPozCom.cod_produs = orig.get(i).getCod_produs();
            rAddPozCom.den_gest = orig.get(i).getDen_gest();
            rAddPozCom.nr_intpoz = orig.get(i).getNr_intpoz();
            rAddPozCom.nr_bon = orig.get(i).getNr_bon();
            rAddPozCom.poz = orig.get(i).getPoz();
            rAddPozCom.procent = orig.get(i).getProcent();
            rAddPozCom.pu = orig.get(i).getPu();
            rAddPozCom.pu_vanzare = orig.get(i).getPu_vanzare();
            rAddPozCom.standard = orig.get(i).getStandard();
            // Production state and the position note always start blank on a copy, whatever the
            // source held.
            rAddPozCom.stare_prod = "";
            rAddPozCom.tip = orig.get(i).getTip();
            rAddPozCom.um = orig.get(i).getUm();
            rAddPozCom.k_tva = orig.get(i).getK_tva();
            rAddPozCom.preparare = orig.get(i).getPreparare().trim();
            rAddPozCom.idEtapa = orig.get(i).getIdEtapa();
            rAddPozCom.obspoz = "";
            dest.add(rAddPozCom);
        }
        return dest;
    }

    /**
     * Turns a {"recordset": [...]} answer into a map from column name to the list of that column's
     * trimmed values, one per row. Example: [{"a":"1 "},{"a":"2"}] gives {a: ["1", "2"]}. Null,
     * unparsable or empty answers give an empty map, and callers test keySet().size() for that. If
     * a later row is missing a column, the exception stops filling and a partly filled map is
     * returned.
     */
    public static Map<String, ArrayList<String>> getSqlResult(String httpQueryResult) {
        Map<String, ArrayList<String>> dictionary = new HashMap<>();

        ArrayList<String> properties = new ArrayList<>();
        String columnName;

        try {
            JSONObject jsonObject = new JSONObject(httpQueryResult);
            JSONArray array = jsonObject.getJSONArray("recordset");
            if (array.length() > 0) {
                JSONObject recordLine = array.getJSONObject(0);

                // Column names come only from the first row; keys that appear only in later rows
                // are ignored.
                Iterator<String> st = recordLine.keys();
                while (st.hasNext()) {
                    String tmp = st.next();
                    dictionary.put(tmp, new ArrayList<String>());
                    properties.add(tmp);
                }

                for (int i = 0; i < array.length(); i++) {
                    JSONObject recordLine2 = array.getJSONObject(i);

                    for (int j = 0; j < properties.size(); j++) {
                        columnName = properties.get(j);
                        dictionary.get(columnName).add(recordLine2.getString(columnName).trim());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dictionary;
    }

    /**
     * Wraps a value as a SQL string literal and doubles each quote inside it: O'Hara becomes
     * 'O''Hara'. A null argument becomes the literal 'null'.
     */
    public static String sqlval(String myStr) {
        return "'" + String.valueOf(myStr).replace("'", "''") + "'";
    }

    public String getConnectionString(String ip, int port, String database, String instance) {
        String connstr = "jdbc:jtds:sqlserver://" + ip + ":" + port +
                ";instance=" + instance + ";DataBaseName=" + database;

        return connstr;
    }

    /**
     * Opens a jTDS connection and stores it in pSQLConn. It connects only when a 2-second TCP
     * probe of ip:port succeeds; if the probe fails, the stored and returned connection is null.
     * If loading the driver or connecting throws, it returns null without touching pSQLConn.
     */
    public Connection conectareSQL(String user, String password,
                                   String ip, int port, String database,
                                   String instance) {
        Connection myconn = null;

        // Lets this thread do network work, because DriverManager.getConnection runs on the
        // caller's thread, which may be the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.
                ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {

            String driver = "net.sourceforge.jtds.jdbc.Driver";
            Class.forName(driver).newInstance();
            String ConnString = getConnectionString(ip, port, database, instance);

            if (serverAvailable(ip, port)) {
                myconn = DriverManager.getConnection(ConnString, user, password);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;

        }

        setpSQLConn(myconn);

        return myconn;
    }

    /**
     * True only when a TCP connection to the address opens within 2000 ms. The socket is always
     * closed, and close errors are ignored.
     */
    public boolean serverAvailable(String ip_addr, int db_port) {

        SocketAddress sockAddr = new InetSocketAddress(ip_addr, db_port);

        Socket sock = new Socket();
        boolean available = false;
        try {
            sock.connect(sockAddr, 2000);
            available = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                sock.close();
            } catch (Exception ex) {
            }
        }
        return available;
    }

    /**
     * Returns true without any request unless TESTARE CONEXIUNE API is exactly "ON". Then it calls
     * /echo on the SERVER NODE address, or SERVER SPRINGBOOT when that is empty. The result is
     * true only if the answer parses into a recordset whose first row has at least one column; a
     * failed wait leaves "" and so gives false.
     */
    public boolean testConxiuneAPI(){
        if(daconfig("TESTARE CONEXIUNE API").equals("ON")) {

            try {
                String ipPort = daconfig("SERVER NODE");
                if (ipPort.isEmpty()) {
                    ipPort = daconfig("SERVER SPRINGBOOT");
                }

                API_Services Api = new API_Services(this, "GET", "/echo", null, ipPort);
                String myRetVal = "";
                try {
                    String result = Api.execute().get();
                    if (result != null) {
                        myRetVal = result;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return (getSqlResult(myRetVal).keySet().size() != 0);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Returns 0.0 instead of throwing when the text is not a number.
     */
    public static Double StrToDouble(String _myVal) {

        Double retVal = 0.00;

        try {
            retVal  = Double.parseDouble(_myVal);
        }
        catch (NumberFormatException e) {
        }

        return retVal;
    }

    /**
     * Null or empty input gives null, not "".
     */
    public static String removeLastChar(String s) {
        return (s == null || s.length() == 0) ? null : (s.substring(0, s.length() - 1));
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 +
     * 0.5, which truncates to 28.
     */
    public static int getDpValue(int input, Context ctx){
        float scale = ctx.getResources().getDisplayMetrics().density;
        int pixels = (int) (input * scale + 0.5f);

        return pixels;
    }

    /**
     * Accepts only digits with at most one inner dot: "12.5" is true, while "12.", ".5", "1.2.3",
     * "-1" and "1,5" are false. An empty string gives false and null throws.
     */
    public static boolean myIsNumeric(String s) {
        if(s.isEmpty()){
            return false;
        }

        return !s.startsWith(".") && !s.endsWith(".") && s.matches("[0-9]*\\.?[0-9]*");
    }

    /**
     * Converts loosely typed values to BigDecimal. Empty text gives ZERO, a comma decimal becomes
     * a dot ("3,5" gives 3.5), and text that is still not a number throws NumberFormatException.
     * Types not listed, such as Long or Float, and null give null.
     */
    public static BigDecimal tryCastBigDecimal(Object input) {
        if (input instanceof String) {
            String value = (String) input;
            if (value.isEmpty()) {
                return BigDecimal.ZERO;
            }
            value = value.replace(',','.');
            return new BigDecimal(value);
        } else if (input instanceof BigDecimal) {
            BigDecimal value = (BigDecimal) input;
            return value;
        } else if (input instanceof Integer) {
            Integer value = (Integer) input;
            return new BigDecimal(value);
        } else if (input instanceof Double) {
            Double value = (Double) input;
            // Goes through the Double's decimal text so 0.1 stays 0.1 and does not become the
            // longer exact binary value.
            return new BigDecimal(value + "");
        } else if (input instanceof BigInteger) {
            BigInteger value = (BigInteger) input;
            return new BigDecimal(value);
        } else {
            return null;
        }
    }

    /**
     * True for the texts TRUE, True, true, 1 or .T. after trimming, for positive Integer, Double
     * or BigInteger values, and for Boolean true. Empty text gives false, and any other type or
     * null gives null.
     */
    public static Boolean tryCastBoolean(Object input) {
        if (input instanceof String) {
            String value = (String) input;
            if (value.isEmpty()) {
                return false;
            }
            // Commas around the list and around the value force a whole-item match, so "1" matches
            // but "10" does not.
            String possibleValues = ",TRUE,True,true,1,.T.,";
            return possibleValues.contains("," + value.trim() + ",");
        } else if (input instanceof Boolean) {
            Boolean value = (Boolean) input;
            return value;
        } else if (input instanceof Integer) {
            Integer value = (Integer) input;
            return value > 0;
        } else if (input instanceof Double) {
            Double value = (Double) input;
            return value > 0;
        } else if (input instanceof BigInteger) {
            BigInteger value = (BigInteger) input;
            return value.compareTo(BigInteger.ZERO) > 0;
        } else {
            return null;
        }
    }

    /**
     * Boolean becomes "1" or "0" and Timestamp uses its JDBC text form. Null and types not listed
     * become "".
     */
    public static String tryCastString(Object o) {
        if (o instanceof String) {
            return (String) o;
        } else if (o instanceof BigDecimal) {
            BigDecimal bd = (BigDecimal) o;
            return bd.toString();
        } else if (o instanceof Integer) {
            return "" + ((Integer) o);
        } else if (o instanceof Double) {
            return "" + ((Double) o);
        } else if (o instanceof Float) {
            return "" + ((Float) o);
        } else if (o instanceof Boolean) {
            Boolean bool = (Boolean) o;
            if (bool) {
                return "1";
            } else {
                return "0";
            }
        } else if (o instanceof Timestamp) {
            Timestamp t = (Timestamp) o;
            return t.toString();
        }
        return "";
    }

    /**
     * Uses tryCastBigDecimal, so it takes the same inputs, and intValue drops the fraction: "3,9"
     * gives 3. The Float and Double versions below differ only in the last conversion.
     */
    public static Integer tryCastInt(Object o) {
        BigDecimal number = Biblio.tryCastBigDecimal(o);
        if (number == null)
            return null;
        return number.intValue();
    }

    public static Float tryCastFloat(Object o) {
        BigDecimal number = Biblio.tryCastBigDecimal(o);
        if( number == null)
            return null;
        return number.floatValue();
    }

    public static Double tryCastDouble(Object o) {
        BigDecimal number = Biblio.tryCastBigDecimal(o);
        if( number == null)
            return null;
        return number.doubleValue();
    }

    /**
     * Full ANDROID_ID, or Build.SERIAL when that is null. This is the id sent to the services and
     * hashed for activation, unlike the six-character form used by da_urmat.
     */
    public static String getIdDevice(Context ctx){
        String mydeviceId = "";

        mydeviceId = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (mydeviceId == null) {
            mydeviceId = Build.SERIAL;
        }

        return mydeviceId;
    }

    /**
     * Sets one key in the local config and saves it. When the key text already appears, every line
     * containing "config=" is removed; that is a substring test, so a key "X" also removes a
     * "MAX=" line. Blank lines are dropped in the same pass. The new "\nKEY=VALUE" is then
     * appended, the file is overwritten, and it is read back into pConfig. Example: "X=1\nDEVICE
     * SUSPENDAT=ON" with OFF becomes "X=1\n\nDEVICE SUSPENDAT=OFF".
     */
    public static void insertConfig(String config, String val_config, Context ctx){
        sconfig oListConfig = new sconfig();
        String myConfig = getpConfig();
        StringBuilder sb = new StringBuilder();
        if (myConfig.contains(config + "=")) {
            String[] lines = myConfig.split("\\n");
            for (String s : lines) {
                if (!s.contains(config + "=") && !s.trim().contentEquals("")) {
                    sb.append(s);
                    sb.append("\n");
                }
            }

        } else {
            sb.append(myConfig);
        }
        sb.append("\n" + config + "=" + val_config);
        saveFileConfig(sb.toString(), ctx);
        getFileConfig(ctx);

    }

    /**
     * Overwrites the app-private file "config" with the text in the platform default charset. If
     * the file cannot be opened, requireNonNull throws a NullPointerException that these
     * IOException catches do not catch.
     */
    public static void saveFileConfig(String myContent, Context ctx) {
        String myFile = "config";

        FileOutputStream fos = null;
        try {
            fos = ctx.openFileOutput(myFile, MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Objects.requireNonNull(fos).write(myContent.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            Objects.requireNonNull(fos).close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads "config" one byte at a time and appends each byte as one char, then stores the result
     * in pConfig. A missing or unreadable file leaves pConfig as "" or as whatever was read before
     * the error.
     */
    public static void getFileConfig(Context ctx) {
        StringBuilder myContent = new StringBuilder();
        try (FileInputStream fin = ctx.openFileInput("config")) {
            int c;

            while ((c = fin.read()) != -1) {
                myContent.append((char) c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setpConfig(myContent.toString());
    }

    /**
     * Returns the SHA-256 of input as 64 lowercase hex digits, using the platform default charset
     * for the bytes, or "" when SHA-256 is not available.
     */
    public static String getSHA256(String input){

        String toReturn = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

            byte[] inputBytes = input.getBytes();

            byte[] hashBytes = messageDigest.digest(inputBytes);

            StringBuilder hashStringBuilder = new StringBuilder();
            for (byte b : hashBytes) {
                hashStringBuilder.append(String.format("%02x", b));
            }
            toReturn = hashStringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        return toReturn;
    }

    /**
     * Activation code computed on the device: the SHA-256 of the full device id followed by a
     * fixed key, so it is the same every time for one device.
     */
    public static String getCodActivareNew(Context ctx){
        String privateKey = "YOUR_ACTIVATION_KEY";

        return getSHA256(getIdDevice(ctx)+privateKey);

    }

    /**
     * Posts the device id, the hashed API key and the application name to the activation service
     * and returns the "cod_activ" field of the reply. It returns "" when there is no reply or the
     * reply lacks that field.
     */
    public static String getCodActivareApi(Context ctx){
        String codActivare = "";
        Map<String, String> parameters = new HashMap<>();
        Map<String, String> headers = new HashMap<>();
        headers.put("token", tokenApiRegisterDevice);
        parameters.put("id_device", getIdDevice(ctx));
        parameters.put("key", getPublicKeyAPI());
        parameters.put("aplicatie", "MobileWaiter");

        API_Services_Generic api_services = new API_Services_Generic(ctx, "POST", "", parameters, linkApiCodActivare, headers);
        String myRetVal = "";
        try {
            String result = api_services.execute().get();
            if(result == null){return codActivare;}
            else{
                myRetVal = result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try{
            codActivare = new JSONObject(myRetVal).getString("cod_activ");
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return codActivare;

    }

    /**
     * Hash of a fixed string, sent as "key" to the activation service.
     */
    public static String getPublicKeyAPI(){
        String privateKey = "YOUR_API_KEY";

        return Biblio.getSHA256(privateKey);

    }

    public static String getScreenHeight(){
        String height = String.valueOf(Resources.getSystem().getDisplayMetrics().heightPixels);
        return height;
    }

    public static String getScreenWidth(){
        String width = String.valueOf(Resources.getSystem().getDisplayMetrics().widthPixels);
        return width;
    }

    public static String getAndroidVersion(){
        String release = Build.VERSION.RELEASE;
        return "Android " + release;
    }

    public static String getDeviceBrand(){
        String brand = Build.BRAND;

        return brand;
    }

    public static String getAppVersion(Context ctx){
        String version = pVersiuneApp;

        return version;
    }

    public static String getDeviceModel(){
        String model = Build.MODEL;

        return model;
    }

    public static String getDeviceLanguage(){
        String language = Locale.getDefault().getDisplayLanguage();

        return language;
    }

    /**
     * True only when the night-mode bits equal UI_MODE_NIGHT_YES; "not set" and "no" both give
     * false.
     */
    public static Boolean getDarkMode(Context context) {
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
        }
        return false;
    }

    /**
     * Posts the device details, activation code and fiscal code to the registration service in the
     * background and returns right away. The response is not read, so failures are only logged.
     */
    public void registerDevice(Context ctx){

        Map<String, Object> bodyRequest = new HashMap<>();
        bodyRequest.put("id_device", getIdDevice(ctx));
        bodyRequest.put("cod_activ", daconfig("COD ACTIVARE").trim());
        bodyRequest.put("cod_fiscal", getOapplic_cf());
        bodyRequest.put("h_ecran", getScreenHeight());
        bodyRequest.put("w_ecran", getScreenWidth());
        bodyRequest.put("OS", getAndroidVersion());
        bodyRequest.put("producator", getDeviceBrand());
        bodyRequest.put("model", getDeviceModel());
        bodyRequest.put("limba", getDeviceLanguage());
        bodyRequest.put("darkMode", getDarkMode(ctx));
        bodyRequest.put("versiune_app", getAppVersion(ctx));
        bodyRequest.put("aplicatie", "MobileWaiter");

        // This local class captures bodyRequest, which is filled completely before execution
        // starts.
        class RegisterDeviceAsync extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(final String... params) {
                // declaram un obiect tipul URL.
                String[] url = {linkApiRegisterDevice};

                final MediaType JSON
                        = MediaType.parse("application/json; charset=utf-8");

                OkHttpClient client = new OkHttpClient();

                JSONObject parameter = new JSONObject(bodyRequest);

                // realizam obiectul care contine datele ce vor fi Postate.
                RequestBody body = RequestBody.create(JSON, parameter.toString());

                Request request = new Request.Builder()
                        .url(url[0])
                        .post(body)
                        .addHeader("content-type", "application/json; charset=utf-8")
                        .addHeader("token", tokenApiRegisterDevice)
                        .build();

                try {
                    // se va obtine un obiect de tipul Response. Extrage body din raspunsul de le requestServices.
                    Response response = client.newCall(request).execute();

                    return response.body().string();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }

        RegisterDeviceAsync rda = new RegisterDeviceAsync();
        // Up to HONEYCOMB_MR1, execute already runs tasks in parallel; later versions run execute
        // tasks one at a time, so the thread pool is asked for explicitly.
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            rda.execute();
        }else {
            rda.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Sends the device details together with all four config texts, under section headers, to the
     * update service. It then saves the "suspend" flag from the reply as DEVICE SUSPENDAT ON or
     * OFF in the local config.
     */
    public void updateInfoDevice(Context ctx){
        String configsFormatate = "***************************** CONFIGURARI SERVER *****************************\n\n";
        configsFormatate += pAppConfig + "\n";
        configsFormatate += "****************************** CONFIGURARI ROL ******************************\n\n";
        configsFormatate += pRolConfig + "\n";
        configsFormatate += "***************************** CONFIGURARI USER ******************************\n\n";
        configsFormatate += pUsrConfig + "\n";
        configsFormatate += "***************************** CONFIGURARI LOCALE ****************************\n\n";
        configsFormatate += pConfig + "\n";


        Map<String, Object> bodyRequest = new HashMap<>();
        bodyRequest.put("id_device", getIdDevice(ctx));
        bodyRequest.put("h_ecran", getScreenHeight());
        bodyRequest.put("w_ecran", getScreenWidth());
        bodyRequest.put("OS", getAndroidVersion());
        bodyRequest.put("producator", getDeviceBrand());
        bodyRequest.put("model", getDeviceModel());
        bodyRequest.put("limba", getDeviceLanguage());
        bodyRequest.put("darkMode", getDarkMode(ctx));
        bodyRequest.put("cfg", configsFormatate);
        bodyRequest.put("cod_fiscal", oapplic_cf);
        bodyRequest.put("users", oapplic_username);
        bodyRequest.put("cod_activ", daconfig("COD ACTIVARE").trim());
        bodyRequest.put("versiune_app", getAppVersion(ctx));
        bodyRequest.put("aplicatie", "MobileWaiter");

        class RegisterDeviceAsync extends AsyncTask<String, Void, String> {

            boolean stareSuspend = false;
            @Override
            protected String doInBackground(final String... params) {
                // declaram un obiect tipul URL.
                String[] url = {linkApiUpdDeviceInfo};

                final MediaType JSON
                        = MediaType.parse("application/json; charset=utf-8");

                OkHttpClient client = new OkHttpClient();

                JSONObject parameter = new JSONObject(bodyRequest);

                // realizam obiectul care contine datele ce vor fi Postate.
                RequestBody body = RequestBody.create(JSON, parameter.toString());

                Request request = new Request.Builder()
                        .url(url[0])
                        .post(body)
                        .addHeader("content-type", "application/json; charset=utf-8")
                        .addHeader("token", tokenApiRegisterDevice)
                        .build();

                try {
                    // se va obtine un obiect de tipul Response. Extrage body din raspunsul de le requestServices.
                    Response response = client.newCall(request).execute();
                    String responseString = response.body().string();

                    JSONObject jsonObject = new JSONObject(responseString);
                    // stareSuspend stays false when the request, the parsing or the "suspend"
                    // field fails, and onPostExecute then writes DEVICE SUSPENDAT=OFF.
                    stareSuspend = jsonObject.getBoolean("suspend");


                    return responseString;

                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            /**
             * Runs on the main thread after doInBackground and rewrites and reloads the local
             * config file through insertConfig.
             */
            @Override
            protected void onPostExecute(String s) {
                if (stareSuspend) {
                    insertConfig("DEVICE SUSPENDAT", "ON", ctx);
                } else {
                    insertConfig("DEVICE SUSPENDAT", "OFF", ctx);
                }
            }
        }

        RegisterDeviceAsync rda = new RegisterDeviceAsync();
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            rda.execute();
        }else {
            rda.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * A random id makes each notification a new one; the overload with a fixed id replaces any
     * earlier notification that has the same id.
     */
    public static void showNotification(String title, String body, Context ctx){
        showNotification(title, body, ctx, new Random().nextInt());
    }

    /**
     * On Android O and later it creates or updates the channel on every call before building.
     * Earlier versions use the builder without a channel, and the channel settings then do not
     * apply.
     */
    public static void showNotification(String title, String body, Context ctx, int id){
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        String NOTIFICATION_CHANNEL_ID = "selectsoft.gestselmobile.services.test";

        //Configure Notification Channel
        NotificationChannel notificationChannel = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Notification", NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setDescription("Examplesoft");
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{800, 800});

            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification.Builder notificationBuilder;
        // notificationChannel is set whenever the version is O or later, so the first branch
        // covers that case.
        if(notificationChannel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(ctx, notificationChannel.getId());
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notificationBuilder = new Notification.Builder(ctx, NOTIFICATION_CHANNEL_ID);
        } else {
            notificationBuilder = new Notification.Builder(ctx);
        }

        notificationBuilder.setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.mipmap.ic_launcher_02)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentInfo("Info");

        notificationManager.notify(id, notificationBuilder.build());
    }

    /**
     * Returns "" when the order has any payment whose mode type is the empty string, and otherwise
     * the order's cod_stare. The server makes that choice in one IF…ELSE batch. It also returns ""
     * on any error or missing reply, and unlike dacSQL it shows no toast for a null reply.
     */
    public String daStatusPrintareBon(String nr_intern){
        String myRetVal = "";
        String myQuerry = "IF ( " +
                "         SELECT COUNT(mp.tip) as cnt_nefisc " +
                "         FROM gest_comanda c " +
                "         LEFT JOIN gest_complata cp ON cp.nr_intern = c.nr_intern " +
                "         LEFT JOIN gest_modplata mp ON mp.idplata = cp.idplata " +
                "         WHERE c.nr_intern = " + sqlval(nr_intern) +
                "         AND mp.tip = '' ) != 0 " +
                "SELECT '' as cod_stare " +
                "ELSE " +
                "         BEGIN " +
                "SELECT TOP 1 cod_stare " +
                "FROM gest_comanda " +
                "WHERE nr_intern = "+ sqlval(nr_intern) +" END ";

        OkHttpHandler okHttpHandler = new OkHttpHandler();
        try {
            String result = okHttpHandler.execute(myQuerry).get();

            if (result != null) {
                JSONArray array;

                JSONObject jsonObject = new JSONObject(result);
                array = jsonObject.getJSONArray("recordset");

                if (array.length() > 0) {
                    myRetVal = array.getJSONObject(0).getString("cod_stare");
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return myRetVal;
    }

    class OkHttpHandler extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(final String... params) {

            // The server address is read from the config when the task runs, so changes made by
            // setConfigs or insertConfig apply to the next request.
            String ipPort = daconfig("SERVER NODE");;
            if (ipPort.isEmpty()) {
                ipPort = daconfig("SERVER SPRINGBOOT");
            }

            String s = params[0];
            String[] url = {"http://" + ipPort + "/generic"};

            final MediaType JSON
                    = MediaType.parse("application/json; charset=utf-8");

            // realizat un obiect de tipul Map<String, String> care va contine datele trimise
            Map<String, String> params1 = new HashMap<>();
            params1.put("interogare", params[0]);

            // realizam un obiect de tip json in care punem datele trimise
            JSONObject parameter = new JSONObject(params1);

            OkHttpClient client = new OkHttpClient();

            // realizam un obiect care contine datele ce vor fi Postate.
            RequestBody body = RequestBody.create(JSON, parameter.toString());

            //construim un requestServices in care dam ca parametrii url, post, headerul "content-type", "application/json; charset=utf-8",
            //si bodyRequest.
            Request request = new Request.Builder()
                    .url(url[0])
                    .post(body)
                    .addHeader("content-type", "application/json; charset=utf-8")
                    .addHeader("token", tokenApiSpringBoot)
                    .build();

            try {

                // se va obtine un obiect de tipul Response. Extrage body din raspunsul de le requestServices.
                Response response = client.newCall(request).execute();

                return response.body().string();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
        }

        @Override
        protected void onPreExecute() {
            atentionareON();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Maps Java's Sunday-first DAY_OF_WEEK to a Monday-first 1..7 numbering, whatever the device
     * locale: a Monday gives 1 and a Sunday gives 7.
     */
    public static int da_numar_zi_saptamana(java.sql.Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        switch (dayOfWeek) {
            case Calendar.MONDAY:
                return 1;
            case Calendar.TUESDAY:
                return 2;
            case Calendar.WEDNESDAY:
                return 3;
            case Calendar.THURSDAY:
                return 4;
            case Calendar.FRIDAY:
                return 5;
            case Calendar.SATURDAY:
                return 6;
            case Calendar.SUNDAY:
                return 7;
        }
        return -1;
    }
}
