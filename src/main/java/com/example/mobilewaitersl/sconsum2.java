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

/**
 * Nested InsertBacsis is a non-static inner class, so each instance holds a reference to this
 * activity for as long as it lives.
 */
public class sconsum2 extends Activity {
	
	private String m_Preparare = "";

	/**
	 * Quantity starts at zero and is a BigDecimal, so fractional amounts keep exact decimal
	 * values.
	 */
	private BigDecimal sCantitate = new BigDecimal(0);

	/**
	 * Static, so this one list is shared by every instance of the activity and by other classes.
	 * It is created once when the class loads, not each time the activity is created.
	 */
	public static ArrayList<pozcom> arPozCom = new ArrayList<pozcom>();

	/**
	 * The popup's insertBacsis callback is routed to this activity's inserareBacsis with the same
	 * total and percentage.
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
	private String myNr_intern_masanoua;
	private String nrMasa;
	private String nrPlan;
	private ProgressDialog progress;
	private String tipMasa;
	private int tipMasaCodific;
	private LinearLayout top_caut_bar;
	private EditText txtCantitate;
	private Vibrator vibe;
	
	private ArrayList<String> myListCons = new ArrayList<String>();
	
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

	private ArrayList<String> arSectii = new ArrayList<String>();
	private ArrayList<Integer> myNomeTipReturo = new ArrayList<Integer>();
	private ArrayList<Integer> myNomeNrReturo = new ArrayList<Integer>();
	private int sectieCurenta = 1;

	private ArrayList<String> arSectii_cod_grupe = new ArrayList<String>();
	private ArrayList<String> arSectii_cod_gest = new ArrayList<String>();
	private boolean e_grupa = true;
	private String cod_produs_grupa = "";

	private pozcom rNewPozCom = new pozcom();
	/**
	 * Starts at -1, which is never a valid list index.
	 */
	private int pozSelectat = -1;

	private String SELCLIENT = "", ID_PLATA = "";
	String cod_bacsis = "BACSI";

	private boolean cauta = false;
	private ArrayList<String> myNr_meseList = new ArrayList<String>();
	private ArrayList<Boolean> myOcupat_meseList = new ArrayList<Boolean>();
	private String myNr_masa_transfer = "";
	/**
	 * Boxed Boolean fields start as false, so reading them unboxed is fine until something assigns
	 * null.
	 */
	private Boolean isPartiala = false;
	private Boolean laPachet = false;
	private boolean platiMultiple = true;
	private String butonLaPachetDoarPePlanurile = "";
	private boolean amReduceri = false;
	private boolean fara_skip_bon_fiscal = false;
	private ListView myList;
	private GridView grdNome;
	private EditText txtCaut;
	private Biblio myBiblio;
	private int positionGlobal;
	private String nr_intern;
	private DBManager dbManager;
	private HappyHour happyHour;
	InsertBacsis popupBacsis;
	
}
