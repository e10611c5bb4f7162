/*
 * Base for tab fragments hosted by TabsActivity. Each subclass must handle back presses and
 * activity results, and on resume it registers itself as the activity's activeFragment.
 */
package com.eltavia.kgoal;

import android.content.Intent;
import android.support.v4.app.Fragment;

public abstract class TabFragment extends Fragment {
	
	public abstract void onBackPressed();
	
	@Override
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	
	/**
	 * It updates the activeFragment
	 */
	@Override
    public void onResume() {
        if (getActivity() != null && getActivity() instanceof TabsActivity) {
			TabsActivity activity = (TabsActivity) getActivity();
			activity.activeFragment = this;
		}

        super.onResume();
    }
}
