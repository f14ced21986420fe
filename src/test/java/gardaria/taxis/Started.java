/*
 * Base for the Robolectric tests. Each test gets a Phone and the Dispatch server, starts
 * MainActivity through helpers, drives it by button labels and dialogs, and waits on the server's
 * log. After each test, the timers that outlive activities are cancelled and the static fields of
 * Conn, MainActivity and Confirm are set back to their starting values, because those statics
 * carry over between tests run in one process.
 */
package gardaria.taxis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app started as Android starts it, with the dispatch stand-in as its server. */
@RunWith(RobolectricTestRunner.class)
public abstract class Started {

	/**
	 * The bar-separated address that located() passes to phone.prepare. Its city and region decide
	 * which server the app picks.
	 */
	static final String BUCARAMANGA = "Calle 35 # 20-10|Bucaramanga, Santander|Colombia";

	final Phone phone = new Phone();
	Dispatch dispatch;
	MainActivity main;

	@Before
	public void connect() throws IOException {
		// The log is cleared before each test, so received() only matches lines from the current
		// test.
		dispatch = Phone.dispatch();
		dispatch.log.clear();
	}

	/** Starts the app, connected, then gives it a GPS fix in Bucaramanga and waits for its report. */
	MainActivity located() {
		phone.prepare(true, true, BUCARAMANGA);
		main = phone.start();
		received("connected 203.0.113.1:12000");
		phone.locate(LocationManager.GPS_PROVIDER, 7.119, -73.122, 0);
		// Waiting for the report, which carries the IMSI and coordinates, ensures the app has a
		// fix before the test goes on.
		received(" " + Phone.IMSI + " 7.119 -73.122");
		return main;
	}

	/** Waits until the stand-in has printed a line that contains the text. */
	void received(String text) {
		// Waits up to 15 s, and the failure message prints the whole log.
		assertTrue("dispatch never printed " + text + " in " + dispatch.log,
				phone.waitFor(15000, () -> dispatch.log.stream().anyMatch(line -> line.contains(text))));
	}

	/** Waits, without running the main looper, until the link has read the text. */
	static void read(Supplier<String> link, String text) throws InterruptedException {
		// Polls every 50 ms for at most 100 tries, about 5 s. Sleeping instead of idling leaves
		// messages queued on the main thread unhandled.
		for (int i = 0; i < 100 && !link.get().equals(text); i++) {
			Thread.sleep(50);
		}
		assertEquals(text, link.get());
	}

	/** Clicks the button that shows the text, as a driver does. */
	static void click(Activity activity, String text) {
		View button = find(activity.getWindow().getDecorView(), text);
		assertTrue("no button " + text, button != null);
		button.performClick();
	}

	static View find(View view, String text) {
		// Only Buttons whose label equals the text exactly match. The search goes depth first and
		// returns the first match in child order, or null when none is found.
		if (view instanceof Button && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A dispatch offer ("goto") as the main screen shows it. */
	void offered(String offer) {
		dispatch.send(offer);
		// The accept label starts with Aceptar ( followed by the seconds left.
		assertTrue(phone.waitFor(5000, () -> shown(R.id.dir1) && text(R.id.accept1).startsWith("Aceptar (")));
	}

	/** The dialog on top, as the driver sees it. */
	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling runs what the click posted to the main looper before the caller checks the
		// results.
		phone.idle();
	}

	/** The next activity that the app started, of the given class. */
	Intent started(Class<?> screen) {
		// Robolectric hands out started intents newest first and removes each one it returns.
		// Intents of other screens skipped here are therefore lost to later calls.
		for (Intent next; (next = shadowOf(phone.app()).getNextStartedActivity()) != null;) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
				return next;
			}
		}
		throw new AssertionError("no " + screen.getSimpleName() + " started");
	}

	String text(int id) {
		return text(main, id);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		// Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@After
	public void stop() {
		if (main != null) {
			// These tasks belong to the activity, and cancelling them keeps their work from
			// running into the next test.
			main.conf_time.cancel();
			if (main.GPS_Get != null) {
				main.GPS_Get.cancel(true);
			}
		}
		// These Conn timers are static and are null when Conn never created them.
		for (java.util.Timer timer : new java.util.Timer[] {Conn.serv_timer, Conn.not_timer}) {
			if (timer != null) {
				timer.cancel();
			}
		}
		phone.stop();
		HostGeocoder.reset();
		// Each static below is reset to the value a fresh start expects. A new static of this kind
		// needs a reset here as well.
		Conn.connected = false;
		Conn.fixed_GPS = false;
		Conn.sending = Conn.send = Conn.panic = false;
		Conn.dataread = Conn.data_to_send = Conn.city = Conn.dep = "";
		Conn.time = Conn.not_time = Conn.timecon = 10;
		MainActivity.connected = MainActivity.fixed_GPS = MainActivity.sending = false;
		MainActivity.service_on = MainActivity.service_msg = MainActivity.tax_start = false;
		MainActivity.speed = MainActivity.old_speed = null;
		MainActivity.distance_acc = MainActivity.tax_count = 0;
		MainActivity.uni = 5;
		MainActivity.dec = 2;
		MainActivity.units = 25;
		// 12 minutes and 0 seconds, which shows as 11:59 after one tick in
		// newOfferAcceptedOpensTheConfirmationCountdown.
		MainActivity.confirm_min = 12;
		MainActivity.confirm_sec = 0;
		MainActivity.cost_text = "";
		MainActivity.button_text = "Iniciar";
		// Dropping the static view keeps time_update from writing into a screen left over from an
		// earlier test.
		Confirm.time = null;
	}
}
