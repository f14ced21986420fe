/*
 * Shows the "msg data" extra as one scrolling text. The text is split on ";", the first field is
 * dropped, and each remaining field is followed by a blank line. Empty data shows a placeholder
 * instead.
 */
package gardaria.taxis;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.widget.TextView;

public class Inbox extends Activity {
	
	 public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_inbox);
	        
	        
	        
	        String data = getIntent().getExtras().get("msg data").toString();
	        
	        
	        
	        TextView tv1 = (TextView) findViewById(R.id.textView1);
	        
	        if(!data.equals("")){
	        
		        String data_split[] = data.split("\\;");
		        String messages = "";
		        	
				// Starting at 1 skips the first field: "n;a;b" displays "a\n\nb\n\n".
				for(int i=1;i<data_split.length;i++){
					
					messages += data_split[i] + "\n\n";
					
				}
				tv1.setMovementMethod(new ScrollingMovementMethod());
		        tv1.setText(messages);
				
	        }else{
	        	
	        	 tv1.setText("<vacio>");        
	        }
	        
	        
	 }

	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        getMenuInflater().inflate(R.menu.activity_inbox, menu);
	        return true;
	    }
	

}
