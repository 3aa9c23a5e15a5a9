/*
 * Shows a post's hot comments as a vertical list of CommentItemView rows and turns taps on them
 * into reply, praise, report and delete actions. setComments stores the list and post id and calls
 * refresh, which rebuilds every row and tags each one with its list index; the click listeners use
 * that index to find the comment. Results from LifeNetHelper are queued on a main-looper Handler,
 * which shows toasts, removes deleted comments by id and redraws. An optional
 * CommentActionListener is also told about praise changes, deletions and reply deletions. All of
 * these handlers share the comments list and change it in place.
 */
package cn.ralvitor.ecalendar.tools.life;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.net.CommentBean;
import cn.ralvitor.ecalendar.common.CommentMenu;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.event.busEvent.RefreshEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;

public class HotCommentsPostView {
    private Activity activity;
    /**
     * setComments replaces this field with the caller's own list object, so the removal after a
     * successful delete also changes the caller's list.
     */
    private ArrayList<CommentBean> comments = new ArrayList<>();
    private View view;
    private LinearLayout commentsContainer;
    private RelativeLayout seeAllView;
    private long postId;
    private String userKey;
    /**
     * Any value above zero makes every navigation from this view use startActivityForResult with
     * this code. The default -1, and any value of zero or less, use plain startActivity.
     */
    private int requestCode = -1;

    private LifeNetHelper netHelper;
    /**
     * Created on the first tap of a more button and reused for every later row. The menu passes
     * back the row it was shown for through its position argument.
     */
    private CommentMenu morePopup;
    private CommentActionListener listener;
    private boolean showFishpool = false;
    private String shareLink = "";

    /**
     * Passes reply deletions reported by a single row on to the outer listener, if one is set. The
     * local comments list is not changed here.
     */
    private CommentItemView.OnReplyDeleteListener itemListener = new CommentItemView.OnReplyDeleteListener() {
        @Override
        public void onReplyDeleted(int delete_comment_id , int parent_comment_id) {
            if (listener != null) {
                listener.onItemAction(delete_comment_id, parent_comment_id);
            }
        }
    };

    /**
     * Handles a tap on a whole row. The tag set in refresh is the row's index into comments, and
     * an index outside the current list is ignored.
     */
    private OnClickListener replyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            if (position < 0 || position >= comments.size()) {
                return;
            }
            CommentBean commnet = comments.get(position);

