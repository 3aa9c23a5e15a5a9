/*
 * Shows the hot comments under a public notice as CommentItemView rows and routes taps to reply,
 * praise, report and delete. setComments stores the list and post id, and refresh rebuilds the
 * rows with each row's list index as its tag, which the click listeners use to find the comment.
 * LifeNetHelper results are queued on a main-looper Handler that toasts errors, drops deleted
 * comments by id and redraws. An optional CommentActionListener is also told about praise changes,
 * deletions and reply deletions.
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.net.CommentBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.CommentMenu;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.event.busEvent.RefreshEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;

public class PublicNoticeHotCommentView {
    private Activity activity;
    /**
     * setComments replaces this field with the caller's list object itself, so the removal after a
     * delete also shows up in the caller's list.
     */
    private ArrayList<CommentBean> comments = new ArrayList<>();
    private View view;
    private LinearLayout commentsContainer;
    private ViewGroup seeAllView;
    private long postId;
    private String userKey;
    /**
     * Any value above zero switches the reply and see-all navigation to startActivityForResult
     * with this code. The default -1 uses plain startActivity.
     */
    private int requestCode = -1;

    private LifeNetHelper netHelper;
    /**
     * Created on the first tap of any more button and then shared by all rows. It passes back the
     * row index it was shown with.
     */
    private CommentMenu morePopup;
    private CommentActionListener listener;
    private boolean showFishpool = false;
    private String shareLink = "";

    /**
     * 添加点击评论内容的item布局监听的作用，处理删除回复的评论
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
     * Handles a tap on a whole row. The tag is the index that refresh gave the row, and an index
     * outside the current list ends the tap with no effect.
     */
    private OnClickListener replyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            if (position < 0 || position >= comments.size()) {
                return;
            }
            CommentBean commnet = comments.get(position);

            // Opens the publish screen with flag 3. The tapped comment is used both as the reply
            // target and as the base comment, and ids are sent as strings.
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
     * Handles the buttons inside a row, reading the tag as the row index. Any exception from
     * parsing the tag or from a list lookup is caught and printed, so the tap is dropped.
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
                                    // Type 0 reports the comment, type 1 deletes after
                                    // confirmation, and other types do nothing.
                                    if (type == 0) {
                                        reportComment(comments.get(position).id + "");
                                    } else if (type == 1) {
                                        //删除前需要确认提示
                                        ConfirmDialog2 deleteDialog = new ConfirmDialog2(activity);
                                        deleteDialog.setMessage(R.string.delete_my_comment_notice);
                                        deleteDialog.setPositiveButton(R.string.btn_delete, new OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Deletion goes by comment id, and the handler
                                                // removes the row by that id too.
                                                deleteComment(comments.get(position).id, position);

                                            }
                                        });
                                        deleteDialog.setNegativeButton(R.string.btn_cancel, null);
                                        deleteDialog.show();
                                    }
                                }
                            });
                        }
                        // Because the menu is shared, its own-comment flag is set again for the
                        // row being shown. The flag is true only when is_my_commont is 1.
                        morePopup.setIsMyComment(comments.get(position2).is_my_commont == 1);
                        morePopup.show(v, position2);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public PublicNoticeHotCommentView(Activity activity) {
        this.activity = activity;
        netHelper = LifeNetHelper.getInstance();
        initView();
    }

    private void initView() {
        // Inflated without a parent; the host adds getView() to its own layout.
        view = LayoutInflater.from(activity).inflate(R.layout.public_notice_hot_comment_view, null);
        ((ImageView)view.findViewById(R.id.iv_nav)).setBackgroundColor(AppConfig.themeColor);
        commentsContainer = (LinearLayout) view.findViewById(R.id.ll_comments);
        // Cast only to ViewGroup, so any container type in the layout can serve as the see-all
        // button.
        seeAllView = (ViewGroup) view.findViewById(R.id.rl_see_all);
        
        // Opens the full hot comments list for this post. The post id is sent as "tid", with the
        // share fields and user key as they are at the time of the tap.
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
     * Toggles only the see-all button; refresh decides whether the whole view is shown.
     */
    public void setSeeAllVisible(boolean isVisible) {
        seeAllView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Also stores the post id used by the reply and see-all intents. An empty or null list hides
     * the view.
     */
    public void setComments(ArrayList<CommentBean> comments, long thePostId) {
        this.comments = comments;
        this.postId = thePostId;
        refresh();
    }

    /**
     * Removes and recreates every row, so any change to the list or to a comment's fields needs
     * another call. Row i gets tag i; for example, after the second of three comments is removed,
     * the old third comment is rebuilt with tag 1.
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
     * Uses the main looper, so list changes and view updates that follow network callbacks run on
     * the UI thread.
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
                    // arg2 is the deleted comment's id. The row with that id is removed, followed
                    // by a redraw and a RefreshEvent.
                    if (comments != null) {
                        for (int i = 0; i < comments.size(); i++) {
                            if (comments.get(i).id == msg.arg2) {
                                comments.remove(i);
                                break;
                            }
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
     * The string returned by the report call is shown as a toast whatever the outcome, through
     * MSG_ERROR.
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
     * On success, queues MSG_DELETED with the position in arg1 and the comment id in arg2, then
     * calls the listener at once. The host can therefore hear about the deletion before the row
     * disappears. On failure, only a failure toast is queued.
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
     * Message codes for the handler; only their distinctness matters.
     */
    private final int MSG_ERROR = 6;
    private final int MSG_DELETED = 8;
    private final int MSG_REFRESH = 10;

    /**
     * Changes the local count and flag only after the server confirms, then redraws through
     * MSG_REFRESH. For example, a successful unpraise of a comment with praise_num 3 leaves it at
     * 2 with has_praised 0. An out-of-range position throws here and is caught by
     * actionClickListener.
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
     * 传入监听，处理热评评论点赞回调，或者删除状态的回调
     */
    public void setListener(CommentActionListener l) {
        this.listener = l;
    }

    /**
     * Lets the host mirror comment changes. Every callback is skipped while no listener is set.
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
