/*
 * Turns taps and long presses on calendar items into actions: opening a detail screen, editing,
 * sharing or deleting. The choice rests mostly on an item's lineType and subCatId, with dataKey,
 * readOnly, note and isSysCalendar also consulted, and the same codes decide which actions the
 * ActionDialog enables. Items mirrored from the system calendar are deleted through
 * SystemCalendarHelper. Other items go through a confirmation dialog that either deletes the row
 * or marks it deleted for sync, then notify RefreshManager and the caller's ItemCallback. One
 * ActionDialog is built per instance and reused for every long press.
 */
package cn.ralvitor.ecalendar.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.ActionDialog;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.MonthDataLoader;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.GlobalState;
import cn.ralvitor.ecalendar.common.ShareUtils;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.tools.notebook.AdvanceFormatter;
import cn.ralvitor.ecalendar.tools.notebook.RecordsDetailsActivity;
import cn.ralvitor.ecalendar.tools.notice.FestivalDetailActivity;
import cn.ralvitor.ecalendar.tools.notice.NoticeDetailActivity;
import cn.ralvitor.ecalendar.tools.notice.festival.FestivalDetailWebActivity;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.ecalendar.tools.task.util.SystemCalendarHelper;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;

import java.util.ArrayList;

public class ItemActionHandler {

    /**
     * Built once in the constructor. Each showOptions call resets its options and replaces its
     * listener, so only the most recent item's actions are live.
     */
    private ActionDialog dialog;
    private Activity activity;

    public ItemActionHandler(Activity activity) {
        dialog = new ActionDialog(activity);
        this.activity = activity;
    }

    /**
     * onItemClick, handleClick and handleNewItem all just open the detail screen.
     */
    public void onItemClick(CalendarEvent item) {
        openDetail(item);
    }

    public void handleClick(CalendarEvent item) { onItemClick(item); }

    public void handleNewItem(CalendarEvent item) { onItemClick(item); }

    public void handleLongClick(CalendarEvent item, ItemCallback callback, String key) { showOptions(item, callback, key); }

    public void showOptions(CalendarEvent item, ItemCallback callback, String key) {
        showOptions(item, callback, key, null);
    }

    /**
     * The two setOptions flags are picked by these checks. A preloaded dataKey gives (false,
     * true). subCatId 998 or 999, or a readOnly item, gives (false, false). subCatId 5017 or 5019
     * gives (false, true), and everything else gives (true, true). For example, a writable item
     * with subCatId 5017 gets (false, true). dataKey must be non-null.
     */
    public void showOptions(CalendarEvent item, ItemCallback callback, String key, ActionCallback actionCallback) {
        if (item.dataKey.contains("preLoadData_")) {
            dialog.setOptions(false, true);
        } else if (item.subCatId != 999 && item.subCatId != 998 && !item.readOnly) {
            if (item.subCatId == 1000) {
                dialog.setOptions(true, true);
            } else if (item.subCatId == 5019 || item.subCatId == 5017) {
                dialog.setOptions(false, true);
            } else {
                dialog.setOptions(true, true);
            }
        } else {
            dialog.setOptions(false, false);
        }

        dialog.setActionListener(new ActionDialog.ActionListener() {

            @Override
            public void onAction(int action_id) {
                switch (action_id) {
                case 1://share
                    share(item);
                    dialog.cancel();
                    break;

                case 2://edit
                    edit(item);
                    dialog.cancel();
                    break;

                case 3://delete
                    // A supplied ActionCallback replaces the built-in delete entirely, so callback
                    // and key go unused in that case.
                    if (actionCallback == null) {
                        delete(item, callback, key);
                    } else {
                        actionCallback.onConfirm();
                    }
                    dialog.cancel();
                    break;

                case 4://detail
                    openDetail(item);
                    dialog.cancel();
                    break;

                default:
                    break;
                }

            }
        });

        dialog.show();
    }

