/*
 * Shows a taxi meter as three seven-segment digit images and, when stopped, turns the count in
 * MainActivity.units into a fare plus the checked surcharges. The counter state lives in
 * MainActivity's static fields (units, dec, uni, tax_start, cost_text, button_text). The digit
 * views are kept in static fields so the static tax_update can redraw them through the update
 * Runnable. onCreate rebuilds the display from that shared state, taximetro starts and stops the
 * count, and send copies the button and total texts back to MainActivity before finishing, so a
 * later instance without saved state shows the same values.
 */
package gardaria.taxis;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class Taximeter extends Activity {

	/**
	 * Static so tax_update, which runs without an instance, can reach them; each onCreate rebinds
	 * them to its own layout's views.
	 */
	static ImageView min, deci, cent;
	public static final Handler hdlr = new Handler();
	/**
	 * Wraps tax_update in a Runnable so the redraw can be posted to hdlr.
	 */
	public static final Runnable update = new Runnable() {
		public void run() {
			tax_update(); 
	 }
	};

	/**
	 * Digits onCreate picks for the tens, units and hundreds images, held as one-character
	 * strings.
	 */
	String tensDigit = "0";
	String unitsDigit = "0";
	String hundredsDigit = "0";
	
	/**
	 * Surcharges added on stop, one per checked box: door for checkBox1, holiday for checkBox2,
	 * airport for checkBox3 and terminal for checkBox4.
	 */
	Integer door = 600;
	Integer airport = 3500;
	Integer terminal = 500;
	Integer holiday = 1700;
	/**
	 * Reset to 0 on start; on stop it becomes the surcharges plus the fare.
	 */
	Integer total = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_taximeter);

		deci = (ImageView) findViewById(R.id.imageView2);
		min = (ImageView) findViewById(R.id.imageView3);
		cent = (ImageView) findViewById(R.id.imageView5);
		
		Button b1 = (Button) findViewById(R.id.button4);
		TextView tw = (TextView) findViewById(R.id.textView2);

		// Saved state uses the keys written in onSaveInstanceState; without it, the texts last
		// stored by send are shown.
		if (savedInstanceState != null) {
			b1.setText(savedInstanceState.getString("button"));
			tw.setText(savedInstanceState.getString("value"));
		}
		else {
			b1.setText(MainActivity.button_text);
			tw.setText(MainActivity.cost_text);
		}
		// Below 100 units the hundreds image is hidden. A dec or uni of -1 means tax_update has
		// just drawn 9 and left its -1 marker, so 9 is drawn here too.
		if (MainActivity.units < 100){
			cent.setVisibility(View.INVISIBLE);
			if (MainActivity.dec == -1){
				tensDigit = "9";
			}
			else{
				tensDigit = MainActivity.dec.toString();
			}
			if (MainActivity.uni == -1){
				unitsDigit = "9";
			}
			else{
				unitsDigit = MainActivity.uni.toString();
			}
		}
		else{
			cent.setVisibility(View.VISIBLE);
			// Takes the first character of units, e.g. units 245 gives "2".
			hundredsDigit = MainActivity.units.toString().substring(0, 1);
			if (MainActivity.dec == -1){
				tensDigit = "9";
			}
			else{
				tensDigit = MainActivity.dec.toString();
			}
			if (MainActivity.uni == -1){
				unitsDigit = "9";
			}
			else{
				unitsDigit = MainActivity.uni.toString();
			}
		}

		// Each digit string maps to its seg_ drawable; a string outside "0" to "9" leaves the
		// image as the layout set it.
		if (hundredsDigit.equals("0")){
			cent.setImageResource(R.drawable.seg_0);
		}
		else if (hundredsDigit.equals("1")){
			cent.setImageResource(R.drawable.seg_1);
		}
		else if (hundredsDigit.equals("2")){
			cent.setImageResource(R.drawable.seg_2);
		}
		else if (hundredsDigit.equals("3")){
			cent.setImageResource(R.drawable.seg_3);
		}
		else if (hundredsDigit.equals("4")){
			cent.setImageResource(R.drawable.seg_4);
		}
		else if (hundredsDigit.equals("5")){
			cent.setImageResource(R.drawable.seg_5);
		}
		else if (hundredsDigit.equals("6")){
			cent.setImageResource(R.drawable.seg_6);
		}
		else if (hundredsDigit.equals("7")){
			cent.setImageResource(R.drawable.seg_7);
		}
		else if (hundredsDigit.equals("8")){
			cent.setImageResource(R.drawable.seg_8);
		}
		else if (hundredsDigit.equals("9")){
			cent.setImageResource(R.drawable.seg_9);
		}

		if (tensDigit.equals("0")) deci.setImageResource(R.drawable.seg_0);
		else if (tensDigit.equals("1")) deci.setImageResource(R.drawable.seg_1);
		else if (tensDigit.equals("2")) deci.setImageResource(R.drawable.seg_2);
		else if (tensDigit.equals("3")) deci.setImageResource(R.drawable.seg_3);
		else if (tensDigit.equals("4")) deci.setImageResource(R.drawable.seg_4);
		else if (tensDigit.equals("5")) deci.setImageResource(R.drawable.seg_5);
		else if (tensDigit.equals("6")) deci.setImageResource(R.drawable.seg_6);
		else if (tensDigit.equals("7")) deci.setImageResource(R.drawable.seg_7);
		else if (tensDigit.equals("8")) deci.setImageResource(R.drawable.seg_8);
		else if (tensDigit.equals("9")) deci.setImageResource(R.drawable.seg_9);

		if (unitsDigit.equals("0")) min.setImageResource(R.drawable.seg_0);
		else if (unitsDigit.equals("1")) min.setImageResource(R.drawable.seg_1);
		else if (unitsDigit.equals("2")) min.setImageResource(R.drawable.seg_2);
		else if (unitsDigit.equals("3")) min.setImageResource(R.drawable.seg_3);
		else if (unitsDigit.equals("4")) min.setImageResource(R.drawable.seg_4);
		else if (unitsDigit.equals("5")) min.setImageResource(R.drawable.seg_5);
		else if (unitsDigit.equals("6")) min.setImageResource(R.drawable.seg_6);
		else if (unitsDigit.equals("7")) min.setImageResource(R.drawable.seg_7);
		else if (unitsDigit.equals("8")) min.setImageResource(R.drawable.seg_8);
		else if (unitsDigit.equals("9")) min.setImageResource(R.drawable.seg_9);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_taximeter, menu);
		return true;
	}

	/**
	 * Stores the button caption and the total label in MainActivity so the next onCreate without
	 * saved state shows them, then closes the screen.
	 */
	public void send(View v) {
		Button b1 = (Button) findViewById(R.id.button4);
		TextView tw = (TextView) findViewById(R.id.textView2);
		MainActivity.cost_text = tw.getText().toString(); 
		MainActivity.button_text = b1.getText().toString();
		finish();
	}
	
	@Override
	public void onBackPressed() { // back key is ignored
	}
	
	/**
	 * These keys must match the ones onCreate reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Button b1 = (Button) findViewById(R.id.button4);
		TextView tw = (TextView) findViewById(R.id.textView2);
		outState.putString("button", b1.getText().toString());
		outState.putString("value", tw.getText().toString());
	}

	public void taximetro(View v) {
		// Assigns, then tests: fixed_GPS is set to whether MainActivity.speed is non-null, and the
		// button does nothing while speed is null.
		if (MainActivity.fixed_GPS = MainActivity.speed != null) {
			Button b1 = (Button) findViewById(R.id.button4);
			TextView tw = (TextView) findViewById(R.id.textView2);
			// The caption is the toggle state: "Iniciar" starts a count and "Detener" stops it;
			// any other text does nothing.
			if (b1.getText().equals("Iniciar")) {
				b1.setText("Detener");
				tw.setText("");
				total = 0;
				// The display restarts at 25 with the hundreds digit hidden, and tax_start is set
				// before MainActivity.taximetro is called.
				deci.setImageResource(R.drawable.seg_2);
				min.setImageResource(R.drawable.seg_5);
				cent.setVisibility(View.INVISIBLE);
				MainActivity.tax_start = true; 
				MainActivity.taximetro(v);
			}
			else if (b1.getText().equals("Detener")) {
				b1.setText("Iniciar");
				MainActivity.tax_start = false;
				CheckBox cb1 = (CheckBox) findViewById(R.id.checkBox1);
				CheckBox cb2 = (CheckBox) findViewById(R.id.checkBox2);
				CheckBox cb3 = (CheckBox) findViewById(R.id.checkBox3);
				CheckBox cb4 = (CheckBox) findViewById(R.id.checkBox4);
				// Surcharges go in first and the fare is added after them.
				if (cb1.isChecked()) total += door;
				if (cb2.isChecked()) total += holiday;
				if (cb3.isChecked()) total += airport;
				if (cb4.isChecked()) total += terminal;
				Integer fare = 0;
				// Below 50 units a flat 3500 applies. 3500 does not end in "50", so it is rounded
				// to one decimal of thousands ("3.5") and stays 3500. From 50 units up, the fare
				// is units*70: 61 units give 4270, formatted as "4.3" and so 4300; 65 units give
				// 4550, which ends in 50 and becomes 4600.
				if (MainActivity.units < 50){   // minimum fare
					Integer minimum = 3500;
					if (minimum.toString().endsWith("50")) fare = minimum + 50;
					else fare = (int) (Double.parseDouble(String.format(Locale.US, "%.1f", Double.parseDouble(minimum.toString()) / 1000.0)) * 1000.0);
				}
				else {
					// fares ending in 50 are rounded up, others to the nearest hundred
					if (Integer.valueOf(MainActivity.units*70).toString().endsWith("50")) fare = MainActivity.units*70 + 50;
					else fare = (int) (Double.parseDouble(String.format(Locale.US, "%.1f", Double.parseDouble(Integer.valueOf(MainActivity.units*70).toString()) / 1000.0)) * 1000.0);
				}
				// For example, door and holiday checked with 61 units gives 600+1700+4300 = 6600,
				// shown as "Total: $6600".
				total += fare;
				tw.setText("Total: $" + total.toString());
			}
		}
	}

	/**
	 * Redraws the units image from MainActivity.uni. When uni is 0 it carries into the tens,
	 * raising dec by one and drawing it. It uses the static views, so a Taximeter onCreate must
	 * have run first.
	 */
	public static void tax_update() {
		switch(MainActivity.uni){
		case 0: 
			min.setImageResource(R.drawable.seg_0);
			MainActivity.dec += 1;
			switch(MainActivity.dec) {
			// The tens have wrapped to 0, so the hundreds image shows the digit for units of
			// exactly 100 to 900 (e.g. units 300 draws 3). At 100 it also makes the image visible
			// again after a start hid it.
			case 0:
				deci.setImageResource(R.drawable.seg_0);
				switch(MainActivity.units) {
				case 100: 
					cent.setVisibility(View.VISIBLE);
					cent.setImageResource(R.drawable.seg_1);
					break;
				case 200: 
					cent.setImageResource(R.drawable.seg_2);
					break;
				case 300: 
					cent.setImageResource(R.drawable.seg_3);
					break;
				case 400: 
					cent.setImageResource(R.drawable.seg_4);
					break;
				case 500: 
					cent.setImageResource(R.drawable.seg_5);
					break;
				case 600: 
					cent.setImageResource(R.drawable.seg_6);
					break;
				case 700: 
					cent.setImageResource(R.drawable.seg_7);
					break;
				case 800: 
					cent.setImageResource(R.drawable.seg_8);
					break;
				case 900: 
					cent.setImageResource(R.drawable.seg_9);
					break;
				}
				break;
			case 1: deci.setImageResource(R.drawable.seg_1);
			break;
			case 2: deci.setImageResource(R.drawable.seg_2);
			break;
			case 3: deci.setImageResource(R.drawable.seg_3);
			break;
			case 4: deci.setImageResource(R.drawable.seg_4);
			break;
			case 5: deci.setImageResource(R.drawable.seg_5);
			break;
			case 6: deci.setImageResource(R.drawable.seg_6);
			break;
			case 7: deci.setImageResource(R.drawable.seg_7);
			break;
			case 8: deci.setImageResource(R.drawable.seg_8);
			break;
			// dec becomes -1 after drawing 9, so the next carry's dec += 1 lands on 0 and reaches
			// the hundreds case.
			case 9: 
				MainActivity.dec = -1;
				deci.setImageResource(R.drawable.seg_9);
				break;
			}
			break;
		case 1: min.setImageResource(R.drawable.seg_1);
		break;
		case 2: min.setImageResource(R.drawable.seg_2);
		break;
		case 3: min.setImageResource(R.drawable.seg_3);
		break;
		case 4: min.setImageResource(R.drawable.seg_4);
		break;
		case 5: min.setImageResource(R.drawable.seg_5);
		break;
		case 6: min.setImageResource(R.drawable.seg_6);
		break;
		case 7: min.setImageResource(R.drawable.seg_7);
		break;
		case 8: min.setImageResource(R.drawable.seg_8);
		break;
		// uni becomes -1 after drawing 9; onCreate reads that -1 as 9.
		case 9:	
			MainActivity.uni = -1;
			min.setImageResource(R.drawable.seg_9);
			break;
		}
	}
}
