package com.example.mobilewaitersl;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.example.mobilewaitersl.utils.MessageDisplayer;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class sconsum2 extends Activity {

    public static ArrayList<pozcom> arPozCom = new ArrayList<pozcom>();
    private Biblio myBiblio;
    private ArrayList<Byte> myNomeCanta = new ArrayList<Byte>();
    private ArrayList<Integer> myNomeNrReturo = new ArrayList<Integer>();
    private EditText txtCantitate;
    private String nrMasa;
    private pozcom rNewPozCom = new pozcom();
    private LinearLayout layAdaug;
    private String nr_intern;
    private int pozSelectat = -1;


    private Boolean laPachet = false;

    private void astept_bon() {

        act_pozi_esalon("A", false);    //cuDB = false

        if (!arPozCom.isEmpty()) arPozCom.clear();
        veri_exist_poz();

        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();

    }

    private void Adaug_Produs(int pos) {

        if (!rNewPozCom.getCod().equalsIgnoreCase("FELP1") && !rNewPozCom.getCod().equalsIgnoreCase("FELP2") && !rNewPozCom.getCod().equalsIgnoreCase("FELP3")) {
            if (txtCantitate.getText().toString().equalsIgnoreCase("")) txtCantitate.setText("0");
            if (rNewPozCom.getCod().isEmpty() || rNewPozCom.getCod().equalsIgnoreCase("")) {
                Toast.makeText(getApplicationContext(), "Alegeti un produs !", Toast.LENGTH_LONG).show();
                return;
            }
            if (rNewPozCom.getCantitate().equals(BigDecimal.ZERO)) {
                Toast.makeText(getApplicationContext(), "Introduceti cantitatea !", Toast.LENGTH_LONG).show();
                return;
            }
            if (rNewPozCom.getCantitate().compareTo(BigDecimal.ZERO) < 0) {
                Toast.makeText(getApplicationContext(), "Nu se permit stornari de pe dispozitivul mobil !", Toast.LENGTH_LONG).show();
                return;
            }
            if (rNewPozCom.getPu().equals(BigDecimal.ZERO)) {
                Toast.makeText(getApplicationContext(), "Introduceti pretul de vanzare !", Toast.LENGTH_LONG).show();
                return;
            }
        }

        pozcom rAddPozCom = new pozcom();

        rAddPozCom.cantitate = rNewPozCom.getCantitate();
        rAddPozCom.cod = rNewPozCom.getCod();
        rAddPozCom.denumire = rNewPozCom.getDenumire();
        rAddPozCom.cod_gest = rNewPozCom.getCod_gest();
        rAddPozCom.cod_produs = rNewPozCom.getCod_produs();
        rAddPozCom.den_gest = rNewPozCom.getDen_gest();
        rAddPozCom.nr_intpoz = rNewPozCom.getNr_intpoz();
        rAddPozCom.nr_bon = rNewPozCom.getNr_bon();
        rAddPozCom.poz = rNewPozCom.getPoz();
        rAddPozCom.procent = rNewPozCom.getProcent();
        rAddPozCom.pu = rNewPozCom.getPu();
        rAddPozCom.pu_vanzare = rNewPozCom.getPu_vanzare();
        rAddPozCom.standard = rNewPozCom.getStandard();
        rAddPozCom.stare_prod = "";
        rAddPozCom.tip = rNewPozCom.getTip();
        rAddPozCom.um = rNewPozCom.getUm();
        rAddPozCom.k_tva = rNewPozCom.getK_tva();
        rAddPozCom.nri_comand = rNewPozCom.getNri_comand();
        if (rAddPozCom.k_tva == null) rAddPozCom.k_tva = 0;
        rAddPozCom.preparare = rNewPozCom.getPreparare().trim();
        rAddPozCom.obspoz = "";
        rAddPozCom.setRetetaVar(rNewPozCom.isRetetaVar);

        String mycodg = da_cod_gest_produs(rAddPozCom.cod);
        if (!mycodg.trim().equalsIgnoreCase("")) rAddPozCom.cod_gest = mycodg;

        if (!(rNewPozCom.getCod().equalsIgnoreCase("FELP1") || rNewPozCom.getCod().equalsIgnoreCase("FELP2") || rNewPozCom.getCod().equalsIgnoreCase("FELP3"))) {

            // merge into the last non-RSGR line when it holds the same product at the same price
            if (myNomeCanta.get(pos) == 0) {
                if (arPozCom.size() > 0) {

                    int i = arPozCom.size() - 1;
                    pozcom ultimulProdusAdaugat = arPozCom.get(i);

                    while (ultimulProdusAdaugat.getCod_gest().equals("RSGR") && !rAddPozCom.getCod_gest().equals("RSGR")) {
                        i--;
                        ultimulProdusAdaugat = arPozCom.get(i);
                    }

                    BigDecimal cantitate = rNewPozCom.getCantitate();
                    BigDecimal cantitate1 = ultimulProdusAdaugat.getCantitate();
                    if (ultimulProdusAdaugat.getStare_prod().equalsIgnoreCase("") &&
                            ultimulProdusAdaugat.getCod().equalsIgnoreCase(rAddPozCom.getCod()) &&
                            ultimulProdusAdaugat.getPu().compareTo(rAddPozCom.getPu()) == 0 &&
                            cantitate.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) == 0 &&
                            cantitate1.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) == 0 &&
                            (!ultimulProdusAdaugat.isRetetaVar())
                    ) {
                        BigDecimal k = ultimulProdusAdaugat.getCantitate();
                        arPozCom.get(i).setCantitate(k.add(BigDecimal.ONE));
                    } else {
                        arPozCom.add(rAddPozCom);
                    }
                } else {
                    //adaug prima inregistrare ca sa nu produca eroare
                    arPozCom.add(rAddPozCom);
                }

            } else {
                arPozCom.add(rAddPozCom);
            }
        } else {
            arPozCom.add(rAddPozCom);
        }
        pozSelectat = arPozCom.size() - 1;
        reset_vars();
        setTitle("Total: " + calculTotal().toString() + " lei (masa " + nrMasa + " - " + Biblio.getOapplic_username().trim() + ")");
        layAdaug.setVisibility(View.VISIBLE);
        afis_lista();

    }


    private void Adaug_Ambalaj(int pos) {

        int i;
        pozcom prod_aferent = arPozCom.get(pos);
        Integer poz_ambal = pos;

        try {

            String mysqlCmd = " SELECT CASE WHEN prod_p.nr_returo != 0 THEN prod_p.nr_returo          ELSE 1        END * aa.cantitate * " + prod_aferent.getCantitate() + " as cantitate        ,ambal.cod        ,CASE  WHEN ambal.cod_gest != '' THEN ambal.cod_gest         WHEN grsgr.cod_gest != '' THEN grsgr.cod_gest         ELSE " + Biblio.sqlval(prod_aferent.cod_gest) + "         END as cod_gest         ,ambal.pret_van         ,ambal.pret_van2 as pu_refer         ,ambal.denumire         ,ambal.um         ,ambal.cod_produs         ,ambal.k_tva         ,ambal.tip         ,ambal.cod_grupa         ,ambal.reteta_var         ,ambal.e_prepay         ,grsgr.denumire as den_grupa        FROM gest_amb_asoc aa            LEFT JOIN gest_nomencla prod_p ON aa.cod = prod_p.cod            LEFT JOIN gest_nomencla ambal ON aa.cod_ambal = ambal.cod            LEFT JOIN gest_nomencla grsgr ON ambal.cod_grupa = grsgr.cod        WHERE aa.cod = " + Biblio.sqlval(prod_aferent.getCod());

            String result = myBiblio.daHTTP_SQL(mysqlCmd);

            if (result != null) {

                JSONArray array = new JSONObject(result).getJSONArray("recordset");

                if (array.length() != 0) {

                    for (i = 0; i < array.length(); i++) {
                        poz_ambal++;
                        JSONObject recordLine = array.getJSONObject(i);

                        Integer k_tva = recordLine.getInt("k_tva");
                        String um = recordLine.getString("um").trim();
                        String denumire = recordLine.getString("denumire").trim() + "\n\n(Aferent: " + prod_aferent.getDenumire() + ")\n\n" + BigDecimal.valueOf(Double.parseDouble(recordLine.getString("pret_van"))).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + " lei";
                        String tip = recordLine.getString("tip").trim();
                        String cod = recordLine.getString("cod");
                        BigDecimal pu_refer = BigDecimal.valueOf(Double.parseDouble(recordLine.getString("pu_refer"))).setScale(2, BigDecimal.ROUND_HALF_UP);
                        BigDecimal pret_van = BigDecimal.valueOf(Double.parseDouble(recordLine.getString("pret_van"))).setScale(2, BigDecimal.ROUND_HALF_UP);
                        boolean reteta_var = recordLine.getBoolean("reteta_var");

                        rNewPozCom.setK_tva(k_tva);
                        rNewPozCom.setUm(um);
                        rNewPozCom.setDenumire(denumire);
                        rNewPozCom.setCod(cod);
                        rNewPozCom.setPu(pret_van);
                        rNewPozCom.setTip(tip);
                        rNewPozCom.setPu_vanzare(pu_refer);
                        rNewPozCom.setRetetaVar(reteta_var);
                        rNewPozCom.setCantitate(prod_aferent.getCantitate().multiply(BigDecimal.valueOf(myNomeNrReturo.get(pos))));
                        rNewPozCom.setCod_produs("");
                        rNewPozCom.setNri_comand(prod_aferent.getNr_intpoz());
                        rNewPozCom.setNr_intpoz(myBiblio.da_urmat(this));

                        Adaug_Produs(poz_ambal);
                    }

                } else {

                    String cod_amb_srg = myBiblio.dacSQL("gest_nomencla", "cod", "cod = 'AMBRT'");
                    if (cod_amb_srg.isEmpty()) {
                        mysqlCmd = " INSERT INTO gest_nomencla " +
                                " ( denumire " +
                                ",cod " +
                                ",tip " +
                                ",k_tva " +
                                ",pret_van " +
                                ",cod_grupa " +
                                ",fdiscount " +
                                ",um)" +
                                "VALUES " +
                                "( 'Ambalaj RETURO' " +
                                ",'AMBRT' " +
                                ",'S' " +
                                ",'0' " +
                                ",0.5 " +
                                ",'ROSGR' " +
                                ",1 " +
                                ",'BUC')";

                        result = myBiblio.daHTTP_SQL(mysqlCmd);
                        if (result == null) return;
                    }

                    mysqlCmd = " SELECT ambal.pret_van         ,ambal.denumire         ,ambal.um         ,ambal.cod_produs         ,ambal.k_tva         ,ambal.tip         ,ambal.cod_grupa         ,ambal.reteta_var         ,ambal.e_prepay         ,grsgr.denumire as den_grupa        FROM gest_nomencla ambal            LEFT JOIN gest_nomencla grsgr ON ambal.cod_grupa = grsgr.cod        WHERE ambal.cod = 'AMBRT'";
                    result = myBiblio.daHTTP_SQL(mysqlCmd);

                    JSONArray array1 = new JSONObject(result).getJSONArray("recordset");

                    JSONObject recordLine = array1.getJSONObject(0);

                    Integer k_tva = recordLine.getInt("k_tva");
                    String um = recordLine.getString("um").trim();
                    String denumire = recordLine.getString("denumire").trim() + "\n\n(Aferent: " + prod_aferent.getDenumire() + ")\n\n" + BigDecimal.valueOf(Double.parseDouble(recordLine.getString("pret_van"))).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + " lei";
                    String tip = recordLine.getString("tip").trim();
                    String cod = "AMBRT";
                    BigDecimal pret_van = BigDecimal.valueOf(Double.parseDouble(recordLine.getString("pret_van"))).setScale(2, BigDecimal.ROUND_HALF_UP);
                    BigDecimal pu_refer = pret_van;
                    boolean reteta_var = recordLine.getBoolean("reteta_var");

                    rNewPozCom.setK_tva(k_tva);
                    rNewPozCom.setUm(um);
                    rNewPozCom.setDenumire(denumire);
                    rNewPozCom.setCod(cod);
                    rNewPozCom.setPu(pret_van);
                    rNewPozCom.setTip(tip);
                    rNewPozCom.setPu_vanzare(pu_refer);
                    rNewPozCom.setRetetaVar(reteta_var);
                    rNewPozCom.setCantitate(prod_aferent.getCantitate().multiply(BigDecimal.valueOf(myNomeNrReturo.get(pos))));
                    rNewPozCom.setCod_produs("");
                    rNewPozCom.setNri_comand(prod_aferent.getNr_intpoz());
                    rNewPozCom.setNr_intpoz(myBiblio.da_urmat(this));

                    Adaug_Produs(poz_ambal);
                }

            }

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            Log.v("Error connection", e.getMessage() + "");
        }

    }

    private boolean act_pozi_esalon(String stare_prod, boolean cuVerificareSumeDB) {

        int i;
        String mystare;
        String myQuerryTva = " ";
        String myQuerryRetetaVar = " ";
        String myQuerryPrincipal = " ";
        String myQuerryStare = " ";

        //------------ACT STARE PROD SI TVA--------
        for (i = 0; i < arPozCom.size(); i++) {
            mystare = arPozCom.get(i).getStare_prod();
            if (mystare == null || mystare.trim().equalsIgnoreCase("")) {
                if ((arPozCom.get(i).getCod() != null && !arPozCom.get(i).getCod().equalsIgnoreCase("")) && (arPozCom.get(i).getDenumire() != null && !arPozCom.get(i).getDenumire().equalsIgnoreCase(""))) {
                    if ((arPozCom.get(i).getCod_gest() != null && !arPozCom.get(i).getCod_gest().equalsIgnoreCase(""))) {
                        pozcom rUpdPozCom = arPozCom.get(i);

                        rUpdPozCom.setStare_prod(stare_prod);
                        String nr_intpoz = rUpdPozCom.getNr_intpoz();
                        if (nr_intpoz == null || nr_intpoz.isEmpty()) {
                            rUpdPozCom.setNr_intpoz(myBiblio.da_urmat(this));
                        }
                        if (arPozCom.get(i).getCod().equalsIgnoreCase("DISCN") || arPozCom.get(i).getCod().equalsIgnoreCase("ADAON"))
                            rUpdPozCom.setStare_prod("C");
                        arPozCom.set(i, rUpdPozCom);

                        try {

                            BigDecimal mySuma = arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP);
                            String mysuma = mySuma.toString();

                            int poz = i + 1;

                            myQuerryPrincipal = myQuerryPrincipal + "INSERT INTO gest_esalon " +
                                    " (nr_intern," +
                                    " cod," +
                                    " cod_gest," +
                                    " cantitate," +
                                    " suma, " +
                                    " pu_vanzare," +
                                    " nr_intpoz," +
                                    " stare_prod," +
                                    " obspoz," +
                                    " poz," +
                                    " k_tva_poz," +
                                    " nri_comand" +
                                    ")" +
                                    "  VALUES (" +
                                    "'" + sqlText(nr_intern) + "', " +
                                    "'" + sqlText(arPozCom.get(i).getCod()) + "', " +
                                    "'" + sqlText(arPozCom.get(i).getCod_gest()) + "', " +
                                    "" + arPozCom.get(i).getCantitate() + ", " +
                                    "" + mysuma + ", " +
                                    "" + arPozCom.get(i).getPu_vanzare() + ", " +
                                    "'" + sqlText(arPozCom.get(i).getNr_intpoz()) + "', " +
                                    "'" + sqlText(arPozCom.get(i).getStare_prod()) + "', " +
                                    "'PREPARARE:" + arPozCom.get(i).getPreparare().trim().replace("'", "''") + "', " +
                                    "  " + poz + ",  " +
                                    arPozCom.get(i).getK_tva() + ", " +
                                    " '" + sqlText(arPozCom.get(i).getNri_comand()) + "' " +
                                    ");" + " ";
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.v("Error connection", e.getMessage() + "");
                        }
                    }
                }

                if (arPozCom.get(i).isRetetaVar()) {
                    for (int j = 0; j < arPozCom.get(i).produseRetetaList.size(); j++) {
                        myQuerryRetetaVar = myQuerryRetetaVar + " INSERT INTO gest_retet_v " +
                                "(cod_gest, " +
                                " nr_intern, " +
                                " nr_intpoz, " +
                                " cantitate, " +
                                " pu, " +
                                " nr_intret, " +
                                " cod_ing, " +
                                " id_etapa) " +
                                "VALUES" +
                                "( " +
                                " '" + sqlText(arPozCom.get(i).produseRetetaList.get(j).getCod_gest()) + "', " +
                                " '" + sqlText(nr_intern) + "', " +
                                " '" + sqlText(arPozCom.get(i).getNr_intpoz()) + "', " +
                                " " + arPozCom.get(i).produseRetetaList.get(j).getCantitate() + ", " +
                                " " + arPozCom.get(i).produseRetetaList.get(j).getPu_vanzare() + ", " +
                                " '" + sqlText(myBiblio.da_urmat(this)) + "', " +
                                " '" + sqlText(arPozCom.get(i).produseRetetaList.get(j).getCod()) + "', " +
                                " '" + sqlText(arPozCom.get(i).produseRetetaList.get(j).getIdEtapa()) + "'" +
                                "); ";
                    }
                }
            }
            if (mystare.trim().equalsIgnoreCase("A")) {

                if (stare_prod.equalsIgnoreCase("P")) {

                    if ((arPozCom.get(i).getCod() != null && !arPozCom.get(i).getCod().equalsIgnoreCase("")) && (arPozCom.get(i).getDenumire() != null && !arPozCom.get(i).getDenumire().equalsIgnoreCase(""))) {
                        if ((arPozCom.get(i).getCod_gest() != null && !arPozCom.get(i).getCod_gest().equalsIgnoreCase(""))) {
                            pozcom rUpdPozCom = arPozCom.get(i);

                            rUpdPozCom.setStare_prod(stare_prod);
                            if (arPozCom.get(i).getCod().equalsIgnoreCase("DISCN") || arPozCom.get(i).getCod().equalsIgnoreCase("ADAON"))
                                rUpdPozCom.setStare_prod("C");
                            arPozCom.set(i, rUpdPozCom);

                            try {
                                myQuerryStare = myQuerryStare + "UPDATE gest_esalon " +
                                        " SET stare_prod =" +
                                        "  '" + sqlText(arPozCom.get(i).getStare_prod()) + "' " +
                                        " WHERE nr_intern = '" + sqlText(nr_intern) + "' " +
                                        " \t\tAND nr_intpoz = '" + sqlText(arPozCom.get(i).getNr_intpoz()) + "'; ";
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.v("Error connection", e.getMessage() + "");
                            }
                        }
                    }
                }
            }

            if (laPachet) {
                try {
                    myQuerryTva = myQuerryTva + " UPDATE gest_esalon " +
                            " SET k_tva_poz =  " +
                            arPozCom.get(i).getK_tva() +
                            " WHERE nr_intern = '" + sqlText(nr_intern) + "' " +
                            " \t\tAND nr_intpoz = '" + sqlText(arPozCom.get(i).getNr_intpoz()) + "' " +
                            " ";

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.v("Error connection", e.getMessage() + "");
                }
            }
        }

        String allQuerry = myQuerryPrincipal + myQuerryRetetaVar + myQuerryStare;

        if (myQuerryTva.length() > 10) {
            myQuerryTva = myQuerryTva + " UPDATE gest_comanda set la_pachet=1 WHERE nr_intern='" + sqlText(nr_intern) + "'";
            allQuerry = allQuerry + myQuerryTva;
        } else {
            allQuerry = allQuerry + myQuerryTva;
        }
        String result = myBiblio.daHTTP_SQL(allQuerry);

        if (result != null) {
            if (cuVerificareSumeDB) {
                if (!verificareSumeComandaCuBazaDeDate()) {
                    String mesajEroare = "Generarea notei de plat\u0103 a e\u0219uat!";
                    mesajEroare += "\nCauze posibile: ";
                    mesajEroare += "\n -> s-au realizat \u00eentre timp transferuri pe aceast\u0103 mas\u0103 ";
                    mesajEroare += "\n -> conexiunea la internet a fost \u00eentrerupt\u0103 ";
                    mesajEroare += "\n -> sumele \u0219i cantit\u0103\u021bile din comand\u0103 nu corespund ";
                    mesajEroare += "\n\n Sugestie: ie\u0219i\u021bi \u0219i reintra\u021bi pe masa curent\u0103. ";
                    MessageDisplayer.displayMessage(this, "Atentie!", mesajEroare, "Ok");
                    return false;
                }
            }
            return true;
        }
        return false;
    }


    private static String sqlText(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    private BigDecimal calculTotal() {

        BigDecimal myTotal = BigDecimal.ZERO;
        BigDecimal mySuma = BigDecimal.ZERO;

        if (arPozCom != null) {
            for (int i = 0; i < arPozCom.size(); i++) {

                if ((arPozCom.get(i).getCod() != null && !arPozCom.get(i).getCod().equalsIgnoreCase("")) && (arPozCom.get(i).getDenumire() != null && !arPozCom.get(i).getDenumire().equalsIgnoreCase(""))) {
                    if ((arPozCom.get(i).getCod_gest() != null && !arPozCom.get(i).getCod_gest().equalsIgnoreCase(""))) {
                        mySuma = arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP);
                        myTotal = myTotal.add(mySuma);
                    }

                }
            }
        }

        return myTotal;
    }

    private BigDecimal calculTotalptDiscount() {

        BigDecimal myTotal = BigDecimal.ZERO;
        BigDecimal mySuma = BigDecimal.ZERO;

        if (arPozCom != null) {
            for (int i = 0; i < arPozCom.size(); i++) {

                if (((arPozCom.get(i).getCod() != null && !arPozCom.get(i).getCod().equalsIgnoreCase("")) && (arPozCom.get(i).getDenumire() != null && !arPozCom.get(i).getDenumire().equalsIgnoreCase(""))) && (arPozCom.get(i).getCod_gest() != null && !arPozCom.get(i).getCod_gest().equalsIgnoreCase("")) && arPozCom.get(i).isfDiscount() == false) {
                    mySuma = arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP);
                    myTotal = myTotal.add(mySuma);
                }
            }
        }

        return myTotal;
    }


    private BigDecimal calculTotalNotaPartiala() {

        BigDecimal myTotal = BigDecimal.ZERO;
        BigDecimal mySuma = BigDecimal.ZERO;

        if (arPozCom != null) {
            for (int i = 0; i < arPozCom.size(); i++) {

                if ((arPozCom.get(i).getCod() != null && !arPozCom.get(i).getCod().equalsIgnoreCase("")) && (arPozCom.get(i).getDenumire() != null && !arPozCom.get(i).getDenumire().equalsIgnoreCase(""))) {
                    if ((arPozCom.get(i).getCod_gest() != null && !arPozCom.get(i).getCod_gest().equalsIgnoreCase(""))) {
                        mySuma = arPozCom.get(i).getCantitatePlatita().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP);
                        myTotal = myTotal.add(mySuma);
                    }

                }
            }
        }

        return myTotal;
    }


}
