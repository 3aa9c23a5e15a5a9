/*
 * Hosts a RecordListView controller inside a BaseFragment and forwards lifecycle and tab changes
 * to it. setupList must run before the view is requested, because it builds the controller, caches
 * its content view and hands the list view to the activity when that activity is a RecordListHost.
 * Sync events reload the list through loadData("") when their type, line type and code match.
 * Category changes, from a picker result or a RecordChangeEvent, switch the controller's category
 * and push the new title to the TitleListener.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.BaseFragment;
import cn.ralvitor.ecalendar.common.CalendarDataUtil;
import cn.ralvitor.ecalendar.event.busEvent.SyncStatusEvent;

public class RecordListFragment extends BaseFragment {

	/**
	 * The flag goes into the arguments bundle, which Android keeps when the fragment is recreated.
	 */
	public static RecordListFragment newInstance(boolean isSelect) {
		RecordListFragment fragment = new RecordListFragment();
		Bundle args = new Bundle();
		args.putBoolean("isSelect", isSelect);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// If the activity does not implement RecordListHost, the cast failure is swallowed and
		// host stays null, so setupList skips handing over the list view.
		try {
			host = (RecordListHost) getActivity();
		} catch (Exception e) {
		}

		super.onCreate(savedInstanceState);
	}

	private RecordListHost host;
	private View contentView;
	private RecordListView controller = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The same cached view is returned on every call, and a View can have only one parent, so
		// it is detached from its previous container first.
		if (contentView != null && contentView.getParent() != null) {
			ViewGroup vg = (ViewGroup) contentView.getParent();
			vg.removeView(contentView);
		}
		return contentView;
	}

	@Override
	public void onMainPageChanged(MainActivity.MainTabCallback tab) {
		super.onMainPageChanged(tab);
		if (controller != null) {
			controller.onMainPageChanged(tab);
		}
	}

	@Override
	public void setupList() {
		controller = new RecordListView(getActivity(), true);
		controller.setPageCallback(pageCallback);
		contentView = controller.getContentView();

		TextView view = new TextView(ApplicationManager.sContext);
		view.setHeight(1);
		view.setVisibility(View.INVISIBLE);
		controller.getListView().addHeaderView(view);
		if (listener != null) {
			listener.onTitleChanged(CalendarDataUtil.getCategoryTitle(getActivity(), getCategoryId(), false));
		}

		if (host != null) {
			host.setListView(controller.getListView());
		}
	}

	@Override
	public boolean needsRefresh() {
		return true;
	}

	@Override
	public void refreshList() {
		controller.loadData("");
	}

	/**
	 * Types 1–3 and 7–10 always reload; type 0 reloads only for lineType 3, for lineType 5 with a
	 * code other than 5001, or for code 8001. For example, type 0 with lineType 5 and code 5001
	 * does nothing, while type 0 with lineType 2 and code 8001 reloads.
	 */
	@Override
	public void onRecordChanged(SyncStatusEvent ev) {
		switch (ev.type) {
		case 1:
		case 2:
		case 3:
		case 7:
		case 8:
		case 9:
		case 10:
			controller.loadData("");
			break;
		case 0:
			if (ev.lineType == 3 || (ev.lineType == 5 && ev.code != 5001) || ev.code == 8001) {
				controller.loadData("");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Applies the same conditions as onRecordChanged, except that type 0 also needs the inherited
	 * paused flag to be false; keep both switches in step.
	 */
	@Override
	public boolean shouldRefreshFor(SyncStatusEvent ev) {
		boolean refresh = false;
		switch (ev.type) {
		case 1:
		case 2:
		case 3:
		case 7:
		case 8:
		case 9:
		case 10:
			refresh = true;
			break;
		case 0:
			refresh = !paused && (ev.lineType == 3 || (ev.lineType == 5 && ev.code != 5001) || ev.code == 8001);
			break;
		default:
			break;
		}
		return refresh;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (controller != null) {
			controller.onResume();
		}
		com.d.a.b_2.a("main.recordView.record.event");
	}

	@Override
	public void onPause() {
		if (controller != null) {
			controller.onPause();
		}
		com.d.a.b_2.b("main.recordView.record.event");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (controller != null) {
			controller.onDestroy();
		}
		super.onDestroy();
	}

	private void setCategoryId(int catid) {
		if (controller != null) {
			controller.setCategoryId(catid);
		}
	}

	public int getCategoryId() {
		return controller != null ? controller.getCategoryId() : -2;
	}

	/**
	 * When a type 2 change hits the category now shown, the list falls back to -2, the value
	 * getCategoryId also reports before a controller exists; the title is refreshed for any
	 * non-null event.
	 */
	public void onEvent(RecordChangeEvent ev) {
		if (ev != null) {
			if (ev.categoryId == getCategoryId()) {
				if (ev.type == 2) {
					setCategoryId(-2);
				}
			}
			if (listener != null) {
				listener.onTitleChanged(CalendarDataUtil.getCategoryTitle(getActivity(), getCategoryId(), false));
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 105 carries the chosen category in "catid", defaulting to -2. Choosing the
		// category already shown returns early and skips super.onActivityResult, while a missing
		// intent falls through to it.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 105:
				if (data != null) {
					int catid = data.getIntExtra("catid", -2);
					if (getCategoryId() != catid) {
						setCategoryId(catid);
						if (listener != null) {
							listener.onTitleChanged(CalendarDataUtil.getCategoryTitle(getActivity(), getCategoryId(), false));
						}
					} else {
						return;
					}
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private UGCDataListActivity.TitleListener listener;

	public void setListener(UGCDataListActivity.TitleListener listener) {
		this.listener = listener;
	}

}
