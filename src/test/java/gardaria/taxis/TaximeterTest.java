/*
 * Robolectric tests of the Taximeter screen opened from the main screen. They cover the unit
 * counter drawn as segment-digit images, starting only once a speed reading exists, the total with
 * a surcharge check box, and the total and labels kept across back, saved state and a brand new
 * screen.
 */
package gardaria.taxis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TaximeterTest extends Started {

	ActivityController<Taximeter> meter() {
		located();
		click(main, "Taximetro");
		// The screen is built from the intent MainActivity started, because clicking the button
		// does not create the activity in Robolectric.
		return Robolectric.buildActivity(Taximeter.class, started(Taximeter.class)).setup();
	}

	static int digit(Taximeter meter, int id) {
		// imageView3 holds the last digit and imageView2 the one before it, so the starting 25
		// units show as seg_2 then seg_5.
		return shadowOf(((ImageView) meter.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static String fare(Taximeter meter) {
		return text(meter, R.id.textView2);
	}

	@Test
	public void meterCountsWithSpeedAndTotalsWithSurcharges() {
		ActivityController<Taximeter> controller = meter();
		Taximeter meter = controller.get();
		assertEquals(R.drawable.seg_5, digit(meter, R.id.imageView3));
		assertEquals(R.drawable.seg_2, digit(meter, R.id.imageView2));
		// A fix with speed 12 lets the meter start. Reaching seg_7 within 8 s means at least two
		// units were added.
		phone.locate(LocationManager.GPS_PROVIDER, 7.119, -73.122, 12);
		click(meter, "Iniciar");
		assertTrue(phone.waitFor(8000, () -> digit(meter, R.id.imageView3) == R.drawable.seg_7));
		assertTrue(MainActivity.units >= 27);

		((CheckBox) meter.findViewById(R.id.checkBox3)).setChecked(true);
		click(meter, "Detener");
		assertEquals("Total: $7000", fare(meter));
		assertFalse(MainActivity.tax_start);
	}

	@Test
	public void withoutSpeedTheMeterDoesNotStart() {
		phone.prepare(true, true, null);
		main = phone.start();
		click(main, "Taximetro");
		Taximeter meter = Robolectric.buildActivity(Taximeter.class, started(Taximeter.class)).setup().get();
		click(meter, "Iniciar");
		assertFalse(MainActivity.tax_start);
		// The Iniciar label staying on screen shows the meter did not start.
		assertTrue(find(meter.getWindow().getDecorView(), "Iniciar") != null);
	}

	@Test
	public void labelsAreKeptAcrossSendAndRecreationAndBackIsIgnored() {
		ActivityController<Taximeter> controller = meter();
		// A fix with speed 0 is given before starting, and stopping at once shows a total of 3500.
		phone.locate(LocationManager.GPS_PROVIDER, 7.119, -73.122, 0);
		click(controller.get(), "Iniciar");
		click(controller.get(), "Detener");
		assertEquals("Total: $3500", fare(controller.get()));

		controller.get().onBackPressed();
		// Back is ignored, and the screen does not finish.
		assertFalse(controller.get().isFinishing());
		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// A screen rebuilt from the saved bundle shows the same total.
		Taximeter recreated = Robolectric.buildActivity(Taximeter.class).setup(saved).get();
		assertEquals("Total: $3500", fare(recreated));

		click(controller.get(), "Volver");
		assertTrue(controller.get().isFinishing());
		// A new screen with no saved state still shows the total and the Iniciar label, so both
		// live beyond the activity. Started.stop clears MainActivity.cost_text and button_text
		// between tests.
		Taximeter again = Robolectric.buildActivity(Taximeter.class).setup().get();
		assertEquals("Total: $3500", fare(again));
		assertTrue(find(again.getWindow().getDecorView(), "Iniciar") != null);
	}
}
