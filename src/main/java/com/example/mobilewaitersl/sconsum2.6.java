package com.example.mobilewaitersl;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sconsum2 extends Activity {
	private Biblio myBiblio;
	private String nr_intern;
	public static ArrayList<pozcom> arPozCom = new ArrayList<pozcom>();
	private String nrMasa;
	private Button cmdPreparare;
	private Button cmdSterg;
	private String m_Preparare = "";
	private int pozSelectat = -1;
	private ArrayList<String> myNr_meseList = new ArrayList<String>();
	private ArrayList<Boolean> myOcupat_meseList = new ArrayList<Boolean>(); 
	private String myNr_masa_transfer = "";
	private String myNr_intern_masanoua;
	private Boolean isPartiala = false;

	private void insertPreparare() {
		
		if ( pozSelectat == -1 ) { // nu au selectat nimic 
			Toast.makeText( this.getApplicationContext(), "Alegeti o pozitie din lista." , Toast.LENGTH_LONG).show();
		}else{ //  A selectat
			if ( arPozCom.get(pozSelectat).getStare_prod().isEmpty() ) { // Produsul nu a fost pornit in bucatarie - inseamna ca nu a Bonat
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Mod preparare");
                // Set up the input
				final EditText input = new EditText(this);
                // input de tip text simplu
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				builder.setView(input);
                // Set up the buttons
				builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_Preparare = input.getText().toString();
						insertModPrep();
				   			}
				});
 	
				builder.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						cmdPreparare.setVisibility(View.GONE);
					}
				});
    		    
		    builder.show();
			}else{
				Toast.makeText( this.getApplicationContext(), "Nu se permite introducerea modului de preparare deoarece produsul a fost bonat!" , Toast.LENGTH_LONG).show();
			}
		}
				
	}
	
	private void insertModPrep() { //Adauga modul de preparare la pozitia din lista
		if ( pozSelectat == -1 ) {
			Toast.makeText( this.getApplicationContext(), "Alegeti o pozitie din lista." , Toast.LENGTH_LONG).show();
			return;
		}
		
		if ( !arPozCom.get(pozSelectat).getStare_prod().isEmpty() ) {
			Toast.makeText( this.getApplicationContext(), "Nu se permite introducerea modului de preparare deoarece produsul a fost bonat." , Toast.LENGTH_LONG).show();	
			cmdPreparare.setVisibility(View.GONE);
			return;
		}else {
			arPozCom.get(pozSelectat).setPreparare(m_Preparare);
			cmdSterg.setVisibility(View.GONE);
			pozSelectat = -1;
			afis_lista();
			setTitle("Total: " + calculTotal().toString() + " lei (masa: " + nrMasa.trim() + " - " + Biblio.getOapplic_username().trim() + ")");
			cmdPreparare.setVisibility(View.GONE);
		}
	}

	private String da_cod_gest_produs(String mycod) {
		String myCod_gest = "";
		String mygrCod_gest = "";
		// apostrofurile se dubleaza pentru literalul SQL
		String codSql = mycod == null ? null : mycod.replace("'", "''");
		String querry = "";
		querry = querry + " SELECT n.cod_gest  " ; 
		querry = querry + ",gr.cod_gest as grcod_gest  "; 
		querry = querry + "FROM gest_nomencla n  "; 
		querry = querry + "\t, gest_nomencla gr  " ;
		querry = querry + "WHERE n.cod_grupa = gr.cod  " ; 
		querry = querry + "\tAND n.cod =  '" + codSql + "'" ;
		try {
			String result = myBiblio.daHTTP_SQL(querry);
			if(result==null)
			{
				mesaj("");
				return "";
			}
            JSONArray array = new JSONObject(result).getJSONArray("recordset");

            // se foloseste doar prima inregistrare
            int i = 0;
            if (i < array.length()) {
                JSONObject recordLine = array.getJSONObject(i);
                myCod_gest = recordLine.getString("cod_gest");
                mygrCod_gest = recordLine.getString("grcod_gest");
            }
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("Error connection", "" + e.getMessage());
		}
		
		// daca produsul nu are gestiune se ia gestiunea grupei
		if ( myCod_gest.trim().equalsIgnoreCase("") ) {
			myCod_gest = mygrCod_gest;
		}
		return myCod_gest;
	}

	private void myNotaPlataFin(Integer myId_plata, String mySuma_alta, String myCod_parten, String myObiect, boolean cuVerificareSumeDB) {
		String auxnr_intern = nr_intern;
		if (isPartiala) {
			//inseram comanda noua pentru nota partiala
			insereazaComandaPatita();
			if (myNr_intern_masanoua.contentEquals("")) {
				return;
			}
			auxnr_intern = myNr_intern_masanoua;
		}
		if (act_pozi_esalon("P", cuVerificareSumeDB)) {
			// daca suma nu este completata in interfata grafica completez cu zero
			if (mySuma_alta.compareToIgnoreCase("") == 0) {
				mySuma_alta = "0.00";
			}
			// luam ora de la server pentru inchiderea comenzii
			Time ttimecom = null;
			String myQuerryDatacom = "";
			myQuerryDatacom = " SELECT getdate() AS mytime ";
		    try {
		    	String s = myBiblio.daHTTP_SQL(myQuerryDatacom);
				if(s==null)
				{
					mesaj("");
					return;
				}
                JSONObject json = new JSONObject(s);
                JSONArray array = json.getJSONArray("recordset");

                int i = 0;
                JSONObject recordLine = array.getJSONObject(i);

                String data = recordLine.getString("mytime");
                Date.valueOf(data.substring(0, 10));
                String time = data.substring(11, 19);
                ttimecom = Time.valueOf(time);
            } catch (JSONException e) {
				e.printStackTrace();
			}
			// apostrofurile se dubleaza pentru literalele SQL
			String codPartenSql = myCod_parten == null ? null : myCod_parten.replace("'", "''");
			String obiectSql = myObiect == null ? null : myObiect.replace("'", "''");
			String query_all="";
			query_all = query_all + "\n UPDATE gest_comanda  SET lansat = 1  WHERE nr_intern = '" + auxnr_intern + "';";

			query_all = query_all + "\n DELETE from gest_complata WHERE nr_intern='"+auxnr_intern+"' ; ";

			for (int i = 0; i < Biblio.myPublicId_plata.size(); i++) {
				query_all = query_all + "\n"+
						"INSERT into gest_complata (idplata, nr_intern, suma_plata) " +
						"VALUES ("+String.valueOf(Biblio.myPublicId_plata.get(i))+", "+
						"'"+auxnr_intern+"', "+
						String.valueOf(Biblio.myPublicSuma_plata.get(i))+"); ";
			}
			query_all = query_all + "\n UPDATE gest_comanda  SET cod_stare  = 'LISTB' " ;
			query_all = query_all + "     , idplata =  "+ myId_plata.toString();
			query_all = query_all + "     , suma_doc = " + mySuma_alta;
			query_all = query_all + "     , inchis = 1 " ;
			query_all = query_all + "     , oraf = '"+ttimecom+"' ";
			query_all = query_all + "     , part_crean = '" + codPartenSql + "' " ;
			query_all = query_all + "     , obiect = '" + obiectSql + "'" ;
			query_all = query_all + "  WHERE nr_intern = '" + auxnr_intern + "';";
		    try {
				String result = myBiblio.daHTTP_SQL(query_all);
				if(result==null)
				{
					mesaj("");
					return;
				}

			} catch (Exception e) {
				Toast.makeText( this.getApplicationContext(), "Eroare: " + e.getMessage() , Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				Log.v("Error connection", "" + e.getMessage());
			}
			veri_exist_poz();
			if (isPartiala) {
				myBiblio.scrieJurnal("----------------------------------------------------------------------");
				myBiblio.scrieJurnal("Nota partiala: de pe masa " + nrMasa + " pe masa " + nrMasa + "  , Masa " + nrMasa + " , " + Biblio.getOapplic_username());
				myBiblio.scrieJurnal("Produs transferat             Cant.       Valoare");
				for (int i = 0; i < Biblio.copyArPozCom.size(); i++) {
					if (Biblio.copyArPozCom.get(i).getCantitatePlatita().compareTo(BigDecimal.ZERO) != 0 ) {
						myBiblio.scrieJurnal(myBiblio.fillSpace(Biblio.copyArPozCom.get(i).getDenumire().trim(),29) + " " +
								myBiblio.fillSpace(	Biblio.copyArPozCom.get(i).getCantitatePlatita().setScale(2, BigDecimal.ROUND_HALF_UP).toString(),11) + " " +
								Biblio.copyArPozCom.get(i).getCantitatePlatita().multiply(Biblio.copyArPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP));
					}
				}
				myBiblio.scrieJurnal("Nota partiala finalizata.");
				myBiblio.scrieJurnal("----------------------------------------------------------------------");
			}
			ValidareComandaFinaliz loader = new ValidareComandaFinaliz(auxnr_intern);
			if ( Build.VERSION.SDK_INT <= 12 ) {
				loader.execute();
	        }else{
	        	loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        }
		} else {
			mesaj( "Reemiteti nota de plata!") ;
		}
			
	}

	private void get_mese( final int op  ) {
		String cdFaraPlanurile = "";
		if (!myBiblio.daconfig("PLANURI FARA TRANSFERURI").isEmpty()) {
			List<String> planuri_fara_transferuri = Arrays.asList(myBiblio.daconfig("PLANURI FARA TRANSFERURI").split("\\s*,\\s*"));
	        cdFaraPlanurile = " AND m.nrplan NOT IN (";
	        for (String plan : planuri_fara_transferuri) {
				cdFaraPlanurile = cdFaraPlanurile + Biblio.sqlval(plan)+",";
			}
	        cdFaraPlanurile = Biblio.removeLastChar(cdFaraPlanurile) + ") ";
		}
		String guerryString = "";
		guerryString = guerryString + "SELECT  c.nr_masa AS numar,  "; 
		guerryString = guerryString + "(case when c.inchis=1 then SPACE(7) else 'Ocupat' end) as stare,  "; 
		guerryString = guerryString + "c.inchis,  "; 
		guerryString = guerryString + "c.cod_ospata, c.nr_intern  , m.ptop, m.pleft  , m.lungime, m.marime  , m.tipobj  , u.culoare  "; 
		guerryString = guerryString + "FROM gest_masa m, gest_comanda c,    "; 
		guerryString = guerryString +  Biblio.adminslDB + "..gene_user u  "; 
		guerryString = guerryString + "WHERE c.nr_masa = m.numar  "; 
		guerryString = guerryString + "AND c.inchis = 0  "; 
		guerryString = guerryString + "AND m.tipobj != 'P'  "; 
		guerryString = guerryString + "AND c.cod_ospata = u.iduser " + cdFaraPlanurile;
		guerryString = guerryString + " UNION ALL  "; 
		guerryString = guerryString + "SELECT  m.numar,  "; 
		guerryString = guerryString + "SPACE(7) as stare,  "; 
		guerryString = guerryString + "CAST((1) AS bit) as inchis,  "; 
		guerryString = guerryString + "0 as cod_ospata,  "; 
		guerryString = guerryString + "space(10) as nr_intern  , m.ptop, m.pleft  , m.lungime, m.marime  , m.tipobj  , 0 as culoare  "; 
		guerryString = guerryString + "FROM gest_masa m  "; 
		guerryString = guerryString + "WHERE  m.tipobj != 'P' " + cdFaraPlanurile; 
		guerryString = guerryString + " AND m.numar NOT IN (SELECT  c.nr_masa AS numar  "; 
		guerryString = guerryString + "FROM gest_comanda c, gest_masa m  "; 
		guerryString = guerryString + "WHERE c.nr_masa = m.numar  "; 
		guerryString = guerryString + "AND c.inchis = 0  "; 
		guerryString = guerryString + "AND m.tipobj != 'P' )  "; 
		guerryString = guerryString + "ORDER BY nr_masa ";		
	    try {
			String result = myBiblio.daHTTP_SQL(guerryString);
			if(result==null)
			{
				mesaj("");
				return;
			}
            JSONObject jsonObject = new JSONObject(result);
			myNr_meseList.clear();
			myOcupat_meseList.clear();
            JSONArray array = jsonObject.getJSONArray("recordset");

            for (int i = 0; i < array.length(); i++) {
                JSONObject recordLine = array.getJSONObject(i);
                if ( op==0 ) {
                    if (recordLine.getString("numar").trim().compareTo(nrMasa) != 0) {
                        myOcupat_meseList.add(recordLine.getBoolean("inchis"));
                        if (recordLine.getBoolean("inchis")) {
                            myNr_meseList.add(recordLine.getString("numar").trim());
                        } else {
                            myNr_meseList.add(recordLine.getString("numar").trim() + "    Ocupata");
                        }
                    }
                }
                if ( op==1  ) {
                    if ( recordLine.getString("numar").trim().compareTo(nrMasa)!=0 ) {
                        myOcupat_meseList.add(recordLine.getBoolean("inchis"));
                        if (recordLine.getBoolean("inchis")) {
                            myNr_meseList.add(recordLine.getString("numar").trim());
                        } else {
                            myNr_meseList.add(recordLine.getString("numar").trim() + "    Ocupata");
                        }
                    }
                }
            }
            if ( myNr_meseList.size()>0 ) {
                creeazaListaMeseGoale(op);
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}		
   }

	private void creeazaListaMeseGoale(final int op) {
        CharSequence colors[] = null;
        colors = myNr_meseList.toArray(new CharSequence[myNr_meseList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Selectati masa");
        builder.setItems(colors, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(op) {
                    case 0: {
                        if (!myOcupat_meseList.get(which)) {
                            final String myCond = " nr_masa='" + myNr_meseList.get(which).substring(0, 4).trim() + "' AND inchis = 0";
                            final String finalLocal_codOsp=myBiblio.dacSQL("gest_comanda", "cod_ospata", myCond);
                            final String finalLocal_nr_intern=myBiblio.dacSQL("gest_comanda", "nr_intern", myCond);
                            final int which_anterior = which;
                            // masa apartine altui ospatar: se cere parola acestuia
                            if ( BigDecimal.valueOf(Double.parseDouble(finalLocal_codOsp)).compareTo(Biblio.getOapplic_iduser())!=0 ){
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
                                    builder.setTitle("Parola");
                                    View viewInflated = LayoutInflater.from(sconsum2.this).inflate(R.layout.parola_transfer, (ViewGroup) findViewById(android.R.id.content), false);
                                    final EditText editTextPass = (EditText) viewInflated.findViewById(R.id.editTextPass);
                                    final TextView textViewDenUser = (TextView) viewInflated.findViewById(R.id.textViewDenUser);
                                    textViewDenUser.setText(Biblio.myuseriList.get(Biblio.myidList.indexOf(BigDecimal.valueOf(Double.parseDouble(finalLocal_codOsp)))));
                                    builder.setView(viewInflated);


                                    builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String myInputPass = editTextPass.getText().toString().trim();
                                            String myDecodePass = "";
                                            boolean myPassOk = false;
                                            myDecodePass = myBiblio.decode(Biblio.mypassList.get(Biblio.myidList.indexOf(BigDecimal.valueOf(Double.parseDouble(finalLocal_codOsp)))));
                                            if (myInputPass.equalsIgnoreCase(myDecodePass)) {
                                                myPassOk = true;
                                            }

                                            if (!myPassOk && Biblio.mypassList.get(Biblio.myidList.indexOf(BigDecimal.valueOf(Double.parseDouble(finalLocal_codOsp)))) != null) {
                                                myDecodePass = myBiblio.decode(Biblio.mypassList.get(Biblio.myidList.indexOf(BigDecimal.valueOf(Double.parseDouble(finalLocal_codOsp)))));
                                                if (myInputPass.equalsIgnoreCase(myDecodePass)) {
                                                    myPassOk = true;
                                                }
                                            }

                                            if (!myPassOk) {
                                                Toast.makeText(sconsum2.this, "Parola gresita!", Toast.LENGTH_LONG).show();
                                            } else {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
                                                builder.setMessage("Confirmati efectuarea transferului?")
                                                        .setCancelable(false)
                                                        .setPositiveButton("Da", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                modifica_masa(myNr_meseList.get(which_anterior).substring(0, 4).trim(), true, finalLocal_nr_intern);
                                                            }
                                                        })
                                                        .setNegativeButton("Nu", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.cancel();
                                                            }
                                                        });
                                                AlertDialog alert = builder.create();
                                                alert.show();
                                                dialog.dismiss();
                                            }
                                        }
                                    });

                                    builder.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });

                                    builder.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
                                builder.setMessage("Confirmati efectuarea transferului?")
                                        .setCancelable(false)
                                        .setPositiveButton("Da", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                modifica_masa(myNr_meseList.get(which_anterior).substring(0, 4).trim(), true, finalLocal_nr_intern);
                                            }
                                        })
                                        .setNegativeButton("Nu", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
                            builder.setMessage("Confirmati efectuarea transferului?")
                                    .setCancelable(false)
                                    .setPositiveButton("Da", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            modifica_masa(myNr_meseList.get(which), false, "");
                                        }
                                    })
                                    .setNegativeButton("Nu", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                        break;
                    }
                    case 1: {
                        myNr_masa_transfer = myNr_meseList.get(which);
                        if (!myOcupat_meseList.get(which)) {
                            final String myCond = " nr_masa='" + myNr_meseList.get(which).substring(0, 4).trim() + "' AND inchis = 0";
                            final String finalLocal_codOsp=myBiblio.dacSQL("gest_comanda", "cod_ospata", myCond);
                            myBiblio.dacSQL("gest_comanda", "nr_intern", myCond);
                            // masa ocupata: se cere parola ospatarului mesei
                            try {
                                AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
                                builder.setTitle("Parola");
                                View viewInflated = LayoutInflater.from(sconsum2.this).inflate(R.layout.parola_transfer, (ViewGroup) findViewById(android.R.id.content), false);
                                final EditText editTextPass = (EditText) viewInflated.findViewById(R.id.editTextPass);
                                final TextView textViewDenUser = (TextView) viewInflated.findViewById(R.id.textViewDenUser);
                                textViewDenUser.setText(Biblio.myuseriList.get(Biblio.myidList.indexOf(BigDecimal.valueOf(Double.parseDouble(finalLocal_codOsp)))));
                                builder.setView(viewInflated);


                                builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String myInputPass = editTextPass.getText().toString().trim();
                                        String myDecodePass = "";
                                        boolean myPassOk = false;
                                        myDecodePass = myBiblio.decode(Biblio.mypassList.get(Biblio.myidList.indexOf(BigDecimal.valueOf(Double.parseDouble(finalLocal_codOsp)))));
                                        if (myInputPass.equalsIgnoreCase(myDecodePass)) {
                                            myPassOk = true;
                                        }

                                        if (!myPassOk && Biblio.mypassList.get(Biblio.myidList.indexOf(BigDecimal.valueOf(Double.parseDouble(finalLocal_codOsp)))) != null) {
                                            myDecodePass = myBiblio.decode(Biblio.mypassList.get(Biblio.myidList.indexOf(BigDecimal.valueOf(Double.parseDouble(finalLocal_codOsp)))));
                                            if (myInputPass.equalsIgnoreCase(myDecodePass)) {
                                                myPassOk = true;
                                            }
                                        }

                                        if (!myPassOk) {
                                            Toast.makeText(sconsum2.this, "Parola gresita!", Toast.LENGTH_LONG).show();
                                        } else {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
                                            builder.setMessage("Confirmati efectuarea transferului?")
                                                    .setCancelable(false)
                                                    .setPositiveButton("Da", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            insereazaComandaNoua();
                                                        }
                                                    })
                                                    .setNegativeButton("Nu", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                            dialog.dismiss();
                                        }
                                    }
                                });

                                builder.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });

                                builder.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
                            builder.setMessage("Confirmati efectuarea transferului?")
                                    .setCancelable(false)
                                    .setPositiveButton("Da", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            insereazaComandaNoua();
                                        }
                                    })
                                    .setNegativeButton("Nu", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                        break;
                    }
                }
            }
        });
        builder.show();
	}

}
