package ru.elsatra.PMCore.Devices.Readers.Welbera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import com.welbera.bluetooth.BluetoothManager;

import io.reactivex.Flowable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ru.elsatra.PayMe.SignedIn;
import stubs.StartApp;
import stubs.server.PayServer;
import stubs.vi218.ShadowReaderAdapter;
import stubs.vi218.ShadowReaderDevice;
import stubs.vi218.Vi218Reader;

/** The Vi218 driver over the stand-in reader, connected as the update check and the TMS update connect it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowReaderDevice.class, ShadowReaderAdapter.class})
public class Vi218Test {
    private final Vi218 vi218 = new Vi218();

    @After
    public void closeTheLink() {
        BluetoothManager.getInstance(RuntimeEnvironment.getApplication()).stopBluetoothSync();
    }

    @Test
    public void readerRefusingTheExternalAuthenticationFailsTheConnection() throws Exception {
        Flowable<String> connection = connect(Vi218Reader.pair("Vi218-0001", "00:11:22:33:44:55", "12345678")
                .authKey("11111111111111111111111111111111"));

        RuntimeException error = assertThrows(RuntimeException.class, connection::blockingFirst);
        assertEquals("Не удалось подключиться к Pin-Pad'у! Проверьте настройки Bluetooth.", error.getCause().getMessage());
    }

    /** A TMS APDU whose data field is 128 bytes long reaches the reader whole. */
    @Test
    public void tmsApduWithALongDataFieldReachesTheReader() throws Exception {
        Vi218Reader reader = Vi218Reader.pair("Vi218-0001", "00:11:22:33:44:55", "12345678");
        assertEquals("bc614e", connect(reader).blockingFirst());

        String apdu = "801500010080" + "11".repeat(128) + "0000";
        assertEquals("9000", vi218.sendWebSocket(apdu));
        List<String> kept = reader.apdus();
        assertEquals(apdu, kept.get(kept.size() - 1));
    }

    /** Step1 answered with a continue status (61xx) and no card data: one error, and no card type. */
    @Test
    public void step1WithoutCardDataIsReportedOnce() throws Exception {
        Vi218Reader reader = Vi218Reader.pair("Vi218-0001", "00:11:22:33:44:55", "12345678").step1Status(0x6100);
        assertEquals("bc614e", connect(reader).blockingFirst());
        List<String> errors = new ArrayList<>();
        vi218.BaseEvents = errors::add;

        vi218.startTransaction();
        assertEquals(List.of("Ошибка инициализации транзакции."), errors);
        assertNull(new WelberaReader_Generic(reader.device()).GetCardTest());
    }

    /** The user signed in (the engine set up), then the driver's connection to the reader. */
    private Flowable<String> connect(Vi218Reader reader) throws Exception {
        Activity login = StartApp.launch();
        PayServer.start().reset();
        SignedIn.signIn(login, "9001234567", "secret1", false);
        return vi218.initConnectionForWebsocket(login, reader.device());
    }
}
