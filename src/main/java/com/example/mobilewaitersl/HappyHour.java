/*
 * Works out happy-hour prices from discount rules in gest_reducal, fetched as JSON through
 * Biblio.daHTTP_SQL. Both methods keep only rules for today's weekday number whose window (today's
 * date plus orai to today's date plus oraf) contains the server's GETDATE. da_pret_redus further
 * filters by group list, product type and group code, and turns the first matching rule into a
 * price. e_grupa_happy_hour only reports whether any active rule exists for one group code, and a
 * null SQL result comes back as null or false.
 */
package com.example.mobilewaitersl;

import android.content.Context;

import java.math.BigDecimal;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HappyHour {
    Context ctx;
    Biblio myBiblio;

    public HappyHour(Context context) {
        this.ctx = context;
        myBiblio = new Biblio(context);
    }

    /**
     * Returns pret_van unchanged when no rule matches or the JSON cannot be parsed, and null when
     * the SQL call returns null, so callers must handle null.
     */
    public BigDecimal da_pret_redus(String cod, BigDecimal pret_van, String tip, String cod_grupa, String codp_grupa) {
        BigDecimal pret_final = pret_van;

        // Commas on both sides make the LIKE test match whole list entries: ",A1," is found in
        // ",B2,A1," but not in ",A10,".
        String codp_grupa1 = ","+codp_grupa.trim()+",";

        Date mydate = new Date(Calendar.getInstance().getTime().getTime());

        int myday = Biblio.da_numar_zi_saptamana(mydate);
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");
        String mydates = date_format.format(mydate);
        // Rules with tip_prod 0 or 1 always qualify; otherwise tip_prod must be 3 when tip is
        // given and 2 when tip is null or blank.
        int cdtip = ((tip != null) && (!tip.trim().isEmpty())) ? 3 : 2;

        String query="";

        // Decimal places for the discount amount: 1 unless the config entry is non-blank.
        int zecim_happy = 1;
        String cfg_happy = myBiblio.daconfig("ZECIMALE ROTUNJIRE HAPPY HOUR");
        if(!cfg_happy.trim().isEmpty()) {
            zecim_happy = Biblio.tryCastInt(cfg_happy);
        }

        // Both window ends are built on today's date, so a rule with orai later than oraf never
        // matches; an empty cod_grupe or cod_grupa accepts every group.
        query+=" SELECT procent      , pu_nome "+
                " FROM gest_reducal " +
                " WHERE ziua = " + myday +
                "  AND (cod_grupe = '' OR ',' + UPPER(RTRIM(ltrim(cod_grupe))) + ','  LIKE '%'+ " + Biblio.sqlval(codp_grupa1.toUpperCase()) + " + '%' ) " +
                "  AND GETDATE() >= (" + Biblio.sqlval(mydates) + " + ' ' + RTRIM(LTRIM(orai)) ) " +
                "  AND GETDATE() <= (" + Biblio.sqlval(mydates) + " + ' ' + RTRIM(LTRIM(oraf)) ) " +
                "  AND (tip_prod = 0  OR tip_prod = 1"+
                "  OR tip_prod = " + cdtip + ")" +
                "  AND (cod_grupa=''  OR cod_grupa = " + Biblio.sqlval(cod_grupa) + " )";

        String result = myBiblio.daHTTP_SQL(query);

        if (result != null)
        { try{JSONObject jsonObject = new JSONObject(result);
            JSONArray array = jsonObject.getJSONArray("recordset");
            // Only the first matching discount rule is applied
            if (0 < array.length()) {
                JSONObject recordLine = array.getJSONObject(0);
                double procent = recordLine.getDouble("procent");
                boolean pu_nome = recordLine.getBoolean("pu_nome");
                if (procent != 0) {
                    // Only the discount amount is rounded, HALF_UP: pret_van 25.00 with procent 15
                    // gives 3.75, rounded to 3.8 at one decimal, so the price becomes 21.20.
                    pret_final = pret_van.subtract(pret_van.multiply(BigDecimal.valueOf(procent/100)).setScale(zecim_happy, BigDecimal.ROUND_HALF_UP));
                }
                else {
                    // With a zero percentage and pu_nome set, the product's pret_van2 from
                    // gest_nomencla is used instead; an empty or zero pret_van2 leaves pret_van in
                    // place.
                    if (pu_nome) {
                        String mypret_van2 =  myBiblio.dacSQL("gest_nomencla","pret_van2", "cod = " + Biblio.sqlval(cod));
                        if (!mypret_van2.trim().isEmpty()) {
                            BigDecimal myPretVan2BD = Biblio.tryCastBigDecimal(mypret_van2);
                            if (myPretVan2BD.compareTo(BigDecimal.ZERO) != 0) {
                                pret_final = myPretVan2BD;
                            }
                        }
                    }
                }
            }
    }catch (JSONException e) {
            e.printStackTrace();
        }
            return pret_final;
        } else {
            return null;
        }
    }

    /**
     * Unlike da_pret_redus, this matches cod_grupa exactly and ignores cod_grupe and tip_prod.
     */
    public boolean e_grupa_happy_hour(String cod_grupa) {
        boolean e_hph = false;

        Date mydate = new Date(Calendar.getInstance().getTime().getTime());

        int myday = Biblio.da_numar_zi_saptamana(mydate);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = dateFormat.format(mydate);

        String query = " SELECT cod_grupe " +
                " FROM gest_reducal " +
                " WHERE ziua = " + myday +
                "  AND GETDATE() >= (" + Biblio.sqlval(formattedDate) + " + ' ' + RTRIM(LTRIM(orai)))" +
                " AND GETDATE() <= (" + Biblio.sqlval(formattedDate) + " + ' ' + RTRIM(LTRIM(oraf)))" +
                " AND cod_grupa = " + Biblio.sqlval(cod_grupa);

        String result = myBiblio.daHTTP_SQL(query);

        if (result != null)
        {try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray array = jsonObject.getJSONArray("recordset");
            // Each row sets the flag, so the result is just whether the recordset is non-empty; a
            // parse error leaves it false.
            for (int i = 0; i < array.length(); i++) {
                JSONObject recordLine = array.getJSONObject(i);
                e_hph = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
            return e_hph;
        } else {
            return false;
        }
    }
}
