/*
 * Drives the login, register, change-password, profile and logout screens through their real views
 * under Robolectric, talking to a local HTTP server. api() also calls that server directly to
 * check what the app changed. The code under test keeps much static state, including Base's uid,
 * HttpUtil's method, RxBus's subjects and fragment singletons, so each test first calls
 * TestSupport.reset. Network callbacks arrive on the main looper, so tests wait for their effects
 * with TestSupport.waitUntil instead of asserting right away.
 */
package com.alribex.hongkongitv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alribex.hongkongitv.util.Base;
import com.alribex.hongkongitv.util.CookieDbUtil;
import com.alribex.hongkongitv.util.HttpUtil;
import com.alribex.hongkongitv.util.RxBus;
import com.alribex.hongkongitv.view.activity.FavoritesActivity;
import com.alribex.hongkongitv.view.activity.LoginActivity;
import com.alribex.hongkongitv.view.activity.PasswordActivity;
import com.alribex.hongkongitv.view.activity.PersonalDataActivity;
import com.alribex.hongkongitv.view.activity.RegisterActivity;
import com.alribex.hongkongitv.view.fragment.ColumnFragment;
import com.alribex.hongkongitv.view.fragment.MyFragment;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The account screens, typed into and pressed as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Kept so a test can take the launched MainActivity through pause, stop and destroy before
     * launching it again.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void myTabSignedOutShowsLoginButtonAndRowsOpenLogin() throws Exception {
        View my = myTab();
        // Selecting the tab while signed out already starts LoginActivity. getNextStartedActivity
        // takes that start off the queue, so each click below is checked on its own.
        assertEquals(LoginActivity.class.getName(), next(main));
        assertEquals(string(R.string.user_name), text(my, R.id.text_name));
        assertEquals(string(R.string.login), text(my, R.id.logout_text));
        // Signed out, every row, logout included, leads to the login screen.
        for (int row : new int[]{R.id.my_favorite_layout, R.id.personal_data_layout, R.id.update_password_layout, R.id.logout}) {
            my.findViewById(row).performClick();
            assertEquals(LoginActivity.class.getName(), next(main));
        }
    }

    @Test
    public void myTabSignedInShowsUserAndRowsOpenTheirScreens() throws Exception {
        // Set before launch, so the tab loads this user's data when it opens.
        Base.getInstance().setUid(1);
        View my = signedInMyTab();
        ImageView head = my.findViewById(R.id.img_head);
        // The head image counts as loaded only once Glide has put its own drawable there.
        TestSupport.waitUntil(() -> head.getDrawable() instanceof GlideDrawable);
        assertEquals(string(R.string.logout), text(my, R.id.logout_text));
        // Signed in, selecting the tab starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        int[] rows = {R.id.my_favorite_layout, R.id.personal_data_layout, R.id.update_password_layout};
        Class<?>[] screens = {FavoritesActivity.class, PersonalDataActivity.class, PasswordActivity.class};
        for (int i = 0; i < rows.length; i++) {
            my.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), next(main));
        }
    }

    @Test
    public void loginStoresUidRefreshesMyTabPostsEventAndCloses() throws Exception {
        main = (controller = TestSupport.launch()).get();
        select(R.id.action_recommendation);
        select(R.id.action_my);
        View my = MyFragment.getInstance().getView();
        List<Boolean> events = new ArrayList<>();
        // Subscribed before the login, so the list holds exactly the events that the login posts.
        RxBus.getInstance().register("test").subscribe(events::add);
        // Built from the intent that the signed-out tab started, as a user would reach it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        submit(login, R.id.btn_login, R.id.edit_name, "demo", R.id.edit_password, "123456");
        // The tab's name changing to demo shows that the login refreshed the fragment that was
        // already open.
        TestSupport.waitUntil(() -> "demo".equals(text(my, R.id.text_name)));
        assertTrue(login.isFinishing());
        assertEquals(1, Base.getInstance().getUid());
        // Exactly one event, and it is true.
        assertEquals(Collections.singletonList(true), events);
        assertEquals(string(R.string.logout), text(my, R.id.logout_text));
        select(R.id.action_column);
        RecyclerView grid = ColumnFragment.getInstance().getView().findViewById(R.id.column_recyler);
        // After sign-in, the column tab's grid fills with the server's five columns.
        TestSupport.waitUntil(() -> grid.getChildCount() == 5);
    }

    @Test
    public void registerStoresNewUidAndOpensLogin() throws Exception {
        RegisterActivity reg = open(RegisterActivity.class);
        submit(reg, R.id.btn_register, R.id.edit_name, "ann", R.id.edit_email, "ann@example.com",
                R.id.edit_password, "pw", R.id.edit_confirm_password, "pw");
        TestSupport.waitUntil(reg::isFinishing);
        // The server gives the new account uid 2, following the existing uid 1.
        assertEquals(2, Base.getInstance().getUid());
        assertEquals(LoginActivity.class.getName(), next(reg));
        assertEquals(string(R.string.t_register_success), ShadowToast.getTextOfLatestToast());
        // Checks against the server itself that the new account can sign in with the password that
        // was sent.
        assertTrue(api("login", "username=ann&pwd=pw").contains("\"uid\":2"));
    }

    @Test
    public void changePasswordToastsSignsOutAndClosesAfterALanguageSwitchToo() throws Exception {
        Base.getInstance().setUid(1);
        AppPreferences tray = new AppPreferences(InitApplication.getContext());
        // Stored language and uid, so the change also has to work when a language has been picked.
        tray.put("language", "zh-CN");
        tray.put("uid", 1);
        PasswordActivity pwd = open(PasswordActivity.class);
        submit(pwd, R.id.btn_update, R.id.password, "654321", R.id.confirm_password, "654321");
        TestSupport.waitUntil(pwd::isFinishing);
        assertEquals(string(R.string.t_update_success), ShadowToast.getTextOfLatestToast());
        // The change signs the user out by clearing the default SharedPreferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(InitApplication.getContext()).getAll().isEmpty());
        // The server now accepts the new password.
        assertTrue(api("login", "username=demo&pwd=654321").contains("\"status\":200"));
        open(LoginActivity.class);
        // Opening the login screen afterwards still finds uid 0.
        assertEquals(0, Base.getInstance().getUid());
    }

    @Test
    public void profileFilledFromCacheUploadsPickedImageThenEditsUser() throws Exception {
        Base.getInstance().setUid(1);
        signedInMyTab().findViewById(R.id.personal_data_layout).performClick();
        PersonalDataActivity data = Robolectric.buildActivity(PersonalDataActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        View form = data.getWindow().getDecorView();
        // The form is filled from the user info loaded while the tab opened.
        assertEquals("demo", text(form, R.id.edit_name));
        assertEquals("demo@example.com", text(form, R.id.edit_email));
        pick(data);
        ImageView preview = data.findViewById(R.id.head_portrait);
        TestSupport.waitUntil(() -> preview.getDrawable() instanceof GlideDrawable);
        submit(data, R.id.btn_update, R.id.edit_name, "demo2", R.id.edit_email, "new@example.com");
        TestSupport.waitUntil(data::isFinishing);
        assertEquals(string(R.string.t_update_success), ShadowToast.getTextOfLatestToast());
        String user = api("get_user_info", "uid=1");
        // The server record now holds the new name and email and a face url for uid 1.
        assertTrue(user, user.contains("\"username\":\"demo2\",\"email\":\"new@example.com\",\"face\":\"http://localhost:8765/face/1\""));
        // The stored face is served as image/jpeg, even though a PNG was picked.
        assertEquals("image/jpeg", new URL("http://localhost:8765/face/1").openConnection().getContentType());
    }

    @Test
    public void logoutClearsPrefsAndCachedUserInfoAndRestoresDefaults() throws Exception {
        Base.getInstance().setUid(1);
        new AppPreferences(InitApplication.getContext()).put("uid", 1);
        View my = signedInMyTab();
        my.findViewById(R.id.personal_data_layout).performClick();
        Robolectric.buildActivity(PersonalDataActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Points HttpUtil at the user-info path, so getUrl yields that request's cache key.
        HttpUtil.setMethod("api.php?mod=user&extra=get_user_info");
        // Opening the profile left a cached row for that url.
        assertNotNull(CookieDbUtil.getInstance().queryCookieBy(HttpUtil.getUrl()));
        my.findViewById(R.id.logout).performClick();
        assertEquals(string(R.string.t_logout), ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(InitApplication.getContext()).getAll().isEmpty());
        assertEquals(0, new AppPreferences(InitApplication.getContext()).getInt("uid", 0));
        // Logout deleted that cache row.
        assertNull(CookieDbUtil.getInstance().queryCookieBy(HttpUtil.getUrl()));
        assertEquals(string(R.string.user_name), text(my, R.id.text_name));
        assertEquals(string(R.string.login), text(my, R.id.logout_text));
        ImageView head = my.findViewById(R.id.img_head);
        assertEquals(R.drawable.us_default_head_image, shadowOf(head.getDrawable()).getCreatedFromResId());

        // The old activity is destroyed so the next launch starts from the stored state alone.
        controller.pause().stop().destroy();
        ShadowLog.reset();
        View again = myTab();
        // Base logs each cache read: the user info request has failed over to the cache
        TestSupport.waitUntil(() -> !ShadowLog.getLogsForTag("基类").isEmpty());
        // After the relaunch, the defaults remain: nothing restores the signed-out user.
        assertEquals(string(R.string.user_name), text(again, R.id.text_name));
        assertEquals(string(R.string.login), text(again, R.id.logout_text));
    }

    @Test
    public void emptyFieldsGetFocusAndRedHintInOrderAndNothingIsSent() throws Exception {
        Base.getInstance().setUid(1);
        checkOrder(open(LoginActivity.class), R.id.btn_login, R.id.edit_name, R.id.edit_password);
        checkOrder(open(RegisterActivity.class), R.id.btn_register,
                R.id.edit_name, R.id.edit_email, R.id.edit_password, R.id.edit_confirm_password);
        checkOrder(open(PasswordActivity.class), R.id.btn_update, R.id.password, R.id.confirm_password);
        checkOrder(open(PersonalDataActivity.class), R.id.btn_update, R.id.edit_name, R.id.edit_email);
    }

    @Test
    public void passwordMismatchToastsAndSendsNothing() throws Exception {
        // Any request would set its own path through HttpUtil.setMethod. If "none" is still there
        // at the end, no request was prepared.
        HttpUtil.setMethod("none");
        submit(open(RegisterActivity.class), R.id.btn_register, R.id.edit_name, "ann", R.id.edit_email, "e",
                R.id.edit_password, "1", R.id.edit_confirm_password, "2");
        assertEquals(string(R.string.t_pwd_different), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        submit(open(PasswordActivity.class), R.id.btn_update, R.id.password, "1", R.id.confirm_password, "2");
        assertEquals(string(R.string.t_pwd_different), ShadowToast.getTextOfLatestToast());
        assertTrue(HttpUtil.getUrl().endsWith("none"));
    }

    @Test
    public void refusalsShowTheServersInfo() throws Exception {
        // One login screen serves two attempts, and it must stay open after both.
        LoginActivity login = open(LoginActivity.class);
        // The toast shows the server's info text as it is.
        expect("用戶不存在", login, R.id.btn_login, R.id.edit_name, "nobody", R.id.edit_password, "123456");
        expect("密碼錯誤", login, R.id.btn_login, R.id.edit_name, "demo", R.id.edit_password, "x");
        expect("用戶名已被使用", open(RegisterActivity.class), R.id.btn_register, R.id.edit_name, "demo",
                R.id.edit_email, "e", R.id.edit_password, "1", R.id.edit_confirm_password, "1");
        assertFalse(login.isFinishing());
        // A refused login or registration stores no uid.
        assertEquals(0, Base.getInstance().getUid());
    }

    @Test
    public void failedCallsOrAnErrorStatusToastFailureWhenConnectedAndNetworkExceptionWhenOffline() throws Exception {
        Base.getInstance().setUid(1);
        // Loads the signed-in tab before the server is made to fail.
        signedInMyTab();
        TestSupport.answer(500, "");
        // Three rounds over every form. Step 0 runs after TestSupport.answer(500, ""), step 1 with
        // the server stopped, and step 2 also with no active network. The first two expect each
        // screen's failure toast, the last the network-exception text.
        for (int step = 0; step < 3; step++) {
            boolean online = step < 2;
            if (step == 1) {
                TestSupport.stopServer();
            } else if (!online) {
                // With no active network info, NetWorkUtil.isNetWorkConnected returns false.
                shadowOf((ConnectivityManager) InitApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            }
            String offline = online ? null : string(R.string.network_exception);
            expect(or(offline, R.string.t_login_fail), open(LoginActivity.class), R.id.btn_login,
                    R.id.edit_name, "demo", R.id.edit_password, "1");
            expect(or(offline, R.string.t_register_fail), open(RegisterActivity.class), R.id.btn_register,
                    R.id.edit_name, "a", R.id.edit_email, "e", R.id.edit_password, "1", R.id.edit_confirm_password, "1");
            expect(or(offline, R.string.t_update_fail), open(PasswordActivity.class), R.id.btn_update,
                    R.id.password, "1", R.id.confirm_password, "1");
            PersonalDataActivity data = open(PersonalDataActivity.class);
            expect(or(offline, R.string.t_update_fail), data, R.id.btn_update, R.id.edit_name, "demo", R.id.edit_email, "e");
            pick(data);
            // With an image picked and no fields given, pressing update tries the upload, which
            // fails the same way.
            expect(or(offline, R.string.t_upload_fail), data, R.id.btn_update);
        }
    }

    /** Starts the app and selects the "my" bottom item once the news columns have loaded. */
    private View myTab() throws Exception {
        // Keeps the controller too, so a test can destroy this activity later.
        main = (controller = TestSupport.launch()).get();
        select(R.id.action_my);
        return MyFragment.getInstance().getView();
    }

    private void select(int item) {
        // The bar is a static field of MainActivity. Idling the main looper lets the selection's
        // effects run before the caller checks them.
        MainActivity.bottomNavigationView.setSelectedItemId(item);
        shadowOf(main.getMainLooper()).idle();
    }

    private View signedInMyTab() throws Exception {
        View my = myTab();
        // Waits until the user info has reached the tab.
        TestSupport.waitUntil(() -> "demo".equals(text(my, R.id.text_name)));
        return my;
    }

    private <T extends Activity> T open(Class<T> type) {
        // setup takes the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Types the texts into the fields (id, text, id, text, ...) and presses the button. */
    private static void submit(Activity a, int button, Object... fields) {
        // Pairs are read two at a time. For example, (R.id.edit_name, "demo", R.id.edit_password,
        // "x") fills two fields. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) a.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        a.findViewById(button).performClick();
    }

    /** Submits, then waits for the toast. */
    private static void expect(String toast, Activity a, int button, Object... fields) throws Exception {
        // Cleared first, so an identical toast from an earlier step cannot satisfy the wait.
        ShadowToast.reset();
        submit(a, button, fields);
        TestSupport.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String or(String offline, int online) {
        return offline != null ? offline : string(online);
    }

    private static String string(int id) {
        return InitApplication.getContext().getString(id);
    }

    /** Presses the button with every field empty, then fills them in order: each time the first empty one is flagged. */
    private static void checkOrder(Activity a, int button, int... fields) {
        // If "none" is still the path at the end, no request was prepared during the loop.
        HttpUtil.setMethod("none");
        for (int id : fields) {
            ((EditText) a.findViewById(id)).setText("");
        }
        // Each click must flag the first empty field. For login, the first click flags edit_name;
        // after "1" is typed there, the second flags edit_password.
        for (int id : fields) {
            a.findViewById(button).performClick();
            EditText field = a.findViewById(id);
            assertTrue(field.isFocused());
            assertEquals(Color.RED, field.getCurrentHintTextColor());
            field.setText("1");
        }
        assertTrue(HttpUtil.getUrl().endsWith("none"));
    }

    /** Picks an image in the gallery: a small PNG in the app's cache dir. */
    private static void pick(Activity a) throws Exception {
        File png = new File(a.getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // An 8×8 bitmap, so the file is small but still a real PNG.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        a.findViewById(R.id.head_layout).performClick();
        // Answers the started picker as the gallery would, with RESULT_OK and the file's uri.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    private static String next(Activity a) {
        // Takes the next start off the queue. If nothing was started, the null intent makes this
        // throw.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Posts a form to the stand-in's user module, as another client would. */
    private static String api(String extra, String form) throws Exception {
        // setDoOutput switches the request to POST, and the form is written as the body.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8765/api.php?mod=user&extra=" + extra).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        try (InputStream in = c.getInputStream()) {
            // readAllBytes needs Java 9 or later in the test JVM.
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
