/*
 * Renders a home-screen widget that shows one note per widget instance, with a background choice,
 * both stored in AppPreferences2 under "note" plus the widget id. Every refresh goes through a
 * custom UPDATE broadcast. onUpdate and the data-change actions in onReceive each send one UPDATE
 * per widget id, and onReceive answers it by calling updateWidget. updateWidget parses the stored
 * value and calls loadNote to fill a NoteData from the database row and its media JSON. It then
 * builds RemoteViews for a locked, a missing-note or a normal view, and wires the body tap to the
 * note detail screen and the settings button to the configuration screen.
 */
package cn.ralvitor.ecalendar.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.ImageLoaderManager;
import cn.ralvitor.ecalendar.settings.ConfigureNote2x2Activity;
import cn.ralvitor.ecalendar.tools.notebook.RecordsDetailsActivity;
import cn.ralvitor.eloader.image.ETNetImageView;

import com.d.a.b_2;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * note_2*2
 */
public class Widget_Note2x2 extends AppWidgetProvider {

    /**
     * Rebuilt at the start of each updateWidget call, so no view changes carry over between
     * widgets or between render passes.
     */
    private RemoteViews remoteViews = null;
    /**
     * Fetched lazily in onReceive and updateWidget before any read; holds one entry per widget,
     * keyed "note" plus the widget id.
     */
    AppPreferences2 noteStore;

