/*
 * Shows a seven-page welcome walkthrough in a ViewPager and, when the user leaves it, puts a
 * settings screen into its container. onCreateView builds matching lists of texts, titles, images
 * and background colours from resources and turns them into pages, with two special pages placed
 * among them. A FragmentPagerAdapter serves the pages by reading fragmentsList.
 * returnToSettingsFragment replaces this fragment through the container given to
 * setBaseContainerFragment, so that setter has to be called first. The swap runs on back press, on
 * the last page's get-started button, on pause when isSettings is set, and from TabsActivity when
 * the tab changes.
 */
package com.eltavia.kgoal;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltavia.kgoal.listener.WelcomeGetStartedListener;
import com.eltavia.kgoal.welcome.WelcomeCustomFragment;
import com.eltavia.kgoal.welcome.WelcomeFifthFragment;
import com.eltavia.kgoal.welcome.WelcomeSixthFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WelcomeMainFragment extends BaseContainerFragment {

    private ViewPager viewPager ;
    private FragmentPagerAdapter fragmentPagerAdapter ;
    /**
     * Created in the constructor so onCreateView can clear and refill it; the adapter reads it
     * directly for both its count and its pages.
     */
    private List<Fragment> fragmentsList ;
    private List<String> titlesStrsList ;
    private List<String> welcomeDetailsStrsList  ;
    private List<Drawable> drawablesList  ;
    private List<Integer> imgBgColors ;

    private BaseContainerFragment baseContainerFragment;

    /**
     * When set to true from outside, the next onPause swaps back to the settings screen and clears
     * the flag.
     */
    public boolean isSettings = false ;

	public WelcomeMainFragment() {
        fragmentsList = new ArrayList<Fragment>() ;
    }

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		View returnView = inflater.inflate(R.layout.welcome_main, container, false);

        try {
            // Entry k of the text, title and drawable lists belongs to one page; the fifth entry,
            // index 4, goes to the page at pager index 5.
            welcomeDetailsStrsList  = Arrays.asList(
                    getResources().getString(R.string.first_fragment_details_str),
                    getResources().getString(R.string.second_fragment_details_str),
                    getResources().getString(R.string.third_fragment_details_str),
                    getResources().getString(R.string.fourth_fragment_details_str),
                    getResources().getString(R.string.recommended_technique_text)
            );

            titlesStrsList = Arrays.asList(
                    getResources().getString(R.string.welcome_first_title_str),
                    getResources().getString(R.string.welcome_second_title_str),
                    getResources().getString(R.string.welcome_third_title_str),
                    getResources().getString(R.string.welcome_fourth_title_str),
                    getResources().getString(R.string.recommended_technique_title)
            );

            drawablesList  = Arrays.asList(
                    getResources().getDrawable(R.drawable.common_screen_logo_image),
                    getResources().getDrawable(R.drawable.welcome_screen_screen2_image),
                    getResources().getDrawable(R.drawable.welcome_screen_screen3_image),
                    getResources().getDrawable(R.drawable.welcome_screen_screen4_image),
                    getResources().getDrawable(R.drawable.welcome_screen_new_screen_image)
            );

            // Only four colours exist for five content pages, so the page at pager index 5 reuses
            // the colour at index 3.
            imgBgColors = Arrays.asList(
                    android.R.color.transparent,
                    R.color.light_gray_color,
                    R.color.light_gray_color,
                    R.color.light_gray_color
            ) ;

            viewPager = (ViewPager) returnView.findViewById(R.id.pager);
            // The last constructor argument is the page's 1-based position. WelcomeFifthFragment
            // fills index 4, so the page at index 5 gets 6. Only the first page gets a top margin.
            // A view built again starts from an empty list, so the pager keeps seven pages.
            fragmentsList.clear();
            fragmentsList.add(0,new WelcomeCustomFragment(getActivity().getResources().getDimension(R.dimen.welcome_top_margin), welcomeDetailsStrsList.get(0),drawablesList.get(0),titlesStrsList.get(0),imgBgColors.get(0),1,getActivity()));
            fragmentsList.add(1,new WelcomeCustomFragment(0.0f, welcomeDetailsStrsList.get(1),drawablesList.get(1),titlesStrsList.get(1),imgBgColors.get(1),2,getActivity()));
            fragmentsList.add(2,new WelcomeCustomFragment(0.0f,welcomeDetailsStrsList.get(2),drawablesList.get(2),titlesStrsList.get(2),imgBgColors.get(2),3,getActivity()));
            fragmentsList.add(3,new WelcomeCustomFragment(0.0f,welcomeDetailsStrsList.get(3),drawablesList.get(3),titlesStrsList.get(3),imgBgColors.get(3),4,getActivity()));
            fragmentsList.add(4, new WelcomeFifthFragment()) ;
            fragmentsList.add(5,new WelcomeCustomFragment(0.0f,welcomeDetailsStrsList.get(4),drawablesList.get(4),titlesStrsList.get(4),imgBgColors.get(3),6,getActivity()));

            // The last page's button leaves the walkthrough the same way the back button does.
            fragmentsList.add(6, new WelcomeSixthFragment(new WelcomeGetStartedListener() {

                @Override
                public void onGetStartedButtonClicked() {
                    try {
                        returnToSettingsFragment();
                    }catch (Exception e){
                        KGoalLogger.logHandledException(e);
                    }
                }
            })) ;

            // The child fragment manager keeps the pages nested in this fragment. getCount reads
            // the list size at call time, which is seven after the adds above.
            fragmentPagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
                @Override
                public int getCount() {
                    return fragmentsList.size();
                }

                @Override
                public Fragment getItem(int position) {
                    return fragmentsList.get(position);
                }
            };
            viewPager.setAdapter(fragmentPagerAdapter);

        }catch (Exception e){
            KGoalLogger.logHandledException(e);
        }
		return returnView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag after the swap stops a later pause from replacing the fragment a
        // second time.
        if(isSettings)
         {
            returnToSettingsFragment() ;
             isSettings = false ;
         }
    }

	@Override
	public void onBackPressed() {
          returnToSettingsFragment() ;
	}

    public void returnToSettingsFragment(){
        try {
            // A new settings screen is built on each call. If no container was set, the resulting
            // exception is logged and the walkthrough stays in place.
            SettingsDebugUsingConnectorActivity settingsDebugUsingConnectorActivity = new SettingsDebugUsingConnectorActivity() ;
            baseContainerFragment.replaceFragment(settingsDebugUsingConnectorActivity, false);
        }catch (Exception e){
            KGoalLogger.logHandledException(e);
        }
    }

  /**
   * Must be called before any path that reaches returnToSettingsFragment.
   */
  public void setBaseContainerFragment(BaseContainerFragment baseContainerFragment){
        this.baseContainerFragment = baseContainerFragment ;
    }

}
