/*
 * Lets the user pick, line by line, how many units of each order line from the shared
 * Biblio.copyArPozCom take part, writing the choice into each line's cantitatePlatita. The caller
 * reads those fields from the same shared list after the result comes back, so the quantities are
 * set in place rather than returned in the intent. Quantities are zeroed on entry and again on
 * back.
 */
package com.example.mobilewaitersl;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;

/**
 * Alegerea cantitatilor platite (mod 1) sau transferate (mod 2) din Biblio.copyArPozCom.
 * Accept intoarce codul 2 (mod 1) sau 3 (mod 2); back intoarce nimic, cu toate cantitatile la 0.
 */
public class PlataPartiala extends Activity {

	private int mod;
	private ArrayAdapter<pozcom> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.platapartiala);
		mod = getIntent().getIntExtra("mod", 1);
		setTitle(mod == 1 ? "Plata partiala" : "Transfer partial");
		// Zeroing first keeps values from an earlier visit out of this one.
		reset_cantitati();

		adapter = new ArrayAdapter<pozcom>(this, R.layout.platapartiala_row, Biblio.copyArPozCom) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.platapartiala_row, parent, false);
				// Listeners are set again on every call, so a recycled row always acts on the line
				// it now shows.
				final pozcom poz = getItem(position);
				((TextView) row.findViewById(R.id.txtPozDenumire)).setText(poz.getDenumire().trim()
						+ "\n" + poz.getCantitate().toString() + " X " + poz.getPu().setScale(2, BigDecimal.ROUND_HALF_UP) + " lei");
				((TextView) row.findViewById(R.id.txtPozPlatita)).setText(poz.getCantitatePlatita().toString());
				((Button) row.findViewById(R.id.cmdPozPlus)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Adds one unit, capped at the line quantity. Example: with quantity 2.5
						// and 2 chosen, the sum is 3, which is capped to 2.5.
						poz.setCantitatePlatita(poz.getCantitatePlatita().add(BigDecimal.ONE).min(poz.getCantitate()).max(BigDecimal.ZERO));
						notifyDataSetChanged();
					}
				});
				((Button) row.findViewById(R.id.cmdPozMinus)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Floors at zero, so repeated taps never go negative.
						poz.setCantitatePlatita(poz.getCantitatePlatita().subtract(BigDecimal.ONE).max(BigDecimal.ZERO));
						notifyDataSetChanged();
					}
				});
				return row;
			}
		};
		((ListView) findViewById(R.id.lstPlataPartiala)).setAdapter(adapter);

		findViewById(R.id.cmdAcceptPartiala).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(mod == 1 ? 2 : 3);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Zeroed before leaving, so the caller, reading the shared list, sees nothing selected.
		reset_cantitati();
		setResult(RESULT_CANCELED);
		finish();
	}

	private void reset_cantitati() {
		for (int i = 0; i < Biblio.copyArPozCom.size(); i++) {
			Biblio.copyArPozCom.get(i).setCantitatePlatita(BigDecimal.ZERO);
		}
	}
}