    /**
     * Draws nothing itself: each id becomes an UPDATE broadcast that onReceive routes to
     * updateWidget, so system-driven and app-driven refreshes take the same path.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WIDGETNOTE2X2.UPDATE");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so the base provider still dispatches the standard widget actions, such as
        // the update action to onUpdate, before the custom branches below run.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (noteStore == null) {
            noteStore = AppPreferences2.getInstance(context);
        }

        // A removed widget drops its stored note entry, so the key does not outlive the widget.
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
            int widgetId = Integer.valueOf(intent.getExtras().get(AppWidgetManager.EXTRA_APPWIDGET_ID).toString());
            noteStore.removeKey("note" + widgetId);
        } else if (action.equals("cn.ralvitor.ecalendar_ACTION_ETOUCH_WIDGETNOTE2X2_STARTDIALOG")) {
            b_2.a(context, "ss_widget", "note2x2");
        } else if (action.equals("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WIDGETNOTE2X2.UPDATE")) {
            // -11 marks a missing id extra; such a broadcast is ignored instead of drawing for an
            // unknown widget.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -11);
            if (appWidgetId != -11)
                updateWidget(context, appWidgetId);
        } else if (action.equals("cn.ralvitor.ecalendar_ACTION_ETOUCH_WIDGETNOTE2X2_STARTSEEDETAIL")) {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -11);
            // Redraws only when no note is stored for this widget; when a note is stored, this
            // action does nothing further here.
            String noteId = noteStore.getStringValue("note" + appWidgetId);
            if (TextUtils.isEmpty(noteId)) {
                updateWidget(context, appWidgetId);
            }
        } else if (action.equals("cn.ralvitor.ecalendar_CC_ETOUC_CALENDAR_WIDGET_UPDATE") || action.equals("cn.ralvitor.ecalendar_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA") || action.equals("cn.ralvitor.ecalendar_ACTION_SUISENT_ACTION_NOTEBOOKWIDGET_DBCHANGED") || action.equals("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WIDGETNOTE2X2.ENCRYPT")) {
            // Any of these data or lock changes refreshes every placed instance of this provider,
            // one UPDATE broadcast per id, because each widget may show a different note.
            AppWidgetManager ageAppWidgetManager = AppWidgetManager.getInstance(context);
            int[] ageids = ageAppWidgetManager.getAppWidgetIds(new ComponentName(context, Widget_Note2x2.class));
            for (int ageid : ageids) {
                Intent updateAnntent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WIDGETNOTE2X2.UPDATE");
                updateAnntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ageid);
                context.sendBroadcast(updateAnntent);
            }
        } else if (action.equals("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WIDGETNOTE2X2.ENCRYPT_DIALOG")) {
            Intent noticeIntent = new Intent(context, Widget_Note_Dialog.class);
            // NEW_TASK is required because an activity is started from a receiver context, not
            // from an activity.
            noticeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(noticeIntent);
        }
    }

    /**
     * Draws nothing when no entry is stored for the widget. Otherwise the steps run in a fixed
     * order: parse the entry, set the background, load the note, choose the locked, normal or
     * missing view, wire the buttons, and only then push the RemoteViews.
     */
    void updateWidget(Context context, int appWidgetId) {
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_note_2_2);
        if (noteStore == null) {
            noteStore = AppPreferences2.getInstance(context);

        }
        AppSettings appStore = AppSettings.getInstance(context);
        String noteStr = noteStore.getStringValue("note" + appWidgetId);
        if (!TextUtils.isEmpty(noteStr)) {//若非空
            // -1 is the no-note id; loadNote skips the database for it and reports no data.
            int noteId = -1;
            int setting = 1;
            // The stored value is one background digit followed by the note id, e.g. "3127" gives
            // setting 3 and noteId 127. The id is parsed before the digit, so "x127" still yields
            // noteId 127 while setting keeps its default 1. An id part of 15 or more characters
            // leaves noteId at -1.
            try {
                String settingStr = noteStr.substring(0, 1);//第一位是背景
                String noteIdStr = noteStr.substring(1, noteStr.length());
                if (noteIdStr.length() < 15)
                    noteId = Integer.valueOf(noteIdStr); //第二位开始是长id
                setting = Integer.valueOf(settingStr);
            } catch (Exception e) {
            }
            // Values outside 1..5 leave the layout's own background in place.
            if (setting == 1)
                remoteViews.setImageViewResource(R.id.img_widgetnote2x2_bg, R.drawable.widget_note_bg_1);
            else if (setting == 2)
                remoteViews.setImageViewResource(R.id.img_widgetnote2x2_bg, R.drawable.widget_note_bg_2);
            else if (setting == 3)
                remoteViews.setImageViewResource(R.id.img_widgetnote2x2_bg, R.drawable.widget_note_bg_3);
            else if (setting == 4)
                remoteViews.setImageViewResource(R.id.img_widgetnote2x2_bg, R.drawable.widget_note_bg_4);
            else if (setting == 5)
                remoteViews.setImageViewResource(R.id.img_widgetnote2x2_bg, R.drawable.widget_note_bg_5);

            NoteData noteData = new NoteData();
            // Loaded before the lock check; the locked branch below does not read noteData or
            // hasNoteData.
            boolean hasNoteData = loadNote(context, noteId, noteData);
            //是否加密
            boolean encrypt = false;
            // Either an active lock or a non-empty password hides the note text. The tap target
            // is cleared, but the settings button below stays wired.
            if (ApplicationManager.getInstance().getLockManager().isLocked() || !TextUtils.isEmpty(appStore.getPassword()))
                encrypt = true;
            // The locked view replaces the title and content with fixed text and removes the body
            // tap target by passing a null PendingIntent.
            if (encrypt) {//若已加密，则文字显示“已加密”
                remoteViews.setTextViewText(R.id.tv_widgetnote2x2_title, context.getString(R.string.str_has_encrypt));
                remoteViews.setViewVisibility(R.id.tv_widgetnote2x2_content, View.VISIBLE);
                remoteViews.setTextViewText(R.id.tv_widgetnote2x2_content, context.getString(R.string.str_has_encrypt_content));
                remoteViews.setViewVisibility(R.id.img_widgetnote2x2_first, View.GONE);
                remoteViews.setViewVisibility(R.id.img_widgetnote2x2_two, View.GONE);
                remoteViews.setOnClickPendingIntent(R.id.ll_widgetnote2x2_main, null);
            } else {
                if (hasNoteData) {
                    remoteViews.setTextViewText(R.id.tv_widgetnote2x2_title, noteData.title);
                    // Content that is only whitespace counts as empty and hides the content line.
                    if (TextUtils.isEmpty(noteData.content) || TextUtils.isEmpty(noteData.content.trim())) {
                        remoteViews.setViewVisibility(R.id.tv_widgetnote2x2_content, View.GONE);
                    } else {
                        remoteViews.setViewVisibility(R.id.tv_widgetnote2x2_content, View.VISIBLE);
                        remoteViews.setTextViewText(R.id.tv_widgetnote2x2_content, noteData.content);
                    }

                    // The voice line is only an indicator; it shows when at least one voice media
                    // entry was counted.
                    if (noteData.voiceCount <= 0) {
                        remoteViews.setViewVisibility(R.id.tv_widgetnote2x2_voice, View.GONE);
                    } else {
                        remoteViews.setViewVisibility(R.id.tv_widgetnote2x2_voice, View.VISIBLE);
                    }

                    if (noteData.imageCount > 0) {
                        remoteViews.setViewVisibility(R.id.ll_widgetnote2x2_img, View.VISIBLE);
                        // Thumbnails are sized to a third of the screen width, e.g. 1080 px wide
                        // gives 360 px, and that width is also passed to getImagePath.
                        int imgWidth = context.getResources().getDisplayMetrics().widthPixels / 3;
                        if (!TextUtils.isEmpty(noteData.firstImagePath)) {
                            remoteViews.setViewVisibility(R.id.img_widgetnote2x2_first, View.VISIBLE);
                            String path = ImageLoaderManager.getInstance(context).getImagePath(noteData.firstImagePath, imgWidth);
                            // A remote path is fetched through a standalone ETNetworkImageView
                            // sized imgWidth square. When that load finishes, an UPDATE broadcast
                            // for this widget runs another render pass; a failed load sends
                            // nothing, so the widget stays as drawn. A local path goes straight to
                            // the ImageView as a file URI.
                            if (path.startsWith("http") || path.startsWith("ftp")) {
                                ETNetworkImageView imageView = new ETNetworkImageView(context);
                                int ll_width = imgWidth;
                                int ll_height = imgWidth; //控件大小为屏幕宽度的三分之一
                                LinearLayout.LayoutParams imglayoutParams = new LinearLayout.LayoutParams(ll_width, ll_height);
                                imageView.setLayoutParams(imglayoutParams);
                                imageView.loadImage(path, -1, new ETNetImageView.ImageLoadListener() {
                                    @Override
                                    public void onImageLoaded(ETNetImageView view) {
                                        Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WIDGETNOTE2X2.UPDATE");
                                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                                        context.sendBroadcast(intent);
                                    }

                                    @Override
                                    public void onImageFailed(ETNetImageView view, String url) {

                                    }
                                });
                            } else {
                                Uri mUri = Uri.fromFile(new File(path));
                                remoteViews.setUri(R.id.img_widgetnote2x2_first, "setImageURI", mUri);
                            }
                        } else {
                            remoteViews.setViewVisibility(R.id.img_widgetnote2x2_first, View.GONE);
                        }

                        // The second slot is handled the same way as the first image.
                        if (!TextUtils.isEmpty(noteData.secondImagePath)) {
                            remoteViews.setViewVisibility(R.id.img_widgetnote2x2_two, View.VISIBLE);
                            String path = ImageLoaderManager.getInstance(context).getImagePath(noteData.secondImagePath, imgWidth);
                            if (path.startsWith("http") || path.startsWith("ftp")) {
                                ETNetworkImageView imageView = new ETNetworkImageView(context);
                                int ll_width = imgWidth;
                                int ll_height = imgWidth; //控件大小为屏幕宽度的三分之一
                                LinearLayout.LayoutParams imglayoutParams = new LinearLayout.LayoutParams(ll_width, ll_height);
                                imageView.setLayoutParams(imglayoutParams);
                                imageView.loadImage(path, -1, new ETNetImageView.ImageLoadListener() {
                                    @Override
                                    public void onImageLoaded(ETNetImageView view) {
                                        Intent intent = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WIDGETNOTE2X2.UPDATE");
                                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                                        context.sendBroadcast(intent);
                                    }

                                    @Override
                                    public void onImageFailed(ETNetImageView view, String url) {

                                    }
                                });
                            } else {
                                Uri mUri = Uri.fromFile(new File(path));
                                remoteViews.setUri(R.id.img_widgetnote2x2_two, "setImageURI", mUri);
                            }
                        } else {
                            remoteViews.setViewVisibility(R.id.img_widgetnote2x2_two, View.GONE);
                        }
                    } else {
                        // With no images, the whole image row and both slots are hidden.
                        remoteViews.setViewVisibility(R.id.ll_widgetnote2x2_img, View.GONE);
                        remoteViews.setViewVisibility(R.id.img_widgetnote2x2_first, View.GONE);
                        remoteViews.setViewVisibility(R.id.img_widgetnote2x2_two, View.GONE);
                    }
                } else {  //数据不存在
                    // No row was found, either because the note is gone or because noteId is -1:
                    // fixed deleted-note title and explanation text, with no thumbnails.
                    remoteViews.setTextViewText(R.id.tv_widgetnote2x2_title, context.getString(R.string.haveDel));
                    remoteViews.setViewVisibility(R.id.tv_widgetnote2x2_content, View.VISIBLE);
                    remoteViews.setTextViewText(R.id.tv_widgetnote2x2_content, context.getString(R.string.widget_note2x2_delete_content));
                    remoteViews.setViewVisibility(R.id.img_widgetnote2x2_first, View.GONE);
                    remoteViews.setViewVisibility(R.id.img_widgetnote2x2_two, View.GONE);
                }

                //点击打开笔记详情的pendingIntent
                Intent clickIntent = new Intent(context, RecordsDetailsActivity.class);
                // The body tap opens the note detail screen for noteId, which may be -1 when no
                // row was found.
                clickIntent.putExtra("noteId", noteId);
                clickIntent.putExtra("isComeRemind", true);
                clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A unique action keeps each Intent distinct under Intent.filterEquals, which
                // ignores extras. With request code 0 and flags 0, an unchanged action would make
                // getActivity return an earlier PendingIntent that still carries an old noteId.
                clickIntent.setAction("note2x2" + System.currentTimeMillis());
                PendingIntent clickPI = PendingIntent.getActivity(context, 0, clickIntent, 0);
                remoteViews.setOnClickPendingIntent(R.id.ll_widgetnote2x2_main, clickPI);
            }

            //设置按钮的pendingIntent
            Intent setpIntent = new Intent(context, ConfigureNote2x2Activity.class);
            // The settings button is wired on every path, the locked one included, and passes the
            // current note id, widget id and background so the configuration screen starts from
            // them.
            setpIntent.putExtra("noteId", noteId);
            setpIntent.putExtra("widgetID", appWidgetId);
            setpIntent.putExtra("bg", setting);
            setpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The unique action serves the same purpose as for the body tap: a fresh PendingIntent
            // with the current extras.
            setpIntent.setAction("note2x" + System.currentTimeMillis());
            PendingIntent setPI = PendingIntent.getActivity(context, 0, setpIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.bt_widgetnote2x2_set, setPI);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // The RemoteViews built above reach the widget only at this call.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    /**
     * Filled by loadNote only when a row is found. Fields start empty or zero. Only the first two
     * image paths are kept, while imageCount counts every image.
     */
    class NoteData {
        String title = "";
        String content = "";
        String firstImagePath = "";
        String secondImagePath = "";
        int imageCount = 0;
        int voiceCount = 0;
    }

    /**
     * Returns true when noteId is not -1 and the query yields at least one row, and fills noteData
     * only then. Columns are read by fixed position: 5 type, 6 title, 7 content, 25 media JSON, 28
     * category value.
     */
    private boolean loadNote(Context context, int noteId, NoteData noteData) {
        DBManager dbManager = DBManager.getInstance(context);
        boolean result = false;
        int type = 0;
        String title = "";
        String content = "";
        String fileJson = "";
        int custom1 = 0;
        Cursor cursor = null;
        if (noteId != -1) {
            cursor = dbManager.getNoteCursor(noteId);
        }
        // The cursor is closed on both branches, after its values are copied out.
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                type = cursor.getInt(5);
                custom1 = cursor.getInt(28);
                title = cursor.getString(6);
                content = cursor.getString(7);
                fileJson = cursor.getString(25);
            }
            cursor.close();
            result = true;
        } else {
            if (cursor != null)
                cursor.close();
            result = false;
        }

