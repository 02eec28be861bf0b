/*
 * Tests the About screen, reached from two places: the login screen's Support button and the main
 * screen's drawer. The tests check the version, release date, device and reader fields, the
 * support dial action, and the support e-mail with its screenshot. The reader name shown comes
 * from the JSON saved in the "bluetooth" preferences. The e-mail goes out as a chooser over
 * ACTION_SEND whose attachment is served through the app's FileProvider. assertMailWithScreenshot
 * opens that file from external storage and checks that it starts like a JPEG.
 */
package ru.elsatra.PayMe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import stubs.StartApp;
import stubs.server.PayServer;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    /** One external storage for all tests, as a phone has: FileProvider keeps the roots it has read once. */
    private static Path card;

    @Before
    public void keepOneCard() throws Exception {
        // The directory is created only the first time; every later test in the run reuses it.
        if (card == null)
            card = Files.createTempDirectory("sdcard");
        // It is set again before each test, so external storage points at the same directory every
        // time.
        ShadowEnvironment.setExternalStorageDirectory(card);
    }

    @Test
    public void supportFromTheLoginScreenShowsTheDeviceAndCallsAndMailsSupport() throws Exception {
        Activity login = StartApp.launch();
        login.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit()
                .putString("Device", "{\"name\":\"Vi218-0042\",\"address\":\"00:11:22:33:44:55\"}").apply();
        // ANDROID_ID is set to a known value, which the screen then shows as the phone id.
        Settings.Secure.putString(login.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a01d7e3b846");
        // The storage permission is granted in advance, so the e-mail click below goes straight to
        // the chooser without asking.
        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        login.findViewById(R.id.btnSupport).performClick();
        // Support only starts an intent; the test builds the About activity from that intent
        // itself.
        Activity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();

        // The version text carries a trailing space.
        assertEquals("2.4.4 ", text(about, R.id.textVersion));
        // The fixed timestamp is formatted in the JVM's default time zone, as the screen formats
        // it, so the expected text follows that zone.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date(1573475767666L)),
                text(about, R.id.textReleaseDate));
        assertEquals(Build.MODEL, text(about, R.id.textPlatform));
        assertEquals(Build.VERSION.RELEASE, text(about, R.id.textOS));
        assertEquals("Vi218-0042", text(about, R.id.textReader));
        assertEquals("5f2c9a01d7e3b846", text(about, R.id.textPhoneId));

        about.findViewById(R.id.llCallSupport).performClick();
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        assertEquals(Uri.parse("tel:80000000000"), dial.getData());

        about.findViewById(R.id.layoutEmail).performClick();
        assertMailWithScreenshot(shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void aboutInTheDrawerAsksForStorageThenMailsTheScreenshot() throws Exception {
        Activity login = StartApp.launch();
        PayServer.start().reset();
        login.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit()
                .putString("Device", "{\"name\":\"Vi218-0042\",\"address\":\"00:11:22:33:44:55\"}").apply();
        Activity main = SignedIn.main(login);

        ListView drawer = main.findViewById(R.id.left_drawer);
        // Position 4 of the drawer is About, so its title is checked before it is clicked.
        assertEquals("О программе", ((TextView) drawer.getAdapter().getView(4, null, drawer).findViewById(R.id.tvNavTitle)).getText().toString());
        // The About content appears inside the main activity rather than in a new one, which is
        // why its fields are found on main.
        drawer.performItemClick(null, 4, 4);
        assertEquals("2.4.4 ", text(main, R.id.textVersion));
        assertEquals("Vi218-0042", text(main, R.id.textReader));

        main.findViewById(R.id.layoutEmail).performClick();
        // Without the storage permission, the first e-mail click only requests it.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted and the result is then delivered by hand, as the system would
        // after the user agrees; only then is the chooser started.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertMailWithScreenshot(shadowOf(main).getNextStartedActivity());
    }

    /** The chooser over an e-mail to support whose attachment, shared through the app's FileProvider, is a JPEG. */
    static void assertMailWithScreenshot(Intent chooser) throws Exception {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri shot = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ru.elsatra.PayMe.fileprovider", shot.getAuthority());
        // the provider's "external" root is the external storage directory
        assertEquals("external", shot.getPathSegments().get(0));
        // The last path segment is the file name under the external storage directory.
        try (InputStream in = new FileInputStream(new File(Environment.getExternalStorageDirectory(), shot.getLastPathSegment()))) {
            // FF D8 is the JPEG start-of-image marker. Java evaluates array initialisers left to
            // right, so the two reads come in file order.
            assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{(byte) in.read(), (byte) in.read()});
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
