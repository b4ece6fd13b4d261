/*
 * Drives the app's start screen: it loads the stored config text into Biblio, wires buttons to
 * configuration, update, user selection and exit, and asks for storage and phone-state
 * permissions. Selecting a user may first open a SQL connection to the hotel database on a
 * background thread, then returns to the UI thread to either report the failure or launch SelUser.
 * Activation compares a code typed in or fetched online against values derived from the device,
 * storing an accepted code through Biblio.insertConfig. Updating asks for a password, lowercases
 * it into the package file name, and either downloads the package with OkHttp into Downloads and
 * opens it, or opens the address in a viewer on newer Android. myPassGlobal carries that password
 * from the confirmation dialog to the download callback, which runs later on another thread.
 */
package com.example.mobilewaitersl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends Activity implements View.OnClickListener {

    private Button cmdConfigurari, cmdActualizare, cmdIesire, cmdSelUser;
    private TextView lblInfo, lblVersiune;
    private ProgressBar pr;
    private Biblio myBiblio;
    private Context context;
    private static final int STORAGE_PERMISSION_CODE = 101;
    /**
     * Set in actapp_pass before the download starts, so that onResponse, running later on an
     * OkHttp thread, builds the same file name that was requested.
     */
    private String myPassGlobal = "";
    /**
     * True only when "APLICATIE HOTEL" is exactly GESTSEL and the transfer setting is not "ON";
     * onClick uses it to decide whether a SQL connection must be opened before user selection.
     */
    private boolean baza_date_hotel_externa = false;
    private ProgressDialog progress;
    /**
     * Replaced on each user-selection click; any previous connection is passed to deconectareSQL
     * first.
     */
    Connection con = null;
    /**
     * Request code for the startup permission request; onRequestPermissionsResult acts only on
     * STORAGE_PERMISSION_CODE, so results for this code go only to super.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 0;

    @SuppressLint("WrongConstant")
    @TargetApi(9)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Permits all StrictMode thread checks, so disk or network work done on the main thread by
        // the handlers below raises no policy penalty.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        myBiblio = new Biblio(this);
        this.context = this;
        pr = (ProgressBar) findViewById(R.id.progressBar2);
        pr.setVisibility(View.GONE);

        cmdConfigurari = (Button) findViewById(R.id.cmdConfigurari);
        cmdActualizare = (Button) findViewById(R.id.cmdActualizare);
        cmdSelUser = (Button) findViewById(R.id.cmdSelUser);
        cmdSelUser.setOnClickListener(this);
        cmdIesire = (Button) findViewById(R.id.cmdIesire);
        lblInfo = (TextView) findViewById(R.id.lblInfo);
        lblVersiune = (TextView) findViewById(R.id.lblVersiune);
        lblVersiune.setText("Versiunea " + Biblio.pVersiuneApp);

        // Loads the stored config text into Biblio before the daconfig lookups later in this
        // method.
        getFileConfig();

        cmdConfigurari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                onCreateDialogConfig();
            }
        });

        cmdActualizare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                actualizare();
            }
        });

        cmdIesire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vw) {
                finish();
            }
        });

        // Only write storage is checked; when it is missing, storage and phone-state permissions
        // are requested together, and when it is granted phone state is not requested here.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
        }

        if (myBiblio.daconfig("APLICATIE HOTEL").contentEquals("GESTSEL")) {
            if (!myBiblio.daconfig("TRANSFER CAZARE HOTEL GESTSEL").equals("ON"))
                baza_date_hotel_externa = true;
        }

        myBiblio.registerDevice(this);

    }//end onCreate()

    @Override
    public void onClick(View v) {
        // The progress dialog is shown on the UI thread before the worker starts and is dismissed
        // inside the runOnUiThread block, whether or not the connection succeeded.
        progress = ProgressDialog.show(this, "Asteptati", "Conectare la SQL Server...", true);
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (baza_date_hotel_externa) {
                    if (con != null) myBiblio.deconectareSQL(con);
                    // The port goes through StrToDouble and then intValue, e.g. "1433" becomes
                    // 1433.0 and then 1433.
                    con = myBiblio.conectareSQL(myBiblio.daconfig("USER SERVER HOTEL"), myBiblio.daconfig("PAROLA SERVER HOTEL"),
                            myBiblio.daconfig("IP SERVER HOTEL"), Biblio.StrToDouble(myBiblio.daconfig("PORT SERVER HOTEL")).intValue(),
                            myBiblio.daconfig("BAZA DE DATE HOTEL"), myBiblio.daconfig("INSTANTA SERVER HOTEL"));
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        // A null connection counts as a failure only in the external-database
                        // case; otherwise con is not touched here and user selection opens
                        // directly.
                        if (baza_date_hotel_externa && (con == null)) {
                            Toast.makeText(MainActivity.this, "Eroare conectare DB Hotel", Toast.LENGTH_SHORT).show();
                        } else {
                            selUser();
                        }

                    }
                });
            }
        }).start();


    }//end onClick

    public void onCreateDialogConfig() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Item positions map to the switch cases below: 0 opens sconfig, 1 opens activation, 2
        // only lets the dialog close.
        final String[] myLstConfig = {"Configurări generale", "Activare aplicație", "Renunț"};
        builder.setTitle("Selectați opțiunea dorită");
        final MainActivity activity = this;

        builder.setItems(myLstConfig, (dialog, which) -> {
            switch (which) {

                case 0:
                    //Configurari generale ...
                    Intent intent = new Intent(activity, sconfig.class);
                    activity.startActivity(intent);
                    break;

                case 1:
                    activity.dialogActivare();
                    break;

                case 2:
                    //Renunt
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }//end onCreateDialogConfig()

    /**
     * Returns the last six characters of ANDROID_ID, falling back to Build.SERIAL when that is
     * null, e.g. "9774d56d682e549c" gives "2e549c"; an id shorter than six characters makes
     * substring throw.
     */
    private String GetSerialNr() {
        String mydeviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (mydeviceId == null) {
            mydeviceId = Build.SERIAL;
        }
        return mydeviceId.substring(mydeviceId.length() - 6);
    }

    public void dialogActivare() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = this.getLayoutInflater();
        builder.setTitle("Activare aplicație");
        @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.popup_activare, null);
        builder.setView(v);
        final EditText codDevice = (EditText) v.findViewById(R.id.codDeviceText);
        final EditText codActivare = (EditText) v.findViewById(R.id.codActivareText);
        // Shows the six-character device code so the user can obtain an activation code that
        // matches it.
        codDevice.setText(GetSerialNr());
        builder.setNegativeButton("Renunț", (dialog, which) -> dialog.cancel());
        final MainActivity actvity = this;
        builder.setPositiveButton("Activează", (dialog, which) -> {

            // The manual path verifies against GetSerialNr, while the online path below verifies
            // against Biblio.getIdDevice; an accepted code is stored under "COD ACTIVARE".
            if (!actvity.verificareCodActivare(actvity.GetSerialNr(), codActivare.getText().toString())) {
                Toast.makeText(actvity, "Cod activare invalid!", Toast.LENGTH_SHORT).show();
            } else {
                Biblio.insertConfig("COD ACTIVARE", codActivare.getText().toString(), actvity);
                Toast.makeText(actvity, "Aplicație activată!", Toast.LENGTH_SHORT).show();
                dialog.cancel();
            }
        });

        builder.setNeutralButton("Activare online", (dialog, which) -> {

            final String cod_activ = Biblio.getCodActivareApi(actvity);
            // An empty result is treated as a failed online fetch, and nothing is verified or
            // stored.
            if (cod_activ.isEmpty()) {
                Toast.makeText(actvity, "Nu s-a reușit prealuarea codului de activare online!", Toast.LENGTH_SHORT).show();
            } else {

                boolean result = actvity.verificareCodActivare(Biblio.getIdDevice(actvity), cod_activ);
                if (result == false) {
                    Toast.makeText(actvity, "Cod activare invalid", Toast.LENGTH_SHORT).show();
                } else {
                    Biblio.insertConfig("COD ACTIVARE", cod_activ, actvity);
                    Toast.makeText(actvity, "Aplicație activată!", Toast.LENGTH_SHORT).show();
                    dialog.cancel();
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }//end dialogActivare()

    private void actualizare() {

        // When permission is missing, checkPermission requests it and returns false;
        // onRequestPermissionsResult then calls actualizare again if it was granted.
        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_PERMISSION_CODE)) {
            ActualizareAplicatieHelper aah = new ActualizareAplicatieHelper(this);
            aah.actapp();
        }
    }//end actualizare()

    public void getFileConfig() {
        String myContent = "";

        // Reads the private "config" file one byte at a time and casts each byte to char, so a
        // multi-byte UTF-8 character becomes several chars; any exception is only logged.
        try (FileInputStream fin = this.openFileInput("config")) {
            int c;
            while ((c = fin.read()) != -1) {
                myContent = myContent + Character.toString((char) c);
            }
        } catch (Exception e) {
            Log.v("Eroare citire fisier:", "" + e.getMessage());
        }

        // Runs even after a read error, so Biblio then receives the empty string, or whatever was
        // read before the error.
        Biblio.setpConfig(myContent);
    }//end getFileConfig()

    /**
     * Below API 23 permissions are granted at install, so true is returned; otherwise the grant
     * check is made for write storage and the permission argument is used only for the request.
     */
    public boolean checkPermission(String permission, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            int result = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (result == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                String[] permissions = {permission};
                requestPermissions(permissions, requestCode);
                return false;
            }
        } else {
            return true;
        }
    }//end checkPermission()

    private void selUser() {
        Intent intent = new Intent(this, SelUser.class);
        startActivity(intent);
    }

    public void actapp_pass(String mypass) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        String mymessage = "Doriti actualizarea aplicatiei la ultima versiune ?";
        alertDialog.setTitle("Actualizare aplicatie");
        alertDialog.setMessage(mymessage);

        // Not cancelable, so the dialog closes only through "Da" or "Nu".
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton("Da",
                new DialogInterface.OnClickListener() {
                    @SuppressLint("WrongConstant")
                    public void onClick(DialogInterface dialog, int which) {

                        pr.setVisibility(View.VISIBLE);
                        myPassGlobal = mypass;
                        try {
                            // Up to API 28 the package is downloaded in-app; on later versions the
                            // same address, built from myPassGlobal, is handed to ACTION_VIEW
                            // instead.
                            if (Build.VERSION.SDK_INT <= 28) downloadFileAsync("http://www.downloads.example/download/MobileWaiterSL" + mypass + ".apk");
                             else {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.downloads.example/download/MobileWaiterSL" + myPassGlobal + ".apk"));
                                startActivity(browserIntent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

        alertDialog.setNegativeButton("Nu",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alertDialog.show();

    }//end actapp_pass()

    /**
     * Prompts for the update password in a masked field, trims it and lowercases it before
     * confirmation, e.g. " Abc " becomes "abc".
     */
    public void actapp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Introduceti parola de actualizare:");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String myPass = input.getText().toString().trim();
                actapp_pass(myPass.toLowerCase());
            }
        });

        builder.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });

        builder.show();

    }//end actapp()

    /**
     * enqueue returns at once; both callbacks run on an OkHttp thread, so progress bar and Toast
     * changes are posted with runOnUiThread.
     */
    public void downloadFileAsync(String downloadUrl) throws Exception {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp callbacks run on a background thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pr.setVisibility(View.GONE);
                        Toast.makeText(MainActivity.this, "Parola incorecta!", Toast.LENGTH_LONG).show();
                    }
                });
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any non-success HTTP status is reported to the user as a wrong password, since
                // the password selects the file name; the response is closed and the exception
                // ends the callback before any file is written.
                if (!response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pr.setVisibility(View.GONE);
                            Toast.makeText(MainActivity.this, "Parola incorecta!", Toast.LENGTH_LONG).show();
                        }
                    });
                    response.close();
                    throw new IOException("Failed to download file: " + response);
                }

                File dosarDownload = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                dosarDownload.getAbsolutePath();
                final String PATH = dosarDownload.getPath();
                File file = new File(PATH);

                // Replace any previously downloaded copy
                File outputFile = new File(file, "MobileWaiterSL" + myPassGlobal + ".apk");
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                FileOutputStream fos = null;
                try {
                    // If the file cannot be opened for writing, the response is closed, the
                    // progress bar hidden and the callback returns without installing.
                    fos = new FileOutputStream(outputFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    response.close();
                    runOnUiThread(() -> { pr.setVisibility(View.GONE); Toast.makeText(MainActivity.this, "Fisierul nu poate fi salvat!", Toast.LENGTH_LONG).show(); });
                    return;
                }
                try {
                    // The whole body is read into memory and written in one call; finally closes
                    // the stream even if the write fails.
                    fos.write(response.body().bytes());
                } finally {
                    fos.close();
                }

                // Opens the saved file with the package-archive MIME type so the installer can
                // handle it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(outputFile), "application/vnd.android.package-archive");
                startActivity(intent);
            }
        });
    }//end downloadFileAsync

    /**
     * Starts an activity that will provide the user file manager to handle the download
     *
     * @param absolutePath the absolute path where the file has been saved
     * @param outputFile   the file
     */
    public void startViewFileDirectory(String absolutePath, File outputFile) {
        // Opens the given path with ACTION_VIEW only when some activity resolves the intent;
        // otherwise nothing happens.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.fromFile(new File(absolutePath)));
        intent.putExtra("org.openintents.extra.ABSOLUTE_PATH", absolutePath);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }//end startViewFileDirectory

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the update permission request is handled: a grant retries actualizare, a refusal or
        // empty result shows a Toast.
        if (requestCode == STORAGE_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                actualizare();
            } else {
                Toast.makeText(this, "Storage Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }//end onRequestPermissionsResult

    /**
     * Empty codes are rejected at once. From API 28 only the sconfig result is computed and
     * encrypted2 keeps its initial value; below 28 both the Encryption and sconfig results are
     * computed. A match on either value, or on Biblio.getCodActivareNew, activates.
     */
    private boolean verificareCodActivare(String codDevice, String codActivare) {
        sconfig sc = new sconfig();
        if (codActivare.isEmpty()) return false;
        boolean activ = false;
        String key = "PWUI4";
        String encrypted = "";
        String encrypted2 = "012345678XXXxX";
        try {
            if (Build.VERSION.SDK_INT >= 28) encrypted = sc.encrypt(key.getBytes(StandardCharsets.UTF_16LE), codDevice.getBytes(StandardCharsets.UTF_16LE));
             else {
                encrypted = Encryption.encrypt(key, codDevice);
                encrypted2 = sc.encrypt(key.getBytes(StandardCharsets.UTF_16LE), codDevice.getBytes(StandardCharsets.UTF_16LE));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // compareTo returning 0 means exact equality with the first ten characters, so a code of
        // any other length cannot match here and falls through to the check below.
        if (encrypted.substring(0, 10).compareTo(codActivare) == 0 || encrypted2.substring(0, 10).compareTo(codActivare) == 0)
            activ = true;

        if (!activ) {
            // Fallback when neither derived value matched: the code is compared in full with the
            // value from Biblio.getCodActivareNew.
            String codNou = Biblio.getCodActivareNew(this);

            if (codNou.contentEquals(codActivare)) activ = true;
        }
        return activ;
    }//end verificareCodActivare()

}//end MainActivity