            // Opens the publish screen with flag 3. The tapped comment is both the reply target
            // and the base comment, and all ids are passed as strings.
            Intent i = new Intent(activity, LifePublishActivity.class);
            i.putExtra("flag", 3);
            i.putExtra("Show_Fishpool", showFishpool);
            i.putExtra("post_id", postId + "");
            i.putExtra("reply_to_comment_id", commnet.id + "");
            i.putExtra("reply_to_nick", commnet.user_nick);
            i.putExtra("base_comment_id", commnet.id + "");
            if (requestCode > 0) {
                activity.startActivityForResult(i, requestCode);
            } else {
                activity.startActivity(i);
            }

        }
    };

    /**
     * Handles the buttons inside a row, whose tags are read as the row index. An exception from
     * parsing a tag or from indexing the list is caught and printed, so the tap then does nothing.
     */
    private OnClickListener actionClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                    case R.id.ll_zan:
                        int position = Integer.valueOf(v.getTag().toString());
                        praiseComment(position);
                        break;
                    case R.id.imageView_more:
                        final int position2 = Integer.valueOf(v.getTag().toString());
                        if (morePopup == null) {

                            morePopup = new CommentMenu(activity, new CommentMenu.CommentMenuListener() {
                                @Override
                                public void onMenuItemClick(int position, int type) {
                                    // Menu type 0 reports the comment, type 1 asks for
                                    // confirmation before deleting, and any other type is ignored.
                                    if (type == 0) {
                                        reportComment(comments.get(position).id + "");
                                    } else if (type == 1) {
                                        //删除前需要确认提示
                                        ConfirmDialog2 deleteDialog = new ConfirmDialog2(activity);
                                        deleteDialog.setMessage(R.string.delete_my_comment_notice);
                                        deleteDialog.setPositiveButton(R.string.btn_delete, new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The id is read from comments when the user
                                                // confirms. The row is later removed by that id.
                                                deleteComment(comments.get(position).id, position);

                                            }
                                        });
                                        deleteDialog.setNegativeButton(R.string.btn_cancel, null);
                                        deleteDialog.show();
                                    }
                                }
                            });
                        }
                        // One menu is shared by all rows, so its own-comment flag is set again
                        // before each show. The flag is true only when is_my_commont equals 1.
                        morePopup.setIsMyComment(comments.get(position2).is_my_commont == 1);
                        morePopup.show(v, position2);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public HotCommentsPostView(Activity activity) {
        this.activity = activity;
        netHelper = LifeNetHelper.getInstance();
        initView();
    }

    private void initView() {
        // Inflated without a parent; the caller adds getView() to its own layout.
        view = LayoutInflater.from(activity).inflate(R.layout.view_hot_comment_for_post, null);
        commentsContainer = (LinearLayout) view.findViewById(R.id.ll_comments);
        seeAllView = (RelativeLayout) view.findViewById(R.id.rl_see_all);
        // Draws a rounded background on the see-all button, with the 1dp and 35dp sizes converted
        // to pixels for the screen density.
        CommonUtils.setRoundedBackground(seeAllView,
                CommonUtils.dip2px(activity, 1.0F),
                activity.getResources().getColor(R.color.color_EAEAEA),
                activity.getResources().getColor(R.color.color_EAEAEA),
                activity.getResources().getColor(R.color.trans),
                activity.getResources().getColor(R.color.light_grey),
                CommonUtils.dip2px(activity, 35.0F));
        // Opens the full hot comments screen. The post id is passed as "tid", together with the
        // share state and user key as they stand at the time of the tap.
        seeAllView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, LifeHotCommentsActivity.class);
                i.putExtra("Show_Fishpool", showFishpool);
                i.putExtra("share_link", shareLink);
                i.putExtra("tid", postId + "");
                i.putExtra("userKey", userKey);
                if (requestCode > 0) {
                    activity.startActivityForResult(i, requestCode);

                } else {
                    activity.startActivity(i);
                }
            }
        });
    }

    public void setRequestCode(int request) {
        this.requestCode = request;
    }

    /**
     * Affects only the see-all button; refresh controls whether the rest of the view is shown.
     */
    public void setSeeAllVisible(boolean isVisible) {
        seeAllView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setUserKey(String key) {
        this.userKey = key;
    }

    /**
     * The values are read only when the see-all or reply intents are built, so they must be set
     * before the user taps.
     */
    public void setShareInfo(boolean show, String link) {
        this.showFishpool = show;
        this.shareLink = link;
    }

    /**
     * Also sets the post id that the reply and see-all intents read later. A null or empty list
     * hides the whole view.
     */
    public void setComments(ArrayList<CommentBean> comments, long thePostId) {
        this.comments = comments;
        this.postId = thePostId;
        refresh();
    }

    /**
     * Rebuilds every row from scratch, so it runs after any change to the list or to a comment's
     * fields. Each row gets its index as a tag; for example, three comments get tags 0, 1 and 2 in
     * list order, and those tags are only valid until the list changes again.
     */
    private void refresh() {
        if (comments == null || comments.size() == 0) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        commentsContainer.removeAllViews();

        for (int i = 0; i < comments.size(); i++) {
            CommentBean comment = comments.get(i);
            CommentItemView item = new CommentItemView(activity);
            item.setShowBottomLine(true);
            item.setAuthorKey(userKey);
            item.setOnReplyDeleteListener(itemListener);
            item.bind(comment, i, actionClickListener);
            View renderedView = item.getView();
            renderedView.setTag(i);
            renderedView.setOnClickListener(replyClickListener);

            commentsContainer.addView(renderedView);
        }
    }

    /**
     * Bound to the main looper, so view changes and list removals triggered by network callbacks
     * run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ERROR:
                    try {
                        String errStr = (String) msg.obj;
                        CommonUtils.showToast(activity, errStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case MSG_DELETED:
                    // arg2 holds the deleted comment's id. The row is found by that id, because
                    // earlier removals may have shifted indexes, and a RefreshEvent is posted afterwards.
                    for (int k = 0; k < comments.size(); k++) {
                        if (comments.get(k).id == msg.arg2) {
                            comments.remove(k);
                            break;
                        }
                    }
                    refresh();
                    CommonUtils.showToastRes(activity, R.string.delete_my_thread_success);
                    EventBus.getDefault().post(new RefreshEvent());
                    break;
                case MSG_REFRESH:
                    refresh();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Whatever string the report call returns is shown as a toast, so both success and failure
     * text go through MSG_ERROR.
     */
    private void reportComment(String commentId) {
        netHelper.report(activity, commentId, new LifeNetHelper.ReportCallback() {
            @Override
            public void onResult(String errStr) {
                Message msg = handler.obtainMessage();
                msg.what = MSG_ERROR;
                msg.obj = errStr;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * On success, queues MSG_DELETED with the position in arg1 and the id in arg2, then calls the
     * listener at once. The listener can therefore run before the handler removes the row. On
     * failure, only a failure toast is queued.
     */
    private void deleteComment(final int commentId, final int position) {
        netHelper.delete(activity, commentId, new LifeNetHelper.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                Message msg = handler.obtainMessage();
                if (success) {
                    msg.what = MSG_DELETED;
                    msg.arg1 = position;
                    msg.arg2 = commentId;
                    handler.sendMessage(msg);
                    if (listener != null) {
                        listener.onCommentDeleted(commentId);
                    }
                } else {
                    msg.what = MSG_ERROR;
                    msg.obj = activity.getString(R.string.delete_my_thread_failed);
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Message codes for the handler; they only need to differ from each other.
     */
    private final int MSG_ERROR = 6;
    private final int MSG_DELETED = 8;
    private final int MSG_REFRESH = 10;

    /**
     * Changes the local praise state only after the server reports success, then redraws through
     * MSG_REFRESH. praise tells whether the call added or removed the praise. For example,
     * praise_num 4 becomes 5 with has_praised 1 after a successful praise. An index out of range
     * throws here and is caught by actionClickListener.
     */
    private void praiseComment(int position) {
        final CommentBean comment = comments.get(position);
        netHelper.praise(activity, comment, new LifeNetHelper.PraiseCallback() {
            @Override
            public void onResult(boolean success, boolean praise) {
                if (success) {
                    if (praise) {
                        comment.has_praised = 1;
                        comment.praise_num++;
                    } else {
                        comment.has_praised = 0;
                        comment.praise_num--;
                    }
                    if (listener != null) {
                        listener.onPraiseChanged(comment.id, praise);
                    }
                    handler.sendEmptyMessage(MSG_REFRESH);
                } else if (praise) {
                    //点赞
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_ERROR;
                    msg.obj = activity.getString(R.string.praise_failed);
                    handler.sendMessage(msg);
                } else {
                    //取消点赞
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_ERROR;
                    msg.obj = activity.getString(R.string.unpraise_failed);
                    handler.sendMessage(msg);
                }
            }
        });
    }

    public View getView() {
        return view;
    }

    /**
     * Optional; with null, no outside notifications are sent.
     */
    public void setListener(CommentActionListener l) {
        this.listener = l;
    }

    /**
     * Lets the host keep its own comment state in step with this view. Each callback is skipped
     * while no listener is set.
     */
    public interface CommentActionListener {
        /**
         * 对评论点赞触发
         *
         * @param commentId 评论id
         * @param praise    点赞  还是取消赞
         */
        void onPraiseChanged(int commentId, boolean praise);

        /**
         * 评论被删除触发
         *
         * @param commentId 被删除的评论id
         */
        void onCommentDeleted(int commentId);

        /**
         * 评论项中删除回复时触发
         *
         * @param delete_comment_id  被删除id
         * @param parent_comment_id  上级评论id
         */
        void onItemAction(int delete_comment_id,int parent_comment_id);
    }

}