    /**
     * The checks run in order, so an item matching several takes the first. lineType 2 with
     * subCatId 1003 to 1005 goes to the festival detail. subCatId 998 or 999 goes to the web page
     * for any lineType, 5001 goes to the notice detail, and lineType 4 opens the UGC editor with
     * selectType 2. For example, lineType 2 with subCatId 1006 falls through to
     * RecordsDetailsActivity.
     */
    private void openDetail(CalendarEvent item) {
        if (item.lineType == 2 && (item.subCatId == 1003 || item.subCatId == 1004 || item.subCatId == 1005)) {
            Intent intent = new Intent(activity, FestivalDetailActivity.class);
            intent.putExtra("dataId", item.id);
            intent.putExtra("sub_catid", item.subCatId);
            activity.startActivity(intent);
        } else if (item.subCatId == 998 || item.subCatId == 999) {
            Intent intent = new Intent(activity, FestivalDetailWebActivity.class);
            intent.putExtra("year", item.syear);
            intent.putExtra("month", item.smonth);
            intent.putExtra("date", item.sdate);
            intent.putExtra("dataId", item.id);
            activity.startActivity(intent);
        } else if (item.subCatId == 5001) {
            Intent intent = new Intent(activity, NoticeDetailActivity.class);
            intent.putExtra("dataId", item.id);
            activity.startActivity(intent);
        } else if (item.lineType == 4) {
            Intent intent = new Intent(activity, UGCDataAddActivity.class);
            intent.putExtra("selectType", 2);
            intent.putExtra("data_id", item.id);
            activity.startActivity(intent);
        } else {
            Intent intent = new Intent(activity, RecordsDetailsActivity.class);
            intent.putExtra("noteId", item.id);
            intent.putExtra("isSysCalendar", item.isSysCalendar);
            intent.putExtra("sub_catid", item.subCatId);
            intent.putExtra("line_type", item.lineType);
            if (item.isSysCalendar) {
                // The intent carries only ids and flags, so the system calendar event is handed
                // over through GlobalState. When isSysCalendar is true, the item must be a
                // CalendarEventBean or this cast throws.
                GlobalState.systemCalendarHelper = ((CalendarEventBean) item).sysCalendarEvent;
            }
            activity.startActivity(intent);
        }
    }

