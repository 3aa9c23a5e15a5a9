package cn.ralvitor.ecalendar.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.SyncItemBean;
import cn.ralvitor.ecalendar.bean.SyncResult;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.net.SyncDataLoader;
import cn.ralvitor.ecalendar.sync.account.AccountUtils;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syncs the signed-in user's items (ecalendarTableData rows) with the account server.
 * <p>
 * One sync: every row not yet synced (isSyn 0) is sent with the first request, each as
 * {id: server id or "", uuid: device key + local id, act: A new / U edited / D deleted, type:
 * NOTE/FESTIVAL/EVENT/TODO/ALERT/REC, catid, content: the row as JSON, tx}, together with
 * "tx", the highest server transaction this device has (AccountManager2.getSyncTx). The server
 * stores them and answers, through SyncDataLoader, with the items just sent, each with its uuid
 * (the row gets its server id and is marked synced), and a page of the other changes after tx,
 * without uuid (written as new or updated rows, or deleted). While the server says more are
 * "left", the next page is asked for.
 * <p>
 * Started with start/startSync (after a login and after every local change), or bound: a
 * screen sends what=-1 with replyTo to run a sync and is told the progress (what 1001, arg1
 * done, arg2 total) and the end (what 1002, data resultCode "1000" with upload/download/fail
 * counts; "2001" no network; "2002" the answer could not be read; "2003" not logged in or
 * already syncing; else the server's status). what=-2 means the screen is leaving.
 */
public class SynService extends Service {

    public static final int MSG_START_SYNC = -1;
    public static final int MSG_CLIENT_GONE = -2;
    public static final int MSG_PROGRESS = 1001;
    public static final int MSG_DONE = 1002;

    private static final Object LOCK = new Object();
    private static boolean syncing = false;

    private Messenger client;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_START_SYNC) {
                client = msg.replyTo;
                startSyncThread(-1);
            } else if (msg.what == MSG_CLIENT_GONE) {
                client = null;
            }
        }
    });

    /** Starts a sync in the background (after a login). */
    public static void start(Context context) {
        startSync(context);
    }

    /** Starts a sync in the background when a user is logged in. */
    public static void startSync(Context context) {
        if (context == null || !AccountUtils.isLoggedIn(context)) {
            return;
        }
        try {
            context.startService(new Intent(context.getApplicationContext(), SynService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startSyncThread(startId);
        return START_NOT_STICKY;
    }

    /** Runs a sync in the background; a started (not bound) run stops the service after it. */
    private void startSyncThread(final int startId) {
        new Thread() {
            @Override
            public void run() {
                Bundle result = sync(getApplicationContext());
                reply(MSG_DONE, 0, 0, result);
                if (startId >= 0) {
                    stopSelf(startId);
                }
            }
        }.start();
    }

    private void reply(int what, int arg1, int arg2, Bundle data) {
        Messenger target = client;
        if (target == null) {
            return;
        }
        Message msg = Message.obtain(null, what, arg1, arg2);
        if (data != null) {
            msg.setData(data);
        }
        try {
            target.send(msg);
        } catch (RemoteException e) {
            client = null;
        }
    }

    /** Runs one whole sync on the calling thread; the answer bundle of MSG_DONE. */
    Bundle sync(Context context) {
        Bundle out = new Bundle();
        synchronized (LOCK) {
            if (syncing || !AccountUtils.isLoggedIn(context)) {
                out.putString("resultCode", "2003");
                return out;
            }
            syncing = true;
        }
        try {
            if (!CommonParams.isNetworkAvailable(context)) {
                out.putString("resultCode", "2001");
                return out;
            }
            runSync(context, out);
            return out;
        } finally {
            synchronized (LOCK) {
                syncing = false;
            }
        }
    }

    private void runSync(Context context, Bundle out) {
        AccountManager2 account = AccountManager2.getInstance(context);
        DBManager db = DBManager.getInstance(context);
        String uuidPrefix = AppSettings.getInstance(context).getOrCreateRandomKey();
        JSONArray upload = readUnsyncedRows(db, uuidPrefix);
        SyncDataLoader loader = new SyncDataLoader(context);
        int total = upload.length();
        int uploaded = 0;
        int downloaded = 0;
        int failed = 0;
        boolean first = true;
        long tx = account.getSyncTx();
        long ownTx = 0;
        while (true) {
            Hashtable<String, String> ht = new Hashtable<String, String>();
            ht.put("uid", account.getUid());
            ht.put("acctk", account.getAccessToken());
            ht.put("device", account.getDevice());
            ht.put("up", "ANDROID");
            ht.put("tx", String.valueOf(tx));
            ht.put("data", first ? upload.toString() : "[]");
            SyncResult result;
            try {
                result = loader.fetchSyncData(ht);
            } catch (Exception e) {
                e.printStackTrace();
                out.putString("resultCode", uploaded + downloaded > 0 ? "1000" : "2002");
                break;
            }
            if (!"1000".equals(result.status)) {
                out.putString("resultCode", result.status);
                return;
            }
            if (first) {
                total = result.synced.size() + result.left;
            }
            first = false;
            for (SyncItemBean item : result.synced) {
                item.sid = item.id;
                item.action = item.act;
                item.localId = item.uuid != null && item.uuid.startsWith(uuidPrefix)
                        ? item.uuid.substring(uuidPrefix.length()) : item.uuid;
                item.groupSid = item.catId == null ? "" : item.catId;
                if (!TextUtils.isEmpty(item.localId)) {
                    // An own item may come back with the device key of an earlier install.
                    if (!TextUtils.isDigitsOnly(item.localId)) {
                        item.localId = "";
                    } else {
                        uploaded++;
                    }
                }
                if (TextUtils.isEmpty(item.localId)) {
                    downloaded++;
                }
                db.syncScheduleFromServer(item);
                // The position moves on with the other devices' changes page by page; the own
                // items (newest on the server) count once every page is in.
                if (TextUtils.isEmpty(item.localId)) {
                    tx = Math.max(tx, item.tx);
                } else {
                    ownTx = Math.max(ownTx, item.tx);
                }
                reply(MSG_PROGRESS, uploaded + downloaded, total, null);
            }
            if (result.errors != null) {
                failed += result.errors.size();
            }
            if (result.left <= 0 || result.synced.isEmpty()) {
                account.setSyncTx(Math.max(tx, ownTx));
                out.putString("resultCode", "1000");
                break;
            }
            account.setSyncTx(tx);
        }
        account.setLastSyncTime(System.currentTimeMillis());
        out.putInt("upload", uploaded);
        out.putInt("download", downloaded);
        out.putInt("fail", failed);
    }

    /** The rows waiting for a sync, in the upload format of the class comment. */
    private JSONArray readUnsyncedRows(DBManager db, String uuidPrefix) {
        JSONArray items = new JSONArray();
        Cursor c = db.queryUnsyncedSchedules();
        if (c == null) {
            return items;
        }
        try {
            while (c.moveToNext()) {
                String type = typeOf(c.getInt(c.getColumnIndex(DBManager.TableDataColumns.lineType)));
                if (type == null) {
                    continue;
                }
                String sid = c.getString(c.getColumnIndex(DBManager.TableDataColumns.sid));
                int flag = c.getInt(c.getColumnIndex(DBManager.TableDataColumns.flag));
                JSONObject item = new JSONObject();
                item.put("id", sid == null ? "" : sid);
                item.put("uuid", uuidPrefix + c.getInt(c.getColumnIndex(DBManager.TableDataColumns.id)));
                item.put("act", flag == 7 ? "D" : TextUtils.isEmpty(sid) ? "A" : "U");
                item.put("type", type);
                item.put("catid", "");
                item.put("tx", c.getLong(c.getColumnIndex(DBManager.TableDataColumns.tx)));
                JSONObject content = new JSONObject();
                content.put("title", str(c, DBManager.TableDataColumns.title));
                content.put("note", str(c, DBManager.TableDataColumns.note));
                content.put("isRing", num(c, DBManager.TableDataColumns.isRing));
                content.put("ring", str(c, DBManager.TableDataColumns.ring));
                content.put("isNormal", num(c, DBManager.TableDataColumns.isNormal));
                content.put("syear", num(c, DBManager.TableDataColumns.syear));
                content.put("smonth", num(c, DBManager.TableDataColumns.smonth));
                content.put("sdate", num(c, DBManager.TableDataColumns.sdate));
                content.put("shour", num(c, DBManager.TableDataColumns.shour));
                content.put("sminute", num(c, DBManager.TableDataColumns.sminute));
                content.put("nyear", num(c, DBManager.TableDataColumns.nyear));
                content.put("nmonth", num(c, DBManager.TableDataColumns.nmonth));
                content.put("ndate", num(c, DBManager.TableDataColumns.ndate));
                content.put("nhour", num(c, DBManager.TableDataColumns.nhour));
                content.put("nminute", num(c, DBManager.TableDataColumns.nminute));
                content.put("advance", c.getLong(c.getColumnIndex(DBManager.TableDataColumns.advance)));
                content.put("cycle", num(c, DBManager.TableDataColumns.cycle));
                content.put("cycleWeek", num(c, DBManager.TableDataColumns.cycleweek));
                content.put("otherData", str(c, DBManager.TableDataColumns.otherData));
                content.put(DBManager.TableDataColumns.sub_catid, num(c, DBManager.TableDataColumns.sub_catid));
                content.put("data", str(c, DBManager.TableDataColumns.data));
                content.put(DBManager.TableDataColumns.update_time, c.getLong(c.getColumnIndex(DBManager.TableDataColumns.update_time)));
                content.put(DBManager.TableDataColumns.star, num(c, DBManager.TableDataColumns.star));
                item.put("content", content.toString());
                items.put(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
        }
        return items;
    }

    private static String str(Cursor c, String column) {
        String s = c.getString(c.getColumnIndex(column));
        return s == null ? "" : s;
    }

    private static int num(Cursor c, String column) {
        return c.getInt(c.getColumnIndex(column));
    }

    /** lineType to the server's item type (the mapping DBManager.syncScheduleFromServer reads). */
    private static String typeOf(int lineType) {
        switch (lineType) {
            case 1:
                return "NOTE";
            case 2:
                return "FESTIVAL";
            case 3:
                return "EVENT";
            case 4:
                return "TODO";
            case 5:
                return "ALERT";
            case 8:
                return "REC";
            default:
                return null;
        }
    }
}
