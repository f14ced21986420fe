/*
 * Stand-in for the phone that hosts the app: Robolectric plays Android, and this does the host's
 * part of a start and nothing that the app's own classes do. It gives the phone its IMSI and SIM,
 * media info for the sounds, enabled location providers and the geocoder's address (HostGeocoder);
 * launches MainActivity; creates and starts the Conn service that MainActivity asks for; delivers
 * location fixes through the location manager; and runs the main looper.
 *
 * Started by the README's start command (mvn test -Dtest=Phone, with the dispatch stand-in
 * running), run() does that for -Dseconds seconds with a fix at -Dlat, -Dlon and the geocoder
 * address -Daddress (three address lines and then, if given, the administrative area, split on
 * "|"), printing the main screen's texts, each dialog and each toast as they change.
 * The tests use the same host.
 */
package gardaria.taxis;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Builds a Robolectric phone around the app, and prepare() must run before start(). prepare() sets
 * the host's SIM, sounds, providers and geocoder. start() launches the activity and then the
 * service it queued. locate(), idle() and waitFor() drive location fixes and the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	public static final String IMSI = "732101234567890";
	private static Dispatch dispatch;

	public ActivityController<MainActivity> main;
	public ServiceController<Conn> conn;

	/** The dispatch stand-in of the tests, on the port that the SOCKS setting names. */
	public static Dispatch dispatch() throws IOException {
		if (dispatch == null) {
			dispatch = new Dispatch(Integer.getInteger("socksProxyPort"));
		}
		return dispatch;
	}

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public LocationManager location() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The phone before the app starts: its SIM, its sounds, its providers and its geocoder. */
	public void prepare(boolean gps, boolean network, String address) {
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId(IMSI);
		shadowOf(tm).setSimSerialNumber("8957101234567890123");
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		// Every sound reports 200 ms long with no preparation delay, whatever its source, unlike a
		// real media player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		shadowOf(location()).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		shadowOf(location()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
		if (address != null) {
			String[] lines = address.split("\\|");
			Address found = new Address(new Locale("es", "CO"));
			for (int i = 0; i < 3; i++) {
				// Missing lines become empty strings, so getMaxAddressLineIndex is always 2,
				// unlike a real geocoder's address.
				found.setAddressLine(i, i < lines.length ? lines[i] : "");
			}
			found.setAdminArea(lines.length > 3 ? lines[3] : null);
			HostGeocoder.addresses.add(found);
		}
	}

	/** Launches MainActivity, and creates and starts the service that it asked for. */
	public MainActivity start() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent service = shadowOf(app()).getNextStartedService();
		// Only the first queued service is created, with start id 1, where Android starts each one
		// itself.
		conn = Robolectric.buildService(Conn.class, service).create().startCommand(0, 1);
		return main.get();
	}

	/** A location fix from the given provider, with its accuracy and speed (m/s). */
	public void locate(String provider, double lat, double lon, float speed) {
		Location fix = new Location(provider);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// Every fix claims 5 m accuracy, whatever its provider.
		fix.setAccuracy(5);
		fix.setSpeed(speed);
		fix.setTime(System.currentTimeMillis());
		shadowOf(location()).simulateLocation(fix);
		idle();
	}

	/** Runs what is due on the main looper, the clock following real time. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Runs the main looper until the condition holds, at most the given milliseconds. */
	public boolean waitFor(long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	/** Stops the service and the activity, as Android does when the app goes. */
	public void stop() {
		if (conn != null) {
			conn.destroy();
		}
		if (main != null) {
			main.pause().stop().destroy();
		}
	}

	@org.junit.Test
	public void run() {
		prepare(true, true, System.getProperty("address", "Calle 1|Bucaramanga, Santander|Colombia"));
		MainActivity activity = start();
		locate(LocationManager.GPS_PROVIDER, Double.parseDouble(System.getProperty("lat", "7.119")),
				Double.parseDouble(System.getProperty("lon", "-73.122")), 0);
		Map<View, String> shown = new HashMap<View, String>();
		int toasts = 0;
		AlertDialog dialog = null;
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
		while (System.currentTimeMillis() < end) {
			waitFor(200, () -> false);
			print(activity, activity.getWindow().getDecorView(), shown);
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
			}
			if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
				dialog = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println("[dialog] " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
			}
		}
		stop();
	}

	private void print(MainActivity activity, View view, Map<View, String> shown) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(activity, ((ViewGroup) view).getChildAt(i), shown);
			}
		} else if (view instanceof TextView && view.getId() != View.NO_ID) {
			String now = view.isShown() ? ((TextView) view).getText().toString() : "(hidden)";
			if (!now.equals(shown.put(view, now))) {
				System.out.println("[main] " + activity.getResources().getResourceEntryName(view.getId()) + ": " + now);
			}
		}
	}
}
