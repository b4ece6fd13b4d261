/*
 * Lets the user view and edit the app's configuration text, append a block of default settings,
 * generate activation lines, and save the text to a private file named config after a password
 * check. onCreate fills the text box from Biblio.getpConfig and wires four buttons. Accept runs
 * verificari, then saveFileConfig and getFileConfig, so the shared config held by Biblio is
 * reloaded from the file just written before the screen closes. Activation goes createDialog,
 * insertSerial, then activareSerial or activareSerial_nou, and each of these only appends a
 * serial=code line to the text box; nothing reaches the file until Accept succeeds.
 */
package com.example.mobilewaitersl;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class sconfig extends Activity {
    private Button cmdAccept,cmdImplicite,cmdRenunt,cmdActivare;
	private Biblio myBiblio;
    /**
     * Request code passed to requestPermissions when READ_PHONE_STATE is asked for in
     * getPermission.
     */
    private final static int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 0;
	/**
	 * Holds the serial typed in the last accepted insertSerial dialog.
	 */
	String nrserial="";
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sconfig);

		// Above API 9 the thread policy is opened to permitAll, so disk or network work on the UI
		// thread raises no StrictMode penalties.
		if (android.os.Build.VERSION.SDK_INT > 9) 
		{
			  StrictMode.ThreadPolicy policy = 
			       new StrictMode.ThreadPolicy.Builder().permitAll().build();
			  StrictMode.setThreadPolicy(policy);
		}

		myBiblio=new Biblio(this);
		String myconf=Biblio.getpConfig();

        EditText txtConfig = (EditText) findViewById(R.id.txtConfig);
		txtConfig.setText(myconf);
		cmdAccept = (Button) findViewById(R.id.cmdAccept);
		cmdAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vw) {
				//verificam parola
				if (!verificari()) return;
				//salvam configul
				EditText txtConfig = (EditText) findViewById(R.id.txtConfig);
				String myConfig=txtConfig.getText().toString();
				
				// Saving and then reading the same file back leaves Biblio holding exactly the
				// text now on disk.
				saveFileConfig(myConfig);
				getFileConfig();
				finish();
			}
		});
		cmdImplicite=findViewById(R.id.cmdImplicite);
		cmdImplicite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vw) {
			    // getPermission returns false right after it requests the permission, so the
			    // defaults are appended only on a later tap, once the permission is granted.
			    if (getPermission()==false) return;
			    //preluam un config ssalvat
                EditText txtConfig = (EditText) findViewById(R.id.txtConfig);
                String myConfig = txtConfig.getText().toString();
                //serialul
                String mySerial=GetSerialNr();

			    //adaugam la config
			    myConfig+="\n\n-------Configurari Implicite-------------";
                // The block is appended after whatever text is already there, so two taps append
                // two copies.
                myConfig+="\nSERVER NODE=192.168.1.2:8081";
                // COD DEVICE gets the last six characters of the device id from GetSerialNr.
                myConfig+="\n\nCOD DEVICE="+mySerial;
                myConfig+="\nCOD ACTIVARE=";
                myConfig+="\nVERIFICARE COMENZI=OFF";
                myConfig+="\n\n*calea catre dosarul cu imagini grupe de produse cu denumiri de forma: gr00034.jpg";
                myConfig+="\nCALE IMAGINI=/storage/emulated/0/slimg/";
                myConfig+="\n*BUTOANE PLANURI MESE MODIFICATE=ON";
                myConfig+="\n*pentru a functiona plata cu bratara, NFC";
                myConfig+="\n*PLATA BRATARA=ON";
                myConfig+="\n\n-------TRANSFER CAMERE HOTEL--------";
                myConfig+="\n*USER SERVER HOTEL=";
                myConfig+="\n*PAROLA SERVER HOTEL=";
                myConfig+="\n*IP SERVER HOTEL=";
                myConfig+="\n*PORT SERVER HOTEL=";
                myConfig+="\n*BAZA DE DATE HOTEL=";
                myConfig+="\n*INSTANTA SERVER HOTEL=";
                myConfig+="\n*APLICATIE HOTEL=GESTSEL";
                myConfig+="\n*TRANSFER CAZARE HOTEL GESTSEL=ON";
                myConfig+="\n\n-------VERIFICARE CONEXIUNE API--------";
                myConfig+="\n-------NECESITA ULTIMA VERS. API--------";
                myConfig+="\nTESTARE CONEXIUNE API=ON";


			    txtConfig.setText(myConfig);
			}
		});
		cmdActivare=findViewById(R.id.cmdActivare);
		//. nu vedem butonul de activari decat daca in licenta avem permisa activarea
        if (!myBiblio.daconfig("ACTIVARE LICENTE").equalsIgnoreCase("ON")) {
            // Only the button's visibility depends on the setting; the click listener below is
            // attached either way.
            cmdActivare.setVisibility(View.GONE);
        }
		cmdActivare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vw) {
               createDialog();
			}});
		cmdRenunt=(Button) findViewById(R.id.cmdRenunt);
		cmdRenunt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View vw) {finish();}});
	}
	//citire config din fisier
	public void getFileConfig()
	{
		String myContent="";
		// try-with-resources closes the stream; each byte read is turned into one char, so the
		// text is built byte by byte.
		try (FileInputStream fin = openFileInput("config")) {
			int c;
			while( (c = fin.read()) != -1){
				myContent = myContent + Character.toString((char)c);
			}
		}
		catch(Exception e){
			// On any failure, for example no config file yet, whatever was read so far, possibly
			// an empty string, is still stored below.
			Log.v("Eroare citire fisier:", "" + e.getMessage());
		}

		Biblio.setpConfig(myContent);
	
	}
    //create-uim dialog
	public void createDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Index 0 calls insertSerial(0) for the older scheme, index 1 calls insertSerial(1) for
		// the newer one, and index 2 only closes the list.
		String[] myLstConfig={"Vechi","Android 9 sau mai mare","Renunt"};
		//.setting the title
		
		builder.setTitle("Alegeti configurarea dorita");
		
		builder.setItems(myLstConfig, new DialogInterface.OnClickListener() {
				   @Override
				   public void onClick(DialogInterface dialog, int which) {

					   // The 'which' argument contains the index position
				       // of the selected item
				       switch (which) {
				           case 0:
				        	   insertSerial(0);
				               break;
				           case 1:
                               insertSerial(1);
				        	break;
				           default: //Renunt
				        	break;
				       }
				   }
				});
						
		
		AlertDialog dialog = builder.create();
		//.displaying the alert dialog
		dialog.show();

	}  
    //salvam config-ul in fisier
	public void saveFileConfig(String myContent)
	{
		String myFile="config";
		FileOutputStream fos=null;

		try {
			// MODE_PRIVATE replaces the file on each save instead of appending to it.
			fos = openFileOutput(myFile, getApplicationContext().MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {

			// getBytes uses the platform default charset.
			fos.write((myContent).getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
		    fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	//verificam parola pentru salvarea configurarilor
	private boolean verificari()
	{
		EditText txtParola=(EditText) findViewById(R.id.txtParola);
		String myInputPass=txtParola.getText().toString();
		
		Toast myToast = new Toast(getApplicationContext());
		// An empty field gets its own toast and is rejected before the password comparison.
		if (myInputPass == null || myInputPass.equalsIgnoreCase(""))
    	{
			myToast = Toast.makeText(getApplicationContext(), "Introduceti parola pentru a salva configurarile!", Toast.LENGTH_SHORT);
    	    myToast.setGravity(Gravity.CENTER, 0, 0);
    	    myToast.show();
    		return false;
    	}
		// equalsIgnoreCase means any letter case of the fixed password string is accepted.
		if (!myInputPass.equalsIgnoreCase("YOUR_CONFIG_PASSWORD"))
    	{
			myToast = Toast.makeText(getApplicationContext(), "Parola pentru salvare nu este corecta!", Toast.LENGTH_SHORT);
    	    myToast.setGravity(Gravity.CENTER, 0, 0);
    	    myToast.show();
    		return false;
    	}
		
			return true;
	}
	/**
	 * Shows a confirmation dialog whose OK button does nothing beyond closing it.
	 */
	private void myAlert()
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(sconfig.this);

        // Setting Dialog Title
        alertDialog.setTitle("Config. Implicite");

        // Setting Dialog Message
        alertDialog.setMessage("Sunteti sigur ca doriti preluarea configurarilor implicite?");

        // Setting Positive "OK" Btn
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {




            } });

        alertDialog.create();
        
        // Showing Alert Message
        alertDialog.show(); 

	}

	//preluam nr serial
    private String GetSerialNr()
    {
        // Uses ANDROID_ID, falling back to Build.SERIAL only when that returns null.
        String mydeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (mydeviceId == null)
        {
            mydeviceId = Build.SERIAL;
        }

        // Keeps the last six characters: an id of 0123456789abcdef gives abcdef.
        return mydeviceId.substring(mydeviceId.length()-6);
    }
    //introducere serial
    private void insertSerial(int tip)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Cod Serial");

        // Set up the input
        final EditText input = new EditText(this);
        // Specify the type of input expected; plain text
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The serial is stored in nrserial, then tip 0 picks activareSerial and any other
                // value picks activareSerial_nou.
                nrserial = input.getText().toString();
                if (tip==0){activareSerial(nrserial);}else {activareSerial_nou(nrserial);}
            }
        });
        builder.setNegativeButton("Renunt", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();

    }
    //activare serial !!!!!!!!!!! varianta dinainte android 9
    private void activareSerial(String codSerial)
    {
        String key = "YOUR_ACTIVATION_KEY";
        String encrypted = "";
        try {
			encrypted = Encryption.encrypt(key, codSerial);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("Eroare criptare", ""+e.getMessage());
        }
        // Only the first ten characters of the encrypted text are kept as the activation code.
        encrypted=encrypted.substring(0,10);
        //preluam un config ssalvat
        EditText txtConfig = (EditText) findViewById(R.id.txtConfig);
        String myConfig = txtConfig.getText().toString();

        myConfig += "\n\n-----Activare Aplicatie-----";
        // A serial abcdef with code XXXXXXXXXX adds the line abcdef=XXXXXXXXXX between two
        // separator lines.
        myConfig += "\n\n" + codSerial + "=" + encrypted;
        myConfig += "\n\n----------------------------";

        txtConfig.setText(myConfig);
    }
    //activare serial !!!!!!!!!!! varianta dupa android 9
    private void activareSerial_nou(String codSerial)
    {
        String key = "YOUR_ACTIVATION_KEY";
        String encrypted = "";

        try {
            // Key and serial are both encoded as UTF-16LE, two bytes per char, so a six-character
            // serial becomes 12 bytes.
            String encData=encrypt(key.getBytes("UTF-16LE"), codSerial.getBytes("UTF-16LE"));
            encrypted = encData;
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("Eroare criptare", ""+e.getMessage());
        }
        // Takes the first ten Base64 characters of the ciphertext produced by encrypt.
        encrypted=encrypted.substring(0,10);
        //preluam un config ssalvat
        EditText txtConfig = (EditText) findViewById(R.id.txtConfig);
        String myConfig = txtConfig.getText().toString();

        myConfig += "\n\n-----Activare Aplicatie-----";
        myConfig += "\n\n" + codSerial + "=" + encrypted;
        myConfig += "\n\n----------------------------";

        txtConfig.setText(myConfig);


    }
    //activare serial noua
    public String encrypt(byte[] key, byte[] clear) throws Exception
    {
        MessageDigest md = MessageDigest.getInstance("md5");
        byte[] digestOfPassword = md.digest(key);
        SecretKeySpec skeySpec = new SecretKeySpec(digestOfPassword, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    private boolean getPermission() {
		// Below API 23 permissions are granted at install time, so true is returned without a
		// check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
					PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
						MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
				return false;
			} else {
				return true;
			}
		}else {return true;}

	}
}
