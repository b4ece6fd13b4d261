/*
 * Drives the screen where a waiter edits one open order of a table. Sections, groups and products
 * are fetched as JSON recordsets into index-aligned lists behind a grid, and each tap builds a
 * line in rNewPozCom that Adaug_Produs copies, or merges, into the static arPozCom list. Lines
 * start with an empty stare_prod; act_pozi_esalon writes them to gest_esalon as 'P' or 'A', with
 * 'C' for DISCN and ADAON. The same screen prints proformas, pays the whole bill or part of it,
 * moves or splits the order onto another table, and adds discount, bacsis and packaging lines.
 * Child activities report back through onActivityResult, and a full payment ends in
 * ValidareComandaFinaliz, which polls the print status before finalizareComanda clears the list.
 * The overridden finish releases the table's islock flag before the activity may close.
 */
package com.example.mobilewaitersl;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Vibrator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import com.example.mobilewaitersl.generics.popups.BacsisPopup;
import java.math.BigDecimal;
import java.util.ArrayList;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Toast;
import com.example.mobilewaitersl.utils.MessageDisplayer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.text.InputType;
import android.util.Log;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import java.sql.Date;
import java.sql.Time;
import android.database.Cursor;
import android.view.WindowManager;
import com.example.mobilewaitersl.utils.SelectsoftLoader;

public class sconsum2 extends Activity {
	
	/**
	 * Text typed in the preparation dialog, held between that dialog's Accept handler and
	 * insertModPrep, which writes it onto the selected line.
	 */
	private String m_Preparare = "";

	/**
	 * Working quantity, mirrored in txtCantitate by the plus, minus and half buttons; reset_vars
	 * sets it back to 1 after each added line.
	 */
	private BigDecimal sCantitate = new BigDecimal(0);

	/**
	 * Order lines in the order they were added, so index 0 is the oldest. onCreate replaces it
	 * with the application-level list, plata_partiala and transfer_partial hand this same object
	 * to Biblio.copyArPozCom, and the ListView shows it reversed.
	 */
	public static ArrayList<pozcom> arPozCom = new ArrayList<pozcom>();

	/**
	 * Routes the popup's insertBacsis callback into the enclosing activity, where inserareBacsis
	 * appends a line with quantity 1 and the entered value as unit price.
	 */
	private class InsertBacsis extends BacsisPopup {
		public InsertBacsis(Context c, BigDecimal total) {
			super(c, total);
		}

		@Override
		public void insertBacsis(BigDecimal total, BigDecimal procent) {
			sconsum2.this.inserareBacsis(total, procent);
		}
	}

	/**
	 * Blocking progress dialog reused by onCreate, discount, addDiscount and deleteDiscountFromDB;
	 * each of them shows a new instance and dismisses it on its own paths.
	 */
	private ProgressDialog PDiag;
	private Button cmd1;
	private Button cmd2;
	private Button cmd3;
	private Button cmd4;
	private Button cmd5;
	private Button cmd6;
	private Button cmdAltele;
	private Button cmdBacsis;
	private Button cmdBon;
	private Button cmdCaut;
	private Button cmdF1;
	private Button cmdF2;
	private Button cmdF3;
	private Button cmdJumate;
	private Button cmdMinus;
	private Button cmdNota;
	private Button cmdPlus;
	private Button cmdPreparare;
	private Button cmdProdus;
	private Button cmdRenunt;
	private Button cmdSterg;
	private LinearLayout layAdaug;
	private ArrayAdapter<String> listAdapter;
	/**
	 * nr_intern of an order created by insereazaComandaPlatita or insereazaComandaNoua;
	 * insereazaComandaPlatita leaves it empty on any failure, and myNotaPlataFin stops when it
	 * finds it empty.
	 */
	private String myNr_intern_masanoua;
	private String nrMasa;
	private String nrPlan;
	/**
	 * Progress dialog for grid taps and cmdBon; the payment, list_bon and new-order paths dismiss
	 * it only after checking for null, because it may never have been shown.
	 */
	private ProgressDialog progress;
	private String tipMasa;
	/**
	 * Price mode from the table type letter: N=1, R=2, M=3, P=4, F=5, T=6. Any other letter leaves
	 * 0, and both 0 and 6 use the default query in get_produse.
	 */
	private int tipMasaCodific;
	private LinearLayout top_caut_bar;
	private EditText txtCantitate;
	private Vibrator vibe;
	
	/**
	 * Display strings for the order ListView, rebuilt from arPozCom in reverse order by
	 * afis_lista.
	 */
	private ArrayList<String> myListCons = new ArrayList<String>();
	
	/**
	 * Parallel lists behind the grid, where a grid position is the index into every list.
	 * get_grupe refills only the name, code, unit, type and both price lists and clears
	 * myNomeKtva, so the flags below stay valid only after get_produse has run.
	 */
	private ArrayList<String> myNomeList = new ArrayList<String>();
	private ArrayList<String> myNomeDen = new ArrayList<String>();
	private ArrayList<String> myNomeCod = new ArrayList<String>();
	
	private ArrayList<String> myNomeUm = new ArrayList<String>();
	private ArrayList<Integer> myNomeKtva = new ArrayList<Integer>();
	private ArrayList<Byte> myNome_reteta_var = new ArrayList<Byte>();
	private ArrayList<BigDecimal> myPu = new ArrayList<BigDecimal>();
	private ArrayList<String> myTipNome = new ArrayList<String>();
	private ArrayList<BigDecimal> myPu_vanzare = new ArrayList<BigDecimal>();
	private ArrayList<Integer> myNomeCuloare = new ArrayList<Integer>();
	private ArrayList<Byte> myNomeCanta = new ArrayList<Byte>();
	private ArrayList<Byte> myNomeNefract = new ArrayList<Byte>();

	/**
	 * Section names, their comma-separated group codes and their cod_gest, kept index-aligned;
	 * section button n reads index n - 1.
	 */
	private ArrayList<String> arSectii = new ArrayList<String>();
	private ArrayList<Integer> myNomeTipReturo = new ArrayList<Integer>();
	private ArrayList<Integer> myNomeNrReturo = new ArrayList<Integer>();
	/**
	 * 1-based section last opened by get_grupe; inserareBacsis falls back to that section's
	 * cod_gest.
	 */
	private int sectieCurenta = 1;

	private ArrayList<String> arSectii_cod_grupe = new ArrayList<String>();
	private ArrayList<String> arSectii_cod_gest = new ArrayList<String>();
	/**
	 * True while the grid shows groups, so a tap loads that group's products; false while it shows
	 * products, so a tap adds an order line.
	 */
	private boolean e_grupa = true;
	/**
	 * cod_grupe of the current section; a name search is limited to groups whose cod_produs
	 * appears in this comma list.
	 */
	private String cod_produs_grupa = "";

	/**
	 * Template for the next line. Adaug_Produs copies its fields into a fresh pozcom, so later
	 * edits do not reach lines already in arPozCom.
	 */
	private pozcom rNewPozCom = new pozcom();
	/**
	 * Index into arPozCom, not into the ListView, of the line the user tapped or the line just
	 * added; -1 means no selection.
	 */
	private int pozSelectat = -1;

	/**
	 * Per-table settings read from gest_masa and passed to the payment activities; when SELCLIENT
	 * is "1" a payment result must carry a partner code.
	 */
	private String SELCLIENT = "", ID_PLATA = "";
	/**
	 * Product code used for every bacsis line; it is also the code checked when the bacsis button
	 * is pressed again.
	 */
	String cod_bacsis = "BACSI";

	/**
	 * Search toggle shared by cmdCaut and cmdAltele: when true, the next press of either button
	 * runs the typed search and closes the search bar.
	 */
	private boolean cauta = false;
	/**
	 * Table labels and their closed flags, index-aligned and filled by get_mese. Busy tables carry
	 * a "    Ocupata" suffix, so callers take the first four characters and trim them to recover
	 * the number.
	 */
	private ArrayList<String> myNr_meseList = new ArrayList<String>();
	private ArrayList<Boolean> myInchis_meseList = new ArrayList<Boolean>();
	/**
	 * Label of the table picked for a partial transfer; insereazaComandaNoua finds its index in
	 * myNr_meseList to read whether the table is busy.
	 */
	private String myNr_masa_transfer = "";
	/**
	 * Set when PlataPartiala returns result code 2 and cleared for a full bill; while true,
	 * myNotaPlataFin first moves the paid quantities onto a new order.
	 */
	private Boolean isPartiala = false;
	/**
	 * Set from gest_comanda.la_pachet on load and toggled by the Pachet button; while true,
	 * act_pozi_esalon also rewrites k_tva_poz for every line and flags the order.
	 */
	private Boolean laPachet = false;
	/**
	 * Picks the print-status source polled by ValidareComandaFinaliz: daStatusPrintareBon when
	 * true, gest_comanda.cod_stare otherwise.
	 */
	private boolean platiMultiple = true;
	/**
	 * Comma-separated plan list from configuration; an empty value enables the Pachet button on
	 * every plan.
	 */
	private String butonLaPachetDoarPePlanurile = "";
	/**
	 * True when gest_reducal holds any row; happyHour exists only then, and every use of it is
	 * guarded by this flag.
	 */
	private boolean amReduceri = false;
	/**
	 * True when the configuration value is OFF; the slow-print dialog then offers only a retry
	 * instead of letting the user finish without the receipt.
	 */
	private boolean fara_skip_bon_fiscal = false;
	private ListView myList;
	private GridView grdNome;
	private EditText txtCaut;
	private Biblio myBiblio;
	/**
	 * Grid position of the last tapped product, read later by dialogTextInput and by Adaug_Ambalaj
	 * for myNomeNrReturo, after the tap handler has returned.
	 */
	private int positionGlobal;
	/**
	 * Order key received in the NR_INTERN extra; nearly every query on gest_comanda and
	 * gest_esalon filters on it.
	 */
	private String nr_intern;
	/**
	 * Local store used by discount, afis_ecran_discount and addDiscount as scratch space for the
	 * eligible lines; opened in onCreate and closed in onDestroy.
	 */
	private DBManager dbManager;
	private HappyHour happyHour;
	/**
	 * Last popup built by the bacsis button; showIntrebareBacsisMultiplu shows this same instance,
	 * so the button must assign it first.
	 */
	InsertBacsis popupBacsis;

