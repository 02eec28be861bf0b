/*
 * Tests the main screen: the drawer header filled from the signed-in user, switching the view in
 * content_frame, Back handling, the no-user restart, and logout. The helpers item and pick make
 * the ListView build its child views through the shadow, so that a position maps to a child view.
 * pick then clicks that position and idles the main looper, so the content swap has happened
 * before any assertion. The drawer positions used are 0 for the header, 1 to 4 for new payment,
 * history, settings and about, and 5 for logout.
 */
package ru.elsatra.PayMe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.yandex.metrica.YandexMetrica;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PayMe.Views.ViewAbout;
import ru.elsatra.PayMe.Views.ViewOrderCreate;
import ru.elsatra.PayMe.Views.ViewOrdersReversal;
import ru.elsatra.PayMe.Views.ViewSettings;
import stubs.StartApp;
import stubs.server.PayServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Test
    public void drawerShowsTheUserAndSwitchesScreens() throws Exception {
        Activity login = StartApp.launch();
        PayServer.start().reset();
        // Signs in with this user's credentials and returns the main activity that opens after
        // sign-in.
        ActivityMain main = SignedIn.main(login, "9001234567", "secret1");
        ListView drawer = main.findViewById(R.id.left_drawer);
        FrameLayout content = main.findViewById(R.id.content_frame);

        View header = item(drawer, 0);
        assertEquals("ООО \"Ромашка\"/Иван Петров", text(header, R.id.tvUserName));
        // The minimum amount is shown with a leading space, unlike the maximum.
        assertEquals(" 10.00", text(header, R.id.tvMinPay));
        assertEquals("50000.00", text(header, R.id.tvMaxPay));
        assertEquals("₽", text(header, R.id.tvMaxPayCurrency));

        // Each pick replaces the single child of content_frame, so getChildAt(0) is always the
        // current screen.
        pick(drawer, 2);
        assertTrue(content.getChildAt(0) instanceof ViewOrdersReversal);
        pick(drawer, 3);
        assertTrue(content.getChildAt(0) instanceof ViewSettings);
        pick(drawer, 4);
        assertTrue(content.getChildAt(0) instanceof ViewAbout);
        pick(drawer, 1);
        assertTrue(content.getChildAt(0) instanceof ViewOrderCreate);
        // the clicks go to the analytics with no part of the access token
        String token = PMEngine.CurrentUser.access_token;
        // The History click was sent to analytics under the "PaymentsHistory " prefix.
        assertTrue(YandexMetrica.events.stream().anyMatch(e -> e.startsWith("PaymentsHistory ")));
        assertFalse(YandexMetrica.events.stream().anyMatch(e -> e.contains(token.substring(0, 32))));

        // Back: over an open drawer it only closes it (the screen stays); History returns to the new payment;
        // there it asks to log out
        pick(drawer, 2);
        DrawerLayout layout = main.findViewById(R.id.drawer_layout);
        // false turns off the animation, so the drawer is open at once.
        layout.openDrawer(Gravity.LEFT, false);
        main.onBackPressed();
        assertTrue(content.getChildAt(0) instanceof ViewOrdersReversal);
        layout.closeDrawer(Gravity.LEFT, false);
        // With the drawer closed, Back from History goes to the new payment screen; a further Back
        // there asks to log out.
        main.onBackPressed();
        assertTrue(content.getChildAt(0) instanceof ViewOrderCreate);
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Выйти из учётной записи Иван Петров?", shadowOf(dialog).getMessage().toString());
    }

    /** Login fills the tenge sign that the server leaves empty for a KZT user. */
    @Test
    public void drawerShowsTheTengeSignOfAKztUser() throws Exception {
        Activity login = StartApp.launch();
        PayServer.start().reset();
        // A KZT user, whose header shows tenge amounts.
        ActivityMain main = SignedIn.main(login, "7011234567", "secret2");

        View header = item(main.findViewById(R.id.left_drawer), 0);
        assertEquals("ТОО \"Береке\"/Айгуль Серикова", text(header, R.id.tvUserName));
        assertEquals("1000000.00", text(header, R.id.tvMaxPay));
        // The currency sign the server left empty is shown as ₸, filled in at login.
        assertEquals("₸", text(header, R.id.tvMinPayCurrency));
    }

    /** With no user (the process started again on this screen) the main screen opens the login and closes. */
    @Test
    public void withNoUserTheMainScreenOpensTheLoginAndCloses() {
        // CurrentUser is static; clearing it mimics the process being started again on this
        // screen.
        PMEngine.CurrentUser = null;
        // Only create() runs, so the redirect to login and the finish both happen in onCreate.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).create().get();
        assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoutAsksClearsTheCredentialsAndReturnsToLogin() throws Exception {
        Activity login = StartApp.launch();
        PayServer.start().reset();
        // Signing in with remember-me set stores the credentials, so clearing them on logout can
        // be seen; the returned intent starts main.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class,
                SignedIn.signIn(login, "9001234567", "secret1", true)).setup().get();

        // Position 5 of the drawer is the logout item.
        pick(main.findViewById(R.id.left_drawer), 5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Выйти из учётной записи Иван Петров?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK drops the main screen from the task, so Back cannot return to
        // it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        SharedPreferences auth = main.getSharedPreferences("auth", Activity.MODE_PRIVATE);
        assertFalse(auth.getBoolean("RememberMe", true));
        // The values are overwritten with empty strings rather than removed; a removed key would
        // return the null default here.
        assertEquals("", auth.getString("Token", null));
        assertEquals("", auth.getString("Password", null));
        assertEquals("", auth.getString("Username", null));
        // A login screen built from the same intent starts with an empty form and remember-me off.
        ActivityLogin again = Robolectric.buildActivity(ActivityLogin.class, next).setup().get();
        assertEquals("+7", ((EditText) again.findViewById(R.id.tbxUsername)).getText().toString());
        assertEquals("", ((EditText) again.findViewById(R.id.tbxPassword)).getText().toString());
        assertFalse(((CheckBox) again.findViewById(R.id.chbxRememberMe)).isChecked());
    }

    private static View item(ListView drawer, int position) {
        // The ListView has no child views until the shadow populates them from the adapter.
        shadowOf(drawer).populateItems();
        return drawer.getChildAt(position);
    }

    private static void pick(ListView drawer, int position) {
        // The item id is taken from the adapter, as a real tap would pass it.
        drawer.performItemClick(item(drawer, position), position, drawer.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
