package gardaria.taxis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;

public class StartTest extends Started {

	int icon(int id) {
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void linkConnectsAndReportsThePositionEveryTenSeconds() {
		located();
		received("connected 203.0.113.1:12000");
		assertNotNull(shadowOf(phone.conn.get()).getLastForegroundNotification());
		assertTrue(phone.waitFor(2000, () -> icon(R.id.imageView7) == R.drawable.tick_48));
		assertEquals(R.drawable.tick_48, icon(R.id.imageView6));
	}
}
