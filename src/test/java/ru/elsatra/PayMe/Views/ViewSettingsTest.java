package ru.elsatra.PayMe.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.welbera.bluetooth.BluetoothManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.elsatra.PMCore.PMEngine;
import ru.elsatra.PayMe.ActivityMain;
import ru.elsatra.PayMe.Await;
import ru.elsatra.PayMe.R;
import ru.elsatra.PayMe.SignedIn;
import stubs.StartApp;
import stubs.server.PayServer;
import stubs.vi218.ShadowReaderAdapter;
import stubs.vi218.ShadowReaderDevice;
import stubs.vi218.Vi218Reader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReaderDevice.class, ShadowReaderAdapter.class})
public class ViewSettingsTest {

    // The offer dialog's text, used by two tests to recognise that dialog among others.
    private static final String OFFER = "Для вашего ридера доступны обновления. Обновить сейчас?";

    /** A new process: PMEngine keeps its update manager (and the preferences it was given) for the process's life. */
    @Before
    public void newProcess() {
        // A Robolectric sandbox can be reused across tests, and the static field keeps its value
        // there, so it is cleared by reflection; renaming upMan in PMEngine breaks this line.
        ReflectionHelpers.setStaticField(PMEngine.class, "upMan", null);
    }

    @Test
    public void readerListHoldsPairedAndScannedReadersAndTheChoiceIsSavedAndListedFirst() throws Exception {
        Vi218Reader.pair("Vi218-0001", "00:11:22:33:44:01", "12345678");
        // One reader is bonded and one is only in range, so the spinner must merge both sources.
        Vi218Reader.inRange("Vi218-0002", "00:11:22:33:44:02", "12345679");
        Activity login = StartApp.launch();
        PayServer.start().reset();
        ActivityMain main = SignedIn.main(login);

        ListView drawer = main.findViewById(R.id.left_drawer);
        shadowOf(drawer).populateItems();
        drawer.performItemClick(drawer.getChildAt(3), 3, drawer.getItemIdAtPosition(3));
        View refresh = main.findViewById(R.id.buttonUpdateList);
        // The spinner is read only after the refresh button shows again.
        Await.until("the scan", () -> refresh.getVisibility() == View.VISIBLE);
        Spinner spinner = main.findViewById(R.id.spinner);
        assertEquals(List.of("Vi218-0001", "Vi218-0002"), items(spinner));

        spinner.setSelection(1);
        // The saved value must equal this JSON exactly, name before address, so the field order in
        // the saved form matters.
        String saved = "{\"name\":\"Vi218-0002\",\"address\":\"00:11:22:33:44:02\"}";
        Await.until("the choice saved", () -> saved.equals(main.getSharedPreferences("bluetooth", Context.MODE_PRIVATE)
                .getString("Device", "")));

        main.findViewById(R.id.btnBluetooth).performClick();
        // The Bluetooth button opens the system settings app's Bluetooth page by explicit
        // component, not by action.
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings"),
                sent.getComponent());

