/*
 * Robolectric tests drive the sconsum2 order screen end to end. Each test logs in a waiter, opens
 * a table through PlanMasa so that sconsum2 gets the intent PlanMasa starts, then taps groups,
 * products, lines and buttons. It checks the grid, the order lines, the title, toasts, dialogs and
 * the rows written to the database. The private helpers form a small driver: masa opens the
 * screen, alege and linie tap the grid and the list, optiune and alegeDinLista pick menu items,
 * and grila and linii read the visible state back as strings. Order matters inside a test, because
 * a group must be tapped before its products fill the grid.
 */
package com.example.mobilewaitersl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

public class SconsumTest extends TestBase {

    /** Taps table `numar` of plan `plan` on PlanMasa and opens the order screen with the intent it starts. */
    private sconsum2 masa(int plan, String numar) throws Exception {
        // A fresh PlanMasa is built on every call, so one test can open several tables one after
        // another, each as a new sconsum2.
        PlanMasa p = Robolectric.buildActivity(PlanMasa.class).setup().get();
        idle();
        // Tables 1 to 4 are on the plan shown at start-up, while table 21 only appears after cmd2
        // switches to the second plan.
        if (plan == 2) click(p.findViewById(R.id.cmd2));
        buton(p.getWindow().getDecorView(), numar).performClick();
        Intent i = null;
        // The table opens its screen asynchronously, so this polls up to 500 times with a 10 ms
        // sleep and idle() between tries, about five seconds, until a started activity shows up.
        for (int k = 0; k < 500 && (i = shadowOf(p).getNextStartedActivity()) == null; k++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull("PlanMasa nu a deschis masa " + numar, i);
        // The intent PlanMasa started is passed on unchanged, so extras such as NR_INTERN reach
        // sconsum2 exactly as PlanMasa set them.
        return Robolectric.buildActivity(sconsum2.class, i).setup().get();
    }

    /**
     * Searches the view tree depth-first and returns the first Button whose trimmed text equals
     * the given text, or null if none matches; a null here makes the caller's performClick fail.
     */
    private static Button buton(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().trim().equals(text)) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = buton(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    /**
     * Every tap is followed by idle(), so assertions made right after a click see what the click
     * caused.
     */
    private static void click(View v) {
        v.performClick();
        idle();
    }

    /**
     * Uses the same polling cap as masa, about five seconds, and then asserts the condition once
     * more, so a timeout fails the test instead of passing silently.
     */
    private static void asteapta(BooleanSupplier c) throws Exception {
        for (int k = 0; k < 500 && !c.getAsBoolean(); k++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(c.getAsBoolean());
    }

    /**
     * Returns the latest alert dialog even after it has been dismissed, which is why tests check
     * isShowing() where that matters.
     */
    private static AlertDialog dlg() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Accepting through the positive button runs the screen's own handler, just as a user tap
     * would.
     */
    private static void da(AlertDialog d) {
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static void text(AlertDialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    /**
     * The assertion message prints all the items, so a wrong label shows what the dialog offered;
     * the item is then clicked by its index in that list.
     */
    private static void alegeDinLista(String text) {
        List<CharSequence> it = Arrays.asList(shadowOf(dlg()).getItems());
        assertTrue(it + "", it.contains(text));
        shadowOf(dlg()).clickOnItem(it.indexOf(text));
        idle();
    }

    private static void optiune(sconsum2 a, String text) {
        click(a.findViewById(R.id.cmdAltele));
        alegeDinLista(text);
    }

    /**
     * Returns an empty list while the grid has no adapter, so callers can compare it before
     * anything is loaded.
     */
    private static List<String> grila(sconsum2 a) {
        GridView g = a.findViewById(R.id.grdNome);
        List<String> r = new ArrayList<>();
        for (int i = 0; g.getAdapter() != null && i < g.getAdapter().getCount(); i++) r.add((String) g.getAdapter().getItem(i));
        return r;
    }

    /**
     * Each call builds a fresh cell from the adapter with no recycled view, so the returned view
     * shows the current data.
     */
    private static View celula(sconsum2 a, String den) {
        GridView g = a.findViewById(R.id.grdNome);
        assertTrue(den + " nu e in " + grila(a), grila(a).contains(den));
        return g.getAdapter().getView(grila(a).indexOf(den), null, g);
    }

    private static void alege(sconsum2 a, String... den) {
        // The grid is looked up again for each name because a group tap replaces the grid content;
        // for example alege(a, "Racoritoare", "Cola 0.33L") opens the group and then taps the
        // product now in the grid.
        for (String d : den) {
            ((GridView) a.findViewById(R.id.grdNome)).performItemClick(celula(a, d), grila(a).indexOf(d), 0);
            idle();
        }
    }

    private static void cantitate(sconsum2 a, String q) {
        ((EditText) a.findViewById(R.id.txtCantitate)).setText(q);
    }

    /**
     * Newlines inside a row become '|', so a three-line row compares as one string such as "Cola
     * 0.33L|1 X 7.60 lei| -- NEBONAT -- ".
     */
    private static List<String> linii(sconsum2 a) {
        ListView l = a.findViewById(R.id.lstConsum);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) r.add(((String) l.getAdapter().getItem(i)).replace('\n', '|'));
        return r;
    }

    private static void linie(sconsum2 a, int rand) {
        ListView l = a.findViewById(R.id.lstConsum);
        // The row index serves as both position and id of the click.
        l.performItemClick(l.getAdapter().getView(rand, null, l), rand, rand);
        idle();
    }

    /**
     * Reads the order number from the intent that opened the screen, so tests can query the rows
     * written for that order.
     */
    private static String nrIntern(sconsum2 a) {
        return a.getIntent().getStringExtra("NR_INTERN");
    }

    /**
     * Casting to Number lets COUNT and SUM results of any numeric SQL type be compared as doubles.
     */
    private double num(String sql, Object... p) throws Exception {
        return ((Number) value(sql, p)).doubleValue();
    }

    private boolean blocata(String masa) throws Exception {
        return (Boolean) value("SELECT islock FROM gest_masa WHERE numar = ?", masa);
    }

    /** Ion orders 2 x Cola 0.33L (18.00) on table 1 of plan 1. */
    private sconsum2 douaCole() throws Exception {
        loginAs("Ion");
        sconsum2 a = masa(1, "1");
        alege(a, "Racoritoare");
        // The quantity is typed before the product tap, so the tap adds two bottles: 2 X 9.00 =
        // 18.00.
        cantitate(a, "2");
        alege(a, "Cola 0.33L");
        return a;
    }

    private void discount(sconsum2 a, String valoare, String procent) throws Exception {
        optiune(a, "Discount");
        // The dialog is built asynchronously, so this waits until its percent field exists before
        // typing into it.
        asteapta(() -> dlg().isShowing() && dlg().findViewById(R.id.editTextProcentDiscount) != null);
        text(dlg(), R.id.editTextValoareDiscount, valoare);
        text(dlg(), R.id.editTextProcentDiscount, procent);
        da(dlg());
    }

    @Test
    public void deschidereSectiiGrupeLiniiTitlu() throws Exception {
        // A 4x4 JPEG named after group GR01 goes into a temporary folder that the image path
        // setting points to, so only that group has a picture.
        java.io.File dir = java.nio.file.Files.createTempDirectory("img").toFile();
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(new java.io.File(dir, "grGR01.jpg"))) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, o);
        }
        config("CALE IMAGINI=" + dir.getAbsolutePath() + "/");
        loginAs("Maria");
        sconsum2 a = masa(1, "3");
        assertEquals(View.VISIBLE, celula(a, "Racoritoare").findViewById(R.id.imgGrupa).getVisibility());
        // Bere gets no file in the folder, so its image view is expected to be hidden.
        assertEquals(View.GONE, celula(a, "Bere").findViewById(R.id.imgGrupa).getVisibility());
        assertEquals("Bauturi", ((Button) a.findViewById(R.id.cmd1)).getText().toString());
        assertEquals("Tutun", ((Button) a.findViewById(R.id.cmd3)).getText().toString());
        // Plan 1 is expected to have three sections, so the fourth section button is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.cmd4).getVisibility());
        assertEquals(List.of("Racoritoare", "Bere"), grila(a));
        List<String> l = linii(a);
        assertEquals(2, l.size());
        // Table 3 already holds an order, and its sent lines are listed when the screen opens.
        assertTrue(l.get(0), l.get(0).startsWith("Pizza Margherita|1.0 X 32.00 lei"));
        assertTrue(l.get(1), l.get(1).contains("(fara gheata)"));
        assertEquals("Total: 41.00 lei (masa 3 - Maria)", a.getTitle().toString());

        // A table on the second plan shows that plan's sections, Bar and Bucatarie, with only two
        // section buttons visible.
        sconsum2 b = masa(2, "21");
        assertEquals("Bar", ((Button) b.findViewById(R.id.cmd1)).getText().toString());
        assertEquals("Bucatarie", ((Button) b.findViewById(R.id.cmd2)).getText().toString());
        assertEquals(View.GONE, b.findViewById(R.id.cmd3).getVisibility());
        assertEquals(List.of("Racoritoare", "Bere"), grila(b));
    }

    @Test
    public void preturiDupaTipulMeseiSiHappyHour() throws Exception {
        // Changes the culoare column of product P0002, and the cell background is then expected to
        // be Color.RED.
        update("UPDATE gest_nomencla SET culoare = 255 WHERE cod = 'P0002'");
        loginAs("Maria");
        sconsum2 a = masa(1, "4");
        alege(a, "Racoritoare");
        View c = celula(a, "Cola 0.33L");
        // On table 4 the cell shows a charged price of 8.00 beside a visible reference price of
        // 9.00.
        assertEquals("8.00 lei", ((TextView) c.findViewById(R.id.txtPret)).getText().toString());
        assertEquals("9.00 lei", ((TextView) c.findViewById(R.id.txtPretRefer)).getText().toString());
        assertEquals(View.VISIBLE, c.findViewById(R.id.txtPretRefer).getVisibility());
        assertEquals(android.graphics.Color.RED, ((android.graphics.drawable.ColorDrawable) c.getBackground()).getColor());

        // A reduction row for today's weekday covering 00:00 to 23:59 makes happy hour active
        // whenever the test runs.
        update("INSERT INTO gest_reducal (ziua, orai, oraf, procent) VALUES (?, '00:00', '23:59', 15)",
                Biblio.da_numar_zi_saptamana(new java.sql.Date(System.currentTimeMillis())));
        sconsum2 b = masa(1, "1");
        alege(b, "Racoritoare");
        assertEquals("7.60 lei", ((TextView) celula(b, "Cola 0.33L").findViewById(R.id.txtPret)).getText().toString());
        alege(b, "Cola 0.33L");
        // The price shown in the grid is the price written on the new order line.
        assertEquals("Cola 0.33L|1 X 7.60 lei| -- NEBONAT -- ", linii(b).get(0));

        // Table 2 is switched to type F and given a protocol markup, which sets the price shown in
        // the cell.
        update("UPDATE gest_masa SET tip = 'F' WHERE numar = '2'");
        config("PROCENT ADAOS PROTOCOL=10");
        sconsum2 f = masa(1, "2");
        alege(f, "Racoritoare");
        assertEquals("4.80 lei", ((TextView) celula(f, "Cola 0.33L").findViewById(R.id.txtPret)).getText().toString());
    }

    @Test
    public void grupaDoarHappyHourAscunsaFaraReducere() throws Exception {
        loginAs("Ion");
        update("UPDATE gest_nomencla SET doar_happh = 1 WHERE cod = 'GR02'");
        // With GR02 marked doar_happh and no reduction for it, the Bere group is left out of the
        // grid.
        assertEquals(List.of("Racoritoare"), grila(masa(1, "1")));
        // Once a reduction for GR02 exists for today, the group appears again on a newly opened
        // table.
        update("INSERT INTO gest_reducal (ziua, cod_grupa, procent) VALUES (?, 'GR02', 10)",
                Biblio.da_numar_zi_saptamana(new java.sql.Date(System.currentTimeMillis())));
        assertEquals(List.of("Racoritoare", "Bere"), grila(masa(1, "2")));
    }

    @Test
    public void produsCuServerulOpritNuAsteaptaLaNesfarsit() throws Exception {
        loginAs("Ion");
        sconsum2 a = masa(1, "1");
        alege(a, "Racoritoare");
        String cfg = Biblio.getpConfig();
        // Points the server setting at a port that is not expected to answer, so only a bounded
        // wait can let the next tap return.
        Biblio.setpConfig("SERVER NODE=127.0.0.1:1\n");
        java.util.Timer serverRevine = new java.util.Timer();
        // The timer puts the real setting back after 10 s, so a hang would still end and later
        // tests would get a working configuration.
        serverRevine.schedule(new java.util.TimerTask() { public void run() { Biblio.setpConfig(cfg); } }, 10000);
        long t = System.currentTimeMillis();
        alege(a, "Cola 0.33L"); // numarul intern se cere fara server
        serverRevine.cancel();
        // A time under 10 s shows the tap returned before the timer restored the server.
        assertTrue(System.currentTimeMillis() - t < 10000);
    }

    @Test
    public void produsAdaugaLinii() throws Exception {
        sconsum2 a = douaCole();
        // After a product is added the quantity field returns to 1, so plus, plus, minus gives 1 +
        // 1 + 1 - 1 = 2.
        click(a.findViewById(R.id.cmdPlus));
        click(a.findViewById(R.id.cmdPlus));
        click(a.findViewById(R.id.cmdMinus));
        assertEquals("2", ((EditText) a.findViewById(R.id.txtCantitate)).getText().toString());
        alege(a, "Cola 0.33L");
        // Tapping the same product again with quantity 2 merges into the existing line: 2 + 2 = 4
        // X 9.00, still a single line.
        assertEquals(List.of("Cola 0.33L|4 X 9.00 lei| -- NEBONAT -- "), linii(a));
        // The half button sets the quantity to 0.5; a product that is not fractional refuses it
        // with a toast and adds no line.
        click(a.findViewById(R.id.cmdJumate));
        alege(a, "Apa plata 0.5L");
        assertTrue(toast(), toast().startsWith("Produsul selectat este nefractional"));
        assertEquals(1, linii(a).size());
        alege(a, "Cola 0.33L");
        // The new 0.5 line goes on top, above the merged line of four.
        assertTrue(linii(a).get(0), linii(a).get(0).startsWith("Cola 0.33L|0.5 X 9.00"));

        click(a.findViewById(R.id.cmd2));
        // Dorada is sold by weight, so the tap opens a dialog that asks for the quantity instead
        // of using the quantity field.
        alege(a, "Peste", "Dorada la gratar");
        ((EditText) shadowOf(dlg()).getView()).setText(".");
        // A lone "." is rejected with a toast and adds no line, so the product is tapped again for
        // a valid try.
        da(dlg());
        assertEquals("Nu ati introdus cantitatea!", toast());
        alege(a, "Dorada la gratar");
        ((EditText) shadowOf(dlg()).getView()).setText("0.75");
        da(dlg());
        assertTrue(linii(a).get(0), linii(a).get(0).startsWith("Dorada la gratar|0.75 X 120.00"));
        // Three lines: the weighed fish, the half cola and the merged cola.
        assertEquals(3, linii(a).size());
    }

    @Test
    public void produsReturnabilAdaugaAmbalaje() throws Exception {
        loginAs("Ion");
        sconsum2 a = masa(1, "1");
        alege(a, "Bere");
        // A quantity of 0.00 is refused with a toast and the order stays empty.
        cantitate(a, "0.00");
        alege(a, "Bere sticla 0.5L");
        assertEquals("Introduceti cantitatea !", toast());
        assertEquals(0, linii(a).size());
        cantitate(a, "1");
        click(a.findViewById(R.id.cmd1));
        // cmd1 returns to the first section, so the grid lists its groups again before each group
        // is tapped.
        alege(a, "Racoritoare", "Cola 0.33L", "Apa plata 0.5L");
        click(a.findViewById(R.id.cmd1));
        alege(a, "Bere", "Bere sticla 0.5L");
        List<String> l = linii(a);
        assertEquals(l.toString(), 4, l.size());
        // A returnable bottle brings a deposit line, listed above it and naming the product it
        // belongs to.
        assertTrue(l.get(0), l.get(0).startsWith("Garantie sticla||(Aferent: Bere sticla 0.5L)"));
        assertTrue(l.get(0), l.get(0).contains("1 X 0.50 lei"));

        // Without any packaging links, the product is expected to bring the product coded AMBRT,
        // whose name is read back and checked.
        update("DELETE FROM gest_amb_asoc");
        alege(a, "Bere sticla 0.5L");
        assertEquals("Ambalaj RETURO", value("SELECT denumire FROM gest_nomencla WHERE cod = 'AMBRT'"));
        assertTrue(linii(a).get(0), linii(a).get(0).startsWith("Ambalaj RETURO"));
        // Six lines: the four from before, plus the bottle and its packaging line.
        assertEquals(6, linii(a).size());
    }

    // a merged tap grows the deposit tied to the product; a quantity from the dialog gets its deposit at Accept
    @Test
    public void ambalajeleUrmeazaCantitatea() throws Exception {
        // Moves the deposit product AMB01 to the RSGR store before the screen opens.
        update("UPDATE gest_nomencla SET cod_gest = 'RSGR' WHERE cod = 'AMB01'");
        loginAs("Ion");
        sconsum2 a = masa(1, "1");
        alege(a, "Bere");
        cantitate(a, "2");
        alege(a, "Bere sticla 0.5L");
        cantitate(a, "1");
        alege(a, "Bere sticla 0.5L");
        assertEquals(2, linii(a).size());
        // Two taps of the same bottle merge into one bottle line, and its deposit follows: 2 + 1 =
        // 3 X 0.50 lei.
        assertTrue(linii(a).get(0), linii(a).get(0).contains("3 X 0.50 lei"));

        // Marking the bottle cantaribil makes the next tap ask for the quantity in a dialog.
        update("UPDATE gest_nomencla SET cantaribil = 1 WHERE cod = 'P0003'");
        click(a.findViewById(R.id.cmd1));
        alege(a, "Bere", "Bere sticla 0.5L");
        ((EditText) shadowOf(dlg()).getView()).setText("2");
        da(dlg());
        List<String> l = linii(a);
        assertEquals(l.toString(), 4, l.size());
        // The deposit is added when the dialog is accepted, with the quantity typed there, 2.0,
        // giving a second bottle and a second deposit line.
        assertTrue(l.get(0), l.get(0).startsWith("Garantie sticla||(Aferent: Bere sticla 0.5L)") && l.get(0).contains("2.0 X 0.50 lei"));
    }

    @Test
    public void retetaVariabila() throws Exception {
        loginAs("Ion");
        sconsum2 a = masa(1, "1");
        click(a.findViewById(R.id.cmd2));
        alege(a, "Pizza", "Pizza la alegere");
        // The variable recipe opens sconsum_retv for a result, and the request code 4 is what the
        // order screen expects back.
        ShadowActivity.IntentForResult cerere = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(4, cerere.requestCode);
        sconsum_retv r = Robolectric.buildActivity(sconsum_retv.class, cerere.intent).setup().get();
        List<CheckBox> b = bife(r);
        assertEquals("Blat pizza (1 BUC)", b.get(0).getText().toString());
        // The first ingredient is required, so it comes checked and cannot be unchecked.
        assertTrue(b.get(0).isChecked() && !b.get(0).isEnabled());
        assertFalse(b.get(1).isChecked());
        b.get(1).setChecked(true);
        click(r.findViewById(R.id.cmdAcceptRetv));
        assertEquals(4, shadowOf(r).getResultCode());
        // Handing result 4 back to the order screen is what adds the pizza line with the chosen
        // ingredients.
        shadowOf(a).receiveResult(cerere.intent, 4, null);
        idle();

        // Tapping the pizza line and confirming reopens the ingredient screen, which must show the
        // earlier choices.
        linie(a, 0);
        da(dlg());
        List<CheckBox> b2 = bife(Robolectric.buildActivity(sconsum_retv.class, shadowOf(a).getNextStartedActivity()).setup().get());
        assertTrue(b2.get(1).isChecked());
        assertFalse(b2.get(2).isChecked());

        // Sending the order stores the recipe rows, which are read back sorted by ingredient code.
        click(a.findViewById(R.id.cmdBon));
        try (java.sql.ResultSet rs = query("SELECT cod_ing FROM gest_retet_v WHERE nr_intern = ? ORDER BY cod_ing", nrIntern(a))) {
            List<String> ing = new ArrayList<>();
            while (rs.next()) ing.add(rs.getString(1));
            assertEquals(List.of("I0001", "I0002", "I0003"), ing);
        }
    }

    /**
     * Every variable recipe in these tests is expected to list exactly five ingredient check
     * boxes.
     */
    private static List<CheckBox> bife(sconsum_retv r) {
        LinearLayout l = r.findViewById(R.id.layIngrediente);
        List<CheckBox> b = new ArrayList<>();
        for (int i = 0; i < l.getChildCount(); i++) b.add((CheckBox) l.getChildAt(i));
        assertEquals(5, b.size());
        return b;
    }

    @Test
    public void feluri() throws Exception {
        loginAs("Ion");
        sconsum2 a = masa(1, "1");
        click(a.findViewById(R.id.cmd2));
        alege(a, "Pizza", "Pizza la alegere");
        // A course button adds a separator line; tapping that separator shows no dialog.
        click(a.findViewById(R.id.cmdF1));
        linie(a, 0);
        assertFalse(dlg().isShowing());
        click(a.findViewById(R.id.cmdF2));
        click(a.findViewById(R.id.cmdF3));
        // Newer separators go on top, so after courses 1, 2 and 3 the list shows course 3 first
        // and course 1 at index 2.
        assertTrue(linii(a).get(0).startsWith("----- FELUL 3 -----"));
        assertTrue(linii(a).get(2).startsWith("----- FELUL 1 -----"));
        click(a.findViewById(R.id.cmdBon));
        // Each of the three separators is saved as its own row with a code starting FELP.
        assertEquals(3, num("SELECT COUNT(*) FROM gest_esalon WHERE nr_intern = ? AND cod LIKE 'FELP%'", nrIntern(a)), 0);
    }

    @Test
    public void stergePreparareStornare() throws Exception {
        loginAs("Maria");
        sconsum2 a = masa(1, "3");
        alege(a, "Racoritoare", "Apa plata 0.5L");
        // The preparation note is written onto the selected line and shown between parentheses.
        linie(a, 0);
        click(a.findViewById(R.id.cmdPreparare));
        ((EditText) shadowOf(dlg()).getView()).setText("rece");
        da(dlg());
        assertTrue(linii(a).get(0), linii(a).get(0).contains("|(rece)|"));

        click(a.findViewById(R.id.cmd1));
        alege(a, "Bere", "Bere sticla 0.5L");
        // Five lines: the two loaded lines, the water, the bottle and its deposit.
        assertEquals(5, linii(a).size());
        linie(a, 1);
        // Deleting an unsent bottle also removes its deposit, so 5 lines become 3.
        click(a.findViewById(R.id.cmdSterg));
        assertEquals(3, linii(a).size());

        linie(a, 2);
        click(a.findViewById(R.id.cmdSterg));
        da(dlg());
        click(dlg().findViewById(R.id.buttonMinus));
        da(dlg());
        assertTrue(linii(a).get(0), linii(a).get(0).startsWith("Cola 0.33L|-1.0 X 9.00 lei"));
        click(a.findViewById(R.id.cmdBon));
        // The reversal of -1 cancels the sent cola, so the cola quantities of order 0000000038 add
        // up to 0.
        assertEquals(0, num("SELECT SUM(cantitate) FROM gest_esalon WHERE nr_intern = '0000000038' AND cod = 'P0002'"), 0);
        assertEquals("PREPARARE:rece", value("SELECT obspoz FROM gest_esalon WHERE nr_intern = '0000000038' AND cod = 'P0001'"));
    }

    /** Every check for a discount line (reversal, take-away, discount) takes a code shorter than "DISC". */
    @Test
    public void produsCuCodScurt() throws Exception {
        config("DISCOUNT NOTA PLATA=ON");
        update("UPDATE gene_genunit SET tva_redus = 1");
        // The product code is changed both in the catalogue and in the loaded order lines, so the
        // existing cola line carries the two-letter code.
        update("UPDATE gest_nomencla SET cod = 'CF' WHERE cod = 'P0002'");
        update("UPDATE gest_esalon SET cod = 'CF' WHERE cod = 'P0002'");
        loginAs("Maria");
        sconsum2 a = masa(1, "3");
        linie(a, 1);
        click(a.findViewById(R.id.cmdSterg));
        da(dlg());
        click(dlg().findViewById(R.id.buttonMinus));
        da(dlg());
        assertTrue(linii(a).get(0), linii(a).get(0).startsWith("Cola 0.33L|-1.0 X 9.00 lei"));
        click(a.findViewById(R.id.cmdRenunt));
        // The take-away button turns green once it is active.
        assertEquals(android.graphics.Color.GREEN, ((Button) a.findViewById(R.id.cmdRenunt)).getCurrentTextColor());
        discount(a, "0", "10");
        assertTrue(linii(a).get(0), linii(a).get(0).startsWith("Discount"));
    }

    @Test
    public void stornareRefuzataOspatarului() throws Exception {
        loginAs("Ion");
        sconsum2 a = masa(1, "1");
        alege(a, "Racoritoare", "Cola 0.33L");
        // Sending the order makes its line a sent line, which this waiter may not reverse when the
        // table is opened again.
        click(a.findViewById(R.id.cmdBon));
        sconsum2 b = masa(1, "1");
        linie(b, 0);
        click(b.findViewById(R.id.cmdSterg));
        assertEquals("Acest utilizator nu are drepturi de stornare!", toast());
        assertEquals(1, linii(b).size());
    }

    @Test
    public void cautare() throws Exception {
        config("BUTON CAUTARE=ON");
        loginAs("Ion");
        sconsum2 a = masa(1, "1");
        // The search button is shown only when BUTON CAUTARE is ON.
        assertEquals(View.VISIBLE, a.findViewById(R.id.cmdCaut).getVisibility());
        click(a.findViewById(R.id.cmdCaut));
        assertEquals(View.VISIBLE, a.findViewById(R.id.top_caut_bar).getVisibility());
        ((EditText) a.findViewById(R.id.txtCaut)).setText("bere");
        // The first tap only opens the search bar; the second tap runs the search, and "bere"
        // matches both beer products whatever their case.
        click(a.findViewById(R.id.cmdCaut));
        assertEquals(List.of("Bere sticla 0.5L", "Bere draft 0.4L"), grila(a));

        optiune(a, "Cautare produse");
        ((EditText) a.findViewById(R.id.txtCaut)).setText("COLA");
        // When the search bar is opened from the options menu, the more button runs the search.
        click(a.findViewById(R.id.cmdAltele));
        assertEquals(List.of("Cola 0.33L"), grila(a));
    }

    @Test
    public void bonSectii() throws Exception {
        sconsum2 a = douaCole();
        // Sending the order closes the screen and unlocks the table.
        click(a.findViewById(R.id.cmdBon));
        assertTrue(a.isFinishing());
        assertFalse(blocata("1"));
        try (java.sql.ResultSet rs = query("SELECT cod, cantitate, suma, stare_prod, k_tva_poz FROM gest_esalon WHERE nr_intern = ?", nrIntern(a))) {
            assertTrue(rs.next());
            // One row is expected: P0002, quantity 2, value 2 X 9.00 = 18.00, state P and VAT key
            // 9.
            assertEquals("P0002 2.0 18.0 P 9", rs.getString(1) + " " + rs.getDouble(2) + " " + rs.getDouble(3) + " " + rs.getString(4) + " " + rs.getInt(5));
            assertFalse(rs.next());
        }
        assertEquals(Boolean.TRUE, value("SELECT lansat FROM gest_comanda WHERE nr_intern = ?", nrIntern(a)));
        assertEquals(18, num("SELECT suma_docv FROM gest_comanda WHERE nr_intern = ?", nrIntern(a)), 0);

        sconsum2 b = masa(1, "2");
        // Sending an empty order writes no order row but still unlocks the table.
        click(b.findViewById(R.id.cmdBon));
        assertNull(value("SELECT nr_intern FROM gest_comanda WHERE nr_intern = ?", nrIntern(b)));
        assertFalse(blocata("2"));
    }

    @Test
    public void discountPeCoteTvaSiAlDoileaRefuzat() throws Exception {
        config("DISCOUNT NOTA PLATA=ON");
        loginAs("Ion");
        sconsum2 a = masa(1, "4"); // type R: charged prices below the reference ones
        alege(a, "Racoritoare", "Cola 0.33L");
        click(a.findViewById(R.id.cmd1));
        alege(a, "Bere", "Bere sticla 0.5L");
        click(a.findViewById(R.id.cmd3));
        // Tigari is both the group and the product name, so it is tapped twice.
        alege(a, "Tigari", "Tigari");
        discount(a, "0", "10");
        List<String> l = linii(a);
        // The 10% discount is split by VAT rate: 1.10 on the 19% lines and 0.80 on the 9% lines.
        assertTrue(l.toString(), l.contains("Discount 19%|-1.00 X 1.10 lei| -- NEBONAT -- "));
        assertTrue(l.toString(), l.contains("Discount 9%|-1.00 X 0.80 lei| -- NEBONAT -- "));
        assertEquals(6, l.size());

        optiune(a, "Discount");
        // A second discount is refused with a toast, which this polls for because it appears
        // asynchronously.
        asteapta(() -> String.valueOf(toast()).startsWith("Nu puteti acorda doua reduceri"));
        click(a.findViewById(R.id.cmdBon));
        // The saved discount rows add up to -(1.10 + 0.80) = -1.90.
        assertEquals(-1.9, num("SELECT SUM(suma) FROM gest_esalon WHERE nr_intern = ? AND cod LIKE 'DISC%'", nrIntern(a)), 0.001);
    }

    // an emptied value field counts as 0, so the percent gives the discount
    @Test
    public void discountDinProcentCuValoareaGoala() throws Exception {
        config("DISCOUNT NOTA PLATA=ON");
        sconsum2 a = douaCole();
        discount(a, "", "10");
        // 10% of the 18.00 order gives a 1.80 discount line.
        assertEquals("Discount 9%|-1.00 X 1.80 lei| -- NEBONAT -- ", linii(a).get(0));
    }

    @Test
    public void discountCuValoareaSauProcentulGol() throws Exception {
        config("DISCOUNT NOTA PLATA=ON");
        sconsum2 a = douaCole();
        // A value of "" with a percent of 0 closes the dialog without adding a line.
        discount(a, "", "0");
        assertFalse(dlg().isShowing());
        assertEquals(1, linii(a).size());
        discount(a, ".", "0");
        assertEquals("Valoare incorecta!", toast());
        assertEquals(1, linii(a).size());

        // An explicit value of 2.00 with an empty percent gives the discount directly.
        discount(a, "2.00", "");
        assertEquals("Discount 9%|-1.00 X 2.00 lei| -- NEBONAT -- ", linii(a).get(0));
    }

    @Test
    public void bacsisValoareProcentSiAlDoilea() throws Exception {
        sconsum2 a = douaCole();
        click(a.findViewById(R.id.cmdBacsis));
        // The dialog shows the order total, 18.00 lei, as the base for the tip.
        assertEquals("18.00 lei", ((TextView) dlg().findViewById(R.id.textViewTotalBacsis)).getText().toString());
        text(dlg(), R.id.editTextProcentBacsis, "10");
        // Typing a percent fills in the value: 10% of 18.00 = 1.80.
        assertEquals("1.80", ((EditText) dlg().findViewById(R.id.editTextValoareBacsis)).getText().toString());
        da(dlg());
        assertEquals("Bacsis|1 X 1.80 lei| -- NEBONAT -- ", linii(a).get(0));

        click(a.findViewById(R.id.cmdBacsis));
        // A second tip first asks for confirmation before its dialog opens.
        da(dlg());
        text(dlg(), R.id.editTextValoareBacsis, "2");
        // Typing a value fills in the percent of the total that now includes the first tip: 2 /
        // 19.80 = 10.10%.
        assertEquals("10.10", ((EditText) dlg().findViewById(R.id.editTextProcentBacsis)).getText().toString());
        da(dlg());
        assertEquals("Bacsis|1 X 2.00 lei| -- NEBONAT -- ", linii(a).get(0));
        // Both tips stay on the order: 18.00 + 1.80 + 2.00 = 21.80.
        assertEquals("Total: 21.80 lei (masa: 1 - Ion)", a.getTitle().toString());
    }

    @Test
    public void modificareMasaLibera() throws Exception {
        loginAs("Maria");
        sconsum2 a = masa(1, "3");
        optiune(a, "Modificare masa");
        // A free table is offered under its plain number.
        alegeDinLista("2");
        da(dlg());
        assertEquals("2", value("SELECT nr_masa FROM gest_comanda WHERE nr_intern = '0000000038'"));
        assertTrue(a.isFinishing());
        assertFalse(blocata("3"));
    }

    @Test
    public void modificareMasaOcupataCuParolaOspatarului() throws Exception {
        // Puts an order with one sent line on table 1 for waiter 1, so the table is listed as
        // occupied.
        update("INSERT INTO gest_comanda (nr_intern, nr_masa, cod_ospata, lansat) VALUES ('0000000090', '1', 1, 1)");
        update("INSERT INTO gest_esalon (nr_intern, nr_intpoz, poz, cod, cod_gest, cantitate, suma, pu_vanzare, stare_prod)"
                + " VALUES ('0000000090', '0000000091', 1, 'P0001', 'BAR', 1, 8, 8, 'P')");
        loginAs("Maria");
        sconsum2 a = masa(1, "3");
        optiune(a, "Modificare masa");
        alegeDinLista("1    Ocupata");
        // Moving to an occupied table asks for the password of that table's waiter, whose name the
        // dialog shows.
        assertEquals("Ion", ((TextView) dlg().findViewById(R.id.textViewDenUser)).getText().toString());
        text(dlg(), R.id.editTextPass, "0000");
        da(dlg());
        assertEquals("Parola gresita!", toast());

        optiune(a, "Modificare masa");
        alegeDinLista("1    Ocupata");
        text(dlg(), R.id.editTextPass, "5555");
        da(dlg());
        // After the correct password a second dialog asks to confirm merging the two orders.
        da(dlg());
        // Order 0000000090 now has its own line plus the two lines moved from order 0000000038,
        // which is then deleted.
        assertEquals(3, num("SELECT COUNT(*) FROM gest_esalon WHERE nr_intern = '0000000090'"), 0);
        assertNull(value("SELECT nr_intern FROM gest_comanda WHERE nr_intern = '0000000038'"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void notaProforma() throws Exception {
        config("NOTA PROFORMA MOBIL=ON");
        loginAs("Maria");
        sconsum2 a = masa(1, "3");
        PrintStream out = System.out;
        ByteArrayOutputStream tiparit = new ByteArrayOutputStream();
        // The proforma print is caught by sending System.out to a buffer; the finally block puts
        // the real stream back even if the option fails.
        System.setOut(new PrintStream(tiparit, true));
        try {
            optiune(a, "Nota plat\u0103 proform\u0103");
        } finally {
            System.setOut(out);
        }
        // Printing the proforma also closes the screen and unlocks the table.
        assertTrue(tiparit.toString(), tiparit.toString().contains("NOTA PROFORMA - masa 3 - comanda 0000000038"));
        assertTrue(a.isFinishing());
        assertFalse(blocata("3"));
    }

    @Test
    public void pachetMutaTvaSiRefuzaCuDiscount() throws Exception {
        config("DISCOUNT NOTA PLATA=ON");
        update("UPDATE gene_genunit SET tva_redus = 1");
        loginAs("Ion");
        sconsum2 a = masa(1, "1");
        Button pachet = a.findViewById(R.id.cmdRenunt);
        // On table 1 of plan 1 the cancel button is labelled Pachet.
        assertEquals("Pachet", pachet.getText().toString());
        alege(a, "Racoritoare", "Cola 0.33L");
        click(pachet);
        click(pachet);
        // The VAT key is read from the static line list that sconsum2 keeps: after two taps the
        // cola has key 5 and after a third tap key 9.
        assertEquals(5, (int) sconsum2.arPozCom.get(0).getK_tva());
        click(pachet);
        assertEquals(9, (int) sconsum2.arPozCom.get(0).getK_tva());
        discount(a, "0", "10");
        click(pachet);
        // Once a discount is on the order the take-away option is refused, because the discount
        // would have to be given again.
        assertEquals("Stergeti discountul si acordati-l dupa selectarea acestei optiuni!", toast());
        click(a.findViewById(R.id.cmdBon));
        assertEquals(Boolean.TRUE, value("SELECT la_pachet FROM gest_comanda WHERE nr_intern = ?", nrIntern(a)));
        // The saved order is marked la_pachet and the cola row keeps VAT key 9.
        assertEquals(9, num("SELECT k_tva_poz FROM gest_esalon WHERE nr_intern = ? AND cod = 'P0002'", nrIntern(a)), 0);

        // With this plan setting, table 2 of plan 1 shows the Renunț label instead of Pachet.
        config("BUTON LA PACHET DOAR PE PLANURILE=12");
        assertEquals("Renun\u021b", ((Button) masa(1, "2").findViewById(R.id.cmdRenunt)).getText().toString());
    }

    @Test
    public void renuntSiInapoi() throws Exception {
        loginAs("Ion");
        sconsum2 a = masa(1, "2");
        alege(a, "Racoritoare", "Cola 0.33L");
        // Cancelling needs a confirmation, so the screen stays open until the dialog is accepted.
        click(a.findViewById(R.id.cmdRenunt));
        assertFalse(a.isFinishing());
        da(dlg());
        assertTrue(a.isFinishing());
        // Accepting discards the unsent order and unlocks the table.
        assertNull(value("SELECT nr_intern FROM gest_comanda WHERE nr_intern = ?", nrIntern(a)));
        assertFalse(blocata("2"));

        loginAs("Maria");
        sconsum2 b = masa(1, "3");
        // Going back from a table with an existing order closes the screen and unlocks the table,
        // but keeps order 0000000038.
        b.onBackPressed();
        idle();
        assertTrue(b.isFinishing());
        assertFalse(blocata("3"));
        assertNotNull(value("SELECT nr_intern FROM gest_comanda WHERE nr_intern = '0000000038'"));
    }
}
