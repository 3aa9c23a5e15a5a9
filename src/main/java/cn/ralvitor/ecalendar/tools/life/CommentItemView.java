/*
 * Renders one comment row of a life post: nickname and avatar, an optional @ prefix, the text,
 * time, praise count, address, image grid, up to three inline replies and a link to the full reply
 * thread. The setters only store display options and share info. bind stores the comment, its list
 * position and the host's click listener, then fillData rebuilds every view from them, so options
 * must be set before bind or followed by another bind. Praise and "more" taps go to the host
 * listener, while avatar, image, reply and all-replies taps start activities here. Long-pressing a
 * reply opens a menu whose praise, report and delete actions go through LifeNetHelper; a
 * successful delete edits the bound comment, rebinds and notifies the delete listener.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.net.CommentBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.LabelSpan;
import cn.ralvitor.ecalendar.manager.UiUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconTextView;
import cn.ralvitor.ecalendar.common.customviews.imageviewer.ImageViewer;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.eloader.image.ETImageView;

import java.util.ArrayList;

/**
 * 评论项，含点赞与回复
 * 
 *
 */
public class CommentItemView implements View.OnClickListener {

	/**
	 * Used to inflate views, resolve resources, start activities and post work to the UI thread.
	 */
	private Activity activity;
	private TextView nickView, descView, timeView, zanNumView, addressView, allCommentsView;
	private ETNetworkImageView avatarView;
	private ImageView moreView, bottomLineView;
	private ETIconTextView zanIconView;
	private LinearLayout zanLayout, imagesLayout, replyLayout;
	private ImageGridView imageGrid;
	/**
	 * The comment from the latest bind; click handlers and menu actions read it when they fire,
	 * not when they were set.
	 */
	private CommentBean comment;
	/**
	 * Host-supplied position, stored as the tag of the praise and "more" views so the host
	 * listener can tell which row was tapped.
	 */
	private int index;
	private View.OnClickListener clickListener;
	private View rootView;
	private boolean showBottomLine = false;
	/**
	 * When greater than zero, the publisher and reply-detail activities are started for result
	 * with this code; zero starts them plainly.
	 */
	private int requestCode = 0;
	private UiUtils commentMenu;
	private LifeNetHelper lifeHelper;
	/**
	 * Forwarded unchanged as the "from" extra to the reply publisher; set by the two-argument
	 * constructor or setFromDetail.
	 */
	private int from;
	private boolean showReplies = true;
	/**
	 * The @ prefix is hidden when this comment replies to the comment with this id; -1 matches no
	 * id that the row shows.
	 */
	private int currentCommentId = -1;
	/**
	 * Compared with the userKey of the comment and of each reply to attach the two-character
	 * label; when empty, no label is ever added.
	 */
	private String authorKey = "";
	private String passInUserKey = "";
	/**
	 * When non-empty, started activities get Show_Fishpool true plus the share link and category
	 * id; when empty, Show_Fishpool is false.
	 */
	private String shareLink = "";
	private int headlineCategoryId = -1;

	private boolean showZan = true;
	
	/**
	 * Inflates at once, so getView returns a usable view before the first bind.
	 */
	public CommentItemView(Activity activity) {
		this.activity = activity;
		initViews();
	}

	public CommentItemView(Activity activity, int from) {
		this(activity);
		this.from = from;
	}

	public void setShareInfo(String shareLink, int headlineCategoryId ,String passInUserKey){
		this.shareLink = shareLink;
		this.headlineCategoryId = headlineCategoryId;
		this.passInUserKey = passInUserKey;
	}
	
	public View getView() {
		return rootView;
	}

