/*
 * Renders one life-feed card that is either a server-supplied item or a gdt SDK ad, choosing a
 * layout from viewType and sizing the picture from the screen width. bindItem fills the card from
 * a LifeItemBean. For gdt items it asks the shared AdManager to load an ad with this view as
 * listener, and onAdLoaded stores the ad on the item and fills the card through bindGdtAd. Card
 * clicks open the item, pass gdt clicks to AdManager or ask before a download off Wi-Fi, then
 * record stats. The close button either reports a close or opens the inherited dislike popup.
 */
package cn.ralvitor.ecalendar.tools.life;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.CalendarDataPager;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bus.event.ScrollEvent;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.life.ad.AdManager;
import cn.ralvitor.ecalendar.tools.life.bean.AdData;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;
import cn.ralvitor.eloader.image.ETNetImageView;

public class LifeItemView extends BaseLifeItemView implements View.OnClickListener,AdManager.AdListener,LifeActionListener{
  protected View rootView;
  private View itemView;
  private LinearLayout rootLayout;
  private ETADLayout adLayout;
  private RelativeLayout deleteLayout;
  private TextView titleText, subtitleText, contentText,
          countText,downloadText;
  private ETNetworkImageView bgImageView,imageView;
  private ConfirmDialog2 downloadDialog;
  /**
   * The bean currently bound; bindItemView compares it by identity to tell a rebind of the same
   * item from a new one.
   */
  private LifeItemBean item;
  private AdManager gdtHelper;
  private String picUrl;
  /**
   * 1 selects the big-picture layout and styling. 0 and 2–6 share the tags layout and differ in
   * count colour, and 3 also changes the ad load argument and close reporting.
   */
  private int viewType;
  private ImageView gdtLogo;

  public LifeItemView(Activity activity) {
    this(activity, 1);
  }

  public LifeItemView(Activity activity, int viewType) {
    super(activity);
    this.viewType = viewType;
    if (viewType == 1) {
      rootView = inflater.inflate(R.layout.life_big_pic_left, null);
    } else if (viewType == 0 || viewType == 2 || viewType == 3 || viewType == 4 || viewType == 5 || viewType == 6) {
      rootView = inflater.inflate(R.layout.life_tags_more_left_pic, null);
    }
    initViews();
  }

