/*
 * Holds the item list and builds one view per item for TabFlowLayout; a null list counts as empty,
 * giving count 0 and null items.
 */
package cn.ralvitor.ecalendar.search.ui.tabflowlayout;

import android.view.View;

import java.util.List;

public abstract class TagAdapter<T> {
	private List<T> items;

	public TagAdapter(List<T> items) {
		this.items = items;
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public abstract View getView(int position, T t);

	public T getItem(int position) {
		return items == null ? null : items.get(position);
	}
}
