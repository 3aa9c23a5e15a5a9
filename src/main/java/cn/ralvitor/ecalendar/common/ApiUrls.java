/*
 * Collects the endpoint strings the app's network code requests, grouped by back-end base: a
 * content feed base, a community base, an account base, a reminder base, a second content base and
 * a knowledge base. An ad endpoint and a CDN post-detail endpoint have hosts of their own. Each
 * base is picked once, when the interface is initialised, from CommonUtils.isTestServer, and each
 * endpoint is its base plus a path, so changing the flag afterwards moves no URL. Endpoints ending
 * in "?" take a query string appended directly, ones ending in "/" take an id or segment, and ones
 * holding %1$s, %2$s, %s or %d are String.format templates.
 */
package cn.ralvitor.ecalendar.common;

import cn.ralvitor.ecalendar.common.libs.EcalendarLib;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public interface ApiUrls {
	/**
	 * As an interface field this is implicitly public static final, and the ternary runs once at
	 * class initialisation, so isTestServer must already hold its final value before any code
	 * first touches ApiUrls.
	 */
	String baseUrl = CommonUtils.isTestServer? "http://test-content.example/peacock/api":"http://feed.example/lizhi/api";

    /**
     * The trailing "?" means callers append the key=value pairs straight after it, with no leading
     * separator of their own.
     */
    String dailyUrl = baseUrl+"/zhwnl/v3.4/daily?";
    String previewsUrl = baseUrl+"/zhwnl/v1/previews?";
    String headlineUrl = baseUrl+"/zhwnl/v3/headline?";
    String videosUrl = baseUrl+"/zhwnl/v2/videos?";
    /**
     * Ends in a slash, so the caller appends the subject id or segment, which must not start with
     * "/" itself.
     */
    String subjectsUrl = baseUrl+"/zhwnl/v1/subjects/";
    String collsUrl = baseUrl+"/zhwnl/v1/colls";
    String cancelCollUrl = baseUrl+"/zhwnl/v1/colls/cancel";
    /**
     * Template for String.format with one argument, e.g. String.format(collDetailUrl, "42") yields
     * baseUrl + "/zhwnl/v1/colls/42"; sending the raw string puts the literal %1$s in the path.
     */
    String collDetailUrl = baseUrl+"/zhwnl/v1/colls/%1$s";
    String lwCollsUrl = baseUrl+"/zhwnl/v1/lwcolls";
    /**
     * Same string as userNovelsUrl below; both take the user id as the only format argument.
     */
    String userNovelsListUrl = baseUrl+"/zhwnl/v1/user/%1$s/novels";
    /**
     * Two positional arguments, user id first and novel id second, so
     * String.format(userNovelDetailUrl, "5", "9") gives baseUrl + "/zhwnl/v1/user/5/novels/9";
     * swapping the arguments swaps the path segments.
     */
    String userNovelDetailUrl = baseUrl+"/zhwnl/v1/user/%1$s/novels/%2$s";
    String userNovelsUrl = baseUrl+"/zhwnl/v1/user/%1$s/novels";
    String userCollectNovelUrl = baseUrl+"/zhwnl/v1/user/%1$s/collect/novels/%2$s";
    String userHistoryDetailUrl = baseUrl+"/zhwnl/v1/user/%1$s/histories/%2$s";
    String userHistoriesUrl = baseUrl+"/zhwnl/v1/user/%1$s/histories";
    String abSettingsUrl = baseUrl+"/zhwnl/v1/settings/ab";
    String innerPushSettingsUrl = baseUrl+"/zhwnl/v1/settings/innerPush";
    String dislikeUrl = baseUrl+"/zhwnl/v1/dislike?";
    String itemFocusUrl = baseUrl+"/zhwnl/item_focus";
    String tabsUrl = baseUrl+"/zhwnl/v3/tabs";
    String tabsV31Url = baseUrl+"/zhwnl/v3.1/tabs";
    String tabsSettingUrl = baseUrl+"/zhwnl/v3/tabs_setting";
    String vTabsUrl = baseUrl+"/zhwnl/v1/v_tabs";
    String relatedReadUrl = baseUrl+"/zhwnl/v3/getRelatedRead";
    String weatherFeedUrl = baseUrl+"/zhwnl/getWeatherFeed";
    String relatedReadMoreUrl = baseUrl+"/zhwnl/getRelatedReadMore";
    String huangLiFeedUrl = baseUrl+"/zhwnl/getHuangLiFeed";
    String huangLiFeedMoreUrl = baseUrl+"/zhwnl/getHuangLiFeedMore";
    String xinWenUrl = baseUrl+"/zhwnl/getXinWen";
    /**
     * Has its own test and production hosts rather than extending baseUrl, so a change to baseUrl
     * does not move ad requests.
     */
    String adsUrl = CommonUtils.isTestServer?"http://test-main.example/kuaima_ads/api/ad/get":"http://ads.example/kuaima_ads/api/ad/get";

    /**
     * Base for most community, comment, credit, wish, dialog and trade paths below; it has no
     * trailing slash, so every path added to it starts with "/".
     */
    String lizhiBaseUrl = CommonUtils.isTestServer?"http://test-community.example/lizhi/api":"http://community.example/lizhi/api";
    String praiseListUrl = lizhiBaseUrl + "/post/praiseListV2?";
    String reportUserUrl = lizhiBaseUrl + "/report/illegal/user?";
    String lifeCircleUrl = lizhiBaseUrl + "/life/circle";
    String dayPicsUrl = lizhiBaseUrl + "/life/day_pics";
    String commentReplyUrl = lizhiBaseUrl + "/comments/reply";
    String commentListUrl = lizhiBaseUrl + "/comments/listv4";
    String commentMoreUrl = lizhiBaseUrl + "/comments/more";
    String commentMyListUrl =  lizhiBaseUrl + "/comments/mylist";
    String commentsUrl = lizhiBaseUrl+"/comments/";
    String commentDeleteUrl = lizhiBaseUrl+"/comments/delete";
    String commentPraiseUrl = lizhiBaseUrl+"/comments/praise";
    String commentPraiseCancelUrl = lizhiBaseUrl+"/comments/praisecancel";
    String msgListUrl = lizhiBaseUrl + "/msg/listV2";
    String msgCheckUrl = lizhiBaseUrl + "/msg/checkMessage";
    /**
     * Alias holding the same string as msgCheckUrl, copied at initialisation.
     */
    String hasNewsUrl = msgCheckUrl;
    String postDetailUrl = lizhiBaseUrl + "/post/detail";
    /**
     * Not built from lizhiBaseUrl, so a host change there does not reach this URL and has to be
     * repeated here.
     */
    String cdnPostDetailUrl = CommonUtils.isTestServer?"http://test-community.example/lizhi/cdn/post/detail":"http://community.example/lizhi/cdn/post/detail";
    String postDetailDynamicUrl = lizhiBaseUrl+"/post/detail/dynamic";
    String postCollectStatsUrl = lizhiBaseUrl+"/post/collectStats";
    String postingUrl = lizhiBaseUrl+"/post/posting";
    String postDeleteUrl = lizhiBaseUrl+"/post/delete";
    String postPraiseUrl = lizhiBaseUrl+"/post/praise";
    String postPraiseCancelUrl = lizhiBaseUrl+"/post/praisecancel";
    String postTreadUrl = lizhiBaseUrl + "/post/tread";
    String postTreadCancelUrl = lizhiBaseUrl + "/post/treadcancel";
    String reportPostUrl = lizhiBaseUrl + "/report/illegal/post";
    String reportCommentsUrl = lizhiBaseUrl + "/report/illegal/comments";
    String checkinUrl = lizhiBaseUrl + "/checkin";
    String creditTaskUrl = lizhiBaseUrl + "/credit/task";
    String creditHistoryUrl = lizhiBaseUrl + "/credit/history";
    String creditSumUrl = lizhiBaseUrl + "/credit/sum";
    String creditPayUrl = lizhiBaseUrl + "/credit/pay";
    String upTaskUrl = lizhiBaseUrl + "/upTask";
    String creditMallLoginUrl = lizhiBaseUrl+"/credit_mall/loginUrl";
    String creditMallOrderUrl = lizhiBaseUrl+"/credit_mall/order";
    String statsShareUrl = lizhiBaseUrl+"/stats/share";
    String feedbackPublishUrl = lizhiBaseUrl+"/feedback/publish";
    String feedbackTypeListUrl = lizhiBaseUrl+"/feedback/type/list";
    String feedbackListUrl = lizhiBaseUrl+"/feedback/list";
    String poiAroundUrl = lizhiBaseUrl+"/poi/around";

    /**
     * In production the value comes from a call on EcalendarLib made during interface
     * initialisation, so that library must be usable by then; every account path below, plus
     * blessListUrl and fileUploadUrl, inherits it.
     */
    String accountBaseUrl = CommonUtils.isTestServer?"http://test-account.example/api":EcalendarLib.getInstance().ab();
    String authSyncUrl = accountBaseUrl+"/v2/auth/sync/";
    String authUserInfoUrl = accountBaseUrl+"/auth/userinfo?";
    String authShareRequestUrl = accountBaseUrl+"/auth/share_request?";
    String loginUrl = accountBaseUrl+"/login?";
    String logoutUrl = accountBaseUrl+"/auth/logout?";
    String oauthLoginUrl = accountBaseUrl+"/oauth_login?";
    String authUgcStatsUrl = accountBaseUrl+"/auth/ugc_stats?";
    String resetPwdRequestUrl = accountBaseUrl+"/resetpwd_request?";
    String resetPwdUrl = accountBaseUrl+"/resetpwd";
    String passwordModifyUrl = accountBaseUrl+"/auth/password/modify";
    String verifyCodeUrl = accountBaseUrl+"/verify_code?";
    String bindPhoneUrl = accountBaseUrl+"/auth/bind/phone";
    String oauthBindUrl = accountBaseUrl+"/auth/oauth/bind";
    String oauthReplaceUrl = accountBaseUrl+"/auth/oauth/replace";
    String oauthUnbindUrl = accountBaseUrl+"/auth/oauth/unbind";
    String oauthMergeUrl = accountBaseUrl+"/auth/oauth/merge";
    String verifyCodeGetUrl = accountBaseUrl+"/verify_code/get";
    String verifyCodeLoginUrl = accountBaseUrl+"/verify_code/login";
    String verifyCodeRegisterUrl = accountBaseUrl+"/verify_code/register";
    String passwordSetUrl = accountBaseUrl+"/auth/password/set";
    String authUgcStatsV2Url = accountBaseUrl+"/v2/auth/ugc_stats";
    String qcloudUrl = accountBaseUrl+"/bth/qcloud";
    String uploadPreparingUrl = accountBaseUrl+"/auth/upload_preparing";
    /**
     * Built on lizhiBaseUrl, not on accountBaseUrl like the entries around it.
     */
    String plistenUrl = lizhiBaseUrl+"/plistenV2";
    String fileUploadUrl = accountBaseUrl+"/common/fileUpload";
    String clientConfigSetUrl = lizhiBaseUrl+"/client-config/setKey";
    String clientConfigGetUrl = lizhiBaseUrl+"/client-config/get";




    /**
     * Unlike the other production bases this one uses https.
     */
    String reminderBaseUrl = CommonUtils.isTestServer?"http://test-reminder.example/reminder/api":"https://reminder.example/reminder/api";
    String reminderDailyUrl = reminderBaseUrl+"/v1/daily";
    String reminderCatgsUrl = reminderBaseUrl+"/v1/catgs";
    /**
     * The category id fills %1$s; the two-slot reminder templates below take the user or device id
     * first and the reminder id second.
     */
    String reminderCatgRemindersUrl = reminderBaseUrl+"/v1/catgs/%1$s/reminders";
    String userRemindersUrl = reminderBaseUrl+"/auth/v1/users/%1$s/reminders";
    String reminderUrl = reminderBaseUrl+"/v1/reminders/%1$s";
    String punchRanksUrl = reminderBaseUrl+"/v1/reminders/%1$s/punch_ranks";
    String reminderAddUrl = reminderBaseUrl+"/auth/v1/users/%1$s/reminders/%2$s/add";
    String reminderCancelUrl = reminderBaseUrl+"/auth/v1/users/%1$s/reminders/%2$s/cancel";
    String reminderSettingUrl = reminderBaseUrl+"/auth/v1/users/%1$s/reminders/%2$s/setting";
    String reminderPunchUrl = reminderBaseUrl+"/auth/v1/users/%1$s/reminders/%2$s/punch";
    String reminderBatchAddUrl = reminderBaseUrl+"/auth/v1/users/%1$s/reminders/batch_add";
    String deviceReminderAddUrl = reminderBaseUrl+"/v1/devices/%1$s/reminders/%2$s/add";



    String wishRcmdUrl = lizhiBaseUrl + "/wish/rcmdV2";
    String wishBannerUrl = lizhiBaseUrl + "/wish/banner";
    String wishMyListUrl = lizhiBaseUrl + "/wish/myList";
    String wishOthersListUrl = lizhiBaseUrl + "/wish/othersList";
    String wishAddUrl = lizhiBaseUrl + "/wish/add";
    String wishDeleteUrl = lizhiBaseUrl + "/wish/delete";
    String wishPraiseUrl = lizhiBaseUrl + "/wish/praise";
    String wishDetailUrl = lizhiBaseUrl + "/wish/detail";
    String wishPraiseListUrl = lizhiBaseUrl + "/wish/praiseList";



    /**
     * Ends in "/", so the paths appended to it start without one; adding a leading slash to them
     * would put "//" in the URL.
     */
    String peacockBaseUrl = CommonUtils.isTestServer ? "http://test-content.example/peacock/api/" : "http://content.example/peacock/api/";
    String coverStoryUrl = peacockBaseUrl + "zhwnl/v3/coverStory";
    String awakeUrl = peacockBaseUrl + "zhwnl/v3/awake";
    String skinsUrl = peacockBaseUrl +"zhwnl/v1/skins";


    String dreamDownUrl = lizhiBaseUrl + "/dream/down";
    String dreamQueryUrl = lizhiBaseUrl + "/dream/query";
    String dreamStatisUrl = lizhiBaseUrl + "/dream/statis";

    String blessListUrl = accountBaseUrl+"/bless/list";

    String dialogDetailsUrl = lizhiBaseUrl + "/dialog/details";
    String dialogSendUrl = lizhiBaseUrl + "/dialog/send";
    String dialogShieldUpdateUrl = lizhiBaseUrl + "/dialog/shield/update";
    String dialogShieldListUrl = lizhiBaseUrl + "/dialog/shield/list";
    String expertVipStatusUrl = lizhiBaseUrl + "/userinfo/expertVipStatus";

    String tradeItemListUrl = lizhiBaseUrl + "/trade/item/list";
    String tradeUnsubscribeUrl = lizhiBaseUrl + "/trade/payment/unsubscribe/%1$s";

    String tradeOrderUrl = lizhiBaseUrl + "/trade/order";
    String tradePaymentUrl = lizhiBaseUrl+"/trade/payment/%1$s";

    String tradeOrderDetailUrl = lizhiBaseUrl + "/trade/order/detail";

    String walletHomeUrl = lizhiBaseUrl + "/trade/wallet/home";
    String walletRecordsUrl = lizhiBaseUrl + "/trade/wallet/records";
    String walletGoodListUrl = lizhiBaseUrl + "/trade/wallet/goods";

    String relationshipUrl = lizhiBaseUrl + "/fortune/relationship";


    String wlhxBaseUrl = CommonUtils.isTestServer ? "http://test-main.example/wlhx" : "http://knowledge.example/wlhx";

    String knowRcmdUrl = wlhxBaseUrl + "/api/know/v2/rcmd";
    String usersUrl = wlhxBaseUrl + "/api/users/";

    /**
     * The plain %s is filled by the first String.format argument, the user id.
     */
    String userPurUrl = wlhxBaseUrl + "/api/users/%s/pur";

    String knowUrl = wlhxBaseUrl + "/api/know/";



    String knowArtsUrl = wlhxBaseUrl + "/api/know/arts/";
    /**
     * Same string as knowUrl.
     */
    String knowBaseUrl = wlhxBaseUrl + "/api/know/";

    /**
     * The %s slot takes the knowledge id that sits between "know/" and "/arts".
     */
    String knowArtsRcmdUrl = wlhxBaseUrl + "/api/know/%s/arts/rcmd";
    /**
     * %d accepts only integral arguments such as Integer or Long; formatting it with a String
     * throws IllegalFormatConversionException, so the article id has to be passed as a number.
     */
    String artCommentsUrl = wlhxBaseUrl + "/api/know/arts/%d/comments";


    //知识关键字
    String knowKeywordsUrl = wlhxBaseUrl + "/api/know/keywords";

    String knowDarkTextsUrl = wlhxBaseUrl + "/api/know/darktexts";

    /**
     * Same %d rule as artCommentsUrl: the comment id must be an integral type, here and in the
     * report URL below.
     */
    String artCommentUrl = wlhxBaseUrl + "/api/know/arts/comments/%d";
    String artCommentReportUrl = wlhxBaseUrl + "/api/know/arts/comments/%d/report";


    String articlesSearchUrl = wlhxBaseUrl + "/api/articles/search";

    /**
     * Sits on baseUrl, the content feed base, though declared among the knowledge-base entries.
     */
    String cusTagsUrl = baseUrl + "/zhwnl/v1/settings/cusTags";

    //电台
    String  radiosUrl= wlhxBaseUrl + "/api/radios";

    /**
     * Trailing-slash form of radiosUrl, for appending a radio id or sub-path.
     */
    String  radiosPrefixUrl= wlhxBaseUrl + "/api/radios/";

    // Names some callers use for the URLs above (the life detail and the video tabs).
    String LIFE_POST_DETAIL = postDetailUrl;
    /**
     * Each alias copies the referenced field's value at initialisation; since every source is
     * final, an alias and its source always hold the same string.
     */
    String POST_STATE = cdnPostDetailUrl;
    String POST_DYNAMIC_DETAIL = postDetailDynamicUrl;
    String COMMENT_LIST = commentListUrl;
    String RELATED_LIST = relatedReadUrl;
    String ADD_COLLECT = collsUrl;
    String DELETE_COLLECT = cancelCollUrl;
    String COLLECT_STAT = postCollectStatsUrl;
    /**
     * Same string as vTabsUrl.
     */
    String videoTabsUrl = vTabsUrl;
}
