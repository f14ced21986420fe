/*
 * Shows the service text passed in the intent next to a confirmation countdown that reads
 * MainActivity's confirm_min and confirm_sec, then finishes with a result. Confirming returns a
 * reply, and going back returns the time left. The static time view lets MainActivity redraw the
 * countdown while this screen is open, and time_update does nothing until a Confirm has set it.
 */
package gardaria.taxis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

public class Confirm extends Activity {

	/**
	 * Static so that MainActivity.confirmCountdown() can redraw the time left through time_update.
	 * It points at the view of the most recently created Confirm.
	 */
	static TextView time;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm);

		time = (TextView) findViewById(R.id.textView2);
		TextView tv1 = (TextView) findViewById(R.id.textView1);
		tv1.setText(getIntent().getStringExtra("service data"));
		// Draws the current time at once, so the screen does not keep the layout's own text until
		// the next update.
		time_update();
	}

	public static void time_update() {
		if (time != null) {
			time.setText(time_left());
		}
	}

	static String time_left() {
		// Seconds are zero-padded to two digits and minutes are not, so 11 and 9 reads 11:09 and 0
		// and 5 reads 0:05.
		return MainActivity.confirm_min + ":" + String.format("%02d", MainActivity.confirm_sec);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_confirm, menu);
		return true;
	}

	public void Confirmed(View v) {
		reply("Servicio confirmado.", "");
	}

	/**
	 * Leaving while the countdown goes on hands back the time left, so MainActivity shows button1
	 * (regreso) to come back.
	 */
	@Override
	public void onBackPressed() {
		reply("", time_left());
	}

	/**
	 * Both extras are always set and one of them is empty. The result code is RESULT_OK either
	 * way, so only the extras tell a confirmation from a departure.
	 */
	private void reply(String reply, String time) {
		Intent intent = new Intent();
		intent.putExtra("reply", reply);
		intent.putExtra("time", time);
		setResult(RESULT_OK, intent);
		finish();
	}
}
