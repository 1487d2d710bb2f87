/*
 * Shows TheConnect app offers when opened and sets isShow so MsjSdkService hides its floating
 * button; the screen closes itself the first time it resumes after a pause.
 */
package com.nortazo.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.haier.TheConnect;

public class MsjSdkActivity extends Activity {
	public static boolean isShow=false;
	private boolean isResume=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TheConnect.getInstance(this).showAppOffers(this, false);
		isResume=false;
		isShow=true;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Coming back after any pause ends the screen.
		if(isResume){
			finish();
			isShow=false;
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		isResume=true;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isShow=false;
	}
}
