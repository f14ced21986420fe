/*
 * Robolectric tests of the driver's messaging: messages pushed by the dispatch server onto the
 * chat, free and fixed outgoing messages, the panic report, the Messaging screen and the Inbox.
 * Most tests begin with located(), then press buttons by their labels and check either the
 * server's log or the main screen's views.
 */
package gardaria.taxis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowKeyguardManager.ShadowKeyguardLock;
import org.robolectric.shadows.ShadowToast;

public class MessageTest extends Started {

	@Test
	public void chatShowsMessagesAndMessgTogglesIt() {
		located();
		dispatch.send("msg|Central|Hola conductor");
		assertTrue(phone.waitFor(5000, () -> shown(R.id.textView4)));
		assertEquals("Hola conductor", text(R.id.textView4));
		assertEquals("..", text(R.id.button13));
		dispatch.send("msg|Central|Segundo");
		// A newer message goes first, separated from the older ones by a blank line.
		assertTrue(phone.waitFor(5000, () -> text(R.id.textView4).equals("Segundo\n\nHola conductor")));

		// button19 hides the chat and turns button13's label from two dots to one, and button13
		// shows the chat again.
		main.findViewById(R.id.button19).performClick();
		assertFalse(shown(R.id.textView4));
		assertEquals(".", text(R.id.button13));
		main.findViewById(R.id.button13).performClick();
		assertTrue(shown(R.id.textView4));
	}

	@Test
	public void messagesReadTogetherAreAllShownAndTheScreenLocksAgain() throws InterruptedException {
		located();
		dispatch.send("msg|Central|Uno");
		// read() sleeps instead of idling the main looper, so both messages reach the link before
		// the screen handles either of them.
		read(() -> Conn.dataread, "msg\nCentral\nUno");
		dispatch.send("msg|Central|Dos");
		read(() -> Conn.dataread, "msg\nCentral\nDos");
		assertTrue(phone.waitFor(5000, () -> text(R.id.textView4).equals("Dos\n\nUno")));
		// The keyguard stays disabled while the messages are shown.
		ShadowKeyguardLock keyguard = Shadow.extract(MainActivity.keyguardLock);
		assertFalse(keyguard.isEnabled());

		// Pausing and resuming the main screen must release the wake lock and enable the keyguard
		// again.
		phone.main.pause().resume();
		assertFalse(MainActivity.wl.isHeld());
		assertTrue(keyguard.isEnabled());
	}

	@Test
	public void sendWritesAFreeMessage() {
		located();
		click(main, "Escribir mensaje");
		((EditText) shadowOf(dialog()).getView()).setText("VOY EN CAMINO");
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		received("msg VOY EN CAMINO");
		assertTrue(ShadowToast.showedToast("Mensaje Enviado."));
	}

	@Test
	public void messageWithoutLinkOrFixSendsNothing() {
		// The app starts with no region address and is never located, so no fix exists. None of
		// the three buttons may open a dialog or set the sending or panic flags.
		phone.prepare(true, true, null);
		main = phone.start();
		click(main, "Escribir mensaje");
		click(main, "Mensajes rapidos");
		click(main, "Panico");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(Conn.sending || Conn.panic);
	}

	@Test
	public void listSendsAFixedMessage() {
		located();
		click(main, "Mensajes rapidos");
		// Indexes count from zero, so this picks the second entry of the fixed list.
		shadowOf(dialog()).clickOnItem(1);
		received("msg HR");
	}

	@Test
	public void messagingScreenRepliesAndClears() {
		located();
		click(main, "Mensajeria");
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		Messaging screen = Robolectric.buildActivity(Messaging.class, request).setup().get();
		EditText field = screen.findViewById(R.id.editText1);
		field.setText("BORRADOR");
		click(screen, "Borrar");
		assertEquals("", field.getText().toString());
		field.setText("EN LA ESQUINA");
		click(screen, "Enviar");
		// Request code 2 is the one this test expects for Messaging. The result is delivered by
		// hand because a separately built activity never returns it on its own.
		shadowOf(main).callOnActivityResult(2, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		received("msg EN LA ESQUINA");
	}

	@Test
	public void panicSendsThePosition() {
		located();
		click(main, "Panico");
		received("policia 7.119 -73.122");
	}

	@Test
	public void inboxListsTheReceivedMessages() {
		located();
		click(main, "Recibidos");
		// started() takes the newest start intent and removes it. The first Inbox therefore shows
		// the empty marker, and the second one is built from the click made after the message
		// arrived.
		Inbox empty = Robolectric.buildActivity(Inbox.class, started(Inbox.class)).setup().get();
		assertEquals("<vacio>", text(empty, R.id.textView1));

		dispatch.send("msg|Central|Hola conductor");
		assertTrue(phone.waitFor(5000, () -> shown(R.id.textView4)));
		click(main, "Recibidos");
		Inbox inbox = Robolectric.buildActivity(Inbox.class, started(Inbox.class)).setup().get();
		// Each stored message is followed by a blank line, including the last one.
		assertEquals("Hola conductor\n\n", text(inbox, R.id.textView1));
	}
}
