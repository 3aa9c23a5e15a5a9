/*
 * Styles a span of text as a link: no underline, a fixed link colour, and a translucent gray
 * background while the highlighted flag is set. It also holds a url, an extras map, a tag and text
 * for its callers.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.ralvitor.ecalendar.R;

import java.util.HashMap;
import java.util.Map;

public class LinkSpan extends ClickableSpan implements View.OnClickListener {

	String url;
	Context context;
	private boolean highlighted = false;
	private Map<String, String> extras = new HashMap<String, String>();
	private String tag = "";
	private String text="";
	
	public LinkSpan(Context context, String url, Map<String, String> extras, String text) {
		super();
		this.url = url;
		this.context = context;
		this.extras = extras;
		this.text=text;
	}

	/**
	 * Only affects drawing; the new background shows the next time the text is drawn.
	 */
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
	

	public void setTag(String tag) {
		this.tag = tag;
	}
	
	@Override
	public void updateDrawState(TextPaint ds) {
		if (highlighted) {
			ds.bgColor = context.getResources().getColor(R.color.trans_gray);// 需要在colors.xml中配置
		} else {
			ds.bgColor = context.getResources().getColor(R.color.trans);
		}
		ds.setColor(context.getResources().getColor(R.color.color_596ba0));
		ds.setUnderlineText(false);
	}

	@Override
	public void onClick(View v) {
	}

}
