package ru.elsatra.PayMe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.robolectric.Robolectric;

import java.security.KeyStore;

/** A user's sign-in on the login screen, for the tests of the screens behind it. */
public final class SignedIn {
    private SignedIn() {
    }

    /**
     * Types the phone after the "+7" the field shows and the password, ticks "remember me" if asked, presses Войти
     * and returns the main screen's intent. With "remember me" it first waits for the key the login screen makes
     * at its start (a user takes longer to type).
     */
    public static Intent signIn(Activity login, String phone10, String password, boolean remember) throws Exception {
        if (remember) {
            KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
            keys.load(null);
            Await.until("the app's key", () -> {
                try {
                    return keys.containsAlias("PAYME_GENERIC");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }
        ((EditText) login.findViewById(R.id.tbxUsername)).append(phone10);
        ((EditText) login.findViewById(R.id.tbxPassword)).setText(password);
        ((CheckBox) login.findViewById(R.id.chbxRememberMe)).setChecked(remember);
        login.findViewById(R.id.btnSignIn).performClick();
        Intent[] next = new Intent[1];
        Await.until("the main screen", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(ActivityMain.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Signs in as 79001234567 and opens the main screen that the login starts. */
    public static ActivityMain main(Activity login) throws Exception {
        return main(login, "9001234567", "secret1");
    }

    /** Signs in with the phone and password and opens the main screen that the login starts. */
    public static ActivityMain main(Activity login, String phone10, String password) throws Exception {
        return Robolectric.buildActivity(ActivityMain.class, signIn(login, phone10, password, false)).setup().get();
    }
}
