/*
 * Runs the payment flows of the order screen sconsum2 end to end: deschide logs in, taps a table
 * on a real PlanMasa and builds sconsum2 from the intent it started, so the order's lines load as
 * in the app. Child screens (PlataPartiala, TipPlata_fNFC, TipPlata_cuNFC) are built from the
 * intents sconsum2 starts, driven through their widgets, and their result code and data are handed
 * back with intoarce. Outcomes are checked in the database with value and num, mostly against the
 * seeded order COM on table 3.
 */
package com.example.mobilewaitersl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.concurrent.Callable;

/** Issue 7: bill, bracelet payment, partial payment, partial transfer, from the order screen. */
public class PlataTest extends TestBase {
    private static final String COM = "0000000038"; // table 3, Maria: Cola 1 x 9 (poz 1), Pizza 1 x 32 (poz 2)
    /**
     * The order screen of the running test, set by deschide; every other helper reads it, so
     * deschide must run first.
     */
    private sconsum2 scr;

    // ---- helpers ----
    private <T> T asteapta(Callable<T> c) throws Exception {
        // Up to 300 polls 50 ms apart, about 15 s, each after an idle; a null or Boolean.FALSE
        // result keeps waiting, any other value is returned.
        for (int n = 0; n < 300; n++) {
            idle();
            T t = c.call();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            Thread.sleep(50);
        }
        throw new AssertionError("timeout");
    }

    /** Opens the table as PlanMasa's tap does, then starts the order screen with PlanMasa's intent. */
    private void deschide(String masa) throws Exception {
        loginAs("Maria");
        PlanMasa plan = Robolectric.buildActivity(PlanMasa.class).setup().get();
        idle();
        ViewGroup l = plan.findViewById(R.id.listviewlayout);
        for (int i = 0; i < l.getChildCount(); i++)
            if (((Button) l.getChildAt(i)).getText().toString().equals(masa)) l.getChildAt(i).performClick();
        Intent in = asteapta(() -> {
            IntentForResult r = shadowOf(plan).getNextStartedActivityForResult();
            return r == null ? null : r.intent;
        });
        // Building sconsum2 from PlanMasa's intent gives it the same extras, such as NR_INTERN, as
        // in the app.
        scr = Robolectric.buildActivity(sconsum2.class, in).setup().get();
        idle();
    }

    private IntentForResult pornit(Class<?> c) {
        // Takes the next started-for-result intent of the order screen and checks its target
        // class; the intent is consumed, so each child screen can be fetched once.
        IntentForResult r = shadowOf(scr).getNextStartedActivityForResult();
        assertNotNull("nothing started", r);
        assertEquals(c.getName(), r.intent.getComponent().getClassName());
        return r;
    }

