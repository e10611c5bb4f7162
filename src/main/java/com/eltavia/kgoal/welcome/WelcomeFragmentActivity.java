/*
 * Builds an eight-page welcome pager and sends the user on to sign-up or the main tabs once the
 * last page's Get Started button is pressed. onCreate fills fragmentsList in display order, and an
 * anonymous FragmentPagerAdapter serves those same instances to the static viewPager. The last
 * page's click, or the activity's own listener method, both reach finishWelcomeActivity, which
 * chooses the next screen from the stored user id. On a configuration change the stored language
 * choice is applied as the locale and the adapter is set again so the pages are rebuilt.
 */
package com.eltavia.kgoal.welcome;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Window;

import com.eltavia.kgoal.AppFragmentActivity;
import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.R;
import com.eltavia.kgoal.SignUpActivity;
import com.eltavia.kgoal.TabsActivity;
import com.eltavia.kgoal.listener.WelcomeGetStartedListener;
import com.eltavia.kgoal.manager.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class WelcomeFragmentActivity extends AppFragmentActivity implements WelcomeGetStartedListener {

	/**
	 * Position in this list is the pager position; getItem reads it by index, so the add order
	 * below defines page order.
	 */
	private List<Fragment> fragmentsList = new ArrayList<Fragment>();
	/**
	 * Static, so the value outlives this instance; onCreate reassigns it each time the activity is
	 * created.
	 */
	protected static FragmentPagerAdapter fragmentPagerAdapter;
	protected static ViewPager viewPager;

	private List<String> welcomeDetailsStrsList;
	private List<Drawable> drawablesList;
	private List<String> titlesStrsList;
	private List<Integer> imgBgColors;

	private SharedPreferencesManager prefsManager;

	private final String LOG_TAG = WelcomeFragmentActivity.class.getSimpleName();

	/**
	 * The page placed at position 1, kept static so getFirst can hand it out without going through
	 * the pager.
	 */
	private static WelcomeCustomFragment first;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception during setup is logged and swallowed, so the activity stays open even if
		// the pager never got its adapter.
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.welcome_main);

			prefsManager = SharedPreferencesManager.getInstance(this);

			// These lists are parallel: entry k of each, together with a color from imgBgColors,
			// feeds one custom page.
			welcomeDetailsStrsList = Arrays.asList(
					getResources().getString(R.string.first_fragment_details_str),
					getResources().getString(R.string.second_fragment_details_str),
					getResources().getString(R.string.third_fragment_details_str),
					getResources().getString(R.string.fourth_fragment_details_str),
					getResources().getString(R.string.recommended_technique_text));

			titlesStrsList = Arrays.asList(
					getResources().getString(R.string.welcome_first_title_str),
					getResources().getString(R.string.welcome_second_title_str),
					getResources().getString(R.string.welcome_third_title_str),
					getResources().getString(R.string.welcome_fourth_title_str),
					getResources().getString(R.string.recommended_technique_title));

			drawablesList = Arrays.asList(
					getResources().getDrawable(R.drawable.common_screen_logo_image),
					getResources().getDrawable(R.drawable.welcome_screen_screen2_image),
					getResources().getDrawable(R.drawable.welcome_screen_screen3_image),
					getResources().getDrawable(R.drawable.welcome_screen_screen4_image),
					getResources().getDrawable(R.drawable.welcome_screen_new_screen_image));

            // Only four colors exist for five custom pages, so the page at position 6 reuses the
            // color at index 3.
            imgBgColors = Arrays.asList(
                    android.R.color.transparent,
                    R.color.light_gray_color,
                    R.color.light_gray_color,
                    R.color.light_gray_color);

			viewPager = (ViewPager) findViewById(R.id.pager);

			// Only this page gets a top margin from the dimension resource; the other custom pages
			// pass 0f.
			first=new WelcomeCustomFragment(getResources().getDimension(R.dimen.welcome_top_margin),
							welcomeDetailsStrsList.get(0), drawablesList.get(0), titlesStrsList.get(0), imgBgColors.get(0), 1, this);

			fragmentsList.add(0, new WelcomeFirstFragment(fragmentPagerAdapter, viewPager));

			fragmentsList.add(1, first);

			fragmentsList.add(2, new WelcomeCustomFragment(0f,
							welcomeDetailsStrsList.get(1), drawablesList.get(1), titlesStrsList.get(1), imgBgColors.get(1), 2, this));

			fragmentsList.add(3, new WelcomeCustomFragment(0f,
							welcomeDetailsStrsList.get(2), drawablesList.get(2), titlesStrsList.get(2), imgBgColors.get(2), 3, this));

			fragmentsList.add(4, new WelcomeCustomFragment(0f,
							welcomeDetailsStrsList.get(3), drawablesList.get(3), titlesStrsList.get(3), imgBgColors.get(3), 4, this));

			fragmentsList.add(5, new WelcomeFifthFragment());
            fragmentsList.add(6,new WelcomeCustomFragment(0f,
                    welcomeDetailsStrsList.get(4), drawablesList.get(4), titlesStrsList.get(4), imgBgColors.get(3), 6, this));

			// The last page gets an explicit listener; if the system restores it through its
			// no-argument constructor, the activity's onGetStartedButtonClicked handles the click
			// instead.
			fragmentsList.add(7, new WelcomeSixthFragment(new WelcomeGetStartedListener() {
				@Override
				public void onGetStartedButtonClicked() {
					try {
						finishWelcomeActivity();
					}
					catch (Exception e) {
						KGoalLogger.logHandledException(e);
						Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
						e.printStackTrace();
					}
				}
			}));

			// getItem returns the stored instances rather than new ones, and POSITION_NONE makes
			// the pager treat every page as removed whenever it rechecks positions, so they are
			// rebuilt.
			fragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
				@Override
				public Fragment getItem(int i) {
					return fragmentsList.get(i);
				}

				@Override
				public int getCount() {
					return fragmentsList.size();
				}

				@Override
				public int getItemPosition(Object object) {
					return POSITION_NONE;
				}
			};

			viewPager.setAdapter(fragmentPagerAdapter);
			SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(this);
			// Reached only if every step above succeeded, since an earlier exception jumps to the
			// catch.
			prefsManager.saveAppBroughtBG(true);
		}
		catch (Exception e) {
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Both branches call finish after starting the next screen, so Back does not return to the
	 * welcome pages.
	 */
	private void finishWelcomeActivity() {
		try {
			// -1 means no user is stored yet
			if (prefsManager.getUserId() == -1) {
				startActivity(new Intent(this, SignUpActivity.class));
				finish();
			} else {
				startActivity(new Intent(this, TabsActivity.class));
				finish();
			}
		}
		catch (Exception e) {
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Get Started on a last page that the system restored without its listener.
	 */
	@Override
	public void onGetStartedButtonClicked() {
		finishWelcomeActivity();
	}

	public static WelcomeCustomFragment getFirst(){
		return first;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Example: a stored value of 3 selects "ru"; 0 or any value outside 1–5 keeps "en".
		String languageToLoad  = "en";

		SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(this);

		int selectedLanguage = prefs.getLanguage();

		if (selectedLanguage == 1){ languageToLoad = "fr"; }
		else if (selectedLanguage == 2){ languageToLoad = "pl"; }
		else if (selectedLanguage == 3){ languageToLoad = "ru"; }
		else if (selectedLanguage == 4){ languageToLoad = "it"; }
		else if (selectedLanguage == 5){ languageToLoad = "de"; }

		if (!languageToLoad.equalsIgnoreCase("")){
			Locale myLocale = new Locale(languageToLoad);
			// Setting both the configuration locale and the JVM default before updateConfiguration
			// makes later resource lookups use the chosen language; resetting the adapter then
			// rebuilds the pages.
			newConfig.locale = myLocale;
			Locale.setDefault(myLocale);
			getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
			viewPager.setAdapter(fragmentPagerAdapter);
		}
	}

}
