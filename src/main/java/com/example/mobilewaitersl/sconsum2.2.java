package com.example.mobilewaitersl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.example.mobilewaitersl.generics.popups.BacsisPopup;
import com.example.mobilewaitersl.utils.MessageDisplayer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sconsum2 extends Activity {

	private DBManager dbManager;

	private Biblio myBiblio;

	private String nrPlan, nr_intern, nrMasa, tipMasa,
			SELCLIENT = "", ID_PLATA = "";

	private int tipMasaCodific;

	private LinearLayout top_caut_bar, layAdaug;
	private GridView grdNome;
	private ListView myList;
	private Button cmd1, cmd2, cmd3, cmd4, cmd5, cmd6, cmdF1, cmdF2, cmdF3, cmdAltele, cmdProdus, cmdRenunt,
			cmdPreparare, cmdNota, cmdCaut, cmdPlus, cmdMinus, cmdJumate, cmdBacsis, cmdBon, cmdSterg;
	private EditText txtCaut, txtCantitate;
	private BigDecimal sCantitate = BigDecimal.ZERO;
	private Vibrator vibe;

	/**
	 * These lists, together with myPu, myPu_vanzare and myTipNome, run in parallel with one entry
	 * per grid cell. They are read by the same grid position, so they must keep the same length
	 * and order.
	 */
	private ArrayList<String> myNomeDen = new ArrayList<String>();
	private ArrayList<String> myNomeCod = new ArrayList<String>();
	private ArrayList<String> myNomeUm = new ArrayList<String>();
	private ArrayList<Integer> myNomeKtva = new ArrayList<Integer>();
	private ArrayList<Byte> myNome_reteta_var = new ArrayList<Byte>();
	private ArrayList<BigDecimal> myPu = new ArrayList<BigDecimal>();
	private ArrayList<String> myTipNome = new ArrayList<String>();
	private ArrayList<BigDecimal> myPu_vanzare = new ArrayList<BigDecimal>();
	private ArrayList<Byte> myNomeCanta = new ArrayList<Byte>();
	private ArrayList<Byte> myNomeNefract = new ArrayList<Byte>();
	private ArrayList<String> arSectii = new ArrayList<String>();
	private ArrayList<Integer> myNomeTipReturo = new ArrayList<Integer>();

	private HappyHour happyHour;

	private boolean e_grupa = true;

	private ProgressDialog progress;
	private pozcom rNewPozCom = new pozcom();

	/**
	 * The field is static, and onCreate replaces it with whatever MobileWaiterSL.getArPozCom()
	 * returns.
	 */
	public static ArrayList<pozcom> arPozCom = new ArrayList<pozcom>();
	/**
	 * pozSelectat stays -1 until a list row is tapped.
	 */
	private int positionGlobal, pozSelectat = -1;

	private ProgressDialog PDiag;

    String cod_bacsis = "BACSI";
	InsertBacsis popupBacsis;

	private boolean cauta = false;
	private Boolean laPachet = false;
	private boolean platiMultiple = true;
	private String butonLaPachetDoarPePlanurile = "";
	private boolean amReduceri = false;
	private boolean fara_skip_bon_fiscal = false;

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sconsum2);
		
		// On API levels above 9, permitAll lifts StrictMode checks for this thread. The calls made
		// from onCreate and the click handlers run on it.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			  StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		          .permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		  } // thread
		
		// PDiag stays up for the whole of onCreate and is dismissed as its last step.
		PDiag = ProgressDialog.show(this, "Asteptati", "Se incarca ...", true);
		
		dbManager = new DBManager(this);
		dbManager.open();
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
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
		
		// This listener reads myBiblio and cmdSterg only when a row is clicked, and by then
		// onCreate has assigned both.
		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
			@Override
			public void onItemClick(AdapterView<?> parent, final View v,
					int position, long id) {
				
				// Row 0 of the list is the last element of arPozCom. With 5 positions, row 0 maps
				// to index 4 and row 4 maps to index 0.
				pozSelectat = arPozCom.size() - position - 1; // lista afiseaza pozitiile in ordine inversa
				
				// Reteta variabila
				if (arPozCom.get(pozSelectat).isRetetaVar()) {
					if (arPozCom.get(pozSelectat).getStare_prod() != null && !arPozCom.get(pozSelectat).getStare_prod().trim().equalsIgnoreCase("")) {
						// reteta variabila deja aleasa: se afiseaza ingredientele
						ArrayList<String> localListDen = new ArrayList<String>(); 
						
						// The chosen ingredients of this position are keyed by the order
						// (nr_intern) and the position (nr_intpoz).
						String myQuerry = "SELECT n.denumire FROM gest_nomencla n, gest_retet_v r WHERE n.cod = r.cod_ing AND r.nr_intern = "+Biblio.sqlval(nr_intern)+" AND r.nr_intpoz ="+Biblio.sqlval(String.valueOf(arPozCom.get(pozSelectat).getNr_intpoz()))+" ";
						String result = myBiblio.daHTTP_SQL(myQuerry);
						// When there is no server result the handler returns here, so the delete
						// and prepare buttons below stay as they were.
						if (result == null) {
							mesaj("");
							return;
						} else {
							// If parsing fails partway, the dialog still opens with the names read
							// so far, which may be none.
							try {
								// parsare cu JSON
								JSONObject jsonObject = new JSONObject(result);
								JSONArray	jsonArray = jsonObject.getJSONArray("recordset");
								
								for(int i=0;i<jsonArray.length();i++){
									localListDen.add(jsonArray.getJSONObject(i).getString("denumire").trim());
								} 
							} catch (JSONException e) {
								e.printStackTrace();
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(sconsum2.this);
							builder.setTitle("Produsele selectate");
							CharSequence [] cs = localListDen.toArray(new CharSequence[localListDen.size()]);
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
								Biblio.temporaryList = myBiblio.clone(arPozCom.get(pozSelectat).produseRetetaList);
								Intent intentRet = new Intent(sconsum2.this, sconsum_retv.class);
								intentRet.putExtra("cod_produs", arPozCom.get(pozSelectat).getCod()); // cod reteta, nu denumire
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
					// Delete is offered for any selected position, while prepare is offered only
					// for one whose stare_prod is empty.
					cmdSterg.setVisibility(View.VISIBLE);
					cmdPreparare.setVisibility(View.VISIBLE);
				} else {
					cmdSterg.setVisibility(View.VISIBLE);
				}
				
			} // onItemClick
			
		});
		
		cmdSterg = (Button) findViewById(R.id.cmdSterg);
		cmdSterg.setVisibility(View.GONE);
		cmdSterg.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				veri_sterg_poz();
			}
		});
		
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
		if (amReduceri) {
			happyHour = new HappyHour(this);
		}
		
		AdapterView.OnItemClickListener myclick = new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The server connection is tested before every grid click. Without it, neither
				// groups nor products are loaded.
				if (myBiblio.testConxiuneAPI()) {
					boolean ok = false;
					vibe.vibrate(100);
					progress = ProgressDialog.show(sconsum2.this, "Asteptati", "Preluare date...", true);
					long l = v.getId();

					// In group mode a click loads that group's products. Only this branch can set
					// ok, so layAdaug is shown only after a group has opened.
					if (e_grupa) {
						ok = get_produse(myNomeCod.get(position), "");
						progress.dismiss();
					} else {
						// startActivityForResult does not block, so this same click still fills
						// and adds the position below. The recipe choice arrives later through
						// request code 4.
						if (myNome_reteta_var.get(position) == 1) {
							//pt. reteta variabila, se arata meniul de compozitie (sconsum_retv)
							Intent intentRet = new Intent(sconsum2.this, sconsum_retv.class);
							intentRet.putExtra("cod_produs", myNomeCod.get(position));
							startActivityForResult(intentRet, 4); //=> onActivityResult
						}
						
						// An empty quantity field defaults to 1 before the position is filled.
						if (txtCantitate.getText().toString().equalsIgnoreCase("")) {
							txtCantitate.setText("1"); // cantitatea implicita
						}
						
						positionGlobal = position;
						
						// rNewPozCom is one instance reused for every product click, so each click
						// overwrites all of its fields.
						rNewPozCom.setK_tva(myNomeKtva.get(position));
						rNewPozCom.setUm(myNomeUm.get(position));
						rNewPozCom.setDenumire(myNomeDen.get(position));
						rNewPozCom.setCod(myNomeCod.get(position));
						rNewPozCom.setPu(myPu.get(position));
						rNewPozCom.setTip(myTipNome.get(position));
						rNewPozCom.setPu_vanzare(myPu_vanzare.get(position));
						rNewPozCom.setRetetaVar(myNome_reteta_var.get(position) == 1 ? true : false);
						// Each new position gets its own nr_intpoz. The ingredient lookup for
						// variable recipes uses it together with nr_intern to find the rows in
						// gest_retet_v.
						rNewPozCom.setNr_intpoz(myBiblio.da_urmat(sconsum2.this));
						
						//Setez cantitatea
						if( myNomeCanta.get(position) == 0) {
							// cantitatea din campul txtCantitate
							sCantitate = Biblio.stringToBigDecimal(txtCantitate.getText().toString(), Locale.CANADA);
							
							// A whole quantity is one whose integer part subtracted from it leaves
							// zero: 3.00 − 3 = 0.00 passes and 2.5 − 2 = 0.5 is refused. compareTo
							// is used because it ignores scale, whereas equals would treat 0.00
							// and 0 as different.
							if(myNomeNefract.get(position) == 1) {
								// produs nefractionabil
								//1.Transform valoarea intr-un 'int'
								//2.Scadem int-ul din sCantitate.
								//3.Compar rezultatul ultimei scaderi cu Zero;
								//4.Daca rezultatul e zero, cantitatea este intreaga.
								
								if(sCantitate.subtract(BigDecimal.valueOf(sCantitate.intValue())).compareTo(BigDecimal.ZERO) == 0) {
									rNewPozCom.setCantitate(sCantitate);
									txtCantitate.setText(String.valueOf(sCantitate)); //trec si sCantitate pe afisaj
									Adaug_Produs(position);
								} 
								else {
									// The value 1 is that of Toast.LENGTH_LONG.
									Toast.makeText(getApplicationContext(), "Produsul selectat este nefractional!\nIntroduceti o cantitate intreaga! ", 1).show();
								}
							} 
							else {
								rNewPozCom.setCantitate(sCantitate);
								txtCantitate.setText(String.valueOf(sCantitate)); //trec si sCantitate pe afisaj
								Adaug_Produs(position);
							}
						}else {
							// cantitatea se cere printr-un dialog
							dialogTextInput();
						}

						// produsele cu tip returo > 1 primesc si o pozitie de ambalaj
						if (myNomeTipReturo.get(position) > 1){
							// The packaging entry is tied to the index of the last position in
							// arPozCom at this moment.
							Integer posProdus = arPozCom.size() - 1;
							Adaug_Ambalaj(posProdus);
						}

						progress.dismiss();

					}//else e_grupa

					if (ok) {
						layAdaug.setVisibility(View.VISIBLE);
					}

				} else {
					// daca nu s-a reusit conexiunea la server, nu se pot prelua datele
					MessageDisplayer.displayMessage(sconsum2.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
				}

			}//onItemClick
		}; // myclick


		afis_lista();
		// tipMasa is mapped N, R, M, P, F, T to 1 through 6. Any other value leaves tipMasaCodific
		// at 0.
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
		txtCantitate.setText("1");
		// valoarea se modifica din cmdPlus, cmdMinus, cmdJumate

		arPozCom = MobileWaiterSL.getArPozCom(); // preia pozitiile comenzii

		setTitle("Total: "+calculTotal().toString()+" lei (masa "+nrMasa+" - "+Biblio.getOapplic_username().trim()+")");
		
		butonLaPachetDoarPePlanurile = myBiblio.daconfig("BUTON LA PACHET DOAR PE PLANURILE");
		myBiblio.daconfig("BONURI IN ASTEPTARE").equalsIgnoreCase("ON");
		
		//Plata nota
		if (myBiblio.daconfig("PLATA RESTAURANT MULTIPLA").equalsIgnoreCase("ON")) {
			platiMultiple = true;
		} else {
			platiMultiple = false;
		}
		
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
		
		if (myBiblio.daconfig("BUTON CAUTARE").equalsIgnoreCase("ON")) {
			cmdCaut.setVisibility(View.VISIBLE);
		}
		
		cmdCaut.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				vibe.vibrate(100);
				// The first press runs a search if text is present and enters search mode. The
				// second press searches again, hides the search bar and leaves search mode.
				if (!cauta) {
					vibe.vibrate(100);
					set_cmd_color(99); // reset culoare butoane
					cmdCaut.setText("Caut");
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
					
					// The setting is split on commas with any surrounding spaces, so "1, 2 ,3"
					// gives [1, 2, 3]. nrPlan must equal one element exactly.
					final List<String> planuri_fara_transferuri = Arrays.asList(myBiblio.daconfig("PLANURI FARA TRANSFERURI").split("\\s*,\\s*")); // planurile fara transfer de produse
					if (!planuri_fara_transferuri.contains(nrPlan) ) {
						optiuniPress.add("Modificare masa");
						optiuniPress.add("Transfer partial");
					}
					
					// The option is offered unless one of the two settings is exactly "OFF"
					// (ignoring case). Any other value, including an empty one, counts as on.
					if (!myBiblio.daconfig("PLATA PARTIALA MOBIL").equalsIgnoreCase("OFF") && !myBiblio.daconfig("BUTON NOTA PLATA MOBIL").equalsIgnoreCase("OFF")) {
						optiuniPress.add("Plata partiala directa");
					}
					if (myBiblio.daconfig("NOTA PROFORMA MOBIL").equalsIgnoreCase("ON")) {
						optiuniPress.add("Nota plat\u0103 proform\u0103");
					}
					
					final String[] myLstConfig2 = optiuniPress.toArray(new String[0]);
					AlertDialog.Builder myBuilder = new AlertDialog.Builder(sconsum2.this);
					myBuilder.setTitle("Selectati optiunea");
					myBuilder.setItems(myLstConfig2, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// The switch matches the displayed labels, so each case must be
							// exactly the text added to optiuniPress above, including the escaped
							// diacritics.
							switch (myLstConfig2[which]) {
							case "Discount":
								vibe.vibrate(100);
								discount();
								break;
								
							case "Transfer partial":
								vibe.vibrate(100);
								if(toateProduseleSuntBonate()) {
									if (arPozCom.size() >= 1) {
										// An order with a single position of quantity 1 or less
										// cannot be split. One position of quantity 2 is accepted.
										// With no positions at all, nothing happens.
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
									// Partial payment is refused while the order is marked as
									// take-away.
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
								if (myBiblio.testConxiuneAPI()) {
									list_bon(true);
								} else {
									// daca nu s-a reusit conexiunea la server, nu se pot prelua datele
									MessageDisplayer.displayMessage(sconsum2.this, "Atentie!", "Nu s-a reusit conexiunea la server. Asigurati-va ca aveti un semnal stabil la internet.", "OK");
								}
								break;
								
							case "Cautare produse":
								vibe.vibrate(100);
								
								set_cmd_color(99); // reset culoare butoane
								cmdAltele.setText("Caut");
								String myStrCaut = txtCaut.getText().toString();
								if (!myStrCaut.isEmpty()) {
									get_produse("", myStrCaut);
									txtCaut.setText("");
								}
								cauta = true;
								InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
								imm.showSoftInput(txtCaut, InputMethodManager.SHOW_IMPLICIT);
								
								break;
								
							case "Modificare masa":
								vibe.vibrate(100);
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
		
		grdNome.setOnItemClickListener(myclick);
		
		cmdPlus = (Button) findViewById(R.id.cmdPlus);
		cmdPlus.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				// camp gol
				if (txtCantitate.getText().toString().equalsIgnoreCase("")) {
					// An empty field counts as 0, so the first Plus gives 1.
					txtCantitate.setText("0");
				}
				
				// Locale.CANADA uses '.' as the decimal separator, which matches the "0.5" written
				// by cmdJumate and the text written back after each step.
				rNewPozCom.setCantitate(Biblio.stringToBigDecimal(txtCantitate.getText().toString(), Locale.CANADA));
				sCantitate = rNewPozCom.getCantitate();
				sCantitate = sCantitate.add(BigDecimal.ONE);
				rNewPozCom.setCantitate(sCantitate);
				txtCantitate.setText(String.valueOf(sCantitate)); //trec si sCantitate pe afisaj
			}
		});
		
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
		
		cmdJumate = (Button) findViewById(R.id.cmdJumate);
		cmdJumate.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {

				// This sets a fixed half quantity and overwrites whatever was typed.
				txtCantitate.setText("0.5");
				rNewPozCom.setCantitate(Biblio.stringToBigDecimal(txtCantitate.getText().toString(), Locale.CANADA));
				sCantitate = rNewPozCom.getCantitate();
				
			}
		});
		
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
		
		// contentEquals is case-sensitive, so only the exact text "OFF" disables the button.
		if (myBiblio.daconfig("BUTON BON SECTII MOBIL").contentEquals("OFF")) {
			cmdBon.setEnabled(false);
		}
		
		cmdProdus = (Button) findViewById(R.id.cmdProdus);
		cmdPreparare = (Button) findViewById(R.id.cmdPreparare);
		cmdPreparare.setVisibility(View.GONE);
		cmdPreparare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				vibe.vibrate(100);
				insertPreparare();
			}
		});
		
		cmdRenunt = (Button) findViewById(R.id.cmdRenunt);
		if (Biblio.TVA_REDUS && (butonLaPachetDoarPePlanurile.contentEquals("") || butonLaPachetDoarPePlanurile.contains(nrPlan))) {
			cmdRenunt.setText("Pachet");
			cmdRenunt.setTextColor(Color.WHITE);
		}
		cmdRenunt.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				vibe.vibrate(100);
				// This condition must stay identical to the one that labels the button "Pachet" in
				// onCreate. Otherwise the label and the behaviour diverge.
				if (Biblio.TVA_REDUS && (butonLaPachetDoarPePlanurile.contentEquals("") || butonLaPachetDoarPePlanurile.contains(nrPlan))) {
					boolean amDiscount = false;
					for (int i = 0; i < arPozCom.size(); i++) {
						// Switching take-away changes VAT through pune9Tva and pune5Tva, so it is
						// refused while any position code starts with DISC.
						if (arPozCom.get(i).getCod().substring(0, 4).equalsIgnoreCase("DISC")) { // nu este permisa optiunea "Pachet" daca exista o pozitie de discount
							amDiscount = true;
							break;
						}
					}
					// Each press toggles laPachet and applies the matching VAT to the positions.
					if (!amDiscount) {
						if (!laPachet) {
							cmdRenunt.setTextColor(Color.GREEN);
							laPachet = true;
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
					myRenunt();
				}
			}
		});
		
		cmdBacsis = (Button) findViewById(R.id.cmdBacsis);
		// butonul se ascunde daca e dezactivat din configurare sau daca produsul bacsis e inactiv
		if (myBiblio.daconfig("BUTON BACSIS").contentEquals("OFF") || Biblio.tryCastBoolean(myBiblio.dacSQL("gest_nomencla", "inactiv", "cod = "+Biblio.sqlval(cod_bacsis)))) {
			cmdBacsis.setVisibility(View.GONE);
		}
		
		cmdBacsis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View vw) {
				vibe.vibrate(100);
				
				BigDecimal mySuma = BigDecimal.ZERO;
				for (int i = arPozCom.size() - 1; i >= 0; i--) {
					// Each line is rounded to 2 decimals, half up, before it is added, so the tip
					// base is a sum of rounded lines. For example, 3 × 1.335 = 4.005 counts as
					// 4.01.
					mySuma = mySuma.add(arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2, BigDecimal.ROUND_HALF_UP));
				}
				
				// A new popup is built on every press, so it always receives the current order
				// total.
				popupBacsis = new InsertBacsis(sconsum2.this, mySuma);
				boolean existaBacsis = false;
				// If a BACSI position already exists, the user is asked about adding another
				// instead of getting the plain popup.
				for (int i = 0; i < arPozCom.size(); i++) {
					if (arPozCom.get(i).getCod().contentEquals(cod_bacsis)) {
						existaBacsis = true;
						break;
					}
				}
				if (!existaBacsis) {
					popupBacsis.showPopup();
				} else {
					showIntrebareBacsisMultiplu();
				}
			}
		});
		
		
		cmdNota = (Button) findViewById(R.id.cmdNota);
		if (myBiblio.daconfig("BUTON NOTA PLATA MOBIL").contentEquals("OFF")) {
			cmdNota.setVisibility(View.GONE);
		}
		
		cmdNota.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View vw) {
				if (myBiblio.testConxiuneAPI()) {
					// equals is case-sensitive, so only exactly "ON" asks for confirmation.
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
		
		// arSectii must be filled here, before the section buttons below are labelled.
		get_sectii(); // incarca sectiile
		
		// butoanele sectiilor
		if (arSectii.size() >= 1) {
			// Up to six sections get a button, and any further sections have none. Buttons beyond
			// the number of sections are hidden, so with 4 sections cmd5 and cmd6 are hidden.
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
		
		// la_pachet is read as text and counts as set only when it equals "true", ignoring case.
		if (myBiblio.dacSQL("gest_comanda", "la_pachet", "nr_intern="+Biblio.sqlval(nr_intern)).compareToIgnoreCase("true") == 0) {
			laPachet = true;
			cmdRenunt.setTextColor(Color.GREEN);
		}
		
		// This is true only when the setting is exactly "OFF".
		fara_skip_bon_fiscal = myBiblio.daconfig("CONTINUARE COMANDA MOBIL FARA BON FISCAL").contentEquals("OFF");
		// The first section's groups are loaded at start, the same as pressing cmd1.
		get_grupe(1);
		
		PDiag.dismiss();
	}
	
	/**
	 * This routes the popup's chosen tip, as a value and a percent, to the activity's
	 * inserareBacsis.
	 */
	private class InsertBacsis extends BacsisPopup {
		
		public InsertBacsis(Context ctx, BigDecimal sumaComanda) {
			super(ctx, sumaComanda);
		}
		
		@Override
		public void insertBacsis(BigDecimal valoareBacsis, BigDecimal procentBacsis) {
			inserareBacsis(valoareBacsis, procentBacsis);
		}
	}
	
}
