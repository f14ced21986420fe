/*
 * Robolectric tests of starting and running the app: the banner and spoken welcome, the settings
 * prompt when location is off, the Conn service's connection, reports and status icons, the choice
 * of region and server from the geocoder or the web geocoder, the SIM menu, exit and back, and
 * recreation and configuration changes. Each test prepares the Phone, starts MainActivity, and
 * reads the server's log, the toasts or the views.
 */
package gardaria.taxis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;

import java.security.Permission;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends Started {

	int icon(int id) {
		// Reads which drawable resource an ImageView was created from, as Robolectric records it.
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startShowsTheBannerStartsConnAndSpeaksTheWelcome() {
		phone.prepare(true, true, null);
		main = phone.start();
		assertEquals(Conn.class.getName(), phone.conn.get().getClass().getName());
		assertTrue(text(R.id.textView6).startsWith("ESTA ES UNA VERSION DE PRUEBAS"));
		// The banner text changes over time, and the test waits up to 13 s for it to end with
		// .!!!!.
		assertTrue(phone.waitFor(13000, () -> text(R.id.textView6).endsWith(".!!!!")));

		Intent check = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		// The app first checks for speech data through an activity result. Passing that check
		// makes it create a TextToSpeech, whose init callback is fired by hand because Robolectric
		// never calls it.
		shadowOf(main).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("Bienvenido a Gardaria", shadowOf(tts).getLastSpokenText());
	}

	@Test
	public void withoutLocationTheStartAsksForTheSettings() {
		// With both location flags false, start shows a dialog whose neutral button opens the
		// location settings.
		phone.prepare(false, false, null);
		main = phone.start();
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("No cuenta con ningun metodo"));
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void linkConnectsReportsThePositionAndTheIconsFollowIt() {
		located();
		// Conn runs in the foreground, so it has posted a notification.
		assertNotNull(shadowOf(phone.conn.get()).getLastForegroundNotification());
		assertTrue(phone.waitFor(2000, () -> icon(R.id.imageView7) == R.drawable.tick_48));
		assertEquals(R.drawable.tick_48, icon(R.id.imageView6));

		// A bare GPS Location, with zero latitude and longitude, must turn the GPS icon into the
		// red cross.
		shadowOf(phone.location()).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
		assertTrue(phone.waitFor(2000, () -> icon(R.id.imageView6) == R.drawable.x_red_thin_shadow));
	}

	@Test
	public void droppedLinkReconnectsAtOnceAndDestroyStopsTheTimers() throws Exception {
		phone.prepare(true, true, null);
		main = phone.start();
		received("connected 203.0.113.1:12000");
		// Clearing the log first means the next received() matches only the reconnection after the
		// drop, not the first connection.
		dispatch.log.clear();
		dispatch.drop();
		received("connected 203.0.113.1:12000");

		// Both timers are captured before destroy. Scheduling on a cancelled Timer throws
		// IllegalStateException, which is how the loop proves destroy cancelled them.
		Timer[] timers = {Conn.timercon, Conn.report_timer};
		phone.conn.destroy();
		phone.conn = null;
		for (Timer timer : timers) {
			try {
				timer.schedule(new TimerTask() {
					public void run() {
					}
				}, 1000);
				fail("timer still running");
			} catch (IllegalStateException cancelled) {
			}
		}
	}

	@Test
	public void emptyGeocoderAnswerChoosesNoRegion() {
		phone.prepare(true, true, null);
		main = phone.start();
		received("connected 203.0.113.1:12000");
		phone.locate(LocationManager.GPS_PROVIDER, 7.119, -73.122, 0);
		// The report line is a space, the IMSI, then latitude and longitude.
		received(" " + Phone.IMSI + " 7.119 -73.122");
		// With no address from the geocoder, Conn.city stays empty.
		assertEquals("", Conn.city);
	}

	@Test
	public void oneLineAddressKeepsTheServer() {
		Address found = new Address(new Locale("es", "CO"));
		found.setAddressLine(0, "Calle 35 # 20-10, Bucaramanga, Santander, Colombia");
		// The whole address is on a single line, so the toast shows an empty city and the app
		// keeps its first server.
		HostGeocoder.addresses.add(found);
		phone.prepare(true, true, null);
		main = phone.start();
		phone.locate(LocationManager.GPS_PROVIDER, 7.119, -73.122, 0);
		assertTrue(phone.waitFor(5000, () -> ShadowToast.showedToast(
				"Está conectad@ con la Ciudad de Conectado al servidor:203.0.113.12.0 BETA 2")));
	}

	@Test
	public void regionChoosesItsServerForTheReconnection() throws Exception {
		located();
		assertTrue(phone.waitFor(5000, () -> ShadowToast.showedToast(
				"Está conectad@ con la Ciudad de BucaramangaConectado al servidor:203.0.113.32.0 BETA 2")));
		dispatch.drop();
		// After the drop, the link reconnects to the server chosen for the region rather than to
		// the first one.
		received("connected 203.0.113.3:12000");
	}

	@Test
	public void cityWithoutServerKeepsTheServer() {
		phone.prepare(true, true, "Calle 18 # 25-40|Pasto, Nariño|Colombia");
		main = phone.start();
		phone.locate(LocationManager.NETWORK_PROVIDER, 1.214, -77.281, 0);
		// A city the app has no server for still appears in the toast, with the first server kept.
		assertTrue(phone.waitFor(5000, () -> ShadowToast.showedToast(
				"Está conectad@ con la Ciudad de PastoConectado al servidor:203.0.113.12.0 BETA 2")));
	}

	@Test
	public void failingGeocoderAsksTheWebGeocoder() {
		phone.prepare(true, true, null);
		// With the platform geocoder failing, the app sends a GET to the web geocoder, and
		// dispatch answers with the address set here.
		HostGeocoder.error = "no geocoder";
		dispatch.address = "Carrera 3 # 10-20, Ibague, Tolima, Colombia";
		main = phone.start();
		phone.locate(LocationManager.GPS_PROVIDER, 4.438, -75.232, 0);
		received("<- GET /maps/api/geocode/json?latlng=4.438,-75.232&sensor=false HTTP/1.1");
		assertTrue(phone.waitFor(5000, () -> ShadowToast.showedToast("Está conectad@ con la Ciudad de Ibague.")));
		assertEquals("Tolima", Conn.dep);
	}

	@Test
	public void menuShowsTheSimInformation() {
		located();
		shadowOf(main).clickMenuItem(R.id.sim_info);
		String info = shadowOf(dialog()).getMessage().toString();
		// The message starts with the SIM serial followed by the IMSI. The first argument prints
		// the whole text if the assertion fails.
		assertTrue(info, info.startsWith("Id No. 8957101234567890123\nIMSI: " + Phone.IMSI));
	}

	@Test
	public void exitStopsConnAndQuitsAndBackMovesToTheBackground() {
		located();
		// Back moves the task to the background instead of finishing the activity.
		main.onBackPressed();
		assertTrue(shadowOf(main).isTaskMovedToBack());

		click(main, "Salir");
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog().isShowing());
		click(main, "Salir");
		// A security manager that throws on exit turns System.exit into an exception the test can
		// catch. checkPermission is empty so every other operation is still allowed, and the
		// manager is removed in finally so later tests run without it.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			press(dialog(), AlertDialog.BUTTON_POSITIVE);
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// Exiting also stops the Conn service.
		assertEquals(Conn.class.getName(), shadowOf(phone.app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void recreationKeepsTheScreenAndConfigurationRedrawsTheIcons() {
		located();
		offered("goto Calle 1|Ana|1234");
		phone.main.recreate();
		// recreate builds a new activity, so main must be fetched from the controller again.
		main = phone.main.get();
		assertEquals("Calle 1", text(R.id.dir1));
		assertTrue(shown(R.id.dir1) && shown(R.id.accept1));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.button19).getVisibility());

		Configuration keyboard = new Configuration(main.getResources().getConfiguration());
		// A keyboard configuration change must redraw both status icons with the tick.
		keyboard.keyboard = Configuration.KEYBOARD_QWERTY;
		phone.main.configurationChange(keyboard);
		assertEquals(R.drawable.tick_48, icon(R.id.imageView7));
		assertEquals(R.drawable.tick_48, icon(R.id.imageView6));
	}
}
