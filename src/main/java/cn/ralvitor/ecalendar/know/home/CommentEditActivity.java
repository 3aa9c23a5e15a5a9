/*
 * The screen is built in code: a title, a five-star rating bar, a multi-line text field and a send
 * button. send trims the text, rejects an empty comment, and turns the rating into a score of at
 * least 1. It then disables the button while KnowCommentLoader posts the comment. Status 1000
 * posts the event with knowId and closes the page; any other status re-enables the button and
 * shows a failure toast. The item id reaches the page only through the know_id extra that start
 * puts in.
 */
package cn.ralvitor.ecalendar.know.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.event.busEvent.ArticleCommentedEvent;
import cn.ralvitor.ecalendar.know.net.KnowCommentLoader;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import de.greenrobot.event.EventBus;

/**
 * Writes a comment with a score (1-5 stars) on a bought knowledge item. A sent comment is
 * announced with ArticleCommentedEvent, so the item's comment list reloads, and the page closes.
 */
public class CommentEditActivity extends EFragmentActivity {

    /**
     * Stays -1 when the intent carries no know_id; it is passed to the loader and the event
     * unchanged.
     */
    private long knowId = -1;
    private EditText contentEdit;
    private RatingBar ratingBar;
    private Button sendButton;
    private KnowCommentLoader loader;

    /**
     * Opening the page through this method is what supplies know_id.
     */
    public static void start(Activity activity, long knowId) {
        Intent intent = new Intent(activity, CommentEditActivity.class);
        intent.putExtra("know_id", knowId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        knowId = getIntent().getLongExtra("know_id", -1);
        loader = new KnowCommentLoader();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = CommonUtils.dip2px(this, 15);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText("写评论");
        title.setTextSize(18);
        root.addView(title);
        ratingBar = new RatingBar(this);
        ratingBar.setNumStars(5);
        // A step of 1 keeps the rating on whole stars.
        ratingBar.setStepSize(1);
        // Starts at the full five stars, so sending without touching the bar gives score 5.
        ratingBar.setRating(5);
        root.addView(ratingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        contentEdit = new EditText(this);
        contentEdit.setGravity(Gravity.TOP);
        contentEdit.setMinLines(5);
        contentEdit.setHint("说说你的想法");
        root.addView(contentEdit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        sendButton = new Button(this);
        sendButton.setText("发表");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        root.addView(sendButton);
        setContentView(root);
    }

    private void send() {
        // Trimming makes a whitespace-only comment count as empty.
        final String content = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            CommonUtils.showToast(this, "请输入评论内容");
            return;
        }
        // Rounds the rating and clamps it to at least 1. A rating of 0 gives max(1, 0) = 1; a
        // rating of 4.0 gives 4.
        int score = Math.max(1, Math.round(ratingBar.getRating()));
        // Disabled while the request is pending so a second tap cannot send a duplicate. The
        // callback re-enables it whatever the status.
        sendButton.setEnabled(false);
        loader.postComment(this, knowId, content, score, new KnowCommentLoader.ResultListener() {
            @Override
            public void onResult(int status) {
                sendButton.setEnabled(true);
                // 1000 is the success status, the same value the knowledge loaders test in their
                // replies.
                if (status == 1000) {
                    ArticleCommentedEvent event = new ArticleCommentedEvent();
                    // The event carries the item's id so listeners can tell which item's comments
                    // changed.
                    event.articleId = knowId;
                    EventBus.getDefault().post(event);
                    // The event is posted before the page is closed.
                    close();
                } else {
                    CommonUtils.showToast(CommentEditActivity.this, "评论发表失败，请稍后再试");
                }
            }
        });
    }
}
