/*
 * Runs an in-app update: it gets a download password from a web API, asks the user to confirm, and
 * then fetches or opens the matching APK. The constructor reads the fiscal code from the local
 * database. actapp shows a progress dialog and starts OkHttpHandler, which posts that code. Back
 * on the main thread, it passes the decoded reply to actapp_pass, falls back to
 * actappParolaInputUser for a typed password, or reports a connection failure. actapp_pass builds
 * the APK name from the password and keeps it in myPassGlobal for the download callback; PDiag
 * must be created by actapp before the task dismisses it.
 */
package com.example.mobilewaitersl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ActualizareAplicatieHelper {
    /**
     * Set only in actapp; OkHttpHandler dismisses it on every path, so actapp is the entry point
     * that makes it non-null before the task ends.
     */
    private ProgressDialog PDiag;
    /**
     * Raw reply from the password API, cleared before each request and overwritten in
     * onPostExecute.
     */
    private String parola;
    /**
     * Copy of the confirmed password so the asynchronous download callback, which runs later on
     * another thread, can name the saved file.
     */
    private String myPassGlobal = "";
    /**
     * Stays empty when SERVER NODE is not configured, because the constructor returns before
     * loading it; the form then posts an empty cod_fiscal.
     */
    private String codFiscal = "";

    /**
     * Used to build dialogs and, in the download callbacks, cast to Activity to reach the UI
     * thread, so it has to be an Activity whenever the download path runs.
     */
    private Context context;
    private Biblio myBiblio;

    public ActualizareAplicatieHelper(Context applicationContext) {
        this.context = applicationContext;
        myBiblio = new Biblio(context);
        // With no node server configured the user is warned and getCodFiscal is skipped.
        if(myBiblio.daconfig("SERVER NODE").isEmpty()) {
            Toast.makeText(context, "Server-ul NODE nu este configurat!", Toast.LENGTH_LONG).show();
            return;
        }
        this.codFiscal = getCodFiscal();
    }

    public void da_pass_upg_sl() {
        // Cleared so a reply from an earlier run is not reused before onPostExecute stores the new
        // one.
        parola = "";
        OkHttpHandler okHttpHandler = new OkHttpHandler();
        okHttpHandler.execute();
    }

    public void actapp() {
        AlertDialog.Builder adblc;
        adblc= new AlertDialog.Builder(context);
        // Indeterminate spinner that stays up until OkHttpHandler dismisses it on success,
        // connection failure or error.
        PDiag = ProgressDialog.show(context, "Asteptati", "Conectare  Vendorix...", true);
        da_pass_upg_sl();
    }

    /**
     * Fallback used when the API gives no usable password: the user types one and it goes to
     * actapp_pass, while Renunt ends the update.
     */
    public void actappParolaInputUser()
    {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);
        myAlertDialog.setTitle("Introduceti parola pentru update!");

        // Set up the input
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        myAlertDialog.setView(input);

        // Set up the buttons
        myAlertDialog.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Trimmed here and lowercased on the next line, so " Abc " becomes "abc" in the
                // APK name.
                String myPass = input.getText().toString().trim();
                actapp_pass(myPass.toLowerCase());
            }
        });
        myAlertDialog.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        myAlertDialog.show();
    }

    /**
     * Asks for confirmation, then downloads the APK with OkHttp and launches the installer on SDK
     * 28 or lower, or hands the same URL to the browser on newer SDKs; the password is part of the
     * file name in the URL.
     */
    public void actapp_pass(final String mypass) {
        AlertDialog.Builder alertDialog;
        String myinfo = "";
        String linkDownload = "";
        // The hint to close browser pages is shown only above SDK 28, the branch that opens the
        // browser.
        if (Build.VERSION.SDK_INT <= 28) myinfo = "";
        else myinfo = "\n\n-Info: mai intai inchideti toate paginile din Browser-ul de Internet (Chrome sau Internet)";
        linkDownload = "http://updates.vendorix.example/download/MobileWaiterSL"+mypass+".apk";
        final String mymessage = "Doriti actualizarea aplicatiei la ultima versiune ?" + myinfo;

        alertDialog = new AlertDialog.Builder(context);
        // set title
        alertDialog.setTitle("Actualizare aplicatie");
        // set dialog message
        alertDialog
                .setMessage(mymessage)
                .setCancelable(false)
                .setPositiveButton("Da",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Stored before branching so downloadFileAsync's callback can use it for
                        // the file name.
                        myPassGlobal = mypass;
                        try {
                            if (Build.VERSION.SDK_INT <= 28) {
                                downloadFileAsync("http://updates.vendorix.example/download/MobileWaiterSL"+mypass+".apk");
                            }
                            else
                            {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://updates.vendorix.example/download/MobileWaiterSL"+myPassGlobal+".apk"));
                                context.startActivity(browserIntent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                  })
                .setNegativeButton("Nu",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // create alert dialog
        AlertDialog alertDialogue = alertDialog.create();
        // show it
        alertDialogue.show();
    }

    /**
     * Enqueues the request so it runs off the main thread; callbacks arrive on an OkHttp worker
     * thread, so every toast goes through runOnUiThread.
     */
    public void downloadFileAsync(String downloadUrl) throws Exception
    {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();

        client.newCall(request).enqueue(new Callback() {
            // Any network failure is reported to the user as a wrong password.
            public void onFailure(Call call, IOException e) {
                ((Activity) context).runOnUiThread(() -> Toast.makeText(context, "Parola incorecta!", Toast.LENGTH_LONG).show());
                e.printStackTrace();
            }

            public void onResponse(Call call, Response response) throws IOException {
                // A non-success status also shows the wrong-password toast; the response is closed
                // before the exception leaves the callback, and the installer is not started.
                if (!response.isSuccessful()) {
                    ((Activity) context).runOnUiThread(() -> Toast.makeText(context, "Parola incorecta!", Toast.LENGTH_LONG).show());
                    response.close();
                    throw new IOException("Failed to download file: " + response);
                }

                String PATH = "/mnt/sdcard/Download/";
                File file = new File(PATH);
                file.mkdirs();
                File outputFile = new File(file, "MobileWaiterSL"+myPassGlobal+".apk");
                // An earlier download with the same name is removed first.
                if(outputFile.exists()){
                    outputFile.delete();
                }

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(outputFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    response.close();
                    ((Activity) context).runOnUiThread(() -> Toast.makeText(context, "Fisierul nu poate fi salvat!", Toast.LENGTH_LONG).show());
                    return;
                }
                try {
                    // The whole body is read into memory and written in one call; finally closes
                    // the file even if writing fails, and the IOException then leaves the callback
                    // before the installer starts.
                    fos.write(response.body().bytes());
                } finally {
                    fos.close();
                }

                // Opens the file just written, using the APK MIME type so the system package
                // installer handles it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File("/mnt/sdcard/Download/MobileWaiterSL"+myPassGlobal+".apk")), "application/vnd.android.package-archive");
                context.startActivity(intent);
            }
        });
    }

    /**
     * Fetches the update password in the background; failures become the sentinel strings
     * "conexiune esuata" and "problema" that onPostExecute dispatches on.
     */
    class OkHttpHandler extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String... params) {
            String[] url = {Biblio.linkApiPassUpg};
            OkHttpClient client = new OkHttpClient();

            RequestBody formBody = new FormBody.Builder()
                    .add("cod_fiscal", codFiscal)
                    .build();

            Request request = new Request.Builder()
                    .url(url[0])
                    .post(formBody)
                    .addHeader("content-type","application/x-www-form-urlencoded")
                    .addHeader("token","YOUR_API_TOKEN")
                    .build();

            try {
                // The body is returned as-is whatever the status code; onPostExecute looks for
                // "Eroare" in it.
                Response response = client.newCall(request).execute();
                return response.body().string();
            } catch(ConnectException e) {
                PDiag.dismiss();
                return "conexiune esuata";
            } catch(Exception e) {
                e.printStackTrace();
                PDiag.dismiss();
                return "problema";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // "Eroare" is tested first and with contains, so any reply containing it goes to
                // the manual prompt; only a reply that fits none of the three cases is decoded as
                // the password.
                parola = s;
                PDiag.dismiss();
                Biblio bibl = new Biblio(context);
                if (parola.contains("Eroare"))
                {
                    Toast.makeText(context, "Nu aveti contract activ pentru actualizari!", Toast.LENGTH_LONG).show();
                    actappParolaInputUser();
                }
                else if (parola.contentEquals("problema"))
                {
                    actappParolaInputUser();
                }
                else if (parola.contentEquals("conexiune esuata"))
                {
                    Toast.makeText(context, "Conexiunea nu a putut fi realizata!", Toast.LENGTH_LONG).show();
                }
                else {
                    // Any other reply is taken as the encoded password, decoded through
                    // Biblio.decode and shown in the confirmation dialog.
                    actapp_pass(bibl.decode(parola));
                }
            } catch(Exception e) {
                e.printStackTrace();
                PDiag.dismiss();
            }

        }
    }

    /**
     * Reads cod_fiscal from the first row of gene_genunit; for example "AB123" becomes "123",
     * while "12345" and an empty code come back unchanged.
     */
    private String getCodFiscal() {
        Biblio bibl= new Biblio(this.context);
        String query="Select cod_fiscal from gene_genunit";
        String codFiscal = Biblio.getSqlResult(bibl.daHTTP_SQL(query)).get("cod_fiscal").get(0);
        // Non-numeric codes carry a two-character prefix that is dropped
        if((codFiscal.length()!=0) && (!codFiscal.matches("[0-9]+"))){
            codFiscal=codFiscal.substring(2);
        }
        return codFiscal;

    }
}
