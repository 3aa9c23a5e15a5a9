/*
 * Abstract list adapter holding a public selectable flag; setEditable and removeItemsFlag both
 * just forward to setSelectable to change it.
 */
package cn.ralvitor.ecalendar.common;

import android.widget.BaseAdapter;

public abstract class BaseSelectableAdapter extends BaseAdapter {
	public boolean selectable = false;
	
	//设置是否可选
	public void setEditable(boolean selectable){ setSelectable(selectable); }

	public void removeItemsFlag(boolean selectable){ setSelectable(selectable); }

	public void setSelectable(boolean selectable){
		this.selectable = selectable;
	}
}
