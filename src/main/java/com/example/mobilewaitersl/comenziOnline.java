/*
 * Lists online orders whose stare is null or empty and lets the waiter take one over. get_comenzi
 * rebuilds two parallel lists from the server reply: myIdComList holds the order ids and
 * myComenziList the display text the adapter shows, so row position i maps to id i. Tapping a row
 * asks for confirmation; on yes, preia_comanda sets the order's stare to 'P' and reloads, which
 * drops the order from the list.
 */
package com.example.mobilewaitersl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class comenziOnline extends Activity {

    private Biblio myBiblio;
    private ArrayList<String> myComenziList = new ArrayList<String>();
    private ArrayList<String> myIdComList = new ArrayList<String>();
    private ArrayAdapter<String> listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comenzionline);

        // Relaxes this thread's StrictMode policy, so the server calls made from onCreate and the
        // dialog handlers are not flagged by it.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        myBiblio = new Biblio(this);
        setTitle("Comenzi online");

        ListView lstComenzi = (ListView) findViewById(R.id.lstComenziOnline);
        listAdapter = new ArrayAdapter<String>(this, R.layout.simplerow, myComenziList);
        lstComenzi.setAdapter(listAdapter);
        lstComenzi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String id_com = myIdComList.get(position);
                new AlertDialog.Builder(comenziOnline.this)
                        .setMessage("Preluati comanda online " + id_com + "?")
                        .setCancelable(false)
                        .setPositiveButton("Da", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                preia_comanda(id_com);
                            }
                        })
                        .setNegativeButton("Nu", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .create().show();
            }
        });

        get_comenzi();
    }

    private void get_comenzi() {
        // myComenziList is the list object the adapter holds, so it is cleared and refilled in
        // place rather than replaced.
        myComenziList.clear();
        myIdComList.clear();
        try {
            String result = myBiblio.daHTTP_SQL("SELECT c.id_com, c.client, c.detalii, c.total FROM gest_com_on c WHERE c.stare IS NULL OR c.stare = '' ORDER BY c.id_com");
            if (result == null) {
                mesaj();
                return;
            }
            JSONArray array = new JSONObject(result).getJSONArray("recordset");
            for (int i = 0; i < array.length(); i++) {
                JSONObject recordLine = array.getJSONObject(i);
                myIdComList.add(recordLine.getString("id_com").trim());
                // Each row shows the id and client on the first line, then the details, then the
                // total as sent by the server.
                myComenziList.add("Comanda " + recordLine.getString("id_com").trim() + " - " + recordLine.getString("client").trim()
                        + "\n" + recordLine.getString("detalii").trim() + "\nTotal: " + recordLine.getString("total"));
            }
        } catch (Exception e) {
            // Any parsing error is only logged; rows added before it stay and are shown.
            e.printStackTrace();
        }
        listAdapter.notifyDataSetChanged();
    }

    private void preia_comanda(String id_com) {
        // Stare 'P' takes the order out of the list query, whose filter keeps only a null or empty
        // stare.
        String result = myBiblio.daHTTP_SQL("UPDATE gest_com_on SET stare = 'P' WHERE id_com = " + id_com);
        if (result == null) {
            mesaj();
            return;
        }
        Toast.makeText(this, "Comanda online " + id_com + " a fost preluata.", Toast.LENGTH_SHORT).show();
        // Reloading rebuilds both lists, so positions stay aligned with the new ids.
        get_comenzi();
    }

    /**
     * Shared message for any call where the server gave no reply.
     */
    private void mesaj() {
        Toast.makeText(this, "Nu exista conexiune la internet!", Toast.LENGTH_LONG).show();
    }
}