  private void initViews() {
    rootLayout = (LinearLayout) rootView.findViewById(R.id.ll_root);
    preferencesLayout = (LinearLayout) rootView.findViewById(R.id.ll_preferences);
    lastReadLayout = (LinearLayout) rootView.findViewById(R.id.ll_last_read);
    lastTimeText = (TextView) rootView.findViewById(R.id.tv_last_time);

    adLayout = (ETADLayout) rootView.findViewById(R.id.et_layout);
    titleText = (TextView) rootView.findViewById(R.id.tv_title);
    imageView = (ETNetworkImageView) rootView.findViewById(R.id.imageView);
    gdtLogo = (ImageView) rootView.findViewById(R.id.img_gdt);
    bgImageView = (ETNetworkImageView) rootView.findViewById(R.id.imageView_bg);
    subtitleText = (TextView) rootView.findViewById(R.id.tv_subtitle);
    contentText = (TextView) rootView.findViewById(R.id.tv_content);
    countText = (TextView) rootView.findViewById(R.id.tv_count);
    downloadText = (TextView) rootView.findViewById(R.id.tv_download);
    deleteLayout = (RelativeLayout) rootView.findViewById(R.id.rl_del);

    adLayout.setOnClickListener(this);
    adLayout.setOnDestroyListener(this);
    deleteLayout.setOnClickListener(this);

    // Worked numbers at 3 px per dp on a 1080 px screen: left = (1080 - 108) / 3 = 324. viewType 1
    // gives width 1080 - 324 - 36 = 720 and height 720 * 7 / 16 = 315. Other types give width 1080
    // - 324 - 90 = 666 and height 291.
    int left = (AppConfig.screenWidth - CommonUtils.dip2px(activity, 36.0F)) / 3;
    int width = 0;

    if (viewType == 1) {
      downloadText.setBackgroundResource(R.drawable.bg_timeline_tag);
      downloadText.setText("下载");
      downloadText.setTextColor(activity.getResources().getColor(R.color.color_bcccf3));
      width = AppConfig.screenWidth - left - CommonUtils.dip2px(activity, 12.0F);
      adLayout.setRoundLayoutRadius(CommonUtils.dip2px(activity, 3.0F));
    } else {
      downloadText.setBackgroundResource(R.drawable.bg_timeline_tag_red);
      downloadText.setText("立即下载");
      downloadText.setTextColor(activity.getResources().getColor(R.color.color_e14d31));
      width = AppConfig.screenWidth - left - CommonUtils.dip2px(activity, 30.0F);
      adLayout.setRoundLayoutRadius(0);
    }
    int height = width * 7 / 16;
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, height);
    // The background spans the parent's width at the picture's height, so the blurred copy shows
    // around the narrower foreground image.
    bgImageView.setLayoutParams(params);
    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
            width, height);
    imageView.setLayoutParams(params1);

    if (viewType == 0 || viewType == 3 || viewType == 5 || viewType == 6) {
      countText.setTextColor(activity.getResources().getColor(R.color.gray3));
    } else if (viewType == 2) {
      countText.setTextColor(activity.getResources().getColor(R.color.color_BABABA));
    } else if (viewType == 4) {
      countText.setTextColor(activity.getResources().getColor(R.color.white_70));
    }

    // These two blocks may be absent from a layout, so they are null-checked here and again when
    // binding.
    if (lastReadLayout != null) {
      lastReadLayout.setOnClickListener(this);
    }
    if (preferencesLayout != null) {
      preferencesLayout.setOnClickListener(this);
    }
  }

  /**
   * Reads item, so a bean must be bound first. With an ad present, the ec position id is combined
   * with the ad's source before being handed to adLayout.
   */
  public void showAd(String posId, String appId, String ecposId) {
    if (item.adData != null) {
      String ecposId2 = CommonUtils.combineAdPosId(ecposId, item.adData.getSource());
      adLayout.setPosInfo(posId, appId, ecposId2);
    } else {
      adLayout.setPosInfo(posId, appId, ecposId);
    }
  }

  public void setPvAddType(int position) {
    adLayout.setItemPvAddType(position);
  }

  public void setNeedTongji(boolean isNeed) {
    adLayout.setIsNeedTongji(isNeed);
  }

  public void bindAdPosition(int position, String pos) {
    adLayout.setCardPos(position, pos);
  }

  public void bindItem(LifeItemBean item, int position,int pvType) {
    if (rootLayout == null) {
      // The container shown or hidden for the whole card: rootLayout when the layout has one,
      // otherwise adLayout.
      bindItemView(item, position, pvType, adLayout);
    } else {
      bindItemView(item, position,pvType, rootLayout);
    }
  }

  public void bindItemView(LifeItemBean item, int position, int pvType, View vGroup) {
    try {
      gdtLogo.setVisibility(View.GONE);
      this.position = position;
      this.itemView = vGroup;
      if (lastReadLayout != null && lastTimeText != null) {
        // The relative label from formatRelativeTime is followed by the last-read string resource,
        // and the block shows only when the bean asks for it.
        lastTimeText.setText(formatRelativeTime(item.lastReadTime) + activity.getString(R.string.str_last_read_time));
        lastReadLayout.setVisibility(item.showLastRead ? View.VISIBLE : View.GONE);
      }
      if (preferencesLayout != null) {
        preferencesLayout.setVisibility(item.showPreferences ? View.VISIBLE : View.GONE);
      }
      imageView.setIsRecyclerView(isRecyclerView);
      bgImageView.setIsRecyclerView(isRecyclerView);
      // A rebind of the same instance only reloads the gdt ad; stats info, texts and images from
      // the first bind are kept.
      if (this.item == item) {
        if (this.item.sdkType.equals("gdt")) {
          if (gdtHelper == null) {
            gdtHelper = AdManager.getInstance(activity);
          }
          // The last argument is 2 for viewType 3 and 0 otherwise; the ad arrives later through
          // onAdLoaded.
          gdtHelper.loadAd(this.item.adData,this,item.posId, item.appId, item.adParams, viewType == 3 ? 2 : 0);
        }
      } else {
        this.item = item;
        adLayout.setTongjiInfo(this.item.id, pvType, this.item.tongjiInfo);
        adLayout.setThirdStats(this.item.thirdStatsClick, this.item.thirdStatsView);
        // INVISIBLE rather than GONE keeps the close button's space in the layout when the item
        // can't be closed.
        deleteLayout.setVisibility(this.item.canClose != 0 ? View.VISIBLE : View.INVISIBLE);
        if (this.item.sdkType.equals("gdt")) {
          if (gdtHelper == null) {
            gdtHelper = AdManager.getInstance(activity);
          }
          gdtHelper.loadAd(this.item.adData,this,item.posId, item.appId, item.adParams, viewType == 3 ? 2 : 0);
        } else {
          itemView.setVisibility(View.VISIBLE);
          // downloadType 1 marks a download item; it shows the download tag and, on click, may ask
          // before opening off Wi-Fi.
          if(this.item.downloadType == 1){
            downloadText.setVisibility(View.VISIBLE);
            if (contentText != null) {
              contentText.setText("立即下载\n抢先体验");
            }
          }else{
            downloadText.setVisibility(View.GONE);
            if (contentText != null) {
              contentText.setText("更多精彩\n点击查看");
            }
          }
          if (TextUtils.isEmpty(this.item.title)) {
            titleText.setVisibility(View.INVISIBLE);
          } else {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(this.item.title);
          }
          // Only the first URL is used; it is kept in picUrl, and its load result drives the
          // blurred background through imageLoadListener.
          if (this.item.imageUrls != null && this.item.imageUrls.size() > 0) {
            imageView.setVisibility(View.VISIBLE);
            bgImageView.setVisibility(View.VISIBLE);
            picUrl = item.imageUrls.get(0);
            imageView.loadImage(this.item.imageUrls.get(0), -1, imageLoadListener);
          } else {
            imageView.setVisibility(View.INVISIBLE);
            bgImageView.setVisibility(View.INVISIBLE);
          }
        }
        if(!TextUtils.isEmpty(item.subtitle)){
          subtitleText.setVisibility(View.VISIBLE);
          subtitleText.setText(item.subtitle);
        }else{
          subtitleText.setVisibility(View.GONE);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure while binding hides the whole card rather than showing it half filled.
      itemView.setVisibility(View.GONE);
    }
  }

  /**
   * Runs after onAdLoaded has stored the ad on item. A null ad hides the card.
   */
  protected void bindGdtAd() {
    try {
      if (item.adData != null) {
        // viewType 1 and 3 pass the pager's header and bottom offsets. Other types pass 46 dp plus
        // the status bar height, and the screen height.
        if (viewType == 1 || viewType == 3) {
          gdtHelper.registerAdView(item.adData,adLayout,CalendarDataPager.headerOffset, CalendarDataPager.bottomOffset);
        }else{
          gdtHelper.registerAdView(item.adData,adLayout, CommonUtils.dip2px(activity, 46.0F) + CommonUtils.getStatusBarHeight(activity), AppConfig.screenHeight);
        }

        itemView.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        // The ad's description is preferred as the title. Its title is used instead when the
        // description is empty, and it is also shown in the count text outside viewType 1.
        if(TextUtils.isEmpty(item.adData.getDesc())){
          titleText.setText(item.adData.getTitle());
        }else{
          titleText.setText(item.adData.getDesc());
        }

        // The gdt logo is shown only for ads whose source is "gdt", even though every ad here
        // comes through the gdt path.
        if (item.adData.getSource().equals("gdt")) {
          gdtLogo.setVisibility(View.VISIBLE);
        } else {
          gdtLogo.setVisibility(View.GONE);
        }

        imageView.setVisibility(View.VISIBLE);
        bgImageView.setVisibility(View.VISIBLE);
        picUrl = item.adData.getImageUrl();
        imageView.loadImage(picUrl, -1, imageLoadListener);

        if(item.adData.isDownloadApp()){
          downloadText.setVisibility(View.VISIBLE);
          if (contentText != null) {
            contentText.setText("立即下载\n抢先体验");
          }
        }else{
          downloadText.setVisibility(View.GONE);
          if (contentText != null) {
            contentText.setText("更多精彩\n点击查看");
          }
        }

        if(viewType == 1){
          countText.setVisibility(View.GONE);
        }else{
          countText.setVisibility(View.VISIBLE);
          countText.setText(item.adData.getTitle());
        }
      } else {
        itemView.setVisibility(View.GONE);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onClick(View v) {
    // Card click: a gdt item passes the click to AdManager, a download item off Wi-Fi asks first,
    // and anything else opens directly. Either way recordStat then runs.
    if (v == adLayout) {
      if (item.sdkType.equals("gdt")) {
        if (gdtHelper != null && item.adData != null) {
          gdtHelper.handleAdClick(item.adData, adLayout);
        }
      } else {
        if(item.downloadType == 1){
          // Only the exact network type "WIFI" opens without asking.
          if(CommonUtils.getNetworkType(activity).equals("WIFI")){
            UmengStats.onEvent(activity, "read", "postClick");
            adLayout.openLifeItem(item,adIntentListener);
          }else{
            showDownloadDialog();
          }
        }else{
          UmengStats.onEvent(activity, "read", "postClick");
          adLayout.openLifeItem(item,adIntentListener);
        }
      }
      recordStat();
    } else if (v == deleteLayout) {
      // viewType 1 reports the close at once and posts an ApiConfig with the item id. Other types
      // open the dislike popup, whose submission goes through reportFeedback and onDismiss2.
      if (viewType == 1) {
        StatisticsUtils.reportAdEvent("close", item.id, 1, 0, "-3.2", "");
        reportClick(item.id);
      }else{
        showDislikeDialog(deleteLayout,item.id,item.imageUrl,item.dislikeItems);
      }
    } else if (v == lastReadLayout) {
      postSourceEvent();
    } else if (v == preferencesLayout) {
      openSettings();
    }
  }

  /**
   * The dialog is built once and reused; its positive button opens the bound item, so it always
   * acts on the current item.
   */
  protected void showDownloadDialog() {
    if (downloadDialog == null) {
      downloadDialog = new ConfirmDialog2(activity);
      downloadDialog.setTitle(R.string.notice2);
      downloadDialog.setMessage(R.string.str_downlod_dialog_msg);
      downloadDialog.setPositiveButton(activity.getString(R.string.str_downlod),
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  UmengStats.onEvent(activity, "read", "postClick");
                  adLayout.openLifeItem(item,adIntentListener);
                }
              });
      downloadDialog.setNegativeButton(activity.getString(R.string.btn_cancel),
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  downloadDialog.dismiss();
                }
              });
    }

    downloadDialog.show();
  }

  @Override
  public void onRefresh() {
    // Unregisters this view from the shared AdManager so a later ad load is not delivered here.
    if (gdtHelper != null) {
      gdtHelper.removeListener(this);
    }
  }

  public View getRootView() {
    return rootView;
  }

  /**
   * Ignored unless a gdt item is bound. The ad and its ids are stored on the item so binding the
   * same item again can reload it.
   */
  @Override
  public void onAdLoaded(String posID, String appId, AdData adData) {
    if (item != null && "gdt".equals(item.sdkType)) {
      // A ScrollEvent goes out only for the big-picture type and only when an ad actually arrived.
      if(adData != null && viewType == 1){
        ScrollEvent event = new ScrollEvent();
        EventBus.getDefault().post(event);
      }
      item.adData = adData;
      item.posId = posID;
      item.appId = appId;
      bindGdtAd();
    }
  }

  @Override
  public void onDetach() {
    // Frees both image views' bitmaps when the card leaves; failures are only printed.
    try {
      imageView.releaseImage();
      bgImageView.releaseImage();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public ETNetImageView.OnImageLoadListener imageLoadListener = new ETNetImageView.OnImageLoadListener() {
    @Override
    public void onLoadSuccess(ETNetImageView mView) {
      try {
        // blurred copy of the picture serves as the background
        Bitmap bitmap = BitmapBlurUtils.blur(BitmapBlurUtils.scaleDown(imageView.getImageBitmap(), 10),8,true);
        // Devices above API 16 use setBackground; older ones use the setBackgroundDrawable form.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
          bgImageView.setBackground(new BitmapDrawable(bitmap));
        } else {
          bgImageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onLoadFailed(ETNetImageView view, String imageUrl) {
      // A failed load hides both the picture and its background, leaving the title and texts.
      imageView.setVisibility(View.INVISIBLE);
      bgImageView.setVisibility(View.INVISIBLE);
    }
  };

  @Override
  protected void onDismiss2() {
    // Called from reportFeedback before the event is posted; only viewType 3 reports the close,
    // using the position code held by adLayout.
    if(viewType == 3){
      StatisticsUtils.reportAdEvent("close", item.id, 25, 0, adLayout.getPos(), "");
    }
  }

  /** The list's stats context of this row (page mark, position code, request params). */
  public void setAdInfo(String cMark, String pos, String args) {
    // cMark goes to showAd as the position id, pos as the app id and args as the ec position id.
    showAd(cMark, pos, args);
  }

  // The video list's names: its stats context and the row view.
  public void setTrackParams(int itemId, String pos, String params) { showAd(String.valueOf(itemId), pos, params); }

  public View getRoot() { return getRootView(); }
}
