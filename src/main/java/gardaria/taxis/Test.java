/*
 * Shows the text from the intent's msg data extra in one text view. The options menu only inflates
 * this screen's menu resource.
 */
package gardaria.taxis;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

public class Test extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);

		TextView tv1 = (TextView) findViewById(R.id.textView1);
		tv1.setText(getIntent().getStringExtra("msg data"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_test, menu);
		return true;
	}
}
