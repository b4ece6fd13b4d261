/*
 * Drives the start screen and the screens it opens through Robolectric: each test builds a fresh
 * MainActivity, clicks its buttons, and checks toasts, dialogs, started intents, the saved config
 * file and Biblio's static config. Dialog flows are chained through dialog(), which idles the main
 * looper before taking the latest dialog, so the work a click posted has run first. Update checks,
 * downloads and the user list run on real background threads, so waitTasks sleeps and drains the
 * main looper repeatedly instead of idling once. selUser and login reuse the user list that the
 * start button opens, for the login tests.
 */
package com.example.mobilewaitersl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/** Start screen, settings, activation, update and login (issue 4). */
public class MainActivityTest extends TestBase {

    /**
     * Builds and fully sets up a new MainActivity on each call, so no test sees another test's
     * instance or its dialogs' state.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static AlertDialog dialog() {
        // The dialog is shown by work the click posted, so without this idle getLatestDialog could
        // still return the previous dialog, for example the menu instead of the input box.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for AsyncTask work on background threads, then runs what it posted. */
    private static void waitTasks() throws Exception {
        // Fifty rounds of 100 ms give background tasks about 5 seconds of wall time; a task slower
        // than that leaves its toast or dialog unposted and the following assertion fails.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String fileConfig() throws Exception {
        // Reads the app-private file named config back in full, so tests check what was written to
        // disk separately from the in-memory copy kept in Biblio.
        try (FileInputStream in = RuntimeEnvironment.getApplication().openFileInput("config")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void startShowsVersionAndReadsConfig() {
        config("VERIFICARE COMENZI=OFF");
        // Clearing Biblio's copy first means the contains check below can only pass if starting
        // the activity loads the config line set just above.
        Biblio.setpConfig("");
        MainActivity a = start();
        assertEquals("Versiunea 3.6.4", ((TextView) a.findViewById(R.id.lblVersiune)).getText().toString());
        assertTrue(Biblio.getpConfig().contains("VERIFICARE COMENZI=OFF"));
        assertTrue(a.findViewById(R.id.cmdSelUser).isEnabled());
    }

    @Test
    public void exitClosesTheApp() {
        MainActivity a = start();
        a.findViewById(R.id.cmdIesire).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingsSaveOnlyWithThePassword() throws Exception {
        MainActivity a = start();
        a.findViewById(R.id.cmdConfigurari).performClick();
        AlertDialog menu = dialog();
        // Item 0 of the settings menu starts sconfig; started only shows the intent was fired, so
        // the screen itself is built separately below.
        shadowOf(menu).clickOnItem(0);
        assertNotNull(started(sconfig.class));

        // The phone-state permission is granted before sconfig is built, so its creation runs with
        // that permission already present.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        sconfig s = Robolectric.buildActivity(sconfig.class).setup().get();
        EditText txt = s.findViewById(R.id.txtConfig);
        // The editor opens with the SERVER NODE line for the server's host and port; cmdImplicite
        // then adds the default lines, checked here through one of them.
        assertTrue(txt.getText().toString().startsWith("SERVER NODE=" + server.hostPort()));
        // Without ACTIVARE LICENTE in the config the activation button is gone; the next test sets
        // it and expects the button visible.
        assertEquals(View.GONE, s.findViewById(R.id.cmdActivare).getVisibility());
        s.findViewById(R.id.cmdImplicite).performClick();
        assertTrue(txt.getText().toString().contains("TESTARE CONEXIUNE API=ON"));

        // The whole text is replaced by two lines; the three Accept clicks that follow try an
        // empty password, a wrong one and the right one, in that order, and only the last may
        // write.
        txt.setText("SERVER NODE=" + server.hostPort() + "\nBUTON CAUTARE=ON");
        s.findViewById(R.id.cmdAccept).performClick();
        assertEquals("Introduceti parola pentru a salva configurarile!", toast());
        ((EditText) s.findViewById(R.id.txtParola)).setText("gresit");
        s.findViewById(R.id.cmdAccept).performClick();
        assertEquals("Parola pentru salvare nu este corecta!", toast());
        // A wrong password must leave the saved file without the new line.
        assertFalse(fileConfig().contains("BUTON CAUTARE"));

        ((EditText) s.findViewById(R.id.txtParola)).setText("YOUR_CONFIG_PASSWORD");
        s.findViewById(R.id.cmdAccept).performClick();
        // A correct password finishes the screen and updates both the file and Biblio's copy, each
        // ending with the last line typed.
        assertTrue(s.isFinishing());
        assertTrue(fileConfig().endsWith("BUTON CAUTARE=ON"));
        assertTrue(Biblio.getpConfig().endsWith("BUTON CAUTARE=ON"));
    }

    @Test
    public void settingsActivationAppendsTheSerialCode() {
        config("ACTIVARE LICENTE=ON");
        sconfig s = Robolectric.buildActivity(sconfig.class).setup().get();
        assertEquals(View.VISIBLE, s.findViewById(R.id.cmdActivare).getVisibility());
        // Each round picks list item 0, then item 1, types SERIAL0 or SERIAL1 into the input
        // dialog and confirms, so two serial lines are appended in that order.
        for (int varianta = 0; varianta < 2; varianta++) { // Vechi (Encryption), Android 9 sau mai mare (sconfig.encrypt)
            s.findViewById(R.id.cmdActivare).performClick();
            shadowOf(dialog()).clickOnItem(varianta);
            AlertDialog input = dialog();
            ((EditText) shadowOf(input).getView()).setText("SERIAL" + varianta);
            input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        String txt = ((EditText) s.findViewById(R.id.txtConfig)).getText().toString();
        // (?s) lets .* cross newlines, so the pattern only demands both lines, each on its own
        // line with exactly ten non-space characters after the equals sign, with SERIAL0 before
        // SERIAL1.
        assertTrue(txt, txt.matches("(?s).*\nSERIAL0=\\S{10}\n.*\nSERIAL1=\\S{10}\n.*"));
    }

    @Test
    public void activationRefusesInvalidAndOnlineCodes() {
        // Fixing ANDROID_ID makes the device code predictable: the dialog is expected to show its
        // last six characters, so a1b2c3d4e5f6 gives d4e5f6.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        MainActivity a = start();
        a.findViewById(R.id.cmdConfigurari).performClick();
        shadowOf(dialog()).clickOnItem(1);
        AlertDialog d = dialog();
        assertEquals("d4e5f6", ((EditText) d.findViewById(R.id.codDeviceText)).getText().toString());
        ((EditText) d.findViewById(R.id.codActivareText)).setText("0123456789");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Cod activare invalid!", toast());
        assertFalse(Biblio.getpConfig().contains("COD ACTIVARE"));

        a.findViewById(R.id.cmdConfigurari).performClick();
        shadowOf(dialog()).clickOnItem(1);
        // The menu is reopened because the first dialog closed; the neutral button tries to fetch
        // the code online, and the test expects that fetch to fail with its toast.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("Nu s-a reușit prealuarea codului de activare online!", toast());
    }

    @Test
    public void updateAsksThePasswordThenOpensTheDownload() throws Exception {
        MainActivity a = start();
        a.findViewById(R.id.cmdActualizare).performClick();
        // without the storage permission the button asks for it; the grant runs the button's update
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests by itself, so the test grants the
        // permission and calls onRequestPermissionsResult with the activity's own request code,
        // which runs the update the button started.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitTasks();
        // The check reports no active update contract and then offers a password dialog, whose
        // input view receives the password.
        assertEquals("Nu aveti contract activ pentru actualizari!", toast());
        AlertDialog pass = dialog();
        ((EditText) shadowOf(pass).getView()).setText("Abc");
        pass.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog offer = dialog();
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("Doriti actualizarea aplicatiei"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent browser = shadowOf(a).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(browser.getAction())) browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The typed Abc is expected in the file name as abc, so the URL is built from the password
        // in lower case.
        assertTrue(browser.getDataString().endsWith("MobileWaiterSLabc.apk"));
    }

    @Test
    public void updateDownloadRefusedShowsTheMessage() throws Exception {
        // Calls the download helper directly with the download path; the server's answer for it
        // must come back as the wrong-password toast.
        new ActualizareAplicatieHelper(start()).downloadFileAsync("http://" + server.hostPort() + "/download/MobileWaiterSLabc.apk");
        waitTasks();
        assertEquals("Parola incorecta!", toast());
    }

    @Test
    public void updateFileThatCannotBeSavedIsReported() throws Exception {
        MainActivity a = start();
        // Creating a child directory under the target path turns MobileWaiterSL.apk in public
        // Downloads into a directory, so saving the download there has to fail.
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MobileWaiterSL.apk");
        assertTrue(new File(apk, "alt").mkdirs()); // un dosar ocupa numele fisierului
        a.downloadFileAsync("http://" + server.hostPort() + "/echo");
        waitTasks();
        assertEquals("Fisierul nu poate fi salvat!", toast());
    }

    /**
     * The start button loads users on a background task; the intent it started is reused to build
     * SelUser, so its extras reach the screen as in the app.
     */
    private SelUser selUser() throws Exception {
        MainActivity a = start();
        a.findViewById(R.id.cmdSelUser).performClick();
        waitTasks();
        return Robolectric.buildActivity(SelUser.class, started(SelUser.class)).setup().get();
    }

    private static void login(SelUser s, int user, String pass) {
        ListView list = s.findViewById(R.id.lstUseri);
        // A negative user skips the row tap to test the no-user refusal; otherwise the index
        // serves as both position and id, and getChildAt relies on setup having laid the rows out.
        if (user >= 0) list.performItemClick(list.getChildAt(user), user, user);
        ((EditText) s.findViewById(R.id.txtParola)).setText(pass);
        s.findViewById(R.id.cmdAccept).performClick();
    }

    @Test
    public void loginListsUsersAndStopsAtTheLicenceCheck() throws Exception {
        SelUser s = selUser();
        ListView list = s.findViewById(R.id.lstUseri);
        assertEquals(2, list.getCount());
        assertEquals("Ion", list.getItemAtPosition(0));
        login(s, 0, "1234");
        // The first user's correct password sets Biblio's applic code, then the licence check
        // refuses with the expired-period toast, so PlanMasa never starts.
        assertEquals("12345678", Biblio.getOapplic_cf());
        assertTrue(toast().startsWith("Perioada de utilizare a aplicatiei a expirat!"));
        assertNull(started(PlanMasa.class));
    }

    @Test
    public void loginRefusesMissingUserOrPassword() throws Exception {
        SelUser s = selUser();
        // All four attempts run in order on the same screen; 5555 is accepted as well and ends at
        // the same licence toast as a correct password.
        login(s, -1, "1234");
        assertEquals("Alegeti un utilizator!", toast());
        login(s, 0, "");
        assertEquals("Introduceti parola!", toast());
        login(s, 0, "9999");
        assertEquals("Parola nu este corecta !", toast());
        login(s, 0, "5555");
        assertTrue(toast().startsWith("Perioada de utilizare"));
    }

    @Test
    public void rememberedUserFillsThePassword() throws Exception {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        db.open();
        // A remembered login row is stored before the list opens; the screen is expected to tick
        // Remember and fill 1111, although 0000 was the last value passed here.
        db.add_userlogin("2", "2", "Maria", "0000");
        db.close();
        SelUser s = selUser();
        assertTrue(((android.widget.CheckBox) s.findViewById(R.id.chkRemember)).isChecked());
        assertEquals("1111", ((EditText) s.findViewById(R.id.txtParola)).getText().toString());
    }

    @Test
    public void unreachableHotelDatabaseIsReported() throws Exception {
        int port;
        // Binding port 0 takes a free port and closing it at once leaves that port with nothing
        // listening, so the hotel connection is refused quickly.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // With a hotel application configured, the start button reaches the hotel database before
        // the user list; the failed connection must end with its toast and no SelUser started.
        config("APLICATIE HOTEL=GESTSEL", "IP SERVER HOTEL=127.0.0.1", "PORT SERVER HOTEL=" + port,
                "USER SERVER HOTEL=sa", "PAROLA SERVER HOTEL=x", "BAZA DE DATE HOTEL=hotel", "INSTANTA SERVER HOTEL=");
        MainActivity a = start();
        a.findViewById(R.id.cmdSelUser).performClick();
        waitTasks();
        assertEquals("Eroare conectare DB Hotel", toast());
        assertNull(started(SelUser.class));
    }
}
