package com.example.mobilewaitersl;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.example.mobilewaitersl.utils.MessageDisplayer;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class sconsum2 extends Activity {

    private EditText txtCaut, txtCantitate;
    private Button cmdCaut, cmdAltele;
    private Biblio myBiblio;

    private Button cmd1;
    private Button cmd2;
    private Button cmd3;
    private Button cmd4;
    private Button cmd5;
    private Button cmd6;

    private BigDecimal sCantitate = BigDecimal.ZERO;

    private String nr_intern;
    private int tipMasaCodific;
    private HappyHour happyHour;

    static public ArrayList<pozcom> arPozCom = new ArrayList<>();
    private boolean e_grupa = true;
    private String cod_produs_grupa = "";
    private LinearLayout top_caut_bar;
    private LinearLayout layAdaug;
    private GridView grdNome;
    private ArrayAdapter<String> listAdapter;
    private pozcom rNewPozCom = new pozcom();
    private ProgressDialog progress;
    private boolean amReduceri = false;

    private ArrayList<String> myNomeList = new ArrayList<>();
    private ArrayList<String> myNomeDen = new ArrayList<>();
    private ArrayList<String> myNomeCod = new ArrayList<>();
    private ArrayList<String> myNomeUm = new ArrayList<>();
    private ArrayList<Integer> myNomeKtva = new ArrayList<>();
    private ArrayList<Byte> myNome_reteta_var = new ArrayList<>();
    private ArrayList<BigDecimal> myPu = new ArrayList<>();
    private ArrayList<String> myTipNome = new ArrayList<>();
    private ArrayList<BigDecimal> myPu_vanzare = new ArrayList<>();
    private ArrayList<Integer> myNomeCuloare = new ArrayList<>();
    private ArrayList<Byte> myNomeCanta = new ArrayList<>();
    private ArrayList<Byte> myNomeNefract = new ArrayList<>();
    private ArrayList<Integer> myNomeTipReturo = new ArrayList<>();
    private ArrayList<Integer> myNomeNrReturo = new ArrayList<>();

    private boolean get_produse(String cod_grupa, String den_caut) {
        String cod = "";
        String denumire = "";
        String um = "";
        BigDecimal pu_refer = BigDecimal.ZERO;
        BigDecimal pret_van = BigDecimal.ZERO;
        String tip = "";
        Integer culoare = 0;
        Boolean cantaribil = false;
        Boolean nefract = false;
        Integer k_tva = 0;
        Integer tip_returo = 0, nr_returo = 0;
        Boolean rez = true;

        e_grupa = false;
        String mycodgr;
        myNomeList.clear();
        myNomeDen.clear();
        myNomeCod.clear();
        myNomeUm.clear();
        myNomeKtva.clear();
        myPu.clear();
        myTipNome.clear();
        myPu_vanzare.clear();
        myNomeCuloare.clear();
        myNomeCanta.clear();
        myNomeNefract.clear();
        myNome_reteta_var.clear();
        myNomeTipReturo.clear();
        myNomeNrReturo.clear();

        String cdden = "";
        double proc_pr;
        if (den_caut == "") {
            cdden = " (n.cod_grupa = " + Biblio.sqlval(cod_grupa) + "  OR n.cod_grupa2 = " + Biblio.sqlval(cod_grupa)+
                          "  OR n.cod IN (SELECT gpr.cod " +
                                        " FROM gest_grupe_pr gpr" +
                                        " WHERE gpr.cod_grupa = " + Biblio.sqlval(cod_grupa) + ")) ";
        } else {
            den_caut = den_caut.trim();
            cdden = "UPPER(LTRIM(RTRIM(n.denumire))) like '%" + den_caut.toUpperCase().replace("'", "''") + "%'";
            mycodgr = "," + cod_produs_grupa.trim() + ",";
            cdden += " AND '" + mycodgr.toUpperCase().replace("'", "''") + "' LIKE '%,' + UPPER(RTRIM(ltrim(g.cod_produs))) + ',%' ";
        }

        try {
            String myCmdSQL;

            switch(tipMasaCodific) {
                default:
                    myCmdSQL = " SELECT n.cod, n.denumire, n.cod_produs, n.um" +
                                    ", ROUND(n.pret_van,2) as pret_van" +
                                    ", ROUND(n.pret_van,2) AS pu_refer" +
                                    ", n.tip, n.cod_grupa, g.cod_produs as codp_grupa, n.culoare" +
                                    ", n.cantaribil, n.k_tva, n.nefract, n.poz_afis, n.reteta_var , n.tip_returo, n.nr_returo " +
                                "   FROM gest_nomencla n, gest_nomencla g " +
                                "  WHERE n.inactiv = 0 " +
                                "  AND n.cod_grupa = g.cod " +
                                "  AND (" + cdden + ") " +
                                "  AND (n.pret_van <> 0 OR n.tip != '') " +
                                "  AND n.tip != 'G' " +
                                "  UNION ALL " +
                                " SELECT n.cod, n.denumire, n.cod_produs, n.um" +
                                ", ROUND(n.pret_van2,2) as pret_van" +
                                ", ROUND(n.pret_van,2) AS pu_refer" +
                                ", n.tip, n.cod_grupa, g.cod_produs as codp_grupa, n.culoare" +
                                ", n.cantaribil, n.k_tva, n.nefract, n.poz_afis, n.reteta_var , n.tip_returo, n.nr_returo " +
                                "   FROM gest_nomencla n, gest_nomencla g " +
                                "  WHERE n.inactiv=0 " +
                                "  AND n.cod_grupa = g.cod " +
                                "  AND (" + cdden + ") " +
                                "  AND n.pret_van2 <> 0 " +
                                "  AND n.pret_van <> 0 " +
                                "  AND n.tip != 'G' " +
                                "  ORDER BY poz_afis, denumire ";
                    break;
                case 5:
                    String cnf_proc_pr = myBiblio.daconfig("PROCENT ADAOS PROTOCOL");
                    if (cnf_proc_pr.length() == 0) {
                        proc_pr = 1.01;
                    } else {
                        proc_pr = (Double.parseDouble(cnf_proc_pr) / 100) + 1;
                    }

                    myCmdSQL = " SELECT n.cod, n.denumire, n.cod_produs, n.um" +
                                    ", ROUND(ROUND(n.pu_furniz * "+ String.valueOf(proc_pr) + ", 2) * (1+n.k_tva/100), 2) as " +
                                    " pret_van" +
                                    ", ROUND(n.pret_van,2) AS pu_refer" +
                                    ", n.tip, n.cod_grupa, g.cod_produs as codp_grupa" +
                                    ", n.culoare, n.nefract, n.cantaribil, n.k_tva, n.reteta_var, n.tip_returo, n.nr_returo " +
                                "   FROM gest_nomencla n, gest_nomencla g " +
                                "  WHERE n.inactiv = 0 " +
                                "  AND n.cod_grupa = g.cod " +
                                "  AND (" + cdden + ") " +
                                "  AND (n.pu_furniz <> 0 OR n.tip != '') " +
                                "  AND (n.pret_van <> 0 OR n.tip != '') " +
                                "  AND n.tip != 'G' " +
                                "  ORDER BY n.poz_afis, n.denumire " +
                                "  ";
                    break;
                case 4:
                    cnf_proc_pr = myBiblio.daconfig("PROCENT ADAOS PROTOCOL");
                    if (cnf_proc_pr.length() == 0) {
                        proc_pr = 1.01;
                    } else {
                        proc_pr = (Double.parseDouble(cnf_proc_pr) / 100) + 1;
                    }

                    myCmdSQL = " SELECT n.cod, n.denumire, n.cod_produs, n.um" +
                            ", CASE " +
                            " WHEN n.pu_furniz <> 0 " +
                            " THEN " +
                                " ROUND(ROUND(n.pu_furniz * "+ String.valueOf(proc_pr) + ", 2) * (1+n.k_tva/100), 2) " +
                            " ELSE n.pret_van " +
                            " END as " +
                            " pret_van" +
                            ", ROUND(n.pret_van,2) AS pu_refer" +
                            ", n.tip, n.cod_grupa, g.cod_produs as codp_grupa" +
                            ", n.cantaribil, n.k_tva, n.nefract, n.culoare, n.reteta_var, 0 as tip_returo, 0 as nr_returo " +
                            "   FROM gest_nomencla n, gest_nomencla g " +
                            "  WHERE n.inactiv = 0 " +
                            "  AND n.cod_grupa = g.cod " +
                            "  AND (" + cdden + ") " +
                            "  AND (n.pu_furniz <> 0 OR n.pret_van <> 0 OR n.tip != '') " +
                            "  AND (n.pret_van <> 0 OR n.tip != '') " +
                            "  AND n.tip != 'G' " +
                            "  ORDER BY n.poz_afis, n.denumire " +
                            "  ";
                    break;
                case 2:
                    String myColref = myBiblio.daconfig("COLOANA PRET REFERINTA REDUCERE1");
                    if (myColref.length() == 0) {
                        myColref = "pret_van";
                    }
                    myCmdSQL = " SELECT n.cod, n.denumire, n.cod_produs, n.um" +
                            ", ROUND(n.pret_van2,2) as pret_van" +
                            ", ROUND(n."+myColref+",2) AS pu_refer" +
                            ", n.tip, n.cod_grupa, g.cod_produs as codp_grupa, n.culoare" +
                            ", n.nefract, n.cantaribil, n.k_tva, n.reteta_var, n.tip_returo, n.nr_returo " +
                            "   FROM gest_nomencla n, gest_nomencla g " +
                            "  WHERE n.inactiv = 0 " +
                            "  AND n.cod_grupa = g.cod " +
                            "  AND (" + cdden + ") " +
                            "  AND (n.pret_van2 <> 0 OR n.tip != '') " +
                            "  AND (n."+myColref+" <> 0 OR n.tip != '') " +
                            "  AND n.tip != 'G' " +
                            "  ORDER BY n.poz_afis, n.denumire ";
                    break;
                case 3:
                    myColref = myBiblio.daconfig("COLOANA PRET REFERINTA REDUCERE2");
                    if (myColref.length() == 0) {
                        myColref = "pret_van";
                    }

                    myCmdSQL = " SELECT n.cod, n.denumire, n.cod_produs, n.um" +
                            ", ROUND(n.pret_van3,2) as pret_van" +
                            ", ROUND(n."+myColref+",2) AS pu_refer" +
                            ", n.tip, n.cod_grupa, g.cod_produs as codp_grupa, n.culoare" +
                            ", n.nefract, n.cantaribil, n.k_tva, n.reteta_var, n.tip_returo, n.nr_returo " +
                            "   FROM gest_nomencla n, gest_nomencla g " +
                            "  WHERE n.inactiv = 0 " +
                            "  AND n.cod_grupa = g.cod " +
                            "  AND (" + cdden + ") " +
                            "  AND (n.pret_van3 <> 0 OR n.tip != '') " +
                            "  AND (n."+myColref+" <> 0 OR n.tip != '') " +
                            "  AND n.tip != 'G' " +
                            "  ORDER BY n.poz_afis, n.denumire ";
                    break;
                case 1:
                    myCmdSQL = " SELECT n.cod, n.denumire, n.cod_produs, n.um" +
                            ", ROUND(n.pret_van,2) as pret_van" +
                            ", ROUND(n.pret_van,2) AS pu_refer" +
                            ", n.tip, n.cod_grupa, g.cod_produs as codp_grupa, n.culoare" +
                            ", n.nefract, n.cantaribil, n.k_tva, n.reteta_var, n.tip_returo, n.nr_returo " +
                            "   FROM gest_nomencla n, gest_nomencla g " +
                            "  WHERE n.inactiv = 0 " +
                            "  AND n.cod_grupa = g.cod " +
                            "  AND (" + cdden + ") " +
                            "  AND (n.pret_van <> 0 OR n.tip != '') " +
                            "  AND n.tip != 'G' " +
                            "  ORDER BY n.poz_afis, n.denumire ";
                    break;
            }

            String result = myBiblio.daHTTP_SQL(myCmdSQL);
            if(result == null) {
                mesaj("");
                rez = false;
            } else {
                JSONObject myData = new JSONObject(result);
                JSONArray jArray = myData.getJSONArray("recordset");

                for (int a = 0; a < jArray.length(); a++) {
                    JSONObject jData = jArray.getJSONObject(a);
                    cod = jData.getString("cod");
                    denumire = (jData.getString("denumire")).trim();

                    um = (jData.getString("um")).trim();
                    pret_van = BigDecimal.valueOf(Double.parseDouble(jData.getString("pret_van"))).setScale(2, BigDecimal.ROUND_HALF_UP);
                    pu_refer = BigDecimal.valueOf(Double.parseDouble(jData.getString("pu_refer"))).setScale(2, BigDecimal.ROUND_HALF_UP);
                    k_tva = jData.getInt("k_tva");
                    tip = (jData.getString("tip")).trim();

                    myNomeList.add(denumire + "\n\n" + pret_van.toString() + " lei");

                    if (amReduceri) {
                        if (pret_van.compareTo(pu_refer) == 0) {
                            pret_van = happyHour.da_pret_redus(cod, pret_van, tip,
                                        (jData.getString("cod_grupa")).trim(), (jData.getString("codp_grupa")).trim());
                        }
                    }

                    myNomeDen.add(denumire);
                    myTipNome.add(tip);
                    myNomeCod.add(cod);
                    myNomeUm.add(um);
                    cantaribil = jData.getBoolean("cantaribil");
                    nefract = jData.getBoolean("nefract");
                    myNomeKtva.add(k_tva);
                    myPu.add(pret_van);
                    myPu_vanzare.add(pu_refer);

                    culoare = Integer.parseInt(jData.getString("culoare"));
                    myNomeCuloare.add(culoare);
                    myNomeCanta.add((byte) (cantaribil ? 1 : 0));
                    myNomeNefract.add((byte) (nefract ? 1 : 0));
                    myNome_reteta_var.add((byte) (jData.getBoolean("reteta_var") ? 1 : 0));

                    tip_returo = Integer.parseInt(jData.getString("tip_returo"));
                    nr_returo = Integer.parseInt(jData.getString("nr_returo"));
                    if (tip_returo < 1) {
                        tip_returo = 1;
                    }
                    if (tip_returo < 1) {
                        nr_returo = 0;
                    } else if (nr_returo < 1) {
                        nr_returo = 1;
                    }
                    myNomeTipReturo.add(tip_returo);
                    myNomeNrReturo.add(nr_returo);
                }

            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            Log.v("Error connection", "" + e.getMessage());
            return rez;
        }

        try {
            listAdapter = new ArrayAdapter<>(this,
                    R.layout.simplerow, myNomeList);

            grdNome.setAdapter(new gridAdapter_produs(this,
                    myNomeDen,
                    myPu,
                    myPu_vanzare,
                    myNomeCuloare)
            );
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            Log.v("Error connection", "" + e.getMessage());
        }

        return rez;
    }

    private void set_cmd_color(int nrSectie) {
        cmd1.setTextColor(Color.WHITE);
        cmd2.setTextColor(Color.WHITE);
        cmd3.setTextColor(Color.WHITE);
        cmd4.setTextColor(Color.WHITE);
        cmd5.setTextColor(Color.WHITE);
        cmd6.setTextColor(Color.WHITE);
        cmdCaut.setTextColor(Color.WHITE);

        top_caut_bar.setVisibility(View.GONE);
        if (nrSectie == 1) {
            cmd1.setTextColor(Color.RED);
        } else if (nrSectie == 2) {
            cmd2.setTextColor(Color.RED);
        } else if (nrSectie == 3) {
            cmd3.setTextColor(Color.RED);
        } else if (nrSectie == 4) {
            cmd4.setTextColor(Color.RED);
        } else if (nrSectie == 5) {
            cmd5.setTextColor(Color.RED);
        } else if (nrSectie == 6) {
            cmd6.setTextColor(Color.RED);
        } else if (nrSectie == 99) {
            if (txtCaut.getText().toString().isEmpty()) {
                top_caut_bar.setVisibility(View.VISIBLE);
                txtCaut.requestFocus();
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(txtCaut, InputMethodManager.SHOW_IMPLICIT);
            } else {
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtCaut.getWindowToken(), 0);
                top_caut_bar.setVisibility(View.GONE);
            }

            if (myBiblio.daconfig("BUTON CAUTARE").equalsIgnoreCase("ON")) {
                cmdCaut.setTextColor(Color.RED);
            } else {
                cmdAltele.setTextColor(Color.RED);
            }
        }

        layAdaug.setVisibility(View.VISIBLE);
        reset_vars();
    }

    private void reset_vars() {
        sCantitate = BigDecimal.ONE;

        txtCantitate.setText(String.valueOf(sCantitate));

        rNewPozCom.setCantitate(sCantitate);
        rNewPozCom.setDenumire("");
        rNewPozCom.setCod("");
        rNewPozCom.setPreparare("");
        rNewPozCom.setNri_comand("");
        rNewPozCom.setNr_intpoz("");
    }

    private void veri_exist_poz() {
      int nrPozitii = 0;
      boolean succes = false;
      // retried only when the request throws
      for(int i=0;i<=2;i++) {
          try {
              String querry = " SELECT count(nr_intpoz) as nrpoze " +
                                "FROM gest_esalon " +
                               " WHERE nr_intern = '" + nr_intern.replace("'", "''") + "'";
              String result = myBiblio.daHTTP_SQL(querry);
              if (result == null) {
                  mesaj("");
                  return;
              } else {
                  JSONObject myData = new JSONObject(result);
                  JSONArray jArray = myData.getJSONArray("recordset");

                  for (int a = 0; a < jArray.length(); a++) {
                      JSONObject jData = jArray.getJSONObject(a);

                      nrPozitii = Integer.parseInt((jData.getString("nrpoze")).trim());
                      succes = true;
                  }
              }
          } catch (Exception e) {
              Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
              e.printStackTrace();
              Log.v("Error connection", "" + e.getMessage());
              continue;
          }
          break;
      }
      if(!succes) {
          mesaj("Nu s-a reusit preluarea numarului de pozitii!");
          return;
      }

        if(nrPozitii == 0) {
            try {
                String querry = " DELETE FROM gest_comanda " +
                                 " WHERE nr_intern = '" + nr_intern.replace("'", "''") + "'";
                String result = myBiblio.daHTTP_SQL(querry);
                if(result == null) {
                    mesaj("");
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                Log.v("Error connection", "" + e.getMessage());
            }
        }
    }

    private void mesaj(String myMesaj) {
        if (myMesaj.compareToIgnoreCase("") == 0) {
            Toast.makeText(this, "Nu exista conexiune cu server-ul!", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, myMesaj, Toast.LENGTH_LONG).show();
        }
    }

    private void list_bon(boolean eProforma) {
        if(!comandaAreNumarIntern(nr_intern)){
            progress.dismiss();
            String mesaj = "Nu se poate realiza salvarea comenzii!\n\n" +
                    "Cauză posibilă:\n" +
                    "Masa a fost deschisă simultan pe două dispozitive";
            String sugestie = "Refaceți comanda!";

            MessageDisplayer.displayWarning(
                    this,
                    "Atentie!",
                    mesaj,
                    sugestie,
                    "Ok",
                    true,
                    true,
                    false
            );
            return;
        }

        act_pozi_esalon("P", false);

        String campProforma = "";
        if(eProforma) {
            campProforma = " , cod_stare = 'LISTP' ";
        }

        try {
            String myQuerry = " UPDATE gest_comanda " +
                    "            SET lansat = 1 " + campProforma +
                    " WHERE nr_intern = '" + nr_intern.replace("'", "''") + "'; " +
                    "UPDATE gest_comanda " +
                    " SET suma_docv = coalesce((SELECT SUM(suma) FROM gest_esalon WHERE nr_intern='" + nr_intern.replace("'", "''") + "'), 0) " +
                    " WHERE nr_intern='" + nr_intern.replace("'", "''") + "';";

            String result = myBiblio.daHTTP_SQL(myQuerry);

            if(result == null) {
                progress.dismiss();
                return;
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            Log.v("Error connection", "" + e.getMessage());
        }

        if (arPozCom != null && !arPozCom.isEmpty()) {
            arPozCom.clear();
        }
        veri_exist_poz();
        if (progress != null) {
            progress.dismiss();
        }
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

}