    private void intoarce(IntentForResult r, Activity a) {
        // Hands the child's own result code and data to the order screen as its activity result,
        // then idles so the work it posts runs.
        shadowOf(scr).receiveResult(r.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        idle();
    }

    private void clic(int id) {
        scr.findViewById(id).performClick();
        idle();
    }

    private void altele(String optiune) {
        // Opens the cmdAltele menu and picks an option by its label.
        clic(R.id.cmdAltele);
        alege(optiune);
    }

    private void alege(String item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter a = d.getListView().getAdapter();
        // Items are matched by exact text, spaces included, as in "2    Ocupata"; no match fails
        // the test.
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i).toString().equals(item)) {
                shadowOf(d).clickOnItem(i);
                idle();
                return;
            }
        fail("no item " + item);
    }

    private static void da() {
        // Presses the positive button of whichever alert dialog was shown last.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String mesaj() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView w = d.findViewById(R.id.msgWarning);
        // Warnings on the custom layout carry their text in msgWarning; plain alert dialogs fall
        // back to their message.
        return w != null ? w.getText().toString() : String.valueOf(shadowOf((AlertDialog) d).getMessage());
    }

    /** Taps a group, then a product of it, in the order screen's grid. */
    private void adaugaProdus(int grupa, int produs) {
        GridView g = scr.findViewById(R.id.grdNome);
        // The grid shows groups first and the same grid then lists the tapped group's products, so
        // the second position counts within that group: (0, 1) is Cola in Racoritoare.
        g.performItemClick(g.getAdapter().getView(grupa, null, g), grupa, 0);
        idle();
        g.performItemClick(g.getAdapter().getView(produs, null, g), produs, 0);
        idle();
    }

    /** PlataPartiala: taps + plus[i] times on line i, then Accept, and hands the result back. */
    private void cantitati(int... plus) {
        IntentForResult r = pornit(PlataPartiala.class);
        PlataPartiala p = Robolectric.buildActivity(PlataPartiala.class, r.intent).setup().get();
        ListView lv = p.findViewById(R.id.lstPlataPartiala);
        for (int i = 0; i < plus.length; i++) {
            // Rows come fresh from getView, so the plus taps reach the adapter's data, not views
            // on screen.
            View row = lv.getAdapter().getView(i, null, lv);
            for (int k = 0; k < plus[i]; k++) row.findViewById(R.id.cmdPozPlus).performClick();
        }
        p.findViewById(R.id.cmdAcceptPartiala).performClick();
        intoarce(r, p);
    }

    /** TipPlata_fNFC: checks the total, types the received sum and client, Accept, result back. */
    private void plateste(String total, String suma, String client) {
        // The total must read exactly "Total: X lei"; empty sum or client strings are typed as
        // empty fields.
        IntentForResult r = pornit(TipPlata_fNFC.class);
        TipPlata_fNFC t = Robolectric.buildActivity(TipPlata_fNFC.class, r.intent).setup().get();
        assertEquals("Total: " + total + " lei", ((TextView) t.findViewById(R.id.txtTotalPlata)).getText().toString());
        ((EditText) t.findViewById(R.id.txtSumaPrimita)).setText(suma);
        ((EditText) t.findViewById(R.id.txtCodClient)).setText(client);
        t.findViewById(R.id.cmdAcceptPlata).performClick();
        // Accept must finish the payment screen before its result is returned to the order screen.
        assertTrue(t.isFinishing());
        intoarce(r, t);
    }

    private void inchis() throws Exception {
        // The order screen finishes only once a payment or transfer has completed.
        asteapta(() -> scr.isFinishing());
    }

    private double num(String sql, Object... p) throws Exception {
        Object v = value(sql, p);
        // A NULL result becomes -1, so a line that no longer exists reads as -1.
        return v == null ? -1 : ((Number) v).doubleValue();
    }

    private void verificaPlatita(String nr, double total) throws Exception {
        // A paid order is closed, has an empty cod_stare and a non-empty oraf, cash payments
        // (idplata 1) summing to the total, and table 3 unlocked.
        assertEquals(Boolean.TRUE, value("SELECT inchis FROM gest_comanda WHERE nr_intern=?", nr));
        assertEquals("", value("SELECT cod_stare FROM gest_comanda WHERE nr_intern=?", nr)); // printed
        assertFalse(((String) value("SELECT oraf FROM gest_comanda WHERE nr_intern=?", nr)).isEmpty());
        assertEquals(total, num("SELECT SUM(suma_plata) FROM gest_complata WHERE nr_intern=? AND idplata=1", nr), 0.001);
        assertEquals(Boolean.FALSE, value("SELECT islock FROM gest_masa WHERE numar='3'"));
    }

    private double cant(String nr_intpoz) throws Exception {
        // Quantity of one of COM's lines by nr_intpoz, or -1 once that line has left COM.
        return num("SELECT cantitate FROM gest_esalon WHERE nr_intern=? AND nr_intpoz=?", COM, nr_intpoz);
    }

    // ---- the jobs ----
    @Test
    public void notaDePlataInchideComanda() throws Exception {
        deschide("3");
        // An unsent Cola makes three lines: two Cola at 9 and Pizza at 32 give the 50 total
        // checked next.
        adaugaProdus(0, 1); // Racoritoare -> Cola, unsent
        clic(R.id.cmdNota);
        // 60 is received against 50; the received sum is stored as suma_doc and every line ends
        // with stare_prod P.
        plateste("50.00", "60", "");
        inchis();
        verificaPlatita(COM, 50);
        assertEquals(3.0, num("SELECT COUNT(*) FROM gest_esalon WHERE nr_intern=? AND stare_prod='P'", COM), 0);
        assertEquals(60.0, num("SELECT suma_doc FROM gest_comanda WHERE nr_intern=?", COM), 0.001);
    }

    private static Intent bratara(String hex) {
        // The hex id becomes the tag's id bytes through BigInteger; 1A0B0C0D gives four bytes, as
        // its high bit is clear and no sign byte is added.
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new java.math.BigInteger(hex, 16).toByteArray());
    }

    @Test
    public void plataBratara() throws Exception {
        config("PLATA BRATARA=ON");
        // Orders 90 and 91 are closed bracelet orders whose AVANS lines hold balances of 100 and
        // 10 for the two bracelet ids in part_crean.
        update("INSERT INTO gest_comanda (nr_intern, nr_masa, inchis, part_crean) VALUES ('0000000090', '1', 1, '1A0B0C0D'), ('0000000091', '1', 1, '1A0B0C0E')");
        update("INSERT INTO gest_esalon (nr_intern, cod, cantitate, suma) VALUES ('0000000090', 'AVANS', 1, 100), ('0000000091', 'AVANS', 1, 10)");
        // NFC is declared present but the adapter is still off, so the bill is refused with the
        // detection warning and nothing starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        deschide("3");
        clic(R.id.cmdNota);
        assertTrue(mesaj().startsWith("Detectarea NFC-ului a esuat"));
        assertNull(shadowOf(scr).getNextStartedActivityForResult());

        // With the adapter on, the bill opens TipPlata_cuNFC, which receives bracelet taps through
        // newIntent.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        clic(R.id.cmdNota);
        IntentForResult r = pornit(TipPlata_cuNFC.class);
        ActivityController<TipPlata_cuNFC> c = Robolectric.buildActivity(TipPlata_cuNFC.class, r.intent).setup();
        c.newIntent(bratara("1A0B0C0E")); // balance 10 < 41
        assertTrue(mesaj().startsWith("Sold insuficient"));
        assertFalse(c.get().isFinishing());
        // The bracelet with balance 100 covers the 41 total, Cola 9 plus Pizza 32, and its id is
        // stored on the order.
        c.newIntent(bratara("1A0B0C0D")); // balance 100
        assertTrue(c.get().isFinishing());
        intoarce(r, c.get());
        inchis();
        verificaPlatita(COM, 41);
        assertEquals("1A0B0C0D", value("SELECT part_crean FROM gest_comanda WHERE nr_intern=?", COM));
    }

    @Test
    public void plataPartialaDirecta() throws Exception {
        // Pizza becomes 2 x 32 and a third line T1 adds 3 Pizza at 96.
        update("UPDATE gest_esalon SET cantitate=2, suma=64 WHERE nr_intpoz='0000000040'");
        update("INSERT INTO gest_esalon (nr_intern, nr_intpoz, poz, cod, cod_gest, cantitate, suma, pu_vanzare, stare_prod) VALUES (?, 'T1', 3, 'P0005', 'BUCA', 3, 96, 32, 'P')", COM);
        deschide("3");
        altele("Plata partiala directa");
        cantitati(1, 1, 0); // Cola 1 of 1, Pizza 1 of 2, Pizza 0 of 3
        // 41 is Cola 9 plus one Pizza at 32, with no sum typed.
        plateste("41.00", "", "");
        inchis();
        // The paid part moves to a new order on table 3; COM stays open, its Cola line leaves
        // (-1), Pizza drops to 1 and T1 keeps 3.
        String nou = (String) value("SELECT nr_intern FROM gest_comanda WHERE nr_masa='3' AND nr_intern<>?", COM);
        verificaPlatita(nou, 41);
        assertEquals(41.0, num("SELECT SUM(suma) FROM gest_esalon WHERE nr_intern=?", nou), 0.001);
        assertEquals(Boolean.FALSE, value("SELECT inchis FROM gest_comanda WHERE nr_intern=?", COM));
        assertEquals(-1, cant("0000000039"), 0);
        assertEquals(1, cant("0000000040"), 0);
        assertEquals(3, cant("T1"), 0);
    }

    @Test
    public void transferPartialPeMasaLibera() throws Exception {
        // One of the two Pizzas is moved: alege picks free table 1 from the table list and da
        // confirms.
        update("UPDATE gest_esalon SET cantitate=2, suma=64 WHERE nr_intpoz='0000000040'");
        deschide("3");
        altele("Transfer partial");
        cantitati(0, 1);
        alege("1");
        da();
        assertTrue(scr.isFinishing());
        // The new open order on table 1 holds one Pizza at 32, while COM keeps one Pizza and its
        // Cola.
        String nou = (String) value("SELECT nr_intern FROM gest_comanda WHERE nr_masa='1' AND inchis=0");
        assertEquals(32.0, num("SELECT SUM(suma) FROM gest_esalon WHERE nr_intern=? AND cod='P0005' AND cantitate=1", nou), 0.001);
        assertEquals(1, cant("0000000040"), 0);
        assertEquals(1, cant("0000000039"), 0);
    }

    // ---- rules and refusals ----
    @Test
    public void transferPartialPeMasaOcupataCuParola() throws Exception {
        // Order 50 on table 2 for waiter code 1, with one line of 11, makes table 2 taken.
        update("INSERT INTO gest_comanda (nr_intern, nr_masa, cod_ospata, suma_docv) VALUES ('0000000050', '2', 1, 11)");
        update("INSERT INTO gest_esalon (nr_intern, nr_intpoz, cod, cantitate, suma, stare_prod) VALUES ('0000000050', 'X1', 'P0004', 1, 11, 'P')");
        deschide("3");
        altele("Transfer partial");
        cantitati(1, 0);
        // Taken tables are listed as the number, four spaces and Ocupata, and choosing one asks
        // for a password.
        alege("2    Ocupata");
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editTextPass)).setText("1234"); // Ion's
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        da();
        assertEquals("0000000050", value("SELECT nr_intern FROM gest_esalon WHERE nr_intpoz='0000000039'"));
        assertEquals(32.0, num("SELECT suma_docv FROM gest_comanda WHERE nr_intern=?", COM), 0.001);
        assertEquals(20.0, num("SELECT suma_docv FROM gest_comanda WHERE nr_intern='0000000050'"), 0.001);
    }

    @Test
    public void laPachetRefuzaPlataPartialaSiTransferulPeMasaOcupata() throws Exception {
        // A take-away order is refused direct partial payment outright.
        update("UPDATE gest_comanda SET la_pachet=1 WHERE nr_intern=?", COM);
        update("INSERT INTO gest_comanda (nr_intern, nr_masa, cod_ospata) VALUES ('0000000050', '2', 2)");
        deschide("3");
        altele("Plata partiala directa");
        assertTrue(toast().startsWith("Nu puteti face plata partiala la pachet!"));
        altele("Transfer partial");
        cantitati(1, 0);
        // Partial transfer goes as far as the confirmation, then is refused because table 2 is
        // taken, and the Cola line stays in COM.
        alege("2    Ocupata");
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editTextPass)).setText("1111");
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        da();
        assertEquals("Nu puteti transfera produse la pachet pe o masa ocupata!", toast());
        assertEquals(COM, value("SELECT nr_intern FROM gest_esalon WHERE nr_intpoz='0000000039'"));
    }

    @Test
    public void oSinguraLinieSauLiniiNebonateSuntRefuzate() throws Exception {
        // With a single line left, both partial options are refused by toast.
        update("DELETE FROM gest_esalon WHERE nr_intpoz='0000000040'");
        deschide("3");
        altele("Plata partiala directa");
        assertTrue(toast().startsWith("Nu puteti efectua plata partiala!"));
        altele("Transfer partial");
        assertTrue(toast().startsWith("Nu puteti efectua transfer partial!"));
        // Adding an unsent Apa makes two lines, and both options are then refused by the
        // unsent-products warning instead, with nothing started.
        adaugaProdus(0, 0); // Apa, unsent
        altele("Plata partiala directa");
        assertTrue(mesaj().startsWith("Exist\u0103 produse care nu au fost bonate"));
        altele("Transfer partial");
        assertTrue(mesaj().startsWith("Exist\u0103 produse care nu au fost bonate"));
        assertNull(shadowOf(scr).getNextStartedActivityForResult());
    }

    @Test
    public void produsFaraServiciulAsociatEsteRefuzat() throws Exception {
        // With the associated-services check on, Pizza becomes type P with codambal AMB01, which
        // is not on the order, so the bill names Pizza Margherita and starts nothing.
        config("VERIFICARE SERVICII ASOCIATE LA PRODUSE RESTAURANT=ON");
        update("UPDATE gest_nomencla SET tip='P', codambal='AMB01' WHERE cod='P0005'");
        deschide("3");
        clic(R.id.cmdNota);
        assertEquals("Nu ati marcat produsele aferente produsului:\nPizza Margherita", mesaj());
        assertNull(shadowOf(scr).getNextStartedActivityForResult());
    }

    @Test
    public void comandaDisparutaEsteSemnalata() throws Exception {
        config("NOTA PROFORMA MOBIL=ON");
        deschide("3");
        // COM is deleted after the screen opened, so saving the order fails.
        update("DELETE FROM gest_comanda WHERE nr_intern=?", COM);
        clic(R.id.cmdNota);
        assertTrue(mesaj().startsWith("Nu se poate realiza salvarea comenzii!"));
        assertNull(shadowOf(scr).getNextStartedActivityForResult());
        // The first warning is dismissed so that mesaj reads the one the proforma note shows.
        ShadowDialog.getLatestDialog().dismiss();
        altele("Nota plat\u0103 proform\u0103");
        assertTrue(mesaj().startsWith("Nu se poate realiza salvarea comenzii!"));
    }

    @Test
    public void masaCuClientCereClientul() throws Exception {
        // Table 3 requires a client and sets payment type 2, expected as the second list item,
        // position 1.
        update("UPDATE gest_masa SET selclient=1, idplata=2 WHERE numar='3'");
        deschide("3");
        clic(R.id.cmdNota);
        IntentForResult r = pornit(TipPlata_fNFC.class);
        TipPlata_fNFC t = Robolectric.buildActivity(TipPlata_fNFC.class, r.intent).setup().get();
        assertEquals(View.VISIBLE, t.findViewById(R.id.txtCodClient).getVisibility());
        assertEquals(1, ((ListView) t.findViewById(R.id.lstModPlata)).getCheckedItemPosition()); // the table's Card
        // Accepting with no client returns a result the order screen refuses with a toast, leaving
        // the bill button enabled and the order open.
        t.findViewById(R.id.cmdAcceptPlata).performClick();
        intoarce(r, t);
        assertEquals("Nu s-a ales clientul!", toast());
        assertTrue(scr.findViewById(R.id.cmdNota).isEnabled());
        assertEquals(Boolean.FALSE, value("SELECT inchis FROM gest_comanda WHERE nr_intern=?", COM));
    }

    @Test
    public void plataPartialaAbandonataApoiNotaIntreaga() throws Exception {
        deschide("3");
        altele("Plata partiala directa");
        IntentForResult r = pornit(PlataPartiala.class);
        PlataPartiala p = Robolectric.buildActivity(PlataPartiala.class, r.intent).setup().get();
        ListView lv = p.findViewById(R.id.lstPlataPartiala);
        // A plus tap writes the paid quantity straight into Biblio.copyArPozCom.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.cmdPozPlus).performClick();
        assertEquals(BigDecimal.ONE, Biblio.copyArPozCom.get(0).getCantitatePlatita());
        // Back must return RESULT_CANCELED and reset the chosen quantity to zero, so the abandoned
        // choice does not carry into later payments.
        p.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
        assertEquals(0, Biblio.copyArPozCom.get(0).getCantitatePlatita().signum());
        intoarce(r, p);
        altele("Plata partiala directa");
        // Accepting with nothing chosen starts no payment screen; the full bill then pays 41 and
        // leaves a single order row.
        cantitati(); // Accept with nothing chosen: no payment screen
        assertNull(shadowOf(scr).getNextStartedActivityForResult());
        clic(R.id.cmdNota);
        plateste("41.00", "", "");
        inchis();
        verificaPlatita(COM, 41);
        assertEquals(1.0, num("SELECT COUNT(*) FROM gest_comanda"), 0);
    }
}
