/*
 * Takes payment from a client identified by an NFC tag. While the screen is in the foreground,
 * every tag scan is routed to onNewIntent, which turns the tag id into a hex client code and asks
 * the server for that client's balance through daSumaCom. Once the balance covers the total, it
 * finishes with the table's payment mode. Foreground dispatch is switched on in onResume and off
 * in onPause.
 */
package com.example.mobilewaitersl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mobilewaitersl.utils.MessageDisplayer;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Plata cu bratara: codul clientului este id-ul tag-ului NFC citit prin foreground dispatch.
 * Soldul clientului (Biblio.daSumaCom) trebuie sa acopere totalul; plata este modul de plata al mesei.
 */
public class TipPlata_cuNFC extends Activity {

	private NfcAdapter nfcAdapter;
	private String total;
	private String idplata;
	private Biblio myBiblio;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tipplata_cunfc);
		myBiblio = new Biblio(this);
		total = getIntent().getStringExtra("total");
		idplata = String.valueOf(getIntent().getStringExtra("idplata")).trim();
		setTitle("Plata bratara");
		((TextView) findViewById(R.id.txtTotalNfc)).setText("Total: " + total + " lei");
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (nfcAdapter != null) {
			// SINGLE_TOP sends the scan back to this running instance through onNewIntent instead
			// of starting a new one; the intent is mutable so the system can add the tag extras to
			// it.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
			IntentFilter[] filtre = {new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED), new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)};
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, filtre, Biblio.techList);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (nfcAdapter != null) {
			// Foreground dispatch has to be turned off before the activity leaves the foreground.
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
		if (id == null) {
			return;
		}
		StringBuilder cod = new StringBuilder();
		for (byte b : id) {
			// Each byte becomes two uppercase hex digits; %X on a byte adds 256 to negative
			// values, so bytes 0x04 and 0xA1 give 04A1.
			cod.append(String.format("%02X", b));
		}
		BigDecimal sold = myBiblio.daSumaCom(cod.toString());
		if (sold == null) {
			Toast.makeText(this, "Nu exista conexiune cu server-ul!", Toast.LENGTH_LONG).show();
			return;
		}
		// A balance equal to the total is accepted; only a smaller one is refused.
		if (sold.compareTo(new BigDecimal(total)) < 0) {
			MessageDisplayer.displayMessage(this, "Atentie!", "Sold insuficient pe bratara " + cod
					+ "!\nSold: " + sold.setScale(2, BigDecimal.ROUND_HALF_UP) + " lei, total: " + total + " lei", "OK");
			return;
		}
		ArrayList<Integer> ids = new ArrayList<Integer>();
		if (!TipPlata_fNFC.da_moduri_plata(myBiblio, ids, new ArrayList<String>()) || ids.isEmpty()) {
			Toast.makeText(this, "Nu exista conexiune cu server-ul!", Toast.LENGTH_LONG).show();
			return;
		}
		// Uses the mode matching the table's idplata, or else the first one. The tag code goes out
		// as cod_parten, and no received sum is passed.
		TipPlata_fNFC.intoarcePlata(this, ids.get(TipPlata_fNFC.pozitiePlata(ids, idplata)), total, "", cod.toString());
	}
}
