/*
 * Shows the payment modes read from the server as a single-choice list, preselects the table's
 * current mode, and on Accept returns the chosen mode with the typed received sum and client code.
 * The three static helpers are shared with the NFC payment screen: da_moduri_plata loads the
 * modes, pozitiePlata finds the preselected index, and intoarcePlata publishes the choice in
 * Biblio's shared lists and finishes the calling activity with RESULT_OK.
 */
package com.example.mobilewaitersl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Alegerea modului de plata (gest_modplata) pentru nota intreaga (mod 1) sau partiala (mod 2).
 */
public class TipPlata_fNFC extends Activity {

	private ArrayList<Integer> myIdPlataList = new ArrayList<Integer>();
	private ArrayList<String> myDenPlataList = new ArrayList<String>();
	private String total;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tipplata_fnfc);
		Bundle extras = getIntent().getExtras();
		total = extras.getString("total");
		String idplata = String.valueOf(extras.getString("idplata")).trim();
		setTitle(extras.getInt("mod", 1) == 2 ? "Plata partiala" : "Nota de plata");
		((TextView) findViewById(R.id.txtTotalPlata)).setText("Total: " + total + " lei");

		final EditText txtCodClient = (EditText) findViewById(R.id.txtCodClient);
		// Only a selclient extra of "1" shows the client code field; its text is sent as
		// cod_parten either way.
		if ("1".equals(extras.getString("selclient"))) {
			txtCodClient.setVisibility(View.VISIBLE);
		}
		final EditText txtSumaPrimita = (EditText) findViewById(R.id.txtSumaPrimita);

		final ListView lstModPlata = (ListView) findViewById(R.id.lstModPlata);
		if (!da_moduri_plata(new Biblio(this), myIdPlataList, myDenPlataList)) {
			Toast.makeText(this, "Nu exista conexiune cu server-ul!", Toast.LENGTH_LONG).show();
		}
		// The adapter is set even after a failed load, which leaves an empty list.
		lstModPlata.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, myDenPlataList));
		// Skipped on an empty list, where position 0 would name no row.
		if (!myIdPlataList.isEmpty()) {
			lstModPlata.setItemChecked(pozitiePlata(myIdPlataList, idplata), true);
		}

		findViewById(R.id.cmdAcceptPlata).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int poz = lstModPlata.getCheckedItemPosition();
				// When no row is checked the position is -1, so the user is asked to choose.
				if (poz < 0 || poz >= myIdPlataList.size()) {
					Toast.makeText(TipPlata_fNFC.this, "Alegeti modul de plata!", Toast.LENGTH_LONG).show();
					return;
				}
				intoarcePlata(TipPlata_fNFC.this, myIdPlataList.get(poz), total,
						txtSumaPrimita.getText().toString().trim(), txtCodClient.getText().toString().trim());
			}
		});
	}

	/** Citeste modurile de plata; false daca serverul nu a raspuns. */
	static boolean da_moduri_plata(Biblio myBiblio, ArrayList<Integer> ids, ArrayList<String> denumiri) {
		String result = myBiblio.daHTTP_SQL("SELECT idplata, denumire FROM gest_modplata ORDER BY idplata");
		if (result == null) {
			return false;
		}
		// ids and denumiri are filled in step, so index i names the same mode in both. A malformed
		// reply is only logged, and true is still returned with whatever rows were read.
		try {
			JSONArray jArray = new JSONObject(result).getJSONArray("recordset");
			for (int i = 0; i < jArray.length(); i++) {
				ids.add(jArray.getJSONObject(i).getInt("idplata"));
				denumiri.add(jArray.getJSONObject(i).getString("denumire").trim());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	/** Pozitia modului de plata al mesei in lista; primul daca masa nu are unul. */
	static int pozitiePlata(ArrayList<Integer> ids, String idplata) {
		// indexOf gives -1 for an unknown mode, which is raised to 0. Example: ids [1, 3, 5] with
		// idplata "3" gives 1; with "7" it gives 0.
		return Math.max(0, ids.indexOf(Biblio.StrToDouble(idplata).intValue()));
	}

	/** Pune plata aleasa in Biblio.myPublicId_plata / myPublicSuma_plata si intoarce RESULT_OK. */
	static void intoarcePlata(Activity act, Integer idplata, String total, String suma_alta, String cod_parten) {
		// Cleared first, so the shared lists hold exactly one payment: this mode for the full
		// total.
		Biblio.myPublicId_plata.clear();
		Biblio.myPublicSuma_plata.clear();
		Biblio.myPublicId_plata.add(idplata);
		// total must be a decimal string, or the BigDecimal constructor throws.
		Biblio.myPublicSuma_plata.add(new BigDecimal(total));
		Intent data = new Intent();
		data.putExtra("idplata", String.valueOf(idplata));
		data.putExtra("suma_alta", suma_alta);
		data.putExtra("cod_parten", cod_parten);
		data.putExtra("obiect", "");
		act.setResult(RESULT_OK, data);
		act.finish();
	}
}
