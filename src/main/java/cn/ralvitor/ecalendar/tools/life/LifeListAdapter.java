/*
 * Feeds a RecyclerView with a header row, one row per CardAdapterItem, and a loading footer.
 * getItemViewType maps each adapter position to HEADER_VIEW, the item's own type code, or
 * FOOTER_VIEW. onCreateViewHolder builds a card view for each code, stores it as the root view's
 * tag and wraps the root in a holder class specific to that code. onBindViewHolder and
 * onViewRecycled branch on that holder class to get the card back from the tag and then bind it or
 * detach it. The constructor derives the item height, statistics id prefix, counting extras and
 * JSON request params from the category key and id. The header is a text view that updateHeader
 * expands to show a refresh count and animateHeader shrinks back to zero height.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.ApiConfig;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LifeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes for the extra rows. They must differ from every item type code handled in
     * onCreateViewHolder, which are 6 to 11, 15, 17, 18, 20 and 21.
     */
    private final int HEADER_VIEW         = 23;
    private final int FOOTER_VIEW         = 24;
    
    protected Activity activity;
    /**
     * Adapter position p shows items.get(p - headerCount). setItems swaps the whole list without
     * notifying the RecyclerView, so callers must refresh the view themselves.
     */
    protected ArrayList<CardAdapterItem> items = new ArrayList<>();
    protected String categoryKey;
    /**
     * JSON text holding category_id, handed unchanged to every bound card.
     */
    protected String requestParams = "";

    private String categoryId  = "";
    /**
     * One header and one footer take the first and last positions. With 5 items the footer sits at
     * position 6.
     */
    private int headerCount = 1;
    private int footerCount = 1;

    private LoadingViewBottom loadingView;

    /**
     * Row height value passed to every card's bind call; it is 30 or 28, depending on the category
     * key.
     */
    private int itemHeight;
    /**
     * Start of the per-row id passed to the cards. The row number is appended to it: with pos 2
     * the prefix is "-3.3.", so the first row gets "-3.3.1".
     */
    private String idPrefix;
    
    private int headerHeight;
    private TextView headerView;

    /**
     * Shared by every date row bind, which resets its time before each use. currentYear is read
     * once, here in the constructor.
     */
    private Calendar calendar;
    private int currentYear;
    
    /**
     * Kept so that a footer created later still gets the latest value from setBottomPadding.
     */
    private int bottomPadding = 8;
    /**
     * When true, every bound card gets setPvAddType(100) and setNeedStat(true).
     */
    private boolean showActions = false;

    public LifeListAdapter(Activity activity, String categoryKey, int pos, String categoryId) {
        this.activity = activity;
        this.categoryKey = categoryKey;
        this.categoryId = categoryId;
        // Keys starting with the life URL get height 30, prefix "-1." and no counting extras.
        // Other keys get height 28, a prefix built from the 1-based pos (pos 0 gives "-3.1.") and
        // counting extras. Both branches build the same requestParams.
        if (categoryKey.startsWith(ApiConfig.lifeUrl)) {
            showActions = false;
            itemHeight = 30;
            idPrefix = "-1.";
            // If put throws, the exception is printed and requestParams keeps its initial value.
            try {
                JSONObject obj = new JSONObject();
                obj.put("category_id", categoryId);
                requestParams = obj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            showActions = true;
            itemHeight = 28;
            idPrefix = "-3." + (pos + 1) + ".";
            try {
                JSONObject obj = new JSONObject();
                obj.put("category_id", categoryId);
                requestParams = obj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        currentYear = calendar.get(Calendar.YEAR);

        // Header height in pixels for 34dp; updateHeader expands to it and animateHeader shrinks
        // from it.
        headerHeight = CommonUtils.dip2px(activity, 34.0F);
    }

    public void setItems(ArrayList<CardAdapterItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // Counts the header and footer around the items, so 5 items give 7 positions. A null list
        // gives 0, with neither header nor footer.
        return null == items ? 0 : items.size() + headerCount + footerCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 7:
                LifeCardView itemView = new LifeCardView(activity, 3);
                View cardRoot = itemView.getRoot();
                cardRoot.setTag(itemView);
                holder = new ItemHolder(cardRoot);
                break;
            case 8:
                LifeMorePictureHolder imageView = new LifeMorePictureHolder(activity, 3);
                View pictureRoot = imageView.getRootView();
                pictureRoot.setTag(imageView);
                holder = new ImageHolder(pictureRoot);
                break;
            case 17:
                LifeItemView itemView2 = new LifeItemView(activity, 3);
                View topicRoot = itemView2.getRootView();
                topicRoot.setTag(itemView2);
                holder = new TopicHolder(topicRoot);
                break;
            case 21:
                LifeAdCardView adCard = new LifeAdCardView(activity, 3);
                View adCardRoot = adCard.getRootView();
                adCardRoot.setTag(adCard);
                holder = new AdCardHolder(adCardRoot);
                break;
            case 6:
                LifeAdItemView adItemView = new LifeAdItemView(activity, 0, 3);
                View adItemRoot = adItemView.getView();
                adItemRoot.setTag(adItemView);
                holder = new CardHolder(adItemRoot);
                break;
            case 11:
                LifeAdItemView adItemView2 = new LifeAdItemView(activity, 1, 3);
                View verticalAdRoot = adItemView2.getView();
                verticalAdRoot.setTag(adItemView2);
                holder = new VerticalHolder(verticalAdRoot);
                break;
            case 20:
                TimelineVideoView timelineView = new TimelineVideoView(activity, true);
                View specialVideoRoot = timelineView.getRootView();
                specialVideoRoot.setTag(timelineView);
                holder = new SpecialItemHolder(specialVideoRoot);
                break;
            case 15:
                TimelineVideoView timelineView1 = new TimelineVideoView(activity);
                View videoRoot = timelineView1.getRootView();
                videoRoot.setTag(timelineView1);
                holder = new AdHolder(videoRoot);
                break;
            case 9:
                LifeDateItemView dateItemView = new LifeDateItemView(activity, 3);
                View dateRoot = dateItemView.getRootView();
                dateRoot.setTag(dateItemView);
                holder = new DateHolder(dateRoot);
                break;
            case 10:
                LifeVideoItemHolder volumeView = new LifeVideoItemHolder(activity, 3);
                View videoItemRoot = volumeView.getView();
                videoItemRoot.setTag(volumeView);
                holder = new TaskItemHolder(videoItemRoot);
                break;
            case 18:
                LifeTaskItemView taskItemView = new LifeTaskItemView(activity);
                View taskRoot = taskItemView.getRootView();
                taskRoot.setTag(taskItemView);
                holder = new EventHolder(taskRoot);
                break;
            case HEADER_VIEW:
                // headerView is replaced each time a header holder is created. It starts at height
                // 0, so it stays hidden until updateHeader sets a height.
                headerView = new TextView(activity);
                headerView.setWidth(AppConfig.screenWidth);
                headerView.setHeight(0);
                headerView.setTextSize(13);
                headerView.setTextColor(activity.getResources().getColor(R.color.color_587cc1));
                // Alpha 51 of 255 makes the background about 20% opaque.
                headerView.setBackgroundColor(Color.argb(51, 88, 124, 193));
                headerView.setGravity(Gravity.CENTER);
                holder = new HeaderHolder(headerView);
                break;
            case FOOTER_VIEW:
                loadingView = new LoadingViewBottom(activity);
                // Existing layout params only get their width changed. Otherwise new RecyclerView
                // params are created at screen width and wrap-content height.
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) loadingView.getLayoutParams();
                if(null != lp) {
                    lp.width = AppConfig.screenWidth;
                } else {
                    lp = new RecyclerView.LayoutParams(AppConfig.screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                    loadingView.setLayoutParams(lp);
                }
                // Applies the stored value, so a setBottomPadding call made before the footer
                // exists still takes effect.
                loadingView.setDialogVisibility(bottomPadding);
                holder = new LoadingHolder(loadingView);
                break;
            default:
                break;
        }

        return holder;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int index = position - headerCount;
        if (holder instanceof ItemHolder) {
            LifeCardView itemView = (LifeCardView) (((ItemHolder) holder).itemView).getTag();
            // The cast requires every non-header, non-footer row to carry a LifeItemBean as its
            // data.
            LifeItemBean itemBean = (LifeItemBean) items.get(index).data;
            itemView.setEventSource(categoryKey);
            itemView.setRecyclerView(true);
            itemView.setCacheKey(categoryId);
            itemView.bindItem(itemBean, index, itemHeight);
            if (showActions) {
                itemView.setPvAddType(100);
                itemView.setNeedStat(true);
            }
            // For example, prefix "-1." at index 4 gives the id "-1.5".
            itemView.bindAd(itemBean.title, idPrefix + (index + 1), requestParams);
        } else if (holder instanceof AdCardHolder) {
            LifeAdCardView itemView = (LifeAdCardView) (((AdCardHolder) holder).itemView).getTag();
            LifeItemBean itemBean = (LifeItemBean) items.get(index).data;
            itemView.setEventSource(categoryKey);
            itemView.setRecyclerView(true);
            itemView.setCacheKey(categoryId);
            itemView.bindItem(itemBean, index, itemHeight);
            if (showActions) {
                itemView.setPvAddType(100);
                itemView.setNeedStat(true);
            }
            itemView.setAdText(itemBean.title, idPrefix + (index + 1), requestParams);
        } else if (holder instanceof ImageHolder) {
            LifeMorePictureHolder itemView = (LifeMorePictureHolder) (((ImageHolder) holder).itemView).getTag();
            LifeItemBean itemBean = (LifeItemBean) items.get(index).data;
            itemView.setEventSource(categoryKey);
            itemView.setRecyclerView(true);
            itemView.setCacheKey(categoryId);
            itemView.bindItem(itemBean, index, itemHeight);
            if (showActions) {
                itemView.setPvAddType(100);
                itemView.setNeedStat(true);
            }
            itemView.setTrackParams(itemBean.title, idPrefix + (index + 1), requestParams);
        } else if (holder instanceof CardHolder) {
            LifeAdItemView itemView = (LifeAdItemView) (((CardHolder) holder).itemView).getTag();
            LifeItemBean itemBean = (LifeItemBean) items.get(index).data;
            itemView.setEventSource(categoryKey);
            itemView.setRecyclerView(true);
            itemView.setCacheKey(categoryId);
            itemView.bindItem(itemBean, index, itemHeight);
            if (showActions) {
                itemView.setPvAddType(100);
                itemView.setNeedStat(true);
            }
            itemView.setAdInfo(itemBean.title, idPrefix + (index + 1), requestParams);
        } else if (holder instanceof VerticalHolder) {
            LifeAdItemView itemView = (LifeAdItemView) (((VerticalHolder) holder).itemView).getTag();
            LifeItemBean itemBean = (LifeItemBean) items.get(index).data;
            itemView.setEventSource(categoryKey);
            itemView.setRecyclerView(true);
            itemView.setCacheKey(categoryId);
            itemView.bindItem(itemBean, index, itemHeight);
            if (showActions) {
                itemView.setPvAddType(100);
                itemView.setNeedStat(true);
            }
            itemView.setAdInfo(itemBean.title, idPrefix + (index + 1), requestParams);
        } else if (holder instanceof DateHolder) {
            LifeDateItemView itemView = (LifeDateItemView) (((DateHolder) holder).itemView).getTag();
            LifeItemBean itemBean = (LifeItemBean) items.get(index).data;
            try {
                // Style 1 is used when the item's date falls in the year captured at construction,
                // 2 otherwise. Any exception here, including one from a null date, is printed, and
                // binding carries on with the style unchanged.
                calendar.setTimeInMillis(itemBean.date.timeMillis);
                // 1 for dates in the current year, 2 otherwise
                itemView.setDateStyle(calendar.get(Calendar.YEAR) == currentYear ? 1 : 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            itemView.setEventSource(categoryKey);
            itemView.setRecyclerView(true);
            itemView.setCacheKey(categoryId);
            itemView.bindItem(itemBean, index, itemHeight);
            if (showActions) {
                itemView.setPvAddType(100);
                itemView.setNeedStat(true);
            }
            itemView.setAdParams(itemBean.title, idPrefix + (index + 1), requestParams);
        } else if (holder instanceof TopicHolder) {
            LifeItemView itemView = (LifeItemView) (((TopicHolder) holder).itemView).getTag();
            LifeItemBean itemBean = (LifeItemBean) items.get(index).data;
            itemView.setEventSource(categoryKey);
            itemView.setRecyclerView(true);
            itemView.setCacheKey(categoryId);
            itemView.bindItem(itemBean, index, itemHeight);
            if (showActions) {
                itemView.setPvAddType(100);
                itemView.setNeedStat(true);
            }
            itemView.setAdInfo(itemBean.title, idPrefix + (index + 1), requestParams);
        } else if (holder instanceof AdHolder) {
            TimelineVideoView itemView = (TimelineVideoView) (((AdHolder) holder).itemView).getTag();
            LifeItemBean itemBean = (LifeItemBean) items.get(index).data;
            itemView.setEventSource(categoryKey);
            itemView.setRecyclerView(true);
            itemView.setCacheKey(categoryId);
            if (showActions) {
                itemView.setPvAddType(100);
                itemView.setNeedStat(true);
            }
            // For this and the task, event and special video rows, the tracking params are set
            // before the bind call, not after it.
            itemView.setAdParams(itemBean.title, idPrefix + (index + 1), requestParams);
            itemView.bindItem(itemBean, index, itemHeight);
        } else if (holder instanceof TaskItemHolder) {
            LifeVideoItemHolder itemView = (LifeVideoItemHolder) (((TaskItemHolder) holder).itemView).getTag();
            LifeItemBean itemBean = (LifeItemBean) items.get(index).data;
            itemView.setEventSource(categoryKey);
            itemView.setRecyclerView(true);
            itemView.setCacheKey(categoryId);
            if (showActions) {
                itemView.setPvAddType(100);
                itemView.setNeedStat(true);
            }
            itemView.setTongjiParams(itemBean.title, idPrefix + (index + 1), requestParams);
            itemView.bindData(itemBean, index, itemHeight);
        } else if (holder instanceof EventHolder) {
            LifeTaskItemView itemView = (LifeTaskItemView) (((EventHolder) holder).itemView).getTag();
            LifeItemBean itemBean = (LifeItemBean) items.get(index).data;
            // Writes type 18 into the shared bean before binding, matching the view type code that
            // creates this holder.
            itemBean.itemType = 18;
            itemView.setEventSource(categoryKey);
            itemView.setRecyclerView(true);
            itemView.setCacheKey(categoryId);
            if (showActions) {
                itemView.setPvAddType(100);
                itemView.setNeedStat(true);
            }
            itemView.setAdParams(itemBean.title, idPrefix + (index + 1), requestParams);

            itemView.bindItem(itemBean, index, itemHeight);
        } else if (holder instanceof EmptyHolder) {
            // do nothing

        } else if (holder instanceof HeaderHolder) {
            // do nothing
        } else if (holder instanceof LoadingHolder) {
            // do nothing
        } else if (holder instanceof SpecialItemHolder) {
            TimelineVideoView itemView = (TimelineVideoView) (((SpecialItemHolder) holder).itemView).getTag();
            LifeItemBean itemBean = (LifeItemBean) items.get(index).data;
            itemView.setEventSource(categoryKey);
            itemView.setRecyclerView(true);
            itemView.setCacheKey(categoryId);
            if (showActions) {
                itemView.setPvAddType(100);
                itemView.setNeedStat(true);
            }
            itemView.setAdParams(itemBean.title, idPrefix + (index + 1), requestParams);
            itemView.bindItem(itemBean, index, itemHeight);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int result = 0;
        if (position < headerCount) {
            result = HEADER_VIEW;
        } else if (position >= headerCount && position < headerCount + items.size()) {
            result = items.get(position - headerCount).type;
        } else {
            result = FOOTER_VIEW;
        }
        return result;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof ItemHolder) {
            LifeCardView itemView = (LifeCardView) (((ItemHolder) holder).itemView).getTag();
            itemView.onDetach();
        } else if (holder instanceof AdCardHolder) {
            LifeAdCardView itemView = (LifeAdCardView) (((AdCardHolder) holder).itemView).getTag();
            itemView.onDetach();
        } else if (holder instanceof ImageHolder) {
            LifeMorePictureHolder itemView = (LifeMorePictureHolder) (((ImageHolder) holder).itemView).getTag();
            itemView.onDetach();
        } else if (holder instanceof CardHolder) {
            LifeAdItemView itemView = (LifeAdItemView) (((CardHolder) holder).itemView).getTag();
            itemView.onDetach();
        } else if (holder instanceof VerticalHolder) {
            LifeAdItemView itemView = (LifeAdItemView) (((VerticalHolder) holder).itemView).getTag();
            itemView.onDetach();
        } else if (holder instanceof DateHolder) {
            LifeDateItemView itemView = (LifeDateItemView) (((DateHolder) holder).itemView).getTag();
            itemView.onDetach();
        } else if (holder instanceof TopicHolder) {
            LifeItemView itemView = (LifeItemView) (((TopicHolder) holder).itemView).getTag();
            itemView.onDetach();
        } else if (holder instanceof AdHolder) {
            TimelineVideoView itemView = (TimelineVideoView) (((AdHolder) holder).itemView).getTag();
            itemView.onDetach();
        } else if (holder instanceof TaskItemHolder) {
            LifeVideoItemHolder itemView = (LifeVideoItemHolder) (((TaskItemHolder) holder).itemView).getTag();
            itemView.onDetach();
        } else if (holder instanceof EventHolder) {
            LifeTaskItemView itemView = (LifeTaskItemView) (((EventHolder) holder).itemView).getTag();
            itemView.onDetach();
        } else if (holder instanceof SpecialItemHolder) {
            TimelineVideoView itemView = (TimelineVideoView) (((SpecialItemHolder) holder).itemView).getTag();
            itemView.onDetach();
        }
    }
    
    /**
     * Does nothing until a header holder has been created. A positive num shows the formatted
     * count string; zero or a negative num shows the zan_wu_rest string. Either way the header
     * then opens to headerHeight.
     */
    public void updateHeader(int num) {
        if(null != headerView) {
            if(num > 0) {
                headerView.setText(activity.getResources().getString(R.string.str_refresh_num,num));
            } else {
                headerView.setText(R.string.zan_wu_rest);
            }
            headerView.setHeight(headerHeight);
        }
    }
    
    /**
     * Shrinks the header from headerHeight to 0 over 100 ms with an accelerating curve, setting
     * the height on each frame. It starts from the full height even if the header is already
     * collapsed.
     */
    public void animateHeader() {
        if(null != headerView) {
            com.nineoldandroids.animation.ValueAnimator anim = com.nineoldandroids.animation.ValueAnimator.ofInt(new int[]{headerHeight, 0});
            anim.setDuration(100L);
            anim.setInterpolator(new AccelerateInterpolator());
            anim.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    headerView.setHeight(value);
                }
            });
            anim.start();
        }
    }
    
    /**
     * Stores the value for footers created later and applies it at once to the current footer, if
     * one exists.
     */
    public void setBottomPadding(int height) {
        this.bottomPadding = height;
        if(null != loadingView) {
            loadingView.setDialogVisibility(bottomPadding);
        }
    }

    /**
     * Keeps the root view that carries the card tag, which bind and recycle read through this
     * field.
     */
    private class BaseItemHolder extends RecyclerView.ViewHolder {
        public View itemView;

        public BaseItemHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    /**
     * The holder subclasses carry no state; they only mark the card kind for instanceof checks.
     * Codes map as 15 AdHolder, 21 AdCardHolder, 6 CardHolder, 18 EventHolder, 8 ImageHolder, 7
     * ItemHolder, 20 SpecialItemHolder, 10 TaskItemHolder, 17 TopicHolder, 11 VerticalHolder and 9
     * DateHolder.
     */
    private class AdHolder extends BaseItemHolder {

        public AdHolder(View itemView) {
            super(itemView);
        }
    }

    private class AdCardHolder extends BaseItemHolder {

        public AdCardHolder(View itemView) {
            super(itemView);
        }
    }

    private class CardHolder extends BaseItemHolder {

        public CardHolder(View itemView) {
            super(itemView);
        }
    }

    private class EmptyHolder extends BaseItemHolder {

        protected EmptyHolder() {
            super((View) null);
        }
    }

    private class EventHolder extends BaseItemHolder {

        public EventHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The header and loading holders extend ViewHolder directly, so bind and recycle leave them
     * alone.
     */
    private class HeaderHolder extends RecyclerView.ViewHolder {

        public HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    private class ImageHolder extends BaseItemHolder {

        public ImageHolder(View itemView) {
            super(itemView);
        }
    }

    private class ItemHolder extends BaseItemHolder {

        public ItemHolder(View itemView) {
            super(itemView);
        }
    }

    private class LoadingHolder extends RecyclerView.ViewHolder {
        public LoadingHolder(View itemView) {
            super(itemView);
        }
    }

    private class SpecialItemHolder extends BaseItemHolder {
        public SpecialItemHolder(View itemView) {
            super(itemView);
        }
    }

    private class TaskItemHolder extends BaseItemHolder {

        public TaskItemHolder(View itemView) {
            super(itemView);
        }
    }

    private class TopicHolder extends BaseItemHolder {

        public TopicHolder(View itemView) {
            super(itemView);
        }
    }

    private class VerticalHolder extends BaseItemHolder {

        public VerticalHolder(View itemView) {
            super(itemView);
        }
    }

    private class DateHolder extends BaseItemHolder {

        public DateHolder(View itemView) {
            super(itemView);
        }
    }

    /** The video feed's name for animateHeader: folds the refresh-count header away. */
    public void hideHeader() {
        animateHeader();
    }
}
