/*
 * Hosts a stack of screens inside one tab. Subclasses build their view with createContainerView,
 * which gives the child fragment manager its first screen. Screens then swap in through
 * replaceFragment and step back through popFragment. Every transaction goes through the child
 * fragment manager, so each tab keeps its own back stack.
 */
package com.eltavia.kgoal;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the tab screens. A tab's container shows its screens in R.id.container_framelayout and
 * the screens navigate through their parent's replaceFragment.
 */
public class BaseContainerFragment extends TabFragment {

	/**
	 * Shows the fragment in this container. It may run while the activity saves its state (a
	 * screen leaving in onPause), so the commit allows state loss.
	 */
	public void replaceFragment(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		if (addToBackStack) {
			// A null entry name is enough, because popFragment pops the top entry without looking
			// it up by name.
			transaction.addToBackStack(null);
		}
		transaction.replace(R.id.container_framelayout, fragment);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * The view of a tab's container, showing its first screen. The tab host detaches and
	 * re-attaches the container on every tab switch, so the first screen is added only once.
	 */
	protected View createContainerView(LayoutInflater inflater, ViewGroup container, Fragment firstScreen) {
		View view = inflater.inflate(R.layout.container_fragment, container, false);
		if (getChildFragmentManager().findFragmentById(R.id.container_framelayout) == null) {
			replaceFragment(firstScreen, false);
		}
		return view;
	}

	/**
	 * popBackStack is asynchronous; on an empty child back stack nothing changes.
	 */
	public void popFragment() {
		getChildFragmentManager().popBackStack();
	}

	/**
	 * Subclasses navigate after calling this, so it does nothing itself.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