    /**
     * Pictures are gathered only for items that are not subCatId 5001 and not lineType 2 or 4.
     * item.data is parsed, and every media entry of type 1 is collected, but only the first one
     * becomes the share image. With no picture, the icon from getShareIcon is used instead.
     */
    public void share(CalendarEvent item) {
        ShareDialog shareDialog = new ShareDialog(activity);

        ArrayList<String> sharePics = new ArrayList<String>();
        if (5001 != item.subCatId && 2 != item.lineType && 4 != item.lineType) {
            CalendarEventBean eb = new CalendarEventBean();
            eb.parseJson(item.data);
            if (eb.recordData != null && eb.recordData.medias != null && eb.recordData.medias.size() > 0) {
                for (int i = 0; i < eb.recordData.medias.size(); i++) {
                    if (eb.recordData.medias.get(i).type == 1) {
                        sharePics.add(eb.recordData.medias.get(i).path);
                    }
                }
            }
        }
        if (sharePics.size() > 0) {
            shareDialog.setShareContent(getShareTitle(item), getShareDesc(item), CommonUtils.getShareImage(activity, sharePics.get(0), "", true), "");
            shareDialog.setShareTitle(getShareTitle(item));
        } else {
            shareDialog.setShareContent(getShareTitle(item), getShareDesc(item), getShareIcon(item), "");
            shareDialog.setShareTitle(getShareTitle(item));
            // Posted through the handler with a 100 ms delay, so prepare runs after
            // shareDialog.show() below has returned.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ShareUtils.prepare(activity);
                }
            }, 100L);
        }

        shareDialog.setDataId(item.id);
        shareDialog.setSid(item.sid);
        shareDialog.setupItems();
        shareDialog.show();
    }

    /**
     * Has no message cases. It exists only to post the delayed prepare call on the thread that
     * constructed this object.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

            default:
                break;
            }
        }
    };

    /**
     * Titles depend on the item. lineType 1, or lineType 8 with subCatId 8002, uses the title
     * alone. lineType 8 with subCatId 8001 or lower, and every lineType other than 1 and 8, gets
     * the shared prefix plus date and title. lineType 8 above 8002 keeps the bare prefix string,
     * so an item with subCatId 8003 shares only that text. An empty title is replaced by the
     * summary.
     */
    private String getShareTitle(CalendarEvent item) {
        String shortTitle = activity.getString(R.string.records_detail_share_title);
        // Built before the branches even when unused. isNormal == 1 is passed as a flag to both
        // the date and suffix formatters.
        String time = AdvanceFormatter.getDateString(item.syear, item.smonth, item.sdate, item.isNormal == 1, false) + AdvanceFormatter
                .getDateSuffix(item.syear, item.smonth, item.sdate, item.isNormal == 1);
        if (item.lineType == 8) {
            if (item.subCatId == 8002) {
                shortTitle = android.text.TextUtils.isEmpty(item.title) ? item.summary : item.title;
            } else if (item.subCatId <= 8001) {
                shortTitle += time + " " + (android.text.TextUtils.isEmpty(item.title) ? item.summary : item.title);
            }
        } else {
            if (item.lineType == 1) {
                shortTitle = android.text.TextUtils.isEmpty(item.title) ? item.summary : item.title;
            } else {
                shortTitle += time + " " + (android.text.TextUtils.isEmpty(item.title) ? item.summary : item.title);
            }
        }

        return shortTitle;
    }

    /**
     * The note description goes to lineType 1 and to lineType 8 with subCatId 8002. Every other
     * item gets the UGC description.
     */
    private String getShareDesc(CalendarEvent item) {
        String desc = "";
        if (item.lineType == 1) {
            desc = activity.getString(R.string.note_share_desc);
        } else if (item.lineType == 8) {
            if (item.subCatId == 8002) {
                desc = activity.getString(R.string.note_share_desc);
            } else {
                desc = activity.getString(R.string.share_ugc_desc);
            }
        } else {
            desc = activity.getString(R.string.share_ugc_desc);
        }

        return desc;
    }

    /**
     * Mirrors the title branches. share_note is kept for lineType 1 and for lineType 8 with 8002.
     * share_todo is used for lineType 4, and share_calendar for lineType 8 at or below 8001 and
     * for the remaining lineTypes. Icon 0 is returned for lineType 8 above 8002.
     */
    private int getShareIcon(CalendarEvent item) {
        int icon = R.drawable.share_note;
        if (item.lineType == 8) {
            if (item.subCatId == 8002) {

            } else if (item.subCatId <= 8001) {
                icon = R.drawable.share_calendar;
            } else {
                icon = 0;
            }

        } else {
            if (item.lineType == 1) {

            } else if (item.lineType == 4) {
                icon = R.drawable.share_todo;
            } else {
                icon = R.drawable.share_calendar;
            }

        }

        return icon;
    }

    /**
     * Picks the editor's selectType in order. subCatId 5001 gives 4, whatever the lineType.
     * lineType 2 gives 3 and also passes the subCatId, lineType 4 gives 2, and lineType 1 gives 1.
     * Any other lineType gives 1 when subCatId is 8002 and 0 otherwise.
     */
    public void edit(CalendarEvent item) {
        if (5001 == item.subCatId) {
            Intent intent = new Intent(activity, UGCDataAddActivity.class);
            intent.putExtra("selectType", 4);
            intent.putExtra("data_id", item.id);
            activity.startActivity(intent);
        } else if (2 == item.lineType) {
            Intent intent = new Intent(activity, UGCDataAddActivity.class);
            intent.putExtra("selectType", 3);
            intent.putExtra("data_id", item.id);
            intent.putExtra("data_sub_catid", item.subCatId);
            activity.startActivity(intent);
        } else if (4 == item.lineType) {
            Intent intent = new Intent(activity, UGCDataAddActivity.class);
            intent.putExtra("selectType", 2);
            intent.putExtra("data_id", item.id);
            activity.startActivity(intent);
        } else {
            if (1 == item.lineType) {
                // Notes whose text contains this marker are not opened for editing; a toast is
                // shown instead. note must be non-null here.
                if (item.note.contains("suishen-format='full'")) {
                    CommonUtils.showToast(activity, R.string.notice_cannotedit);
                } else {
                    Intent intent = new Intent(activity, UGCDataAddActivity.class);
                    intent.putExtra("selectType", 1);
                    intent.putExtra("data_id", item.id);
                    activity.startActivity(intent);
                }
            } else {
                Intent intent = new Intent(activity, UGCDataAddActivity.class);
                intent.putExtra("data_id", item.id);
                if (item.subCatId == 8002) {
                    intent.putExtra("selectType", 1);
                } else {
                    intent.putExtra("selectType", 0);
                }
                // For system calendar items the event goes through GlobalState, and its start time
                // and event id also travel in the intent. The same CalendarEventBean cast
                // precondition applies.
                if (item.isSysCalendar) {
                    CalendarEventBean bean = (CalendarEventBean) item;
                    GlobalState.systemCalendarHelper = bean.sysCalendarEvent;
                    intent.putExtra("isSysCalendar", true);
                    intent.putExtra("startMillis", bean.sysCalendarEvent.startMillis);
                    intent.putExtra("eventId", bean.sysCalendarEvent.eventId);
                }
                activity.startActivity(intent);
            }
        }
    }

    /**
     * lineType 8 system calendar items are deleted without a confirmation. Once deleteEvent runs
     * the Runnable, month caches are cleared, the callback is called and RefreshManager is
     * notified. Any exception, including a failed cast, is only printed. All other items need
     * confirmation in a ConfirmDialog2.
     */
    public void delete(CalendarEvent item, ItemCallback callback, String key) {
        if (item.lineType == 8 && item.isSysCalendar) {
            try {
                CalendarEventBean eventBean = (CalendarEventBean) item;
                SystemCalendarHelper calendarHelper = new SystemCalendarHelper(activity);
                calendarHelper.deleteEvent(eventBean.sysCalendarEvent, new Runnable() {
                    @Override
                    public void run() {
                        MonthDataLoader.clearCaches();
                        if (callback != null) {
                            callback.accept(item);
                        }
                        RefreshManager.getInstance(ApplicationManager.sContext).notifyChange(item.id, item.flag, item.lineType, item.subCatId);

                    }
                });
                // Refers to the ActionDialog field. The local ConfirmDialog2 in the other branch
                // shadows this name only there.
                dialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is removed or marked before the callback runs, so the caller sees
                    // the updated state.
                    removeItem(item, key);
                    if (callback != null) {
                        callback.accept(item);
                    }
                }
            };
            ConfirmDialog2 dialog = new ConfirmDialog2(activity);
            dialog.setTitle(R.string.notice);
            dialog.setPositiveButton(activity.getString(R.string.delete), listener);
            dialog.setMessage(activity.getResources().getString(R.string.isDel));
            dialog.setNegativeButton(activity.getResources().getString(R.string.btn_cancel), null);
            dialog.show();
        }
    }

    /**
     * A row is deleted outright only when the item has no sid and hasLocalCopy returns true.
     * Otherwise it is kept with flag 7 and isSyn 0. For example, an item with a non-empty sid is
     * always marked rather than deleted. In both cases, listeners are notified with flag 7 and the
     * caller's key.
     */
    private void removeItem(CalendarEvent item, String key) {
        DBManager dbManager = DBManager.getInstance(activity);
        if (TextUtils.isEmpty(item.sid) && hasLocalCopy(item.id)) {
            dbManager.deleteData(item.id);
        } else {
            item.flag = 7;
            item.isSyn = 0;
            dbManager.updateStatus(item.id, item.flag, item.isSyn, true);
        }

        RefreshManager.getInstance(activity).notifyChange(item.id, 7, item.lineType, item
                .subCatId, false, key);
    }

    /**
     * Returns true when DBManager gives no local JSON (null or empty) for the id, and false when
     * it has some.
     */
    private boolean hasLocalCopy(int eventId) {
        DBManager dbManager = DBManager.getInstance(activity);
        String eventLocalJson = dbManager.getLocalJson(eventId);
        return TextUtils.isEmpty(eventLocalJson);
    }

    /**
     * Lets a caller replace the built-in delete action of showOptions.
     */
    public interface ActionCallback {
        void onConfirm();
    }

    /**
     * Receives the item after it has been deleted or marked for deletion.
     */
    public interface ItemCallback {
        void accept(CalendarEvent item);

    }
}
