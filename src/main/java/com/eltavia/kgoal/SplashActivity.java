/*
 * Shows the splash layout for one second, then finishes itself after routing the user onward. It
 * goes to the welcome screens on first launch, to SignUpActivity when the stored user id is -1,
 * and to TabsActivity otherwise. Before any layout is set, the saved language is applied to the
 * app's resources so later screens use it. The chosen locale is kept in myLocale so that
 * configuration changes can reapply it.
 */
package com.eltavia.kgoal;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.crittercism.app.Crittercism;
import com.eltavia.kgoal.manager.SharedPreferencesManager;
import com.eltavia.kgoal.welcome.WelcomeFragmentActivity;

import java.util.Locale;

public class SplashActivity extends Activity {
	
	private Locale myLocale;
	private final String LOG_TAG = SplashActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		try{
			loadLocale();
			requestWindowFeature(Window.FEATURE_NO_TITLE); // to remove the title
			setContentView(R.layout.activity_splash);
		
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			
				@Override
				public void run() {
					
					try{
						// The user left the splash with Back before the second was up.
						if (isFinishing()) {
							return;
						}
						SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(SplashActivity.this);
						
						//check whether it is first time that app is opening
						boolean isFirstAppLaunch = prefsManager.getFirstAppLaunch();
							
						// The flag is cleared before navigating, so the welcome screens appear
						// only on the first launch.
						if (isFirstAppLaunch) { // if this is first time
							prefsManager.saveFirstAppLaunch(false);
								
							Intent welcomeNavigationIntent = new Intent(SplashActivity.this, WelcomeFragmentActivity.class);
							startActivity(welcomeNavigationIntent);
							
						} else if(prefsManager.getUserId() == -1) { // if this is second time and app was not logged in with mail-id password yet
							
							Intent signUpNavigationIntent = new Intent(SplashActivity.this, SignUpActivity.class);
							signUpNavigationIntent.putExtra("navigation_state", true);
							startActivity(signUpNavigationIntent);
								
						} else { // if this is second time and app was logged in with mail-id password already
							Intent tabsIntent = new Intent(SplashActivity.this, TabsActivity.class);
							tabsIntent.putExtra("navigation_state", true);
							prefsManager.setTabsPairScreenNavigation(true);
							startActivity(tabsIntent);
						}
						// Finishing after every branch keeps the splash off the back stack.
						finish();
						
					}catch (Exception e) {
						Log.e(LOG_TAG, "Exception in " + getClass().getEnclosingMethod().toString() + "\n" + e.toString());
						e.printStackTrace();
					}
				}
			}, 1000);
			
			// Crash reporting is initialized right away, while the navigation above runs only
			// after the one-second delay.
			Crittercism.initialize(getApplicationContext(), getString(R.string.CRITTERCISM_APP_KEY));							
							
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
			e.printStackTrace();
		}
	}
	
	public void loadLocale()
	{
		String language;
		SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(this);
		int lang = prefs.getLanguage(); // 0 = english, 1 = french, 2 = polish
		// Codes 3, 4 and 5 map to Russian, Italian and German, and any other value, including 0,
		// falls back to English. For example, lang 2 gives "pl".
		if (lang == 1) language = "fr";
		else if (lang == 2) language = "pl";
		else if (lang == 3) language = "ru";
		else if (lang == 4) language = "it";
		else if (lang == 5) language = "de";
		else language = "en";
		
		changeLang(language);
	}
	public void changeLang(String lang)
	{
		// An empty code leaves the current locale untouched.
		if (lang.equalsIgnoreCase("")) return;
		myLocale = new Locale(lang);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}	
	@Override
	public void onConfigurationChanged(Configuration newconfig)
	{
		super.onConfigurationChanged(newconfig);
		// Without this, a system configuration change would replace the locale set by changeLang.
		// myLocale stays null until changeLang has run.
		if (myLocale != null)
		{
			newconfig.locale = myLocale;
			Locale.setDefault(myLocale);
			getResources().updateConfiguration(newconfig, getResources().getDisplayMetrics());
		}
	}	
}
