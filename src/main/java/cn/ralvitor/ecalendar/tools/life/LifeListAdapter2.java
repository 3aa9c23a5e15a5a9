/*
 * Feeds a list view with life cards. Each CardAdapterItem carries a type code and a LifeItemBean,
 * and getView maps eight type codes onto seven view-holder classes, recycling holders through the
 * row view's tag. Every bound row gets the list title, its position, a page size of 25 and
 * tracking parameters. Those parameters are a position key and a JSON object holding the subject
 * id. setItems replaces the list wholesale and does not notify the list view itself.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LifeListAdapter2 extends BaseAdapter {

    /**
     * Prefix of the tracking position key, joined to the 1-based row number, e.g. row 0 gives
     * "-3.1".
     */
    private String defaultId;
    private int pageSize;
    private Activity activity;
    private String subjectId;
    private String title;
    private ArrayList<CardAdapterItem> items = new ArrayList<CardAdapterItem>();
    /**
     * Built once in the constructor and passed to every row as its JSON text, e.g.
     * {"subject_id":"12"} for subject "12".
     */
    protected JSONObject params = new JSONObject();
    
    public LifeListAdapter2(Activity activity, String title, String subjectId) {
        this.activity = activity;
        this.title = title;
        this.subjectId = subjectId;
        pageSize = 25;
        defaultId = "-3";
        try {
            params.put("subject_id", subjectId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the caller's list object itself; a null list makes getCount report 0.
     */
    public void setItems(ArrayList<CardAdapterItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the CardAdapterItem wrapper, not the bean inside it.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and not item identity.
        return position;
    }

    /**
     * Read straight from the item. ListView expects each returned value to lie between 0 and
     * getViewTypeCount() - 1, which the codes handled here (6 to 17) satisfy.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay above the largest type code, because ListView keeps one recycle bin per type
        // index.
        return 22;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any failure while binding is printed, and the row view is returned in whatever state it
        // had reached.
        try {
        	switch (getItemViewType(position)) {
	        case 6: {
	        	LifeItemBean item = (LifeItemBean) items.get(position).data;
	            LifeAdItemView adItemView;
	            // A null convertView means no recycled row of this type exists, so a holder is
	            // built and stored in the tag. Otherwise the tag already holds a holder of the
	            // matching class, since ListView only hands back rows of the same view type.
	            if (convertView == null) {
	                // Same ad view class as type 11, differing only in the first integer argument.
	                adItemView = new LifeAdItemView(activity, 0, 3);
	                convertView = adItemView.getView();
	                convertView.setTag(adItemView);
	            } else {
	                adItemView = (LifeAdItemView) convertView.getTag();
	            }
	            adItemView.setTitle(title);
	            adItemView.bindItem(item, position, pageSize);
	            // The position key counts from 1, and concatenating with "" turns the params
	            // object into its JSON text.
	            adItemView.setTrackParams(item.itemId, defaultId + "." + (position + 1), params + "");
	        	break;
	        }
	        case 7: {
	        	LifeItemBean item = (LifeItemBean) items.get(position).data;
	            LifeCardView cardView;
	            if (convertView == null) {
	                cardView = new LifeCardView(activity, 3);
	                convertView = cardView.getRoot();
	                convertView.setTag(cardView);
	            } else {
	                cardView = (LifeCardView) convertView.getTag();
	            }
	            cardView.setTitle(title);
	            cardView.bindItem(item, position, pageSize);
	            cardView.setTrackParams(item.itemId, defaultId + "." + (position + 1), params + "");
	        	break;
	        }
        	case 8: {
        		LifeItemBean item = (LifeItemBean) items.get(position).data;
                LifeMorePictureHolder pictureHolder;
                if (convertView == null) {
                    pictureHolder = new LifeMorePictureHolder(activity, 3);
                    convertView = pictureHolder.getRoot();
                    convertView.setTag(pictureHolder);
                } else {
                    pictureHolder = (LifeMorePictureHolder) convertView.getTag();
                }
                pictureHolder.setTitle(title);
                pictureHolder.bindItem(item, position, pageSize);
                pictureHolder.setTrackParams(item.itemId, defaultId + "." + (position + 1), params + "");
        		break;
        	}
        	case 9: {
        		LifeItemBean item = (LifeItemBean) items.get(position).data;
                LifeArticleHolder articleItemHolder;
                if (convertView == null) {
                    articleItemHolder = new LifeArticleHolder(activity, 3);
                    convertView = articleItemHolder.getRoot();
                    convertView.setTag(articleItemHolder);
                } else {
                    articleItemHolder = (LifeArticleHolder) convertView.getTag();
                }
                articleItemHolder.setTitle(title);
                articleItemHolder.bindItem(item, position, pageSize);
                articleItemHolder.setTrackParams(item.itemId, defaultId + "." + (position + 1), params + "");
                break;
        	}
        	case 10: {
            	LifeItemBean item = (LifeItemBean) items.get(position).data;
                LifeVideoItemHolder videoItemHolder;
                if (convertView == null) {
                    videoItemHolder = new LifeVideoItemHolder(activity, 3);
                    convertView = videoItemHolder.getRoot();
                    convertView.setTag(videoItemHolder);
                } else {
                    videoItemHolder = (LifeVideoItemHolder) convertView.getTag();
                }
                videoItemHolder.setTitle(title);
                // For this type and type 15, tracking parameters are set before bindItem runs.
                videoItemHolder.setTrackParams(item.itemId, defaultId + "." + (position + 1), params + "");
                videoItemHolder.bindItem(item, position, pageSize);
        		break;
        	}
        	case 11: {
        		LifeItemBean item = (LifeItemBean) items.get(position).data;
                LifeAdItemView adItemView;
                if (convertView == null) {
                    adItemView = new LifeAdItemView(activity, 1, 3);
                    convertView = adItemView.getView();
                    convertView.setTag(adItemView);
                } else {
                    adItemView = (LifeAdItemView) convertView.getTag();
                }
                adItemView.setTitle(title);
                adItemView.bindItem(item, position, pageSize);
                adItemView.setTrackParams(item.itemId, defaultId + "." + (position + 1), params + "");
        		break;
        	}
        	case 15: {
        		LifeItemBean item = (LifeItemBean) items.get(position).data;
	            TimelineVideoView timelineVideoItemView;
	            if (convertView == null) {
	            	// Unlike the other holders, this one is built without the integer argument 3.
	            	timelineVideoItemView = new TimelineVideoView(activity);
	                convertView = timelineVideoItemView.getRoot();
	                convertView.setTag(timelineVideoItemView);
	            } else {
	            	timelineVideoItemView = (TimelineVideoView) convertView.getTag();
	            }
	            timelineVideoItemView.setTitle(title);
	            timelineVideoItemView.setTrackParams(item.itemId, defaultId + "." + (position + 1), params + "");
	            timelineVideoItemView.bindItem(item, position, pageSize);
        		break;
        	}
        	case 17: {
                LifeItemBean item = (LifeItemBean) items.get(position).data;
                LifeItemView lifeItemView;
                if (convertView == null) {
                    lifeItemView = new LifeItemView(activity, 3);
                    convertView = lifeItemView.getRoot();
                    convertView.setTag(lifeItemView);
                } else {
                    lifeItemView = (LifeItemView) convertView.getTag();
                }
                lifeItemView.setTitle(title);
                lifeItemView.bindItem(item, position, pageSize);
                lifeItemView.setTrackParams(item.itemId, defaultId + "." + (position + 1), params + "");
        		break;
        	}
        	// Other type codes get no view and no binding; the passed convertView is returned
        	// unchanged.
        	default:
        		break;
        	}

        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
