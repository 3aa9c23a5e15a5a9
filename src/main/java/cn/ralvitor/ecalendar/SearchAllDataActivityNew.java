/*
 * Builds a search page in code, with a SearchBarView as the whole window content. It opens the
 * keyboard on the bar's edit text as soon as the bar is set up. When the bar reports that it was
 * closed, the activity closes, and onBeforeClose hides the keyboard first.
 */
package cn.ralvitor.ecalendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.search.SearchBarView;

public class SearchAllDataActivityNew extends EFragmentActivity implements View.OnClickListener {
    private Activity activity;

    private SearchBarView searchBarView;

    /**
     * Only the close event has an effect; the search and add callbacks are empty.
     */
    private SearchBarView.SearchBarCallback searchCallback = new SearchBarView.SearchBarCallback() {
        @Override
        public void onSearchClicked() {

        }

        @Override
        public void onSearchClosed() {
            close();
        }

        @Override
        public void onAddClicked() {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        activity = this;

        setupSearchBar();
    }


    /**
     * The bar is built only once; later calls just make it visible again. Either way the keyboard
     * is then shown on its edit text.
     */
    private void setupSearchBar() {
        if (null == searchBarView) {
            searchBarView = new SearchBarView(activity);
            searchBarView.initSearchBar(this, 2);
            searchBarView.setSearchBarCallBack(searchCallback);
            // only the bar takes the theme; the space for results below it stays the page colour
            setTheme((View) searchBarView.searchEditText.getParent().getParent());

            // The margins are 8dp on the left and 4dp on the right, converted to pixels. The cast
            // requires the edit text's layout params to be LinearLayout params.
            int margin = CommonUtils.dip2px(activity, 8f);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) searchBarView.searchEditText.getLayoutParams();
            lp.setMargins(margin, 0, CommonUtils.dip2px(activity, 4f), 0);
            searchBarView.searchEditText.setLayoutParams(lp);

            // The bar is given MATCH_PARENT in both directions, so it fills the window.
            setContentView(searchBarView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            searchBarView.setVisibility(View.VISIBLE);
        }
        CommonUtils.showKeyboard(searchBarView.searchEditText);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View arg0) {

    }

    @Override
    protected void onBeforeClose() {
        // Hides the keyboard before the base class closes the page, only if the bar and its edit
        // text were created.
        if (searchBarView != null && searchBarView.searchEditText != null) {
            CommonUtils.hideKeyboard(searchBarView.searchEditText);
        }
        super.onBeforeClose();
    }

    @Override
    public boolean isUseGestureView() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
