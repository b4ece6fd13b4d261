package com.example.mobilewaitersl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.example.mobilewaitersl.generics.popups.BacsisPopup;
import com.example.mobilewaitersl.utils.MessageDisplayer;
import com.example.mobilewaitersl.utils.SelectsoftLoader;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class sconsum2 extends Activity{
	
        /**
         * Static, so the order lines outlive a single activity instance. finalizareComanda clears
         * them.
         */
        public static ArrayList<pozcom> arPozCom=new ArrayList<pozcom>();

    private Biblio myBiblio;

	private int sectieCurenta=1;
	private ArrayList<String> arSectii_cod_gest=new ArrayList<String>();
    private String nrMasa;
    private String nr_intern;
	private Vibrator vibe;
	
	String cod_bacsis="BACSI";

	private Boolean isPartiala=false;
	
	/**
	 * Selects the print status source: daStatusPrintareBon when true, gest_comanda.cod_stare
	 * otherwise.
	 */
	private boolean platiMultiple=true;
	private boolean fara_skip_bon_fiscal=false;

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
	                     // cmdNotaAction runs only on Accept.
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
	  // The dialog cannot be dismissed by touch or back, so one of the two buttons must be used.
	  dialog.setCanceledOnTouchOutside(false);
	  dialog.setCancelable(false);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	  dialog.show();
	}
	
	
	
	/**
	 * The activity closes only once the table unlock succeeds. If it fails, the screen stays open
	 * with a message. Every finish() call, including the one in finalizareComanda, goes through
	 * this update.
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
	 * Compares the local line totals with the database sums for nr_intern. A failed query, no rows
	 * or an unparsable value leaves the DB totals at zero. With several rows, the last one wins.
	 */
	public boolean verificareSumeComandaCuBazaDeDate(){
		BigDecimal cantitatiDB=BigDecimal.ZERO,cantitatiLocale=BigDecimal.ZERO,valoriDB=BigDecimal.ZERO,valoriLocale=BigDecimal.ZERO;
		String querySume="SELECT SUM(e.suma) AS suma_comanda, SUM(e.cantitate) AS cantitati_comanda" +
				" FROM gest_esalon e" +
				" WHERE nr_intern = "+Biblio.sqlval(nr_intern)+"";
		
		String result=myBiblio.daHTTP_SQL(querySume);
		if(result!=null)
		try {
			JSONObject mysite = new JSONObject(result);
			JSONArray records = mysite.getJSONArray("recordset");

			for (int i=0;i<records.length();i++) {
				JSONObject recordLine = records.getJSONObject(i);
				
				valoriDB= BigDecimal.valueOf(Double.parseDouble(recordLine.getString("suma_comanda")));
				cantitatiDB=BigDecimal.valueOf(Double.parseDouble(recordLine.getString("cantitati_comanda")));

			}//for records
		}//try
			catch (Exception e) {
				e.printStackTrace();
			}
		
		for(int i=arPozCom.size()-1; i>=0; i--){
			// Each line is rounded to 2 decimals half-up before summing, e.g. 3 × 1.335 = 4.005 →
			// 4.01. Quantities are summed unrounded.
			BigDecimal mySuma=arPozCom.get(i).getCantitate().multiply(arPozCom.get(i).getPu()).setScale(2,4);
			
			valoriLocale=valoriLocale.add(mySuma);
		}
		for(int i=arPozCom.size()-1; i>=0; i--){
			cantitatiLocale=cantitatiLocale.add(arPozCom.get(i).getCantitate());
		}
		
		// compareTo ignores scale, so 4.0 and 4.00 count as equal.
		return (valoriLocale.compareTo(valoriDB)==0 && cantitatiLocale.compareTo(cantitatiDB)==0);
	}
	
	public boolean comandaAreNumarIntern(String nr_intern){
		String nr_intern_local=myBiblio.dacSQL("gest_comanda", "nr_intern", "nr_intern=" + Biblio.sqlval(nr_intern)).trim();
		// An empty lookup result means no order with this nr_intern exists.
		return !nr_intern_local.trim().isEmpty();
	}

	
	/**
	 * The tip's management code is resolved in order: the item's own cod_gest, then its group's,
	 * then the current section's (for BAR, the configured default bar management if one is set),
	 * and finally the literal "BAR ".
	 */
	public void inserareBacsis(BigDecimal valBacsis,BigDecimal procentBacsis){
		Integer k_tva_bacsis=0;
		try{
			// If the VAT lookup does not parse as an integer, k_tva stays 0.
			k_tva_bacsis=Integer.parseInt(myBiblio.dacSQL("gest_nomencla", "Coalesce(k_tva, 0)", "COD='" + cod_bacsis+"'"));
		}catch (Exception e) {
			e.printStackTrace();
		}
		String cod_gest=myBiblio.dacSQL("gest_nomencla", "cod_gest", "cod = " + Biblio.sqlval(cod_bacsis));
		if(cod_gest.trim().isEmpty()){
			
			String cod_grupa=myBiblio.dacSQL("gest_nomencla", "cod_grupa", "cod = " + Biblio.sqlval(cod_bacsis));
			String codgestg=myBiblio.dacSQL("gest_nomencla", "cod_gest", "cod = " + Biblio.sqlval(cod_grupa));
			if(!codgestg.trim().isEmpty())
				cod_gest=codgestg;
		}
		
		
		if(cod_gest.trim().isEmpty()){
			// sectieCurenta is 1-based, so arSectii_cod_gest must hold at least sectieCurenta
			// entries.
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

		if(cod_gest.trim().isEmpty()){
			cod_gest="BAR ";
		}
		String den_gest=myBiblio.dacSQL("gest_gestiuni", "den_gest", " cod_gest = " + Biblio.sqlval(cod_gest));
		pozcom pozBacsis=new pozcom();
		pozBacsis.setCod(cod_bacsis);
		// The position number is one past the current line count, e.g. 4 lines → poz 5.
		pozBacsis.setPoz(BigDecimal.valueOf(arPozCom.size()+1));
		pozBacsis.setDenumire(myBiblio.dacSQL("gest_nomencla", "denumire", "COD='" + cod_bacsis+"'"));
		// One unit at price valBacsis, so the tip line's value equals the tip.
		pozBacsis.setCantitate(BigDecimal.ONE);
		pozBacsis.setCod_gest(cod_gest);
		pozBacsis.setPu(valBacsis);
		pozBacsis.setPu_vanzare(valBacsis);
		pozBacsis.setDen_gest(den_gest);
		pozBacsis.setStare_prod("");
        pozBacsis.setK_tva(k_tva_bacsis);	
		arPozCom.add(pozBacsis);

		// The list and total are refreshed after the tip line is added.
		afis_lista();
		calculTotal();
		
	}

	/**
	 * Routes the value chosen in the tip popup into inserareBacsis.
	 */
	private class InsertBacsis extends BacsisPopup{

		public InsertBacsis(Context ctx, BigDecimal sumaComanda) {
			super(ctx,sumaComanda);
		}

		@Override
		public void insertBacsis(BigDecimal valoareBacsis,BigDecimal procentBacsis) {
			inserareBacsis(valoareBacsis,procentBacsis);
		}
		
	}
	InsertBacsis popupBacsis;
	/**
	 * Shown when a tip line already exists. "Da" opens popupBacsis, so it must be assigned before
	 * this dialog is shown.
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
	 * When fara_skip_bon_fiscal is true there is no cancel button, so the user can only retry. The
	 * positive button restarts polling and the negative one finalises without waiting.
	 */
	private void showDaNuDialogAsteptPrint(final String nr_intern)
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Atenție!");
	    String text="Printarea bonului fiscal/notei de plată durează mai mult decât în mod normal.\nContinuați să așteptați?";
	    String denButonRenunt="Renunt";
	    String denButonContinuare="Continuare";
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
	     			ValidareComandaFinaliz loader=new ValidareComandaFinaliz(nr_intern);
	     			// On API 11 and later, executeOnExecutor with the thread pool keeps this
	     			// polling task from queueing behind other AsyncTasks. Older APIs use
	     			// execute().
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
	                     finalizareComanda(nr_intern);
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
	

	
	// Polls the print status of the bill/fiscal receipt and finalises the order when done
	private class ValidareComandaFinaliz extends AsyncTask<Void, Void, Void> 
    {
    	SelectsoftLoader sl=new SelectsoftLoader(sconsum2.this);
    	String nr_intern="";
   	    /**
   	     * Starts as ERROR so an order is never finalised unless a status was actually read.
   	     */
   	    String status_bon="ERROR";
    	public ValidareComandaFinaliz(String nr_intern){
    		this.nr_intern=nr_intern;
    	}
    	@Override
    	  protected void onPreExecute()
    	  {
    	    sl.startLoader("Așteptați","Emitere notă plată/bon fiscal...");	
    	    }
    	@Override
        protected Void doInBackground(Void... params)
        {
        	int set=1000;
        	int limitaAsteptare=10;
        	int i=1;
        	// Polls the print status up to 10 times, 1000 ms apart, so about 10 seconds at most.
        	// An empty status (done) or ERROR stops polling early. Any other status still present
        	// after the last try is handled in onPostExecute.
        	while(i<=limitaAsteptare){
        		if(platiMultiple)
        			status_bon=myBiblio.daStatusPrintareBon(nr_intern);
        		else
                    status_bon= myBiblio.dacSQL("gest_comanda", "cod_stare", "nr_intern = "+ Biblio.sqlval(nr_intern));

        		if(status_bon.trim().isEmpty() || status_bon.trim().contentEquals("ERROR"))
        			break;
        		try {
					Thread.sleep(set);
				} catch (InterruptedException e) {
					// An interrupt ends polling by propagating as an unchecked exception.
					throw new RuntimeException(e);
				}
        		i++;
        	}
			return null;        		
        }//doInBackground
        @Override
        protected void onPostExecute(Void result)
    	  {
	   		sl.endLoader();
    		
	   		// An empty status means printing has finished, so the order is finalised.
	   		if(status_bon.trim().isEmpty()){
		   		finalizareComanda(nr_intern);
	   		}else{
	   			
	   			if(status_bon.trim().contentEquals("ERROR")){
	   				// On ERROR the order is reopened by setting inchis back to 0, so the bill can
	   				// be issued again.
	   				String querry="  UPDATE gest_comanda  " +
							" SET inchis = 0  WHERE nr_intern = "+Biblio.sqlval(nr_intern);
	   				myBiblio.daHTTP_SQL(querry);
	   				
	   				String mesaj="Listarea notei de plată/bonului fiscal a eșuat!",sugestie="Verificați starea imprimantei/casei de marcat și reemiteți nota de plată!";
	    			MessageDisplayer.displayWarning(sconsum2.this, "Atentie!", mesaj, sugestie, "Ok", false, true, false);
	    			
	   			}
	   			
	   			// Only these in-progress states offer to keep waiting. Any other status leaves the
	   			// screen as it is.
	   			if(status_bon.trim().contentEquals("PROCE") || status_bon.trim().contentEquals("LISTB") || status_bon.trim().contentEquals("LISTP"))
	   			showDaNuDialogAsteptPrint(nr_intern);	   				
	   			}
    	  }
    }
	
	
	public void finalizareComanda(String nr_intern){
    	String myLockUpd=" Update gest_masa set islock=0 where numar = " + Biblio.sqlval(nr_intern) + " ;";
    String res_upd=myBiblio.daHTTP_SQL(myLockUpd);
	  	if(res_upd==null)
	   	 	mesaj("");
	  	else
	  	{
		// The lines and the partial flag are reset before returning RESULT_CANCELED to the caller.
		if(!arPozCom.isEmpty()){
			arPozCom.clear();
		}
		isPartiala=false;
        Intent ir1= new Intent();
        setResult(RESULT_CANCELED, ir1);
        finish();
	        }
        
	}

}