	private void initViews() {
		// Inflated with no parent; the caller must add rootView to its own container.
		rootView = LayoutInflater.from(activity).inflate(R.layout.life_details_activity_item, null);
		nickView = (TextView) rootView.findViewById(R.id.textView_nick);
		descView = (TextView) rootView.findViewById(R.id.textView_desc);
		timeView = (TextView) rootView.findViewById(R.id.textView_time);
		avatarView = (ETNetworkImageView) rootView.findViewById(R.id.imageView2);
		avatarView.setDisplayMode(ETImageView.DisplayMode.CIRCLE);
		avatarView.setOnClickListener(this);
		moreView = (ImageView) rootView.findViewById(R.id.imageView_more);
		zanNumView = (TextView) rootView.findViewById(R.id.tv_zan_num);
		zanIconView = (ETIconTextView) rootView.findViewById(R.id.ettv_zan);
		zanLayout = (LinearLayout) rootView.findViewById(R.id.ll_zan);
		moreView.setOnClickListener(this);
		zanLayout.setOnClickListener(this);
		imagesLayout = (LinearLayout) rootView.findViewById(R.id.ll_images);
		// One grid is created here and reused on every bind; setData replaces its images.
		imageGrid = new ImageGridView(activity, false);
		imagesLayout.addView(imageGrid);
		addressView = (TextView) rootView.findViewById(R.id.tv_address);
		replyLayout = (LinearLayout) rootView.findViewById(R.id.ll_reply_content);
		allCommentsView = (TextView) rootView.findViewById(R.id.tv_all_comments);
		allCommentsView.setOnClickListener(this);
		bottomLineView = (ImageView) rootView.findViewById(R.id.iv_bottom_line);
	}

	public View getRootView() { return getView(); }
	public void bindData(CommentBean comment, int index, View.OnClickListener listener) { bind(comment, index, listener); }
	public void setSourceType(int sourceType) { setRequestCode(sourceType); }

	/** Rows on the dark radio page use light text. */
	public void setNightStyle(boolean night) {
		int color = activity.getResources().getColor(night ? R.color.white : R.color.color_333333);
		nickView.setTextColor(color);
		descView.setTextColor(color);
	}

	/**
	 * Each call replaces the comment, index and listener and rebuilds the row; a null comment
	 * hides the whole row.
	 */
	public void bind(CommentBean comment, int index, View.OnClickListener listener) {
		this.comment = comment;
		this.index = index;
		this.clickListener = listener;
		fillData();
	}
	
	public void setShowBottomLine(boolean showBottomLine) {
		this.showBottomLine = showBottomLine;
	}

	public void setShowReplies(boolean showReplies) {
		this.showReplies = showReplies;
	}

	public void setCurrentCommentId(int currentCommentId) {
		this.currentCommentId = currentCommentId;
	}

