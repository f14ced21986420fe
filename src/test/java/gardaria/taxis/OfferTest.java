/*
 * Robolectric tests of the offer flow: a goto offer and its countdown, accepting it and the
 * arrival-time question, cancelling, confirming with the client's code, calling the client, open
 * offers announced in messages, and the New_Service and Confirm screens that MainActivity opens
 * for results. The helpers accept an offer, bring up an open offer, type a code into the latest
 * dialog, fetch the intent started for a request code, and feed a finished screen's result back
 * through callOnActivityResult. That last step is needed because separately built activities never
 * return results on their own.
 */
package gardaria.taxis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class OfferTest extends Started {

	/**
	 * Bar-separated fields after goto: the address, the client's name, and the code that
	 * confirmChecksTheClientsCode enters as the correct one.
	 */
	static final String OFFER = "goto Calle 1|Ana|1234";

	void accepted(String offer) {
		located();
		offered(offer);
		// Clicks the accept button by whatever label it shows at that moment, because the label
		// carries the seconds left.
		click(main, text(R.id.accept1));
		received("Servicio aceptado.");
	}

	void openOffer() {
		located();
		// An open offer arrives as a message with its address between asterisks. The main screen
		// then shows that address and the three time buttons.
		dispatch.send("msg|Central|Ningun movil cerca *Calle 5 # 3*");
		assertTrue(phone.waitFor(5000, () -> shown(R.id.button14)));
		assertEquals("Calle 5 # 3", text(R.id.dir1));
		assertTrue(shown(R.id.button15) && shown(R.id.button16));
	}

	void codeGiven(String code) {
		((EditText) shadowOf(dialog()).getView()).setText(code);
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
	}

	@Test
	public void offerCountsDownAndExpires() {
		located();
		offered(OFFER);
		assertEquals("Calle 1", text(R.id.dir1));
		// The label reaching 8 shows the countdown is running. The expiry reply is then awaited
		// for up to 15 s through received().
		assertTrue(phone.waitFor(3000, () -> text(R.id.accept1).equals("Aceptar (8)")));
		received("Servicio caducado.");
		assertTrue(phone.waitFor(2000, () -> !shown(R.id.dir1) && !shown(R.id.accept1)));
	}

	@Test
	public void acceptShowsTheClientAndAsksForTheArrivalTime() {
		accepted(OFFER);
		assertEquals("Ana", text(R.id.textView3));
		assertTrue(shown(R.id.textView3) && shown(R.id.button9) && shown(R.id.button11));
		assertFalse(shown(R.id.button10) || shown(R.id.accept1));
		// The arrival dialog's negative button sends 5 min. cancelAsksAndAbortsTheService uses the
		// positive button, which sends 15 min together with the address.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		received("msg 5 min");

		// A second offer that arrives while a service is running is declined without the driver
		// doing anything.
		dispatch.send("goto Calle 9|Luis|99");
		received("Servicio no aceptado.");
	}

	@Test
	public void openOfferAnsweredInFiveMinutes() {
		openOffer();
		click(main, "5 min");
		received("Servicio aceptado.");
		received("msg Calle 5 # 3 en 5 min");
		assertTrue(shown(R.id.button17) && shown(R.id.button18));
		assertFalse(shown(R.id.button14));
	}

	@Test
	public void openOfferTakenInFifteenMinutes() {
		openOffer();
		click(main, "15 min");
		received("Servicio aceptado.");
		assertTrue(shown(R.id.button17) && shown(R.id.button18));
	}

	@Test
	public void openOfferTimesOut() {
		openOffer();
		// Left unanswered, the open offer must lapse on its own within 14 s, after which button13
		// must be enabled again.
		assertTrue(phone.waitFor(14000, () -> !shown(R.id.button14) && !shown(R.id.dir1)));
		assertTrue(main.findViewById(R.id.button13).isEnabled());
	}

	@Test
	public void cancelAsksAndAbortsTheService() {
		accepted(OFFER);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		received("msg Calle 1 en 15 min");
		click(main, "Cancelar servicio");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		received("Servicio abortado.");
		assertTrue(ShadowToast.showedToast("Su Servicio ha sido Cancelado."));
		assertFalse(shown(R.id.button9) || shown(R.id.textView3) || MainActivity.service_on);
	}

	@Test
	public void openOfferCancelAbortsTheService() {
		openOffer();
		click(main, "10 min");
		click(main, "Cancelar oferta");
		// Declining the cancel question must keep the open offer in place, with service_msg still
		// set and no cancellation toast.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(shown(R.id.button17) && MainActivity.service_msg);
		assertFalse(ShadowToast.showedToast("Su Servicio ha sido Cancelado."));
		click(main, "Cancelar oferta");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		received("Servicio abortado.");
		assertFalse(shown(R.id.button17) || MainActivity.service_msg);
	}

	@Test
	public void confirmChecksTheClientsCode() {
		accepted(OFFER);
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		click(main, "Confirmar servicio");
		codeGiven("4321");
		assertTrue(ShadowToast.showedToast("Clave Incorrecta. Por favor verifique e intente de nuevo."));
		assertTrue(shown(R.id.textView3));
		click(main, "Confirmar servicio");
		codeGiven("1234");
		received("Servicio confirmado.");
		assertFalse(shown(R.id.textView3) || MainActivity.service_on);
	}

	@Test
	public void openOfferConfirmChecksTheCode() {
		openOffer();
		click(main, "5 min");
		click(main, "Confirmar oferta");
		// An open offer is confirmed even with an empty code.
		codeGiven("");
		received("Servicio confirmado.");
		assertFalse(shown(R.id.button17) || shown(R.id.button18));
	}

	@Test
	public void confirmInTolimaNeedsNoCode() {
		// With a Tolima address and coordinates, once Conn.dep reads Tolima, confirming the
		// service opens no code dialog at all.
		phone.prepare(true, true, "Carrera 3 # 10-20|Ibague, Tolima|Colombia");
		main = phone.start();
		received("connected 203.0.113.1:12000");
		phone.locate(LocationManager.GPS_PROVIDER, 4.438, -75.232, 0);
		assertTrue(phone.waitFor(5000, () -> Conn.dep.equals("Tolima")));
		offered(OFFER);
		click(main, text(R.id.accept1));
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		click(main, "Confirmar servicio");
		received("Servicio confirmado.");
		assertTrue(ShadowToast.showedToast("Su Servicio ha sido Confirmado."));
	}

	@Test
	public void callDialsTheClientsPhone() {
		// The sixth field is the client's phone number. It makes the call button appear and
		// becomes the tel: data of the dial intent.
		accepted("goto Calle 1|Ana|1234|Cra 2|Ref|3001234567");
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(shown(R.id.button10));
		click(main, "Llamar");
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:3001234567", dial.getDataString());
	}

	/** New_Service opened by tryout with the offer, as MainActivity starts it. */
	ActivityController<New_Service> newService() {
		located();
		offered(OFFER);
		click(main, "Nueva oferta");
		// Request code 0 is the intent MainActivity started for New_Service.
		ActivityController<New_Service> screen = Robolectric.buildActivity(New_Service.class, request(0)).setup();
		assertEquals("Calle 1", text(screen.get(), R.id.textView7));
		assertEquals("Ana", text(screen.get(), R.id.textView2));
		return screen;
	}

	/** The next screen that MainActivity started for the given request code. */
	Intent request(int code) {
		// Start requests are consumed newest first, and those with other codes are discarded on
		// the way. Each call therefore sees only requests that earlier calls have not already
		// taken.
		for (IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null;) {
			if (next.requestCode == code) {
				return next.intent;
			}
		}
		throw new AssertionError("no request " + code);
	}

	/** Hands a finished screen's reply back to MainActivity, as Android does. */
	void replied(Activity screen, int code) {
		// Waits up to 20 s because an unanswered New_Service finishes itself when its own
		// countdown runs out, which the expired case relies on.
		assertTrue(phone.waitFor(20000, screen::isFinishing));
		shadowOf(main).callOnActivityResult(code, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// Idling lets MainActivity act on the result before the test checks the log or the views.
		phone.idle();
	}

	@Test
	public void newOfferAcceptedOpensTheConfirmationCountdown() {
		ActivityController<New_Service> offer = newService();
		click(offer.get(), "Aceptar");
		replied(offer.get(), 0);
		received("Servicio aceptado.");
		Confirm confirm = Robolectric.buildActivity(Confirm.class, request(1)).setup().get();
		assertTrue(text(confirm, R.id.textView1).startsWith("goto Calle 1\nAna"));
		// Starting from confirm_min 12 and confirm_sec 0, one tick gives 11:59.
		assertTrue(phone.waitFor(3000, () -> text(confirm, R.id.textView2).equals("11:59")));
	}

	@Test
	public void newOfferRejectedOrExpiredSendsItsReply() {
		ActivityController<New_Service> offer = newService();
		click(offer.get(), "Rechazar");
		replied(offer.get(), 0);
		received("Servicio no aceptado.");

		ActivityController<New_Service> again = Robolectric.buildActivity(New_Service.class,
				new Intent().putExtra("service data", OFFER.replace('|', '\n'))).setup();
		replied(again.get(), 0);
		received("Servicio caducado.");
	}

	@Test
	public void newOfferFreesItsBeepsAndLeavingStopsTheCountdown() {
		List<ShadowMediaPlayer> beeps = new ArrayList<ShadowMediaPlayer>();
		// Every MediaPlayer created is collected, so the test can see the first beep reach the END
		// state, the state a released player is in.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(shadow));
		phone.prepare(true, true, null);
		ActivityController<New_Service> offer = Robolectric.buildActivity(New_Service.class,
				new Intent().putExtra("service data", OFFER.replace('|', '\n'))).setup();
		assertTrue(phone.waitFor(3000, () -> !beeps.isEmpty() && beeps.get(0).getState() == ShadowMediaPlayer.State.END));

		offer.get().onBackPressed();
		offer.pause().stop().destroy();
		String left = text(offer.get(), R.id.textView1);
		// Idles for the full 1.5 s. An unchanged label shows that no countdown tick reaches the
		// destroyed screen.
		phone.waitFor(1500, () -> false);
		assertEquals(left, text(offer.get(), R.id.textView1));
	}

	@Test
	public void confirmationLeftComesBackAndConfirms() {
		ActivityController<New_Service> offer = newService();
		click(offer.get(), "Aceptar");
		replied(offer.get(), 0);
		Confirm confirm = Robolectric.buildActivity(Confirm.class, request(1)).setup().get();
		confirm.onBackPressed();
		replied(confirm, 1);
		assertTrue(shown(R.id.button1));

		click(main, "Volver a confirmacion");
		Confirm again = Robolectric.buildActivity(Confirm.class, request(1)).setup().get();
		click(again, "Confirmar");
		replied(again, 1);
		received("Servicio confirmado.");
		assertFalse(shown(R.id.button1));
	}

	@Test
	public void confirmationRunDownSendsNotConfirmed() {
		ActivityController<New_Service> offer = newService();
		// Three seconds on the clock let the confirmation countdown run out while received() is
		// waiting.
		MainActivity.confirm_min = 0;
		MainActivity.confirm_sec = 3;
		click(offer.get(), "Aceptar");
		replied(offer.get(), 0);
		received("Servicio no confirmado.");
		// Running out puts confirm_min back to 12 for the next service.
		assertEquals(12, (int) MainActivity.confirm_min);
	}
}