        if (result) {
            //分成五种情况（空、语音、图片、语音加图片、文本）
            if (type == 1) {
                noteData.title = content;
                noteData.content = CommonUtils.formatContent(title);
            } else {
                noteData.title = title;
                noteData.content = content;
            }

            try {
                if (!TextUtils.isEmpty(fileJson)) {
                    JSONObject upObject = new JSONObject(fileJson);
                    // In the medias array, type 1 (the default) is an image and type 2 a voice
                    // clip; entries with an empty path are not counted. Example: image a, voice v,
                    // image b, image c gives imageCount 3, voiceCount 1, first path a and second
                    // path b.
                    JSONArray picArray = upObject.optJSONArray("medias");
                    int len = picArray != null ? picArray.length() : 0;
                    for (int i = 0; i < len; i++) {
                        JSONObject picObject = picArray.getJSONObject(i);
                        String path = picObject.optString("path", "");
                        int mediaType = picObject.optInt("type", 1);
                        if (mediaType == 1) {
                            if (!TextUtils.isEmpty(path)) {
                                noteData.imageCount = noteData.imageCount + 1;
                                if (noteData.imageCount == 1) {
                                    noteData.firstImagePath = path;
                                } else if (noteData.imageCount == 2) {
                                    noteData.secondImagePath = path;
                                }
                            }
                        } else if (mediaType == 2) {
                            if (!TextUtils.isEmpty(path))
                                noteData.voiceCount = noteData.voiceCount + 1;
                        }
                    }
                }
            } catch (Exception e) {
                // A malformed entry stops the counting at that point; counts gathered so far are
                // kept, and the text fallbacks below still run.
                e.printStackTrace();
            }

            // Fallback chain: an empty title takes the category name from custom1. If the content
            // is then empty, the title moves into the content and the title is cleared. A
            // still-empty title becomes the picture-note, voice-note or untitled string depending
            // on the counts. Example: empty title and content with 2 images and 0 voice gives
            // content equal to the category name and the picture-note title.
            if (TextUtils.isEmpty(noteData.title))
                noteData.title = CommonUtils.getCategoryName(context, custom1);

            if (TextUtils.isEmpty(noteData.content)) {
                noteData.content = noteData.title;
                noteData.title = "";
            }
            if (TextUtils.isEmpty(noteData.title)) {
                if (noteData.voiceCount <= 0 && noteData.imageCount > 0) {
                    noteData.title = context.getString(R.string.picNote);
                } else if (noteData.voiceCount > 0 && noteData.imageCount <= 0) {
                    noteData.title = context.getString(R.string.voiceNote);
                } else {
                    // Both images and voice, or neither, fall to the untitled string.
                    noteData.title = context.getString(R.string.notitleNote);
                }
            }
        }

        return result;
    }
}
