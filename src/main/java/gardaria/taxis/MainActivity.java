/*
 * Runs the driver screen of a taxi dispatch client. It shows service offers, chat, GPS and link
 * status, a fare counter and a confirmation countdown, and it turns taps into short text commands
 * for the server. Outbound text moves through static pairs: a handler puts a string in
 * data_to_send and raises sending, and a polling loop writes the string and clears the flag. The
 * Conn copies of these fields are separate from this class's own, and only the networking task
 * here reads the local ones. Inbound data arrives as local broadcasts from Conn, which the
 * receiver built in onCreate handles, or as raw chunks that the networking task publishes.
 */
package gardaria.taxis;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Many fields are static so that the static taximetro timer, the nested tasks and other screens
 * can reach them, and their values outlive a recreated activity instance.
 */
public class MainActivity extends Activity {

	/**
	 * Registered in onCreate for the Conn REQUEST_PROCESSED action and unregistered in onDestroy,
	 * so it only receives while this instance exists.
	 */
	BroadcastReceiver br;
	
	public Intent service;
	
	NotificationCompat.Builder bd;
	
	/**
	 * This class's own link flag, set and cleared by the networking task. send, msg_list and panic
	 * check Conn.connected instead, which is a different field.
	 */
	public static Boolean connected = false;
	
	/**
	 * Handles to the running tasks, kept only so that onDestroy can cancel them; both stay null
	 * until GPS_read or Connect starts them.
	 */
	AsyncTask<Void, String, Void> GPS_Get, networking;
	/**
	 * wl is acquired in networking.onProgressUpdate when inbound data arrives, and it is released
	 * again in onResume.
	 */
	static PowerManager.WakeLock wl, pwl;
	static KeyguardManager.KeyguardLock keyguardLock;
	
	/**
	 * sending tells the networking loop to write data_to_send once; fixed_GPS gates the position
	 * report, which needs lat and lon to be non-null.
	 */
	public static Boolean fixed_GPS = false, sending = false;
	/**
	 * send makes the networking loop emit one position report after each successful connect. panic
	 * makes it emit one "policia" report with the current coordinates.
	 */
	static Boolean send = false, panic = false, service_on = false, service_msg = false;
	public static String data_to_send = "";
	public static Double speed = null, old_speed = null, distance = null;
	/**
	 * uni and dec are the ones and tens digits drawn by tax_update, and units is the whole count,
	 * so the starting 25 matches the digits 2 and 5. confirm_min and confirm_sec hold the 12:00
	 * confirmation countdown, and tax_count counts stopped seconds.
	 */
	public static Integer distance_acc = 0, tax_count = 0, uni = 5, dec = 2, units = 25, confirm_min = 12, confirm_sec = 0;
	public static Boolean tax_start = false;
	static Boolean GPS_on = false;
	public static String cost_text = "", button_text = "Iniciar";
	String IMSI = null, SIM_ID = null, SIM_number = "";
	
	Double lat = null, lon = null;
	TextView dir1, l, tv3, tv4;
	Timer conf_time = new Timer(), not_timer;
	ImageView deci, cent, min;
	Button acc1, acc2, acc3, b9, b10,b11,b13,b14,b15,b16,b17,b18,b19;
	TextToSpeech mTts;
	
	/**
	 * panic_count counts the runs of the panic timer, from 0 to 3.
	 */
	Integer count = 0, panic_count = 0;
	/**
	 * nmea_data and dataread both receive the latest raw chunk read by networking. stringing and
	 * hhdh consume them and reset them to empty.
	 */
	String nmea_data = "", dataread = "", signal_fix = "", reply = "", service_data = "", service_min = "", service_sec = "", received_msgs = "";
	
	String speedtest = "", full_address="", client = "", phone = "", code = "";
	/**
	 * not_time counts down offer ticks from 10 in openOfferCountdown. banner_time cycles from 66
	 * down to 0 in rotateBanner.
	 */
	Integer not_time = 10, banner_time = 66;
			
	/**
	 * auto_client is true when the accepted offer carried a phone number, so the call button b10
	 * is shown and hidden together with the service views.
	 */
	Boolean user_active = false, first_fix = false, last_found = false, first_look = true, auto_client=false, band = true;
	int x = 1, contb = 0;
	
	AlertDialog ad = null;
	AlertDialog.Builder builder = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		
		dir1  = (TextView) findViewById(R.id.dir1); //Mensaje de Direccion.
		acc1 = (Button) findViewById(R.id.accept1); //Aceptar Servicio.		
		final ImageView iv6 = (ImageView) findViewById(R.id.imageView6); //Estado del GPS.
		final ImageView iv7 = (ImageView) findViewById(R.id.imageView7); //Estado de la Conexion.
	
		b14 = (Button) findViewById(R.id.button14);
		b15 = (Button) findViewById(R.id.button15);
		b16 = (Button) findViewById(R.id.button16);
		b17 = (Button) findViewById(R.id.button17);
		b18 = (Button) findViewById(R.id.button18);
	
		tv3 = (TextView) findViewById(R.id.textView3); //Nombre del Cliente.
		b9 = (Button) findViewById(R.id.button9);
		b10 = (Button) findViewById(R.id.button10); //Llamar a Cliente.
		b11 = (Button) findViewById(R.id.button11);
		b13 = (Button) findViewById(R.id.button13);
		b19 = (Button) findViewById(R.id.button19);
		tv4 = (TextView) findViewById(R.id.textView4); //Mensajes Chat!!
		// Lets the chat text scroll inside its own bounds, since new messages are stacked at the
		// top.
		tv4.setMovementMethod(ScrollingMovementMethod.getInstance());
		b19.setVisibility(View.INVISIBLE);
		
