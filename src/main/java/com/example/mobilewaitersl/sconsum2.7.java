package com.example.mobilewaitersl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sconsum2 extends Activity {
	private Biblio myBiblio;

	private String nrMasa;
	private String nr_intern;

    private DBManager dbManager;

	public static ArrayList<pozcom> arPozCom = new ArrayList<pozcom>();
	private ArrayList<String> myNr_meseList=new ArrayList<String>();
	private ArrayList<Boolean> myOcupat_meseList=new ArrayList<Boolean>();

	private String myNr_masa_transfer="";
	private String myNr_intern_masanoua;

	private Boolean laPachet=false;

	private ProgressDialog progress;

	private void modifica_masa(String nNr_masa, boolean ocupata, String nNr_intern) {
        String result = "";
		String guerryString="";
		//daca masa e libera
		if (!ocupata) {
			guerryString =
					"UPDATE gest_comanda SET nr_masa =" + Biblio.sqlval(nNr_masa) + " "+
					"WHERE nr_intern = " + Biblio.sqlval(nr_intern) ;
            result = myBiblio.daHTTP_SQL(guerryString);
            if (result == null) {
				mesaj("");
				return;
			}
			//jurnal
			myBiblio.scrieJurnal("Transfer comanda: de pe masa "+nrMasa+" pe masa libera "+nNr_masa
					+" , Masa "+nrMasa+" , " + Biblio.getOapplic_username());

			//totul s-a indeplinit cu succes si putem inchide activitatea
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED,returnIntent);

			finish();

		} else {
			//daca masa e ocupata
			guerryString =
					"UPDATE gest_esalon SET nr_intern =" + Biblio.sqlval(nNr_intern) + " "
							+"WHERE nr_intern = " + Biblio.sqlval(nr_intern) + " ;"
							+"DELETE FROM gest_comanda WHERE nr_intern="+ Biblio.sqlval(nr_intern)+ ";";
            result = myBiblio.daHTTP_SQL(guerryString);
            if (result == null) {
				mesaj("");
				return;
			}

			//jurnal
			myBiblio.scrieJurnal("Transfer comanda: de pe "+nrMasa+" pe masa ocupata "+nNr_masa
					+" , Masa "+nrMasa+" , " + Biblio.getOapplic_username());

			//totul s-a indeplinit cu success si putem inchide activitatea
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED,returnIntent);
			finish();
		}
	}

	private void insereazaComandaPatita(){
        String myQuerryInsert = "";
        String result = "";
		myNr_intern_masanoua = myBiblio.da_urmat(this);
		if (myNr_intern_masanoua.contentEquals(""))
			return;
		Date datacom = null;
		Time ttimecom = null;
		String myQuerryDatacom= " SELECT getdate() AS mytime ";
		try {
            result = myBiblio.daHTTP_SQL(myQuerryDatacom);
            if (result == null) {
				progress.dismiss();
				return;
			}
			JSONObject jsonobject = new JSONObject(result);
			JSONArray jarray = jsonobject.getJSONArray("recordset");
			String data = jarray.getJSONObject(0).getString("mytime");
			datacom=Date.valueOf(data.substring(0, 10));
			String time = data.substring(11, 19);
			ttimecom = Time.valueOf(time);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		//inseram in gest_comanda
		myQuerryInsert="INSERT INTO gest_comanda " +
				"(tip_docum, nr_intern, data, ora, nr_masa, cod_ospata, id_aplicat, inchis) " +
				"VALUES ('COM', " +
				Biblio.sqlval(myNr_intern_masanoua) + ", " +
				"'" + datacom.toString() + "', " +
				"'" + ttimecom.toString() + "', " +
				Biblio.sqlval(nrMasa) + ", "+ Biblio.getOapplic_iduser()+", 'AN', 1)";
        result = myBiblio.daHTTP_SQL(myQuerryInsert);
        if (result == null) {
			progress.dismiss();
			return;
		}

		String myQuerrymodificCodComanda ="";
		for (int i=0; i < Biblio.copyArPozCom.size(); i++) {
			if (Biblio.copyArPozCom.get(i).getCantitatePlatita().compareTo(BigDecimal.ZERO)>0) {
				//cantitatea e transferata integral: mutam pozitia pe comanda noua
				if (Biblio.copyArPozCom.get(i).getCantitate().compareTo(
						Biblio.copyArPozCom.get(i).getCantitatePlatita()) == 0) {
					myQuerrymodificCodComanda = myQuerrymodificCodComanda +
							"UPDATE gest_esalon " +
								"SET nr_intern = " + Biblio.sqlval(myNr_intern_masanoua) + " " +
							"WHERE nr_intern=" + Biblio.sqlval(nr_intern) + " " +
								"AND cod=" + Biblio.sqlval(Biblio.copyArPozCom.get(i).getCod()) + " " ;
				} else {
					BigDecimal mySuma = Biblio.copyArPozCom.get(i).getCantitatePlatita()
							.multiply(Biblio.copyArPozCom.get(i).getPu())
							.setScale(2,BigDecimal.ROUND_HALF_UP);
					BigDecimal mySumaramasa = Biblio.copyArPozCom.get(i).getCantitate()
							.subtract(Biblio.copyArPozCom.get(i).getCantitatePlatita())
							.multiply(Biblio.copyArPozCom.get(i).getPu())
							.setScale(2,BigDecimal.ROUND_HALF_UP);
					myQuerrymodificCodComanda= myQuerrymodificCodComanda +
							"INSERT INTO gest_esalon " +
								" (nr_intern, cod, cod_gest, cantitate, suma,  pu_vanzare, nr_intpoz, stare_prod, obspoz, poz, nri_comand) " +
								" VALUES (" +
								Biblio.sqlval(myNr_intern_masanoua) + ", " +
								Biblio.sqlval(arPozCom.get(i).getCod()) + ", " +
								Biblio.sqlval(String.valueOf(arPozCom.get(i).getCod_gest())) + ", " +
								Biblio.copyArPozCom.get(i).getCantitatePlatita() + ", " +
								mySuma+", " +
								Biblio.copyArPozCom.get(i).getPu_vanzare() + ", " +
								Biblio.sqlval(myBiblio.da_urmat(this)) + ", " +
								Biblio.sqlval(String.valueOf(Biblio.copyArPozCom.get(i).getStare_prod())) + ", " +
								Biblio.sqlval("PREPARARE:" + Biblio.copyArPozCom.get(i).getPreparare().trim()) + ", " +
								"  1,  " + Biblio.sqlval(String.valueOf(arPozCom.get(i).getNri_comand())) + " " +
								"); " +
							"UPDATE gest_esalon " +
							  "SET cantitate = " +
								Biblio.copyArPozCom.get(i).getCantitate()
									.subtract(Biblio.copyArPozCom.get(i).getCantitatePlatita())+ ", " +
								"suma="+mySumaramasa+" " +
								"WHERE nr_intern=" + Biblio.sqlval(nr_intern) + " " +
								"AND cod=" + Biblio.sqlval(Biblio.copyArPozCom.get(i).getCod()) + "; ";
				}
			}
		}

        result = myBiblio.daHTTP_SQL(myQuerrymodificCodComanda);
        if (result == null) {
			mesaj("");
			return;
		}
	}

	private void insereazaComandaNoua() {
        String myQuerryInsert = "";
        String result = "";
		if (!myOcupat_meseList.get(myNr_meseList.indexOf(myNr_masa_transfer))) {
			if (laPachet) {
				Toast.makeText(this, "Nu puteti transfera produse la pachet pe o masa ocupata!",Toast.LENGTH_SHORT).show();
				return;
			}
			String myQuerrymodificCodComanda ="";
			for (int i=0; i < Biblio.copyArPozCom.size(); i++) {
				if (Biblio.copyArPozCom.get(i).getCantitatePlatita().compareTo(BigDecimal.ZERO)>0) {
					//daca am pus la pachet tot ce a mai ramas pe masa nu facem alta comanda ci transferam pozitiile pe comanda existenta
					if (Biblio.copyArPozCom.get(i).getCantitate().compareTo(
							Biblio.copyArPozCom.get(i).getCantitatePlatita()) == 0) {
						myQuerrymodificCodComanda = myQuerrymodificCodComanda +
								"UPDATE gest_esalon " +
								"SET nr_intern = ( SELECT nr_intern " +
								"FROM gest_comanda " +
								"WHERE nr_masa=" + Biblio.sqlval(myNr_masa_transfer.substring(0, 4).trim()) + " " +
								"AND inchis=0) " +
								"WHERE nr_intern=" + Biblio.sqlval(nr_intern) + " " +
								"AND cod =" + Biblio.sqlval(Biblio.copyArPozCom.get(i).getCod()) + "; ";
					} else {
						BigDecimal mySuma = Biblio.copyArPozCom.get(i).getCantitatePlatita()
								.multiply(Biblio.copyArPozCom.get(i).getPu())
								.setScale(2,BigDecimal.ROUND_HALF_UP);
						BigDecimal mySumaramasa = Biblio.copyArPozCom.get(i).getCantitate()
								.subtract(Biblio.copyArPozCom.get(i).getCantitatePlatita())
								.multiply(Biblio.copyArPozCom.get(i).getPu())
								.setScale(2,BigDecimal.ROUND_HALF_UP);
						myQuerrymodificCodComanda= myQuerrymodificCodComanda +
								"INSERT INTO gest_esalon " +
									" (nr_intern, cod, cod_gest, cantitate, suma,  pu_vanzare, nr_intpoz, stare_prod, obspoz, poz, nri_comand) " +
									" VALUES (" +
									"( SELECT nr_intern " +
										"FROM gest_comanda " +
										"WHERE nr_masa=" + Biblio.sqlval(myNr_masa_transfer.substring(0, 4).trim()) + "  " +
										"AND inchis=0), " +
									Biblio.sqlval(Biblio.copyArPozCom.get(i).getCod()) + ", " +
									Biblio.sqlval(String.valueOf(Biblio.copyArPozCom.get(i).getCod_gest())) + ", " +
									Biblio.copyArPozCom.get(i).getCantitatePlatita() + ", " +
									mySuma+", " +
									Biblio.copyArPozCom.get(i).getPu_vanzare() + ", " +
									Biblio.sqlval(myBiblio.da_urmat(this)) + ", " +
									Biblio.sqlval(String.valueOf(Biblio.copyArPozCom.get(i).getStare_prod())) + ", " +
									Biblio.sqlval("PREPARARE:" + Biblio.copyArPozCom.get(i).getPreparare().trim()) + ", " +
									"  1,  " + Biblio.sqlval(String.valueOf(Biblio.copyArPozCom.get(i).getNri_comand())) + " " +
									"); " +
								"UPDATE gest_esalon " +
									"SET cantitate = " +
									Biblio.copyArPozCom.get(i).getCantitate()
											.subtract(Biblio.copyArPozCom.get(i).getCantitatePlatita())+ ", " +
									"suma="+mySumaramasa+" " +
									"WHERE nr_intern=" + Biblio.sqlval(nr_intern) + " " +
									"AND cod=" + Biblio.sqlval(Biblio.copyArPozCom.get(i).getCod()) + "; ";
					}
				}
			}
            result = myBiblio.daHTTP_SQL(myQuerrymodificCodComanda);
            if (result != null) {
				finish();
			} else {
				mesaj("");
			}
			//scriere JURNAL
			myBiblio.scrieJurnal("----------------------------------------------------------------------");
			myBiblio.scrieJurnal("Transfer partial: de pe masa "+nrMasa+" pe masa "+myNr_masa_transfer+" "
					+ " , Masa "+nrMasa+" , " + Biblio.getOapplic_username());
			myBiblio.scrieJurnal("Produs transferat             Cant.       Valoare");
			for (int i=0; i < Biblio.copyArPozCom.size(); i++) {
				if (Biblio.copyArPozCom.get(i).getCantitatePlatita().compareTo(BigDecimal.ZERO)!=0) {
					myBiblio.scrieJurnal(
							myBiblio.fillSpace(Biblio.copyArPozCom.get(i).getDenumire().trim(),29)+ " " +
									myBiblio.fillSpace(Biblio.copyArPozCom.get(i).getCantitatePlatita()
											.setScale(2,BigDecimal.ROUND_HALF_UP).toString(),11)+" " +
									Biblio.copyArPozCom.get(i).getCantitatePlatita()
											.multiply(Biblio.copyArPozCom.get(i).getPu())
											.setScale(2,BigDecimal.ROUND_HALF_UP));
				}
			}
			myBiblio.scrieJurnal("Transfer partial finalizat.");
			myBiblio.scrieJurnal("----------------------------------------------------------------------");

			myBiblio.calcSumaComanda(nr_intern);
			myBiblio.calcSumaComanda(myNr_masa_transfer);

		} else {
			myNr_intern_masanoua = myBiblio.da_urmat(this);
			if (myNr_intern_masanoua.contentEquals(""))
				return;
			Date datacom = null;
			Time ttimecom = null;
			String myQuerryDatacom= " SELECT getdate() AS mytime ";
			try {
                result = myBiblio.daHTTP_SQL(myQuerryDatacom);
                if (result == null) {
					progress.dismiss();
					return;
				}
				JSONObject jsonobject = new JSONObject(result);
				JSONArray jarray = jsonobject.getJSONArray("recordset");
				String data = jarray.getJSONObject(0).getString("mytime");
				datacom=Date.valueOf(data.substring(0, 10));
				String time = data.substring(11, 19);
				ttimecom = Time.valueOf(time);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (laPachet) {
				myQuerryInsert="INSERT INTO gest_comanda " +
						"(tip_docum, nr_intern, data, ora, nr_masa, cod_ospata, id_aplicat, la_pachet) " +
						"VALUES ('COM', " +
						Biblio.sqlval(myNr_intern_masanoua) + ", " +
						"'" + datacom.toString() + "', " +
						"'" + ttimecom.toString() + "', " +
						Biblio.sqlval(myNr_masa_transfer) + ", "+ Biblio.getOapplic_iduser()+", 'AN',  1 )";
			} else {
				myQuerryInsert="INSERT INTO gest_comanda " +
                        "(tip_docum, nr_intern, data, ora, nr_masa, cod_ospata, id_aplicat) " +
                        "VALUES ('COM', " +
                        Biblio.sqlval(myNr_intern_masanoua) + ", " +
                        "'" + datacom.toString() + "', " +
                        "'" + ttimecom.toString() + "', " +
                        Biblio.sqlval(myNr_masa_transfer) + ", "+ Biblio.getOapplic_iduser()+", 'AN')";
			}
            result = myBiblio.daHTTP_SQL(myQuerryInsert);
            if (result == null) {
				progress.dismiss();
				return;
			}

			String myQuerrymodificCodComanda ="";
			for (int i=0; i < Biblio.copyArPozCom.size(); i++) {
				if (Biblio.copyArPozCom.get(i).getCantitatePlatita().compareTo(BigDecimal.ZERO)>0) {
					//cantitatea e transferata integral: mutam pozitia pe comanda noua
					if (Biblio.copyArPozCom.get(i).getCantitate().compareTo(
							Biblio.copyArPozCom.get(i).getCantitatePlatita()) == 0) {
                        String cd_where = "";
                        if (Biblio.copyArPozCom.get(i) != null && Biblio.copyArPozCom.get(i).getNr_intpoz() != null && !Biblio.copyArPozCom.get(i).getNr_intpoz().trim().isEmpty()) {
                            cd_where = " AND nr_intpoz = " + Biblio.sqlval(Biblio.copyArPozCom.get(i).getNr_intpoz().trim());
                        }
						myQuerrymodificCodComanda = myQuerrymodificCodComanda +
                                " UPDATE gest_esalon " +
								"SET nr_intern = " + Biblio.sqlval(myNr_intern_masanoua) + " " +
								"WHERE nr_intern=" + Biblio.sqlval(nr_intern) + " " +
								"AND cod=" + Biblio.sqlval(Biblio.copyArPozCom.get(i).getCod()) + cd_where + "; ";
					} else {
						BigDecimal mySuma = Biblio.copyArPozCom.get(i).getCantitatePlatita()
								.multiply(Biblio.copyArPozCom.get(i).getPu())
								.setScale(2,BigDecimal.ROUND_HALF_UP);
						BigDecimal mySumaramasa = Biblio.copyArPozCom.get(i).getCantitate()
								.subtract(Biblio.copyArPozCom.get(i).getCantitatePlatita())
								.multiply(Biblio.copyArPozCom.get(i).getPu())
								.setScale(2,BigDecimal.ROUND_HALF_UP);
                        String cd_where = "";
                        if (Biblio.copyArPozCom.get(i) != null && Biblio.copyArPozCom.get(i).getNr_intpoz() != null && !Biblio.copyArPozCom.get(i).getNr_intpoz().trim().isEmpty()) {
                            cd_where = " AND nr_intpoz = " + Biblio.sqlval(Biblio.copyArPozCom.get(i).getNr_intpoz().trim());
                        }
						myQuerrymodificCodComanda= myQuerrymodificCodComanda +
								"INSERT INTO gest_esalon " +
									" (nr_intern, cod, cod_gest, cantitate, suma,  pu_vanzare, nr_intpoz, stare_prod, obspoz, poz, k_tva_poz, nri_comand) " +
									" VALUES (" +
									Biblio.sqlval(myNr_intern_masanoua) + ", " +
									Biblio.sqlval(Biblio.copyArPozCom.get(i).getCod()) + ", " +
									Biblio.sqlval(String.valueOf(Biblio.copyArPozCom.get(i).getCod_gest())) + ", " +
									Biblio.copyArPozCom.get(i).getCantitatePlatita() + ", " +
									mySuma+", " +
									Biblio.copyArPozCom.get(i).getPu_vanzare() + ", " +
									Biblio.sqlval(myBiblio.da_urmat(this)) + ", " +
									Biblio.sqlval(String.valueOf(Biblio.copyArPozCom.get(i).getStare_prod())) + ", " +
									Biblio.sqlval("PREPARARE:" + Biblio.copyArPozCom.get(i).getPreparare().trim()) + ", " +
									"  1, " +
									" " + Biblio.copyArPozCom.get(i).getK_tva() + ", " +
									" " + Biblio.sqlval(String.valueOf(Biblio.copyArPozCom.get(i).getNri_comand())) + " " +
									"); " +
								"UPDATE gest_esalon " +
									"SET cantitate = " +
										Biblio.copyArPozCom.get(i).getCantitate()
												.subtract(Biblio.copyArPozCom.get(i).getCantitatePlatita()) + ", " +
									"suma="+mySumaramasa+" " +
									"WHERE nr_intern=" + Biblio.sqlval(nr_intern) + " " +
									"AND cod=" + Biblio.sqlval(Biblio.copyArPozCom.get(i).getCod()) + cd_where + "; ";
					}
				}
			}

            result = myBiblio.daHTTP_SQL(myQuerrymodificCodComanda);
            if (result != null) {
				finish();
			} else {
				mesaj("");
			}
			//scriere JURNAL
			myBiblio.scrieJurnal("----------------------------------------------------------------------");
			myBiblio.scrieJurnal("Transfer partial: de pe masa "+nrMasa+" pe masa "+myNr_masa_transfer+" "
					+ " , Masa "+nrMasa+" , " + Biblio.getOapplic_username());
			myBiblio.scrieJurnal("Produs transferat             Cant.       Valoare");
			for (int i=0; i < Biblio.copyArPozCom.size(); i++) {
				if (Biblio.copyArPozCom.get(i).getCantitatePlatita().compareTo(BigDecimal.ZERO)!=0) {
					myBiblio.scrieJurnal(
							myBiblio.fillSpace(Biblio.copyArPozCom.get(i).getDenumire().trim(),29)+ " " +
									myBiblio.fillSpace(Biblio.copyArPozCom.get(i).getCantitatePlatita().
											setScale(2,BigDecimal.ROUND_HALF_UP).toString(),11)+" " +
									Biblio.copyArPozCom.get(i).getCantitatePlatita().
											multiply(Biblio.copyArPozCom.get(i).getPu())
											.setScale(2,BigDecimal.ROUND_HALF_UP));
				}
			}
			myBiblio.scrieJurnal("Transfer partial finalizat.");
			myBiblio.scrieJurnal("----------------------------------------------------------------------");

		}

		myBiblio.calcSumaComanda(nr_intern);
		myBiblio.calcSumaComanda(myNr_intern_masanoua);

	}

	private ProgressDialog PDiag;
	private void discount(){
		if (arPozCom.size()==0){
			Toast.makeText(sconsum2.this,
					"Valoarea notei de plata este 0! \n"+
							" Nu puteti acorda reduceri.",
					Toast.LENGTH_SHORT).show();
			return;
		}
		PDiag = ProgressDialog.show(sconsum2.this, "Asteptati", "Verificari...", true);
		final boolean[] maiAmDiscount={false};
		new Thread(new Runnable() { public void run() {
            dbManager.delete(1);
            for(int i =0;i<arPozCom.size();i++)
            {
                if(arPozCom.get(i).getCod().substring(0,4).equalsIgnoreCase("DISC"))
                {
                    maiAmDiscount[0]=true;
                    break;
                }
                arPozCom.get(i).setfDiscount(e_prod_fara_discount(arPozCom.get(i).getCod()));
                if(!e_prod_fara_discount(arPozCom.get(i).getCod()))
                    dbManager.insert(arPozCom.get(i).getCod(),
                            arPozCom.get(i).getK_tva(),
                            arPozCom.get(i).getCod_gest(),
                            (arPozCom.get(i).getCantitate()).multiply(arPozCom.get(i).getPu_vanzare()));
            }

            runOnUiThread(new Runnable() { @TargetApi(Build.VERSION_CODES.HONEYCOMB)  public void run()
            {PDiag.dismiss();

				if(maiAmDiscount[0])
                {
                    dbManager.delete(1);
                    Toast.makeText(sconsum2.this,
                            "Nu puteti acorda doua reduceri pe o nota de plata; Eliminati mai intai reducerea existenta!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
			if (calculTotalptDiscount().compareTo(BigDecimal.ZERO)==0){
				Toast.makeText(sconsum2.this,
						"Valoarea produselor la care se poate acorda discount este 0! \n"+
								" Nu puteti acorda discount-uri.",
						Toast.LENGTH_SHORT).show();
                dbManager.delete(1);
				return;
			}
			afis_ecran_discount();

		}
	});
}
}).start();
}

	private boolean e_prod_fara_discount(String cod){
		boolean e_fara_disco=false;
		String result = "";
		String myQuerry="SELECT gr1.fdiscount,  " +
				"gr2.fdiscount as fdiscount2,  " +
				"n.fdiscount as fdiscprod " +
				" FROM gest_nomencla gr1, " +
				"  gest_nomencla n " +
				" LEFT JOIN gest_nomencla gr2 ON " +
				"  gr2.cod = n.cod_grupa2 " +
				"   WHERE n.cod_grupa = gr1.cod " +
				"  AND n.cod =" + Biblio.sqlval(cod) + " " ;
		try {
            result = myBiblio.daHTTP_SQL(myQuerry);
            if (result == null) {
				return e_fara_disco;
			}
			JSONArray jarray = (new JSONObject(result)).getJSONArray("recordset");
			JSONObject recordLine = jarray.getJSONObject(0);
			if (recordLine.getBoolean("fdiscount")
					|| recordLine.getBoolean("fdiscount2")
					|| recordLine.getBoolean("fdiscprod")) {
				e_fara_disco = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return e_fara_disco;
	}

}
