package com.example.mobilewaitersl;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Vibrator;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import com.example.mobilewaitersl.utils.MessageDisplayer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class sconsum2 extends Activity {
	private Vibrator vibe; 	
	private ProgressDialog progress;
	private LinearLayout layAdaug;
	private Button cmdSterg,cmdPreparare,cmdNota;
	
	private Biblio myBiblio;
	private HappyHour happyHour ;
	private String nrMasa,nrPlan;
	private BigDecimal sCantitate=java.math.BigDecimal.ZERO;
	private ArrayAdapter<String> listAdapter ;
	private ArrayList<String> myListCons  = new ArrayList<String>();   
	private ArrayList<String> myNomeList = new ArrayList<String>();
	private ArrayList<String> myNomeDen = new ArrayList<String>();
	private ArrayList<String> myNomeCod = new ArrayList<String>();
	private ArrayList<String> myNomeUm = new ArrayList<String>();
	private ArrayList<Integer> myNomeKtva = new ArrayList<Integer>();
	private ArrayList<BigDecimal> myPu= new ArrayList<BigDecimal>();
	private ArrayList<String> myTipNome= new ArrayList<String>();
	private ArrayList<BigDecimal> myPu_vanzare = new ArrayList<BigDecimal>();
	private ArrayList<String> arSectii  = new ArrayList<String>();
	private int sectieCurenta = 1;
	private ArrayList<String> arSectii_cod_grupe  = new ArrayList<String>();
	private ArrayList<String> arSectii_cod_gest  = new ArrayList<String>();
	private boolean e_grupa = true;
	private String cod_produs_grupa = "";
	 public static ArrayList<pozcom> arPozCom  = new ArrayList<pozcom>();
	 private pozcom rNewPozCom = new pozcom();
	 private GridView grdNome ;
	 private int positionGlobal ;
	 /**
	  * A value of -1 means no position is selected.
	  */
	 private int pozSelectat=-1 ;
	 private ListView myList;
	 private String nr_intern;
	 private String SELCLIENT = "";
	 private String ID_PLATA = "";
	 private Boolean isPartiala = false;

 /**
  * An empty order counts as fully sent. Any position whose state is null or empty makes this
  * false.
  */
 private boolean toateProduseleSuntBonate(){
	 for(int i=arPozCom.size()-1;i>=0;i--) {
		 if(arPozCom.get(i).getStare_prod() == null || arPozCom.get(i).getStare_prod().isEmpty())
			 return false;
	 }
	 return true;
 }
 private void cmdNotaAction(){
	 vibe.vibrate(100);
	 // The button is disabled to block a second tap. Every early exit enables it again, and after
	 // a launch it is enabled in onActivityResult.
	 cmdNota.setEnabled(false);	 

		 if(myBiblio.testConxiuneAPI() == false)
		 {
			 mesaj("");
			 cmdNota.setEnabled(true);
			 return ;
		 }
		// A missing internal number is reported as the table having been opened on two devices at
		// once.
		if(comandaAreNumarIntern(nr_intern) == false) {
			progress.dismiss();
			String msg_err = "Nu se poate realiza salvarea comenzii!\n\nCauză posibilă:\nMasa a fost deschisă simultan pe două dispozitive";
			String err_hint = "Refaceți comanda!";
			MessageDisplayer.displayWarning(sconsum2.this, "Atentie!",
					msg_err, err_hint, "Ok", true, true, false);
			cmdNota.setEnabled(true);
			return ;
		}
		NfcManager manager = null;
		// NfcManager needs API level 10. Below that, adapter stays null, and bracelet payment
		// shows the NFC warning.
		if(Build.VERSION.SDK_INT >= 10)
			manager = (NfcManager) getApplicationContext().getSystemService(Context.NFC_SERVICE);

		NfcAdapter adapter = null;
		if(Build.VERSION.SDK_INT >= 10)
			adapter = manager.getDefaultAdapter();

		// With PLATA BRATARA set to ON, payment goes through TipPlata_cuNFC. Otherwise it goes
		// through TipPlata_fNFC with mod 1. Both use request code 1.
		if (myBiblio.daconfig("PLATA BRATARA").equalsIgnoreCase("ON"))
		{
			if (adapter == null || adapter.isEnabled() == false) {
				MessageDisplayer.displayMessage(sconsum2.this, "Atentie!",
						"Detectarea NFC-ului a esuat. Reincercati emiterea notei de plata.", "OK");
				cmdNota.setEnabled(true);
			}
			else {
				progress.dismiss();
				if (verificari_nota()) {
					// ---launch TipPlata
					Intent myCallerIntent = new Intent(getApplicationContext(), TipPlata_cuNFC.class);
					myCallerIntent.putExtra("total", calculTotal().toString());
					myCallerIntent.putExtra("selclient",SELCLIENT);
					myCallerIntent.putExtra("idplata",ID_PLATA);
					myCallerIntent.putExtra("nr_intern",nr_intern);
					startActivityForResult(myCallerIntent, 1);
				}
			}
		}
	 	else {
			if (verificari_nota()) {
				// ---launch TipPlata
				Intent myCallerIntent = new Intent(getApplicationContext(), TipPlata_fNFC.class);
				myCallerIntent.putExtra("total", calculTotal().toString());
				myCallerIntent.putExtra("selclient", SELCLIENT);
				myCallerIntent.putExtra("idplata", ID_PLATA);
				myCallerIntent.putExtra("nr_intern", nr_intern);
				myCallerIntent.putExtra("mod", 1);
				startActivityForResult(myCallerIntent, 1);
			}
		}
 }
 
	/**
	 * Se parcurg produsele din lista de comanda ce trebuie pregatite.
	 * @return verific daca s-au marcat produsele cerute in reteta asociate produselor din comanda.
     */
	private boolean verificari_nota() {
		// Quantities are summed per product code first, so split lines of the same product count
		// together. The associated product (codambal) must then appear on at least as many rows as
		// that sum. Rows are counted, not their quantities. For example, product A ordered as 2 +
		// 1 with codambal X needs three X rows, so two X rows fail the check.
		if (myBiblio.daconfig("VERIFICARE SERVICII ASOCIATE LA PRODUSE RESTAURANT").contentEquals("ON")) {
			HashMap<String,pozcom> pozcom_tmp = new HashMap<>();
			for (int i=0; i<arPozCom.size(); i++) {
				pozcom pozcom1 = arPozCom.get(i);

				// se iau in calcul doar produsele cu tip definit
				if (pozcom1.getTip() == null || pozcom1.getTip().trim().isEmpty())
					continue;

				String cod = pozcom1.getCod();
				if (pozcom_tmp.containsKey(cod)){
					// cumuleaza cantitatea pe codul produsului
					pozcom_tmp.get(cod).setCantitate(pozcom_tmp.get(cod).getCantitate().add(pozcom1.getCantitate()));
				}
				else {
					// Fresh copies are made here so that adding quantities never changes the
					// positions in arPozCom.
					pozcom pozcom_new = new pozcom();
					pozcom_new.setCantitate(pozcom1.getCantitate());
					pozcom_new.setCod(pozcom1.getCod());
					pozcom_new.setDenumire(pozcom1.getDenumire());
					pozcom_tmp.put(cod,pozcom_new);
				}
			}

			// verific fiecare produs cumulat
			for(Map.Entry<String,pozcom> entry : pozcom_tmp.entrySet())
			{
				pozcom pozcom1 = entry.getValue();
				String cod = pozcom1.getCod();
				BigDecimal cant_pr_asoc = pozcom1.getCantitate();

				String cod_pr_asoc = myBiblio.dacSQL("gest_nomencla","codambal","cod = "+Biblio.sqlval(cod)).trim();// produsul auxiliar asociat produsului curent.

				// A product with no associated code, or with a total quantity of zero, is not
				// checked.
				if (!cod_pr_asoc.isEmpty() && cant_pr_asoc.compareTo(BigDecimal.ZERO) != 0 ) {

					BigDecimal countAsoc = BigDecimal.ZERO;

					// numar randurile din comanda cu produsul asociat
					for (int i = 0; i < arPozCom.size(); i++) {
						pozcom pozcom_asoc = arPozCom.get(i);
						if (pozcom_asoc.getCod().trim().contentEquals(cod_pr_asoc)) {
							countAsoc = countAsoc.add(BigDecimal.ONE);
						}
					}
					if (countAsoc.compareTo(cant_pr_asoc) < 0) {
						String mesaj = "Nu ati marcat produsele aferente produsului:\n" + pozcom1.getDenumire().trim();
						String mesaj_corect = "";
						MessageDisplayer.displayWarning(sconsum2.this, "Atenție",
								mesaj, mesaj_corect, "OK", false, false, false);

						// The caller disabled the note button, so a failed check must enable it
						// again.
						cmdNota.setEnabled(true);
						return false;
					}
				}
			}
		}
		return true ;
	}
 private void adaug_fel(int f){
     // These are separator rows for courses 1 to 3, at zero price and quantity 1. Any other f
     // keeps the name and code already held in rNewPozCom.
     rNewPozCom.setUm("BUC");
     if(f==1) {
         rNewPozCom.setDenumire("----- FELUL 1 -----");
         rNewPozCom.setCod("FELP1");
     }
     if(f==2) {
         rNewPozCom.setDenumire("----- FELUL 2 -----");
         rNewPozCom.setCod("FELP2");
     }
     if(f==3) {
         rNewPozCom.setDenumire("----- FELUL 3 -----");
         rNewPozCom.setCod("FELP3");
     }
     rNewPozCom.setPu(BigDecimal.ZERO);
     rNewPozCom.setPu_vanzare(BigDecimal.ZERO);
     rNewPozCom.setCantitate(BigDecimal.ONE);
     rNewPozCom.setCod_produs("");
     rNewPozCom.setCod_gest("BUCA");
     rNewPozCom.setNr_intpoz(myBiblio.da_urmat(sconsum2.this));
     Adaug_Produs(10);
 }
 private void dialogTextInput(){
	 
	    AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
	    builder1.setTitle("Introduceti cantitatea");

	    final EditText input = new EditText(this);
	    // The input type has no signed flag, so the keyboard offers no minus sign.
	    input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
	    builder1.setView(input);

	    builder1.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (input.getText().toString().equalsIgnoreCase("")){
					Toast.makeText(getApplicationContext(),"Nu ati introdus cantitatea!" , Toast.LENGTH_LONG).show();
				} else {
					if (BigDecimal.valueOf(Double.parseDouble(input.getText().toString())).compareTo(BigDecimal.ZERO)== 0) {
						Toast.makeText(getApplicationContext(),"Introduceti o cantitate mai mare ca 0." , Toast.LENGTH_LONG).show();
					}else{
						try{
							sCantitate=BigDecimal.valueOf(Double.parseDouble(input.getText().toString()));
							rNewPozCom.setCantitate(sCantitate);
							Adaug_Produs(positionGlobal);	
						}
						catch(Exception ex){
							Toast.makeText(getApplicationContext(),ex.toString() , Toast.LENGTH_LONG).show();
						}				
					}	
				}				
			  }
			});
	    builder1.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    dialog.cancel();
			  }
			});
	    builder1.show();
 }
 private void afis_lista(){
		myListCons.clear(); 

        if(arPozCom != null){
     	// Rows are built from the last position to the first, so the newest position is shown at
     	// the top. Display row r therefore matches arPozCom index size-1-r.
     	for (int i=arPozCom.size()-1;i>=0;i--){
			BigDecimal big = arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu());
			
			// The second argument 4 is ROUND_HALF_UP, so 2.345 becomes 2.35.
			big=big.setScale(2,4);
     		
     		String rand2;
     		rand2=arPozCom.get(i).getCantitate().toString() + " X " ;
     		rand2= rand2 + arPozCom.get(i).getPu().setScale(2,4).toString() + " lei";
     		String m_preparare = arPozCom.get(i).getPreparare().trim();
			if (!m_preparare.isEmpty() && !m_preparare.equalsIgnoreCase("")){
				rand2=rand2+"\n(" + m_preparare +")";
			}
     		if (arPozCom.get(i).getStare_prod().isEmpty()){
     			rand2=rand2+"\n"+" -- NEBONAT -- ";
     		}
     		if (arPozCom.get(i).getStare_prod().equalsIgnoreCase("A")){
     			rand2=rand2+"\n"+" - IN ASTEPTARE -";
     		}
     		myListCons.add(arPozCom.get(i).getDenumire().trim()+"\n"+rand2); 
		}
        }
     	listAdapter = new ArrayAdapter<String>(this, R.layout.listproduserow, myListCons);
		
		myList.setAdapter(listAdapter);
		setTitle("Total: "+calculTotal().toString()+" lei"+" (masa: "+nrMasa.trim()+" - "+ Biblio.getOapplic_username().trim() +")");
 } 

 private void veri_sterg_poz(){
	 if(pozSelectat==-1) {
	     Toast.makeText(getApplicationContext(),"Alegeti o pozitie din lista.", Toast.LENGTH_LONG).show();
	     return ;
	 }
	 
	 // Rows with cod_gest RSGR cannot be removed on their own. They go away together with the
	 // product they are attached to.
	 if(arPozCom.get(pozSelectat).getCod_gest().equals("RSGR")) {
	 	String mesaj = "Nu se poate elimina ambalajul!Este recomandat sa eliminati produsul corespondent acestui ambalaj.";
	 	MessageDisplayer.displayMessage(sconsum2.this, "Eliminare produs", mesaj, "OK");
	 	return ;
	 }
	 // An empty state means the position was never sent, so it is removed directly. Sent positions
	 // can only be reversed by users with the abbreviation ADM, OSPSE or OSPST.
	 if(arPozCom.get(pozSelectat).getStare_prod().isEmpty())
	 {
		 sterg_poz();
	 }else{
		String abreviere = Biblio.getOapplic_abreviere();
		if(!(abreviere.equals("ADM") || abreviere.equals("OSPSE") || abreviere.equals("OSPST"))) {
			Toast.makeText(this, "Acest utilizator nu are drepturi de stornare!", Toast.LENGTH_SHORT).show();
		}else{
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   builder.setMessage("Atentie! Produsul este bonat.\n\nDoriti sa efectuati stornarea acestuia?")
		     .setCancelable(false)
		     .setPositiveButton("Da", new DialogInterface.OnClickListener() {
		    	 public void onClick(DialogInterface dialog, int id) {
		    		 stornare();
		    		 cmdSterg.setVisibility(View.GONE);
		    		 cmdPreparare.setVisibility(View.GONE);
		    	 }
		     })
		     .setNegativeButton("Nu", new DialogInterface.OnClickListener() {
		    	 public void onClick(DialogInterface dialog, int id) {
		    		 dialog.cancel();
					 cmdSterg.setVisibility(View.GONE);
					 cmdPreparare.setVisibility(View.GONE);
		    	 }
		     });
			 AlertDialog alert = builder.create();
		   alert.show();
		}
	 }
 }
	private void sterg_poz() {
		sterg_ambalaje_asociate(arPozCom.get(pozSelectat));
		arPozCom.remove(pozSelectat);
		cmdSterg.setVisibility(View.GONE);
		pozSelectat=-1;
		cmdPreparare.setVisibility(View.GONE);
		afis_lista();

		setTitle("Total: " + calculTotal().toString() + " lei" + " (masa: " + nrMasa.trim() + " - " + Biblio.getOapplic_username().trim() + ")");
	}

	private void sterg_ambalaje_asociate(pozcom produsCurent) {
		Iterator<pozcom> it = arPozCom.iterator();
		while (it.hasNext()){
		   pozcom produs = it.next();
		   // Removes the rows whose Nri_comand equals this product's Nr_intpoz, meaning the rows
		   // attached to it. If Nr_intpoz is null, nothing is removed. Iterator.remove lets the
		   // list be changed while it is being walked.
		   if (produsCurent.getNr_intpoz() != null && produsCurent.getNr_intpoz().equals(produs.getNri_comand())) {
			   it.remove();
		   }
		}
	}


	@Override
	public void onBackPressed() {
		layAdaug.setVisibility(View.VISIBLE);
		myRenunt();		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		setTitle("Total: "+calculTotal().toString()+" lei"+" (masa "+nrMasa+" - "+ Biblio.getOapplic_username().trim()+")");
		// Request codes 1 and 5 both finish the payment. They differ only in the last flag, which
		// is true for 1 and false for 5.
		if (requestCode == 1){ 
			if (data != null){ 
				Integer myIdplata=0;
				myIdplata  = Integer.parseInt(data.getStringExtra("idplata"));	
				String mySuma_alta = data.getStringExtra("suma_alta");
				String myCod_parten = data.getStringExtra("cod_parten");
				String myObiect = data.getStringExtra("obiect");
			    // When SELCLIENT is "1", an empty partner code stops here, before the button is
			    // enabled and before super is called.
			    if (SELCLIENT.compareToIgnoreCase("1") == 0){
			   		if (myCod_parten.compareToIgnoreCase("") == 0){
				   		mesaj("Nu s-a ales clientul!");
				   		return;
			   		}
			   	}
			    myNotaPlataFin(myIdplata,mySuma_alta,myCod_parten,myObiect,true);
			    cmdNota.setEnabled(true);
			}	
			cmdNota.setEnabled(true);
		}
		// Result codes 2, 3 and 4 are checked whatever the request code was.
		if (resultCode == 2){ 
			isPartiala  = true;
			plata_partialaFin();
		}
		if (resultCode == 3){ 
			get_mese(1);			
		}
		if (resultCode==4){
			// The list returned by the recipe screen is stored on the selected position. The
			// shared temporary list is then cleared so that it cannot be attached again.
			arPozCom.get(pozSelectat).produseRetetaList =myBiblio.clone(Biblio.temporaryList) ; // salvez lista returnata de activity pe pozitia curenta in poz com
			Biblio.temporaryList.clear();
			Log.i("sconsum_retv", "Revenire din ecran reteta variabila");
		}

		if (requestCode == 5){
			if (data != null){
				Integer myIdplata=0;
				myIdplata  = Integer.parseInt(data.getStringExtra("idplata"));
				String mySuma_alta = data.getStringExtra("suma_alta");
				String myCod_parten = data.getStringExtra("cod_parten");
				String myObiect = data.getStringExtra("obiect");
				if (SELCLIENT.compareToIgnoreCase("1") == 0){
					if (myCod_parten.compareToIgnoreCase("") == 0){
						mesaj("Nu s-a ales clientul!");
						return;
					}
				}
				myNotaPlataFin(myIdplata,mySuma_alta,myCod_parten,myObiect,false);
				cmdNota.setEnabled(true);
			}
			cmdNota.setEnabled(true);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
 private void myRenunt(){
	 if(arPozCom != null){
		 if (arPozCom.isEmpty() == false){
			 String mystare="C";
				for(int i=0;i<arPozCom.size();i++){
			 		// The loop stops at the first position with a null or empty state, so mystare
			 		// is blank exactly when some position is unsent.
			 		mystare=arPozCom.get(i).getStare_prod();
			 		if (mystare==null||mystare.trim().equalsIgnoreCase("")){
			 			break;
			 		}
			 	}	
		 		
		 		if (mystare==null||mystare.trim().equalsIgnoreCase("")){
		 			   AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 			   builder.setMessage("Atentie! Exista produse nebonate.\n\nSunteti sigur ca doriti sa renuntati la comanda?")
		 			     .setCancelable(false)
		 			     .setPositiveButton("Da", new DialogInterface.OnClickListener() {
		 			    	 public void onClick(DialogInterface dialog, int id) {
		 			    		 myRenunt_fin();			    		 
		 			    	 }
		 			     })
		 			     .setNegativeButton("Nu", new DialogInterface.OnClickListener() {
		 			    	 public void onClick(DialogInterface dialog, int id) {
		 			    		 dialog.cancel();
		 			    	 }
		 			     });
		 			   AlertDialog alert = builder.create();
		 			   alert.show();
		 			   return;
		 		}			 					
			myRenunt_fin();				
		}else{
			myRenunt_fin();	
		}
	 }else{
		 myRenunt_fin();	
	 }	
 }
 /**
  * arPozCom is static, so it is cleared here to keep the next order from starting with these
  * positions.
  */
 private void myRenunt_fin(){
		if ( (arPozCom != null) && ( !arPozCom.isEmpty() ) ){
			arPozCom.clear();
		 }			
		veri_exist_poz();
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);
		finish();		
 }
 private void get_sectii(){
	 try {
		   String querry = "";
		   String resultHttp = "";
		 	 // Wrapping cod_plan in commas makes the match exact on whole list items. For example,
		 	 // "1,12" becomes ",1,12,", which matches plan 12 but not plan 2. Sections with an
		 	 // empty cod_plan belong to every plan.
		 	 querry = "SELECT sectie" + "  ,cod_grupe" + "  ,cod_gest " + " FROM gest_sectiial " + " WHERE cod_plan='' " + "       OR (cod_plan<>''" + " " + " AND  ',' + UPPER(RTRIM(ltrim(cod_plan)))+ ',' LIKE '%,' + "
			 			 + Biblio.sqlval(nrPlan) + " + ',%' ) " + " ORDER by pozitie ";
		   resultHttp = myBiblio.daHTTP_SQL(querry);
			if (resultHttp == null ) {
				mesaj(""); 
				return ;
			}
		 	JSONArray jArray = new JSONObject(resultHttp).getJSONArray("recordset");

			for (int i = 0; i < jArray.length(); i++) {
		 		JSONObject json_data = jArray.getJSONObject(i);
		 		arSectii.add(json_data.getString("sectie").trim());
		 		arSectii_cod_grupe.add(json_data.getString("cod_grupe").trim());
		 		arSectii_cod_gest.add(json_data.getString("cod_gest").trim());
		 	}
		 	
	 
	 } catch (Exception e) { 
		 Toast.makeText(getApplicationContext(),"Eroare: "+e.getMessage() ,Toast.LENGTH_SHORT).show();
		 e.printStackTrace();
		 Log.v("Error connection",""+ e.getMessage());
	 }
	 // When the query fails or returns no rows, two default sections are used. The three section
	 // lists stay parallel, with one entry per index.
	 if (arSectii.isEmpty()){
		 arSectii.add("Bar");
		 arSectii_cod_grupe.add("B");
		 arSectii_cod_gest.add("BAR");
		 arSectii.add("Bucatarie");
		 arSectii_cod_grupe.add("M");
		 arSectii_cod_gest.add("BUCA");
	 }
 }
 /**
  * nrSectie is 1-based, so section 1 reads index 0 of the section lists.
  */
 private void get_grupe(final int nrSectie){
	 
	 if(myBiblio.testConxiuneAPI() == false)
	 {
		 String mesaj = "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.";
		 MessageDisplayer.displayMessage(sconsum2.this, "Atentie!", mesaj, "OK");
		 return ;
	 }

	 set_cmd_color(nrSectie);
	 this.e_grupa = true ;
	 sectieCurenta = nrSectie;
	 rNewPozCom.setCod_gest(arSectii_cod_gest.get(nrSectie-1));
	 cod_produs_grupa = arSectii_cod_grupe.get(nrSectie-1);
 	 // This is the reverse of the section match. Here the section's group list, wrapped in commas,
 	 // must contain the product's cod_produs. For example, cod_grupe "B,C" becomes ",B,C,", which
 	 // matches a cod_produs of C.
 	 String myCod_Sectie = "," + arSectii_cod_grupe.get(nrSectie-1) + ",";

	 myNomeList.clear();
	 myNomeDen.clear();
	 myNomeCod.clear();
	 myNomeUm.clear();
	 myNomeKtva.clear();
	 myPu.clear();
	 myTipNome.clear();
	 myPu_vanzare.clear();
	 try {
	 	 String querry = "";
		 String resultHttp = "";
		 querry = "SELECT denumire, cod, um, round(pret_van,2) as pret_van, tip "+", doar_happh " +
				 " FROM gest_nomencla " +
				 " WHERE tip='G' " +
				 " AND " + Biblio.sqlval(myCod_Sectie) + " LIKE '%,' + UPPER(RTRIM(ltrim(cod_produs))) + ',%'" +
				 " AND inactiv = 0 " +
				 " ORDER BY poz_afis, denumire " ;
			resultHttp = myBiblio.daHTTP_SQL(querry);
			if (resultHttp != null) {

				JSONArray jArray = new JSONObject(resultHttp).getJSONArray("recordset");
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject json_data = jArray.getJSONObject(i);
					String cod = json_data.getString("cod").trim();
                    // inserez in lista doar produsele ce nu sunt valabile doar in happy hour sau doar cele care sunt asociate happy hour
					if(json_data.getBoolean("doar_happh") == false || happyHour.e_grupa_happy_hour(cod)) {
						myNomeList.add(json_data.getString("denumire").trim());
						myNomeDen.add(json_data.getString("denumire").trim());
						myNomeCod.add(cod);
						myNomeUm.add(json_data.getString("um").trim());
						myTipNome.add(json_data.getString("tip").trim());
						// The second argument 4 is BigDecimal.ROUND_HALF_UP, so 12.345 becomes
						// 12.35. myPu and myPu_vanzare start out equal. All the myNome and price
						// lists stay index-aligned with the grid.
						myPu.add(BigDecimal.valueOf(Double.parseDouble(json_data.getString("pret_van").trim())).setScale(2, 4));
						myPu_vanzare.add(BigDecimal.valueOf(Double.parseDouble(json_data.getString("pret_van").trim())).setScale(2, 4));
					}
				}
			}
			listAdapter = new ArrayAdapter<String>(this, R.layout.simplerow, myNomeList);
	        grdNome.setAdapter(new gridAdapter_grupa(this, myNomeList,myNomeCod));
	 
	 } catch (Exception e) { 
		 Toast.makeText(getApplicationContext(),"Eroare: "+e.getMessage() ,Toast.LENGTH_SHORT).show();
		 e.printStackTrace();
		 Log.v("Error connection",""+ e.getMessage());
	 }	 
 }
}
