/*
 * Shows the pairing screen with no title bar. Pressing the pairing button opens TabsActivity and
 * finishes this activity, so Back does not return to the pairing screen.
 */
package com.eltavia.kgoal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class PairingActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try{

		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pair_layout);

		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}
	
	public void onPairingButtonClicked (View view) {
		Intent intent = new Intent(this, TabsActivity.class);
		startActivity(intent);
		finish();
	}
}
