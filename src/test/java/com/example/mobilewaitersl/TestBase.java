package com.example.mobilewaitersl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import standin.StandInServer;

/** Shared set-up: a fresh server stand-in per test, the app's config file pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and hostPort() then reports the real one, so
        // the links below can only be built after the start.
        server = StandInServer.start(0);
        String link = "http://" + server.hostPort();
        Biblio.linkApiRegisterDevice = link + "/set_date_dev";
        Biblio.linkApiUpdDeviceInfo = link + "/upd_date_dev";
        Biblio.linkApiCodActivare = link + "/get_cod_activ";
        Biblio.linkApiPassUpg = link + "/da_pass_upg";
        // These strings and lists are static, so they outlive a test in the same JVM; without this
        // reset, one test's config, order or payment data would reach the next.
        Biblio.setpAppConfig("");
        Biblio.setpUsrConfig("");
        Biblio.setpRolConfig("");
        sconsum2.arPozCom.clear();
        MobileWaiterSL.setArPozCom(new ArrayList<>());
        Biblio.TVA_REDUS = false;
        Biblio.temporaryList.clear();
        Biblio.copyArPozCom.clear();
        Biblio.myPublicId_plata.clear();
        Biblio.myPublicSuma_plata.clear();
        // With no lines, the config holds only SERVER NODE; a test that needs more settings calls
        // config again with its own lines.
        config();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Writes the config file: SERVER NODE at the stand-in, then the given lines. */
    protected void config(String... lines) {
        String c = "SERVER NODE=" + server.hostPort() + "\n" + String.join("\n", lines) + "\n";
        // The file and the in-memory copy get the same text, so code that reads either one sees
        // the same settings.
        Biblio.saveFileConfig(c, RuntimeEnvironment.getApplication());
        Biblio.setpConfig(c);
    }

    /** Sets what SelUser sets on a good login of the given user of application 2. */
    protected void loginAs(String userName) throws Exception {
        // These are parallel lists: index k of each holds the same row, in iduser order.
        ArrayList<String> users = new ArrayList<>(), pass = new ArrayList<>(), pass2 = new ArrayList<>(), abrev = new ArrayList<>();
        ArrayList<BigDecimal> ids = new ArrayList<>();
        try (ResultSet rs = query("SELECT UserName, userpass, userpass2, abreviere, iduser, idacc FROM gene_user WHERE idapplic = 2 ORDER BY iduser")) {
            while (rs.next()) {
                users.add(rs.getString(1));
                pass.add(rs.getString(2));
                pass2.add(rs.getString(3));
                abrev.add(rs.getString(4));
                // The id goes through a double, so iduser 3 becomes BigDecimal 3.0 (scale 1), not
                // 3.
                ids.add(BigDecimal.valueOf(rs.getDouble(5)));
                // If no row matches, the Oapplic_ fields keep the values they had before.
                if (rs.getString(1).equals(userName)) {
                    Biblio.setOapplic_iduser(BigDecimal.valueOf(rs.getDouble(5)));
                    Biblio.setOapplic_username(userName);
                    Biblio.setOapplic_abreviere(rs.getString(4));
                    Biblio.setOapplic_idAcc(BigDecimal.valueOf(rs.getDouble(6)));
                }
            }
        }
        // The lists are replaced with all users of application 2, even when no row matched.
        Biblio.myuseriList = users;
        Biblio.myidList = ids;
        Biblio.myAbrevList = abrev;
        Biblio.mypassList = pass;
        Biblio.mypassList2 = pass2;
    }

    protected ResultSet query(String sql, Object... params) throws Exception {
        // Parameters are bound by position from 1; the caller must close the returned ResultSet,
        // as value() and loginAs() do.
        PreparedStatement ps = server.connection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps.executeQuery();
    }

    /** First column of the first row, or null. */
    protected Object value(String sql, Object... params) throws Exception {
        try (ResultSet rs = query(sql, params)) {
            // Only the first row is read; an SQL NULL there also gives null, the same as no rows.
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    protected int update(String sql, Object... params) throws Exception {
        try (PreparedStatement ps = server.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            // Returns the number of rows changed.
            return ps.executeUpdate();
        }
    }

    /** Drains the activities started so far; the first one of class c, or null. */
    protected static Intent started(Class<?> c) {
        Intent found = null, i;
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue,
        // and a later call sees only activities started after this one.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents without a component are skipped; later matches are drained but dropped.
            if (found == null && i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) found = i;
        }
        return found;
    }

    protected static String toast() {
        // Only the latest toast is seen; earlier ones are not checked.
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void idle() {
        // Runs the tasks already posted to the main looper, so UI work queued by the code under
        // test is done before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
