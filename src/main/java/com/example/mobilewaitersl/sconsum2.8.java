package com.example.mobilewaitersl;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sconsum2 extends Activity {
    private ProgressDialog PDiag;

    private int pozSelectat=-1;
    private Biblio myBiblio;
    private DBManager dbManager;
    public static ArrayList<pozcom> arPozCom = new ArrayList<pozcom>();
    private String nrMasa, nr_intern;
    private Button cmdSterg, cmdPlus,cmdMinus;
    private String SELCLIENT="";
    private String ID_PLATA="";
    private void afis_ecran_discount(){
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Setati valoarea");
                LayoutInflater inflater = LayoutInflater.from(this);
                final View viewInflated = inflater.inflate(R.layout.discount, (ViewGroup) findViewById(android.R.id.content), false);
                /** Obiectele de pe form*/
                final TextView textViewValInit = (TextView)viewInflated.findViewById(R.id.textViewValoareInitiala);
                textViewValInit.setText(calculTotalptDiscount().toString());
                final EditText editTextProcentDiscount = (EditText)viewInflated.findViewById(R.id.editTextProcentDiscount);
                final EditText editTextValoareDiscount = (EditText)viewInflated.findViewById(R.id.editTextValoareDiscount);
                final TextView textViewValoareValDiscount = (TextView)viewInflated.findViewById(R.id.textViewValoare_Discount);
                /** Setam valori initiale*/
                editTextProcentDiscount.setText("0");
                editTextValoareDiscount.setText("0");
                textViewValoareValDiscount.setText(textViewValInit.getText());
                editTextProcentDiscount.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            String procDiscount;
                            if (editTextProcentDiscount.getText().toString().compareToIgnoreCase("")==0) procDiscount="0";
                            else procDiscount=editTextProcentDiscount.getText().toString();
                            String valDiscount;
                            if (editTextValoareDiscount.getText().toString().compareToIgnoreCase("")==0) valDiscount="0";
                            else valDiscount=editTextValoareDiscount.getText().toString();
                            Double val=Double.valueOf(procDiscount)*Double.valueOf(textViewValInit.getText().toString())/100;
                            editTextValoareDiscount.setText(BigDecimal.valueOf(val).setScale(2,BigDecimal.ROUND_HALF_UP).toString());
                            textViewValoareValDiscount.setText(BigDecimal.valueOf(Double.valueOf(textViewValInit.getText().toString())-Double.valueOf(valDiscount)).setScale(2,BigDecimal.ROUND_HALF_UP).toString());
                            }
                    }
                });
                editTextValoareDiscount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            String procDiscount;
                            if (editTextProcentDiscount.getText().toString().compareToIgnoreCase("") != 0) {
                                procDiscount=editTextProcentDiscount.getText().toString();
                            } else procDiscount = "0";
                            String valDiscount;
                            if (editTextValoareDiscount.getText().toString().compareToIgnoreCase("") == 0) {
                                valDiscount = "0";
                            } else
                                valDiscount = editTextValoareDiscount.getText().toString();
                            Double procent = Double.valueOf(valDiscount) * Double.valueOf(100) / Double.valueOf(textViewValInit.getText().toString());
                            editTextProcentDiscount.setText(BigDecimal.valueOf(procent).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                            textViewValoareValDiscount.setText(BigDecimal.valueOf(Double.valueOf(textViewValInit.getText().toString()) - Double.valueOf(valDiscount)).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                        }
                    }
                        });
                builder.setView(viewInflated);
                builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editTextValoareDiscount.getText().toString().compareToIgnoreCase("")!=0 || editTextProcentDiscount.getText().toString().compareToIgnoreCase("")!=0) {
                            if (editTextValoareDiscount.getText().toString().compareToIgnoreCase("0")==0 && editTextProcentDiscount.getText().toString().compareToIgnoreCase("0")!=0){
                                // Calculam valoarea pe procentul introdus
                                String procDiscount;
                                if (editTextProcentDiscount.getText().toString().compareToIgnoreCase("") == 0) procDiscount = "0";
                                else procDiscount = editTextProcentDiscount.getText().toString();
                                String valDiscount;
                                if (editTextValoareDiscount.getText().toString().compareToIgnoreCase("") == 0) valDiscount = "0";
                                else valDiscount = editTextValoareDiscount.getText().toString();
                                Double val = Double.valueOf(procDiscount) * Double.valueOf(textViewValInit.getText().toString()) / 100;
                                editTextValoareDiscount.setText(BigDecimal.valueOf(val).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                                textViewValoareValDiscount.setText(BigDecimal.valueOf(Double.valueOf(textViewValInit.getText().toString()) - Double.valueOf(valDiscount)).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                            }
                            if (editTextValoareDiscount.getText().toString().compareToIgnoreCase("0")!=0 && editTextProcentDiscount.getText().toString().compareToIgnoreCase("0")==0){
                                    if (editTextProcentDiscount.getText().toString().compareToIgnoreCase("")!=0) {
                                       String procDiscount=editTextProcentDiscount.getText().toString();
                                    }
                                String valDiscount;
                                if (editTextValoareDiscount.getText().toString().compareToIgnoreCase("") == 0) valDiscount = "0";
                                else
                                    valDiscount = editTextValoareDiscount.getText().toString();
                                Double procent = Double.valueOf(valDiscount) * Double.valueOf(100) / Double.valueOf(textViewValInit.getText().toString());
                                editTextProcentDiscount.setText(BigDecimal.valueOf(procent).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                                textViewValoareValDiscount.setText(BigDecimal.valueOf(Double.valueOf(textViewValInit.getText().toString()) - Double.valueOf(valDiscount)).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                                }
                                if (Double.parseDouble(editTextValoareDiscount.getText().toString())>0) {
                                    addDiscount(Double.parseDouble(editTextValoareDiscount.getText().toString()),Double.parseDouble(editTextProcentDiscount.getText().toString()));
                                }
                                dialog.dismiss();
                            }
                        }
                });
                builder.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        dbManager.delete(1L);
                    }
                });
                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    private void addDiscount(double valoare, double procent) {

        PDiag = ProgressDialog.show(this, "Asteptati", "Inroducere discount ...", true);
        String local_cod_gest = "", local_den_gest = "";
        ArrayList<Double> sumaList = new ArrayList<Double>();
        ArrayList<Integer> k_tvaList = new ArrayList<Integer>();
        ArrayList<String> cod_gestList = new ArrayList<String>();
        Cursor cursor=dbManager.fetch1();
        while (!cursor.isAfterLast()){
            sumaList.add(BigDecimal.valueOf(cursor.getDouble(0)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
            k_tvaList.add(cursor.getInt(1));
            cod_gestList.add(cursor.getString(2).trim());
            cursor.moveToNext();
        }
        cursor.close();
        if (sumaList.size()>0) {
            for (int i = 0; i < sumaList.size(); i++) {
                /** Detectam codul de discount in baza k_tva*/
                Integer local_ktva = k_tvaList.get(i);
                String local_cod;
                switch (local_ktva) {
                    case 0:
                        local_cod = "DISC8";
                        break;
                    case 5:
                        local_cod = "DISC7";
                        break;
                    case 9:
                        local_cod = "DISC6";
                        break;
                    case 19:
                        local_cod = "DISC5";
                        break;
                    default:
                        local_cod = "DISC5";
                }
                // Preluam codul de gestiune pentru discount in baza k_tva
                String myquerry = "SELECT cod_gest from gest_nomencla where cod='" + local_cod + "';";
                    String s = myBiblio.daHTTP_SQL(myquerry);
                    JSONObject jobj;
                    JSONArray jsonArray;
                    JSONObject jsonObject;
                if (s != null) {
                    try {
                        jobj = new JSONObject(s);
                        jsonArray = jobj.getJSONArray("recordset");
                        jsonObject = jsonArray.getJSONObject(0);
                        local_cod_gest = jsonObject.getString("cod_gest").trim();
                        if (local_cod_gest.equalsIgnoreCase("")) local_cod_gest = cod_gestList.get(i);
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Preluam denumirea gestiunii pe baza codului gestiunii
                String myQuerryDenGest = "SELECT den_gest from gest_gestiuni WHERE cod_gest='" + local_cod_gest + "';";
                String sDenGest = myBiblio.daHTTP_SQL(myQuerryDenGest);
                JSONObject jobjTVA;
                JSONArray jsonArrayTVA;
                JSONObject jsonObjectTVA;
                if (sDenGest != null) {
                    try {
                        jobjTVA = new JSONObject(sDenGest);
                        jsonArrayTVA = jobjTVA.getJSONArray("recordset");
                        jsonObjectTVA = jsonArrayTVA.getJSONObject(0);
                        local_den_gest = jsonObjectTVA.getString("den_gest").trim();
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Introducem discountul in comanda
                Double val_discount = sumaList.get(i) * procent / 100;

                if (val_discount != 0) {
                    pozcom discPoz = new pozcom();
                    discPoz.setCod(local_cod);
                    discPoz.setPoz(BigDecimal.valueOf( arPozCom.size() + 1));
                    discPoz.setDenumire(myBiblio.dacSQL("gest_nomencla", "denumire", "COD='" + local_cod + "'"));
                    discPoz.setCantitate(BigDecimal.ZERO.subtract(BigDecimal.ONE).setScale(2, BigDecimal.ROUND_HALF_UP));
                    discPoz.setCod_gest(local_cod_gest);
                    discPoz.setPu(BigDecimal.valueOf(val_discount).setScale(2, BigDecimal.ROUND_HALF_UP));
                    discPoz.setPu_vanzare(BigDecimal.valueOf(val_discount).setScale(2, BigDecimal.ROUND_HALF_UP));
                    discPoz.setDen_gest(local_den_gest);
                    discPoz.setStare_prod("");
                    discPoz.setK_tva(local_ktva);
                                arPozCom.add(discPoz);
                        }
                        afis_lista();
                        calculTotal();
                        PDiag.dismiss();
            }
        }
        }
        private void transfer_partial() {
        Intent intentPlataPartiala;
        intentPlataPartiala = new Intent(this,PlataPartiala.class);
        Biblio.copyArPozCom=arPozCom;
        intentPlataPartiala.putExtra("mod",2);
        startActivityForResult(intentPlataPartiala, 3);
    }
    private void stornare(){
        if (arPozCom.get(pozSelectat).getCod().substring(0,4).compareToIgnoreCase("DISC")==0 ) {// Pozitia este discount: o stergem din baza de date a serverului
            deleteDiscountFromDB();
        } else{
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Cantitate stornare");

                LayoutInflater inflater = LayoutInflater.from(this);
                final View viewInflated = inflater.inflate(R.layout.stornare, (ViewGroup) findViewById(android.R.id.content), false);

                final EditText editTextCantitate = (EditText) viewInflated.findViewById(R.id.editTextCantitate);
                Button cmdPlus = (Button) viewInflated.findViewById(R.id.buttonPlus);
                cmdPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vw) {
                        double cant = Double.parseDouble(editTextCantitate.getText().toString());
                        if (cant < 0 ) {
                            cant++;
                        }
                        editTextCantitate.setText(BigDecimal.valueOf(cant).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                    }
                });
                Button cmdMinus = (Button) viewInflated.findViewById(R.id.buttonMinus);
                cmdMinus.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                                double cant = Double.parseDouble(editTextCantitate.getText().toString());
                                if (BigDecimal.valueOf(cant).compareTo(BigDecimal.ZERO.subtract(arPozCom.get(pozSelectat).getCantitate())) > 0 ) {
                                    cant--;
                                }
                                editTextCantitate.setText(BigDecimal.valueOf(cant).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                            }
                });

                builder.setView(viewInflated);
                builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (BigDecimal.valueOf(Double.parseDouble(editTextCantitate.getText().toString())).compareTo(BigDecimal.ZERO.subtract(arPozCom.get(pozSelectat).getCantitate())) >= 0) {
                            if (Double.parseDouble(editTextCantitate.getText().toString()) < 0) {

                                                pozcom myStorn = arPozCom.get(pozSelectat);
                                                pozcom myCopy = new pozcom();
                                                myCopy.setStare_prod("");
                                                myCopy.setCantitate(BigDecimal.valueOf(Double.parseDouble(editTextCantitate.getText().toString())));
                                                myCopy.setPu_vanzare(myStorn.getPu_vanzare());
                                                myCopy.setPu(myStorn.getPu());
                                                myCopy.setCod_gest(myStorn.getCod_gest());
                                                myCopy.setCod(myStorn.getCod());
                                                myCopy.setDenumire(myStorn.getDenumire());
                                                myCopy.setK_tva(myStorn.getK_tva());
                                                // Preluare produse componente in caz ca retetar pe bonet
                                                myCopy.setProduseRetetaList(myStorn.produseRetetaList);
                                                myCopy.setRetetaVar(myStorn.isRetetaVar());
                                                myCopy.setE_fix(myStorn.isE_fix());

                                                myCopy.setNr_intpoz(myBiblio.da_urmat(sconsum2.this));
                                                myCopy.setNri_comand("");
                                                // daca avem de-a face cu retetar pe bonet
                                                if (myCopy.isRetetaVar()){
                                                        String myQuerry = "SELECT r.cod_gest,  r.nr_intern,  r.cantitate,  r.pu,  r.cod_ing,  r.e_fix,  r.id_etapa  FROM gest_retet_v r WHERE r.nr_intern = '" + nr_intern + "' AND r.nr_intpoz ='" + arPozCom.get(pozSelectat).getNr_intpoz() + "' ";
                                                        String result = myBiblio.daHTTP_SQL(myQuerry);
                                                        if (result == null) {
                                                            // s-a produs o eroare
                                                            mesaj("");
                                                            return;
                                                        } else {
                                                            JSONObject jobj;
                                                            JSONArray jsonArray;
                                                            try {
                                                                jobj = new JSONObject(result);
                                                                jsonArray = jobj.getJSONArray("recordset");
                                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                                    JSONObject jsonObject;
                                                                    jsonObject = jsonArray.getJSONObject(i);
                                                                    pozcom prodRet = new pozcom();
                                                                    prodRet.setCantitate(BigDecimal.valueOf(jsonObject.getDouble("cantitate")));
                                                                    prodRet.setPu_vanzare(BigDecimal.valueOf(jsonObject.getDouble("pu")));
                                                                    prodRet.setCod_gest(jsonObject.getString("cod_gest").trim());
                                                                    prodRet.setCod(jsonObject.getString("cod_ing").trim());
                                                                    prodRet.setIdEtapa(jsonObject.getString("id_etapa").trim());
                                                                    prodRet.setE_fix(jsonObject.getBoolean("e_fix"));
                                                                    myCopy.produseRetetaList.add(prodRet);
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                myBiblio.scrieJurnal("Stergere pozitie nebonata(stornare): " + arPozCom.get(pozSelectat).getDenumire().trim() + ", Cantitatea: " + myCopy.getCantitate() + ", Masa " + nrMasa + " , " + Biblio.getOapplic_username());
                                                arPozCom.add(myCopy);
                                                stornare_ambalaje(myStorn.getNr_intpoz(), myCopy);
                                            afis_lista();
                                            setTitle("Total: " + calculTotal().toString() + " lei" + " (masa: " + nrMasa.trim() + " - " + Biblio.getOapplic_username().trim() + ")");
                                        }
                                    }
                        cmdSterg.setVisibility(View.GONE);
                        dialog.dismiss();
                            }
                        });
                builder.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        cmdSterg.setVisibility(View.GONE);
                    }
                });
                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private void stornare_ambalaje(String nr_intpoz, pozcom produsStornat) {

        int dim_arPozCom = arPozCom.size();
        for (int i = 0; i < dim_arPozCom; i++) {
            pozcom produs = arPozCom.get(i);
            if (nr_intpoz.equals(produs.getNri_comand())) {
                pozcom myCopyAmb = new pozcom();
                myCopyAmb.setStare_prod("");
                myCopyAmb.setCantitate(produsStornat.getCantitate());
                myCopyAmb.setPu_vanzare(produs.getPu_vanzare());
                myCopyAmb.setPu(produs.getPu());
                myCopyAmb.setCod_gest(produs.getCod_gest());
                myCopyAmb.setCod(produs.getCod());
                myCopyAmb.setDenumire(produs.getDenumire());
                myCopyAmb.setK_tva(produs.getK_tva());
                // Preluare produse componente in caz ca retetar pe bonet
                myCopyAmb.setProduseRetetaList(produs.produseRetetaList);
                myCopyAmb.setRetetaVar(produs.isRetetaVar());
                myCopyAmb.setE_fix(produs.isE_fix());

                myCopyAmb.setNr_intpoz(myBiblio.da_urmat(this));
                // Adaugam asocierea pentru ambalajele asociate
                myCopyAmb.setNri_comand(produsStornat.getNr_intpoz());
                arPozCom.add(myCopyAmb);
            }
        }
    }

        private void plata_partiala(){
        Intent intentPlataPartiala;
        intentPlataPartiala = new Intent(this,PlataPartiala.class);
        Biblio.copyArPozCom=arPozCom;
        intentPlataPartiala.putExtra("mod",1);
            startActivityForResult(intentPlataPartiala, 2);
        }
    private void plata_partialaFin() {
        // Verificare daca exista pozitii achitate, in caz negativ nu se trece la stadiul urmator
        boolean amPozitiiAchitate = false;
        for (int i = 0; i < Biblio.copyArPozCom.size(); i++) {
            if (Biblio.copyArPozCom.get(i).getCantitatePlatita().compareTo(BigDecimal.ZERO) > 0) {
                amPozitiiAchitate = true;
                break;
            }
        }
        if (amPozitiiAchitate) {
            Intent intent;
            intent = new Intent(this, TipPlata_fNFC.class);
            // Totalul notei partiale
            intent.putExtra("total", calculTotalNotaPartiala().toString());
            intent.putExtra("selclient", SELCLIENT);
            intent.putExtra("idplata", ID_PLATA);
            intent.putExtra("mod", 2);
            startActivityForResult(intent, 5);
        }
    }

    private void deleteDiscountFromDB(){
        PDiag = ProgressDialog.show(this, "Asteptati", "Stergere discount...", true);
        String myQuerry="DELETE from gest_esalon WHERE cod='"+arPozCom.get(pozSelectat).getCod()+"' AND nr_intpoz="+"'"+arPozCom.get(pozSelectat).getNr_intpoz()+"'";
        String s = myBiblio.daHTTP_SQL(myQuerry);
        if (s != null) {
            PDiag.dismiss();
        myBiblio.scrieJurnal("Stergere pozitie nebonata(stornare): " + arPozCom.get(pozSelectat).getDenumire().trim() + ", Cantitatea: -1, Masa " + nrMasa + " , " + Biblio.getOapplic_username());
        arPozCom.remove(pozSelectat);
            myBiblio.calcSumaComanda(nr_intern);
        afis_lista();}
        else{PDiag.dismiss();
            Toast.makeText(this, "Eroare la stergerea discountului! \n Reincecati! ", Toast.LENGTH_SHORT).show();}
    }
    private void pune5Tva() {
        for (int i = 0; i < arPozCom.size(); i++) {
            if (arPozCom.get(i).getK_tva() == 9)
                arPozCom.get(i).setK_tva(5);
        }
    }
    private void pune9Tva() {
        for (int i = 0; i < arPozCom.size(); i++) {
            if (arPozCom.get(i).getK_tva() == 5)
                arPozCom.get(i).setK_tva(9);
        }
    }
}