		// Timer runs its task on a background thread, so each tick posts rotateBanner to
		// mTimerHandler, which runs it on the main thread where touching views is allowed.
		mBannerTimer = new Timer();
		mBannerTask = new TimerTask() {

		public void run() {
		mTimerHandler.post(new Runnable() {

			public void run() {

				rotateBanner();

				}
			});
		}
		};
		// The first tick runs after 1 ms, and later ticks follow every 1000 ms for the life of the
		// process.
		mBannerTimer.schedule(mBannerTask, 1, 1000);

		
		// Each extra is handled in its own try block. getStringExtra returns null for an absent
		// key, so the equals call on it throws and the exception is caught. A broadcast that
		// carries only one of the keys therefore still reaches every later block.
		br = new BroadcastReceiver() {
	         @Override
	         public void onReceive(Context context, Intent intent) {
	        	
	        	//Obtener el Status de la Conexion.
	        	 String status = intent.getStringExtra("status");
	        	 
	        	 try{ 
	        		 if(!status.equals("") || !status.equals(null)){
	        			 if(status.equals("disconnected")){
	        				 iv7.setImageResource(R.drawable.x_red_thin_shadow);
	        			 } else if(status.equals("connected")){
	        				 iv7.setImageResource(R.drawable.tick_48);
	        			 }
	        		 }
	        	 } catch(Exception e){
	        		 e.printStackTrace();
	        	 }
	           	 
	        	//Obtener el Status del GPS.
	        	 String gps_status = intent.getStringExtra("gps_status");
	        	 
	        	 try{ 
	        		 if(!gps_status.equals("") || !gps_status.equals(null)){
	        			 if(gps_status.equals("GPS")){
	        				 iv6.setImageResource(R.drawable.tick_48);
	        			 } else if(gps_status.equals("NET")) {
	        				 iv6.setImageResource(R.drawable.tick_48);
	        			 } else if(gps_status.equals("NO_FIX")){
	        				 iv6.setImageResource(R.drawable.x_red_thin_shadow);
	        			 }
	        		 }
	        	 } catch(Exception e){
	        		 e.printStackTrace();
	        	 }
	        	 
	        	 
	        	//Obtener una nueva direccion.
	        	 String add = intent.getStringExtra("add");	 
	        	 
	        	 try{ 
	        		 if(!add.equals("") || !add.equals(null)){
	        			 // A new address is only shown while no service and no message offer is
	        			 // active; otherwise the broadcast is ignored and the current service
	        			 // screen stays as it is.
	        			 if(service_msg == false && service_on == false){
		        			 TextView chat = (TextView) findViewById(R.id.textView4);
			        		 chat.setVisibility(View.INVISIBLE);
			        		 
			        		 b13.setVisibility(View.VISIBLE);
			 				 b13.setText(".");
			 				 b13.setEnabled(false);
			 				 b19.setEnabled(false);
	        			 
				        	 // The full text is kept in service_data so that tryout and regreso
				        	 // can pass it to New_Service and Confirm.
				        	 service_data = add;
				        	 String[] address = add.split("\\r?\\n");
		        			 full_address = address[0].substring(5);
		        			 client = address[1];
		        			 code = address[2];
		        			 if(address.length==6){
		        				 phone = address[5];
		        			 } else {
		        				 phone = "";
		        			 }
		        			 
		        			 dir1.setVisibility(View.VISIBLE);
			        		 acc1.setVisibility(View.VISIBLE);
			        		
			        		 dir1.setText(full_address);
	        			 }
	        		 }
	        	 } catch(Exception e){
	        		 e.printStackTrace();
	        	 }
	        	 
	        	//Obtener el tiempo de Respuesta para un nuevo servicio.
	        	 String time = intent.getStringExtra("time");
	        	 
	        	 try{ 
	        		 // A time of "0" ends the offer window, so the offer is hidden and the chat
	        		 // buttons are re-enabled. Any other value is shown on the accept button; for
	        		 // example "7" gives "Aceptar (7)".
	        		 if(time.equals("0")){
	        			 dir1.setVisibility(View.INVISIBLE);
		        		 acc1.setVisibility(View.INVISIBLE);
		        		 
		        		 Button b13 = (Button) findViewById(R.id.button13);
		        		 b13.setEnabled(true);
		        		 
		        		 Button b19 = (Button) findViewById(R.id.button19);
		        		 b19.setEnabled(true);
	        		 } else {
	        			 acc1.setText("Aceptar ("+time+")");
	        			 b13.setVisibility(View.VISIBLE);
	        			 b13.setText(".");
	        			 b19.setText(".");
	        			 b19.setVisibility(View.INVISIBLE);
	        		 }
	        	 } catch(Exception e){
	        		 e.printStackTrace();
	        	 }
	        	 
	        	//Tiempo limite para aceptar servicios.
	        	 String not_time = intent.getStringExtra("not_time");
	        	 
	        	 try{ 
	        		 // A not_time of "0" closes a message offer, hiding the three ETA buttons b14
	        		 // to b16 and the address.
	        		 if(not_time.equals("0")){
	        			 b14.setVisibility(View.INVISIBLE);
	        			 b15.setVisibility(View.INVISIBLE);
	        			 b16.setVisibility(View.INVISIBLE);
		        		 dir1.setVisibility(View.INVISIBLE);	  
		        		 
		        		 Button b13 = (Button) findViewById(R.id.button13);
		        		 b13.setEnabled(true);
		        		 
		        		 Button b19 = (Button) findViewById(R.id.button19);
		        		 b19.setEnabled(true);
	        		 }
	        	 } catch(Exception e){
	        		 e.printStackTrace();
	        	 }
	        	 
	        	//Leer mensaje enviado.
	        	 String msg = intent.getStringExtra("msg");
	        	 
	        	 try{ 
	        		 if(!msg.equals("") || !msg.equals(null)){
	        			 // Splitting on single spaces makes the first word act as a tag; "Ningun"
	        			 // marks a message offer, and any other first word is treated as chat.
	        			 String[] msg_split = msg.split("\\ ");
	        			 
	        			 Button b9 = (Button) findViewById(R.id.button9);
		        		 Button b10 = (Button) findViewById(R.id.button10);
		        		 Button b11 = (Button) findViewById(R.id.button11);
		        		 Button b13 = (Button) findViewById(R.id.button13);
		        		 TextView tv3 = (TextView) findViewById(R.id.textView3);
		        		 // While a service or a message offer is shown, its views are hidden so
		        		 // that the chat panel opened below has the space. messg does the same
		        		 // when toggling by hand.
		        		 if(service_on){
		        			 dir1.setVisibility(View.INVISIBLE);
			        		 tv3.setVisibility(View.INVISIBLE);
			        		 b9.setVisibility(View.INVISIBLE);
			        		 b11.setVisibility(View.INVISIBLE);
		        		 }
		        		 if(auto_client){
		        			 b10.setVisibility(View.INVISIBLE);
		        		 }
		        		 if(service_msg){
		        			 dir1.setVisibility(View.INVISIBLE);
		        			 b17.setVisibility(View.INVISIBLE);
		        			 b18.setVisibility(View.INVISIBLE);
		        		 }
		        		 if(msg_split[0].equals("Ningun")){
		        			 if(service_on == false && service_msg == false){
					        	 TextView chat = (TextView) findViewById(R.id.textView4);
				        		 chat.setVisibility(View.INVISIBLE);
				        		 b13.setText(".");
				        		 
				        		 b19.setText(".");
				        		 b13.setEnabled(false);
				        		 b13.setVisibility(View.VISIBLE);
				        		 b19.setVisibility(View.INVISIBLE);
				        		 b19.setEnabled(false);
				        		 // The address is the text between the first and second asterisk,
				        		 // or up to the end if there is no second one. A message without
				        		 // any asterisk throws here, and the catch below skips the offer.
				        		 String direccion = msg.split("\\*")[1];
				        		 dir1.setVisibility(View.VISIBLE);
				        		 dir1.setText(direccion);
				        		 b14.setVisibility(View.VISIBLE);
				        		 b15.setVisibility(View.VISIBLE);
				        		 b16.setVisibility(View.VISIBLE);
		        			 }		        				        		
		        		 } else {
		        			 TextView chat = (TextView) findViewById(R.id.textView4);
		        			 // The chat panel only opens by itself when no address is on screen,
		        			 // so an incoming chat line never covers an open offer.
		        			 if(dir1.getVisibility()==View.INVISIBLE){
		        				 b19.setText("..");
		        				 
		        				 b13.setText("..");
		        				 chat.setVisibility(View.VISIBLE);
		        				 b19.setVisibility(View.VISIBLE);
		        			 }
		        							        			 
	        				 // Messages are joined with a leading semicolon, so "" followed by "A"
	        				 // gives ";A". The whole string goes to Inbox from inbox.
	        				 received_msgs = received_msgs + ";" + msg;
	        				 // The placeholder text is replaced by the first message. Later
	        				 // messages are prepended with a blank line, so the newest appears at
	        				 // the top.
	        				 if(chat.getText().toString().equals("No hay Mensajes Nuevos")){
	        					 chat.setText(msg);
	        				 } else {
	        					 chat.setText(msg+"\n\n"+chat.getText().toString());
	        				 }	
		        		 }
	        		 }
	        	 } catch(Exception e){
	        		 e.printStackTrace();
	        	 }
	         }
	     };
		
		
		// These three flags keep the screen lit and let the window appear over the lock screen, so
		// an offer is visible without unlocking.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

			 // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
			 // ON_AFTER_RELEASE keeps it lit briefly after release.
			 wl = pm.newWakeLock(
			        PowerManager.FULL_WAKE_LOCK | 
			        PowerManager.ACQUIRE_CAUSES_WAKEUP | 
			        PowerManager.ON_AFTER_RELEASE, "full");
			 // Without reference counting, the single release in onResume frees the lock however
			 // many times networking acquired it.
			 wl.setReferenceCounted(false);
			 keyguardLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("TAG");

			pwl = pm.newWakeLock(
			PowerManager.PARTIAL_WAKE_LOCK, "partial");
			 
		// The action string must match the one Conn broadcasts; otherwise no status, offer or
		// message updates reach this screen.
		LocalBroadcastManager.getInstance(this).registerReceiver(br, new IntentFilter("gardaria.taxis.Conn.REQUEST_PROCESSED"));
			
		//Inhibe la apertura con el teclado visible.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
	    deci = (ImageView) findViewById(R.id.imageView2);
		min = (ImageView) findViewById(R.id.imageView3);
		cent = (ImageView) findViewById(R.id.imageView5);
		
	    this.builder = new AlertDialog.Builder(this);
	    // These TelephonyManager reads can return null, and IMSI is sent as part of every position
	    // report.
	    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	    IMSI = tm.getSubscriberId();
	    SIM_ID = tm.getSimSerialNumber();
	    SIM_number = tm.getLine1Number();
	    
	    TextView tv11 = (TextView) findViewById(R.id.textView11);
	    tv11.setText("");	    
	    
	    user_active = true;
	    // Restoring reads back exactly the keys written in onSaveInstanceState, so a new key must
	    // be added in both places. The status icons come from the Conn flags rather than from the
	    // bundle.
	    if (savedInstanceState != null) {
	    	
	    	 dir1.setText(savedInstanceState.getString("dir1"));
	    	 dir1.setVisibility(savedInstanceState.getInt("dir1vis"));
		    	tv3.setText(savedInstanceState.getString("tv3"));
		    	tv3.setVisibility(savedInstanceState.getInt("tv3vis"));
		    	b9.setVisibility(savedInstanceState.getInt("b9vis"));
		    	b11.setVisibility(savedInstanceState.getInt("b11vis"));
		    	b10.setVisibility(savedInstanceState.getInt("b10vis"));
		    	tv4.setText(savedInstanceState.getString("tv4"));
		    	tv4.setVisibility(savedInstanceState.getInt("tv4vis"));
		    	b15.setVisibility(savedInstanceState.getInt("b15vis"));
		    	b17.setVisibility(savedInstanceState.getInt("b17vis"));
		    	acc1.setVisibility(savedInstanceState.getInt("acc1vis"));
		    	acc1.setText(savedInstanceState.getString("acc1"));
		    	b14.setVisibility(savedInstanceState.getInt("b14vis"));
		    	b16.setVisibility(savedInstanceState.getInt("b16vis"));
		    	b18.setVisibility(savedInstanceState.getInt("b18vis"));      
		    	b13.setEnabled(savedInstanceState.getBoolean("b13en"));
		    	b13.setText(savedInstanceState.getString("b13"));
		    	
		    	if(Conn.fixed_GPS==false){
		 			iv6.setImageResource(R.drawable.x_red_thin_shadow);
		 		} else {
		 			iv6.setImageResource(R.drawable.tick_48);
		 		}
		    	
		    	if(Conn.connected==false){
		 			iv7.setImageResource(R.drawable.x_red_thin_shadow);
		 		} else {
		 			iv7.setImageResource(R.drawable.tick_48);
		 		}
		    	
		    	// On this path the intent is only rebuilt so that exit can stop the service;
		    	// startService is not called again.
		    	service = new Intent(this, Conn.class);
	    } else {
	    	// On a fresh start each dialog is non-cancelable, and its only button opens the system
	    	// location settings.
	    	LocationManager LM  = (LocationManager) getSystemService(LOCATION_SERVICE);
	    	
	    	// GPS_on records that the device has GPS hardware, so GPS_Get requests GPS updates
	    	// only when they can be delivered.
	    	if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
	    	    GPS_on = true;
	    	    
	    	    if(!LM.isProviderEnabled(LocationManager.GPS_PROVIDER) && !LM.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){ //Ningun metodo de localizacion habilitado en el telefono.
		    		 
		    		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		    		dialog.setCancelable(false);
		    		dialog.setTitle("DIITAX 2016");
		    		dialog.setMessage("No cuenta con ningun metodo de Localizacion habilitado. Por favor, active Satelites GPS y Localizacion de Google.");
		            dialog.setNeutralButton("Habilitar", new OnClickListener() {
		                      public void onClick(DialogInterface arg0, int arg1) {
		                    	  startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		                      }
		            });
		          
		            dialog.show();
	    	    } else if(!LM.isProviderEnabled(LocationManager.GPS_PROVIDER)){
	    	    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		            dialog.setCancelable(false);
		    		dialog.setTitle("GARDARIA 2016");
		    		dialog.setMessage("Para mayor precision, es necesario habilitar Satelites GPS.");
		            dialog.setNeutralButton("Habilitar", new OnClickListener() {
		                      public void onClick(DialogInterface dialog, int which) {
		                    	  startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		                      }
		            });
		          
		            dialog.show();
	    	    } else if(!LM.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
	    	    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		            dialog.setCancelable(false);
		    		dialog.setTitle("GARDARIA 2016");
		    		dialog.setMessage("Para mayor rapidez, es necesario habilitar Localizacion de Google.");
		            dialog.setNeutralButton("Habilitar", new OnClickListener() {
		                      public void onClick(DialogInterface dialog, int which) {
		                    	  startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		                      }
		            });
		          
		            dialog.show();
	    	    }
	    	} else {
	    		if(!LM.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
	    	    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	    	    	dialog.setCancelable(false);
		    		dialog.setTitle("GARDARIA 2016");
		    		dialog.setMessage("Por favor, habilite la Localizacion de Google para poder conocer su ubicacion.");
		            dialog.setNeutralButton("Habilitar", new OnClickListener() {
		                      public void onClick(DialogInterface dialog, int which) {
		                    	  startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		                      }
		            });
		          
		            dialog.show();
	    	    }
	    	}
	    	
