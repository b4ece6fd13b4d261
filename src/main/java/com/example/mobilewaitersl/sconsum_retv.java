/*
 * Lets the user build a variable recipe for one product. It loads the recipe's ingredients from
 * the server, shows one checkbox per ingredient, and on Accept writes the checked ones into
 * Biblio.temporaryList and finishes with result code 4. Fixed ingredients (e_fix) are always
 * checked and cannot be unticked. The others start checked if temporaryList already holds them
 * from an earlier choice.
 */
package com.example.mobilewaitersl;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;

// reteta variabila: ingredientele fixe intra mereu, celelalte se bifeaza
public class sconsum_retv extends Activity {
    private ArrayList<pozcom> ingrediente = new ArrayList<pozcom>();
    /**
     * Parallel to ingrediente: the checkbox added for ingredient i sits at index i.
     */
    private ArrayList<CheckBox> bife = new ArrayList<CheckBox>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sconsum_retv);
        setTitle("Reteta variabila");
        Biblio myBiblio = new Biblio(this);
        LinearLayout layIngrediente = (LinearLayout) findViewById(R.id.layIngrediente);
        String cod_produs = getIntent().getStringExtra("cod_produs");

        // Joins the recipe rows with the nomenclature to get name and unit; ordering by idetapa
        // groups the checkboxes by stage.
        String myQuerry = "SELECT r.cod_ingredient AS cod, n.denumire, n.um, r.cod_gest, r.cantitate, r.pu, r.idetapa, r.e_fix " +
                " FROM gest_reteta r, gest_nomencla n " +
                " WHERE n.cod = r.cod_ingredient AND r.cod_produs = " + Biblio.sqlval(cod_produs) +
                " ORDER BY r.idetapa, n.denumire";
        String result = myBiblio.daHTTP_SQL(myQuerry);
        // With no reply the screen stays empty, and Accept then just clears temporaryList.
        if (result == null) {
            Toast.makeText(this, "Nu exista conexiune cu server-ul!", Toast.LENGTH_LONG).show();
        } else {
            try {
                JSONArray jArray = new JSONObject(result).getJSONArray("recordset");
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jData = jArray.getJSONObject(i);
                    pozcom ingredient = new pozcom();
                    ingredient.setCod(jData.getString("cod").trim());
                    ingredient.setCod_gest(jData.getString("cod_gest").trim());
                    ingredient.setCantitate(new BigDecimal(jData.getString("cantitate")));
                    ingredient.setPu_vanzare(new BigDecimal(jData.getString("pu")));
                    ingredient.setIdEtapa(jData.getString("idetapa").trim());
                    ingredient.setE_fix(jData.getBoolean("e_fix"));
                    ingrediente.add(ingredient);

                    CheckBox bifa = new CheckBox(this);
                    // Quantities are shown without trailing zeros: 0.250 shows as 0.25 and 100.00
                    // as 100.
                    bifa.setText(jData.getString("denumire").trim() + " (" + ingredient.getCantitate().stripTrailingZeros().toPlainString() + " " + jData.getString("um").trim() + ")");
                    // eAles reads temporaryList as it was before this screen opened, since Accept
                    // clears it only later.
                    bifa.setChecked(ingredient.isE_fix() || eAles(ingredient.getCod()));
                    bifa.setEnabled(!ingredient.isE_fix());
                    layIngrediente.addView(bifa);
                    bife.add(bifa);
                }
            } catch (JSONException e) {
                // A malformed reply is only logged; ingredients read before it stay on screen.
                e.printStackTrace();
            }
        }

        Button cmdAccept = (Button) findViewById(R.id.cmdAcceptRetv);
        cmdAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Replaced, not merged, so unticked ingredients drop out of the previous choice.
                Biblio.temporaryList.clear();
                for (int i = 0; i < ingrediente.size(); i++) {
                    if (bife.get(i).isChecked()) {
                        Biblio.temporaryList.add(ingrediente.get(i));
                    }
                }
                setResult(4);
                finish();
            }
        });
    }

    private boolean eAles(String cod) {
        for (pozcom p : Biblio.temporaryList) {
            // Codes match ignoring case and any spaces around the stored code.
            if (cod.equalsIgnoreCase(p.getCod().trim())) return true;
        }
        return false;
    }
}
