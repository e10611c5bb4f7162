/*
 * Callback that hands an AppVersionModel result to its implementer.
 */
package com.eltavia.kgoal.listener;

import com.eltavia.kgoal.model.AppVersionModel;

public interface AppVersionUpdateListener {
	public void notifyAppServerUpdate(AppVersionModel result); 
}
