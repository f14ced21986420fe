/*
 * Robolectric tests of the main screen's own server link, driven by its buttons: connecting and
 * disconnecting, Q codes sent as messages, messages read on that link that open Test and are kept
 * in received_msgs, and the raw data view with its GPRMC parser. The link state is read through
 * main.dataread and MainActivity.connected.
 */
package gardaria.taxis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;
import android.widget.TextView;

import org.robolectric.Robolectric;

public class OwnLinkTest extends Started {

	/**
	 * An NMEA RMC sentence at 4 degrees 36.000 minutes north and 74 degrees 04.500 minutes west.
	 * 36/60 gives 0.6 and 4.5/60 gives 0.075, and west makes the longitude negative, which yields
	 * 4.6 -74.075.
	 */
	static final String GPRMC = "$GPRMC,123519,A,0436.000,N,07404.500,W,0.0,0.0,230394,,,A";

	@org.junit.Test
	public void gpsReadConnectsReportsAndSendsTheCodes() {
		located();
		click(main, "Conectar con GPS");
		received("connected 203.0.113.10:12000");
		phone.locate(LocationManager.GPS_PROVIDER, 7.119, -73.122, 0);
		assertTrue(MainActivity.fixed_GPS);
		// Each code button sends msg followed by its own label.
		for (String code : new String[] {"QAP", "QLF", "QRX", "QSL", "QRA"}) {
			click(main, code);
			received("msg " + code);
		}
		assertEquals("Mensaje Enviado", text(R.id.textView11));
		click(main, "Servicio confirmado");
		received("<- Servicio confirmado.");
	}

	@org.junit.Test
	public void connectOpensTheLinkAndDcOrTheServerClosesIt() throws Exception {
		located();
		click(main, "Conectar");
		received("connected 203.0.113.10:12000");
		click(main, "Desconectar");
		received("closed 203.0.113.10:12000");

		click(main, "Conectar");
		assertTrue(phone.waitFor(5000, () -> MainActivity.connected));
		// Closing the connection from the server's side must clear MainActivity.connected within 2
		// s.
		dispatch.drop();
		assertTrue(phone.waitFor(2000, () -> !MainActivity.connected));
	}

	@org.junit.Test
	public void messagesOnTheLinkOpenTestAndAreKeptForTheInbox() throws InterruptedException {
		located();
		click(main, "Conectar");
		received("connected 203.0.113.10:12000");
		dispatch.send("msg|x|Hola");
		read(() -> main.dataread, "msg\nx\nHola");
		dispatch.send("msg|x|Chau");
		read(() -> main.dataread, "msg\nx\nChau");
		// Each message is appended to received_msgs after a semicolon.
		assertTrue(phone.waitFor(5000, () -> main.received_msgs.contains(";Chau")));
		// Each message starts Test, and started() returns the newest one first. The first call
		// therefore finds the second message and the next call finds the first.
		assertEquals("Chau", started(Test.class).getStringExtra("msg data"));
		Test screen = Robolectric.buildActivity(Test.class, started(Test.class)).setup().get();
		assertEquals("Hola", text(screen, R.id.textView1));
	}

	@org.junit.Test
	public void hhdhShowsTheDataAndStringingReadsTheSentence() throws InterruptedException {
		located();
		click(main, "Conectar");
		received("connected 203.0.113.10:12000");
		dispatch.send(GPRMC);
		read(() -> main.dataread, GPRMC);
		click(main, "Ver datos");
		assertEquals(GPRMC, text(R.id.textView4));
		click(main, "Leer GPRMC");
		assertEquals("4.6 -74.075", text(R.id.textView1));
		// Parsing the same sentence a second time gives the same text, so nothing builds up
		// between reads.
		click(main, "Leer GPRMC");
		assertEquals("4.6 -74.075", text(R.id.textView1));

		((TextView) main.findViewById(R.id.editText1)).setText("texto");
		click(main, "Borrar");
		assertEquals("", text(R.id.editText1));
	}
}
