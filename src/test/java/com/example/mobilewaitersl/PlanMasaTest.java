/*
 * Exercises the table-plan screen PlanMasa: drawing plans and tables, switching plans, opening a
 * table's order, refusals, kitchen-finished notices, online orders and closing. plan() applies the
 * config lines, logs a user in and builds a set-up activity; tests then tap table buttons found by
 * their text through mese and masa. Work on background threads or timers is awaited by polling:
 * asteapta idles the main looper every 50 ms until a condition holds or the seconds run out, and
 * pornita waits the same way for a started-for-result intent. Data is prepared with update and
 * checked with value, against the seeded orders such as 0000000038 on table 3.
 */
package com.example.mobilewaitersl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class PlanMasaTest extends TestBase {

    /**
     * Condition polled by asteapta; it may throw so that checks can run SQL through value.
     */
    interface Cond { boolean ok() throws Exception; }

    /** Robolectric's SystemClock.sleep only moves its clock; PlanMasa's online-orders thread needs a real pause. */
    @Implements(SystemClock.class)
    public static class SomnReal extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            // On the main looper only Robolectric's paused clock moves, so UI code never blocks
            // the test; any other thread really sleeps, so a background loop is paced by wall time
            // between its passes.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ShadowPausedSystemClock.sleep(ms);
            } else {
                // Restores the interrupt flag so the sleeping thread can still see that it was
                // interrupted.
                try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
        }
    }

    private PlanMasa plan(String user, String... cfg) throws Exception {
        config(cfg);
        loginAs(user);
        PlanMasa a = Robolectric.buildActivity(PlanMasa.class).setup().get();
        // One idle after setup lets work posted during creation run before the test reads the
        // layout.
        idle();
        return a;
    }

    private static void asteapta(Cond c, int sec) throws Exception {
        // The deadline is wall-clock time because the awaited work runs on real threads; the
        // condition is checked after each idle, every 50 ms, and reaching the deadline fails the
        // test with timeout.
        for (long end = System.currentTimeMillis() + sec * 1000L; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            if (c.ok()) return;
        }
        fail("timeout");
    }

    private static IntentForResult pornita(Activity a) throws Exception {
        final IntentForResult[] r = new IntentForResult[1];
        // The one-element array lets the lambda keep the intent it polled;
        // getNextStartedActivityForResult removes it from the queue, so it could not be fetched a
        // second time.
        asteapta(() -> (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null, 10);
        return r[0];
    }

    private static List<String> mese(Activity a) {
        ViewGroup l = a.findViewById(R.id.listviewlayout);
        List<String> r = new ArrayList<>();
        // Every child of the table layout is cast to Button, and the texts come back in layout
        // order, the same order masa indexes into.
        for (int i = 0; i < l.getChildCount(); i++) r.add(((Button) l.getChildAt(i)).getText().toString());
        return r;
    }

    private static Button masa(Activity a, String nr) {
        ViewGroup l = a.findViewById(R.id.listviewlayout);
        // For a number that is not drawn, indexOf gives -1 and getChildAt(-1) gives null, so the
        // test then fails on the click with a NullPointerException.
        return (Button) l.getChildAt(mese(a).indexOf(nr));
    }

    private static int culoare(View v) {
        // Table colours are read from ColorDrawable backgrounds; any other background type throws
        // ClassCastException.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private static void swipe(View v, float x1, float x2) {
        long t = SystemClock.uptimeMillis();
        // Down, move and up at y=200, 20 ms apart, make a horizontal drag from x1 to x2; x1 < x2
        // swipes right, x1 > x2 swipes left.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, 200, 0));
        idle();
    }

    private static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network, which the kitchen and online-order tests set before
        // PlanMasa is built.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    private static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as none, so asteapta can wait for a new dialog to be showing
        // even while an old one is still the latest.
        return d != null && d.isShowing() ? d : null;
    }

    private static String mesaj(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    private static void inchide(PlanMasa a) {
        a.onBackPressed();
        // Back asks for confirmation and the positive button confirms, so the online and kitchen
        // tests end with the plan closed.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void refuz(PlanMasa a, String masa, String text) throws Exception {
        masa(a, masa).performClick();
        idle();
        String t = toast();
        assertTrue(t, t != null && t.contains(text));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // The shared refusal check: the tap shows a toast containing the text, starts nothing, and
        // leaves gest_comanda at its one seeded row, so no order was created.
        assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM gest_comanda")).longValue());
    }

    // job 1: plan names, hidden plan buttons, tables white when free, in the waiter's colour when taken
    @Test
    public void planulAfiseazaMeseleSiCuloarea() throws Exception {
        // PLANURI VIZIBILE=1 leaves only the first plan button showing; the online-orders button
        // is invisible, not gone, without its config. Free table 1 is white, taken table 3 is
        // rgb(0,150,0), the expected colour of its waiter.
        PlanMasa a = plan("Ion", "PLANURI VIZIBILE=1");
        assertEquals("Salon", ((Button) a.findViewById(R.id.cmd1)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.cmd2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.cmd3).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.cmdComenziOnline).getVisibility());
        assertEquals(4, mese(a).size());
        assertEquals(Color.WHITE, culoare(masa(a, "1")));
        assertEquals(Color.rgb(0, 150, 0), culoare(masa(a, "3")));
    }

    // job 2: plan buttons, then swipes from the plan shown
    @Test
    public void butoaneleSiSwipeSchimbaPlanul() throws Exception {
        // Swipes only act with SWIPE PLANURI MOBIL=ON. From plan 2, a 50→300 swipe goes back to
        // plan 1, 300→50 goes forward to plan 2, and another forward swipe from that last plan
        // keeps plan 2.
        PlanMasa a = plan("Ion", "SWIPE PLANURI MOBIL=ON");
        View l = a.findViewById(R.id.listviewlayout);
        a.findViewById(R.id.cmd2).performClick();
        assertTrue(mese(a).contains("21"));
        assertTrue(a.getTitle().toString().endsWith("Terasa"));
        swipe(l, 50, 300);
        assertTrue(mese(a).contains("1"));
        assertTrue(a.getTitle().toString().endsWith("Salon"));
        swipe(l, 300, 50);
        assertTrue(mese(a).contains("21"));
        swipe(l, 300, 50);
        assertTrue(mese(a).contains("21"));
    }

    // the plan buttons share the width when they fit, and scroll sideways when they don't
    @Test
    public void butoanelePlanurilorIncapSauDeruleaza() throws Exception {
        PlanMasa a = plan("Ion", "BUTOANE PLANURI MESE MODIFICATE=ON");
        // With two plans each button is expected at half the window width, within 1 px for
        // rounding.
        assertEquals(a.getWindow().getDecorView().getWidth() / 2, a.findViewById(R.id.cmd2).getWidth(), 1);
        // Six more plans make eight; a new plan screen is built after the inserts and its eighth
        // button must still get a positive width.
        for (int i = 3; i <= 8; i++) update("INSERT INTO gest_plan (idplan, numeplan) VALUES (?, ?)", i, "Gradina " + i);
        assertTrue(plan("Ion").findViewById(R.id.cmd8).getWidth() > 0);
    }

    @Test
    public void faraConfigSwipeNuSchimbaPlanul() throws Exception {
        PlanMasa a = plan("Ion");
        // The same leftward swipe as above, but without the swipe config the screen stays on plan
        // 1.
        swipe(a.findViewById(R.id.listviewlayout), 300, 50);
        assertTrue(mese(a).contains("1"));
    }

    // job 3: a free table makes a new order and opens the order screen
    @Test
    public void masaLiberaDeschideComandaNoua() throws Exception {
        // A free table creates order 0000000042 on table 1 for waiter code 1, locks the table, and
        // starts sconsum2 with request code 1 and the plan number; the shared line list is empty
        // for a new order.
        PlanMasa a = plan("Ion");
        masa(a, "1").performClick();
        IntentForResult r = pornita(a);
        assertEquals(sconsum2.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(1, r.requestCode);
        assertEquals("0000000042", r.intent.getStringExtra("NR_INTERN"));
        assertEquals("1", r.intent.getStringExtra("NR_PLAN"));
        assertEquals("1", value("SELECT TRIM(nr_masa) FROM gest_comanda WHERE nr_intern = ? AND inchis = 0 AND cod_ospata = 1", "0000000042"));
        assertEquals(Boolean.TRUE, value("SELECT islock FROM gest_masa WHERE numar = ?", "1"));
        assertTrue(MobileWaiterSL.getArPozCom().isEmpty());
    }

    // a table row that can't be drawn stays out with its toast, and the drawn tables open themselves
    @Test
    public void randRefuzatNuMutaMesele() throws Exception {
        // A NULL size stops table 1's row from being drawn; tapping table 4 afterwards checks that
        // the remaining buttons still open their own rows, not a shifted neighbour.
        update("UPDATE gest_masa SET marime = NULL WHERE numar = '1'");
        PlanMasa a = plan("Ion");
        assertTrue(toast(), toast().startsWith("Eroare adaugare"));
        assertFalse(mese(a).contains("1"));
        masa(a, "4").performClick();
        pornita(a);
        assertEquals("4", value("SELECT TRIM(nr_masa) FROM gest_comanda WHERE nr_intern = ?", "0000000042"));
    }

    // job 3: the waiter's own table loads its lines
    @Test
    public void masaProprieIncarcaPozitiile() throws Exception {
        // Table 3 is already this waiter's open order, so the tap reuses 0000000038, loads its two
        // lines into MobileWaiterSL's shared list and adds no order row.
        PlanMasa a = plan("Maria");
        masa(a, "3").performClick();
        IntentForResult r = pornita(a);
        assertEquals("0000000038", r.intent.getStringExtra("NR_INTERN"));
        ArrayList<pozcom> poz = MobileWaiterSL.getArPozCom();
        assertEquals(2, poz.size());
        assertEquals("Cola 0.33L", poz.get(0).getDenumire().trim());
        assertEquals("fara gheata", poz.get(0).getPreparare().trim());
        assertEquals(1, ((Number) value("SELECT COUNT(*) FROM gest_comanda")).intValue());
    }

    private static void gata() throws Exception {
        // Waits for the latest dialog, the progress shown while a table loads, to close; if no
        // dialog was ever shown the check throws a NullPointerException.
        asteapta(() -> !ShadowDialog.getLatestDialog().isShowing(), 15);
    }

    /** Taps table 3, waits for the progress to go, checks the toast; table 1 then opens a new order. */
    private static void masa3Refuzata(PlanMasa a, String text) throws Exception {
        masa(a, "3").performClick();
        gata();
        assertEquals(text, toast());
        // The second tap proves the refusal left the plan usable and the next table opens a new
        // order.
        masa(a, "1").performClick();
        assertEquals("0000000042", pornita(a).intent.getStringExtra("NR_INTERN"));
    }

    // an open order whose waiter code reads 0 is refused with its toast; the next table opens
    @Test
    public void comandaFaraOspatarRefuzata() throws Exception {
        PlanMasa a = plan("Maria");
        // With waiter code 0 the open order on table 3 no longer belongs to the logged-in waiter.
        update("UPDATE gest_comanda SET cod_ospata = 0 WHERE nr_intern = ?", "0000000038");
        masa3Refuzata(a, "Aceasta masa este ocupata de alt ospatar 2!");
    }

    // a failed order lookup after an earlier table opens no order, not the earlier one
    @Test
    public void cautareEsuataNuRedeschideComandaAnterioara() throws Exception {
        PlanMasa a = plan("Maria");
        masa(a, "3").performClick();
        // Table 3's order screen is opened and then returns a cancelled result, so the plan has
        // handled one table before the failing tap.
        shadowOf(a).receiveResult(pornita(a).intent, Activity.RESULT_CANCELED, null);
        idle();
        // Renaming the inchis column makes the order lookup SQL fail for the next tap.
        update("ALTER TABLE gest_comanda ALTER COLUMN inchis RENAME TO inchis_vechi");
        masa(a, "1").performClick();
        gata();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    // no answer for the order's lines within the client's 10 s: notice, progress gone, tables open again
    @Test
    public void faraRaspunsLaPozitii() throws Exception {
        PlanMasa a = plan("Maria");
        update("ALTER TABLE gest_gestiuni RENAME TO gest_gest_t");
        update("CREATE ALIAS SOMN FOR 'java.lang.Thread.sleep'");
        // gest_gestiuni becomes a view in which rows other than BAR pass at once and BAR rows call
        // SOMN(10500), a 10.5 s Thread.sleep through the alias; the void call yields NULL, so
        // those rows still appear, after more than the client's 10 s.
        update("CREATE VIEW gest_gestiuni AS SELECT * FROM gest_gest_t WHERE cod_gest <> 'BAR' OR SOMN(10500) IS NULL");
        masa3Refuzata(a, "Nu exista conexiune la internet!");
    }

    @Test
    public void refuzZiInchisa() throws Exception {
        // A closing row dated now marks today as closed, so the table is refused.
        update("INSERT INTO gest_inchid (data_econo) VALUES (?)", new Timestamp(System.currentTimeMillis()));
        refuz(plan("Ion"), "1", "aceasta zi a fost inchisa");
    }

    @Test
    public void refuzTipUtilizator() throws Exception {
        // User 3 with abbreviation BAR logs in as a user type that may not open tables.
        update("INSERT INTO gene_user (iduser, idapplic, idacc, idrol, UserName, abreviere) VALUES (3, 2, 1, 1, ?, ?)", "Bar", "BAR");
        refuz(plan("Bar"), "1", "acest tip de utilizator");
    }

    @Test
    public void refuzUtilizatorZero() throws Exception {
        // A user with id 0 is refused as not a waiter user.
        update("INSERT INTO gene_user (iduser, idapplic, idacc, idrol, UserName, abreviere) VALUES (0, 2, 1, 1, ?, ?)", "Zero", "OSP");
        refuz(plan("Zero"), "1", "utilizator de tip ospatar!");
    }

    @Test
    public void refuzPlanFaraAcces() throws Exception {
        // ACCES DOAR LA PLAN=2 limits this waiter to plan 2, so table 1 is refused.
        refuz(plan("Ion", "ACCES DOAR LA PLAN=2"), "1", "pe acest plan de mese");
    }

    @Test
    public void refuzMasaAltuiOspatar() throws Exception {
        // Table 3 is held by another waiter's open order.
        refuz(plan("Ion"), "3", "Masa deschisa de un alt utilizator!");
    }

    // job 3: a locked table warns; Accept opens it anyway
    @Test
    public void masaBlocataAvertizeazaSiAcceptDeschide() throws Exception {
        // Table 2 is locked before the plan is drawn; the tap shows a warning and starts nothing,
        // and its negative button is the one that opens the table, giving it order 0000000042.
        update("UPDATE gest_masa SET islock = 1 WHERE numar = ?", "2");
        PlanMasa a = plan("Ion");
        masa(a, "2").performClick();
        idle();
        AlertDialog d = dialog();
        assertTrue(((TextView) shadowOf(d).getView().findViewById(R.id.msgWarning)).getText().toString().startsWith("Masa e blocat"));
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("0000000042", pornita(a).intent.getStringExtra("NR_INTERN"));
        assertEquals("2", value("SELECT TRIM(nr_masa) FROM gest_comanda WHERE nr_intern = ?", "0000000042"));
    }

    // job 4: kitchen-finished orders bring a dialog; Ok clears the mark (timer: 10 s)
    @Test
    public void comenziFinalizateBucatarie() throws Exception {
        // Any MediaPlayer data source gets an empty media info, so playing a sound does not fail
        // under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        // Setting cod_stare to F marks table 3's order as finished in the kitchen; the check runs
        // on a 10 s timer, so the wait allows 15 s.
        update("UPDATE gest_comanda SET cod_stare = ? WHERE nr_intern = ?", "F", "0000000038");
        wifi();
        PlanMasa a = plan("Maria", "VERIFICARE COMENZI=ON");
        asteapta(() -> dialog() != null, 15);
        assertTrue(mesaj(dialog()).endsWith("pt. mesele: \n3"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Ok must clear cod_stare to an empty string, not NULL.
        assertEquals("", value("SELECT cod_stare FROM gest_comanda WHERE nr_intern = ?", "0000000038"));
        inchide(a);
    }

    @Test
    public void pozitiiFinalizateBucatarie() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        update("UPDATE gest_esalon SET stare_fact = ? WHERE poz = 2", "F");
        wifi();
        PlanMasa a = plan("Maria", "VERIFICARE COMENZI=ON", "NOTIFICARE KITCHEN POZITII FINALIZATE=ON");
        asteapta(() -> dialog() != null, 15);
        assertTrue(mesaj(dialog()).endsWith("\n3"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Boolean.TRUE, value("SELECT notificat FROM gest_esalon WHERE poz = 2"));
        assertEquals(Boolean.FALSE, value("SELECT notificat FROM gest_esalon WHERE poz = 1"));
        inchide(a);
    }

    // job 5: the online-orders count, comenziOnline, taking one, the count read again
    @Test
    @Config(shadows = SomnReal.class)
    public void comenziOnlinePreluare() throws Exception {
        // SomnReal makes the background count thread really sleep between reads. Two waiting
        // online orders show as a count of 2 on a red button, and a tap starts comenziOnline with
        // request code 5.
        wifi();
        PlanMasa a = plan("Ion", "PRELUARE COMENZI ONLINE RESTAURANT=ON");
        Button b = a.findViewById(R.id.cmdComenziOnline);
        asteapta(() -> b.getText().toString().equals("Comenzi online: 2"), 10);
        assertEquals(R.drawable.rounded_button_red, shadowOf(b.getBackground()).getCreatedFromResId());
        b.performClick();
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(5, r.requestCode);
        comenziOnline c = Robolectric.buildActivity(comenziOnline.class, r.intent).setup().get();
        ListView l = c.findViewById(R.id.lstComenziOnline);
        assertEquals(2, l.getAdapter().getCount());
        assertTrue(l.getAdapter().getItem(0).toString().contains("Andrei"));
        // A null view is enough here, since the list's click handling only needs the position.
        l.performItemClick(null, 0, 0);
        // Taking the first order sets its stare to P and removes it from the list; the cancelled
        // result back to the plan then makes it read the count again as 1.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("P", value("SELECT stare FROM gest_com_on WHERE client LIKE ?", "Andrei%"));
        assertEquals(1, l.getAdapter().getCount());
        c.onBackPressed();
        assertTrue(c.isFinishing());
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("Comenzi online: 1", b.getText().toString());
        inchide(a);
    }

    // in the background, one online-orders notice, withdrawn when no order waits
    @Test
    @Config(shadows = SomnReal.class)
    public void notificareComenziOnline() throws Exception {
        wifi();
        // A 1 s scan interval and a stopped activity: one notification is expected within 2.5 s,
        // and marking every online order as taken must remove it within 5 s.
        config("PRELUARE COMENZI ONLINE RESTAURANT=ON", "INTERVAL SCANARE COMENZI ONLINE RESTAURANT=1");
        loginAs("Ion");
        ActivityController<PlanMasa> c = Robolectric.buildActivity(PlanMasa.class).setup();
        c.pause().stop();
        NotificationManager nm = (NotificationManager) c.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Thread.sleep(2500);
        assertEquals(1, shadowOf(nm).size());
        update("UPDATE gest_com_on SET stare = 'P'");
        asteapta(() -> shadowOf(nm).size() == 0, 5);
        inchide(c.get());
    }

    @Test
    public void comandaOnlineNepreluataLaNu() throws Exception {
        loginAs("Ion");
        // comenziOnline is built on its own, without PlanMasa's intent.
        comenziOnline c = Robolectric.buildActivity(comenziOnline.class).setup().get();
        ListView l = c.findViewById(R.id.lstComenziOnline);
        // Declining the second order with the negative button keeps both orders in the list, with
        // stare still NULL or empty.
        l.performItemClick(null, 1, 1);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, l.getAdapter().getCount());
        assertEquals(2L, ((Number) value("SELECT COUNT(*) FROM gest_com_on WHERE stare IS NULL OR stare = ?", "")).longValue());
    }

    // job 6: back asks, Nu stays, Da closes
    @Test
    public void inapoiInchidePlanul() throws Exception {
        PlanMasa a = plan("Ion");
        // The negative button keeps the plan open; inchide then confirms with the positive one and
        // finishes it.
        a.onBackPressed();
        assertEquals("Inchideti planul de mese?", mesaj(dialog()));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(a.isFinishing());
        inchide(a);
        assertTrue(a.isFinishing());
    }
}
