/*
 * Login screen: loads the user list from the server, lets the user pick a row and type a password,
 * and on Accept checks the input against either of that user's two stored passwords before opening
 * PlanMasa. The parallel lists are filled by populareListeDateUseri and indexed by list position,
 * so the click handler copies one row of each into the my* fields that verificari reads. After a
 * good password, verificari publishes the user to static Biblio fields, then checks activation or
 * a fixed expiry against the server date, then device suspension. A saved login row in DBManager
 * preselects the last user on start.
 */
package com.example.mobilewaitersl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.example.mobilewaitersl.utils.API_Services;
import com.example.mobilewaitersl.utils.MessageDisplayer;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelUser extends Activity {
    private Biblio myBiblio;

    private Connection pConSQL = null;

    private ListView lstUseri;
    private CheckBox chkRemember;
    private EditText txtParola;
    private Button cmdAccept;
    private Button cmdRenunt;

    /**
     * Parallel lists indexed by list position: entry i of each belongs to the same user, which the
     * click handler and the remember lookup in onCreate rely on.
     */
    private ArrayList<String> myuseriList = new ArrayList<String>();
    private ArrayList<String> mypassList = new ArrayList<String>();
    private ArrayList<String> mypassList2 = new ArrayList<String>();
    private ArrayList<BigDecimal> myidList = new ArrayList<BigDecimal>();
    private ArrayList<String> myAbrevList = new ArrayList<String>();
    private ArrayList<BigDecimal> myidAccList = new ArrayList<BigDecimal>();

    /**
     * Selection copied from the clicked row; these stay null until a row is clicked, which
     * verificari treats as no user chosen.
     */
    private String myPassword = null;
    private String myPassword2 = null;
    private BigDecimal myidUser = null;
    private String myAbrev = null;
    private String myUser = null;
    private BigDecimal myidAcc = null;
    private ArrayAdapter<String> listAdapter;

    /**
     * Static, so shared by every instance; verificari resets it to false on each call before
     * testing the passwords.
     */
    private static boolean myPassOk = false;

    /**
     * Read from the saved login row in onCreate; the password is decoded with Biblio.decode before
     * it is put in the password box.
     */
    private BigDecimal myRidUser = null;
    private BigDecimal myRidAcc = null;
    private String myRPassword = null;

    private ProgressDialog progress;
    private DBManager db = new DBManager(this);

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.seluser);

        // Lets the main thread do network work, which get_useri_http needs because it blocks on
        // execute().get().
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        myBiblio = new Biblio(this);
        // This connection is closed by the Renunt button before the activity finishes.
        pConSQL = Biblio.getpSQLConn();

        lstUseri = (ListView) findViewById(R.id.lstUseri);
        chkRemember = (CheckBox) findViewById(R.id.chkRemember);
        txtParola = (EditText) findViewById(R.id.txtParola);

        get_useri_http();
        populareListeDateUseri();
        // Built only after populareListeDateUseri, since that method replaces myuseriList with a
        // new list object; an adapter made earlier would still hold the old empty list.
        listAdapter = new ArrayAdapter<String>(this, R.layout.simplerow, myuseriList);
        lstUseri.setAdapter(listAdapter);
        lstUseri.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // One position indexes every parallel list, so the name, both passwords and both
                // ids of the same row are copied together.
                myUser = myuseriList.get(position);
                myPassword = mypassList.get(position);
                myidUser = myidList.get(position);
                myAbrev = myAbrevList.get(position);
                myidAcc = myidAccList.get(position);
                myPassword2 = mypassList2.get(position);

            }
        });

        cmdAccept = (Button) findViewById(R.id.cmdAccept);
        cmdAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                // verificari returns true only after the password, activation and suspension
                // checks all pass.
                if (verificari()) {
                    // The table is cleared first so at most one saved login exists, then this
                    // user's ids, name and the still-encoded server password are stored; onCreate
                    // decodes that password on the next start.
                    if (chkRemember.isChecked()) {
                        try {
                            db.open();
                            db.del_userlogin();
                            db.add_userlogin(myidUser.toString(), myidAcc.toString(), myUser, myPassword);
                            db.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Without remember, the saved login is removed so the next start shows no
                        // preselection.
                        db.open();
                        db.del_userlogin();
                        db.close();
                    }
                    Intent intent = new Intent(SelUser.this, PlanMasa.class);
                    // When PlanMasa returns, onActivityResult clears the password unless remember
                    // is checked.
                    startActivityForResult(intent, 1);
                }
            }
        });

        cmdRenunt = (Button) findViewById(R.id.cmdRenunt);
        cmdRenunt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View vw) {
                myBiblio.deconectareSQL(pConSQL);
                finish();
            }
        });


        // Runs after the lists are filled, because the saved ids are matched against myidList and
        // myidAccList below.
        try {
            db.open();
            Cursor cUserlogins = db.getUserlogins();
            if (cUserlogins.moveToFirst()) {
                // Ids go through StrToDouble and BigDecimal.valueOf(double), the same path
                // populareListeDateUseri uses, so saved and listed ids convert alike.
                myRidAcc = BigDecimal.valueOf(Biblio.StrToDouble(cUserlogins.getString(cUserlogins.getColumnIndex("idacc"))).doubleValue());
                myRidUser = BigDecimal.valueOf(Biblio.StrToDouble(cUserlogins.getString(cUserlogins.getColumnIndex("iduser"))).doubleValue());
                myRPassword = myBiblio.decode(cUserlogins.getString(cUserlogins.getColumnIndex("pass")));
            }
            cUserlogins.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();

        }

        // Stays -1 when no row matches; the first row whose iduser and idacc both equal the saved
        // pair wins.
        int myPozRemember = -1;
        if (myRidUser != null) {
            for (int i = 0; i < myidList.size(); i++) {
                // compareTo ignores scale, unlike BigDecimal.equals, so 2.0 and 2.00 still match.
                if (myidList.get(i).compareTo(myRidUser) == 0 && myidAccList.get(i).compareTo(myRidAcc) == 0) {
                    myPozRemember = i;
                    break;
                }
            }
        }

        if (myPozRemember >= 0) {
            chkRemember.setChecked(Boolean.TRUE);
            lstUseri.setSelection(myPozRemember);
            // Runs the click listener so the my* selection fields are filled just as a tap would
            // fill them; the listener does not use the view argument.
            lstUseri.performItemClick(null, myPozRemember, myPozRemember);
            txtParola.setText(myRPassword);
        }

    }

    /**
     * Validates the selection and typed password, publishes the user to Biblio, then runs the
     * activation or expiry check and the suspension check; returns true only when all pass,
     * showing a message on each failure.
     */
    private boolean verificari() {

        // Trimmed input, and both password comparisons below ignore case.
        String myInputPass = txtParola.getText().toString().trim();

        Toast mesaj = new Toast(getApplicationContext());

        myPassOk = false;

        if ((myidUser == null) || (myPassword == null)) {
            mesaj = Toast.makeText(getApplicationContext(), "Alegeti un utilizator!", Toast.LENGTH_SHORT);
            mesaj.setGravity(Gravity.CENTER, 0, 0);
            mesaj.show();

            return false;
        }

        String myDecodePass = "";
        // Stored passwords are encoded, so they are decoded before comparing with the typed text.
        myDecodePass = myBiblio.decode(myPassword);
        if ((myInputPass == null) || (myInputPass.equalsIgnoreCase(""))) {
            mesaj = Toast.makeText(getApplicationContext(), "Introduceti parola!", Toast.LENGTH_SHORT);
            mesaj.setGravity(Gravity.CENTER, 0, 0);
            mesaj.show();

            return false;
        } else if (myInputPass.equalsIgnoreCase(myDecodePass)) {
            myPassOk = true;
        }

        // The second stored password is tried only when the first did not match and the second is
        // present.
        if (!myPassOk) {
            // second password of the user is also accepted
            if (myPassword2 != null) {
                myDecodePass = myBiblio.decode(myPassword2);
                if (myInputPass.equalsIgnoreCase(myDecodePass)) {
                    myPassOk = true;
                }
            }

            if (!myPassOk) {
                mesaj = Toast.makeText(getApplicationContext(), "Parola nu este corecta !", Toast.LENGTH_SHORT);
                mesaj.setGravity(Gravity.CENTER, 0, 0);
                mesaj.show();

                return false;
            }
        }

        // Static application state set before the activation and suspension checks run.
        Biblio.setOapplic_iduser(myidUser);
        Biblio.setOapplic_username(myUser);
        Biblio.setOapplic_abreviere(myAbrev);
        Biblio.setOapplic_idAcc(myidAcc);

        //bloc salvare user in biblio
        Biblio.myuseriList = myuseriList;
        // The lists are shared by reference, not copied.
        Biblio.myidList = myidList;
        Biblio.myAbrevList = myAbrevList;
        Biblio.mypassList = mypassList;
        Biblio.mypassList2 = mypassList2;

        //popularea codului fiscal
        try {
            // A failure to read the tax code only shows a toast; the login continues.
            Biblio.setOapplic_cf(getCodFiscal());
        } catch (Exception ex) {
            Toast.makeText(this, "Nu s-a reușit preluarea codului fiscal", Toast.LENGTH_SHORT).show();
        }

        boolean e_activa = false;

        // An empty activation code skips straight to the expiry check.
        String myCodActiv = myBiblio.daconfig("COD ACTIVARE").trim();

        if (!myCodActiv.isEmpty()) {
            String key = "PLACEHOLDER_KEY";
            String data = GetSerialNr();

            String zCopy = "";
            String zRez_new = "012345678XXXxX";
            try {
                // On Android P and later only the local AES routine runs and zRez_new keeps its
                // initial value; on older versions Encryption.encrypt gives zCopy and the AES
                // routine gives zRez_new, so both forms are tried.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    zCopy = encrypt(key.getBytes("UTF-16LE"), data.getBytes("UTF-16LE"));
                } else {
                    zCopy = Encryption.encrypt(key, data);
                    zRez_new = encrypt(key.getBytes("UTF-16LE"), data.getBytes("UTF-16LE"));
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.w("Eroare criptare", e.getMessage() + "");
            }

            // Only the first 10 characters of each result are compared with the stored code; if
            // neither matches, the value from Biblio.getCodActivareNew is accepted as well.
            if (!(zCopy.substring(0, 10).compareTo(myCodActiv) == 0) && !(zRez_new.substring(0, 10).compareTo(myCodActiv) == 0)) {
                if (Biblio.getCodActivareNew(this).contentEquals(myCodActiv)) {
                    e_activa = true;
                }
            } else {
                e_activa = true;
            }
        }
        if (!e_activa) {
            String str_date = "09-01-2023";
            Date expdate = null;
            SimpleDateFormat sdformat = new SimpleDateFormat("dd-MM-yyyy");

            try {
                expdate = sdformat.parse(str_date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            String mySrvDatestring = null;
            Date mySrvDate = null;

            // Takes the date from the server's getdate() rather than the device clock.
            String myQuerry1 = "SELECT getdate() as rez; ";
            try {
                // use Http to see if Date is ok
                String myRetVal = myBiblio.daHTTP_SQL(myQuerry1);
                if (myRetVal != null) {
                    JSONObject jObject = new JSONObject(myRetVal);
                    JSONArray jArray = jObject.getJSONArray("recordset");
                    JSONObject oneObject = jArray.getJSONObject(0);
                    mySrvDatestring = oneObject.getString("rez");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Keeps the leading yyyy-MM-dd part and reorders it as characters 8-9, 5-6 and 0-3
            // into dd-MM-yyyy, the pattern sdformat parses.
            mySrvDatestring = mySrvDatestring.substring(0, 10);
            mySrvDatestring = mySrvDatestring.substring(8, 10) + "-" + mySrvDatestring.substring(5, 7) + "-" + mySrvDatestring.substring(0, 4);

            mySrvDate = null;
            try {
                mySrvDate = sdformat.parse(mySrvDatestring);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (expdate != null) {
                // Date.compareTo yields 1 only when the expiry is strictly after the server date;
                // an equal or earlier expiry counts as expired.
                if ((expdate).compareTo(mySrvDate) == 1) {
                    Toast mes = Toast.makeText(getApplicationContext(), "Aplicatia va expira in data: " + str_date, Toast.LENGTH_LONG);
                    mes.show();
                } else {
                    Toast mes = Toast.makeText(getApplicationContext(), "Perioada de utilizare a aplicatiei a expirat!" + "\n" + "Contactati distribuitorul aplicatiei pentru achizitionarea ei.", Toast.LENGTH_LONG);
                    mes.show();
                    return false;
                }
            } else {
                // If the fixed expiry string failed to parse, the app is treated as expired.
                Toast mes = Toast.makeText(getApplicationContext(), "Perioada de utilizare a aplicatiei a expirat!" + "\n" + "Contactati distribuitorul aplicatiei pentru achizitionarea ei.", Toast.LENGTH_LONG);
                mes.show();
                return false;
            }
        } else {
            Toast mes = Toast.makeText(getApplicationContext(), "Aplicatia este activata.", Toast.LENGTH_SHORT);
            mes.show();
        }
        //pana aici verificarea activarii aplicatiei
        myBiblio.updateInfoDevice(SelUser.this);

        // Only the exact config value ON blocks the login.
        String suspedID = myBiblio.daconfig("DEVICE SUSPENDAT");
        if (suspedID.contentEquals("ON")) {
            MessageDisplayer.displayWarning(this, "Atentie!",
                    "Dispozitivul dumneavoastră a fost suspendat.",
                    "Contactați Acme pentru mai multe informații!", "Ok", true, true, true);
            return false;
        }

        return true;
    }

    /**
     * Reads cod_fiscal from gene_genunit; a non-empty value that is not all digits loses its first
     * two characters, so AB12345 becomes 12345 while 12345 is kept whole.
     */
    private String getCodFiscal() {
        String zSQL = "";
        String codFiscal = "";

        zSQL = myBiblio.dacSQL("gene_genunit", "cod_fiscal", "1=1").trim();
        if ((zSQL.length() != 0) && !(zSQL.matches("[0-9]+"))) {
            zSQL = zSQL.substring(2);
        }

        codFiscal = zSQL;
        return codFiscal;
    }

    /**
     * Uses ANDROID_ID, falling back to Build.SERIAL when it is null, and keeps the last 6
     * characters.
     */
    private String GetSerialNr() {
        String mydeviceId = "";

        mydeviceId = Settings.Secure.getString(
                this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if (mydeviceId == null)
            mydeviceId = android.os.Build.SERIAL;

        mydeviceId = mydeviceId.substring(mydeviceId.length() - 6);

        return mydeviceId;
    }

    /**
     * The MD5 of pass is 16 bytes and serves as an AES-128 key; cbcIvParameterSpecByteValue is
     * encrypted in ECB mode with PKCS7 padding and returned as Base64 with DEFAULT flags, which
     * ends the text in a line break.
     */
    private String encrypt(byte[] pass, byte[] cbcIvParameterSpecByteValue) throws Exception {
        final MessageDigest md = MessageDigest.getInstance("md5");
        final byte[] digestOfPassword = md.digest(pass);

        SecretKeySpec skeySpec = new SecretKeySpec(digestOfPassword, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] decodedValue = cipher.doFinal(cbcIvParameterSpecByteValue);
        return Base64.encodeToString(decodedValue, Base64.DEFAULT);
    }

    /**
     * The server address comes from the SERVER NODE config, or SERVER SPRINGBOOT when that is
     * empty. Blocks until the request completes and returns the column map from
     * Biblio.getSqlResult, or null when the request fails or the map has no keys.
     */
    public Map<String, ArrayList<String>> get_useri_http() {
        String myRetVal = null;
        API_Services api_services = null;

        try {
            String ipPort = this.myBiblio.daconfig("SERVER NODE");
            if (ipPort.isEmpty()) {
                ipPort = this.myBiblio.daconfig("SERVER SPRINGBOOT");
            }
            api_services = new API_Services(this, "GET",
                    "/get_useri",
                    null, ipPort);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), "Eroare la preluarea utilizatorilor", Toast.LENGTH_SHORT).show();
        }
        try {
            myRetVal = api_services.execute().get();
            if (myRetVal == null) {
                Toast.makeText(getApplicationContext(), "Eroare la preluarea utilizatorilor", Toast.LENGTH_SHORT).show();
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), "Eroare la preluarea utilizatorilor", Toast.LENGTH_SHORT).show();
            return null;
        }
        Map<String, ArrayList<String>> sqlResult = this.myBiblio.getSqlResult(myRetVal);
        // Zero users only raises a toast; the empty map is still returned.
        if (sqlResult.keySet().size() != 0) {
            Object key = sqlResult.keySet().toArray()[0];
            if (sqlResult.get("UserName").size() == 0) {
                Toast.makeText(getApplicationContext(), "Au fost preluați 0 utilizatori!", Toast.LENGTH_SHORT).show();
            }
            return sqlResult;
        } else {
            return null;
        }
    }

    /**
     * The string columns replace the lists outright, while the iduser and idacc columns are parsed
     * and appended to the existing id lists; on a null result every list stays as it was.
     */
    private void populareListeDateUseri() {
        Map<String, ArrayList<String>> result = get_useri_http();
        if (result != null) {
            myuseriList = result.get("UserName");
            mypassList = result.get("userpass");
            mypassList2 = result.get("userpass2");
            myAbrevList = result.get("abreviere");
            for (String s : result.get("iduser")) {
                myidList.add(BigDecimal.valueOf(Biblio.StrToDouble(s).doubleValue()));
            }
            for (String s : result.get("idacc")) {
                myidAccList.add(BigDecimal.valueOf(Biblio.StrToDouble(s).doubleValue()));
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        {
            // Clears the password on every return from PlanMasa unless remember is checked,
            // whatever the request or result code.
            if (!chkRemember.isChecked()) {
                txtParola.setText("");
            }
        }
    }
}
