package gardaria.taxis;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class New_Service extends Activity {
	/**
	 * Seconds left. countdown lowers this once per tick and, on reaching 0, replies "Servicio
	 * caducado." and finishes.
	 */
	Integer seconds_left = 15; 
	Timer countdown_timer = new Timer();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_new__service);

		// The first tick fires at once, so 15 becomes 14 without waiting a second.
		countdown_timer.schedule(new CountdownTask(), 0, 1000);

		// The extra needs at least two lines, and the first must be at least five characters long,
		// or lines[1] or the substring throws.
		String service_data =  getIntent().getExtras().get("service data").toString();
		TextView tv7 = (TextView) findViewById(R.id.textView7);
		String lines[] = service_data.split("\\r?\\n");
		String direccion = lines[0].substring(5);			
		tv7.setText(direccion);
		TextView tv2 = (TextView) findViewById(R.id.textView2);
		tv2.setText(lines[1]);
	}

	public void countdown() {
		if (seconds_left == 0){ 
			Intent intent = new Intent();
			intent.putExtra("reply", "Servicio caducado.");
			setResult(RESULT_OK, intent);
			// Without cancel, the timer would keep firing at 0 and call finish again every second.
			countdown_timer.cancel();
			finish();
		}
		else if (seconds_left == -1) {  
		}
		else {
			seconds_left -=1; 
			TextView tv1 = (TextView) findViewById(R.id.textView1);
			tv1.setText(seconds_left.toString());
			MediaPlayer a_tone = MediaPlayer.create(getBaseContext(), R.raw.beep);
			a_tone.setOnCompletionListener(Conn.release_player);
			a_tone.start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		countdown_timer.cancel();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_new__service, menu);
		return true;
	}

	/**
	 * Each exit cancels the countdown first so that no later tick sets another result.
	 */
	public void Accepted(View v) {
		Intent intent = new Intent();
		intent.putExtra("reply", "Servicio aceptado.");
		setResult(RESULT_OK, intent);
		countdown_timer.cancel();
		finish();
	}
	public void Rejected(View v) {
		Intent intent = new Intent();
		intent.putExtra("reply", "Servicio no aceptado.");
		setResult(RESULT_OK, intent);
		countdown_timer.cancel();
		finish();
	}
	private class CountdownTask extends TimerTask {
		public void run() {
			// Timer ticks run on a background thread, and views may only be touched on the UI
			// thread.
			runOnUiThread(new Runnable() {
				public void run() {
					countdown();
				}
			});
		}
	}
}
