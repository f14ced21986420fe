/*
 * Runs as a foreground Android service that keeps a TCP link to a dispatch server on port 12000,
 * reports the device's position, and turns incoming text into broadcasts, sounds and activity
 * launches. The networking task owns the socket on a background thread. It reads with a short
 * timeout and writes whenever the shared static flags sending, panic or send are raised. Timers
 * and UI-side code only set those flags and fill data_to_send. GPS_Get stores each location fix in
 * lat and lon, and reverse-geocodes the first fix to choose a city and a server address. All
 * status reaches the UI as local broadcasts that share one action string.
 */
package gardaria.taxis;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conn extends Service {

	/**
	 * Static flags shared by the network task, the timers and the location listener. connected
	 * mirrors the socket state. send asks for a position report, sending asks for one write of
	 * data_to_send, and panic asks for an alarm message. fixed_GPS tells whether lat and lon hold
	 * a usable fix.
	 */
	static Boolean connected = false, send = false, sending = false, panic = false, fixed_GPS = false,
			band = true;

	/**
	 * dataread holds the last chunk read from the socket. IMSI is the first token of every
	 * position report. city and dep stay empty until the first successful geocode, and only while
	 * city is empty may a geocode pick a region.
	 */
	static String dataread = "", IMSI = "", data_to_send = "", city = "", dep = "";

	static Double lat = 0.0, lon = 0.0;

	/**
	 * time and not_time count down from 10 for a service offer and an open offer. Both being 10
	 * means no countdown is running, which is the test applied before a new offer is taken.
	 * timecon counts reconnect-timer ticks.
	 */
	static Integer time = 10, not_time = 10, timecon = 10;
	Integer  time1 = 10,time2=10,time3=10,timer = 0;

	/**
	 * Kept so onDestroy can cancel the running tasks.
	 */
	AsyncTask<Void, String, Void> networking, networking1, GPS_Get;

	LocalBroadcastManager broadcastManager;
	static Notification notification;

	static Timer timercon, report_timer, serv_timer, not_timer;

	// Frees each sound's player once it has played.
	static final MediaPlayer.OnCompletionListener release_player = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};

	ImageView imageView01;
	
	/**
	 * Address for every connect. GPS_Get may replace it after geocoding, and the connect loop
	 * waits while it is empty.
	 */
	String IP = "203.0.113.1";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Builds the notification that onStartCommand hands to startForeground, with a tap intent that
	 * opens MainActivity. It also reads the subscriber id once for position reports.
	 */
	public void onCreate() {

		imageView01 = findViewById(R.id.ImageView01);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		IMSI = tm.getSubscriberId();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NotificationCompat.Builder bd = new NotificationCompat.Builder(this);

		bd.setSmallIcon(R.drawable.d_ico_s);
		bd.setContentTitle("Cabline Driver 2.0 BETA 2");
		bd.setContentText("");
		bd.setTicker("Cabline Driver  2.0 BETA 2");
		Intent result = new Intent(this, MainActivity.class);
		PendingIntent pi = PendingIntent.getActivity(this, 0, result,
				PendingIntent.FLAG_UPDATE_CURRENT);
		bd.setContentIntent(pi);
		notification = bd.build();
	}

	// A service has no views; this stub always returns null.
	private ImageView findViewById(int id) {
		return null;
	}

	/**
	 * Goes foreground, starts the network and location tasks on the thread pool so they run side
	 * by side, and recreates the two repeating timers. START_STICKY asks the system to restart the
	 * service after killing it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(1, notification);

		networking = new networking().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		GPS_Get = new GPS_Get().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// Cancels timers left from an earlier start before replacing them, so repeated starts
		// don't stack timers.
		if (timercon != null) {
			timercon.cancel();
			report_timer.cancel();
		}
		timercon = new Timer();
		// Fires every 100000 ms; reconnectCountdown decides when a reconnect is actually tried.
		timercon.schedule(new TimerTask() {
			@Override
			public void run() {
				
				reconnectCountdown();
				
			}
		}, 0, 100000);

		report_timer = new Timer();
		// Every 10 s while connected, raises send so the network loop writes one position report.
		report_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (connected){
				send = true;
				}
			}

		}, 0, 10000);

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		connected = false;
		networking.cancel(true);
		GPS_Get.cancel(true);
		timercon.cancel();
		report_timer.cancel();
	}

	/**
	 * Only this task touches the socket. It loops until a connect succeeds, then on each pass
	 * reads and handles pending sending, panic and send writes in that order. Any failure
	 * reconnects in place and rebuilds the streams so later writes use the new socket. Progress
	 * strings go to onProgressUpdate on the UI thread.
	 */
	public class networking extends AsyncTask<Void, String, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			Socket socket = null;
			DataOutputStream dataOutputStream = null;
			DataInputStream dataInputStream = null;
			BufferedReader br = null;

			String substr;

			// Leaves only on cancellation or a successful connect.
			while (!connected) {
					
				if (isCancelled()) {
					 return null;
				}
				
				while(IP.equals("")){
					
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}
				
				try {
					socket = new Socket(IP, 12000);				
					// Setting send right away queues a position report for the new link.
					connected = true;
					send = true;
					publishProgress("connected");
					dataOutputStream = new DataOutputStream(
							socket.getOutputStream());
					dataInputStream = new DataInputStream(
							socket.getInputStream());

					br = new BufferedReader(new InputStreamReader(
							dataInputStream));

				} catch (UnknownHostException exu) {


				} catch (IOException e1) {

					connected = false;

				}

			}

			// Each pass sleeps 50 ms and the read waits up to 50 ms, so an idle pass takes about
			// 100 ms.
			while (connected) {
				
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (isCancelled()) {
					break;

				}

				try {

					// Waits up to 50 ms for data; the end of the stream (-1) means the server closed the link.
					socket.setSoTimeout(50);
					char[] buf = new char[1024];
					// Takes whatever has arrived, up to 1024 chars. A longer message, or one split
					// by TCP, reaches onProgressUpdate as several separate chunks.
					int read = br.read(buf);

					if (read == -1) {

						throw new EOFException();
					}

					// Copies exactly read chars; read = 5 keeps only buf[0] through buf[4].
					substr = "";
					for (int i = 0; i < read; i++) {

						substr += buf[i];

					}

					dataread = substr;
					publishProgress(dataread);

				} catch (SocketTimeoutException quiet) {

				} catch (Exception io) {

					// Any error other than a timeout, including end of stream, retries connecting
					// here until it succeeds. The old socket is closed first.
					connected = false;
					publishProgress("disconnected");

					while (!connected) {

						try {
							if (socket != null) socket.close();
							socket = new Socket(IP, 12000);
							connected = true;
							send = true;
							publishProgress("connected");
							
							dataOutputStream = new DataOutputStream(
									socket.getOutputStream());
							dataInputStream = new DataInputStream(
									socket.getInputStream());

							br = new BufferedReader(new InputStreamReader(
									dataInputStream));

						} catch (UnknownHostException e) {
							io.printStackTrace();

						} catch (IOException exio) {
							
							connected = false;
						}

					}


				}
				// The flag is cleared before writing, so each request leads to at most one write
				// attempt.
				if (sending) {
					sending = false;
					try {

						dataOutputStream.writeBytes(data_to_send);
						// onProgressUpdate ignores strings starting with "Mensaje Enviado".
						publishProgress("Mensaje Enviado BETA 2");

					} catch (IOException e) {
						connected = false;
						
						publishProgress("disconnected");

						while (!connected) {

							try {
								if (socket != null) socket.close();
								socket = new Socket(IP, 12000);
								connected = true;
								send = true;
								publishProgress("connected");
								dataOutputStream = new DataOutputStream(
										socket.getOutputStream());
								dataInputStream = new DataInputStream(
										socket.getInputStream());

								br = new BufferedReader(new InputStreamReader(
										dataInputStream));

							} catch (UnknownHostException e1) {
								e1.printStackTrace();

							} catch (IOException exci) {

								connected = false;
							}

						}


					}

				}

				// Sends the keyword followed by the coordinates; lat 1.5 and lon -2.25 give
				// "policia 1.5 -2.25".
				if (panic) {
					panic = false;
					try {
						dataOutputStream.writeBytes("policia " + lat.toString()
								+ " " + lon.toString());
						

					} catch (IOException e) {
						connected = false;
						publishProgress("disconnected");

						while (!connected) {

							try {
								if (socket != null) socket.close();
								socket = new Socket(IP, 12000);
								connected = true;
								send = true;
								publishProgress("connected");
								dataOutputStream = new DataOutputStream(
										socket.getOutputStream());
								dataInputStream = new DataInputStream(
										socket.getInputStream());

								br = new BufferedReader(new InputStreamReader(
										dataInputStream));

							} catch (UnknownHostException e1) {
								e1.printStackTrace();

							} catch (IOException exc) {

								connected = false;
							}

						}


					}
				}

				// send stays raised until a fix exists, so the report goes out on the first pass
				// after fixed_GPS turns true. With IMSI "123" the text is " 123 1.5 -2.25",
				// including the leading space.
				if (send) {
					if (fixed_GPS) {
						send = false;
						try {


							dataOutputStream.writeBytes(" " + IMSI + " "
									+ lat.toString() + " " + lon.toString());


						} catch (IOException ex) {
							connected = false;
							publishProgress("disconnected");

							while (!connected) {

								try {
									if (socket != null) socket.close();
									socket = new Socket(IP, 12000);
									connected = true;
									send = true;
									publishProgress("connected");
									dataOutputStream = new DataOutputStream(
											socket.getOutputStream());
									dataInputStream = new DataInputStream(
											socket.getInputStream());

									br = new BufferedReader(
											new InputStreamReader(
													dataInputStream));

								} catch (UnknownHostException e1) {
									e1.printStackTrace();

								} catch (IOException exx) {

									connected = false;
								}

							}


						}

					}

				}

			}
			// Reached after cancellation: the socket and streams are closed, and each close error
			// is printed and ignored.
			connected = false;

			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}

			}
			if (dataOutputStream != null) {
				try {
					dataOutputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}

			}
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}

			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}

			}

			return null;
		}

		/**
		 * Forwards "connected" and "disconnected" as a status extra. Any other non-empty chunk
		 * wakes the screen through MainActivity's wake lock and keyguard, brings MainActivity to
		 * the front, then is parsed. If its first space-separated word is "goto", it is an offer.
		 * The offer is taken only if no countdown runs and MainActivity shows no service or
		 * message; otherwise the reply "Servicio no aceptado." is queued.
		 */
		@Override
		protected void onProgressUpdate(String... data) {

			if(!data[0].startsWith("Mensaje Enviado")){
			

			if (data[0].equals("disconnected")) {

				Intent bci = new Intent("gardaria.taxis.Conn.REQUEST_PROCESSED");

				bci.putExtra("status", data[0]);

				broadcastManager.sendBroadcast(bci);

			} else if (data[0].equals("connected")) {

				Intent bci = new Intent("gardaria.taxis.Conn.REQUEST_PROCESSED");

				bci.putExtra("status", data[0]);

				broadcastManager.sendBroadcast(bci);

			} else if (!data[0].equals("")) {

				MainActivity.wl.acquire();
				MainActivity.keyguardLock.disableKeyguard();

				Intent i = new Intent(
						getApplication().getBaseContext(),
						MainActivity.class);

				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				getApplication().getBaseContext()
						.startActivity(i);

				String info = data[0].split("\\ ")[0];

				if (info.equals("goto")) {

					if (time.intValue() == 10
							&& not_time.intValue() == 10
							&& !MainActivity.service_on
							&& !MainActivity.service_msg) {

						Intent bci = new Intent(
								"gardaria.taxis.Conn.REQUEST_PROCESSED");
						// The whole chunk goes out as "add", and offerCountdown then ticks every
						// second.
						bci.putExtra("add", data[0]);

						broadcastManager.sendBroadcast(bci);

						serv_timer = new Timer();
						serv_timer.schedule(new TimerTask() {
							@Override
							public void run() {
								offerCountdown();
							}
						}, 0, 1000);
						MediaPlayer mp = MediaPlayer.create(
								getBaseContext(), R.raw.up);
						mp.setOnCompletionListener(release_player);
						mp.start();
					} else {
						data_to_send = "Servicio no aceptado.";
						sending = true;
						

					}
				}



				// The same chunk is also checked line by line. It counts as a message when its
				// first line is exactly "msg" and it has at least three lines. For "msg\nx\nNingun
				// servicio" the state is "Ningun", which starts the open-offer countdown if
				// nothing else runs; any other state only beeps. Either way the third line is
				// broadcast as "msg".
				String data_split[] = data[0].split("\\r?\\n");

				if (data_split.length > 2 && data_split[0].equals("msg")) {



					String state = data_split[2].split("\\ ")[0];

					if (state.equals("Ningun")) {

						if (not_time.intValue() == 10
								&& time.intValue() == 10
								&& !MainActivity.service_on
								&& !MainActivity.service_msg) {

							MediaPlayer mp = MediaPlayer.create(
									getBaseContext(), R.raw.up);
							mp.setOnCompletionListener(release_player);
							mp.start();

							not_timer = new Timer();
							not_timer.schedule(new TimerTask() {
								@Override
								public void run() {
									openOfferCountdown();
								}
							}, 0, 1000);

						}

					} else {

						MediaPlayer mp = MediaPlayer.create(getBaseContext(),
								R.raw.beep);
						mp.setOnCompletionListener(release_player);
						mp.start();

					}

					Intent bci = new Intent("gardaria.taxis.Conn.REQUEST_PROCESSED");
					bci.putExtra("msg", data_split[2]);
					broadcastManager.sendBroadcast(bci);

				}

				// Clears the stored chunk once it is handled.
				dataread = "";

			}

		}
			
		}

	}

	/**
	 * Called each second by serv_timer on its timer thread. Ticks one to ten beep and broadcast 10
	 * down to 1. The eleventh tick broadcasts 0, resets time to 10 so a new offer can be taken,
	 * queues "Servicio caducado." and stops the timer.
	 */
	public void offerCountdown() {

		if (time.intValue() != 0) {
			MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.beep);
			mp.setOnCompletionListener(release_player);
			mp.start();
			Intent bci = new Intent("gardaria.taxis.Conn.REQUEST_PROCESSED");
			bci.putExtra("time", time.toString());
			broadcastManager.sendBroadcast(bci);
			time = time.intValue() - 1;
		} else {
			
			Intent bci = new Intent("gardaria.taxis.Conn.REQUEST_PROCESSED");
			bci.putExtra("time", time.toString());
			
			
			time = 10;
			data_to_send = "Servicio caducado.";
			sending = true;
			broadcastManager.sendBroadcast(bci);
			serv_timer.cancel();
		}

	}

	/**
	 * Same countdown as offerCountdown, but the beeps carry no broadcast. Only the final
	 * "not_time" value of 0 is broadcast before the reset to 10.
	 */
	public void openOfferCountdown() {

		if (not_time.intValue() != 0) {
			MediaPlayer mp = MediaPlayer.create(getBaseContext(), R.raw.beep);
			mp.setOnCompletionListener(release_player);
			mp.start();
			not_time = not_time.intValue() - 1;

		} else {

			Intent bci = new Intent("gardaria.taxis.Conn.REQUEST_PROCESSED");
			bci.putExtra("not_time", not_time.toString());
			broadcastManager.sendBroadcast(bci);
			not_time = 10;
			not_timer.cancel();

		}
	}

	/**
	 * The first tick at t = 0 takes timecon from 10 to 9. After ten ticks it is 0, so the eleventh
	 * tick, at 1000 s, resets it and tries a reconnect. Attempts are therefore spaced about 1000 s
	 * apart.
	 */
	public void reconnectCountdown() {

		if (timecon.intValue() != 0) {
			
			timecon = timecon.intValue() - 1;
		} else {
			
			timecon = 10;
			if (!connected) {
				// Starts a fresh networking task only while the link is down.
				networking1 = new networking().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

		}

	}

	/**
	 * Registers location listeners on the UI thread and spins in the background until cancelled.
	 * After the first fix it reverse-geocodes once: first with the platform Geocoder, and if that
	 * throws, with a web geocoding request. Each result is published for onProgressUpdate, which
	 * may pick city, dep and IP.
	 */
	public class GPS_Get extends AsyncTask<Void, String, Void> {

		/**
		 * 0 means a geocode is still due, 1 means it ran. Failures set it back to 0 so the loop
		 * tries again.
		 */
		Integer count = 0;

		LocationListener locationListener;
		LocationManager locationManager;
		List<Address> address;
		
		protected void onPreExecute() {
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			locationListener = new myLocationListener();

			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			// The GPS provider is added only if MainActivity.GPS_on is set when the task starts.
			if (MainActivity.GPS_on) {

				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			}

		}

		@Override
		protected Void doInBackground(Void... params) {
			while (true) {

				if (isCancelled()) {
					break;
				}

				if (fixed_GPS) {

					if (count.intValue() == 0) {
						count=1;

						Geocoder geocoder;
						geocoder = new Geocoder(getBaseContext());



						try {
							// Asks for at most one address for the stored coordinates.
							address = geocoder.getFromLocation(lat, lon, 1);

							if (!address.isEmpty()) {
								publishProgress("geocoder");
							}

						} catch (IOException e) {
							// Fall back to the web geocoding service.
							HttpGet hpg = new HttpGet(
									"http://maps.google.com/maps/api/geocode/json?latlng="
											+ lat + "," + lon + "&sensor=false");

							HttpClient client = new DefaultHttpClient();
							HttpResponse res;

							StringBuilder sb = new StringBuilder();

							try {
								res = client.execute(hpg);
								HttpEntity he = res.getEntity();
								InputStream in = he.getContent();

								int b;

								while ((b = in.read()) != -1) {

									sb.append((char) b);
								}
								in.close();

								// The "http~" prefix marks a raw JSON body; onProgressUpdate
								// splits on "~" and parses the second part.
								publishProgress("http~" + sb.toString());
							} catch (ClientProtocolException ex) {
								ex.printStackTrace();
								count=0;
							} catch (IOException i_ex) {
								count=0;

							}

						}

					}

				}

			}

			// Reached on cancellation; stops location updates.
			locationManager.removeUpdates(locationListener);

			return null;
		}

		@Override
		protected void onProgressUpdate(String... fix) {
			if (fix[0].equals("geocoder")) {

				// Splits the Address text on double quotes. The fourth part, split on ", ", gives
				// the city and then the department.
				String[] addsplit = String.valueOf(address.get(0)).split("\"");

				String number = addsplit[1].split("\\-")[0];
				String[] ct = (addsplit.length > 3 ? addsplit[3] : "").split("\\, ");
				String[] sub_city = null;
				try{
					// For a seventh part "x,y,locality=Lima z" this yields ["locality", "Lima"].
					// Any failure leaves sub_city null, which the Lima test checks.
					sub_city = addsplit[6].split("\\,")[2].split("\\ ")[0]
						.split("\\=");
				}catch(Exception e){
					e.printStackTrace();
				}

				// Only the first successful parse maps a department to a city name and server; an
				// unmatched department keeps the current IP.
				if (city.equals("")) {

					city = ct[0];

					if(ct.length >= 2){
					dep = ct[1];
					}
					// Pick the server for the detected region.
					if ((dep.equals("Cundinamarca")) || (dep.equals("Shenzhen"))){

						city = "Bogotá";
						IP = "203.0.113.1";

					} else if (dep.equals("Santander")) {
						city = "Bucaramanga";
						IP = "203.0.113.3";
					} else if (dep.equals("Valle del Cauca")) {
						city = "Cali";
						IP = "203.0.113.2";
					} else if (dep.equals("Antioquia")) {
						city = "Medellín";
						IP = "203.0.113.2";
					} else if (dep.equals("Huila")) {
						city = "Neiva";
						IP = "203.0.113.4";
					} else if (dep.equals("Tolima")) {
						city = "Ibague";
						IP = "203.0.113.5";
					} else if (sub_city != null && sub_city.length > 1 && sub_city[1].equals("Lima")) {
						city = "Lima";
						IP = "203.0.113.6";
					}
					
					if(!IP.equals("")){
						CharSequence alert = "Está conectad@ con la Ciudad de "+ city +"Conectado al servidor:"+ IP+ "2.0 BETA 2";
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(getBaseContext(), alert,
							duration);
					toast.show();
					}else{
						CharSequence alert = "Su Ciudad no está habilitada en el momento. Lamentamos los inconvenientes causados."+ "AHHHHHH";
						int duration = Toast.LENGTH_LONG;
						Toast toast = Toast.makeText(getBaseContext(), alert,
								duration);
						toast.show();
					}
					

				}

			} else {

				// Uses results[0].formatted_address split on ", ". "Calle 1, Lima, Lima Region,
				// Peru" gives city "Lima" and dep "Lima Region". A missing part throws
				// ArrayIndexOutOfBoundsException, which resets count so the loop geocodes again.
				String[] answer = fix[0].split("\\~");
				
				JSONObject jo = new JSONObject();
				try {
					jo = new JSONObject(answer[1]);
					String add = ((JSONArray)jo.get("results")).getJSONObject(0).getString("formatted_address");
					String short_name = ((JSONArray)((JSONArray)jo.get("results")).getJSONObject(0).get("address_components")).getJSONObject(2).getString("short_name");
					String[] ct = add.split("\\, ");
					String[] city_words = ct[1].split("\\ ");
					
					if (city.equals("")) {

						city = ct[1];
						
						if (ct.length >= 3){
							dep = ct[2];
						}

						if ((dep.equals("Cundinamarca")) || (ct[3].equals("Shenzhen"))) {

							city = "Bogotá";
							IP = "203.0.113.2";

						} else if (dep.equals("Santander Department")) {
							IP = "203.0.113.3";
						} else if (dep.equals("Valle del Cauca")) {
							city = "Cali";
							IP = "203.0.113.7";
						} else if (dep.equals("Antioquia")) {
							city = "Medellín";
							IP = "203.0.113.2";
						} else if (dep.equals("Huila")) {
							city = "Neiva";
							IP = "203.0.113.4";
						} else if (dep.equals("Tolima")) {

							city = "Ibague";
							IP = "203.0.113.5";
						} else if ((short_name.equals("Lima")) || (city_words[0].equals("Lima"))) {
							city = "Lima";
							IP = "203.0.113.6";
						}
						if(!IP.equals("")){
							CharSequence alert = "Está conectad@ con la Ciudad de "
									+ city + ".";
							int duration = Toast.LENGTH_LONG;
							Toast toast = Toast.makeText(getBaseContext(), alert,
									duration);
							toast.show();
						}else{
							CharSequence alert = "Su Ciudad no está habilitada en el momento. Lamentamos los inconvenientes causados."+ "AHHHHHHH";
							int duration = Toast.LENGTH_LONG;
							Toast toast = Toast.makeText(getBaseContext(), alert,
									duration);
							toast.show();
						}
					}
				} catch (JSONException e) {
					// Malformed JSON also resets count, so the geocode is retried.
					count=0;
					

				} catch (ArrayIndexOutOfBoundsException e) {
					count=0;
				}

			}

		}

		/**
		 * Accepts network or GPS fixes that report accuracy, stores them and broadcasts "NET" or
		 * "GPS". A fix without accuracy clears fixed_GPS, which holds back position reports, and
		 * broadcasts "NO_FIX". Speed is copied for every update.
		 */
		public class myLocationListener implements LocationListener {
			public void onLocationChanged(Location location) {

				String provider = location.getProvider();
				MainActivity.speed = (double) location.getSpeed();

				if ((provider.equals(LocationManager.NETWORK_PROVIDER)) && location.hasAccuracy()) {
					lat = location.getLatitude();
					lon = location.getLongitude();
					fixed_GPS = true;

					Intent bci = new Intent("gardaria.taxis.Conn.REQUEST_PROCESSED");
					bci.putExtra("gps_status", "NET");
					broadcastManager.sendBroadcast(bci);

				} else if (provider.equals(LocationManager.GPS_PROVIDER) && location.hasAccuracy()) {

					lat = location.getLatitude();
					lon = location.getLongitude();
					fixed_GPS = true;

					Intent bci = new Intent("gardaria.taxis.Conn.REQUEST_PROCESSED");
					bci.putExtra("gps_status", "GPS");
					broadcastManager.sendBroadcast(bci);

				} else if (!location.hasAccuracy()) {

					fixed_GPS = false;
					Intent bci = new Intent("gardaria.taxis.Conn.REQUEST_PROCESSED");
					bci.putExtra("gps_status", "NO_FIX");
					broadcastManager.sendBroadcast(bci);

				}

			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {

			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {

			}
		}
	}

}
