/*
 * Abstract support-library Fragment whose onDestroy only delegates to the superclass.
 */
package cn.ralvitor.ecalendar.common;

import android.support.v4.app.Fragment;

public abstract class BaseFragment2 extends Fragment{
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