	    	service = new Intent(this, Conn.class);
	    	startService(service);
	    	// The result of the TTS data check arrives in onActivityResult with request code 100,
	    	// where the speech engine is created.
	    	startActivityForResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), 100);
	    }
	}
	
	@Override
	  protected void onStart() {
	    super.onStart();
	    
	  }
	
	//onPause Callback
	@Override
	protected void onPause() {
	    super.onPause();
	}
	
	//onResume Callback
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    // The user is back on the screen, so the locks taken to wake the device for incoming data
	    // are released and the keyguard is restored.
	    if (wl.isHeld()) {
	        wl.release();
	    }
	    
	    if (pwl.isHeld()) {
	        pwl.release();
	    }
	    
	    keyguardLock.reenableKeyguard();
	}
	
	@Override
	  protected void onStop() {
	    super.onStop();
	  }
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    
	    // Unregistering here matches the registration in onCreate, so broadcasts never reach views
	    // of a destroyed instance.
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
	    
	    if (GPS_Get != null) {
	    	// cancel(true) makes isCancelled true; GPS_Get then leaves its loop and removes its
	    	// location updates, and networking breaks out of its polling loop.
	    	GPS_Get.cancel(true);
	    }
	    if (networking != null) {
	    	networking.cancel(true);
	    }
	    
	    // mTts only exists after a passing TTS check, and the empty catch absorbs the case where
	    // it was never created.
	    try{
	    	mTts.shutdown();
	    } catch(Exception e){
	    	
	    }
       
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.test_menu, menu);
		return true;
	}
	
	@Override
	public void onBackPressed() {
	    // Back sends the task to the background instead of finishing, so the service, the tasks
	    // and the timers keep running.
	    moveTaskToBack(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Every menu item opens the same dialog, which shows the SIM serial number and the IMSI
		// read in onCreate.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Informacion de Sim GARDARIA");
		dialog.setMessage("Id No. "+SIM_ID+"\nIMSI: "+IMSI+"\n"+"\n"+"Desarrollado Por:=> Carlos Ruiz"+"\nTel:=> 5550100"+"\nMail:=> soporte@mail.example");
        dialog.setNeutralButton("Ok", new OnClickListener() {
                  public void onClick(DialogInterface arg0, int arg1) {	
				   		arg0.dismiss();
                  }
        });
      
        dialog.show();		
        return true;
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	    
	    // Only these views survive recreation, and the keys must stay in step with the restore
	    // block in onCreate.
	    savedInstanceState.putString("dir1", dir1.getText().toString());
    	savedInstanceState.putInt("dir1vis", dir1.getVisibility());
    	savedInstanceState.putString("tv3", tv3.getText().toString());
    	savedInstanceState.putInt("tv3vis", tv3.getVisibility());
    	savedInstanceState.putInt("b9vis", b9.getVisibility());
    	savedInstanceState.putInt("b11vis", b11.getVisibility());
    	savedInstanceState.putInt("b10vis", b10.getVisibility());
    	savedInstanceState.putString("tv4", tv4.getText().toString());
    	savedInstanceState.putInt("tv4vis", tv4.getVisibility());
    	savedInstanceState.putInt("b15vis", b15.getVisibility());
    	savedInstanceState.putInt("b17vis", b17.getVisibility());
    	savedInstanceState.putInt("acc1vis", acc1.getVisibility());
    	savedInstanceState.putString("acc1", acc1.getText().toString());
    	savedInstanceState.putInt("b14vis", b14.getVisibility());
    	savedInstanceState.putInt("b16vis", b16.getVisibility());
    	savedInstanceState.putInt("b18vis", b18.getVisibility());      
    	savedInstanceState.putBoolean("b13en", b13.isEnabled());
    	savedInstanceState.putString("b13", b13.getText().toString());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfiguration) {
	    super.onConfigurationChanged(newConfiguration);
	    // The layout is inflated again, and the two status icons are set from the Conn flags
	    // because the new views start with their defaults.
	    setContentView(R.layout.activity_main);
	    
		final ImageView iv6 = (ImageView) findViewById(R.id.imageView6);
		
		if(Conn.fixed_GPS==false){
 			iv6.setImageResource(R.drawable.x_red_thin_shadow);
 		} else {
 			iv6.setImageResource(R.drawable.tick_48);
 		}
    	
    	final ImageView iv7 = (ImageView) findViewById(R.id.imageView7);
    	
    	if(Conn.connected==false){
 			iv7.setImageResource(R.drawable.x_red_thin_shadow);
 		} else {
 			iv7.setImageResource(R.drawable.tick_48);
 		}
	}
	
	public void exit(View v){
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("GARDARIA 2016");
		dialog.setMessage("Desea salir de la aplicacion?");
		dialog.setPositiveButton("Si", new OnClickListener() {
			public void onClick (DialogInterface arg0, int arg1) {
				// The service is stopped first, and then System.exit ends the whole process,
				// including the running tasks and timers.
				stopService(service);
				System.exit(0);
			}
		});
		
		dialog.setNegativeButton("No", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Called once per tick. Starting from 10, the first ten calls count down to 0, and the
	 * eleventh call resets the value to 10 and hides the offer.
	 */
	public void openOfferCountdown() {
		if (not_time != 0){
			not_time = not_time - 1;
		}else{
			not_time =10;
			b14.setVisibility(View.INVISIBLE);
			b15.setVisibility(View.INVISIBLE);
			b16.setVisibility(View.INVISIBLE);
			dir1.setVisibility(View.INVISIBLE);
			not_timer.cancel();
		}
	}
	
	public void Connect(View v){
		// Clearing the flag first makes the new networking task enter its connect loop instead of
		// its polling loop.
		connected = false;
		// The thread pool lets this long-running task run alongside others; on the default serial
		// executor it would block every AsyncTask queued after it.
		networking = new networking().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void send(View v){
		// Checks the Conn flags, which are separate from the connected and fixed_GPS fields that
		// QAP and its siblings check.
		if(Conn.connected && Conn.fixed_GPS==true){
			final EditText input = new EditText(this);
			// TYPE_TEXT_FLAG_CAP_CHARACTERS makes the keyboard offer capital letters, matching the
			// upper-case codes in msg_list.
			input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			
			AlertDialog.Builder dg = new AlertDialog.Builder(this);
	        dg.setTitle("Redactar Mensaje");
    		dg.setView(input);
    		dg.setNeutralButton("Enviar", new DialogInterface.OnClickListener() {
    		                  public void onClick(DialogInterface dialog, int which) {
    		  					Conn.data_to_send = "msg "+input.getText().toString();
    		  					Conn.sending = true;
    						
    		  					CharSequence alert = "Mensaje Enviado.";
    		  		        	int duration = Toast.LENGTH_LONG;
    		  		        	
    		  		        	Toast toast = Toast.makeText(MainActivity.this, alert, duration);
    		  		        	toast.show();
    		  		        	dialog.dismiss();

    		                  }
    		});
    		dg.show();
		}
	}
	
	public void QAP(View v){
		// Uses this class's own fields, so the command is written by the networking task here.
		// That task later shows "Mensaje Enviado" in textView11 in place of the "Enviando
		// Mensaje..." text set below.
		if(connected && fixed_GPS){
			data_to_send = "msg QAP"; sending = true;
			TextView view = (TextView) findViewById(R.id.textView11);
			view.setText("Enviando Mensaje...");
		}
	}
	
	public void QLF(View v){
		if(connected && fixed_GPS){
			data_to_send = "msg QLF"; sending = true;
			TextView view = (TextView) findViewById(R.id.textView11);
			view.setText("Enviando Mensaje...");
		}
	}
	
	public void QRX(View v){
		if(connected && fixed_GPS){
			data_to_send = "msg QRX"; sending = true;
			TextView view = (TextView) findViewById(R.id.textView11);
			view.setText("Enviando Mensaje...");
		}
	}
	
	public void QSL(View v){
		if(connected && fixed_GPS){
			data_to_send = "msg QSL"; sending = true;
			TextView view = (TextView) findViewById(R.id.textView11);
			view.setText("Enviando Mensaje...");
		}
	}
	
	public void QRA(View v){
		if(connected && fixed_GPS){
			data_to_send = "msg QRA"; sending = true;
			TextView view = (TextView) findViewById(R.id.textView11);
			view.setText("Enviando Mensaje...");
		}
	}
	
	public void delete(View v){
		EditText text = (EditText) findViewById(R.id.editText1);
		text.setText("");
	}
	
	public void msging(View v){
		Intent in = new Intent(this, Messaging.class);
		// Request code 2 routes Messaging's reply into the requestCode 2 branch of
		// onActivityResult.
		startActivityForResult(in, 2);
	}
	
	public void tryout(View v){
		Intent in = new Intent(this, New_Service.class);
		// Request code 0 routes the New_Service reply into onActivityResult, where an acceptance
		// starts the confirmation countdown.
		in.putExtra("service data", service_data);
		startActivityForResult(in, 0);
	}
	
	public void inbox(View v){
		Intent in = new Intent(this, Inbox.class);
		in.putExtra("msg data", received_msgs);
		startActivity(in);
	}
	
	public void Confirmar(View v){
		// Uses this class's fields, unlike confirm and msg_confirm, which queue the same text on
		// Conn.
		data_to_send = "Servicio confirmado.";
		sending = true;
	}
	
	public void regreso(View v){
		Intent in = new Intent(this, Confirm.class);
		in.putExtra("service data", service_data);
		// The saved minutes and seconds come from the last Confirm result, so Confirm reopens with
		// the remaining time, for example "11:42".
		in.putExtra("time", service_min + ":" + service_sec);
		startActivityForResult(in,1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results without an intent, such as a screen closed with back, are ignored entirely.
		if (data != null) {
			if(requestCode == 0){
				Conn.data_to_send = data.getExtras().getString("reply");
				Conn.sending = true;
				// An acceptance opens Confirm and starts the countdown, with the first tick after
				// 1 s and then one tick per second.
				if(Conn.data_to_send.equals("Servicio aceptado.")){
					Intent in = new Intent(this, Confirm.class);
					in.putExtra("service data", service_data);
					startActivityForResult(in,1);

					// A new Timer is created because a cancelled Timer cannot schedule tasks
					// again.
					conf_time = new Timer();
		        	conf_time.schedule(new ConfirmTimerTask(), 1000, 1000);
				}			
			} else if(requestCode == 1){
				Conn.data_to_send = data.getExtras().getString("reply");
				
				// A non-empty reply means the service was settled in Confirm, so the reply is
				// sent, the countdown stops and it resets to 12:00.
				if(!Conn.data_to_send.equals("")){
					Button b1 = (Button) findViewById(R.id.button1);
					b1.setVisibility(View.INVISIBLE);
					conf_time.cancel();
					confirm_sec = 0;
					confirm_min = 12;
					Conn.sending = true;
				}
				// A returned time such as "11:42" is split into "11" and "42", and button1 is
				// shown so that regreso can reopen Confirm with it.
				if(!data.getExtras().getString("time").equals("")){
					String[] data_split = data.getExtras().getString("time").split("\\:");
					Button b1 = (Button) findViewById(R.id.button1);
					b1.setVisibility(View.VISIBLE);
					service_min = data_split[0];
					service_sec = data_split[1];
				}
			} else if(requestCode == 2){
				Conn.data_to_send = data.getExtras().getString("reply");
				Conn.sending = true;
			} else if(requestCode == 100){
				// When the speech data check passes, the engine is created and greets the driver
				// once it is ready; otherwise the system installer is opened.
				if(resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
		        	mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
		        		@Override
		        		public void onInit(int status) {
		        			// Locale is built from three-letter language and country codes.
		        			Locale loc = new Locale ("spa", "ESP");
		        			mTts.setLanguage (loc);
		        			mTts.speak("Bienvenido a Gardaria", TextToSpeech.QUEUE_FLUSH, null);		         
		        		}
		        	});
		        } else {
		        	Intent installIntent = new Intent();
		        	installIntent.setAction(
		        			TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		        	startActivity(installIntent);		
		        }
		    }
		}
	}

	/**
	 * Counts the 12:00 window down one second per tick. 12:00 becomes 11:59, and 1:00 becomes
	 * 0:59.
	 */
	public void confirmCountdown() {
        
        Button b1 = (Button) findViewById(R.id.button1);
        
        // The zero-seconds test comes first, so a minute is borrowed before the timeout test is
        // reached.
        if (confirm_sec == 0){
        	confirm_min --;
        	confirm_sec = 59;
        	Confirm.time_update();
        } else if (confirm_min == 0 && confirm_sec == 1){
        	Conn.data_to_send = "Servicio no confirmado.";
			Conn.sending = true;
        	conf_time.cancel();
        	b1.setVisibility(View.INVISIBLE);
        	confirm_sec = 0;
        	confirm_min = 12;
        } else {
        	confirm_sec = confirm_sec - 1;
    		Confirm.time_update();
        }
                  
    }
	
	/**
	 * Timer callbacks run on a background thread, so the countdown is moved to the UI thread
	 * because it changes a button's visibility.
	 */
	private class ConfirmTimerTask extends TimerTask {
   	 @Override
        public void run() {
   		 
     	   MainActivity.this.runOnUiThread(new Runnable() {
     		   public void run() {       
     			   confirmCountdown();
        }
    	   });
   	 }
	}
	
	public void conftest(View v){
		Intent in = new Intent(this, Confirm.class);
		startActivity(in);	
	}
   
	public void hhdh(View v){
		// Shows the latest raw chunk read by networking, then clears it so the next tap shows only
		// newer data.
		TextView tv4 = (TextView) findViewById(R.id.textView4);
		tv4.setText(dataread);
		dataread = "";	
	}
	
	public void dc(View v){
		// Clearing the flag ends the networking polling loop, which then closes the socket and its
		// streams.
		connected = false;
	}

	public void nonsense(View v){
		
	}
	
	public void GPS_read(View v){
		// Both tasks go on the thread pool because each one holds its thread until it is
		// cancelled.
		networking = new networking().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		GPS_Get = new GPS_Get().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
	
	/**
	 * Keeps location updates registered for as long as the task runs, and records fixes in lat,
	 * lon and fixed_GPS.
	 */
	public class GPS_Get extends AsyncTask<Void, String, Void> {

		/**
		 * Initialised when the task is constructed, on the thread that calls GPS_read.
		 */
		ImageView iv6 = (ImageView) findViewById(R.id.imageView6);
		LocationListener LL;
		LocationManager LM;

		@Override
		protected void onPreExecute() {

	        // onPreExecute runs on the UI thread, whose looper then delivers the listener
	        // callbacks, so onLocationChanged may touch iv6 directly.
	        LM = (LocationManager)
	        getSystemService(Context.LOCATION_SERVICE);

	        LL = new myLocationListener();
	        
	        // A minimum time and distance of 0 ask for every update the provider produces.
	        LM.requestLocationUpdates( 
	        LocationManager.NETWORK_PROVIDER, 0, 0, LL);
	        
	        if(GPS_on == true){
	        	LM.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 0, 0, LL);
	        }
		}

		@Override
		protected Void doInBackground(Void... params) {

			// The task occupies its pool thread until it is cancelled; only then are the updates
			// removed, so the listener lives as long as the task.
			while (!isCancelled()) {
				
			}
			LM.removeUpdates(LL);
			return null;
		}

		@Override
		protected void onProgressUpdate(String... fix) {

			// Maps the published strings "gps" and "no_gps" to the tick and cross icons.
			if(fix[0].equals("gps")){
				iv6.setImageResource(R.drawable.tick_48);				
			} else if(fix[0].equals("no_gps")){
				iv6.setImageResource(R.drawable.x_red_thin_shadow);
			}		
		}

		public class myLocationListener implements LocationListener {

			@Override
			public void onLocationChanged(Location location) {
				
				String provider = location.getProvider();
				boolean accuracy = location.hasAccuracy();
				
				// A fix is only accepted when the location reports an accuracy. Either provider
				// then updates lat and lon, while a location without accuracy clears fixed_GPS and
				// leaves the last coordinates in place.
				if(provider.equals(LocationManager.NETWORK_PROVIDER) && accuracy == true){
					fixed_GPS = true;
					lat = location.getLatitude();
			        lon = location.getLongitude();
					iv6.setImageResource(R.drawable.tick_48);
				} else if(provider.equals(LocationManager.GPS_PROVIDER) && accuracy == true){
					fixed_GPS = true;
					lat = location.getLatitude();
			        lon = location.getLongitude();
			        iv6.setImageResource(R.drawable.tick_48);					
				} else if (accuracy == false){
					fixed_GPS = false;
					iv6.setImageResource(R.drawable.x_red_thin_shadow);
				}
			}

			@Override
			public void onProviderDisabled(String provider) {
				
			}

			@Override
			public void onProviderEnabled(String provider) {
				
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
				
			}
			
		}	
	}
	
	public void stringing(View v) {
		TextView t2 = (TextView) findViewById(R.id.textView1);
		// The pattern rounds to at most six decimals, and parsing the formatted string back stores
		// the rounded value.
		DecimalFormat df =  new DecimalFormat("#.######");

		// Splitting on '$' gives one NMEA sentence per element. Only GPRMC sentences whose status
		// field is "A" are used.
		String[] sentences = nmea_data.split("\\$");
		for(int i=0; i<sentences.length; i++){
			String[] fields = sentences[i].split("\\,");
			if(fields[0].equals("GPRMC") && fields[2].equals("A")){
				try {
					// NMEA gives ddmm.mmmm. For "4807.038" the value becomes 48.07038, which
					// splits into "48" and "07038". The minutes are 7038 / (6·10^4) = 0.1173, so
					// lat = 48.1173, the same as 48 + 7.038/60.
					lat = Double.parseDouble(fields[3])/100;
					String[] lat_parts = String.valueOf(lat).split("\\.");
					double lat_min = (Double.parseDouble(lat_parts[1])) / (6*Math.pow(10,(lat_parts[1].length()-1)));
					lat = Double.parseDouble(lat_parts[0])+lat_min;
					lat = Double.parseDouble(df.format(lat));
					// The hemisphere fields give the sign: "S" makes the latitude negative, and
					// "W" below makes the longitude negative.
					if(fields[4].equals("S")){
						lat = -lat;
					}
					lon = Double.parseDouble(fields[5])/100;
					String[] lon_parts = String.valueOf(lon).split("\\.");
					double lon_min = (Double.parseDouble(lon_parts[1])) / (6*Math.pow(10,(lon_parts[1].length()-1)));
					lon = Double.parseDouble(lon_parts[0])+lon_min;
					lon = Double.parseDouble(df.format(lon));
					if(fields[6].equals("W")){
						lon = -lon;
					}
					t2.setText(lat+" "+lon);
				} catch(NumberFormatException e) {
					t2.setText(fields[3]+" "+fields[5]);
					e.printStackTrace();
				}      		          
			}
		}
		nmea_data = "";
	}

	public void panic(View v){
		// Fires at once and then every 30 s. panic_count goes 0, 1, 2, so Conn.panic is raised at
		// 0, 30 and 60 s; the run at 90 s clears it, resets the count and stops the timer.
		if(Conn.connected && Conn.fixed_GPS==true){
			final Timer panic_timer = new Timer();
			
			panic_timer.schedule(new TimerTask() {
			   @Override
			   public void run() {
				   if(panic_count <=2){
					   Conn.panic = true;
					   panic_count ++;
				   } else {
					   Conn.panic = false;
					   panic_count = 0;
					   panic_timer.cancel();
				   }	  
			   }
			},0, 30000); 
		}
	}

	public void tx(View v){
		Intent in = new Intent(this, Taximeter.class);
		startActivity(in);
	}
	
	/**
	 * Static so it can run without an instance. It ticks once per second, reads the static speed
	 * each time and advances units, uni and dec. On each step it posts Taximeter.update to
	 * Taximeter.hdlr.
	 */
	public static void taximetro(View v){
		
	    final Timer meter_timer = new Timer();
	    
	    //Prepare Taximeter Data.
	    dec = 2;
	    uni = 5;
	    units = 25;


	    meter_timer.schedule(new TimerTask() {
		   @Override
		   public void run() {
		
			   // 3.6 is the factor that converts metres per second to kilometres per hour.
			   speed*=3.6;
			   
			   // While stopped, every 30 stopped ticks add one step. Moving ticks do not reset
			   // tax_count, so the 30 are counted across separate stops.
			   if(String.valueOf(speed).equals("0.0")){
			   
				 
				   tax_count++;			 
				   
				   if(tax_count==30){
					 
					   tax_count = 0;
					   
					   units ++;
					   uni ++;
					   
					   Taximeter.hdlr.post(Taximeter.update);
				   }
			   } else {
			   
				   if(old_speed==null){
					   old_speed = 0.0;
				   }
				   // Each tick adds the mean of this speed and the last one, and the int cast
				   // truncates the sum. For example, speeds 40 and 50 add 45; an accumulator of 80
				   // reaches 125, takes one step and keeps 32.
				   distance = (speed+old_speed)/2;
				   distance_acc = (int) (distance_acc + distance);
				   
				   if(distance_acc >= 93){
					   
					   distance_acc-=93;
					   
					   if(distance_acc<0){
						   distance_acc = 0;
					   }
					   
					   units ++;
					   uni ++;
					   
					   Taximeter.hdlr.post(Taximeter.update);
			
				   }
				   
			   }
			   
			   old_speed = speed;
	
			   // The flag is checked after the tick's work, so one more tick is counted after
			   // tax_start is cleared.
			   if(tax_start == false){
				   //stop thread (timer)
				   meter_timer.cancel();
			   } 
		   }
		},0, 1000); 	
	}

	public void tax_update () {
	
		// Cases 1 to 9 draw the ones digit. Case 9 sets uni to -1, so the next increment wraps it
		// to 0, and case 0 carries into dec. For example, at 29 the 9 is drawn; at 30 the 0 is
		// drawn and dec goes from 2 to 3.
		switch(uni){
		case 0:
			min.setImageResource(R.drawable.seg_0);
			dec++;
			// dec works the same way: 9 sets it to -1, so the next carry makes it 0, which draws
			// the tens 0 and checks the hundreds.
			switch(dec){
			
			case 0:
				deci.setImageResource(R.drawable.seg_0);
				 // The hundreds digit appears only when units is an exact multiple of 100, and
				 // cent becomes visible at 100.
				 switch(units){
		            case 100 :
		               cent.setVisibility(View.VISIBLE);
		               cent.setImageResource(R.drawable.seg_1);
		               break;
		            case 200 :
		               cent.setImageResource(R.drawable.seg_2);
		               break;
		            case 300 :
		               cent.setImageResource(R.drawable.seg_3);
		               break;
		            case 400 :
		               cent.setImageResource(R.drawable.seg_4);
		               break;
		            case 500 :
		               cent.setImageResource(R.drawable.seg_5);
		               break;
		            case 600 :
		               cent.setImageResource(R.drawable.seg_6);
		               break;
		            case 700 :
		               cent.setImageResource(R.drawable.seg_7);
		               break;
		            case 800 :
		               cent.setImageResource(R.drawable.seg_8);
		               break;
		            case 900 :
		               cent.setImageResource(R.drawable.seg_9);
		               break;
				 }
				 break;
			case 1:
				deci.setImageResource(R.drawable.seg_1);
				break;
			case 2:
				deci.setImageResource(R.drawable.seg_2);
				break;
			case 3:
				deci.setImageResource(R.drawable.seg_3);
				break;
			case 4:
				deci.setImageResource(R.drawable.seg_4);
				break;
			case 5:
				deci.setImageResource(R.drawable.seg_5);		
				break;
			case 6:
				deci.setImageResource(R.drawable.seg_6);
				break;
			case 7:
				deci.setImageResource(R.drawable.seg_7);
				break;
			case 8:
				deci.setImageResource(R.drawable.seg_8);
				break;
			case 9:
				dec = -1;
				deci.setImageResource(R.drawable.seg_9);
				break;
			}
			break;
		case 1:
			min.setImageResource(R.drawable.seg_1);
			break;
		case 2:
			min.setImageResource(R.drawable.seg_2);
			break;
		case 3:
			min.setImageResource(R.drawable.seg_3);
			break;
		case 4:
			min.setImageResource(R.drawable.seg_4);
			break;
		case 5:
			min.setImageResource(R.drawable.seg_5);		
			break;
		case 6:
			min.setImageDrawable(getResources().getDrawable(R.drawable.seg_6));
			break;
		case 7:
			min.setImageResource(R.drawable.seg_7);
			break;
		case 8:
			min.setImageResource(R.drawable.seg_8);
			break;
		case 9:
			uni = -1;
			min.setImageResource(R.drawable.seg_9);
			break;
		}
	}

	//Acepta el servicio ofrecido.
	public void acc1(View v) {
		
		// Accepts the offer on screen. It resets the accept label for the next offer, and
		// service_on makes the receiver ignore further offers and the chat toggle hide the service
		// views.
		acc1.setText("Aceptar (10)");
		acc1.setVisibility(View.INVISIBLE);
		service_on = true;
		
		Button b13 = (Button) findViewById(R.id.button13);
		b13.setVisibility(View.VISIBLE);
		b13.setText(".");
		
		b19.setText(".");
		b13.setEnabled(true);
		
		Button b19 = (Button) findViewById(R.id.button19);
		b19.setEnabled(true);
		b19.setVisibility(View.INVISIBLE);
		
		// Conn's offer countdown is reset to 10 and its timer stopped before the acceptance is
		// queued.
		Conn.time = 10;
		Conn.data_to_send = "Servicio aceptado.";
		Conn.sending = true;
		Conn.serv_timer.cancel();
				
		TextView tv3 = (TextView) findViewById(R.id.textView3);
		tv3.setVisibility(View.VISIBLE);
		tv3.setText(client);
		
		Button b9 = (Button) findViewById(R.id.button9);
		b9.setVisibility(View.VISIBLE);
		
		Button b11 = (Button) findViewById(R.id.button11);
		b11.setVisibility(View.VISIBLE);
		
		// The call button is only offered when the offer carried a phone number. auto_client
		// records this so that chat toggling hides and restores b10 with the other views.
		if(phone != ""){
			Button b10 = (Button) findViewById(R.id.button10);
			b10.setVisibility(View.VISIBLE);
			auto_client = true;
		} else {
			auto_client = false;
		}
		
		// The dialog is non-cancelable, so the driver must pick an ETA. Each button queues one
		// chat line on Conn.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(false);
		dialog.setTitle("Elija un Tiempo de Llegada Aproximado:");

		dialog.setPositiveButton(" > 15", new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int which) {
				Conn.data_to_send = "msg "+dir1.getText().toString()+" en 15 min";
				Conn.sending=true;
			}
		});
		
		dialog.setNegativeButton(" <= 5", new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int which) {	
				Conn.data_to_send = "msg 5 min";
				Conn.sending=true;
			}
		});
		
		dialog.setNeutralButton(" <= 10", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
				Conn.data_to_send = "msg 10 min";
				Conn.sending=true;
	        }
		});
		dialog.show();
	}
	
	public void cancel(View v){
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("GARDARIA 2016");
		dialog.setMessage("Esta seguro/a de Cancelar el servicio?");
		// Only "Si" aborts. The service views are hidden, both service flags are cleared and the
		// abort report is queued.
		dialog.setPositiveButton("Si", new OnClickListener() {
			public void onClick (DialogInterface arg0, int arg1) {
				dir1.setVisibility(View.INVISIBLE);
				
				TextView tv3 = (TextView) findViewById(R.id.textView3);
				tv3.setVisibility(View.INVISIBLE);
				
				Button b9 = (Button) findViewById(R.id.button9);
				b9.setVisibility(View.INVISIBLE);
				
				Button b10 = (Button) findViewById(R.id.button10);
				b10.setVisibility(View.INVISIBLE);
				
				Button b11 = (Button) findViewById(R.id.button11);
				b11.setVisibility(View.INVISIBLE);
					
				service_on=false;
				auto_client = false;
				
				Conn.data_to_send = "Servicio abortado.";
				Conn.sending = true;
				
				CharSequence alert = "Su Servicio ha sido Cancelado.";
	        	int duration = Toast.LENGTH_LONG;
	        	
	        	Toast toast = Toast.makeText(MainActivity.this, alert, duration);
	        	toast.show();
			}
			
		});
		
		dialog.setNegativeButton("No", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	public void confirm(View v){
		
		// Services in these two departments are confirmed directly. Anywhere else the driver must
		// type the code taken from the offer's third line.
		if(Conn.dep.equals("Tolima") || Conn.dep.equals("Huila")){
			dir1.setVisibility(View.INVISIBLE);
			
			TextView tv3 = (TextView) findViewById(R.id.textView3);
			tv3.setVisibility(View.INVISIBLE);
			
			Button b9 = (Button) findViewById(R.id.button9);
			b9.setVisibility(View.INVISIBLE);
			
			Button b10 = (Button) findViewById(R.id.button10);
			b10.setVisibility(View.INVISIBLE);
			
			Button b11 = (Button) findViewById(R.id.button11);
			b11.setVisibility(View.INVISIBLE);
			
			service_on=false;
			auto_client = false;
			
			Conn.data_to_send = "Servicio confirmado."; 
			Conn.sending = true;

			CharSequence alert = "Su Servicio ha sido Confirmado.";
        	int duration = Toast.LENGTH_LONG;
        	
        	Toast toast = Toast.makeText(MainActivity.this, alert, duration);
        	toast.show();
		} else {
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			
			AlertDialog.Builder dg = new AlertDialog.Builder(this);
	        dg.setTitle("Por Favor Confirme la Clave:");
    		dg.setView(input);
    		dg.setNeutralButton("Enviar", new DialogInterface.OnClickListener() {
    		                  public void onClick(DialogInterface dialog, int which) {
    		                	  // A wrong code only shows a toast and leaves the service open,
    		                	  // so the driver can try again.
    		                	  if(input.getText().toString().equals(code)){
    		                		  dir1.setVisibility(View.INVISIBLE);
    		                			
    		                		  TextView tv3 = (TextView) findViewById(R.id.textView3);
    		                		  tv3.setVisibility(View.INVISIBLE);
    		                			
    		                		  Button b9 = (Button) findViewById(R.id.button9);
    		                		  b9.setVisibility(View.INVISIBLE);
    		                			
    		                		  Button b10 = (Button) findViewById(R.id.button10);
    		                		  b10.setVisibility(View.INVISIBLE);
    		                			
    		                		  Button b11 = (Button) findViewById(R.id.button11);
    		                		  b11.setVisibility(View.INVISIBLE);
    		                			
    		                		  service_on=false;
    		                		  auto_client = false;
    		                			
    		                		  Conn.data_to_send = "Servicio confirmado."; 
    		                		  Conn.sending = true;
    		                			
    		                		  CharSequence alert = "Su Servicio ha sido Confirmado.";
    		                		  int duration = Toast.LENGTH_LONG;
    		                	        	
    		                		  Toast toast = Toast.makeText(MainActivity.this, alert, duration);
    		                		  toast.show();
    		                	  } else {
    		                		  CharSequence alert = "Clave Incorrecta. Por favor verifique e intente de nuevo.";
    			                	  int duration = Toast.LENGTH_LONG;
    			                	        	
    			                	  Toast toast = Toast.makeText(MainActivity.this, alert, duration);
    			                	  toast.show();
    		                	  }
    		                  }
    		});
    		dg.show();
		}
	}
	
	//Envia el mensaje cuando Conn ya envio el anterior.
	private void sendNext(final String msg){
		// Checks after 500 ms and checks again every 500 ms while Conn.sending is still raised.
		// The queued message therefore waits until the previous one has been taken, for example
		// the acceptance sent just before it in five.
		mTimerHandler.postDelayed(new Runnable() {
			public void run() {
				if(Conn.sending){
					mTimerHandler.postDelayed(this, 500);
				} else {
					Conn.data_to_send = msg;
					Conn.sending = true;
				}
			}
		}, 500);
	}
	
	public void call(View v){
		 
		  // ACTION_DIAL only opens the dialer with the number filled in; the driver still places
		  // the call.
		  Intent calling = new Intent(Intent.ACTION_DIAL);
		  calling.setData(Uri.parse("tel:"+phone));
		  startActivity(calling);
	}
	
	public void msg_list(View v){
		// Gated on the Conn flags. Choosing an item sends it at once, and -1 means no item starts
		// selected.
		if(Conn.connected && Conn.fixed_GPS==true){
			final CharSequence[] items = {"QSL", "HR","HH", "L500", "QRA", "QTH"};
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("Elija el Mensaje que desea enviar:");
	
			dialog.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
						// Each code is prefixed with "msg " and upper-cased before it is queued.
						Conn.data_to_send = "msg "+items[which].toString().toUpperCase();
						Conn.sending = true;
						
						CharSequence alert = "Mensaje Enviado.";
			        	int duration = Toast.LENGTH_LONG;
			        	
			        	Toast toast = Toast.makeText(MainActivity.this, alert, duration);
			        	toast.show();
			        	dialog.dismiss();
		        	}
						
			});
			
			dialog.show();
		}
	}
	
	public void messg(View v){
		
        Button b9 = (Button) findViewById(R.id.button9);
		Button b10 = (Button) findViewById(R.id.button10);
		Button b11 = (Button) findViewById(R.id.button11);	
		Button b13 = (Button) findViewById(R.id.button13);
		
		TextView tv3 = (TextView) findViewById(R.id.textView3);
		TextView tv4 = (TextView) findViewById(R.id.textView4);
				
		// The button texts double as panel state. "." means the chat is closed, so the tap opens
		// it; ".." on b19 means it is open, so the tap restores whichever service views the flags
		// say were on screen.
		if(b13.getText().equals(".")){
			b13.setText("..");
        	b19.setText("..");
        	b19.setVisibility(View.VISIBLE);
        	tv4.setVisibility(View.VISIBLE);
        	if(service_on){
        		dir1.setVisibility(View.INVISIBLE);
        		tv3.setVisibility(View.INVISIBLE);
        		b9.setVisibility(View.INVISIBLE);
        		b11.setVisibility(View.INVISIBLE);
        	}
        	if(auto_client){
        		b10.setVisibility(View.INVISIBLE);
        	}
        	if(service_msg){
        		dir1.setVisibility(View.INVISIBLE);
        		b17.setVisibility(View.INVISIBLE);
        		b18.setVisibility(View.INVISIBLE);
        	}
        } else if(b19.getText().equals("..")){
        	b13.setText(".");
        	b19.setText(".");
        	tv4.setVisibility(View.INVISIBLE);
        	b13.setVisibility(View.VISIBLE);
        	b19.setVisibility(View.INVISIBLE);
        	if(service_on){
        		dir1.setVisibility(View.VISIBLE);
        		tv3.setVisibility(View.VISIBLE);
        		b9.setVisibility(View.VISIBLE);
        		b11.setVisibility(View.VISIBLE);
        	}
        	if(auto_client){
        		b10.setVisibility(View.VISIBLE);
        	}
        	if(service_msg){
        		dir1.setVisibility(View.VISIBLE);
        		b17.setVisibility(View.VISIBLE);
        		b18.setVisibility(View.VISIBLE);
        	}
        }
		
	}
	
	public void five(View v){
		// Stops Conn's message-offer countdown, switches to message-service mode with its cancel
		// and confirm buttons, queues the acceptance and then, through sendNext, the 5-minute ETA.
		Conn.not_time = 10;
		Conn.not_timer.cancel();
		
		service_msg = true;	
		b14.setVisibility(View.INVISIBLE);
		b15.setVisibility(View.INVISIBLE);
		b16.setVisibility(View.INVISIBLE);
		b17.setVisibility(View.VISIBLE);
		b18.setVisibility(View.VISIBLE);
		Conn.data_to_send = "Servicio aceptado."; 
		Conn.sending = true;
		sendNext("msg "+dir1.getText().toString()+" en 5 min");
		
		CharSequence alert = "Mensaje Enviado.";
    	int duration = Toast.LENGTH_LONG;
    	
    	Toast toast = Toast.makeText(this, alert, duration);
    	toast.show();
    	
    	Button b13 = (Button) findViewById(R.id.button13);
		b13.setEnabled(true);
		
		Button b19 = (Button) findViewById(R.id.button19);
		b19.setEnabled(true);
    	
    	if(phone != ""){
			Button b10 = (Button) findViewById(R.id.button10);
			b10.setVisibility(View.VISIBLE);
			auto_client = true;
		} else {
			auto_client = false;
		}
		
	}
	
	public void ten(View v){
		// Same flow as five, with a 10-minute ETA as the follow-up message.
		Conn.not_time = 10;
		Conn.not_timer.cancel();
		
		service_msg = true;	
		b14.setVisibility(View.INVISIBLE);
		b15.setVisibility(View.INVISIBLE);
		b16.setVisibility(View.INVISIBLE);
		b17.setVisibility(View.VISIBLE);
		b18.setVisibility(View.VISIBLE);
		Conn.data_to_send = "Servicio aceptado."; 
		Conn.sending = true;
		sendNext("msg "+dir1.getText().toString()+" en 10 min");
		
		CharSequence alert = "Mensaje Enviado.";
    	int duration = Toast.LENGTH_LONG;
    	
    	Toast toast = Toast.makeText(this, alert, duration);
    	toast.show();
    	
    	Button b13 = (Button) findViewById(R.id.button13);
		b13.setEnabled(true);
		
		Button b19 = (Button) findViewById(R.id.button19);
		b19.setEnabled(true);
    	
    	if(phone != ""){
			Button b10 = (Button) findViewById(R.id.button10);
			b10.setVisibility(View.VISIBLE);
			auto_client = true;
		} else {
			auto_client = false;
		}
		
	}
	
	public void fifteen(View v){
		// Same acceptance and view changes as five and ten, but no ETA message is queued.
		Conn.data_to_send = "Servicio aceptado."; 
		Conn.sending = true;
		
		Conn.not_time = 10;
		Conn.not_timer.cancel();
				
		service_msg = true;
		
		b14.setVisibility(View.INVISIBLE);
		b15.setVisibility(View.INVISIBLE);
		b16.setVisibility(View.INVISIBLE);
		
		b17.setVisibility(View.VISIBLE);
		b18.setVisibility(View.VISIBLE);
		
		Button b13 = (Button) findViewById(R.id.button13);
		b13.setEnabled(true);
		
		Button b19 = (Button) findViewById(R.id.button19);
		b19.setEnabled(true);
	
		if(phone != ""){
			Button b10 = (Button) findViewById(R.id.button10);
			b10.setVisibility(View.VISIBLE);
			auto_client = true;
		} else {
			auto_client = false;
		}
		
	}
	
	public void enviar15(){
		// Shows the message-service buttons and queues a 15-minute ETA directly on Conn, without
		// waiting as sendNext does.
		b14.setVisibility(View.INVISIBLE);
		b15.setVisibility(View.INVISIBLE);
		b16.setVisibility(View.INVISIBLE);
		
		b17.setVisibility(View.VISIBLE);
		b18.setVisibility(View.VISIBLE);
		
		CharSequence alert = "Mensaje Enviado.";
    	int duration = Toast.LENGTH_LONG;
    	
    	Toast toast = Toast.makeText(this, alert, duration);
    	toast.show();
    	
    	Conn.data_to_send= "msg "+dir1.getText().toString()+"en 15 min";
		Conn.sending = true;
	}	
	
	public void msg_cancel(View v){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("GARDARIA 2015");
		dialog.setMessage("Esta seguro/a de Cancelar el servicio?");
		dialog.setPositiveButton("Si", new OnClickListener() {
			// Cancels a message-offer service: the message-mode views are hidden, the flags are
			// cleared and the abort report is queued.
			public void onClick (DialogInterface arg0, int arg1) {
				service_msg=false;
				dir1.setVisibility(View.INVISIBLE);
				b17.setVisibility(View.INVISIBLE);
				b18.setVisibility(View.INVISIBLE);
				
				TextView tv3 = (TextView) findViewById(R.id.textView3);
				tv3.setVisibility(View.INVISIBLE);
				
				Button b9 = (Button) findViewById(R.id.button9);
				b9.setVisibility(View.INVISIBLE);
				
				Button b10 = (Button) findViewById(R.id.button10);
				b10.setVisibility(View.INVISIBLE);
				
				Button b11 = (Button) findViewById(R.id.button11);
				b11.setVisibility(View.INVISIBLE);
					
				service_on=false;
				auto_client = false;
				
				Conn.data_to_send = "Servicio abortado.";
				Conn.sending = true;
				
				CharSequence alert = "Su Servicio ha sido Cancelado.";
	        	int duration = Toast.LENGTH_LONG;
	        	
	        	Toast toast = Toast.makeText(MainActivity.this, alert, duration);
	        	toast.show();
			}
			
		});
		
		dialog.setNegativeButton("No", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	public void msg_confirm(View v){
		
		// Same department rule as confirm, but the message-mode buttons b17 and b18 are hidden as
		// well.
		if(Conn.dep.equals("Tolima") || Conn.dep.equals("Huila")){
			dir1.setVisibility(View.INVISIBLE);
			TextView tv3 = (TextView) findViewById(R.id.textView3);
			tv3.setVisibility(View.INVISIBLE);
			
			Button b9 = (Button) findViewById(R.id.button9);
			b9.setVisibility(View.INVISIBLE);
			
			Button b10 = (Button) findViewById(R.id.button10);
			b10.setVisibility(View.INVISIBLE);
			
			Button b11 = (Button) findViewById(R.id.button11);
			b11.setVisibility(View.INVISIBLE);
			
			Button b17 = (Button) findViewById(R.id.button17);
			b17.setVisibility(View.INVISIBLE);
			
			Button b18 = (Button) findViewById(R.id.button18);
			b18.setVisibility(View.INVISIBLE);
				
			service_on=false;
			auto_client = false;
			
			Conn.data_to_send = "Servicio confirmado."; 
			Conn.sending = true;
			
			CharSequence alert = "Su Servicio ha sido Confirmado.";
	    	int duration = Toast.LENGTH_LONG;
	    	
	    	Toast toast = Toast.makeText(this, alert, duration);
	    	toast.show();
		} else {
			// service_msg is cleared when the code dialog opens, whatever code is then typed.
			service_msg = false;
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			
			AlertDialog.Builder dg = new AlertDialog.Builder(this);
	        dg.setTitle("Por Favor Confirme la Clave:");
    		dg.setView(input);
    		dg.setNeutralButton("Enviar", new DialogInterface.OnClickListener() {
    		                  public void onClick(DialogInterface dialog, int which) {
    		                	  if(input.getText().toString().equals(code)){
    		                		  dir1.setVisibility(View.INVISIBLE);
    		                			
    		                		  TextView tv3 = (TextView) findViewById(R.id.textView3);
    		                		  tv3.setVisibility(View.INVISIBLE);
    		                			
    		                		  Button b17 = (Button) findViewById(R.id.button17);
    		                		  b17.setVisibility(View.INVISIBLE);
    		                			
    		                		  Button b10 = (Button) findViewById(R.id.button10);
    		                		  b10.setVisibility(View.INVISIBLE);
    		                			
    		                		  Button b18 = (Button)findViewById(R.id.button18);
    		                		  b18.setVisibility(View.INVISIBLE);
    		                			
    		                		  service_on=false;
    		                		  auto_client = false;
    		                			
    		                		  Conn.data_to_send = "Servicio confirmado."; 
    		                		  Conn.sending = true;			
    		                			
    		                		  CharSequence alert = "Su Servicio ha sido Confirmado.";
    		                		  int duration = Toast.LENGTH_LONG;
    		                	        	
    		                		  Toast toast = Toast.makeText(MainActivity.this, alert, duration);
    		                		  toast.show();
    		                	  } else {
    		                		  CharSequence alert = "Clave Incorrecta. Por favor verifique e intente de nuevo.";
    			                	  int duration = Toast.LENGTH_LONG;
    			                	        	
    			                	  Toast toast = Toast.makeText(MainActivity.this, alert, duration);
    			                	  toast.show();
    		                	  }
    		                  }
    		});
    		dg.show();
		}
	}
	
    /**
     * The banner timer and its task run for the life of the process; onCreate creates them.
     */
    private Timer mBannerTimer;
    private TimerTask mBannerTask;
    /**
     * Created during construction on the main thread, so every runnable posted to it runs on the
     * main thread.
     */
    private Handler mTimerHandler = new Handler();
    

	//Cuenta regresiva que alterna el aviso de version de pruebas.
	private  void rotateBanner() {
		// Each call lowers banner_time by one and picks the number of exclamation marks from its
		// band of about eleven values. The bands are tested in order on the lowered value, so a
		// call that starts at 56 passes into the next band and ends at 54. Starting at 1, the
		// value drops to 0 and is reset to 66 in the same call.
		TextView tv6 = (TextView) findViewById(R.id.textView6);
		ImageView view = (ImageView) findViewById(R.id.imageView8);
		
		if(banner_time<=66 && banner_time>=56){
		banner_time--;
		tv6.setText("ESTA ES UNA VERSION DE PRUEBAS. NO ES VALIDA PARA USARIO FINAL.!!");
		}
		if(banner_time<=55 && banner_time>=45){
		banner_time--;
		tv6.setText("ESTA ES UNA VERSION DE PRUEBAS. NO ES VALIDA PARA USARIO FINAL.!!!!");
		}
		
		if(banner_time<=44 && banner_time>=34){
		banner_time--;
		tv6.setText("ESTA ES UNA VERSION DE PRUEBAS. NO ES VALIDA PARA USARIO FINAL.!!!!!!");
		}
		
		if(banner_time<=33 && banner_time>=23){
		banner_time--;
		tv6.setText("ESTA ES UNA VERSION DE PRUEBAS. NO ES VALIDA PARA USARIO FINAL.!!!!!!!!");
		}
		
		if(banner_time<=22 && banner_time>=12){
		banner_time--;
		tv6.setText("ESTA ES UNA VERSION DE PRUEBAS. NO ES VALIDA PARA USARIO FINAL,!!!!!!!!!!");
		}
		
		if(banner_time<=11 && banner_time>=1){
		banner_time--;
		tv6.setText("ESTA ES UNA VERSION DE PRUEBAS. NO ES VALIDA PARA USARIO FINAL.!!!!!!!!!!!!");
		}
		
		if(banner_time==0){
			banner_time=66;
			tv6.setText("ESTA ES UNA VERSION DE PRUEBAS. NO ES VALIDA PARA USARIO FINAL.!!!!!!!!!!!!!!");
		}
	}

	/**
	 * Keeps one socket to the server. It connects, then polls every 50 ms to read inbound chunks
	 * and write any pending command, panic report or position report. It reconnects to a fallback
	 * host when a write fails.
	 */
	public class networking extends AsyncTask<Void, String, Void> {

		/**
		 * Taken when the task is constructed; only onProgressUpdate uses it, on the UI thread.
		 */
		ImageView iv7 = (ImageView) findViewById(R.id.imageView7);
		
		@Override
		protected Void doInBackground(Void... arg0) {
			DataOutputStream dataOutputStream = null;
			DataInputStream dataInputStream = null;
			BufferedReader br = null;
			Socket socket= null;
			
			// Retries until the connection succeeds or the task is cancelled. A successful connect
			// also raises send, so a position report follows.
			while(connected==false){
				if(isCancelled()){
					return null;
				}
				try {
					socket = new Socket("203.0.113.10", 12000);
					connected = true;
					send = true;
					publishProgress("connected");
					dataOutputStream = new DataOutputStream(socket.getOutputStream());
					dataInputStream = new DataInputStream(socket.getInputStream());
					br = new BufferedReader(new InputStreamReader(dataInputStream));

				} catch (UnknownHostException e) {
				} catch (IOException e) {
					connected=false;
				}
			}

			// The loop ends when connected is cleared, for example by dc; when the stream ends; or
			// when the task is cancelled.
			while(connected){
				 try {
			     Thread.sleep(50);
			    } catch(InterruptedException e) {
			        e.printStackTrace();
			   }
				 
				 if(isCancelled()){
					 break;
				 }
				 
				try {
					//Espera datos hasta 50 ms; el fin del flujo (-1) es el cierre del enlace.
					socket.setSoTimeout(50);
					// Reads at most 1024 characters per pass. A longer message arrives as several
					// chunks, and each chunk is published separately.
					char[] buf = new char[1024];
					int read = br.read(buf);
					if(read == -1){
						break;
					}
					String chunk = "";
					for(int i=0; i<read; i++){
						chunk+=buf[i];
					}
					// Both fields get the same chunk, so hhdh and stringing each see the latest
					// data.
					dataread = chunk;
					nmea_data = chunk;
					publishProgress(dataread);
				} catch (SocketTimeoutException e) {
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				 if(sending){
					 // The flag is cleared before the write, so a failing write is not retried
					 // with the same text after reconnecting.
					 sending = false;
						 
					 try {
						// writeBytes writes only the low eight bits of each char, so characters
						// outside Latin-1 lose their high byte.
						dataOutputStream.writeBytes(data_to_send);
						publishProgress("Mensaje Enviado");
					 } catch (IOException e) {
						// On a write failure the task reconnects to the fallback host, retrying
						// with no pause until it succeeds. It raises send again so the position is
						// reported on the new link.
						connected=false;
						publishProgress("disconnected");
						while(connected==false){

							try {
								if (socket != null) socket.close();
								socket = new Socket("203.0.113.20", 12000);
								connected = true;
								send = true;
								publishProgress("connected");
								dataOutputStream = new DataOutputStream(socket.getOutputStream());
								dataInputStream = new DataInputStream(socket.getInputStream());
								br = new BufferedReader(new InputStreamReader(dataInputStream));

							} catch (UnknownHostException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								connected=false;
							}
						}  
					 }
				 }
				 
				 if(panic){
					 panic = false;
					 try {
						// The report is the word "policia" followed by the latitude and longitude,
						// separated by single spaces.
						dataOutputStream.writeBytes("policia "+lat.toString()+" "+lon.toString());	
					 } catch (IOException e) {
						connected=false;
						publishProgress("disconnected");
						while(connected==false){

							try {
								if (socket != null) socket.close();
								socket = new Socket("203.0.113.20", 12000);
								connected = true;
								send = true;
								publishProgress("connected");
								dataOutputStream = new DataOutputStream(socket.getOutputStream());
								dataInputStream = new DataInputStream(socket.getInputStream());
								br = new BufferedReader(new InputStreamReader(dataInputStream));

							} catch (UnknownHostException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								connected=false;
							}
						}  
					 }
				 }
				 
				 // The position report waits for a fix and is sent once per connect. It starts
				 // with a space, followed by the IMSI and the coordinates.
				 if(send && fixed_GPS){
					 send = false;
					 try {
						 dataOutputStream.writeBytes(" "+IMSI+" "+lat.toString()+" "+lon.toString());	
					 } catch (IOException e) {
						connected=false;
						publishProgress("disconnected");
						while(connected==false){

							try {
								if (socket != null) socket.close();
								socket = new Socket("203.0.113.20", 12000);
								connected = true;
								send = true;
								publishProgress("connected");
								dataOutputStream = new DataOutputStream(socket.getOutputStream());
								dataInputStream = new DataInputStream(socket.getInputStream());
								br = new BufferedReader(new InputStreamReader(dataInputStream));

							} catch (UnknownHostException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								connected=false;
							}
						}  
					 }
				 }
			}
			
			// Clearing the flag lets Connect and the send checks see the link as down. Then the
			// socket and its three streams are closed.
			connected=false;
			
			 if (socket != null) {
        	  try {
        		  socket.close();
        	  } catch (IOException e) {
        		  e.printStackTrace();
        	  }
        	  }
			 if (dataOutputStream != null) {
        	  try {
        		  dataOutputStream.close();
        	  } catch (IOException e) {
        		  e.printStackTrace();
        	  }
        	  }
			 if (dataInputStream != null) {
				 try {
					 dataInputStream.close();
				 } catch (IOException e) {
					 e.printStackTrace();
				 }
			 }
			 if (br != null) {
				 try {
					 br.close();
				 } catch (IOException e) {
					 e.printStackTrace();
				 }
			 }

			return null;
		}

		@Override
		protected void onProgressUpdate(String... data) {
			
			// Status strings only change the text or the icon. Every other non-empty chunk is
			// treated as server data.
			if(data[0].equals("Mensaje Enviado")){
				TextView tv11 = (TextView) findViewById(R.id.textView11);
				tv11.setText("Mensaje Enviado");
			} else if(data[0].equals("disconnected")){
				iv7.setImageResource(R.drawable.x_red_thin_shadow);
			} else if(data[0].equals("connected")){
				iv7.setImageResource(R.drawable.tick_48);				
			}
			else {
				if(!data[0].equals("")){
					// Server data wakes the device, drops the keyguard and brings this activity to
					// the front; onResume undoes the first two.
					wl.acquire();
				
					keyguardLock.disableKeyguard();
					Intent i = new Intent( getApplication().getBaseContext(),MainActivity.class);  				
					// NEW_TASK is required when an activity is started from the application
					// context, and REORDER_TO_FRONT reuses the existing instance instead of
					// stacking a new one.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  				
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);  				
					getApplication().getBaseContext().startActivity(i); 
								
					String[] data_split = data[0].split("\\ ");
					
					// A chunk whose first word is "goto" is an offer. Dropping the five characters
					// of "goto " leaves the address, which is shown with the accept button after a
					// sound.
					if(data_split[0].equals("goto")){
						
						String[] address = data[0].split("\\r?\\n");
						String direccion = address[0].substring(5);
						
						final MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.up);
						mp.setOnCompletionListener(Conn.release_player);
						mp.start();
						
						dir1.setVisibility(View.VISIBLE);
						acc1.setVisibility(View.VISIBLE);
						
						dir1.setText(direccion);
					}
					
					String[] msg_lines = data[0].split("\\r?\\n");
					if(msg_lines[0].equals("msg")){
						
						received_msgs = received_msgs + ";" + msg_lines[2];
						
						final MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.beep);
						mp.setOnCompletionListener(Conn.release_player);
						mp.start();
						
						Intent in = new Intent(MainActivity.this, Test.class);
						in.putExtra("msg data", msg_lines[2]);
						startActivity(in);
					}
					// Cleared once handled, so hhdh only shows data that has arrived since.
					dataread="";
				}
			}
		}
	}
}
