/*
 * Inflates a section header layout once, when the holder is built, and exposes it through
 * getLayout. setSectionName only replaces the shown name when the new one is non-empty, so a null
 * or empty name leaves the previous text in place.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;

/**
 * 章节头部
 *
 */
public class SectionHeaderHolder {
	private Activity activity;
	private LinearLayout layout;
	private TextView nameView;
	
	public SectionHeaderHolder(Activity activity){
		this.activity = activity;
		initView();
	}
	
	private void initView(){
		// Inflated without a parent; the caller decides where the layout is added.
		layout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.layout_section_rcmd,null);
		nameView = (TextView) layout.findViewById(R.id.text_section_name);
	}
	
	public View getLayout(){
		return layout;
	}

	public void setSectionName(String sectionName) {
		if (!TextUtils.isEmpty(sectionName)) {
			nameView.setText(sectionName);
		}
	}
}
