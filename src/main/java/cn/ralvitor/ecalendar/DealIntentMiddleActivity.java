package cn.ralvitor.ecalendar;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.common.ShareEventLoader;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ItemActionHandler;

import com.microquation.linkedme.android.LinkedME;
import com.microquation.linkedme.android.util.LinkProperties;

import java.util.HashMap;

public class DealIntentMiddleActivity extends EFragmentActivity {
	private Activity activity;
	private LoadingView loadingView;
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 10000: // 开始加载
				loadingView.setVisibility(View.VISIBLE);
				break;
			case 10001: // 加载结束
				loadingView.setVisibility(View.GONE);
				CalendarEvent bean = (CalendarEvent) msg.obj;
				if (bean != null) {
					ItemActionHandler itemActionHandler = new ItemActionHandler(activity);
					itemActionHandler.onItemClick(bean);
				} else {
					CommonUtils.showToast(activity, "数据保存失败，或此类数据已经不支持添加");
				}
				// Closes on both outcomes, so the activity lives only for one load.
				close();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		String action = "";
		String params = "";
		try {
			if (getIntent() != null) {
				LinkProperties linkProperties = getIntent().getParcelableExtra("lmLinkProperties");
				if (linkProperties != null) {
					HashMap<String, String> paramsMap = linkProperties.getControlParams();
					if (paramsMap != null) {
						action = paramsMap.get("action");
						MLog.e("action--->" + action);
						if (!TextUtils.isEmpty(action) && action.startsWith("zhwnl://saveshare")) {
							try {
								String paramString = "";
								if (action.contains("?")) {
									paramString = TextUtils.substring(action, action.indexOf("?") + 1, action.length());
									if (!TextUtils.isEmpty(paramString)) {
										if (!paramString.contains("&")) {
											// Without an '=' indexOf gives -1, so the substring
											// starts at 0 and the whole query is kept; the key
											// name is not checked in this single-parameter case.
											paramString = TextUtils.substring(paramString, TextUtils.indexOf(paramString, "=") + 1,
													paramString.length());
										} else {
											String temp[] = TextUtils.split(paramString, "&");
											paramString = "";
											// 取最后一个包含 params 的参数值
											for (String tempString : temp) {
												// Matches any piece containing the text params, in
												// key or value, and each later match overwrites the
												// earlier one.
												if (tempString.contains("params")) {
													paramString = TextUtils.substring(tempString,
															TextUtils.indexOf(tempString, "=") + 1, tempString.length());
												}
											}
										}
										params = paramString;
									}
								}
							} catch (Exception e) {
								// 解析失败时按无参数处理
							}
						} else {
							// params stays empty on this path, so the activity closes right after
							// dispatching.
							CommonUtils.handleAction(activity, action);
						}
					}
				}
			}
			try {
				LinkedME.getInstance().clearSessionParams();
			} catch (Exception e) {
				// 忽略
			}
		} catch (Exception e) {
			// Any failure while reading the intent also ends in closing without loading.
			params = "";
		}
		if (TextUtils.isEmpty(params)) {
			close();
			return;
		}
		setContentView(R.layout.activity_deal_intent_new);
		initViews();
		loadData(params);
	}

	private void initViews() {
		loadingView = (LoadingView) findViewById(R.id.loadingView);
	}

	private void loadData(String url) {
		ShareEventLoader shareEventLoader = new ShareEventLoader();
		shareEventLoader.fetchShareEvent(this, url, handler);
	}

}
