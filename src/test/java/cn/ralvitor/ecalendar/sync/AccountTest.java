package cn.ralvitor.ecalendar.sync;

import java.time.Duration;
import cn.ralvitor.ecalendar.testutil.MainLooperWait;
import cn.ralvitor.ecalendar.testutil.MainLooperWait.Condition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.ralvitor.ecalendar.sync.account.AccountUtils;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.standin.AccountRoutes;
import cn.ralvitor.standin.SyncRoutes;

/**
 * U10 log in / register with a phone and SMS code, U11 + C18 sync and logout, L15 WeChat
 * sign-in (the SDK stand-in: WeChat not installed). The phone that receives the SMS is played
 * by the server's code store (AccountRoutes.codeFor).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static final String PHONE = "13912345678";

    /**
     * Started before and stopped after each test; accounts() and the sync checks reach its routes
     * through server().
     */
    @Rule
    public StandInServerRule server = new StandInServerRule();

    /** DBManager is a process-wide singleton, so rows of an earlier test would still be there. */
    @Before
    public void startWithNoItems() {
        DBManager db = DBManager.getInstance(RuntimeEnvironment.getApplication());
        db.clearEditedSchedules();
        db.clearSchedules();
    }


    static void waitFor(Condition c) throws InterruptedException {
        // A zero step keeps the looper clock still, so posts timed for later are not run early.
        // MainLooperWait gives up with an AssertionError after 400 rounds, 25 ms apart.
        MainLooperWait.until(Duration.ZERO, c);
    }

    /** Like waitFor, one main-looper task at a time, for screens whose animations never end. */
    static void waitStepping(Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (c.met()) {
                return;
            }
            // When nothing is due, the thread sleeps 5 ms to let worker threads post. Otherwise
            // exactly one task runs, so an endlessly reposting animation cannot stop the condition
            // from being checked, as a call to idle() would.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // After 20 seconds the wait fails the test instead of hanging.
        throw new AssertionError("timed out stepping");
    }

    private Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private AccountRoutes accounts() {
        return server.server().routes(AccountRoutes.class);
    }

    /** Asks for a code on a screen (btn_identify) and waits until the "phone" received it. */
    private String requestCode(android.app.Activity screen, int phoneField) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(phoneField)).setText(PHONE);
        screen.findViewById(R.id.btn_identify).performClick();
        // The code is generated on the server side, so the test polls the store until it holds one
        // for PHONE and then returns that code.
        waitFor(new Condition() {
            public boolean met() {
                return accounts().codeFor(PHONE) != null;
            }
        });
        return accounts().codeFor(PHONE);
    }

    /** The login screen's page (a child of its ViewPager) holding a view. */
    private static View pageOf(View view) {
        // Climbs parent by parent until the parent is the ViewPager. The view must sit inside one,
        // or the cast fails once the parents stop being views.
        while (!(view.getParent() instanceof ViewPager)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Logs in on the login screen's phone page with the code the phone received. */
    private RegistAndLoginActivity loginWithCode(boolean rightCode) throws Exception {
        // btn_login is clicked on both the phone page and the password page, so lookups go through
        // the page that pageOf finds. findViewById on the whole screen would return the first
        // match in the tree.
        final RegistAndLoginActivity screen = Robolectric.buildActivity(RegistAndLoginActivity.class).setup().get();
        // Calls showSmsPage, then idles so its posted work runs before the lookups.
        screen.showSmsPage();
        shadowOf(Looper.getMainLooper()).idle();
        View page = pageOf(screen.findViewById(R.id.et_phone));
        // For a wrong code, the field gets a value that must differ from the real one: 000000, or
        // 111111 when the real code is 000000.
        String code = requestCode(screen, R.id.et_phone);
        ((EditText) page.findViewById(R.id.et_identify_code)).setText(rightCode ? code : "000000".equals(code) ? "111111" : "000000");
        page.findViewById(R.id.btn_login).performClick();
        return screen;
    }

    @Test
    public void registerWithPhoneCodeThenLogInWithACode() throws Exception {
        final PhoneRegistActivity register = Robolectric.buildActivity(PhoneRegistActivity.class).setup().get();
        // Registration uses the same code request as login, on the register screen's own phone
        // field.
        String code = requestCode(register, R.id.et_phone);
        ((EditText) register.findViewById(R.id.et_identify_code)).setText(code);
        ((EditText) register.findViewById(R.id.et_pws)).setText("abc12345");
        register.findViewById(R.id.btn_next).performClick();
        waitFor(new Condition() {
            public boolean met() {
                return register.isFinishing();
            }
        });
        // A successful registration is expected to leave the new phone number logged in.
        assertTrue(AccountUtils.isLoggedIn(context()));
        assertEquals(PHONE, AccountManager2.getInstance(context()).getAccount());

        // Logs out locally, so the code login below starts signed out.
        AccountHelper.logout(context());
        assertFalse(AccountUtils.isLoggedIn(context()));

        final RegistAndLoginActivity login = loginWithCode(true);
        waitFor(new Condition() {
            public boolean met() {
                return login.isFinishing();
            }
        });
        // The code login succeeds for the number just registered. A password login with the
        // registration password then returns the same status the other tests expect after a login.
        assertTrue(AccountUtils.isLoggedIn(context()));
        // the registered password works too
        assertEquals("1000", AccountHelper.queryAccountByName(PHONE, "abc12345", context()).status);
    }

    @Test
    public void logInWithAccountAndPassword() throws Exception {
        final RegistAndLoginActivity screen = Robolectric.buildActivity(RegistAndLoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View page = pageOf(screen.findViewById(R.id.edt_password));
        ((EditText) page.findViewById(R.id.autocompletetv_account)).setText("13800138000");
        ((EditText) page.findViewById(R.id.edt_password)).setText("wrong-pass");
        page.findViewById(R.id.btn_login).performClick();
        final String refused = screen.getString(R.string.login_userName_or_pwd_err);
        waitFor(new Condition() {
            public boolean met() {
                return refused.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(AccountUtils.isLoggedIn(context()));
        ((EditText) page.findViewById(R.id.edt_password)).setText("test1234");
        page.findViewById(R.id.btn_login).performClick();
        waitFor(new Condition() {
            public boolean met() {
                return screen.isFinishing();
            }
        });
        assertTrue(AccountUtils.isLoggedIn(context()));
        assertEquals("13800138000", AccountManager2.getInstance(context()).getAccount());
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        final RegistAndLoginActivity login = loginWithCode(false);
        final String wrongCode = login.getString(R.string.errorYanzma);
        waitFor(new Condition() {
            public boolean met() {
                return wrongCode.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(login.isFinishing());
        assertFalse(AccountUtils.isLoggedIn(context()));
    }

    @Test
    public void syncSendsANewItemAndASecondLoginReceivesIt() throws Exception {
        // Signs in through AccountHelper directly, with no screen, before reading the uid that the
        // server files items under.
        assertEquals("1000", AccountHelper.queryAccountByName("13800138000", "test1234", context()).status);
        String uid = AccountManager2.getInstance(context()).getUid();
        DBManager db = DBManager.getInstance(context());
        CalendarEvent item = new CalendarEvent();
        item.lineType = 8;
        item.subCatId = 8001;
        item.title = "带回家的日程";
        item.syear = 2026;
        item.smonth = 12;
        item.sdate = 24;
        // insertSchedule returns the new row id, which must be positive; it is used later to read
        // the row back.
        long id = db.insertSchedule(item);
        assertTrue(id > 0);

        SynService service = Robolectric.buildService(SynService.class).create().get();
        // The first sync uploads the one new row. The Bundle reports one upload, and the server
        // holds one item for this uid.
        Bundle first = service.sync(context());
        assertEquals("1000", first.getString("resultCode"));
        assertEquals(1, first.getInt("upload"));
        assertEquals(1, server.server().routes(SyncRoutes.class).items(uid).size());
        Cursor c = db.queryScheduleById((int) id);
        assertTrue(c.moveToFirst());
        // After the upload, the row is marked in the isSyn column and carries a non-empty sid,
        // which identifies it after the device is wiped.
        assertEquals(1, c.getInt(c.getColumnIndex(DBManager.TableDataColumns.isSyn)));
        String sid = c.getString(c.getColumnIndex(DBManager.TableDataColumns.sid));
        assertFalse(sid.isEmpty());
        c.close();

        // logout wipes the device; the next login gets the item back from the server
        AccountHelper.clearAccount(context());
        // clearAccount removes the local rows as well as the account, so no row with that sid is
        // left.
        assertEquals(0, countBySid(db, sid));
        assertEquals("1000", AccountHelper.queryAccountByName("13800138000", "test1234", context()).status);
        Bundle second = service.sync(context());
        assertEquals("1000", second.getString("resultCode"));
        // The second sync, after signing in again, brings back exactly the one item, matched by
        // the same sid.
        assertEquals(1, second.getInt("download"));
        assertEquals(1, countBySid(db, sid));
    }

    @Test
    public void anItemTheServerRefusesStaysUnsyncedAndIsListed() throws Exception {
        assertEquals("1000", AccountHelper.queryAccountByName("13800138000", "test1234", context()).status);
        CalendarEvent edited = new CalendarEvent();
        edited.lineType = 8;
        edited.subCatId = 8001;
        edited.title = "服务器上没有的日程";
        // The row claims a sid for which the server holds no item. The test expects the sync as a
        // whole to succeed while counting this row as one failure.
        edited.sid = "999999";
        edited.flag = 6;
        edited.syear = 2026;
        edited.smonth = 12;
        edited.sdate = 1;
        DBManager.getInstance(context()).insertSchedule(edited);

        Bundle result = Robolectric.buildService(SynService.class).create().get().sync(context());
        assertEquals("1000", result.getString("resultCode"));
        assertEquals(1, result.getInt("fail"));

        final cn.ralvitor.ecalendar.ShowNotSyncDataActivity list = Robolectric.buildActivity(cn.ralvitor.ecalendar.ShowNotSyncDataActivity.class).create().start().resume().get();
        android.widget.ListView rows = (android.widget.ListView) list.findViewById(R.id.lv_searchAllData);
        // the list's loading footer animates for ever, so the main looper is never idle
        final android.widget.ListView listed = rows;
        // The adapter is read after each stepped task. A count of one means the refused item is
        // listed and nothing else is.
        waitStepping(new Condition() {
            public boolean met() {
                return listed.getAdapter() != null && listed.getAdapter().getCount() == 1;
            }
        });
    }

    @Test
    public void tappingTheUnsyncedListsLoadingFooterKeepsTheScreen() throws Exception {
        // New local rows, not yet synced, enough to fill one page.
        for (int i = 0; i < 20; i++) {
            addSchedule("日程" + i);
        }
        final cn.ralvitor.ecalendar.ShowNotSyncDataActivity list = Robolectric.buildActivity(cn.ralvitor.ecalendar.ShowNotSyncDataActivity.class).create().start().resume().get();
        final android.widget.ListView rows = (android.widget.ListView) list.findViewById(R.id.lv_searchAllData);
        // a full page of 20 shows the loading footer as row 20
        waitStepping(new Condition() {
            public boolean met() {
                return rows.getAdapter() != null && rows.getAdapter().getCount() == 21;
            }
        });
        // The adapter's view at index 20 is passed to both click handlers as the tapped row.
        View footer = rows.getAdapter().getView(20, null, rows);
        rows.performItemClick(footer, 20, 20);
        // Both a click and a long click on the footer must be handled without ending the screen,
        // and the long click must report that it did not consume the event.
        assertFalse(rows.getOnItemLongClickListener().onItemLongClick(rows, footer, 20, 20));
        assertFalse(list.isFinishing());
    }

    /**
     * Inserts a local item with the given title and the same fixed lineType, subCatId and day
     * fields as the other tests' items, and returns its row id.
     */
    private static long addSchedule(String title) {
        CalendarEvent item = new CalendarEvent();
        item.lineType = 8;
        item.subCatId = 8001;
        item.title = title;
        item.syear = 2026;
        item.smonth = 12;
        item.sdate = 20;
        return DBManager.getInstance(RuntimeEnvironment.getApplication()).insertSchedule(item);
    }

    @Test
    public void accountCentreShowsTheCloudCountAndSyncsOnRequest() throws Exception {
        assertEquals("1000", AccountHelper.queryAccountByName("13800138000", "test1234", context()).status);
        addSchedule("一");
        addSchedule("二");
        SynService service = Robolectric.buildService(SynService.class).create().get();
        // Two uploads come first, so the server holds two items for the cloud count that the
        // centre shows.
        assertEquals(2, service.sync(context()).getInt("upload"));
        // Binding to SynService from the centre now returns this service's own binder, so the
        // screen talks to the instance the test built.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(context(), SynService.class), service.onBind(null));

        final cn.ralvitor.ecalendar.settings.UserInfoSettingsActivity centre =
                Robolectric.buildActivity(cn.ralvitor.ecalendar.settings.UserInfoSettingsActivity.class).setup().get();
        final android.widget.TextView counts = (android.widget.TextView) centre.findViewById(R.id.tv_ugc_num_time);
        // The expected text is the resource string formatted with 2, and the shown text only needs
        // to start with it.
        final String cloudTwo = centre.getString(R.string.user_center_message_num_yunduan, 2);
        try {
            waitStepping(new Condition() {
                public boolean met() {
                    return counts.getText().toString().startsWith(cloudTwo);
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("count text: " + counts.getText());
        }

        // A third local item is added before the click on rl_login, so the requested sync has one
        // new row to upload.
        addSchedule("三");
        centre.findViewById(R.id.rl_login).performClick();
        // The test waits for this exact toast, then checks that the server holds all three items.
        final String done = centre.getString(R.string.tongbuSuccess_2, 1, 0);
        // the sync button spins while the sync runs
        waitStepping(new Condition() {
            public boolean met() {
                return done.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(3, server.server().routes(SyncRoutes.class).items(AccountManager2.getInstance(context()).getUid()).size());
    }

    private static int countBySid(DBManager db, String sid) {
        Cursor c = db.queryScheduleOtherDataBySid(sid);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void logoutClearsTheAccountAndEndsItsToken() throws Exception {
        assertEquals("1000", AccountHelper.queryAccountByName("13800138000", "test1234", context()).status);
        AccountManager2 am = AccountManager2.getInstance(context());
        String uid = am.getUid();
        String acctk = am.getAccessToken();
        // The token is checked on the server before and after clearAccount, so the test proves
        // that logout also ends the token there, not only on the device.
        assertTrue(accounts().tokenValid(uid, acctk));
        AccountHelper.clearAccount(context());
        assertFalse(AccountUtils.isLoggedIn(context()));
        assertEquals("", am.getUid());
        assertEquals("", am.getAccessToken());
        assertFalse(accounts().tokenValid(uid, acctk));
    }

    @Test
    public void weChatSignInTakesTheNotInstalledPath() throws Exception {
        RegistAndLoginActivity screen = Robolectric.buildActivity(RegistAndLoginActivity.class).setup().get();
        screen.findViewById(R.id.login_0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.WXNotInstalled), ShadowToast.getTextOfLatestToast());
        assertFalse(AccountUtils.isLoggedIn(context()));
    }
}