	/**
	 * Loads the order context, binds every button and then opens the first section. The order is
	 * important: myBiblio must exist before the lookups, the views used by set_cmd_color must be
	 * bound before get_grupe, and get_sectii must fill the section lists before the button labels
	 * and get_grupe(1) read them.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sconsum2);
		
		// The permit-all thread policy lifts the default rule that throws on network access from
		// the main thread; the query helpers are called directly from UI callbacks throughout this
		// class.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			  StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		          .permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		  } // thread
		
		// Shown before the synchronous setup work below and dismissed as the last step of
		// onCreate.
		PDiag = ProgressDialog.show(this, "Asteptati", "Se incarca ...", true);
		
		// Opened here and closed in onDestroy; the discount flow stores its eligible lines in it.
		dbManager = new DBManager(this);
		dbManager.open();
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		// Without extras nrPlan and nr_intern stay null, and the queries below still pass them
		// through Biblio.sqlval.
		if (extras != null) {
			nrPlan = extras.getString("NR_PLAN");
			nr_intern = extras.getString("NR_INTERN");
		} else {
			nrPlan = null;
			nr_intern = null;
		}
		
		myList = (ListView) findViewById(R.id.lstConsum);
		
		arPozCom = MobileWaiterSL.getArPozCom(); // preia pozitiile comenzii
		
		vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		
		// The ListView shows arPozCom reversed, so the tapped position has to be mapped back
		// before any line is read.
		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
			@Override
			public void onItemClick(AdapterView<?> parent, final View v,
					int position, long id) {
				
				// Example: with 5 lines, tapping the top row (position 0) gives index 4, the
				// newest line; the bottom row (position 4) gives index 0.
				pozSelectat = arPozCom.size() - position - 1; // lista afiseaza pozitiile in ordine inversa
				
				// Reteta variabila
				if (arPozCom.get(pozSelectat).isRetetaVar()) {
					// A variable-recipe line that has already been sent only shows its stored
					// ingredients; one that has not been sent offers to reopen the recipe screen.
					if (arPozCom.get(pozSelectat).getStare_prod() != null && !arPozCom.get(pozSelectat).getStare_prod().trim().equalsIgnoreCase("")) {
						// reteta variabila deja aleasa: se afiseaza ingredientele
						ArrayList<String> localListDen = new ArrayList<String>(); 
						
						// Ingredient names come from gest_retet_v rows for this order and this
						// line's nr_intpoz, joined to gest_nomencla for the name.
						String myQuerry = "SELECT n.denumire FROM gest_nomencla n, gest_retet_v r WHERE n.cod = r.cod_ing AND r.nr_intern = "+Biblio.sqlval(nr_intern)+" AND r.nr_intpoz ="+Biblio.sqlval(String.valueOf(arPozCom.get(pozSelectat).getNr_intpoz()))+" ";
						String result = myBiblio.daHTTP_SQL(myQuerry);
						// A null response shows the connection message and returns before the
						// delete and preparation buttons are shown.
						if (result == null) {
							mesaj("");
							return;
						} else {
							try {
								// parsare cu JSON
								JSONObject jsonObject = new JSONObject(result);
								JSONArray	jsonArray = jsonObject.getJSONArray("recordset");
								
								// A JSON error stops filling the list; the dialog below still
								// opens with the names read so far.
								for(int i=0;i<jsonArray.length();i++){
									localListDen.add(jsonArray.getJSONObject(i).getString("denumire").trim());
								} 
							} catch (JSONException e) {
								e.printStackTrace();
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
							builder.setTitle("Produsele selectate");
							CharSequence [] cs = localListDen.toArray(new CharSequence[localListDen.size()]);
							// The item listener does nothing, so the list only displays the
							// ingredients.
							builder.setItems(cs, new DialogInterface.OnClickListener() {
							    @Override
								public void onClick(DialogInterface dialog, int which) {
							    }
							});
							AlertDialog dialog  = builder.create();
							dialog.show();
						}
					} else { // ALERTA PT. a reveni la reteta variabila
						AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
						builder.setMessage("Reveniti la reteta variabila?")
						.setCancelable(false)
						.setPositiveButton("Da", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								// The recipe screen works on the list returned by myBiblio.clone;
								// result code 4 in onActivityResult stores the returned list back
								// on the line at pozSelectat.
								Biblio.temporaryList = myBiblio.clone(arPozCom.get(pozSelectat).produseRetetaList);
								Intent intentRet = new Intent(sconsum2.this, sconsum_retv.class);
								intentRet.putExtra("cod_produs", arPozCom.get(pozSelectat).getCod()); // cod reteta, nu denumire
								// Request code 4; onActivityResult reacts to result code 4 by
								// attaching Biblio.temporaryList to the selected line.
								startActivityForResult(intentRet, 4);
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
				}
				
				// Activare buton sterg poz
				if (arPozCom.get(pozSelectat).getStare_prod().isEmpty()) { 
					// An unsent line (empty stare_prod) may be deleted or given a preparation
					// note; a sent line only gets the delete button, which veri_sterg_poz turns
					// into a storno.
					cmdSterg.setVisibility(View.VISIBLE);
					cmdPreparare.setVisibility(View.VISIBLE);
				} else {
					cmdSterg.setVisibility(View.VISIBLE);
				}
				
			} // onItemClick
			
		});
		
		cmdSterg = (Button) findViewById(R.id.cmdSterg);
		cmdSterg.setVisibility(View.GONE);
		// The listener is attached here, after the ListView listener above that already refers to
		// cmdSterg; both run only on user taps, once onCreate has finished.
		cmdSterg.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				veri_sterg_poz();
			}
		});
		
		// Must exist before the dacSQL and daconfig lookups that follow; the list listener above
		// reads it only when tapped.
		myBiblio = new Biblio(this);
		
		grdNome = (GridView) findViewById(R.id.grdNome);
		grdNome.setNumColumns(3); // metoda din GridView
		
		// nr_masa get
		nrMasa = myBiblio.dacSQL("gest_comanda", "nr_masa", "nr_intern="+Biblio.sqlval(nr_intern)).trim();
		
		// tip_masa get !
		tipMasa = myBiblio.dacSQL("gest_masa", "tip", "numar="+Biblio.sqlval(nrMasa)).trim();
		
		// SELCLIENT get !
		SELCLIENT = myBiblio.dacSQL("gest_masa", "selclient", "numar="+Biblio.sqlval(nrMasa)).trim();
		
		// ID_PLATA get !
		ID_PLATA = myBiblio.dacSQL("gest_masa", "idplata", "numar="+Biblio.sqlval(nrMasa)).trim();
		
		// happy-hour
		amReduceri = !(myBiblio.dacSQL("gest_reducal", "idreduc", "1=1").trim().isEmpty());
		// happyHour is built only when reductions exist, and get_grupe and get_produse check
		// amReduceri before calling it, so the null field is never reached.
		if (amReduceri) {
			happyHour = new HappyHour(this);
		}
		
		// One handler for both grid modes: with e_grupa it loads a group's products, otherwise it
		// turns the tapped product into an order line.
		AdapterView.OnItemClickListener myclick = new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Both modes query the server, so a failed connection test only shows a warning.
				if (myBiblio.testConxiuneAPI()) {
					boolean ok = false;
					vibe.vibrate(100);
					// Dismissed in both branches below; in the product branch it is dismissed
					// after the line and its packaging are added.
					progress = ProgressDialog.show(sconsum2.this, "Asteptati", "Preluare date...", true);
					long l = v.getId();

					if (e_grupa) {
						// get_produse sets e_grupa to false, so the next tap on the grid adds a
						// product.
						ok = get_produse(myNomeCod.get(position), "");
						progress.dismiss();
					} else {
						// The recipe screen opens while this handler keeps going and adds the line
						// at once; Adaug_Produs leaves pozSelectat on the last line, which is
						// where result code 4 later stores the chosen ingredients.
						if (myNome_reteta_var.get(position) == 1) {
							//pt. reteta variabila, se arata meniul de compozitie (sconsum_retv)
							Intent intentRet = new Intent(sconsum2.this, sconsum_retv.class);
							intentRet.putExtra("cod_produs", myNomeCod.get(position));
							startActivityForResult(intentRet, 4); //=> onActivityResult
						}
						
						// An empty field counts as quantity 1.
						if (txtCantitate.getText().toString().equalsIgnoreCase("")) {
							txtCantitate.setText("1"); // cantitatea implicita
						}
						
						// Saved because dialogTextInput and Adaug_Ambalaj read the grid position
						// after this handler has returned.
						positionGlobal = position;
						
						// Copies the product's fields from the parallel lists at this grid
						// position into the template line.
						rNewPozCom.setK_tva(myNomeKtva.get(position));
						rNewPozCom.setUm(myNomeUm.get(position));
						rNewPozCom.setDenumire(myNomeDen.get(position));
						rNewPozCom.setCod(myNomeCod.get(position));
						rNewPozCom.setPu(myPu.get(position));
						rNewPozCom.setTip(myTipNome.get(position));
						rNewPozCom.setPu_vanzare(myPu_vanzare.get(position));
						rNewPozCom.setRetetaVar(myNome_reteta_var.get(position) == 1 ? true : false);
						// A fresh internal position key; packaging lines added for this product
						// store it in nri_comand, which links them for delete, merge and storno.
						rNewPozCom.setNr_intpoz(myBiblio.da_urmat(sconsum2.this));
						
						// Size before the add, so the check below can tell a newly appended line
						// from a merge or a rejected quantity.
						int nrPozInainte = arPozCom.size();
						//Setez cantitatea
						if( myNomeCanta.get(position) == 0) {
							// cantitatea din campul txtCantitate
							sCantitate = Biblio.stringToBigDecimal(txtCantitate.getText().toString(), Locale.CANADA);
							
							// Example of the whole-number test below: 3 gives 3 - 3 = 0 and is
							// added, and 3.0 also compares equal to zero; 2.5 leaves 0.5 and only
							// shows the warning.
							if(myNomeNefract.get(position) == 1) {
								// produs nefractionabil
								//1.Transform valoarea intr-un 'int'
								//2.Scadem int-ul din sCantitate.
								//3.Compar rezultatul ultimei scaderi cu Zero;
								//4.Daca rezultatul e zero, cantitatea este intreaga.
								
								if(sCantitate.subtract(BigDecimal.valueOf(sCantitate.intValue())).compareTo(BigDecimal.ZERO) == 0) {
									// The accepted quantity is written back so the field shows it
									// until reset_vars sets 1 again.
									rNewPozCom.setCantitate(sCantitate);
									txtCantitate.setText(String.valueOf(sCantitate)); //trec si sCantitate pe afisaj
									Adaug_Produs(position);
								} 
								else {
									Toast.makeText(getApplicationContext(), "Produsul selectat este nefractional!\nIntroduceti o cantitate intreaga! ", Toast.LENGTH_LONG).show();
								}
							} 
							else {
								// Fractional products take the typed quantity as it is, including
								// 0.5 set by the half button.
								rNewPozCom.setCantitate(sCantitate);
								txtCantitate.setText(String.valueOf(sCantitate)); //trec si sCantitate pe afisaj
								Adaug_Produs(position);
							}
						}else {
							// cantitatea se cere printr-un dialog
							dialogTextInput();
						}

						// produsele cu tip returo > 1 primesc si o pozitie de ambalaj, cand atingerea
						// a adaugat linia produsului (ultima din arPozCom); la o linie unita ambalajele ei
						// cresc in Adaug_Produs, iar cantitatea din dialog le adauga la Accept
						if (myNomeTipReturo.get(position) > 1 && arPozCom.size() > nrPozInainte){
							// tip_returo is at least 1 after get_produse, so only products with 2
							// or more get packaging. In the dialog path the size has not changed
							// yet, so this is skipped and dialogTextInput adds the packaging after
							// Accept.
							Adaug_Ambalaj(arPozCom.size() - 1);
						}

						// Closes the dialog opened at the start of the tap.
						progress.dismiss();

					}//else e_grupa

					// ok is set only by a group load, so the add panel is forced visible after a
					// successful change to the product list.
					if (ok) {
						layAdaug.setVisibility(View.VISIBLE);
					}

				} else {
					// daca nu s-a reusit conexiunea la server, nu se pot prelua datele
					MessageDisplayer.displayMessage(sconsum2.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
				}

			}//onItemClick
		}; // myclick


		// First render of lines already on the order; it also sets the title with the total.
		afis_lista();
		// Example: table type "R" gives 2, so get_produse prices products with pret_van2 and reads
		// the reference price from the configured column.
		if (tipMasa.equalsIgnoreCase("N")) {
			tipMasaCodific = 1;
		}
		
		if (tipMasa.equalsIgnoreCase("R")) {
			tipMasaCodific = 2;
		}
		
		if (tipMasa.equalsIgnoreCase("M")) {
			tipMasaCodific = 3;
		}
		
		if (tipMasa.equalsIgnoreCase("P")) {
			tipMasaCodific = 4;
		}
		
		if (tipMasa.equalsIgnoreCase("F")) {
			tipMasaCodific = 5;
		}
		
		if (tipMasa.equalsIgnoreCase("T")) {
			tipMasaCodific = 6;
		}
		
		txtCaut = (EditText) findViewById(R.id.txtCaut);
		layAdaug = (LinearLayout) findViewById(R.id.layAdaug);
		
		//Layout pentru cautare
		top_caut_bar = (LinearLayout)findViewById(R.id.top_caut_bar);
		
		//get EditText+ setare text =1 la pornire componenta
		txtCantitate =(EditText)findViewById(R.id.txtCantitate);
		// Plus, minus and half start from this default value of 1.
		txtCantitate.setText("1");
		// valoarea se modifica din cmdPlus, cmdMinus, cmdJumate

		arPozCom = MobileWaiterSL.getArPozCom(); // preia pozitiile comenzii

		// calculTotal counts only lines with a code, a name and a cod_gest.
		setTitle("Total: "+calculTotal().toString()+" lei (masa "+nrMasa+" - "+Biblio.getOapplic_username().trim()+")");
		
		// Read once here; pachetPePlan compares nrPlan against this comma list on every Pachet
		// press.
		butonLaPachetDoarPePlanurile = myBiblio.daconfig("BUTON LA PACHET DOAR PE PLANURILE");
		myBiblio.daconfig("BONURI IN ASTEPTARE").equalsIgnoreCase("ON");
		
		//Plata nota
		if (myBiblio.daconfig("PLATA RESTAURANT MULTIPLA").equalsIgnoreCase("ON")) {
			platiMultiple = true;
		} else {
			platiMultiple = false;
		}
		
		// Each section button loads the groups for its 1-based index; buttons beyond the loaded
		// sections are hidden further down.
		cmd1 = (Button) findViewById(R.id.cmd1);
		cmd1.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				get_grupe(1);
			}
		});
		
		cmd2 = (Button) findViewById(R.id.cmd2);
		cmd2.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				get_grupe(2);
			}
		});
		
		cmd3 = (Button) findViewById(R.id.cmd3);
		cmd3.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				get_grupe(3);
			}
		});
		
		cmd4 = (Button) findViewById(R.id.cmd4);
		cmd4.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				get_grupe(4);
			}
		});
		
		cmd5 = (Button) findViewById(R.id.cmd5);
		cmd5.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				get_grupe(5);
			}
		});
		
		cmd6 = (Button) findViewById(R.id.cmd6);
		cmd6.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				get_grupe(6);
			}
		});
		
		cmdCaut = (Button) findViewById(R.id.cmdCaut);
		
		// Configuration ON makes the search button visible.
		if (myBiblio.daconfig("BUTON CAUTARE").equalsIgnoreCase("ON")) {
			cmdCaut.setVisibility(View.VISIBLE);
		}
		
		cmdCaut.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				vibe.vibrate(100);
				// First press: set_cmd_color(99) opens the search bar with the keyboard when the
				// field is empty, or searches at once when text is already typed. Second press:
				// runs the typed search, then closes the bar and leaves search mode.
				if (!cauta) {
					vibe.vibrate(100);
					set_cmd_color(99); // reset culoare butoane
					cmdCaut.setText("Caut");
					// An empty field skips the query and leaves the grid as it is.
					String myStrCaut = txtCaut.getText().toString();
					if (!myStrCaut.isEmpty()) {
						get_produse("", myStrCaut);
						txtCaut.setText("");
					}
					
					cauta = true;
				} else {
					set_cmd_color(99); // reset culoare butoane
					cmdAltele.setText("...");
					String myStrCaut = txtCaut.getText().toString();
					if (!myStrCaut.isEmpty()) {
						get_produse("", myStrCaut);
						txtCaut.setText("");
					}
					top_caut_bar.setVisibility(View.GONE);
					cmdCaut.setTextColor(Color.WHITE);
					cauta = false;
				}
			}
		});
		
		// Outside search mode this button opens an options menu built from configuration; in
		// search mode it acts as the search trigger, like cmdCaut.
		cmdAltele = (Button) findViewById(R.id.cmdAltele);
		
		cmdAltele.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				vibe.vibrate(100);
				if (!cauta) {
					ArrayList<String> optiuniPress = new ArrayList<String>();
					if (myBiblio.daconfig("BUTON CAUTARE").equalsIgnoreCase("ON")) {
						optiuniPress.add("Cautare produse");
					}
					
					if (myBiblio.daconfig("DISCOUNT NOTA PLATA").equalsIgnoreCase("ON")) { // discount pe totalul notei de plata
						optiuniPress.add("Discount");
					}
					
					// Splits on commas with surrounding spaces, so "1, 3" gives "1" and "3"; plans
					// in the list get no table change or transfer options.
					final List<String> planuri_fara_transferuri = Arrays.asList(myBiblio.daconfig("PLANURI FARA TRANSFERURI").split("\\s*,\\s*")); // planurile fara transfer de produse
					if (!planuri_fara_transferuri.contains(nrPlan) ) {
						optiuniPress.add("Modificare masa");
						optiuniPress.add("Transfer partial");
					}
					
					// Shown unless either setting is OFF, so an empty value counts as enabled.
					if (!myBiblio.daconfig("PLATA PARTIALA MOBIL").equalsIgnoreCase("OFF") && !myBiblio.daconfig("BUTON NOTA PLATA MOBIL").equalsIgnoreCase("OFF")) {
						optiuniPress.add("Plata partiala directa");
					}
					if (myBiblio.daconfig("NOTA PROFORMA MOBIL").equalsIgnoreCase("ON")) {
						optiuniPress.add("Nota plat\u0103 proform\u0103");
					}
					
					// The labels are also the switch keys below, so any label change needs the
					// matching case changed too.
					final String[] myLstConfig2 = optiuniPress.toArray(new String[0]);
					AlertDialog.Builder myBuilder = new AlertDialog.Builder(sconsum2.this);
					myBuilder.setTitle("Selectati optiunea");
					myBuilder.setItems(myLstConfig2, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							switch (myLstConfig2[which]) {
							case "Discount":
								vibe.vibrate(100);
								discount();
								break;
								
							case "Transfer partial":
								vibe.vibrate(100);
								// Transfers need every line sent first; toateProduseleSuntBonate
								// looks for any empty stare_prod.
								if(toateProduseleSuntBonate()) {
									if (arPozCom.size() >= 1) {
										// A single line with quantity 1 or less cannot be split,
										// so the user is sent to the full table change; one line
										// with quantity 2 goes ahead.
										if (arPozCom.size() <= 1 && arPozCom.get(0).getCantitate().compareTo(BigDecimal.ONE) <= 0) {
											Toast.makeText(sconsum2.this, "Nu puteti efectua transfer partial! \nAlegeti optiunea de modificare a mesei!", Toast.LENGTH_SHORT).show();
											return;
										} else {
											transfer_partial();
										}
									}
								}else {
                                   MessageDisplayer.displayMessage(sconsum2.this, "Atentie!", "Exist\u0103 produse care nu au fost bonate\nEmite\u021bi bonul de sec\u021bie \u0219i reveni\u021bi la aceast\u0103 opera\u021bie. (Buton \"Bon sectii\")", "OK");
								}
								break;
								
							case "Plata partiala directa":
								vibe.vibrate(100);
								if(toateProduseleSuntBonate()) {
									// Takeaway orders are refused before the quantity check.
									if (laPachet) {
										Toast.makeText(sconsum2.this, "Nu puteti face plata partiala la pachet!\nTransferati produsele pe o masa libera!", Toast.LENGTH_SHORT).show();
										return;
									}
									
									if (arPozCom.size() >= 1) {
										if (arPozCom.size() <= 1 && arPozCom.get(0).getCantitate().compareTo(BigDecimal.ONE) <= 0) {
											Toast.makeText(sconsum2.this, "Nu puteti efectua plata partiala! \nAlegeti optiunea nota plata!", Toast.LENGTH_SHORT).show();
											return;
										} else {
											plata_partiala();
										}
									}
								}else {
									MessageDisplayer.displayMessage(sconsum2.this, "Atentie!", "Exist\u0103 produse care nu au fost bonate\nEmite\u021bi bonul de sec\u021bie \u0219i reveni\u021bi la aceast\u0103 opera\u021bie. (Buton \"Bon sectii\")", "OK");
								}
								break;
								
							case "Nota plat\u0103 proform\u0103":
								vibe.vibrate(100);
								// list_bon(true) also sets cod_stare to LISTP and closes the
								// screen like the section-receipt button.
								if (myBiblio.testConxiuneAPI()) {
									list_bon(true);
								} else {
									// daca nu s-a reusit conexiunea la server, nu se pot prelua datele
									MessageDisplayer.displayMessage(sconsum2.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
								}
								break;
								
							case "Cautare produse":
								vibe.vibrate(100);
								
								// Opens the search bar like the first press of cmdCaut, but labels
								// cmdAltele; the next press of cmdAltele runs the search.
								set_cmd_color(99); // reset culoare butoane
								cmdAltele.setText("Caut");
								String myStrCaut = txtCaut.getText().toString();
								if (!myStrCaut.isEmpty()) {
									get_produse("", myStrCaut);
									txtCaut.setText("");
								}
								cauta = true;
								// The keyboard is requested explicitly because the bar may have
								// just been made visible.
								InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
								imm.showSoftInput(txtCaut, InputMethodManager.SHOW_IMPLICIT);
								
								break;
								
							case "Modificare masa":
								vibe.vibrate(100);
								// Opens the table list in mode 0, which moves the whole order;
								// lines must all be sent first.
								if(toateProduseleSuntBonate()) {
									get_mese(0);
								}else{
									MessageDisplayer.displayMessage(sconsum2.this, "Atentie!", "Exist\u0103 produse care nu au fost bonate\nEmite\u021bi bonul de sec\u021bie \u0219i reveni\u021bi la aceast\u0103 opera\u021bie. (Buton \"Bon sectii\")", "OK");
									}
								break;
								
							default:
								break;
							}
						}
						
					});
					myBuilder.show();
				} else {
					set_cmd_color(99); // reset culoare butoane
					cmdAltele.setText("...");
					String myStrCaut = txtCaut.getText().toString();
					if (!myStrCaut.isEmpty()) {
						get_produse("", myStrCaut);
						txtCaut.setText("");
					}
					top_caut_bar.setVisibility(View.GONE);
					cmdAltele.setTextColor(Color.WHITE);
					cauta = false;
				}
			}
			
		});
		
		// Attached here, after every field the handler uses has been bound.
		grdNome.setOnItemClickListener(myclick);
		
		// Empty text counts as 0, so the first press shows 1; from "2" a press gives 3. The text
		// is parsed with Locale.CANADA through Biblio.stringToBigDecimal.
		cmdPlus = (Button) findViewById(R.id.cmdPlus);
		cmdPlus.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				// camp gol
				if (txtCantitate.getText().toString().equalsIgnoreCase("")) {
					txtCantitate.setText("0");
				}
				
				rNewPozCom.setCantitate(Biblio.stringToBigDecimal(txtCantitate.getText().toString(), Locale.CANADA));
				sCantitate = rNewPozCom.getCantitate();
				sCantitate = sCantitate.add(BigDecimal.ONE);
				rNewPozCom.setCantitate(sCantitate);
				txtCantitate.setText(String.valueOf(sCantitate)); //trec si sCantitate pe afisaj
			}
		});
		
		// Can reach 0 or go negative; Adaug_Produs rejects zero and negative quantities when the
		// product is tapped.
		cmdMinus = (Button) findViewById(R.id.cmdMinus);
		cmdMinus.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				
				if (txtCantitate.getText().toString().equalsIgnoreCase("")) {
					txtCantitate.setText("0");
				}
				
				rNewPozCom.setCantitate(Biblio.stringToBigDecimal(txtCantitate.getText().toString(), Locale.CANADA));
				sCantitate = rNewPozCom.getCantitate();
				sCantitate = sCantitate.add(BigDecimal.ONE.negate());
				rNewPozCom.setCantitate(sCantitate);
				txtCantitate.setText(String.valueOf(sCantitate)); //trec si sCantitate pe afisaj
			}
		});
		
		// Sets 0.5 directly; a non-fractional product then shows the whole-number warning instead
		// of being added.
		cmdJumate = (Button) findViewById(R.id.cmdJumate);
		cmdJumate.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {

				txtCantitate.setText("0.5");
				rNewPozCom.setCantitate(Biblio.stringToBigDecimal(txtCantitate.getText().toString(), Locale.CANADA));
				sCantitate = rNewPozCom.getCantitate();
				
			}
		});
		
		// list_bon(false) writes unsent lines with state P and closes the screen; the dialog shown
		// here is dismissed inside list_bon.
		cmdBon = (Button) findViewById(R.id.cmdBon);
		cmdBon.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				vibe.vibrate(100);
				if (myBiblio.testConxiuneAPI()) {
					progress = ProgressDialog.show(sconsum2.this, "Asteptati", "Preluare date...", true);
					list_bon(false);
				} else {
					MessageDisplayer.displayMessage(sconsum2.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
				}
			}
		});
		
		// The button stays visible but disabled when the setting is exactly OFF.
		if (myBiblio.daconfig("BUTON BON SECTII MOBIL").contentEquals("OFF")) {
			cmdBon.setEnabled(false);
		}
		
		cmdProdus = (Button) findViewById(R.id.cmdProdus);
		cmdPreparare = (Button) findViewById(R.id.cmdPreparare);
		// Hidden until a line is tapped; the list listener decides whether to show it.
		cmdPreparare.setVisibility(View.GONE);
		cmdPreparare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				vibe.vibrate(100);
				insertPreparare();
			}
		});
		
		cmdRenunt = (Button) findViewById(R.id.cmdRenunt);
		// When the plan allows Pachet, the renounce button becomes the Pachet toggle and never
		// leaves the screen.
		if (pachetPePlan()) {
			cmdRenunt.setText("Pachet");
			cmdRenunt.setTextColor(Color.WHITE);
		}
		cmdRenunt.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				vibe.vibrate(100);
				// the same condition that labels the button "Pachet" in onCreate
				if (pachetPePlan()) {
					// The toggle is refused while any line code starts with DISC; the user must
					// remove the discount first and grant it again afterwards.
					boolean amDiscount = false;
					for (int i = 0; i < arPozCom.size(); i++) {
						if (arPozCom.get(i).getCod().toUpperCase().startsWith("DISC")) { // nu este permisa optiunea "Pachet" daca exista o pozitie de discount
							amDiscount = true;
							break;
						}
					}
					if (!amDiscount) {
						if (!laPachet) {
							cmdRenunt.setTextColor(Color.GREEN);
							laPachet = true;
							// Turning Pachet on changes k_tva 5 to 9 on every line, and pune5Tva
							// reverses that when it is turned off; the flag itself reaches the
							// server in act_pozi_esalon.
							pune9Tva();
						} else {
							cmdRenunt.setTextColor(Color.WHITE);
							laPachet = false;
							pune5Tva();
						}
					} else {
						Toast.makeText(sconsum2.this, "Stergeti discountul si acordati-l dupa selectarea acestei optiuni!", Toast.LENGTH_LONG).show();
					}
				} else {
					// On plans without Pachet the button leaves the order through myRenunt, which
					// may ask for confirmation.
					myRenunt();
				}
			}
		});
		
		// Hidden when configuration says OFF or when the product in cod_bacsis is flagged
		// inactive.
		cmdBacsis = (Button) findViewById(R.id.cmdBacsis);
		// butonul se ascunde daca e dezactivat din configurare sau daca produsul bacsis e inactiv
		if (myBiblio.daconfig("BUTON BACSIS").contentEquals("OFF") || Biblio.tryCastBoolean(myBiblio.dacSQL("gest_nomencla", "inactiv", "cod = "+Biblio.sqlval(cod_bacsis)))) {
			cmdBacsis.setVisibility(View.GONE);
		}
		
		cmdBacsis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vw) {
				vibe.vibrate(100);
				
				// Each line is rounded to 2 decimals before summing, like calculTotal but without
				// its code and cod_gest filters; for example 3 × 1.335 = 4.005 rounds to 4.01.
				BigDecimal mySuma = BigDecimal.ZERO;
				for (int i = arPozCom.size() - 1; i >= 0; i--) {
					mySuma = mySuma.add(arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP));
				}
				
				// Built with the current total on every press; the confirmation dialog below shows
				// this same instance, so it must be assigned before the check.
				popupBacsis = new InsertBacsis(sconsum2.this, mySuma);
				boolean existaBacsis = false;
				for (int i = 0; i < arPozCom.size(); i++) {
					if (arPozCom.get(i).getCod().contentEquals(cod_bacsis)) {
						existaBacsis = true;
						break;
					}
				}
				// A second bacsis line is added only after the user confirms.
				if (!existaBacsis) {
					popupBacsis.showPopup();
				} else {
					showIntrebareBacsisMultiplu();
				}
			}
		});
		
		
		// Hidden only when the setting is exactly OFF.
		cmdNota = (Button) findViewById(R.id.cmdNota);
		if (myBiblio.daconfig("BUTON NOTA PLATA MOBIL").contentEquals("OFF")) {
			cmdNota.setVisibility(View.GONE);
		}
		
		cmdNota.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				if (myBiblio.testConxiuneAPI()) {
					// Compared with equals, so only the exact upper-case ON triggers the
					// confirmation dialog.
					if (myBiblio.daconfig("NOTA DE PLATA MOBIL CU CONFIRMARE").equals("ON")) { 
						showDaNuDialog("Doriti listarea notei de plata?"); 
					} else {
						cmdNotaAction();
					}
				} else {
					// daca nu s-a reusit conexiunea la server, nu se pot prelua datele
					MessageDisplayer.displayMessage(sconsum2.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
				}
			}
		});

		
		// The three buttons add separator lines with codes FELP1 to FELP3.
		cmdF1 = (Button) findViewById(R.id.cmdF1);
		cmdF1.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				adaug_fel(1);
			}
		});
		
		cmdF2 = (Button) findViewById(R.id.cmdF2);
		cmdF2.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				adaug_fel(2);
			}
		});
		
		cmdF3 = (Button) findViewById(R.id.cmdF3);
		cmdF3.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				adaug_fel(3);
			}
		});
		
		// Must run before the button labels and before get_grupe, which index the section lists.
		get_sectii(); // incarca sectiile
		
		// butoanele sectiilor
		if (arSectii.size() >= 1) {
			// At most six sections get buttons; sections past the sixth have no button, and
			// buttons with no section are hidden.
			cmd1.setText(arSectii.get(0));
		} else {
			cmd1.setVisibility(View.GONE);
		}
		if (arSectii.size() >= 2) {
			cmd2.setText(arSectii.get(1));
		} else {
			cmd2.setVisibility(View.GONE);
		}
		if (arSectii.size() >= 3) {
			cmd3.setText(arSectii.get(2));
		} else {
			cmd3.setVisibility(View.GONE);
		}
		if (arSectii.size() >= 4) {
			cmd4.setText(arSectii.get(3));
		} else {
			cmd4.setVisibility(View.GONE);
		}
		if (arSectii.size() >= 5) {
			cmd5.setText(arSectii.get(4));
		} else {
			cmd5.setVisibility(View.GONE);
		}
		if (arSectii.size() >= 6) {
			cmd6.setText(arSectii.get(5));
		} else {
			cmd6.setVisibility(View.GONE);
		}
		
		// la_pachet is compared as the text "true" in any case; the takeaway state is restored and
		// shown in green.
		if (myBiblio.dacSQL("gest_comanda", "la_pachet", "nr_intern="+Biblio.sqlval(nr_intern)).compareToIgnoreCase("true") == 0) {
			laPachet = true;
			cmdRenunt.setTextColor(Color.GREEN);
		}
		
		// OFF in this setting means the slow-print dialog has no button to finish without the
		// receipt.
		fara_skip_bon_fiscal = myBiblio.daconfig("CONTINUARE COMANDA MOBIL FARA BON FISCAL").contentEquals("OFF");
		// Opens the first section; set_cmd_color inside it also resets the quantity and template
		// line.
		get_grupe(1);
		
		// Closes the dialog opened at the start of onCreate.
		PDiag.dismiss();
	}

 /**
  * True only when every line has a non-empty stare_prod; an empty list also returns true.
  */
 private boolean toateProduseleSuntBonate(){
	 for(int i=arPozCom.size()-1;i>=0;i--) {
		 if(arPozCom.get(i).getStare_prod() == null || arPozCom.get(i).getStare_prod().isEmpty())
			 return false;
	 }
	 return true;
 }
 /**
  * Checks the order and starts the payment-type activity with request code 1. The button is
  * disabled against double taps and re-enabled on each early exit, by verificari_nota when its
  * check fails, or in onActivityResult.
  */
 private void cmdNotaAction(){
	 vibe.vibrate(100);
	 cmdNota.setEnabled(false);	 

		 if(myBiblio.testConxiuneAPI() == false)
		 {
			 mesaj("");
			 cmdNota.setEnabled(true);
			 return ;
		 }
		// The gest_comanda row must still exist; it can be gone after another device moved or
		// closed this order.
		if(comandaAreNumarIntern(nr_intern) == false) {
			if (progress != null) progress.dismiss();
			String msg_err = "Nu se poate realiza salvarea comenzii!\n\nCauză posibilă:\nMasa a fost deschisă simultan pe două dispozitive";
			String err_hint = "Refaceți comanda!";
			MessageDisplayer.displayWarning(sconsum2.this, "Atentie!",
					msg_err, err_hint, "Ok", true, true, false);
			cmdNota.setEnabled(true);
			return ;
		}
		// NfcManager is only requested on API 10 and above; otherwise the adapter stays null and
		// the NFC path shows the detection message.
		NfcManager manager = null;
		if(Build.VERSION.SDK_INT >= 10)
			manager = (NfcManager) getApplicationContext().getSystemService(Context.NFC_SERVICE);

		NfcAdapter adapter = null;
		if(Build.VERSION.SDK_INT >= 10)
			adapter = manager.getDefaultAdapter();

		// The NFC payment path needs an adapter that exists and is enabled.
		if (myBiblio.daconfig("PLATA BRATARA").equalsIgnoreCase("ON"))
		{
			if (adapter == null || adapter.isEnabled() == false) {
				MessageDisplayer.displayMessage(sconsum2.this, "Atentie!",
						"Detectarea NFC-ului a esuat. Reincercati emiterea notei de plata.", "OK");
				cmdNota.setEnabled(true);
			}
			else {
				if (progress != null) progress.dismiss();
				// verificari_nota re-enables cmdNota itself when it fails.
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
			// The non-NFC activity also gets mod 1; plata_partialaFin starts the same activity
			// with mod 2.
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
		// The check runs only when this setting is ON; otherwise every order passes.
		if (myBiblio.daconfig("VERIFICARE SERVICII ASOCIATE LA PRODUSE RESTAURANT").contentEquals("ON")) {
			// Quantities are summed per product code into new pozcom objects, so the lines in
			// arPozCom are not changed.
			HashMap<String,pozcom> pozcom_tmp = new HashMap<>();
			for (int i=0; i<arPozCom.size(); i++) {
				pozcom pozcom1 = arPozCom.get(i);

				// se iau in calcul doar produsele cu tip definit
				if (pozcom1.getTip() == null || pozcom1.getTip().trim().isEmpty())
					continue;

				String cod = pozcom1.getCod();
				// Example: two lines of the same code with 2 and 1 add up to 3 under that code.
				if (pozcom_tmp.containsKey(cod)){
					// cumuleaza cantitatea pe codul produsului
					pozcom_tmp.get(cod).setCantitate(pozcom_tmp.get(cod).getCantitate().add(pozcom1.getCantitate()));
				}
				else {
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
				// Iteration order over the HashMap is not fixed, so which product is reported
				// first is not predictable.
				pozcom pozcom1 = entry.getValue();
				String cod = pozcom1.getCod();
				BigDecimal cant_pr_asoc = pozcom1.getCantitate();

				// codambal names the product that has to accompany this one; an empty value means
				// none.
				String cod_pr_asoc = myBiblio.dacSQL("gest_nomencla","codambal","cod = "+Biblio.sqlval(cod)).trim();// produsul auxiliar asociat produsului curent.

				// Products without an associated code, or with a summed quantity of zero, are
				// skipped.
				if (!cod_pr_asoc.isEmpty() && cant_pr_asoc.compareTo(BigDecimal.ZERO) != 0 ) {

					// Counts lines carrying the associated code, not their quantities.
					BigDecimal countAsoc = BigDecimal.ZERO;

					// numar randurile din comanda cu produsul asociat
					for (int i = 0; i < arPozCom.size(); i++) {
						pozcom pozcom_asoc = arPozCom.get(i);
						if (pozcom_asoc.getCod().trim().contentEquals(cod_pr_asoc)) {
							countAsoc = countAsoc.add(BigDecimal.ONE);
						}
					}
					// Example: product X with summed quantity 3 needs at least 3 lines of its
					// associated code; two such lines of any quantity give 2 < 3 and block the
					// bill.
					if (countAsoc.compareTo(cant_pr_asoc) < 0) {
						String mesaj = "Nu ati marcat produsele aferente produsului:\n" + pozcom1.getDenumire().trim();
						String mesaj_corect = "";
						MessageDisplayer.displayWarning(sconsum2.this, "Atenție",
								mesaj, mesaj_corect, "OK", false, false, false);

						cmdNota.setEnabled(true);
						return false;
					}
				}
			}
		}
		return true ;
	}
 /**
  * Builds a separator line with price 0, quantity 1 and cod_gest BUCA.
  */
 private void adaug_fel(int f){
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
     // reset_vars does not clear cod_gest, so BUCA stays on the template until get_grupe sets the
     // section's value again.
     rNewPozCom.setCod_gest("BUCA");
     rNewPozCom.setRetetaVar(false);
     rNewPozCom.setNr_intpoz(myBiblio.da_urmat(sconsum2.this));
     // Adaug_Produs skips both the checks and the merge lookup for FELP codes, so the position
     // argument is not read here.
     Adaug_Produs(10);
 }
 /**
  * Asks for the quantity of products flagged cantaribil, then adds the line and its packaging from
  * the Accept handler, after the grid tap has returned.
  */
 private void dialogTextInput(){
	 
	    AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
	    builder1.setTitle("Introduceti cantitatea");

	    final EditText input = new EditText(this);
	    // Numeric keyboard with a decimal point.
	    input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
	    builder1.setView(input);

	    builder1.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Empty input, or input made only of dots, is refused with a message.
				if (input.getText().toString().replace(".", "").equalsIgnoreCase("")){
					Toast.makeText(getApplicationContext(),"Nu ati introdus cantitatea!" , Toast.LENGTH_LONG).show();
				} else {
					// Zero is refused; for other input the value is parsed as a double.
					if (BigDecimal.valueOf(Double.parseDouble(input.getText().toString())).compareTo(BigDecimal.ZERO)== 0) {
						Toast.makeText(getApplicationContext(),"Introduceti o cantitate mai mare ca 0." , Toast.LENGTH_LONG).show();
					}else{
						try{
							// BigDecimal.valueOf goes through the double's shortest text, so
							// "0.750" becomes 0.75.
							sCantitate=BigDecimal.valueOf(Double.parseDouble(input.getText().toString()));
							rNewPozCom.setCantitate(sCantitate);
							// Same new-line check as in the grid handler: packaging is added only
							// when a line was appended.
							int nrPozInainte = arPozCom.size();
							Adaug_Produs(positionGlobal);	
							if (myNomeTipReturo.get(positionGlobal) > 1 && arPozCom.size() > nrPozInainte) Adaug_Ambalaj(arPozCom.size() - 1);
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
 /**
  * Rebuilds the ListView from arPozCom newest-first, each row as the name on one line and
  * "quantity X unit price lei" on the next. Example: quantity 2 at 3.5 gives "2 X 3.50 lei".
  */
 private void afis_lista(){
		myListCons.clear(); 

        if(arPozCom != null){
     	for (int i=arPozCom.size()-1;i>=0;i--){
			BigDecimal big = arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu());
			
			big=big.setScale(2, BigDecimal.ROUND_HALF_UP);
     		
     		String rand2;
     		// The unit price is shown rounded to 2 decimals, while the quantity is shown at its
     		// own scale.
     		rand2=arPozCom.get(i).getCantitate().toString() + " X " ;
     		rand2= rand2 + arPozCom.get(i).getPu().setScale(2, BigDecimal.ROUND_HALF_UP).toString() + " lei";
     		// A non-empty preparation note is added in brackets on its own row.
     		String m_preparare = arPozCom.get(i).getPreparare().trim();
			if (!m_preparare.isEmpty() && !m_preparare.equalsIgnoreCase("")){
				rand2=rand2+"\n(" + m_preparare +")";
			}
     		// An empty stare_prod marks the line as not yet sent; state "A" is shown as waiting.
     		if (arPozCom.get(i).getStare_prod().isEmpty()){
     			rand2=rand2+"\n"+" -- NEBONAT -- ";
     		}
     		if (arPozCom.get(i).getStare_prod().equalsIgnoreCase("A")){
     			rand2=rand2+"\n"+" - IN ASTEPTARE -";
     		}
     		myListCons.add(arPozCom.get(i).getDenumire().trim()+"\n"+rand2); 
		}
        }
     	// A new adapter every time, so each call fully replaces the list rows.
     	listAdapter = new ArrayAdapter<String>(this, R.layout.listproduserow, myListCons);
		
		myList.setAdapter(listAdapter);
		// The title total is refreshed with every redraw.
		setTitle("Total: "+calculTotal().toString()+" lei"+" (masa: "+nrMasa.trim()+" - "+ Biblio.getOapplic_username().trim() +")");
 } 

 /**
  * Removes the selected line directly when it has not been sent; a sent line is stornoed instead,
  * and only after a rights check and confirmation.
  */
 private void veri_sterg_poz(){
	 if(pozSelectat==-1) {
	     Toast.makeText(getApplicationContext(),"Alegeti o pozitie din lista.", Toast.LENGTH_LONG).show();
	     return ;
	 }
	 
	 // Lines with cod_gest RSGR are refused; they are removed with their product through
	 // sterg_ambalaje_asociate.
	 if(arPozCom.get(pozSelectat).getCod_gest().equals("RSGR")) {
	 	String mesaj = "Nu se poate elimina ambalajul!Este recomandat sa eliminati produsul corespondent acestui ambalaj.";
	 	MessageDisplayer.displayMessage(sconsum2.this, "Eliminare produs", mesaj, "OK");
	 	return ;
	 }
	 if(arPozCom.get(pozSelectat).getStare_prod().isEmpty())
	 {
		 sterg_poz();
	 }else{
		// Only the abbreviations ADM, OSPSE and OSPST may storno; any other user gets a message
		// and nothing changes.
		String abreviere = Biblio.getOapplic_abreviere();
		if(!(abreviere.equals("ADM") || abreviere.equals("OSPSE") || abreviere.equals("OSPST"))) {
			Toast.makeText(this, "Acest utilizator nu are drepturi de stornare!", Toast.LENGTH_SHORT).show();
		}else{
		   AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   builder.setMessage("Atentie! Produsul este bonat.\n\nDoriti sa efectuati stornarea acestuia?")
		     .setCancelable(false)
		     .setPositiveButton("Da", new DialogInterface.OnClickListener() {
		    	 public void onClick(DialogInterface dialog, int id) {
		    		 // stornare adds a negative copy line and leaves the original line in place.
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
	/**
	 * Removes an unsent line and its linked packaging from the local list only; no query is sent.
	 */
	private void sterg_poz() {
		// Packaging is removed first. Adaug_Ambalaj appends packaging after its product, so
		// removing those later lines leaves pozSelectat on the product.
		sterg_ambalaje_asociate(arPozCom.get(pozSelectat));
		arPozCom.remove(pozSelectat);
		cmdSterg.setVisibility(View.GONE);
		pozSelectat=-1;
		cmdPreparare.setVisibility(View.GONE);
		afis_lista();

		setTitle("Total: " + calculTotal().toString() + " lei" + " (masa: " + nrMasa.trim() + " - " + Biblio.getOapplic_username().trim() + ")");
	}

	private void sterg_ambalaje_asociate(pozcom produsCurent) {
		// An Iterator is used so lines can be removed while the list is being walked.
		Iterator<pozcom> it = arPozCom.iterator();
		while (it.hasNext()){
		   pozcom produs = it.next();
		   // A line is removed when its nri_comand equals the product's nr_intpoz; a product with
		   // a null nr_intpoz removes nothing.
		   if (produsCurent.getNr_intpoz() != null && produsCurent.getNr_intpoz().equals(produs.getNri_comand())) {
			   it.remove();
		   }
		}
	}


	// butonul "Pachet" (TVA redus) pe planul mesei: pe toate, sau pe planurile din lista
	private boolean pachetPePlan() {
		// Example: with the list "1, 3", plan "3" shows Pachet and plan "2" does not; an empty
		// list enables it on every plan, and a false Biblio.TVA_REDUS disables it everywhere.
		return Biblio.TVA_REDUS && (butonLaPachetDoarPePlanurile.contentEquals("") || Arrays.asList(butonLaPachetDoarPePlanurile.split("\\s*,\\s*")).contains(nrPlan));
	}

	@Override
	protected void onDestroy() {
		// Pairs with the open call in onCreate.
		dbManager.close();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back never reaches super: it goes through myRenunt, which asks for confirmation when
		// unsent lines exist and otherwise closes through myRenunt_fin.
		layAdaug.setVisibility(View.VISIBLE);
		myRenunt();		
	}
	
	/**
	 * Handles the results of the child activities. Request codes 1 and 5 are the full and partial
	 * payment types, while result codes 2, 3 and 4 come back from the partial screen, the transfer
	 * screen and the recipe screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// The title is refreshed first, whatever the result.
		setTitle("Total: "+calculTotal().toString()+" lei"+" (masa "+nrMasa+" - "+ Biblio.getOapplic_username().trim()+")");
		// Full bill from cmdNotaAction: the extras give the payment id, the amount, the partner
		// and the object for gest_comanda.
		if (requestCode == 1){ 
			if (data != null){ 
				Integer myIdplata=0;
				// idplata must be an integer string; Integer.parseInt throws on anything else.
				myIdplata  = Integer.parseInt(data.getStringExtra("idplata"));	
				String mySuma_alta = data.getStringExtra("suma_alta");
				String myCod_parten = data.getStringExtra("cod_parten");
				String myObiect = data.getStringExtra("obiect");
			    // When SELCLIENT is "1", an empty partner code stops here, with the button enabled
			    // again and before super is called.
			    if (SELCLIENT.compareToIgnoreCase("1") == 0){
			   		if (myCod_parten.compareToIgnoreCase("") == 0){
				   		mesaj("Nu s-a ales clientul!");
				   		cmdNota.setEnabled(true);
				   		return;
			   		}
			   	}
			    isPartiala = false; // nota intreaga, chiar daca o plata partiala a fost abandonata
			    myNotaPlataFin(myIdplata,mySuma_alta,myCod_parten,myObiect,true);
			    cmdNota.setEnabled(true);
			}	
			cmdNota.setEnabled(true);
		}
		// PlataPartiala in mode 1 returns 2 after quantities were picked; the payment-type screen
		// then opens with request code 5.
		if (resultCode == 2){ 
			isPartiala  = true;
			plata_partialaFin();
		}
		// Return from the transfer screen opens the table list in mode 1, which leads to
		// insereazaComandaNoua.
		if (resultCode == 3){ 
			get_mese(1);			
		}
		// Stores the recipe screen's list on the selected line and empties the shared temporary
		// list.
		if (resultCode==4){
			arPozCom.get(pozSelectat).produseRetetaList =myBiblio.clone(Biblio.temporaryList) ; // salvez lista returnata de activity pe pozitia curenta in poz com
			Biblio.temporaryList.clear();
			Log.i("sconsum_retv", "Revenire din ecran reteta variabila");
		}

		// Partial payment chosen: same checks as request 1, but isPartiala stays true and the
		// database sum check is skipped.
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
						cmdNota.setEnabled(true);
						return;
					}
				}
				// false turns off the check against gest_esalon totals for this path.
				myNotaPlataFin(myIdplata,mySuma_alta,myCod_parten,myObiect,false);
				cmdNota.setEnabled(true);
			}
			cmdNota.setEnabled(true);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
 /**
  * Leaves the order and asks for confirmation only when at least one line has not been sent.
  */
 private void myRenunt(){
	 if(arPozCom != null){
		 if (arPozCom.isEmpty() == false){
			 String mystare="C";
				// The loop stops at the first unsent line, so mystare keeps its empty state.
				// Example: states P, empty, P stop at index 1 and ask; states P, P end with "P"
				// and close directly.
				for(int i=0;i<arPozCom.size();i++){
			 		mystare=arPozCom.get(i).getStare_prod();
			 		if (mystare==null||mystare.trim().equalsIgnoreCase("")){
			 			break;
			 		}
			 	}	
		 		
		 		// A null or blank state means an unsent line exists, so the user has to confirm.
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
			// Every line has been sent, so the order closes without asking.
			myRenunt_fin();				
		}else{
			myRenunt_fin();	
		}
	 }else{
		 myRenunt_fin();	
	 }	
 }
 /**
  * Drops the local lines; those never written by act_pozi_esalon are lost.
  */
 private void myRenunt_fin(){
		if ( (arPozCom != null) && ( !arPozCom.isEmpty() ) ){
			arPozCom.clear();
		 }			
		// Deletes the gest_comanda row when it has no gest_esalon lines, so an order opened and
		// left empty does not stay open.
		veri_exist_poz();
		Intent returnIntent = new Intent();
		// RESULT_CANCELED is set on every exit path shown in this class, including paid ones.
		setResult(RESULT_CANCELED, returnIntent);
		finish();		
 }
 /**
  * Loads the sections valid for this plan, ordered by pozitie, into the three parallel lists.
  */
 private void get_sectii(){
	 try {
		   String querry = "";
		   String resultHttp = "";
		 	 // Sections with an empty cod_plan apply everywhere. Otherwise cod_plan is wrapped in
		 	 // commas so LIKE matches whole entries: ",1,12," matches plan 12 but not plan 2.
		 	 querry = "SELECT sectie" + "  ,cod_grupe" + "  ,cod_gest " + " FROM gest_sectiial " + " WHERE cod_plan='' " + "       OR (cod_plan<>''" + " " + " AND  ',' + UPPER(RTRIM(ltrim(cod_plan)))+ ',' LIKE '%,' + "
			 			 + Biblio.sqlval(nrPlan) + " + ',%' ) " + " ORDER by pozitie ";
		   resultHttp = myBiblio.daHTTP_SQL(querry);
			if (resultHttp == null ) {
				mesaj(""); 
				return ;
			}
		 	// Each row adds one entry to all three lists, keeping them index-aligned.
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
	 // When the lists are still empty here, two default sections are added: Bar (group B, BAR) and
	 // Bucatarie (group M, BUCA).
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
  * Shows the groups of section nrSectie (1-based) and sets up the template line for that section.
  */
 private void get_grupe(final int nrSectie){
	 
	 // Without a connection nothing changes, not even the highlighted button.
	 if(myBiblio.testConxiuneAPI() == false)
	 {
		 String mesaj = "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.";
		 MessageDisplayer.displayMessage(sconsum2.this, "Atentie!", mesaj, "OK");
		 return ;
	 }

	 // set_cmd_color also resets the quantity to 1 and clears the template line.
	 set_cmd_color(nrSectie);
	 this.e_grupa = true ;
	 sectieCurenta = nrSectie;
	 // The section's cod_gest is the default for new lines; Adaug_Produs overrides it with the
	 // product's own cod_gest when one exists.
	 rNewPozCom.setCod_gest(arSectii_cod_gest.get(nrSectie-1));
	 cod_produs_grupa = arSectii_cod_grupe.get(nrSectie-1);
 	 // Example: cod_grupe "B,M" gives ",B,M,", which the LIKE below matches against each group's
 	 // cod_produs, so groups B and M qualify.
 	 String myCod_Sectie = "," + arSectii_cod_grupe.get(nrSectie-1) + ",";

	 // Only these lists are refilled; the other flag lists keep the values of the last product
	 // load.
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
		 // Only active rows of tip 'G' are listed, ordered by poz_afis and then by name.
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
					// A happy-hour-only group stays only while reductions exist and happyHour
					// accepts the code; the && check leaves happyHour untouched when it is null.
					String cod = json_data.getString("cod").trim();
                    // inserez in lista doar produsele ce nu sunt valabile doar in happy hour sau doar cele care sunt asociate happy hour
					if(json_data.getBoolean("doar_happh") == false || (amReduceri && happyHour.e_grupa_happy_hour(cod))) {
						myNomeList.add(json_data.getString("denumire").trim());
						myNomeDen.add(json_data.getString("denumire").trim());
						myNomeCod.add(cod);
						myNomeUm.add(json_data.getString("um").trim());
						myTipNome.add(json_data.getString("tip").trim());
						// Prices are rounded to 2 decimals. myPu and myPu_vanzare start out equal. All the myNome and price
						// lists stay index-aligned with the grid.
						myPu.add(BigDecimal.valueOf(Double.parseDouble(json_data.getString("pret_van").trim())).setScale(2, BigDecimal.ROUND_HALF_UP));
						myPu_vanzare.add(BigDecimal.valueOf(Double.parseDouble(json_data.getString("pret_van").trim())).setScale(2, BigDecimal.ROUND_HALF_UP));
					}
				}
			}
			// The grid is driven by the new gridAdapter_grupa below; listAdapter is only
			// reassigned.
			listAdapter = new ArrayAdapter<String>(this, R.layout.simplerow, myNomeList);
	        grdNome.setAdapter(new gridAdapter_grupa(this, myNomeList,myNomeCod));
	 
	 } catch (Exception e) { 
		 Toast.makeText(getApplicationContext(),"Eroare: "+e.getMessage() ,Toast.LENGTH_SHORT).show();
		 e.printStackTrace();
		 Log.v("Error connection",""+ e.getMessage());
	 }	 
 }

    /**
     * Loads the products of a group (cod_grupa) or the search results (den_caut) into every
     * parallel list, picks the price query from tipMasaCodific, and returns false on a failed
     * request or any exception.
     */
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

        // Cleared before the query, so a failed load leaves the grid in product mode.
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
        // Group mode matches the main group, the second group, or extra groups listed in
        // gest_grupe_pr.
        if (den_caut.isEmpty()) {
            cdden = " (n.cod_grupa = " + Biblio.sqlval(cod_grupa) + "  OR n.cod_grupa2 = " + Biblio.sqlval(cod_grupa)+
                          "  OR n.cod IN (SELECT gpr.cod " +
                                        " FROM gest_grupe_pr gpr" +
                                        " WHERE gpr.cod_grupa = " + Biblio.sqlval(cod_grupa) + ")) ";
        } else {
            // Search mode: quotes are doubled and the name is matched in upper case, so " ciorba "
            // becomes %CIORBA%.
            den_caut = den_caut.trim();
            cdden = "UPPER(LTRIM(RTRIM(n.denumire))) like '%" + den_caut.toUpperCase().replace("'", "''") + "%'";
            mycodgr = "," + cod_produs_grupa.trim() + ",";
            // The search is limited to groups whose cod_produs is in the current section's list.
            cdden += " AND '" + mycodgr.toUpperCase().replace("'", "''") + "' LIKE '%,' + UPPER(RTRIM(ltrim(g.cod_produs))) + ',%' ";
        }

        try {
            String myCmdSQL;

            // Each branch returns the same columns, with pret_van as the sale price and pu_refer
            // as the reference used for happy hour and pu_vanzare.
            switch(tipMasaCodific) {
                default:
                    // Default (codes 0 and 6): every product at pret_van, plus a second row at
                    // pret_van2 for products with both prices non-zero, so such products appear
                    // twice.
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
                    // Code 5 prices from pu_furniz. An empty setting gives 1.01; a setting of 10
                    // gives 1.1, so pu_furniz 20 becomes 22.00 before the k_tva factor and the
                    // last rounding.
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
                // Code 4 uses the same formula, but takes pret_van when pu_furniz is 0, and
                // returns tip_returo and nr_returo as 0, which the clamp below turns into 1.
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
                // Code 2 sells at pret_van2 with the reference read from the configured column, or
                // from pret_van when the setting is empty.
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
                // Code 3 is the same as code 2, but with pret_van3 and its own setting for the
                // reference column.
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
                // Code 1 uses pret_van for both the price and the reference.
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
            // A null response shows the connection message and returns false, but the grid below
            // is still rebuilt from the cleared lists.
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
                    // Both prices are parsed from text and rounded to 2 decimals, half up.
                    pret_van = BigDecimal.valueOf(Double.parseDouble(jData.getString("pret_van"))).setScale(2, BigDecimal.ROUND_HALF_UP);
                    pu_refer = BigDecimal.valueOf(Double.parseDouble(jData.getString("pu_refer"))).setScale(2, BigDecimal.ROUND_HALF_UP);
                    k_tva = jData.getInt("k_tva");
                    tip = (jData.getString("tip")).trim();

                    // The label holds the price before any happy-hour reduction.
                    myNomeList.add(denumire + "\n\n" + pret_van.toString() + " lei");

                    if (amReduceri) {
                        // The reduction applies only when the sale price equals the reference. In
                        // the default query the pret_van2 rows usually differ and keep their
                        // price.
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
                    // myPu holds the price after any reduction and is charged on the line;
                    // myPu_vanzare keeps the reference.
                    myPu.add(pret_van);
                    myPu_vanzare.add(pu_refer);

                    culoare = Integer.parseInt(jData.getString("culoare"));
                    myNomeCuloare.add(culoare);
                    // Boolean flags are stored as bytes 1 or 0.
                    myNomeCanta.add((byte) (cantaribil ? 1 : 0));
                    myNomeNefract.add((byte) (nefract ? 1 : 0));
                    myNome_reteta_var.add((byte) (jData.getBoolean("reteta_var") ? 1 : 0));

                    tip_returo = Integer.parseInt(jData.getString("tip_returo"));
                    nr_returo = Integer.parseInt(jData.getString("nr_returo"));
                    // After these checks both tip_returo and nr_returo are at least 1; for example
                    // 0 and 0 become 1 and 1.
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
            // An exception skips the grid update and returns false.
            return false;
        }

        try {
            listAdapter = new ArrayAdapter<>(this,
                    R.layout.simplerow, myNomeList);

            // The grid is bound to the names, both prices and the colours by position.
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

    /**
     * Paints every section button and cmdCaut white and marks nrSectie in red. 99 is search mode,
     * which opens the bar and keyboard when the field is empty and hides both when it holds text.
     */
    private void set_cmd_color(int nrSectie) {
        cmd1.setTextColor(Color.WHITE);
        cmd2.setTextColor(Color.WHITE);
        cmd3.setTextColor(Color.WHITE);
        cmd4.setTextColor(Color.WHITE);
        cmd5.setTextColor(Color.WHITE);
        cmd6.setTextColor(Color.WHITE);
        cmdCaut.setTextColor(Color.WHITE);

        // Hidden first; only search mode may show it again.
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
            // An empty field opens the bar and requests focus so the user can type.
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

            // The red mark goes to whichever button the configuration makes the search entry.
            if (myBiblio.daconfig("BUTON CAUTARE").equalsIgnoreCase("ON")) {
                cmdCaut.setTextColor(Color.RED);
            } else {
                cmdAltele.setTextColor(Color.RED);
            }
        }

        // Every call ends by showing the add panel and resetting the template line.
        layAdaug.setVisibility(View.VISIBLE);
        reset_vars();
    }

    /**
     * Sets the quantity back to 1 and clears the name, code, preparation and both position keys;
     * cod_gest, prices, unit and k_tva keep their values until the next product fills them.
     */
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

    /**
     * Deletes the gest_comanda row when it has no gest_esalon lines.
     */
    private void veri_exist_poz() {
      int nrPozitii = 0;
      boolean succes = false;
      // retried only when the request throws
      for(int i=0;i<=2;i++) {
          // Up to three attempts, and only when the request throws; a null response shows the
          // message and returns.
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

                      // succes is set only when the recordset has a row, so an empty recordset
                      // also ends with the message.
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

        // Example: an order opened and left without sending any line counts 0 and its header row
        // is deleted.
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

    /**
     * An empty text shows the standard no-connection message; any other text is shown as it is.
     */
    private void mesaj(String myMesaj) {
        if (myMesaj.compareToIgnoreCase("") == 0) {
            Toast.makeText(this, "Nu exista conexiune cu server-ul!", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, myMesaj, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the unsent lines with state P, marks the order as launched, recomputes its total and
     * closes the screen; a proforma also sets cod_stare to LISTP.
     */
    private void list_bon(boolean eProforma) {
        // Stops when the order row is gone, which the message puts down to the table being opened
        // on two devices.
        if(!comandaAreNumarIntern(nr_intern)){
            if (progress != null) progress.dismiss();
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

        // Lines are written before the header update so suma_docv can be summed from gest_esalon.
        if (!act_pozi_esalon("P", false)) {
            if (progress != null) progress.dismiss();
            mesaj("");
            return;
        }

        String campProforma = "";
        if(eProforma) {
            campProforma = " , cod_stare = 'LISTP' ";
        }

        try {
            // Both statements go in one request: lansat (and optionally cod_stare) first, then
            // suma_docv as the sum of gest_esalon.suma, or 0 when there are no rows.
            String myQuerry = " UPDATE gest_comanda " +
                    "            SET lansat = 1 " + campProforma +
                    " WHERE nr_intern = '" + nr_intern.replace("'", "''") + "'; " +
                    "UPDATE gest_comanda " +
                    " SET suma_docv = coalesce((SELECT SUM(suma) FROM gest_esalon WHERE nr_intern='" + nr_intern.replace("'", "''") + "'), 0) " +
                    " WHERE nr_intern='" + nr_intern.replace("'", "''") + "';";

            String result = myBiblio.daHTTP_SQL(myQuerry);

            if(result == null) {
                if (progress != null) progress.dismiss();
                return;
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            Log.v("Error connection", "" + e.getMessage());
            if (progress != null) progress.dismiss();
            return;
        }

        // The local list is cleared only after the server accepted both updates.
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

    /**
     * Same as list_bon without the checks or header update, but the lines are written with state
     * A, which afis_lista shows as waiting and a later 'P' write promotes.
     */
    private void astept_bon() {

        if (!act_pozi_esalon("A", false)) {    //cuDB = false
            mesaj("");
            return;
        }

        if (!arPozCom.isEmpty()) arPozCom.clear();
        veri_exist_poz();

        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();

    }

    /**
     * Adds the template line to arPozCom, or merges it into the last matching line, then selects
     * the last line, resets the template and redraws.
     */
    private void Adaug_Produs(int pos) {

        // FELP separators skip every check; other lines need a code, a positive quantity and a
        // non-zero price.
        if (!rNewPozCom.getCod().equalsIgnoreCase("FELP1") && !rNewPozCom.getCod().equalsIgnoreCase("FELP2") && !rNewPozCom.getCod().equalsIgnoreCase("FELP3")) {
            // An empty quantity field is set to 0; the field is not what gets checked, the
            // template's quantity is.
            if (txtCantitate.getText().toString().equalsIgnoreCase("")) txtCantitate.setText("0");
            if (rNewPozCom.getCod().isEmpty() || rNewPozCom.getCod().equalsIgnoreCase("")) {
                Toast.makeText(getApplicationContext(), "Alegeti un produs !", Toast.LENGTH_LONG).show();
                return;
            }
            if (rNewPozCom.getCantitate().compareTo(BigDecimal.ZERO) == 0) {
                Toast.makeText(getApplicationContext(), "Introduceti cantitatea !", Toast.LENGTH_LONG).show();
                return;
            }
            if (rNewPozCom.getCantitate().compareTo(BigDecimal.ZERO) < 0) {
                Toast.makeText(getApplicationContext(), "Nu se permit stornari de pe dispozitivul mobil !", Toast.LENGTH_LONG).show();
                return;
            }
            if (rNewPozCom.getPu().compareTo(BigDecimal.ZERO) == 0) {
                Toast.makeText(getApplicationContext(), "Introduceti pretul de vanzare !", Toast.LENGTH_LONG).show();
                return;
            }
        }

        // A fresh object, so later reset_vars calls on the template do not touch lines already in
        // the list.
        pozcom rAddPozCom = new pozcom();

        rAddPozCom.cantitate = rNewPozCom.getCantitate();
        rAddPozCom.cod = rNewPozCom.getCod();
        rAddPozCom.denumire = rNewPozCom.getDenumire();
        rAddPozCom.cod_gest = rNewPozCom.getCod_gest();
        rAddPozCom.cod_produs = rNewPozCom.getCod_produs();
        rAddPozCom.den_gest = rNewPozCom.getDen_gest();
        rAddPozCom.nr_intpoz = rNewPozCom.getNr_intpoz();
        rAddPozCom.nr_bon = rNewPozCom.getNr_bon();
        rAddPozCom.poz = rNewPozCom.getPoz();
        rAddPozCom.procent = rNewPozCom.getProcent();
        rAddPozCom.pu = rNewPozCom.getPu();
        rAddPozCom.pu_vanzare = rNewPozCom.getPu_vanzare();
        rAddPozCom.standard = rNewPozCom.getStandard();
        rAddPozCom.stare_prod = "";
        rAddPozCom.tip = rNewPozCom.getTip();
        rAddPozCom.um = rNewPozCom.getUm();
        rAddPozCom.k_tva = rNewPozCom.getK_tva();
        rAddPozCom.nri_comand = rNewPozCom.getNri_comand();
        // A missing k_tva becomes 0, so the INSERT built in act_pozi_esalon always gets a number.
        if (rAddPozCom.k_tva == null) rAddPozCom.k_tva = 0;
        rAddPozCom.preparare = rNewPozCom.getPreparare().trim();
        rAddPozCom.obspoz = "";
        rAddPozCom.setRetetaVar(rNewPozCom.isRetetaVar);

        // The product's own cod_gest, or its group's, replaces the section default; an empty
        // lookup keeps the section value. Example: product served by BUCA tapped in a BAR section
        // gets BUCA.
        String mycodg = da_cod_gest_produs(rAddPozCom.cod);
        if (!mycodg.trim().equalsIgnoreCase("")) rAddPozCom.cod_gest = mycodg;

        if (!(rNewPozCom.getCod().equalsIgnoreCase("FELP1") || rNewPozCom.getCod().equalsIgnoreCase("FELP2") || rNewPozCom.getCod().equalsIgnoreCase("FELP3"))) {

            // merge into the last non-RSGR line when it holds the same product at the same price
            if (myNomeCanta.get(pos) == 0) {
                // An empty list has nothing to merge into.
                if (arPozCom.size() > 0) {

                    // Starts from the last line and, for a non-RSGR line, walks back past trailing
                    // RSGR lines, but never below index 0.
                    int i = arPozCom.size() - 1;
                    pozcom ultimulProdusAdaugat = arPozCom.get(i);

                    while (i > 0 && ultimulProdusAdaugat.getCod_gest().equals("RSGR") && !rAddPozCom.getCod_gest().equals("RSGR")) {
                        i--;
                        ultimulProdusAdaugat = arPozCom.get(i);
                    }

                    // The new quantity comes from the template, the old one from the line found
                    // above.
                    BigDecimal cantitate = rNewPozCom.getCantitate();
                    BigDecimal cantitateVeche = ultimulProdusAdaugat.getCantitate();
                    // Merges only into an unsent line with the same code and unit price, when both
                    // quantities are whole and the old line has no variable recipe.
                    if (ultimulProdusAdaugat.getStare_prod().equalsIgnoreCase("") &&
                            ultimulProdusAdaugat.getCod().equalsIgnoreCase(rAddPozCom.getCod()) &&
                            ultimulProdusAdaugat.getPu().compareTo(rAddPozCom.getPu()) == 0 &&
                            cantitate.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) == 0 &&
                            cantitateVeche.remainder(BigDecimal.ONE).compareTo(BigDecimal.ZERO) == 0 &&
                            (!ultimulProdusAdaugat.isRetetaVar())
                    ) {
                        // Example: COLA 2 at 5.00 plus COLA 1 at 5.00 becomes one line of 3.
                        arPozCom.get(i).setCantitate(cantitateVeche.add(cantitate));
                        // the packaging lines tied to the merged line grow with it
                        for (pozcom amb : arPozCom) {
                            // Linked packaging is scaled by new/old: a packaging line of 2 on a
                            // product going from 2 to 3 becomes 2 × 3 / 2 = 3, rounded half up at
                            // the packaging's own scale.
                            if (!ultimulProdusAdaugat.getNr_intpoz().isEmpty() && ultimulProdusAdaugat.getNr_intpoz().equals(amb.getNri_comand())) amb.setCantitate(amb.getCantitate().multiply(cantitateVeche.add(cantitate)).divide(cantitateVeche, amb.getCantitate().scale(), BigDecimal.ROUND_HALF_UP));
                        }
                    } else {
                        arPozCom.add(rAddPozCom);
                    }
                } else {
                    //adaug prima inregistrare ca sa nu produca eroare
                    arPozCom.add(rAddPozCom);
                }

            } else {
                // Weighed products (myNomeCanta not 0) always get a new line.
                arPozCom.add(rAddPozCom);
            }
        } else {
            arPozCom.add(rAddPozCom);
        }
        // After a merge this points at the last line in the list, not necessarily the merged one.
        pozSelectat = arPozCom.size() - 1;
        // Clears the template, so the next line must set its fields again.
        reset_vars();
        setTitle("Total: " + calculTotal().toString() + " lei (masa " + nrMasa + " - " + Biblio.getOapplic_username().trim() + ")");
        layAdaug.setVisibility(View.VISIBLE);
        afis_lista();

    }


    /**
     * Adds the packaging lines for the product line at index pos and links each one to it through
     * nri_comand.
     */
    private void Adaug_Ambalaj(int pos) {

        int i;
        // The product line is read once here; the Adaug_Produs calls below append after it.
        pozcom prod_aferent = arPozCom.get(pos);
        Integer poz_ambal = pos;

        try {

            // Reads the packaging configured for the product in gest_amb_asoc, with price, name,
            // unit and k_tva from each packaging row.
            String mysqlCmd = " SELECT CASE WHEN prod_p.nr_returo != 0 THEN prod_p.nr_returo          ELSE 1        END * aa.cantitate * " + prod_aferent.getCantitate() + " as cantitate        ,ambal.cod        ,CASE  WHEN ambal.cod_gest != '' THEN ambal.cod_gest         WHEN grsgr.cod_gest != '' THEN grsgr.cod_gest         ELSE " + Biblio.sqlval(prod_aferent.cod_gest) + "         END as cod_gest         ,ambal.pret_van         ,ambal.pret_van2 as pu_refer         ,ambal.denumire         ,ambal.um         ,ambal.cod_produs         ,ambal.k_tva         ,ambal.tip         ,ambal.cod_grupa         ,ambal.reteta_var         ,ambal.e_prepay         ,grsgr.denumire as den_grupa        FROM gest_amb_asoc aa            LEFT JOIN gest_nomencla prod_p ON aa.cod = prod_p.cod            LEFT JOIN gest_nomencla ambal ON aa.cod_ambal = ambal.cod            LEFT JOIN gest_nomencla grsgr ON ambal.cod_grupa = grsgr.cod        WHERE aa.cod = " + Biblio.sqlval(prod_aferent.getCod());

            String result = myBiblio.daHTTP_SQL(mysqlCmd);

            if (result != null) {

                JSONArray array = new JSONObject(result).getJSONArray("recordset");

                // No configured packaging falls through to the default AMBRT product below.
                if (array.length() != 0) {

                    // Each packaging row goes through Adaug_Produs, which resets the template, so
                    // every field is set again on each pass.
                    for (i = 0; i < array.length(); i++) {
                        poz_ambal++;
                        JSONObject recordLine = array.getJSONObject(i);

                        Integer k_tva = recordLine.getInt("k_tva");
                        String um = recordLine.getString("um").trim();
                        String denumire = recordLine.getString("denumire").trim() + "\n\n(Aferent: " + prod_aferent.getDenumire() + ")\n\n" + BigDecimal.valueOf(Double.parseDouble(recordLine.getString("pret_van"))).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + " lei";
                        String tip = recordLine.getString("tip").trim();
                        String cod = recordLine.getString("cod");
                        BigDecimal pu_refer = BigDecimal.valueOf(Double.parseDouble(recordLine.getString("pu_refer"))).setScale(2, BigDecimal.ROUND_HALF_UP);
                        BigDecimal pret_van = BigDecimal.valueOf(Double.parseDouble(recordLine.getString("pret_van"))).setScale(2, BigDecimal.ROUND_HALF_UP);
                        boolean reteta_var = recordLine.getBoolean("reteta_var");

                        // Grid lists are not used for these fields, since the packaging is not a
                        // grid item.
                        rNewPozCom.setK_tva(k_tva);
                        rNewPozCom.setUm(um);
                        rNewPozCom.setDenumire(denumire);
                        rNewPozCom.setCod(cod);
                        rNewPozCom.setPu(pret_van);
                        rNewPozCom.setTip(tip);
                        rNewPozCom.setPu_vanzare(pu_refer);
                        rNewPozCom.setRetetaVar(reteta_var);
                        // Quantity is the product quantity times myNomeNrReturo at positionGlobal:
                        // product 2 with nr_returo 3 gives 6.
                        rNewPozCom.setCantitate(prod_aferent.getCantitate().multiply(BigDecimal.valueOf(myNomeNrReturo.get(positionGlobal))));
                        rNewPozCom.setCod_produs("");
                        // Links the packaging to the product for sterg_ambalaje_asociate, the
                        // merge scaling in Adaug_Produs and stornare_ambalaje.
                        rNewPozCom.setNri_comand(prod_aferent.getNr_intpoz());
                        rNewPozCom.setNr_intpoz(myBiblio.da_urmat(this));

                        // positionGlobal is the product's grid position, so the merge check reads
                        // the product's myNomeCanta flag.
                        Adaug_Produs(positionGlobal);
                    }

                } else {

                    // The AMBRT product is created with fixed values when it does not exist yet; a
                    // failed insert stops without adding packaging.
                    String cod_amb_srg = myBiblio.dacSQL("gest_nomencla", "cod", "cod = 'AMBRT'");
                    if (cod_amb_srg.isEmpty()) {
                        mysqlCmd = " INSERT INTO gest_nomencla " +
                                " ( denumire " +
                                ",cod " +
                                ",tip " +
                                ",k_tva " +
                                ",pret_van " +
                                ",cod_grupa " +
                                ",fdiscount " +
                                ",um)" +
                                "VALUES " +
                                "( 'Ambalaj RETURO' " +
                                ",'AMBRT' " +
                                ",'S' " +
                                ",'0' " +
                                ",0.5 " +
                                ",'ROSGR' " +
                                ",1 " +
                                ",'BUC')";

                        result = myBiblio.daHTTP_SQL(mysqlCmd);
                        if (result == null) return;
                    }

                    // Reads the AMBRT row again so the line uses its stored price, unit and k_tva.
                    mysqlCmd = " SELECT ambal.pret_van         ,ambal.denumire         ,ambal.um         ,ambal.cod_produs         ,ambal.k_tva         ,ambal.tip         ,ambal.cod_grupa         ,ambal.reteta_var         ,ambal.e_prepay         ,grsgr.denumire as den_grupa        FROM gest_nomencla ambal            LEFT JOIN gest_nomencla grsgr ON ambal.cod_grupa = grsgr.cod        WHERE ambal.cod = 'AMBRT'";
                    result = myBiblio.daHTTP_SQL(mysqlCmd);

                    JSONArray array1 = new JSONObject(result).getJSONArray("recordset");

                    JSONObject recordLine = array1.getJSONObject(0);

                    Integer k_tva = recordLine.getInt("k_tva");
                    String um = recordLine.getString("um").trim();
                    String denumire = recordLine.getString("denumire").trim() + "\n\n(Aferent: " + prod_aferent.getDenumire() + ")\n\n" + BigDecimal.valueOf(Double.parseDouble(recordLine.getString("pret_van"))).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + " lei";
                    String tip = recordLine.getString("tip").trim();
                    String cod = "AMBRT";
                    BigDecimal pret_van = BigDecimal.valueOf(Double.parseDouble(recordLine.getString("pret_van"))).setScale(2, BigDecimal.ROUND_HALF_UP);
                    // AMBRT uses its sale price as its reference price too.
                    BigDecimal pu_refer = pret_van;
                    boolean reteta_var = recordLine.getBoolean("reteta_var");

                    rNewPozCom.setK_tva(k_tva);
                    rNewPozCom.setUm(um);
                    rNewPozCom.setDenumire(denumire);
                    rNewPozCom.setCod(cod);
                    rNewPozCom.setPu(pret_van);
                    rNewPozCom.setTip(tip);
                    rNewPozCom.setPu_vanzare(pu_refer);
                    rNewPozCom.setRetetaVar(reteta_var);
                    // Same quantity rule as for configured packaging: product quantity times
                    // nr_returo.
                    rNewPozCom.setCantitate(prod_aferent.getCantitate().multiply(BigDecimal.valueOf(myNomeNrReturo.get(positionGlobal))));
                    rNewPozCom.setCod_produs("");
                    rNewPozCom.setNri_comand(prod_aferent.getNr_intpoz());
                    rNewPozCom.setNr_intpoz(myBiblio.da_urmat(this));

                    Adaug_Produs(positionGlobal);
                }

            }

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Eroare: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            Log.v("Error connection", e.getMessage() + "");
        }

    }

    /**
     * Writes pending lines to gest_esalon in one batched request and changes their local state.
     * Unsent lines get stare_prod and an INSERT; waiting 'A' lines become 'P' when stare_prod is
     * 'P'; with laPachet every line's k_tva_poz is updated. Returns true when the server answers
     * and the optional sum check passes.
     */
    private boolean act_pozi_esalon(String stare_prod, boolean cuVerificareSumeDB) {

        int i;
        String mystare;
        String myQuerryTva = " ";
        String myQuerryRetetaVar = " ";
        String myQuerryPrincipal = " ";
        String myQuerryStare = " ";

        //------------ACT STARE PROD SI TVA--------
        for (i = 0; i < arPozCom.size(); i++) {
            // mystare keeps the state from before this call, so a line moved from empty to 'P'
            // here is not also handled as an 'A' line below.
            mystare = arPozCom.get(i).getStare_prod();
            // Only lines with a code, a name and a cod_gest are written; the others are skipped.
            if (mystare == null || mystare.trim().equalsIgnoreCase("")) {
                if ((arPozCom.get(i).getCod() != null && !arPozCom.get(i).getCod().equalsIgnoreCase("")) && (arPozCom.get(i).getDenumire() != null && !arPozCom.get(i).getDenumire().equalsIgnoreCase(""))) {
                    if ((arPozCom.get(i).getCod_gest() != null && !arPozCom.get(i).getCod_gest().equalsIgnoreCase(""))) {
                        pozcom rUpdPozCom = arPozCom.get(i);

                        // DISCN and ADAON lines are stored as 'C' instead of the requested state.
                        rUpdPozCom.setStare_prod(stare_prod);
                        String nr_intpoz = rUpdPozCom.getNr_intpoz();
                        // Lines without a key get one from da_urmat before the INSERT, which needs
                        // it.
                        if (nr_intpoz == null || nr_intpoz.isEmpty()) {
                            rUpdPozCom.setNr_intpoz(myBiblio.da_urmat(this));
                        }
                        if (arPozCom.get(i).getCod().equalsIgnoreCase("DISCN") || arPozCom.get(i).getCod().equalsIgnoreCase("ADAON"))
                            rUpdPozCom.setStare_prod("C");
                        arPozCom.set(i, rUpdPozCom);

                        try {

                            // suma is quantity times unit price rounded half up to 2 decimals: 3 ×
                            // 2.335 = 7.005 gives 7.01.
                            BigDecimal mySuma = arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP);

                            // poz is the 1-based list index.
                            int poz = i + 1;

                            // obspoz stores the preparation note after the PREPARARE: prefix, with
                            // quotes doubled.
                            myQuerryPrincipal = myQuerryPrincipal + "INSERT INTO gest_esalon " +
                                    " (nr_intern," +
                                    " cod," +
                                    " cod_gest," +
                                    " cantitate," +
                                    " suma, " +
                                    " pu_vanzare," +
                                    " nr_intpoz," +
                                    " stare_prod," +
                                    " obspoz," +
                                    " poz," +
                                    " k_tva_poz," +
                                    " nri_comand" +
                                    ")" +
                                    "  VALUES (" +
                                    "'" + sqlText(nr_intern) + "', " +
                                    "'" + sqlText(arPozCom.get(i).getCod()) + "', " +
                                    "'" + sqlText(arPozCom.get(i).getCod_gest()) + "', " +
                                    "" + arPozCom.get(i).getCantitate() + ", " +
                                    "" + mySuma + ", " +
                                    "" + arPozCom.get(i).getPu_vanzare() + ", " +
                                    "'" + sqlText(arPozCom.get(i).getNr_intpoz()) + "', " +
                                    "'" + sqlText(arPozCom.get(i).getStare_prod()) + "', " +
                                    "'PREPARARE:" + arPozCom.get(i).getPreparare().trim().replace("'", "''") + "', " +
                                    "  " + poz + ",  " +
                                    arPozCom.get(i).getK_tva() + ", " +
                                    " '" + sqlText(arPozCom.get(i).getNri_comand()) + "' " +
                                    ");" + " ";
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.v("Error connection", e.getMessage() + "");
                        }
                    }
                }

                // Variable-recipe lines that have not been sent also write one gest_retet_v row
                // per ingredient, each with a new nr_intret from da_urmat.
                if (arPozCom.get(i).isRetetaVar()) {
                    for (int j = 0; j < arPozCom.get(i).produseRetetaList.size(); j++) {
                        myQuerryRetetaVar = myQuerryRetetaVar + " INSERT INTO gest_retet_v " +
                                "(cod_gest, " +
                                " nr_intern, " +
                                " nr_intpoz, " +
                                " cantitate, " +
                                " pu, " +
                                " nr_intret, " +
                                " cod_ing, " +
                                " id_etapa) " +
                                "VALUES" +
                                "( " +
                                " '" + sqlText(arPozCom.get(i).produseRetetaList.get(j).getCod_gest()) + "', " +
                                " '" + sqlText(nr_intern) + "', " +
                                " '" + sqlText(arPozCom.get(i).getNr_intpoz()) + "', " +
                                " " + arPozCom.get(i).produseRetetaList.get(j).getCantitate() + ", " +
                                " " + arPozCom.get(i).produseRetetaList.get(j).getPu_vanzare() + ", " +
                                " '" + sqlText(myBiblio.da_urmat(this)) + "', " +
                                " '" + sqlText(arPozCom.get(i).produseRetetaList.get(j).getCod()) + "', " +
                                " '" + sqlText(arPozCom.get(i).produseRetetaList.get(j).getIdEtapa()) + "'" +
                                "); ";
                    }
                }
            }
            // Waiting lines are promoted only by a 'P' write; an 'A' write leaves them unchanged.
            if (mystare.trim().equalsIgnoreCase("A")) {

                if (stare_prod.equalsIgnoreCase("P")) {

                    if ((arPozCom.get(i).getCod() != null && !arPozCom.get(i).getCod().equalsIgnoreCase("")) && (arPozCom.get(i).getDenumire() != null && !arPozCom.get(i).getDenumire().equalsIgnoreCase(""))) {
                        if ((arPozCom.get(i).getCod_gest() != null && !arPozCom.get(i).getCod_gest().equalsIgnoreCase(""))) {
                            pozcom rUpdPozCom = arPozCom.get(i);

                            rUpdPozCom.setStare_prod(stare_prod);
                            if (arPozCom.get(i).getCod().equalsIgnoreCase("DISCN") || arPozCom.get(i).getCod().equalsIgnoreCase("ADAON"))
                                rUpdPozCom.setStare_prod("C");
                            arPozCom.set(i, rUpdPozCom);

                            try {
                                // The UPDATE finds the row by order and nr_intpoz, which
                                // act_pozi_esalon set when the line was first written.
                                myQuerryStare = myQuerryStare + "UPDATE gest_esalon " +
                                        " SET stare_prod =" +
                                        "  '" + sqlText(arPozCom.get(i).getStare_prod()) + "' " +
                                        " WHERE nr_intern = '" + sqlText(nr_intern) + "' " +
                                        " \t\tAND nr_intpoz = '" + sqlText(arPozCom.get(i).getNr_intpoz()) + "'; ";
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.v("Error connection", e.getMessage() + "");
                            }
                        }
                    }
                }
            }

            // In takeaway mode every line, sent or not, gets a k_tva_poz update, which lets the
            // local 5/9 swap reach rows written earlier.
            if (laPachet) {
                try {
                    myQuerryTva = myQuerryTva + " UPDATE gest_esalon " +
                            " SET k_tva_poz =  " +
                            arPozCom.get(i).getK_tva() +
                            " WHERE nr_intern = '" + sqlText(nr_intern) + "' " +
                            " \t\tAND nr_intpoz = '" + sqlText(arPozCom.get(i).getNr_intpoz()) + "' " +
                            " ";

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.v("Error connection", e.getMessage() + "");
                }
            }
        }

        // Inserts come before the state and k_tva updates in the batch, so those updates also find
        // rows inserted in the same request.
        String allQuerry = myQuerryPrincipal + myQuerryRetetaVar + myQuerryStare;

        // The text starts as one space, so more than 10 characters means at least one k_tva update
        // was added; only then is the order flagged la_pachet.
        if (myQuerryTva.length() > 10) {
            myQuerryTva = myQuerryTva + " UPDATE gest_comanda set la_pachet=1 WHERE nr_intern='" + sqlText(nr_intern) + "'";
            allQuerry = allQuerry + myQuerryTva;
        } else {
            allQuerry = allQuerry + myQuerryTva;
        }
        String result = myBiblio.daHTTP_SQL(allQuerry);

        if (result != null) {
            // With the check on, local totals must equal the gest_esalon sums read back after the
            // write.
            if (cuVerificareSumeDB) {
                if (!verificareSumeComandaCuBazaDeDate()) {
                    String mesajEroare = "Generarea notei de plat\u0103 a e\u0219uat!";
                    mesajEroare += "\nCauze posibile: ";
                    mesajEroare += "\n -> s-au realizat \u00eentre timp transferuri pe aceast\u0103 mas\u0103 ";
                    mesajEroare += "\n -> conexiunea la internet a fost \u00eentrerupt\u0103 ";
                    mesajEroare += "\n -> sumele \u0219i cantit\u0103\u021bile din comand\u0103 nu corespund ";
                    mesajEroare += "\n\n Sugestie: ie\u0219i\u021bi \u0219i reintra\u021bi pe masa curent\u0103. ";
                    MessageDisplayer.displayMessage(this, "Atentie!", mesajEroare, "Ok");
                    return false;
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Doubles single quotes for a SQL literal; String.valueOf turns null into the text null.
     * Example: a'b becomes a''b.
     */
    private static String sqlText(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Order total: each line counts when it has a code, a name and a cod_gest. Lines are rounded
     * to 2 decimals before summing, so a discount line of -1 × 1.40 after 2 × 3.50 gives 5.60.
     */
    private BigDecimal calculTotal() {

        BigDecimal myTotal = BigDecimal.ZERO;
        BigDecimal mySuma = BigDecimal.ZERO;

        if (arPozCom != null) {
            for (int i = 0; i < arPozCom.size(); i++) {

                if ((arPozCom.get(i).getCod() != null && !arPozCom.get(i).getCod().equalsIgnoreCase("")) && (arPozCom.get(i).getDenumire() != null && !arPozCom.get(i).getDenumire().equalsIgnoreCase(""))) {
                    if ((arPozCom.get(i).getCod_gest() != null && !arPozCom.get(i).getCod_gest().equalsIgnoreCase(""))) {
                        mySuma = arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP);
                        myTotal = myTotal.add(mySuma);
                    }

                }
            }
        }

        return myTotal;
    }

    /**
     * Same sum as calculTotal, but leaves out lines flagged fDiscount by the discount check.
     */
    private BigDecimal calculTotalptDiscount() {

        BigDecimal myTotal = BigDecimal.ZERO;
        BigDecimal mySuma = BigDecimal.ZERO;

        if (arPozCom != null) {
            for (int i = 0; i < arPozCom.size(); i++) {

                if (((arPozCom.get(i).getCod() != null && !arPozCom.get(i).getCod().equalsIgnoreCase("")) && (arPozCom.get(i).getDenumire() != null && !arPozCom.get(i).getDenumire().equalsIgnoreCase(""))) && (arPozCom.get(i).getCod_gest() != null && !arPozCom.get(i).getCod_gest().equalsIgnoreCase("")) && arPozCom.get(i).isfDiscount() == false) {
                    mySuma = arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP);
                    myTotal = myTotal.add(mySuma);
                }
            }
        }

        return myTotal;
    }


    /**
     * Uses the paid quantity set on each line by the partial payment screen, so unpaid lines add
     * 0.
     */
    private BigDecimal calculTotalNotaPartiala() {

        BigDecimal myTotal = BigDecimal.ZERO;
        BigDecimal mySuma = BigDecimal.ZERO;

        if (arPozCom != null) {
            for (int i = 0; i < arPozCom.size(); i++) {

                if ((arPozCom.get(i).getCod() != null && !arPozCom.get(i).getCod().equalsIgnoreCase("")) && (arPozCom.get(i).getDenumire() != null && !arPozCom.get(i).getDenumire().equalsIgnoreCase(""))) {
                    if ((arPozCom.get(i).getCod_gest() != null && !arPozCom.get(i).getCod_gest().equalsIgnoreCase(""))) {
                        mySuma = arPozCom.get(i).getCantitatePlatita().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP);
                        myTotal = myTotal.add(mySuma);
                    }

                }
            }
        }

        return myTotal;
    }

	/**
	 * Opens a text dialog for the preparation note of the selected line, but only while that line
	 * is unsent.
	 */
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
						// The text goes through m_Preparare because insertModPrep takes no
						// argument.
						m_Preparare = input.getText().toString();
						insertModPrep();
				   			}
				});
 	
				// Cancelling also hides the preparation button, so the user has to tap a line
				// again.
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
	
	/**
	 * Checks the selection and state again, then writes m_Preparare onto the line and clears the
	 * selection.
	 */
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
			// An empty text clears the note; afis_lista then shows no bracketed row for it.
			arPozCom.get(pozSelectat).setPreparare(m_Preparare);
			cmdSterg.setVisibility(View.GONE);
			pozSelectat = -1;
			afis_lista();
			setTitle("Total: " + calculTotal().toString() + " lei (masa: " + nrMasa.trim() + " - " + Biblio.getOapplic_username().trim() + ")");
			cmdPreparare.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the product's cod_gest, or its group's when the product has none, and an empty
	 * string when the request fails.
	 */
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
            // Only the first row is used; with no rows both values stay empty.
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
			// Example: product cod_gest empty and group cod_gest BAR gives BAR.
			myCod_gest = mygrCod_gest;
		}
		return myCod_gest;
	}

	/**
	 * Closes the bill. For a partial payment it first creates a new order holding the paid
	 * quantities. It then writes pending lines, replaces the payment rows, closes the order with
	 * server time, and starts the print poll on the closed order.
	 */
	private void myNotaPlataFin(Integer myId_plata, String mySuma_alta, String myCod_parten, String myObiect, boolean cuVerificareSumeDB) {
		String nr_intern_nota = nr_intern;
		// The paid part is closed on the new order, and the rest stays on nr_intern.
		if (isPartiala) {
			//inseram comanda noua pentru nota partiala
			insereazaComandaPlatita();
			// An empty key means the new order or the moving of its lines failed, so nothing else
			// is done.
			if (myNr_intern_masanoua.contentEquals("")) {
				return;
			}
			nr_intern_nota = myNr_intern_masanoua;
		}
		// Pending lines are written to the current nr_intern before the header update below.
		if (act_pozi_esalon("P", cuVerificareSumeDB)) {
			// daca suma nu este completata in interfata grafica completez cu zero
			if (mySuma_alta.compareToIgnoreCase("") == 0) {
				// An empty amount is sent as 0.00 so the suma_doc assignment stays a number.
				mySuma_alta = "0.00";
			}
			// luam ora de la server pentru inchiderea comenzii
			Time ttimecom = null;
			String myQuerryDatacom = "";
			// The closing time comes from the server clock, not the device.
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

                JSONObject recordLine = array.getJSONObject(0);

                // The first ten characters are parsed as a date and characters 11 to 18 as
                // HH:mm:ss for Time.valueOf; only the time is used.
                String data = recordLine.getString("mytime");
                Date.valueOf(data.substring(0, 10));
                String time = data.substring(11, 19);
                ttimecom = Time.valueOf(time);
            } catch (JSONException e) {
				e.printStackTrace();
				mesaj("");
				return;
			}
			// apostrofurile se dubleaza pentru literalele SQL
			String codPartenSql = myCod_parten == null ? null : myCod_parten.replace("'", "''");
			String obiectSql = myObiect == null ? null : myObiect.replace("'", "''");
			String query_all="";
			// Sent as one request in the order shown here.
			query_all = query_all + "\n UPDATE gest_comanda  SET lansat = 1  WHERE nr_intern = '" + nr_intern_nota + "';";

			// Existing payment rows are deleted first, so issuing the bill again replaces them
			// instead of adding more.
			query_all = query_all + "\n DELETE from gest_complata WHERE nr_intern='"+nr_intern_nota+"' ; ";

			// One gest_complata row per entry in the parallel static lists Biblio.myPublicId_plata
			// and Biblio.myPublicSuma_plata.
			for (int i = 0; i < Biblio.myPublicId_plata.size(); i++) {
				query_all = query_all + "\n"+
						"INSERT into gest_complata (idplata, nr_intern, suma_plata) " +
						"VALUES ("+String.valueOf(Biblio.myPublicId_plata.get(i))+", "+
						"'"+nr_intern_nota+"', "+
						String.valueOf(Biblio.myPublicSuma_plata.get(i))+"); ";
			}
			// cod_stare LISTB, inchis 1 and oraf close the order; ValidareComandaFinaliz then
			// polls cod_stare or the print status.
			query_all = query_all + "\n UPDATE gest_comanda  SET cod_stare  = 'LISTB' " ;
			query_all = query_all + "     , idplata =  "+ myId_plata.toString();
			query_all = query_all + "     , suma_doc = " + mySuma_alta;
			query_all = query_all + "     , inchis = 1 " ;
			query_all = query_all + "     , oraf = '"+ttimecom+"' ";
			query_all = query_all + "     , part_crean = '" + codPartenSql + "' " ;
			query_all = query_all + "     , obiect = '" + obiectSql + "'" ;
			query_all = query_all + "  WHERE nr_intern = '" + nr_intern_nota + "';";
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
				return;
			}
			// veri_exist_poz works on nr_intern, so after a partial payment it deletes the
			// original order when none of its lines remain.
			veri_exist_poz();
			// The log entry lists each line with a non-zero paid quantity and its paid value.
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
			// The poll runs on the order that was just closed.
			ValidareComandaFinaliz loader = new ValidareComandaFinaliz(nr_intern_nota);
			// Up to HONEYCOMB_MR1 plain execute is used; above it the thread-pool executor runs
			// the poll in parallel instead of queuing it on the default serial executor.
			if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1 ) {
				loader.execute();
	        }else{
	        	loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        }
		} else {
			mesaj( "Reemiteti nota de plata!") ;
		}
			
	}

	/**
	 * Loads every table except the current one, marks the busy ones, and opens the picker: op 0
	 * moves the whole order, op 1 finishes a partial transfer.
	 */
	private void get_mese( final int op  ) {
		String cdFaraPlanurile = "";
		// Plans listed in configuration are left out through a NOT IN list built from the
		// comma-separated values.
		if (!myBiblio.daconfig("PLANURI FARA TRANSFERURI").isEmpty()) {
			List<String> planuri_fara_transferuri = Arrays.asList(myBiblio.daconfig("PLANURI FARA TRANSFERURI").split("\\s*,\\s*"));
	        cdFaraPlanurile = " AND m.nrplan NOT IN (";
	        for (String plan : planuri_fara_transferuri) {
				cdFaraPlanurile = cdFaraPlanurile + Biblio.sqlval(plan)+",";
			}
	        cdFaraPlanurile = Biblio.removeLastChar(cdFaraPlanurile) + ") ";
		}
		String guerryString = "";
		// First part: tables with an open order, with the owner taken from the user table in the
		// Biblio.adminslDB database.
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
		// Second part: tables without an open order, reported with inchis 1 and an empty owner.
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
			myInchis_meseList.clear();
            JSONArray array = jsonObject.getJSONArray("recordset");

            for (int i = 0; i < array.length(); i++) {
                JSONObject recordLine = array.getJSONObject(i);
                // Both modes build the same list: free tables show the bare number, busy ones get
                // the "    Ocupata" suffix. Example: busy table 12 gives "12    Ocupata", which
                // substring(0, 4).trim() turns back into 12.
                if ( op==0 ) {
                    if (recordLine.getString("numar").trim().compareTo(nrMasa) != 0) {
                        myInchis_meseList.add(recordLine.getBoolean("inchis"));
                        if (recordLine.getBoolean("inchis")) {
                            myNr_meseList.add(recordLine.getString("numar").trim());
                        } else {
                            myNr_meseList.add(recordLine.getString("numar").trim() + "    Ocupata");
                        }
                    }
                }
                if ( op==1  ) {
                    if ( recordLine.getString("numar").trim().compareTo(nrMasa)!=0 ) {
                        myInchis_meseList.add(recordLine.getBoolean("inchis"));
                        if (recordLine.getBoolean("inchis")) {
                            myNr_meseList.add(recordLine.getString("numar").trim());
                        } else {
                            myNr_meseList.add(recordLine.getString("numar").trim() + "    Ocupata");
                        }
                    }
                }
            }
            // The picker opens only when at least one other table exists.
            if ( myNr_meseList.size()>0 ) {
                creeazaListaMeseGoale(op);
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}		
   }

	/**
	 * Shows the table picker and runs the move for the chosen table. A busy table owned by another
	 * user needs that user's password, and op 1 asks for the password of any busy table.
	 */
	private void creeazaListaMeseGoale(final int op) {
        CharSequence mese[] = myNr_meseList.toArray(new CharSequence[myNr_meseList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Selectati masa");
        builder.setItems(mese, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(op) {
                    case 0: {
                        // A busy table: its owner and order key are read from its open
                        // gest_comanda row.
                        if (!myInchis_meseList.get(which)) {
                            // The number is recovered from the first four characters of the label.
                            final String myCond = " nr_masa='" + myNr_meseList.get(which).substring(0, 4).trim() + "' AND inchis = 0";
                            final String finalLocal_codOsp=myBiblio.dacSQL("gest_comanda", "cod_ospata", myCond);
                            final String finalLocal_nr_intern=myBiblio.dacSQL("gest_comanda", "nr_intern", myCond);
                            // The Accept handler below has its own which parameter, so the picker
                            // index is kept here.
                            final int which_anterior = which;
                            // masa apartine altui ospatar: se cere parola acestuia
                            if ( BigDecimal.valueOf(Double.parseDouble(finalLocal_codOsp)).compareTo(Biblio.getOapplic_iduser())!=0 ){
                                // The owner's password is required when the owner id differs from
                                // the current user id.
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
                                    builder.setTitle("Parola");
                                    View viewInflated = LayoutInflater.from(sconsum2.this).inflate(R.layout.parola_transfer, (ViewGroup) findViewById(android.R.id.content), false);
                                    final EditText editTextPass = (EditText) viewInflated.findViewById(R.id.editTextPass);
                                    final TextView textViewDenUser = (TextView) viewInflated.findViewById(R.id.textViewDenUser);
                                    // The owner's name is found through the index of their id in
                                    // Biblio.myidList, which lines up with the user name list.
                                    textViewDenUser.setText(Biblio.myuseriList.get(Biblio.myidList.indexOf(BigDecimal.valueOf(Double.parseDouble(finalLocal_codOsp)))));
                                    builder.setView(viewInflated);


                                    builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Compared case-insensitively with the first stored
                                            // password after myBiblio.decode, then with the second
                                            // one when it is present.
                                            String myInputPass = editTextPass.getText().toString().trim();
                                            String myDecodePass = "";
                                            boolean myPassOk = false;
                                            myDecodePass = myBiblio.decode(Biblio.mypassList.get(Biblio.myidList.indexOf(BigDecimal.valueOf(Double.parseDouble(finalLocal_codOsp)))));
                                            if (myInputPass.equalsIgnoreCase(myDecodePass)) {
                                                myPassOk = true;
                                            }

                                            if (!myPassOk && Biblio.mypassList2.get(Biblio.myidList.indexOf(BigDecimal.valueOf(Double.parseDouble(finalLocal_codOsp)))) != null) {
                                                myDecodePass = myBiblio.decode(Biblio.mypassList2.get(Biblio.myidList.indexOf(BigDecimal.valueOf(Double.parseDouble(finalLocal_codOsp)))));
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
                                                                // Moves every line onto the busy table's order and
                                                                // deletes this order.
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
                                // The current user owns the busy table, so only a confirmation is
                                // asked.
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
                            // A free table only needs confirmation; its label is used as the table
                            // number.
                            AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
                            builder.setMessage("Confirmati efectuarea transferului?")
                                    .setCancelable(false)
                                    .setPositiveButton("Da", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // A free table just changes nr_masa on this order.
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
                        // Saved for insereazaComandaNoua, which reads the closed flag and the
                        // number from this label.
                        myNr_masa_transfer = myNr_meseList.get(which);
                        // A busy target asks for its owner's password whoever owns it; in this
                        // mode there is no owner check.
                        if (!myInchis_meseList.get(which)) {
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

                                        if (!myPassOk && Biblio.mypassList2.get(Biblio.myidList.indexOf(BigDecimal.valueOf(Double.parseDouble(finalLocal_codOsp)))) != null) {
                                            myDecodePass = myBiblio.decode(Biblio.mypassList2.get(Biblio.myidList.indexOf(BigDecimal.valueOf(Double.parseDouble(finalLocal_codOsp)))));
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
                                                            // The transfer runs on the paid quantities the
                                                            // transfer screen left in Biblio.copyArPozCom.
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
                                            // A free target gets a new order for the moved
                                            // quantities.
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

	/**
	 * Moves the order to another table. A free table only gets a new nr_masa; for a busy table all
	 * lines move onto that table's open order and this order row is deleted.
	 */
	private void modifica_masa(String nNr_masa, boolean ocupata, String nNr_intern) {
        String result = "";
		String guerryString="";
		//daca masa e libera
		if (!ocupata) {
			// Only the table number of this order changes; its lines keep their nr_intern.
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
			// The screen closes only after the update succeeded and the move was logged.
			setResult(RESULT_CANCELED,returnIntent);

			finish();

		} else {
			//daca masa e ocupata
			guerryString =
					"UPDATE gest_esalon SET nr_intern =" + Biblio.sqlval(nNr_intern) + " "
							+"WHERE nr_intern = " + Biblio.sqlval(nr_intern) + " ;"
							+"DELETE FROM gest_comanda WHERE nr_intern="+ Biblio.sqlval(nr_intern)+ ";";
            // Moving the lines and deleting the header go in one request, the UPDATE first, so no
            // line is left pointing at a deleted order.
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

	/**
	 * Creates a closed order on the same table for the paid quantities and moves or splits lines
	 * onto it. Any failure sets myNr_intern_masanoua to empty, which myNotaPlataFin checks.
	 */
	private void insereazaComandaPlatita(){
        String myQuerryInsert = "";
        String result = "";
		// A new key from da_urmat; an empty one ends the method with nothing created.
		myNr_intern_masanoua = myBiblio.da_urmat(this);
		if (myNr_intern_masanoua.contentEquals(""))
			return;
		Date datacom = null;
		Time ttimecom = null;
		// The new order's date and time come from the server clock.
		String myQuerryDatacom= " SELECT getdate() AS mytime ";
		try {
            result = myBiblio.daHTTP_SQL(myQuerryDatacom);
            if (result == null) {
				if (progress != null) progress.dismiss();
				myNr_intern_masanoua = "";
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
			if (progress != null) progress.dismiss();
			myNr_intern_masanoua = "";
			return;
		}

		//inseram in gest_comanda
		myQuerryInsert="INSERT INTO gest_comanda " +
				"(tip_docum, nr_intern, data, ora, nr_masa, cod_ospata, id_aplicat, inchis) " +
				"VALUES ('COM', " +
				Biblio.sqlval(myNr_intern_masanoua) + ", " +
				"'" + datacom.toString() + "', " +
				"'" + ttimecom.toString() + "', " +
				Biblio.sqlval(nrMasa) + ", "+ Biblio.getOapplic_iduser()+", 'AN', 1)";
        // The new row is inserted with inchis 1 on the current table, with the current user as
        // owner.
        result = myBiblio.daHTTP_SQL(myQuerryInsert);
        if (result == null) {
			if (progress != null) progress.dismiss();
			myNr_intern_masanoua = "";
			return;
		}

		String myQuerrymodificCodComanda ="";
		for (int i=0; i < Biblio.copyArPozCom.size(); i++) {
			// Only lines with a positive paid quantity are touched.
			if (Biblio.copyArPozCom.get(i).getCantitatePlatita().compareTo(BigDecimal.ZERO)>0) {
				//cantitatea e transferata integral: mutam pozitia pe comanda noua
				if (Biblio.copyArPozCom.get(i).getCantitate().compareTo(
						Biblio.copyArPozCom.get(i).getCantitatePlatita()) == 0) {
					// A fully paid line is moved by changing its nr_intern, matched by code and
					// nr_intpoz.
					myQuerrymodificCodComanda = myQuerrymodificCodComanda +
							"UPDATE gest_esalon " +
								"SET nr_intern = " + Biblio.sqlval(myNr_intern_masanoua) + " " +
							"WHERE nr_intern=" + Biblio.sqlval(nr_intern) + " " +
								"AND cod=" + Biblio.sqlval(Biblio.copyArPozCom.get(i).getCod()) + " AND nr_intpoz=" + Biblio.sqlval(Biblio.copyArPozCom.get(i).getNr_intpoz().trim()) + " " ;
				} else {
					// A partly paid line is split: a new row with the paid quantity on the new
					// order, and the old row reduced. Example: 3 at 4.00 with 1 paid gives 1
					// (4.00) on the new order and 2 (8.00) left.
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
								"AND cod=" + Biblio.sqlval(Biblio.copyArPozCom.get(i).getCod()) + " AND nr_intpoz=" + Biblio.sqlval(Biblio.copyArPozCom.get(i).getNr_intpoz().trim()) + "; ";
				}
			}
		}

        // All moves and splits go in one request; the header inserted above stays in place when
        // this request fails.
        result = myBiblio.daHTTP_SQL(myQuerrymodificCodComanda);
        if (result == null) {
			mesaj("");
			myNr_intern_masanoua = "";
			return;
		}
	}

	/**
	 * Moves the quantities chosen on the transfer screen to the picked table: onto its open order
	 * when busy, or onto a new order when free. Full lines move, and partial lines are split as in
	 * insereazaComandaPlatita.
	 */
	private void insereazaComandaNoua() {
        String myQuerryInsert = "";
        String result = "";
		// The label's index in myNr_meseList gives its closed flag; a closed flag means the table
		// is free.
		if (!myInchis_meseList.get(myNr_meseList.indexOf(myNr_masa_transfer))) {
			// Takeaway lines cannot go to a busy table.
			if (laPachet) {
				Toast.makeText(this, "Nu puteti transfera produse la pachet pe o masa ocupata!",Toast.LENGTH_SHORT).show();
				return;
			}
			// On a busy table each statement finds the target order with a subquery on its number
			// and inchis = 0.
			String myQuerrymodificCodComanda ="";
			for (int i=0; i < Biblio.copyArPozCom.size(); i++) {
				if (Biblio.copyArPozCom.get(i).getCantitatePlatita().compareTo(BigDecimal.ZERO)>0) {
					//daca am pus la pachet tot ce a mai ramas pe masa nu facem alta comanda ci transferam pozitiile pe comanda existenta
					if (Biblio.copyArPozCom.get(i).getCantitate().compareTo(
							Biblio.copyArPozCom.get(i).getCantitatePlatita()) == 0) {
						// A full line moves by setting nr_intern from that subquery.
						myQuerrymodificCodComanda = myQuerrymodificCodComanda +
								"UPDATE gest_esalon " +
								"SET nr_intern = ( SELECT nr_intern " +
								"FROM gest_comanda " +
								"WHERE nr_masa=" + Biblio.sqlval(myNr_masa_transfer.substring(0, 4).trim()) + " " +
								"AND inchis=0) " +
								"WHERE nr_intern=" + Biblio.sqlval(nr_intern) + " " +
								"AND cod =" + Biblio.sqlval(Biblio.copyArPozCom.get(i).getCod()) + " AND nr_intpoz=" + Biblio.sqlval(Biblio.copyArPozCom.get(i).getNr_intpoz().trim()) + "; ";
					} else {
						// Split example: 5 at 2.00 with 2 transferred gives 2 (4.00) on the target
						// and 3 (6.00) left.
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
									"AND cod=" + Biblio.sqlval(Biblio.copyArPozCom.get(i).getCod()) + " AND nr_intpoz=" + Biblio.sqlval(Biblio.copyArPozCom.get(i).getNr_intpoz().trim()) + "; ";
					}
				}
			}
            // finish only asks the activity to close after the table is unlocked; the logging and
            // sum recalculation below still run.
            result = myBiblio.daHTTP_SQL(myQuerrymodificCodComanda);
            if (result != null) {
				finish();
			} else {
				mesaj("");
				return;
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

			// Both orders get their stored totals recomputed after lines moved between them.
			myBiblio.calcSumaComanda(nr_intern);
			myBiblio.calcSumaComanda(myBiblio.dacSQL("gest_comanda", "nr_intern", " nr_masa=" + Biblio.sqlval(myNr_masa_transfer.substring(0, 4).trim()) + " AND inchis = 0"));

		} else {
			// A free target needs a new order key first; an empty key stops with nothing sent.
			myNr_intern_masanoua = myBiblio.da_urmat(this);
			if (myNr_intern_masanoua.contentEquals(""))
				return;
			Date datacom = null;
			Time ttimecom = null;
			String myQuerryDatacom= " SELECT getdate() AS mytime ";
			try {
                result = myBiblio.daHTTP_SQL(myQuerryDatacom);
                if (result == null) {
					if (progress != null) progress.dismiss();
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
				if (progress != null) progress.dismiss();
				return;
			}
			// The takeaway flag is copied to the new order.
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
            // A failed header insert stops before any line moves.
            result = myBiblio.daHTTP_SQL(myQuerryInsert);
            if (result == null) {
				if (progress != null) progress.dismiss();
				return;
			}

			String myQuerrymodificCodComanda ="";
			for (int i=0; i < Biblio.copyArPozCom.size(); i++) {
				if (Biblio.copyArPozCom.get(i).getCantitatePlatita().compareTo(BigDecimal.ZERO)>0) {
					//cantitatea e transferata integral: mutam pozitia pe comanda noua
					if (Biblio.copyArPozCom.get(i).getCantitate().compareTo(
							Biblio.copyArPozCom.get(i).getCantitatePlatita()) == 0) {
                        // Without an nr_intpoz the match uses only the code, so every row with
                        // that code on the order moves.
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
						// This INSERT also carries k_tva_poz, unlike the busy-table branch.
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

            // finish is called on success, and the method still goes on to log and recompute
            // totals.
            result = myBiblio.daHTTP_SQL(myQuerrymodificCodComanda);
            if (result != null) {
				finish();
			} else {
				mesaj("");
				return;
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

		// Recomputes both totals after either branch; on a busy table this reads the key left by
		// any earlier new-order run.
		myBiblio.calcSumaComanda(nr_intern);
		myBiblio.calcSumaComanda(myNr_intern_masanoua);

	}
	/**
	 * Checks that a discount may be given and collects the eligible lines off the main thread,
	 * then opens the amount dialog on the UI thread.
	 */
	private void discount(){
		if (arPozCom.size()==0){
			Toast.makeText(sconsum2.this,
					"Valoarea notei de plata este 0! \n"+
							" Nu puteti acorda reduceri.",
					Toast.LENGTH_SHORT).show();
			return;
		}
		PDiag = ProgressDialog.show(sconsum2.this, "Asteptati", "Verificari...", true);
		// A one-element array so the background Runnable can set a flag the UI Runnable reads.
		final boolean[] maiAmDiscount={false};
		new Thread(new Runnable() { public void run() {
            // Clears the scratch rows before collecting, so stale rows from an earlier attempt are
            // not used.
            dbManager.delete(1);
            for(int i =0;i<arPozCom.size();i++)
            {
                // An existing DISC line stops the scan; lines after it are not processed.
                if(arPozCom.get(i).getCod().toUpperCase().startsWith("DISC"))
                {
                    maiAmDiscount[0]=true;
                    break;
                }
                // Each line's no-discount flag is stored for calculTotalptDiscount and afis_lista
                // redraws.
                arPozCom.get(i).setfDiscount(e_prod_fara_discount(arPozCom.get(i).getCod()));
                // Only eligible lines go to the scratch store with code, k_tva, cod_gest and
                // quantity × price, which addDiscount reads back.
                if(!e_prod_fara_discount(arPozCom.get(i).getCod()))
                    dbManager.insert(arPozCom.get(i).getCod(),
                            arPozCom.get(i).getK_tva(),
                            arPozCom.get(i).getCod_gest(),
                            (arPozCom.get(i).getCantitate()).multiply(arPozCom.get(i).getPu()));
            }

            // Dialogs and toasts must run on the UI thread, so the result is handled there.
            runOnUiThread(new Runnable() { @TargetApi(Build.VERSION_CODES.HONEYCOMB)  public void run()
            {PDiag.dismiss();

				// Only one discount is allowed per bill; the scratch rows are cleared again.
				if(maiAmDiscount[0])
                {
                    dbManager.delete(1);
                    Toast.makeText(sconsum2.this,
                            "Nu puteti acorda doua reduceri pe o nota de plata; Eliminati mai intai reducerea existenta!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
			// A zero eligible total, for example when every product is flagged no-discount, stops
			// before the dialog.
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

	/**
	 * A product is excluded from discount when its group, its second group or the product itself
	 * has fdiscount set.
	 */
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
            // A failed request counts as eligible.
            if (result == null) {
				return e_fara_disco;
			}
			JSONArray jarray = (new JSONObject(result)).getJSONArray("recordset");
			// Only the first row is used; an empty recordset throws, is caught, and counts as
			// eligible.
			JSONObject recordLine = jarray.getJSONObject(0);
			// optBoolean reads a missing or null second group as false, because that group comes
			// from a LEFT JOIN.
			if (recordLine.getBoolean("fdiscount")
					|| recordLine.optBoolean("fdiscount2")
					|| recordLine.getBoolean("fdiscprod")) {
				e_fara_disco = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return e_fara_disco;
	}
    /**
     * Dialog where the discount is entered as a percent or as a value over the eligible total,
     * with the two fields kept in step when either loses focus.
     */
    private void afis_ecran_discount(){
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Setati valoarea");
                LayoutInflater inflater = LayoutInflater.from(this);
                final View viewInflated = inflater.inflate(R.layout.discount, (ViewGroup) findViewById(android.R.id.content), false);
                /** Obiectele de pe form*/
                final TextView textViewValInit = (TextView)viewInflated.findViewById(R.id.textViewValoareInitiala);
                // The base shown is the eligible total from calculTotalptDiscount.
                textViewValInit.setText(calculTotalptDiscount().toString());
                final EditText editTextProcentDiscount = (EditText)viewInflated.findViewById(R.id.editTextProcentDiscount);
                final EditText editTextValoareDiscount = (EditText)viewInflated.findViewById(R.id.editTextValoareDiscount);
                final TextView textViewValoareValDiscount = (TextView)viewInflated.findViewById(R.id.textViewValoare_Discount);
                /** Setam valori initiale*/
                editTextProcentDiscount.setText("0");
                // Both fields start at 0 and the remainder starts at the full base.
                editTextValoareDiscount.setText("0");
                textViewValoareValDiscount.setText(textViewValInit.getText());
                // Percent to value: 10 percent of 85.50 gives 8.55. An empty field counts as 0,
                // and text that cannot be parsed shows a warning.
                editTextProcentDiscount.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) try {
                            String procDiscount;
                            if (editTextProcentDiscount.getText().toString().compareToIgnoreCase("")==0) procDiscount="0";
                            else procDiscount=editTextProcentDiscount.getText().toString();
                            String valDiscount;
                            if (editTextValoareDiscount.getText().toString().compareToIgnoreCase("")==0) valDiscount="0";
                            else valDiscount=editTextValoareDiscount.getText().toString();
                            Double val=Double.valueOf(procDiscount)*Double.valueOf(textViewValInit.getText().toString())/100;
                            editTextValoareDiscount.setText(BigDecimal.valueOf(val).setScale(2,BigDecimal.ROUND_HALF_UP).toString());
                            textViewValoareValDiscount.setText(BigDecimal.valueOf(Double.valueOf(textViewValInit.getText().toString())-Double.valueOf(valDiscount)).setScale(2,BigDecimal.ROUND_HALF_UP).toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(getApplicationContext(), "Valoare incorecta!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // Value to percent: 8.55 of 85.50 gives 10.00.
                editTextValoareDiscount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) try {
                            String procDiscount;
                            if (editTextProcentDiscount.getText().toString().compareToIgnoreCase("") != 0) {
                                procDiscount=editTextProcentDiscount.getText().toString();
                            } else procDiscount = "0";
                            String valDiscount;
                            if (editTextValoareDiscount.getText().toString().compareToIgnoreCase("") == 0) {
                                valDiscount = "0";
                            } else
                                valDiscount = editTextValoareDiscount.getText().toString();
                            Double procent = Double.valueOf(valDiscount) * Double.valueOf(100) / Double.valueOf(textViewValInit.getText().toString());
                            editTextProcentDiscount.setText(BigDecimal.valueOf(procent).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                            textViewValoareValDiscount.setText(BigDecimal.valueOf(Double.valueOf(textViewValInit.getText().toString()) - Double.valueOf(valDiscount)).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(getApplicationContext(), "Valoare incorecta!", Toast.LENGTH_LONG).show();
                        }
                    }
                        });
                builder.setView(viewInflated);
                // Accept fills whichever field is 0 or empty from the other, then adds the
                // discount only when the value is positive.
                builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing happens when both fields are empty.
                        if (editTextValoareDiscount.getText().toString().compareToIgnoreCase("")!=0 || editTextProcentDiscount.getText().toString().compareToIgnoreCase("")!=0) try {
                            if ((editTextValoareDiscount.getText().toString().compareToIgnoreCase("0")==0 || editTextValoareDiscount.getText().toString().compareToIgnoreCase("")==0) && editTextProcentDiscount.getText().toString().compareToIgnoreCase("0")!=0){
                                // Calculam valoarea pe procentul introdus
                                String procDiscount;
                                if (editTextProcentDiscount.getText().toString().compareToIgnoreCase("") == 0) procDiscount = "0";
                                else procDiscount = editTextProcentDiscount.getText().toString();
                                String valDiscount;
                                if (editTextValoareDiscount.getText().toString().compareToIgnoreCase("") == 0) valDiscount = "0";
                                else valDiscount = editTextValoareDiscount.getText().toString();
                                Double val = Double.valueOf(procDiscount) * Double.valueOf(textViewValInit.getText().toString()) / 100;
                                editTextValoareDiscount.setText(BigDecimal.valueOf(val).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                                textViewValoareValDiscount.setText(BigDecimal.valueOf(Double.valueOf(textViewValInit.getText().toString()) - Double.valueOf(valDiscount)).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                            }
                            if (editTextValoareDiscount.getText().toString().compareToIgnoreCase("0")!=0 && (editTextProcentDiscount.getText().toString().compareToIgnoreCase("0")==0 || editTextProcentDiscount.getText().toString().compareToIgnoreCase("")==0)){
                                    if (editTextProcentDiscount.getText().toString().compareToIgnoreCase("")!=0) {
                                       String procDiscount=editTextProcentDiscount.getText().toString();
                                    }
                                String valDiscount;
                                if (editTextValoareDiscount.getText().toString().compareToIgnoreCase("") == 0) valDiscount = "0";
                                else
                                    valDiscount = editTextValoareDiscount.getText().toString();
                                Double procent = Double.valueOf(valDiscount) * Double.valueOf(100) / Double.valueOf(textViewValInit.getText().toString());
                                editTextProcentDiscount.setText(BigDecimal.valueOf(procent).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                                textViewValoareValDiscount.setText(BigDecimal.valueOf(Double.valueOf(textViewValInit.getText().toString()) - Double.valueOf(valDiscount)).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                                }
                                // addDiscount gets both numbers, and each discount line is
                                // computed from the percent.
                                if (Double.parseDouble(editTextValoareDiscount.getText().toString().compareToIgnoreCase("")==0 ? "0" : editTextValoareDiscount.getText().toString())>0) {
                                    addDiscount(Double.parseDouble(editTextValoareDiscount.getText().toString()),Double.parseDouble(editTextProcentDiscount.getText().toString()));
                                }
                                dialog.dismiss();
                        } catch (NumberFormatException e) {
                            Toast.makeText(getApplicationContext(), "Valoare incorecta!", Toast.LENGTH_LONG).show();
                        }
                        }
                });
                builder.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Cancel clears the scratch rows so the next attempt starts clean.
                        dbManager.delete(1L);
                    }
                });
                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Adds one negative discount line per scratch row, priced at that row's value times procent /
     * 100, with the code chosen by the row's k_tva.
     */
    private void addDiscount(double valoare, double procent) {

        PDiag = ProgressDialog.show(this, "Asteptati", "Inroducere discount ...", true);
        String local_cod_gest = "", local_den_gest = "";
        ArrayList<Double> sumaList = new ArrayList<Double>();
        ArrayList<Integer> k_tvaList = new ArrayList<Integer>();
        ArrayList<String> cod_gestList = new ArrayList<String>();
        // Cursor columns 0, 1 and 2 are read as amount, k_tva and cod_gest.
        Cursor cursor=dbManager.fetch1();
        while (!cursor.isAfterLast()){
            sumaList.add(BigDecimal.valueOf(cursor.getDouble(0)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
            k_tvaList.add(cursor.getInt(1));
            cod_gestList.add(cursor.getString(2).trim());
            cursor.moveToNext();
        }
        cursor.close();
        if (sumaList.size()>0) {
            for (int i = 0; i < sumaList.size(); i++) {
                /** Detectam codul de discount in baza k_tva*/
                Integer local_ktva = k_tvaList.get(i);
                String local_cod;
                // k_tva 0 gives DISC8, 5 gives DISC7, 9 gives DISC6, and 19 or any other value
                // gives DISC5.
                switch (local_ktva) {
                    case 0:
                        local_cod = "DISC8";
                        break;
                    case 5:
                        local_cod = "DISC7";
                        break;
                    case 9:
                        local_cod = "DISC6";
                        break;
                    case 19:
                        local_cod = "DISC5";
                        break;
                    default:
                        local_cod = "DISC5";
                }
                // Preluam codul de gestiune pentru discount in baza k_tva
                String myquerry = "SELECT cod_gest from gest_nomencla where cod='" + local_cod + "';";
                    // The discount code's own cod_gest is used; an empty one falls back to the
                    // scratch row's cod_gest.
                    String s = myBiblio.daHTTP_SQL(myquerry);
                    JSONObject jobj;
                    JSONArray jsonArray;
                    JSONObject jsonObject;
                if (s != null) {
                    try {
                        jobj = new JSONObject(s);
                        jsonArray = jobj.getJSONArray("recordset");
                        jsonObject = jsonArray.getJSONObject(0);
                        local_cod_gest = jsonObject.getString("cod_gest").trim();
                        if (local_cod_gest.equalsIgnoreCase("")) local_cod_gest = cod_gestList.get(i);
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Preluam denumirea gestiunii pe baza codului gestiunii
                String myQuerryDenGest = "SELECT den_gest from gest_gestiuni WHERE cod_gest='" + local_cod_gest + "';";
                // The den_gest of the chosen cod_gest is stored on the discount line.
                String sDenGest = myBiblio.daHTTP_SQL(myQuerryDenGest);
                JSONObject jobjDenGest;
                JSONArray jsonArrayDenGest;
                JSONObject jsonObjectDenGest;
                if (sDenGest != null) {
                    try {
                        jobjDenGest = new JSONObject(sDenGest);
                        jsonArrayDenGest = jobjDenGest.getJSONArray("recordset");
                        jsonObjectDenGest = jsonArrayDenGest.getJSONObject(0);
                        local_den_gest = jsonObjectDenGest.getString("den_gest").trim();
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Introducem discountul in comanda
                Double val_discount = sumaList.get(i) * procent / 100;

                // A zero value adds no line.
                if (val_discount != 0) {
                    pozcom discPoz = new pozcom();
                    discPoz.setCod(local_cod);
                    discPoz.setPoz(BigDecimal.valueOf( arPozCom.size() + 1));
                    discPoz.setDenumire(myBiblio.dacSQL("gest_nomencla", "denumire", "COD='" + local_cod + "'"));
                    // Quantity -1 with a positive price, so quantity × price subtracts. Example:
                    // 50.00 at 10 percent gives -1 × 5.00.
                    discPoz.setCantitate(BigDecimal.ZERO.subtract(BigDecimal.ONE).setScale(2, BigDecimal.ROUND_HALF_UP));
                    discPoz.setCod_gest(local_cod_gest);
                    discPoz.setPu(BigDecimal.valueOf(val_discount).setScale(2, BigDecimal.ROUND_HALF_UP));
                    discPoz.setPu_vanzare(BigDecimal.valueOf(val_discount).setScale(2, BigDecimal.ROUND_HALF_UP));
                    discPoz.setDen_gest(local_den_gest);
                    discPoz.setStare_prod("");
                    discPoz.setK_tva(local_ktva);
                                // The line has an empty state, so the next act_pozi_esalon write
                                // sends it.
                                arPozCom.add(discPoz);
                        }
                        afis_lista();
                        calculTotal();
                        PDiag.dismiss();
            }
        } else PDiag.dismiss();
        }
        /**
         * Hands arPozCom itself to the transfer screen in mode 2 with request code 3; its return
         * opens the table list in mode 1.
         */
        private void transfer_partial() {
        Intent intentPlataPartiala;
        intentPlataPartiala = new Intent(this,PlataPartiala.class);
        Biblio.copyArPozCom=arPozCom;
        intentPlataPartiala.putExtra("mod",2);
        startActivityForResult(intentPlataPartiala, 3);
    }
    /**
     * A DISC line is deleted on the server; any other line gets a negative copy for a quantity the
     * user picks, between minus the line quantity and zero.
     */
    private void stornare(){
        // Discount lines go straight to deleteDiscountFromDB without a quantity dialog.
        if (arPozCom.get(pozSelectat).getCod().toUpperCase().startsWith("DISC")) {// Pozitia este discount: o stergem din baza de date a serverului
            deleteDiscountFromDB();
        } else{
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Cantitate stornare");

                LayoutInflater inflater = LayoutInflater.from(this);
                final View viewInflated = inflater.inflate(R.layout.stornare, (ViewGroup) findViewById(android.R.id.content), false);

                final EditText editTextCantitate = (EditText) viewInflated.findViewById(R.id.editTextCantitate);
                Button cmdPlus = (Button) viewInflated.findViewById(R.id.buttonPlus);
                cmdPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vw) {
                        // Plus raises a negative value by 1 and stops once the value is 0 or
                        // above.
                        double cant = Double.parseDouble(editTextCantitate.getText().toString());
                        if (cant < 0 ) {
                            cant++;
                        }
                        editTextCantitate.setText(BigDecimal.valueOf(cant).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                    }
                });
                Button cmdMinus = (Button) viewInflated.findViewById(R.id.buttonMinus);
                cmdMinus.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                                double cant = Double.parseDouble(editTextCantitate.getText().toString());
                                // Minus lowers the value by 1 only while it is above minus the
                                // line quantity. Example: for a line of 3, -3 stays -3.
                                if (BigDecimal.valueOf(cant).compareTo(BigDecimal.ZERO.subtract(arPozCom.get(pozSelectat).getCantitate())) > 0 ) {
                                    cant--;
                                }
                                editTextCantitate.setText(BigDecimal.valueOf(cant).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
                            }
                });

                builder.setView(viewInflated);
                builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Accepted only between minus the line quantity and zero, with zero itself
                        // leaving everything unchanged.
                        if (BigDecimal.valueOf(Double.parseDouble(editTextCantitate.getText().toString())).compareTo(BigDecimal.ZERO.subtract(arPozCom.get(pozSelectat).getCantitate())) >= 0) {
                            if (Double.parseDouble(editTextCantitate.getText().toString()) < 0) {

                                                // Example: a line of 3 at 4.00 with -2 entered adds
                                                // a -2 line, which lowers the total by 8.00.
                                                pozcom myStorn = arPozCom.get(pozSelectat);
                                                pozcom myCopy = new pozcom();
                                                myCopy.setStare_prod("");
                                                myCopy.setCantitate(BigDecimal.valueOf(Double.parseDouble(editTextCantitate.getText().toString())));
                                                myCopy.setPu_vanzare(myStorn.getPu_vanzare());
                                                myCopy.setPu(myStorn.getPu());
                                                myCopy.setCod_gest(myStorn.getCod_gest());
                                                myCopy.setCod(myStorn.getCod());
                                                myCopy.setDenumire(myStorn.getDenumire());
                                                myCopy.setK_tva(myStorn.getK_tva());
                                                // Preluare produse componente in caz ca retetar pe bonet
                                                myCopy.setProduseRetetaList(myStorn.produseRetetaList);
                                                myCopy.setRetetaVar(myStorn.isRetetaVar());
                                                myCopy.setE_fix(myStorn.isE_fix());

                                                // A new key and an empty nri_comand, so the copy is
                                                // a line of its own; stornare_ambalaje links the
                                                // packaging copies to it.
                                                myCopy.setNr_intpoz(myBiblio.da_urmat(sconsum2.this));
                                                myCopy.setNri_comand("");
                                                // daca avem de-a face cu retetar pe bonet
                                                if (myCopy.isRetetaVar()){
                                                        // For variable recipes the ingredients written for
                                                        // the original line are read back and added to the
                                                        // copy's list.
                                                        String myQuerry = "SELECT r.cod_gest,  r.nr_intern,  r.cantitate,  r.pu,  r.cod_ing,  r.e_fix,  r.id_etapa  FROM gest_retet_v r WHERE r.nr_intern = '" + nr_intern + "' AND r.nr_intpoz ='" + arPozCom.get(pozSelectat).getNr_intpoz() + "' ";
                                                        String result = myBiblio.daHTTP_SQL(myQuerry);
                                                        if (result == null) {
                                                            // s-a produs o eroare
                                                            mesaj("");
                                                            return;
                                                        } else {
                                                            JSONObject jobj;
                                                            JSONArray jsonArray;
                                                            try {
                                                                jobj = new JSONObject(result);
                                                                jsonArray = jobj.getJSONArray("recordset");
                                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                                    JSONObject jsonObject;
                                                                    jsonObject = jsonArray.getJSONObject(i);
                                                                    pozcom prodRet = new pozcom();
                                                                    prodRet.setCantitate(BigDecimal.valueOf(jsonObject.getDouble("cantitate")));
                                                                    prodRet.setPu_vanzare(BigDecimal.valueOf(jsonObject.getDouble("pu")));
                                                                    prodRet.setCod_gest(jsonObject.getString("cod_gest").trim());
                                                                    prodRet.setCod(jsonObject.getString("cod_ing").trim());
                                                                    prodRet.setIdEtapa(jsonObject.getString("id_etapa").trim());
                                                                    prodRet.setE_fix(jsonObject.getBoolean("e_fix"));
                                                                    myCopy.produseRetetaList.add(prodRet);
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                myBiblio.scrieJurnal("Stergere pozitie nebonata(stornare): " + arPozCom.get(pozSelectat).getDenumire().trim() + ", Cantitatea: " + myCopy.getCantitate() + ", Masa " + nrMasa + " , " + Biblio.getOapplic_username());
                                                // The copy has an empty state, so the next
                                                // act_pozi_esalon write sends it as a new line.
                                                arPozCom.add(myCopy);
                                                // Packaging linked to the original line gets
                                                // matching negative copies.
                                                stornare_ambalaje(myStorn.getNr_intpoz(), myCopy);
                                            afis_lista();
                                            setTitle("Total: " + calculTotal().toString() + " lei" + " (masa: " + nrMasa.trim() + " - " + Biblio.getOapplic_username().trim() + ")");
                                        }
                                    }
                        cmdSterg.setVisibility(View.GONE);
                        dialog.dismiss();
                            }
                        });
                builder.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        cmdSterg.setVisibility(View.GONE);
                    }
                });
                builder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Appends a negative copy for each packaging line linked to nr_intpoz, using the stornoed
     * product's quantity and linking it to the new storno line.
     */
    private void stornare_ambalaje(String nr_intpoz, pozcom produsStornat) {

        // The size is taken once so the copies added in this loop are not visited.
        int dim_arPozCom = arPozCom.size();
        for (int i = 0; i < dim_arPozCom; i++) {
            pozcom produs = arPozCom.get(i);
            if (nr_intpoz.equals(produs.getNri_comand())) {
                pozcom myCopyAmb = new pozcom();
                myCopyAmb.setStare_prod("");
                // The copy takes the product's storno quantity as it is, so a -2 product gives -2
                // packaging.
                myCopyAmb.setCantitate(produsStornat.getCantitate());
                myCopyAmb.setPu_vanzare(produs.getPu_vanzare());
                myCopyAmb.setPu(produs.getPu());
                myCopyAmb.setCod_gest(produs.getCod_gest());
                myCopyAmb.setCod(produs.getCod());
                myCopyAmb.setDenumire(produs.getDenumire());
                myCopyAmb.setK_tva(produs.getK_tva());
                // Preluare produse componente in caz ca retetar pe bonet
                myCopyAmb.setProduseRetetaList(produs.produseRetetaList);
                myCopyAmb.setRetetaVar(produs.isRetetaVar());
                myCopyAmb.setE_fix(produs.isE_fix());

                myCopyAmb.setNr_intpoz(myBiblio.da_urmat(this));
                // Adaugam asocierea pentru ambalajele asociate
                myCopyAmb.setNri_comand(produsStornat.getNr_intpoz());
                arPozCom.add(myCopyAmb);
            }
        }
    }

        /**
         * Hands arPozCom to the partial screen in mode 1 with request code 2; result code 2 then
         * calls plata_partialaFin.
         */
        private void plata_partiala(){
        Intent intentPlataPartiala;
        intentPlataPartiala = new Intent(this,PlataPartiala.class);
        Biblio.copyArPozCom=arPozCom;
        intentPlataPartiala.putExtra("mod",1);
            startActivityForResult(intentPlataPartiala, 2);
        }
    /**
     * Opens the payment-type screen in mode 2 with request code 5 when at least one paid quantity
     * is positive; otherwise nothing happens.
     */
    private void plata_partialaFin() {
        // Verificare daca exista pozitii achitate, in caz negativ nu se trece la stadiul urmator
        boolean amPozitiiAchitate = false;
        // A positive paid quantity on any line is enough.
        for (int i = 0; i < Biblio.copyArPozCom.size(); i++) {
            if (Biblio.copyArPozCom.get(i).getCantitatePlatita().compareTo(BigDecimal.ZERO) > 0) {
                amPozitiiAchitate = true;
                break;
            }
        }
        if (amPozitiiAchitate) {
            Intent intent;
            intent = new Intent(this, TipPlata_fNFC.class);
            // Totalul notei partiale
            intent.putExtra("total", calculTotalNotaPartiala().toString());
            intent.putExtra("selclient", SELCLIENT);
            intent.putExtra("idplata", ID_PLATA);
            intent.putExtra("mod", 2);
            // The result comes back through the requestCode 5 branch of onActivityResult.
            startActivityForResult(intent, 5);
        }
    }

    /**
     * Deletes the selected discount row on the server by code and nr_intpoz, then drops it locally
     * and recomputes the stored total; a failed request leaves the line in place.
     */
    private void deleteDiscountFromDB(){
        PDiag = ProgressDialog.show(this, "Asteptati", "Stergere discount...", true);
        String myQuerry="DELETE from gest_esalon WHERE cod='"+arPozCom.get(pozSelectat).getCod()+"' AND nr_intpoz="+"'"+arPozCom.get(pozSelectat).getNr_intpoz()+"'";
        String s = myBiblio.daHTTP_SQL(myQuerry);
        if (s != null) {
            PDiag.dismiss();
        myBiblio.scrieJurnal("Stergere pozitie nebonata(stornare): " + arPozCom.get(pozSelectat).getDenumire().trim() + ", Cantitatea: -1, Masa " + nrMasa + " , " + Biblio.getOapplic_username());
        arPozCom.remove(pozSelectat);
            myBiblio.calcSumaComanda(nr_intern);
        afis_lista();}
        else{PDiag.dismiss();
            Toast.makeText(this, "Eroare la stergerea discountului! \n Reincecati! ", Toast.LENGTH_SHORT).show();}
    }
    /**
     * Changes k_tva 9 back to 5 on every line when takeaway is turned off.
     */
    private void pune5Tva() {
        for (int i = 0; i < arPozCom.size(); i++) {
            if (arPozCom.get(i).getK_tva() == 9)
                arPozCom.get(i).setK_tva(5);
        }
    }
    /**
     * Changes k_tva 5 to 9 on every line when takeaway is turned on.
     */
    private void pune9Tva() {
        for (int i = 0; i < arPozCom.size(); i++) {
            if (arPozCom.get(i).getK_tva() == 5)
                arPozCom.get(i).setK_tva(9);
        }
    }

	/**
	 * Confirmation before the bill. The builder's empty handlers only create the buttons; the real
	 * handlers are attached in onShow, so Accept runs cmdNotaAction and both buttons close the
	 * dialog themselves.
	 */
	private void showDaNuDialog(String text)
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Atenție!");
	    builder.setMessage(text);
	   
	    builder.setNegativeButton("Renunt", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int which)
	        {
	        }      
	    });
	    builder.setPositiveButton("Accept", new DialogInterface.OnClickListener()
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which)
	        {
	        }
	    });
	    final AlertDialog dialog=builder.create();
	    // Button handlers are set on show so the dialog is dismissed only explicitly
	    dialog.setOnShowListener( new DialogInterface.OnShowListener() {
	    
	    @Override
	     public void onShow(DialogInterface dialogInterface) {
	         Button button = ( dialog).getButton(AlertDialog.BUTTON_POSITIVE);
	         button.setOnClickListener(new View.OnClickListener() {
	                 @Override
	                 public void onClick(View view) {
	                     vibe.vibrate(150);
	                     // The dialog is closed after cmdNotaAction has started the payment
	                     // activity.
	                     cmdNotaAction();                   
	                     dialog.dismiss();
	                 }
	                 });
	         Button buttonNeg = ( dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
	         buttonNeg.setOnClickListener(new View.OnClickListener() {
	                 @Override
	                 public void onClick(View view) {
	                     vibe.vibrate(150);
	                     dialog.dismiss();
	                 }
	             });
	         }
	    });                           
	  // Neither a touch outside nor Back can close the dialog.
	  dialog.setCanceledOnTouchOutside(false);
	  dialog.setCancelable(false);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	  dialog.show();
	}
	
	
	
	/**
	 * Releases the table's islock flag before closing; when that request fails, a message is shown
	 * and the activity stays open.
	 */
	@Override
	public void finish(){
	  	String myLockUpd=" Update gest_masa set islock=0 where numar="+Biblio.sqlval(nrMasa)+" ;";
	  	String result=myBiblio.daHTTP_SQL(myLockUpd);
	  	if(result==null)
	   	 	mesaj("Deblocarea mesei a esuat!");
	  	else
	  		super.finish();
	} 
	
	
	/**
	 * Compares the order's gest_esalon sums of suma and cantitate with the local lines, which are
	 * rounded per line to 2 decimals. compareTo ignores scale, so 7.0 equals 7.00.
	 */
	public boolean verificareSumeComandaCuBazaDeDate(){
		BigDecimal cantitatiDB=BigDecimal.ZERO,cantitatiLocale=BigDecimal.ZERO,valoriDB=BigDecimal.ZERO,valoriLocale=BigDecimal.ZERO;
		String querySume="SELECT SUM(e.suma) AS suma_comanda, SUM(e.cantitate) AS cantitati_comanda" +
				" FROM gest_esalon e" +
				" WHERE nr_intern = "+Biblio.sqlval(nr_intern)+"";
		
		// A null response or a parse error leaves both database totals at 0, so the check passes
		// only for an empty local order.
		String result=myBiblio.daHTTP_SQL(querySume);
		if(result!=null)
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONArray records = jsonObject.getJSONArray("recordset");

			for (int i=0;i<records.length();i++) {
				JSONObject recordLine = records.getJSONObject(i);
				
				valoriDB= BigDecimal.valueOf(Double.parseDouble(recordLine.getString("suma_comanda")));
				cantitatiDB=BigDecimal.valueOf(Double.parseDouble(recordLine.getString("cantitati_comanda")));

			}//for records
		}//try
			catch (Exception e) {
				e.printStackTrace();
			}
		
		// Local sums use every line, without the code and cod_gest filters of calculTotal.
		for(int i=arPozCom.size()-1; i>=0; i--){
			BigDecimal mySuma=arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2,BigDecimal.ROUND_HALF_UP);
			
			valoriLocale=valoriLocale.add(mySuma);
		}
		for(int i=arPozCom.size()-1; i>=0; i--){
			cantitatiLocale=cantitatiLocale.add(arPozCom.get(i).getCantitate());
		}
		
		return (valoriLocale.compareTo(valoriDB)==0 && cantitatiLocale.compareTo(cantitatiDB)==0);
	}
	
	/**
	 * True when gest_comanda still has a row with this key.
	 */
	public boolean comandaAreNumarIntern(String nr_intern){
		String nr_intern_local=myBiblio.dacSQL("gest_comanda", "nr_intern", "nr_intern=" + Biblio.sqlval(nr_intern)).trim();
		return !nr_intern_local.trim().isEmpty();
	}

	
	/**
	 * Appends a bacsis line of quantity 1 at valBacsis, after working out its k_tva and cod_gest
	 * through a chain of fallbacks.
	 */
	public void inserareBacsis(BigDecimal valBacsis,BigDecimal procentBacsis){
		Integer k_tva_bacsis=0;
		try{
			// A missing or non-numeric k_tva stays 0.
			k_tva_bacsis=Integer.parseInt(myBiblio.dacSQL("gest_nomencla", "Coalesce(k_tva, 0)", "COD='" + cod_bacsis+"'"));
		}catch (Exception e) {
			e.printStackTrace();
		}
		// cod_gest comes first from the product, then from its group.
		String cod_gest=myBiblio.dacSQL("gest_nomencla", "cod_gest", "cod = " + Biblio.sqlval(cod_bacsis));
		if(cod_gest.trim().isEmpty()){
			
			String cod_grupa=myBiblio.dacSQL("gest_nomencla", "cod_grupa", "cod = " + Biblio.sqlval(cod_bacsis));
			String codgestg=myBiblio.dacSQL("gest_nomencla", "cod_gest", "cod = " + Biblio.sqlval(cod_grupa));
			if(!codgestg.trim().isEmpty())
				cod_gest=codgestg;
		}
		
		
		// Next fallback is the current section; for BAR the configured default bar gestiune is
		// looked up by den_gest.
		if(cod_gest.trim().isEmpty()){
			cod_gest=arSectii_cod_gest.get(sectieCurenta-1);
			if(cod_gest.trim().contentEquals("BAR")){
				String den_gest_ub=myBiblio.daconfig("GESTIUNE IMPLICITA BAR").trim();
	    		if(!den_gest_ub.trim().isEmpty()){
	    			String cod_gest_ub=myBiblio.dacSQL("gest_gestiuni", "cod_gest", " RTRIM(LTRIM(den_gest)) = " + Biblio.sqlval(den_gest_ub));
	    			if(!cod_gest_ub.trim().isEmpty())
	    				cod_gest=cod_gest_ub;
	    		}
			}
		}

		// The last fallback is the text BAR followed by a space, used as it stands.
		if(cod_gest.trim().isEmpty()){
			cod_gest="BAR ";
		}
		// den_gest is looked up for whichever cod_gest was kept.
		String den_gest=myBiblio.dacSQL("gest_gestiuni", "den_gest", " cod_gest = " + Biblio.sqlval(cod_gest));
		pozcom pozBacsis=new pozcom();
		pozBacsis.setCod(cod_bacsis);
		pozBacsis.setPoz(BigDecimal.valueOf(arPozCom.size()+1));
		pozBacsis.setDenumire(myBiblio.dacSQL("gest_nomencla", "denumire", "COD='" + cod_bacsis+"'"));
		// Quantity 1 with unit price valBacsis, so the line adds exactly that value to the total.
		pozBacsis.setCantitate(BigDecimal.ONE);
		pozBacsis.setCod_gest(cod_gest);
		pozBacsis.setPu(valBacsis);
		pozBacsis.setPu_vanzare(valBacsis);
		pozBacsis.setDen_gest(den_gest);
		pozBacsis.setStare_prod("");
        pozBacsis.setK_tva(k_tva_bacsis);	
		arPozCom.add(pozBacsis);

		afis_lista();
		calculTotal();
		
	}
	/**
	 * Asked when a bacsis line already exists; only Da shows the popup built by the button press.
	 */
	private void showIntrebareBacsisMultiplu() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Atenție!");
	    builder.setMessage("Există deja cel puțin o poziție de bacșiș pe nota de plată curentă.\nDoriți să mai adăugați încă o poziție de bacșiș?");
	   
	    builder.setNegativeButton("Nu", new DialogInterface.OnClickListener()
	    {
	        public void onClick(DialogInterface dialog, int which)
	        {
	        }      
	    });
	    builder.setPositiveButton("Da", new DialogInterface.OnClickListener()
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which)
	        {
	        }
	    });
	    final AlertDialog dialog=builder.create();
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
        
	    @Override
	     public void onShow(DialogInterface dialogInterface) {
	         Button button = ( dialog).getButton(AlertDialog.BUTTON_POSITIVE);
	         button.setOnClickListener(new View.OnClickListener() {

	                 @Override
	                 public void onClick(View view) {
	                     vibe.vibrate(150);
        	        	 // popupBacsis was assigned by cmdBacsis just before this dialog opened.
        	        	 popupBacsis.showPopup();	                    
	                     dialog.dismiss();
	                 }
	                 });
	         Button buttonNeg = ( dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
	         buttonNeg.setOnClickListener(new View.OnClickListener() {

	                 @Override
	                 public void onClick(View view) {
	                     vibe.vibrate(150);

	                     dialog.dismiss();
	                 }
	             });
	         }
	    });                           
         dialog.setCanceledOnTouchOutside(false);
         dialog.setCancelable(false);
 		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
         dialog.show();
	}
	/**
	 * Shown when printing still looks pending after the poll. Continue or retry polls again;
	 * Renunt, offered only when fara_skip_bon_fiscal is false, finishes the order without waiting.
	 */
	private void showDaNuDialogAsteptPrint(final String nr_intern)
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Atenție!");
	    String text="Printarea bonului fiscal/notei de plată durează mai mult decât în mod normal.\nContinuați să așteptați?";
	    String denButonRenunt="Renunt";
	    String denButonContinuare="Continuare";
	    // When finishing without the receipt is not allowed, the text asks for a retry and the
	    // positive button is relabelled.
	    if(fara_skip_bon_fiscal){
	    	text="Printarea bonului fiscal/notei de plată durează mai mult decât în mod normal.\nReîncercați emiterea.";
	    	denButonContinuare="Reîncercare";
	    }
	    builder.setMessage(text);
	   
	    // Without skipping the fiscal receipt the user may only retry
	    if(!fara_skip_bon_fiscal){
		    builder.setNegativeButton(denButonRenunt, new DialogInterface.OnClickListener()
		    {
		        public void onClick(DialogInterface dialog, int which)
		        {
		        }      
		    });
	    }
	    builder.setPositiveButton(denButonContinuare, new DialogInterface.OnClickListener()
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which)
	        {
	        }
	    });
	    final AlertDialog dialog=builder.create();
	    dialog.setOnShowListener( new DialogInterface.OnShowListener() {
	    
	    @Override
	     public void onShow(DialogInterface dialogInterface) {
	         Button button = ( dialog).getButton(AlertDialog.BUTTON_POSITIVE);
	         button.setOnClickListener(new View.OnClickListener() {
	                 @Override
	                 public void onClick(View view) {
	                     vibe.vibrate(150);
	     			// A new poll task each time, because an AsyncTask can run only once.
	     			ValidareComandaFinaliz loader=new ValidareComandaFinaliz(nr_intern);
	     			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
	     				loader.execute();
	     				} else {
	     				loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	     					}                     
	                     dialog.dismiss();
	                 }
	                 });
	         Button buttonNeg = ( dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
	         buttonNeg.setOnClickListener(new View.OnClickListener() {
	                 @Override
	                 public void onClick(View view) {
	                     vibe.vibrate(150);
	                     // Finishes the order without waiting for the print to end.
	                     finalizareComanda(nr_intern);
	                     dialog.dismiss();
	                 }
	             });
	         }
	    });                           
	  // The dialog cannot be dismissed except through its buttons.
	  dialog.setCanceledOnTouchOutside(false);
	  dialog.setCancelable(false);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	  dialog.show();
	}
	

	
	// Polls the print status of the bill/fiscal receipt and finalises the order when done
	private class ValidareComandaFinaliz extends AsyncTask<Void, Void, Void> 
    {
    	SelectsoftLoader sl=new SelectsoftLoader(sconsum2.this);
    	String nr_intern="";
   	    /**
   	     * Starts as ERROR, so a poll that never gets a value reopens the order.
   	     */
   	    String status_bon="ERROR";
    	/**
    	 * Polls the order key passed in, which may be the new partial order instead of nr_intern.
    	 */
    	public ValidareComandaFinaliz(String nr_intern){
    		this.nr_intern=nr_intern;
    	}
    	@Override
    	  protected void onPreExecute()
    	  {
    	    sl.startLoader("Așteptați","Emitere notă plată/bon fiscal...");	
    	    }
    	/**
    	 * Checks the status up to 10 times, 1000 ms apart, about 10 seconds, and stops early when
    	 * the status is empty or ERROR.
    	 */
    	@Override
        protected Void doInBackground(Void... params)
        {
        	int pauzaMs=1000;
        	int limitaAsteptare=10;
        	int i=1;
        	while(i<=limitaAsteptare){
        		if(platiMultiple)
        			status_bon=myBiblio.daStatusPrintareBon(nr_intern);
        		else
                    status_bon= myBiblio.dacSQL("gest_comanda", "cod_stare", "nr_intern = "+ Biblio.sqlval(nr_intern));

        		// An empty status means printing finished; ERROR means it failed. Any other value
        		// keeps polling.
        		if(status_bon.trim().isEmpty() || status_bon.trim().contentEquals("ERROR"))
        			break;
        		try {
					Thread.sleep(pauzaMs);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
        		i++;
        	}
			return null;        		
        }//doInBackground
        /**
         * Runs on the UI thread: empty finishes the order, ERROR reopens it, and PROCE, LISTB or
         * LISTP still present after the last poll asks whether to keep waiting.
         */
        @Override
        protected void onPostExecute(Void result)
    	  {
	   		sl.endLoader();
    		
	   		if(status_bon.trim().isEmpty()){
		   		finalizareComanda(nr_intern);
	   		}else{
	   			
	   			if(status_bon.trim().contentEquals("ERROR")){
	   				// Setting inchis back to 0 reopens the order so the bill can be issued again.
	   				String querry="  UPDATE gest_comanda  " +
							" SET inchis = 0  WHERE nr_intern = "+Biblio.sqlval(nr_intern);
	   				myBiblio.daHTTP_SQL(querry);
	   				
	   				String mesaj="Listarea notei de plată/bonului fiscal a eșuat!",sugestie="Verificați starea imprimantei/casei de marcat și reemiteți nota de plată!";
	    			MessageDisplayer.displayWarning(sconsum2.this, "Atentie!", mesaj, sugestie, "Ok", false, true, false);
	    			
	   			}
	   			
	   			// Example: cod_stare still LISTB after ten checks opens the wait-or-retry dialog.
	   			if(status_bon.trim().contentEquals("PROCE") || status_bon.trim().contentEquals("LISTB") || status_bon.trim().contentEquals("LISTP"))
	   			showDaNuDialogAsteptPrint(nr_intern);	   				
	   			}
    	  }
    }
	
	
	/**
	 * Unlocks the table, clears the local lines and the partial flag, and closes the screen.
	 */
	public void finalizareComanda(String nr_intern){
    	String myLockUpd=" Update gest_masa set islock=0 where numar = " + Biblio.sqlval(nrMasa) + " ;";
    String res_upd=myBiblio.daHTTP_SQL(myLockUpd);
	  	// On a failed unlock nothing is cleared and the screen stays open.
	  	if(res_upd==null)
	   	 	mesaj("");
	  	else
	  	{
		if(!arPozCom.isEmpty()){
			arPozCom.clear();
		}
		isPartiala=false;
        Intent returnIntent= new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        // The overridden finish sends the unlock request once more before closing.
        finish();
	        }
        
	}
}