        // the main screen built again lists the saved reader first
        ActivityMain again = Robolectric.buildActivity(ActivityMain.class, main.getIntent()).setup().get();
        ListView drawerAgain = again.findViewById(R.id.left_drawer);
        shadowOf(drawerAgain).populateItems();
        drawerAgain.performItemClick(drawerAgain.getChildAt(3), 3, drawerAgain.getItemIdAtPosition(3));
        View refreshAgain = again.findViewById(R.id.buttonUpdateList);
        Await.until("the scan again", () -> refreshAgain.getVisibility() == View.VISIBLE);
        assertEquals(List.of("Vi218-0002", "Vi218-0001"), items(again.findViewById(R.id.spinner)));
    }

    @Test
    public void checkForUpdatesRunsTheTmsUpdateOnTheSavedReaderThenFindsNone() throws Exception {
        Vi218Reader reader = Vi218Reader.pair("Vi218-0001", "00:11:22:33:44:01", "12345678");
        Activity login = StartApp.launch();
        PayServer server = PayServer.start();
        server.reset();
        ActivityMain main = settings(login);

        View check = main.findViewById(R.id.btnUpdate);
        check.performClick();
        // A single device-info GET to the TMS comes before the offer, as the next assertion
        // checks.
        Await.until("the update offer", () -> OFFER.equals(latestMessage()));
        assertEquals(List.of("GET /v1/devices/bc614e/info"), tms(server.requests()));
        // The offer is accepted only once the Bluetooth link is down again.
        Await.until("the reader let go", () -> !BluetoothManager.getInstance(main).isBTConnected());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until("the update's end", () -> "Обновление завершено.".equals(latestMessage()));
        // The three APDU hex strings of the update; each must appear in tmsSent and among the
        // reader's last three commands.
        List<String> update = List.of("80150001001000112233445566778899AABBCCDDEEFF0000",
                "8015000200100123456789ABCDEFFEDCBA98765432100000", "7E4402010000");
        assertEquals(update, server.tmsSent());
        // Every reply ends in 9000; the third also carries data in front of it.
        assertEquals(List.of("9000", "9000", "31323334353637389000"), server.tmsReceived());
        List<String> kept = reader.apdus();
        // Only the last three commands are compared, so commands the reader received earlier,
        // during the check, are allowed.
        assertEquals(update, kept.subList(kept.size() - 3, kept.size()));

        Await.until("the reader let go", () -> !BluetoothManager.getInstance(main).isBTConnected());
        check.performClick();
        Await.until("the second check", () -> "Для вашего ридера нет обновлений.".equals(ShadowToast.getTextOfLatestToast()));
        // The second check adds a plain GET / before the next device-info request, and tms keeps
        // every GET in order.
        assertEquals(List.of("GET /v1/devices/bc614e/info", "GET /", "GET /v1/devices/bc614e/info"), tms(server.requests()));
    }

    @Test
    public void aDeclinedUpdateIsOfferedAgainFromTheStoredFlagWithoutTheTms() throws Exception {
        Vi218Reader.pair("Vi218-0001", "00:11:22:33:44:01", "12345678");
        Activity login = StartApp.launch();
        PayServer server = PayServer.start();
        server.reset();
        ActivityMain main = settings(login);

        View check = main.findViewById(R.id.btnUpdate);
        check.performClick();
        Await.until("the update offer", () -> OFFER.equals(latestMessage()));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Await.until("the reader let go", () -> !BluetoothManager.getInstance(main).isBTConnected());
        check.performClick();
        // The identity check against the first dialog makes the wait see a new dialog, since the
        // old one still holds the same message.
        Await.until("the offer again", () -> ShadowAlertDialog.getLatestAlertDialog() != first && OFFER.equals(latestMessage()));
        // Only the first check reached the server, and no update was sent.
        assertEquals(List.of("GET /v1/devices/bc614e/info"), tms(server.requests()));
        assertEquals(List.of(), server.tmsSent());
    }

    @Test
    public void checkForUpdatesWithThePairedReaderSwitchedOffSaysItCannotConnect() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The adapter is on and reports a bonded device at this address, but no Vi218Reader is
        // paired there, so connecting fails.
        BluetoothDevice off = adapter.getRemoteDevice("00:11:22:33:44:09");
        shadowOf(off).setName("Vi218-0009");
        shadowOf(adapter).setBondedDevices(Set.of(off));
        Activity login = StartApp.launch();
        PayServer server = PayServer.start();
        server.reset();
        ActivityMain main = settings(login);

        View check = main.findViewById(R.id.btnUpdate);
        check.performClick();
        Await.until("the failure", () -> "Не удалось подключиться к терминалу.".equals(ShadowToast.getTextOfLatestToast()));
        // The button is enabled again after the failure, so the check can be retried.
        assertTrue(check.isEnabled());
        // No TMS request is made when the reader cannot be reached.
        assertEquals(List.of(), tms(server.requests()));
    }

    /** Signs in and opens Настройки, where the first reader listed is chosen. */
    private static ActivityMain settings(Activity login) throws Exception {
        ActivityMain main = SignedIn.main(login);
        ListView drawer = main.findViewById(R.id.left_drawer);
        shadowOf(drawer).populateItems();
        drawer.performItemClick(drawer.getChildAt(3), 3, drawer.getItemIdAtPosition(3));
        Spinner spinner = main.findViewById(R.id.spinner);
        spinner.setSelection(0);
        Await.until("the reader saved", () -> main.getSharedPreferences("bluetooth", Context.MODE_PRIVATE)
                .getString("Device", "").contains("\"" + spinner.getItemAtPosition(0) + "\""));
        return main;
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown or the latest has no message.
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The TMS requests among the server's. */
    private static List<String> tms(List<String> requests) {
        List<String> out = new ArrayList<>();
        for (String r : requests)
            if (r.startsWith("GET "))
                out.add(r);
        return out;
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++)
            items.add((String) spinner.getItemAtPosition(i));
        return items;
    }
}
