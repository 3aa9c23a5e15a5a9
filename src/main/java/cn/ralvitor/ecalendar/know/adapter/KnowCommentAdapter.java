/*
 * Lists comments as KnowCommentItemView rows and handles report and delete from one shared pop-up
 * menu. Tapping a row's more icon reaches moreClickListener, which reads the position from the
 * view's tag, builds a CommentMenu on first use and shows it. Report and delete requests go
 * through KnowCommentLoader, and its callbacks post messages to handler. The handler shows toasts
 * or removes the deleted comment, refreshes the list and informs the OnCommentActionListener. The
 * comments list is shared by getView, the menu callbacks and the handler.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.gson.know.KnowCommentItemBean;
import cn.ralvitor.ecalendar.common.CommentMenu;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.know.net.KnowCommentLoader;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;

/**
 * 百科评论列表适配器
 */
public class KnowCommentAdapter extends BaseAdapter {
    private ArrayList<KnowCommentItemBean> comments;
    private Activity activity;
    private CommentMenu moreMenu;
    private OnCommentActionListener actionListener;
    private KnowCommentLoader commentLoader;
    private long topicId;
    /**
     * Message codes for the handler: toastMsgWhat carries a String to show, and deleteMsgWhat
     * carries the deleted comment bean.
     */
    private final int toastMsgWhat = 6;
    private final int deleteMsgWhat = 8;

    public KnowCommentAdapter(Activity activity, long topicId) {
        comments = new ArrayList<KnowCommentItemBean>();
        this.activity = activity;
        this.topicId = topicId;
        commentLoader = new KnowCommentLoader();
    }

    public void setComments(ArrayList<KnowCommentItemBean> comments) {
        this.comments = comments;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        KnowCommentItemBean comment = comments.get(pos);
        KnowCommentItemView commentView;
        // Reuse checks only whether convertView is null and assumes its tag is a
        // KnowCommentItemView.
        if (convertView == null) {
            commentView = new KnowCommentItemView(activity);
            convertView = commentView.getView();
            convertView.setTag(commentView);
        } else {
            commentView = (KnowCommentItemView) convertView.getTag();
        }

        // Every row gets the same listener, which later relies on the clicked view's tag holding
        // the row position.
        commentView.bind(comment, pos, moreClickListener);
        return convertView;
    }

    private View.OnClickListener moreClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                case R.id.iv_more:
                    // A tag that does not parse as an int throws, and the catch below only prints
                    // the error.
                    final int pos = Integer.valueOf(v.getTag().toString());
                    // The menu is built once and reused. Its callback gets the position passed to
                    // show: action 0 reports, and action 1 asks for confirmation before deleting.
                    if (moreMenu == null) {
                        moreMenu = new CommentMenu(activity, new CommentMenu.CommentMenuListener() {
                            @Override public void onItemClick(int position, int action) {
                                if (action == 0) {
                                    reportComment(comments.get(position).id);
                                } else if (action == 1) {
                                    final ConfirmDialog2 deleteConfirm = new ConfirmDialog2(activity);
                                    deleteConfirm.setMessage(R.string.delete_my_comment_notice);
                                    deleteConfirm.setPositiveButton(R.string.btn_delete, new View.OnClickListener() {
                                        @Override public void onClick(View v1) {
                                            // The id is read at confirm time from the position the
                                            // menu was shown for.
                                            deleteComment(comments.get(position).id, position);
                                        }
                                    });
                                    deleteConfirm.setNegativeButton(R.string.btn_cancel, null);
                                    deleteConfirm.show();
                                }
                            }
                        });
                    }
                    // Re-evaluated on every show, because the same menu serves rows owned by
                    // different users.
                    moreMenu.setIsMine(comments.get(pos).is_mine == 1);
                    moreMenu.show(v, pos);
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Created with no Looper argument, so it runs on the looper of the thread that built the
     * adapter. List edits and toasts therefore happen there, whatever thread the loader calls back
     * on.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case toastMsgWhat:
                try {
                    String jubao_result = (String) msg.obj;
                    CommonUtils.showToast(activity, jubao_result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case deleteMsgWhat:
                // obj is the comment captured when the delete was requested. Its current position
                // is looked up here, since the list may have changed while waiting.
                int index = comments.indexOf(msg.obj);
                if (index < 0) {
                    break;
                }
                KnowCommentItemBean bean = comments.get(index);
                if (actionListener != null) {
                    // The listener is told before removal, with the current index and the id
                    // narrowed to int.
                    actionListener.onItemAction(index, (int) bean.id);
                }
                comments.remove(index);
                notifyDataSetChanged();
                CommonUtils.showToastById(activity, R.string.delete_my_thread_success);

                // onCommentsEmpty fires only when this deletion removed the last comment.
                if (comments.size() == 0 && actionListener != null) {
                    actionListener.onCommentsEmpty();
                }
                break;
            default:
                break;
            }
        }

    };

    /**
     * onItemAction reports a deleted comment's index and id, and onCommentsEmpty reports that the
     * list has become empty.
     */
    public interface OnCommentActionListener {
        void onItemAction(int position, int commentId);

        void onCommentsEmpty();
    }

    /**
     * Status 1000 or 4010 gives the success text and 1005 the already-reported text. Any other
     * status keeps the failure text. The result is always shown through the handler.
     */
    private void reportComment(long commentId) {
        commentLoader.reportComment(activity, commentId, new KnowCommentLoader.ResultListener() {
            @Override public void onResult(int status) {
                String jubaoResult = KnowCommentAdapter.this.activity.getString(R.string.jubao_failed);
                switch (status) {
                case 1000:
                case 4010:
                    jubaoResult = KnowCommentAdapter.this.activity.getString(R.string.jubao_success);
                    break;
                case 1005:
                    jubaoResult = KnowCommentAdapter.this.activity.getString(R.string.jubao_exist);
                    break;
                default:
                    break;
                }

                Message msg = handler.obtainMessage();
                msg.what = toastMsgWhat;
                msg.obj = jubaoResult;
                handler.sendMessage(msg);
            }
        });
    }

    private void deleteComment(long commentId, final int position) {
        // The bean is captured before the request, so the handler can find it by identity even if
        // positions shift while waiting.
        final KnowCommentItemBean target = comments.get(position);
        commentLoader.deleteComment(activity, (int)commentId, new KnowCommentLoader.ResultListener() {
            @Override public void onResult(int status) {
                Message msg = handler.obtainMessage();
                // Only status 1000 counts as deleted. Any other status posts the failure toast.
                if (status == 1000) {
                    msg.what = deleteMsgWhat;
                    msg.arg1 = position;
                    msg.obj = target;
                    handler.sendMessage(msg);
                } else {
                    msg.what = toastMsgWhat;
                    msg.obj = KnowCommentAdapter.this.activity.getString(R.string.delete_my_thread_failed);
                    handler.sendMessage(msg);
                }
            }
        });
    }

    public void setActionListener(OnCommentActionListener actionListener) {
        this.actionListener = actionListener;
    }
}