	public void setShowZan(boolean showZan) {
		this.showZan = showZan;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	public void setAuthorKey(String authorKey) {
		this.authorKey = authorKey;
	}

	// Names the detail page uses for the setters above.
	public void setReplyEnabled(boolean enabled) { setShowReplies(enabled); }

	public void setUserKey(String userKey) { setAuthorKey(userKey); }

	/** Rows of the post detail page pass from = 1 on to the reply publisher. */
	public void setFromDetail(boolean fromDetail) { this.from = fromDetail ? 1 : 0; }

	/**
	 * Sets each view in both branches of every check, so a rebind never keeps text, visibility or
	 * listeners from the previous comment.
	 */
	private void fillData() {
		if (comment == null) {
			rootView.setVisibility(View.GONE);
		} else {
			rootView.setVisibility(View.VISIBLE);

			// When a last-action nick is present, that user's nick and icon replace the author's;
			// onClick picks the avatar icon by the same test.
			if (!TextUtils.isEmpty(comment.last_action_user_nick)) {
				nickView.setText(comment.last_action_user_nick);
				avatarView.loadImage(comment.last_action_user_icon, R.drawable.person_default);
			} else {
				nickView.setText(comment.user_nick);
				avatarView.loadImage(comment.user_icon, R.drawable.person_default);
			}
			// Example: nick "Ann" becomes "Ann" plus the two label characters; the span covers 3
			// to 5, the two appended characters, which LabelSpan then draws.
			if(!TextUtils.isEmpty(authorKey) && TextUtils.equals(authorKey, comment.userKey)){
				nickView.append("楼主");
				// One LabelSpan is created lazily and reused for the nickname and for every reply
				// row of this view.
				if(landlordSpan == null){
					landlordSpan = new LabelSpan(activity, "楼主");
				}
				SpannableString span = new SpannableString(nickView.getText());
				span.setSpan(landlordSpan, span.length()-2, span.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				nickView.setText(span);
			}
			// Cleared first because the prefix and content below are appended.
			descView.setText("");
			// Example: with currentCommentId 42, a comment whose reply2comments_id is 42 shows no
			// prefix, while one replying to 17 shows "@nick:".
			if (!TextUtils.isEmpty(comment.reply_to_nick) && comment.reply2comments_id != currentCommentId) {
				descView.append(Html.fromHtml("<font color='#596BA0'>" + "@" + comment.reply_to_nick + ":" + "</font>"));
			}
			
			// INVISIBLE rather than GONE keeps the praise area's space in the layout.
			if (!showZan) {
				zanNumView.setVisibility(View.INVISIBLE);
				zanIconView.setVisibility(View.INVISIBLE);
			} else {
				zanNumView.setVisibility(View.VISIBLE);
				zanIconView.setVisibility(View.VISIBLE);
			}
			descView.append(comment.content);
			timeView.setText(comment.time);
			// A zero or negative count shows a single space.
			if (comment.praise_num > 0) {
				zanNumView.setText(comment.praise_num + "");
			} else {
				zanNumView.setText(" ");
			}
			zanNumView.setTextColor(comment.has_praised == 0 ? activity.getResources().getColor(R.color.color_999999)
					: AppConfig.themeColor);
			zanIconView.setTextColor(comment.has_praised == 0 ? activity.getResources().getColor(R.color.color_999999)
					: AppConfig.themeColor);
			zanIconView.setText(comment.has_praised == 0 ? "\ue609" : "\ue611");
			moreView.setTag(index);
			zanLayout.setTag(index);
			if (!TextUtils.isEmpty(comment.display_address)) {
				addressView.setVisibility(View.VISIBLE);
				addressView.setText(comment.display_address);
			} else {
				addressView.setVisibility(View.GONE);
			}
			
			// comment.picList and comment.subList are read without a null check, so a bound
			// comment must carry both lists, possibly empty.
			if (comment.picList.size() > 0) {
				imagesLayout.setVisibility(View.VISIBLE);
				imageGrid.setOnImageItemClickListener(new ImageGridView.OnImageItemClickListener() {
					
					@Override
					public void onImageItemClick(ArrayList<String> urlList, int position, int itemWidth, View view) {
						try {
							Intent intent = new Intent(activity, ImageViewer.class);
							// The viewer gets the whole picture list as an array plus the tapped
							// position.
							intent.putExtra("pic_paths",comment.picList.toArray(new String[comment.picList.size()]));
							intent.putExtra("position", position);
							activity.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
				imageGrid.setData(comment.picList);
			} else {
				imagesLayout.setVisibility(View.GONE);
			}
			
			
			int subSize = comment.subList.size();
			if (subSize > 0 && showReplies) {
				replyLayout.setVisibility(View.VISIBLE);
				// Cleared so that rebinding does not stack reply rows on top of the old ones.
				replyLayout.removeAllViews();
				// At most three replies are shown inline; with five, only the first three appear.
				for (int i = 0; i < Math.min(subSize, 3); i++) {
					View view = LayoutInflater.from(activity).inflate(R.layout.view_comment_reply_item, null);
					TextView tv = (TextView) view.findViewById(R.id.tv_reply_content);
					LinearLayout pls = (LinearLayout) view.findViewById(R.id.ll_reply_pics);
					final CommentBean reply = comment.subList.get(i);
					// Reply text is laid out as nick, optional two-character label, ":", optional
					// "@target", then content; the span offsets below depend on this order.
					SpannableStringBuilder span = new SpannableStringBuilder();
					span.append(reply.user_nick);
					boolean author = false;
					if(!TextUtils.isEmpty(authorKey) && TextUtils.equals(authorKey, reply.userKey)){
						span.append("楼主");
						author = true;
					}
					span.append(":");
					boolean reply2 = false;
					// The @target is shown only when the reply answers someone other than the
					// parent comment itself.
					if (!TextUtils.isEmpty(reply.reply_to_nick) && reply.reply2comments_id != comment.id) {
						span.append("@").append(reply.reply_to_nick);
						reply2 = true;
					}
					span.append(reply.content);
					int color = activity.getResources().getColor(R.color.color_596ba0);
					span.setSpan(new ForegroundColorSpan(color), 0, reply.user_nick.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					if(author){
						if(landlordSpan == null){
							landlordSpan = new LabelSpan(activity, "楼主");
						}
						span.setSpan(landlordSpan, reply.user_nick.length(), reply.user_nick.length()+2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					}
					// Example with nick "Ann" (3) and target "Bo" (2): with the label the text is
					// Ann, label, ":@Bo" and the colour runs 5 to 9; without it, 3 to 7; with no
					// target only the colon is coloured, at 5 to 6 or 3 to 4.
					if(reply2){
						if(author){
							span.setSpan(new ForegroundColorSpan(color), reply.user_nick.length()+2, reply.user_nick.length()+reply.reply_to_nick.length()+4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						}else{
							span.setSpan(new ForegroundColorSpan(color), reply.user_nick.length(), reply.user_nick.length()+reply.reply_to_nick.length()+2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						}
					}else{
						if(author){
							span.setSpan(new ForegroundColorSpan(color), reply.user_nick.length()+2, reply.user_nick.length()+3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						}else{
							span.setSpan(new ForegroundColorSpan(color), reply.user_nick.length(), reply.user_nick.length()+1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						}
					}
					tv.setText(span);
					
					pls.removeAllViews();
					// Unlike the parent's list, reply.picList is null-checked, and each reply row
					// gets its own new grid.
					if(reply.picList != null && reply.picList.size() > 0){
						ImageGridView igl = new ImageGridView(activity, false);
						pls.addView(igl);
						igl.setData(reply.picList);
						igl.setOnImageItemClickListener(new ImageGridView.OnImageItemClickListener() {
							
							@Override
							public void onImageItemClick(ArrayList<String> urlList, int position, int itemWidth, View view) {
								try {
									Intent intent = new Intent(activity, ImageViewer.class);
									intent.putExtra("pic_paths",reply.picList.toArray(new String[reply.picList.size()]));
									intent.putExtra("position", position);
									activity.startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						});
						pls.setVisibility(View.VISIBLE);
					}else{
						pls.setVisibility(View.GONE);
					}
					
					replyLayout.addView(view);
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Opens the publisher with flag 3 to answer this reply, passing post
							// id, reply id, reply nick and parent comment id as strings.
							Intent intent = new Intent(activity, LifePublishActivity.class);
							intent.putExtra("flag", 3);
							if (TextUtils.isEmpty(shareLink)) {
								intent.putExtra("Show_Fishpool", false);
							}else{
								intent.putExtra("Show_Fishpool", true);
								intent.putExtra("share_link", shareLink);
								intent.putExtra("headline_category_id",headlineCategoryId);
							}
							intent.putExtra("from",from);
							intent.putExtra("post_id", comment.post_id+"");
							intent.putExtra("reply_to_comment_id", reply.id + "");
							intent.putExtra("reply_to_nick", reply.user_nick);
							intent.putExtra("base_comment_id", comment.id + "");

							if (requestCode > 0) {
								activity.startActivityForResult(intent, requestCode);
							} else {
								activity.startActivity(intent);
							}
						}
					});

					// Captured at bind time; handleReplyAction looks this position up in
					// comment.subList when a menu item is chosen.
					final int replyPosition = i;
					view.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							// One menu is created lazily and shared by all reply rows; its comment
							// and listener are reset on each long press.
							if (commentMenu == null) {
								commentMenu = new UiUtils(activity);
							}
							commentMenu.setComment(reply);
							commentMenu.setOnMenuClickListener(new UiUtils.OnMenuClickListener() {

								@Override
								public void onMenuClick(int action) {
									handleReplyAction(action, replyPosition);
								}

							});
							commentMenu.show(v);
							// Returning true consumes the long press so the row's click handler
							// does not also fire.
							return true;
						}

					});

				}
			} else {
				replyLayout.setVisibility(View.GONE);
				allCommentsView.setVisibility(View.GONE);
			}

			// subListCount can exceed the inline list; example: a count of 7 shows the
			// see_all_reply text with 7, while a count of 3 or less hides the link.
			if(comment.subListCount > 3 && showReplies){
				allCommentsView.setVisibility(View.VISIBLE);
				allCommentsView.setText(activity.getString(R.string.see_all_reply, comment.subListCount));
			}else{
				allCommentsView.setVisibility(View.GONE);
			}

			bottomLineView.setVisibility(showBottomLine ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Action 0 toggles praise, 1 reports and 2 deletes; other values do nothing. The helper's
	 * callbacks arrive on its worker thread.
	 */
	private void handleReplyAction(int action, final int index) {
		if(lifeHelper == null){
			lifeHelper = LifeNetHelper.getInstance();
		}
		final CommentBean reply = comment.subList.get(index);
		if(action == 0){
			lifeHelper.praise(activity, reply, new LifeNetHelper.PraiseCallback() {
				
				@Override
				public void onResult(boolean succeed, boolean praise) {
					if(succeed){
						// praise tells which way the request went; example: an unpraised reply
						// with 4 praises becomes praised with 5, and these fields are changed on
						// the worker thread.
						if(praise){
							reply.has_praised = 1;
							reply.praise_num += 1;
						}else{
							reply.has_praised = 0;
							reply.praise_num -= 1;
						}
					}else{
						// Posted through showToast because this callback runs off the UI thread.
						showToast(activity.getString(R.string.praise_failed));
					}
				}
			});
		}else if(action == 1){
			lifeHelper.report(activity, reply.id+"", new LifeNetHelper.ReportCallback() {
				
				@Override
				public void onResult(String tip) {
					showToast(tip);
				}
			});
		}else if(action == 2){
			lifeHelper.delete(activity, reply.id, new LifeNetHelper.DeleteCallback() {
				
				@Override
				public void onResult(boolean succeed) {
					if (succeed) {
						// The list edit and fillData run on the UI thread because this callback
						// arrives on a worker thread and fillData touches views.
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// The count drops only if the reply was still in the list, so a
								// repeated removal does not lower it twice.
								if (comment.subList.remove(reply)) {
									comment.subListCount--;
								}
								fillData();
								// Lets the host update its own copy of the thread; it is called on
								// the UI thread, which reads that copy too.
								if(deleteListener != null){
									deleteListener.onReplyDeleted(comment.id, reply.id);
								}
							}
						});
					} else {
						showToast(activity.getString(R.string.delete_my_thread_failed));
					}
				}
			});
		}
	}
	
	/**
	 * Posts to the UI thread so that worker-thread callbacks can call it directly.
	 */
	private void showToast(final String msg){
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				CommonUtils.showToast(activity, msg);
			}
		});
	}
	
	/**
	 * Lazily created label span shared by the nickname and the reply rows.
	 */
	LabelSpan landlordSpan;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_zan:
			case R.id.imageView_more:
				if (this.clickListener != null) {
					clickListener.onClick(v);
				}
				break;
				
			case R.id.imageView2:
				// Chooses the same user as fillData; an empty icon opens nothing.
				String icon = TextUtils.isEmpty(comment.last_action_user_nick) ? comment.user_icon : comment.last_action_user_icon;
				if(!TextUtils.isEmpty(icon)){
					try {
						Intent intent = new Intent(activity, ImageViewer.class);
						intent.putExtra("pic_paths", new String[]{icon});
						intent.putExtra("position", 0);
						activity.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
				
			case R.id.tv_all_comments:
				// passInUserKey is forwarded only when both shareLink and the key are non-empty.
				Intent intent = new Intent(activity, LifeCommentDetailsActivity.class);
				if (TextUtils.isEmpty(shareLink)) {
					intent.putExtra("Show_Fishpool", false);
				}else{
					intent.putExtra("Show_Fishpool", true);
					intent.putExtra("share_link", shareLink);
					intent.putExtra("headline_category_id",headlineCategoryId);
					if(!TextUtils.isEmpty(passInUserKey)){
						intent.putExtra("passInUserKey",passInUserKey);
					}
				}

				intent.putExtra("comment_id", comment.id);
				intent.putExtra("userKey", authorKey);
				if(requestCode > 0){
					activity.startActivityForResult(intent, requestCode);
				}else{
					activity.startActivity(intent);
				}
				break;
		}
	}

	/**
	 * Optional; when null, a delete only updates this row.
	 */
	private OnReplyDeleteListener deleteListener;
	
	public void setOnReplyDeleteListener(OnReplyDeleteListener listener){
		this.deleteListener = listener;
	}
	
	/**
	 * Called on the UI thread after a successful delete, with the parent comment id and the
	 * removed reply id.
	 */
	public interface OnReplyDeleteListener{
		void onReplyDeleted(int cmtId, int replyId);
	}

}
