/*
 * Exercises the reader SDK's classes directly under Robolectric, with no app screens: argument and
 * Bluetooth-off errors, the LE scanner and link, the classic link and discovery scanner, and the
 * EMV parameter parser. Scan callbacks append to a shared events list, so each test compares the
 * exact order of scan starts, found addresses and stops. The link and data callbacks ignore their
 * input, since results are read from return codes and getConnectionState. Robolectric's shadow
 * adapter, device and GATT are used to switch Bluetooth off, drop a link and refuse a write. Waits
 * use Await, or idle the main looper so the SDK's posted work runs.
 */
package ru.elsatra.PayMe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zenlevex.bluetooth.epaypos.BtGattUuids;
import com.zenlevex.bluetooth.epaypos.FTBluetoothEPayPos;
import com.zenlevex.bluetooth.epaypos.FTBtKeyErrCode;
import com.zenlevex.bluetooth.epaypos.IFTConnectEventCallback;
import com.zenlevex.bluetooth.sdk.api.FTBleCommunicateUuids;
import com.zenlevex.bluetooth.sdk.api.FTBluetoothDevice;
import com.zenlevex.bluetooth.sdk.api.FTBtConnectionState;
import com.zenlevex.bluetooth.sdk.api.FTBtSdkErrCode;
import com.zenlevex.bluetooth.sdk.api.IFTBtConnChangedCallback;
import com.zenlevex.bluetooth.sdk.api.IFTBtRecvDataCallback;
import com.zenlevex.bluetooth.sdk.api.IFTBtScanCallback;
import com.zenlevex.bluetooth.sdk.impl.BtConnectionManager;
import com.zenlevex.bluetooth.sdk.impl.BtScanManager;
import com.zenlevex.bluetooth.sdk.impl2.BleConnection;
import com.zenlevex.bluetooth.sdk.impl2.BleScanner;
import com.zenlevex.epaypos.example.xmlparser.PullXMLParser;
import com.zenlevex.epaypos.sdk.api.FTPosException;
import com.zenlevex.epaypos.sdk.api.impl.FTePayPosSdkImpl;
import com.zenlevex.epaypos.sdk.utils.Convection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.pos600.Pos600Device;

/** The Pos600's SDK (com.zenlevex) on its own: its calls, links and scans over the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class Pos600SdkTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * JUnit builds a new instance per test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    private final IFTBtScanCallback scanEvents = new IFTBtScanCallback() {
        public void onScanStarted() { events.add("started"); }
        // A found device adds its address, so any device seen during a scan breaks the expected
        // lists below.
        public void onScanDevice(FTBluetoothDevice device) { events.add(device.getBtDevAddress()); }
        public void onScanStopped() { events.add("stopped"); }
    };
    /**
     * Ignores every change; the tests poll getConnectionState instead.
     */
    private final IFTBtConnChangedCallback linkEvents = (device, state, reason, services) -> { };
    private final IFTBtRecvDataCallback replies = new IFTBtRecvDataCallback() {
        public void onDataAvailable(byte[] data, int len) { }
        public void onConnectionBroken() { }
    };

    @Test
    public void callsWithBadArgumentsOrBluetoothOffReportOnlyTheError() throws Exception {
        IFTConnectEventCallback connectEvents = new IFTConnectEventCallback() {
            public void onFTBtConnecting(FTBluetoothDevice device) { }
            public void onFTBtConnected(FTBluetoothDevice device) { }
            public void onFTBtDisconnected(FTBluetoothDevice device, FTBtKeyErrCode error) { }
        };
        // The SDK reports a parameter error through the return code for these arguments.
        assertEquals(FTBtKeyErrCode.FT_BTkey_PARA_ERR,
                FTBluetoothEPayPos.getInstance(app).btCommLib_ConnectDirectly(2, "EP", 1, connectEvents));

        FTePayPosSdkImpl sdk = FTePayPosSdkImpl.getInstance();
        // The SDK is initialized with the application context before its key calls.
        sdk.initialize(app);
        FTPosException e = assertThrows(FTPosException.class, () -> sdk.importDukptKey("KEYSET1", "12345678",
                new byte[16], 0, new byte[10], 1, 0, 0));
        // Both key calls fail with this same code, which the test only compares.
        assertEquals(-2146435068, e.errorCode);
        e = assertThrows(FTPosException.class, () -> sdk.updateAdminPwd("12345678", "1234", 4));
        assertEquals(-2146435068, e.errorCode);

        // Once Bluetooth is off, a scan must report through its callback exactly once and with a
        // nonzero code.
        shadowOf(adapter).setEnabled(false);
        List<Integer> codes = new ArrayList<>();
        sdk.scanDevice(app, 2, 5, (code, state, device) -> codes.add(code));
        assertEquals(1, codes.size());
        assertNotEquals(0, (int) codes.get(0));
    }

    @Test
    public void bleScanWhenBluetoothIsTurnedOff() {
        // A paired reader is present, yet the expected events hold no address, so the scan must
        // stop before reporting a device.
        Pos600Device.pair("EP_0001", "00:11:22:33:44:55", "600000123", null);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);  // off means no LE scanner at all
        BleScanner scanner = new BleScanner();
        assertEquals(FTBtSdkErrCode.FT_SUCCESS, scanner.init(app, null, scanEvents));
        // Both init and startScan succeed before Bluetooth is switched off.
        assertEquals(FTBtSdkErrCode.FT_SUCCESS, scanner.startScan(1));
        shadowOf(adapter).setEnabled(false);
        scanner.stopScan();
        // Two seconds of idling run any work the scanner posted; stopping with Bluetooth off must
        // still give just one start and one stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("started", "stopped"), events);

        shadowOf(adapter).setEnabled(true);
        // Init succeeds while Bluetooth is on, but startScan afterwards checks again and returns
        // the not-enabled code.
        assertEquals(FTBtSdkErrCode.FT_SUCCESS, scanner.init(app, null, scanEvents));
        shadowOf(adapter).setEnabled(false);
        assertEquals(FTBtSdkErrCode.FT_BT_NOT_ENABLED, scanner.startScan(1));
    }

    @Test
    public void bleLinkAfterADropAndWithABusyStack() {
        Pos600Device reader = Pos600Device.pair("EP_0001", "00:11:22:33:44:55", "600000123", null);
        // Wraps the paired reader's system device for the SDK.
        FTBluetoothDevice device = new FTBluetoothDevice.Builder(reader.device()).build();
        FTBleCommunicateUuids uuids = new FTBleCommunicateUuids(BtGattUuids.service3Uuid, null,
                BtGattUuids.service3Uuid, BtGattUuids.service3ReadUuid, null,
                BtGattUuids.service3WriteUuid, BtGattUuids.cccdUuidSvc3);
        // A five-byte message sent after each connect.
        byte[] terminalInfo = {0x01, 0x00, 0x02, 0x1F, 0x79};
        BleConnection link = new BleConnection();
        assertEquals(FTBtSdkErrCode.FT_SUCCESS, link.init(app));
        BluetoothGatt gatt = null;
        // Two rounds: the second starts by reporting a drop on the last link, with status 8, then
        // connects again.
        for (int i = 0; i < 2; i++) {
            if (gatt != null)  // the link drops
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
            assertEquals(FTBtSdkErrCode.FT_SUCCESS, link.connect(device, linkEvents));
            Await.until("the link", () -> link.getConnectionState() == FTBtConnectionState.STATE_CONNECTED);
            // Each connect makes a new BluetoothGatt on the shadow device, so the last one belongs
            // to the current link.
            List<BluetoothGatt> gatts = shadowOf(reader.device()).getBluetoothGatts();
            gatt = gatts.get(gatts.size() - 1);
            // The third argument is the slice size; this five-byte message fits in one slice of
            // 20.
            assertEquals(FTBtSdkErrCode.FT_SUCCESS, link.send(terminalInfo, terminalInfo.length, 20, replies, uuids));
            BluetoothGattDescriptor cccd = gatt.getService(BtGattUuids.service3Uuid)
                    .getCharacteristic(BtGattUuids.service3ReadUuid).getDescriptor(BtGattUuids.cccdUuidSvc3);
            // Sending must have enabled notifications on the read characteristic, on the first
            // link and on the one made after the drop.
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());
        }

        // The stack refuses the second of three slices.
        ShadowBluetoothGatt stack = shadowOf(gatt);
        BluetoothGattService service = gatt.getService(BtGattUuids.service3Uuid);
        BluetoothGattCharacteristic write = service.getCharacteristic(BtGattUuids.service3WriteUuid);
        // The SDK sets each slice's value before writing it, so this subclass counts slices and
        // sets result 1 only for slice 2 and 0 for the others.
        service.addCharacteristic(new BluetoothGattCharacteristic(write.getUuid(), write.getProperties(), write.getPermissions()) {
            int slices;

            @Override
            public boolean setValue(byte[] value) {
                stack.setWriteCharacteristicResult(++slices == 2 ? 1 : 0);
                return super.setValue(value);
            }
        });
        // getCharacteristic returns the first match by UUID, so the original is removed to let the
        // SDK find the counting copy.
        service.getCharacteristics().remove(write);
        // 45 bytes in slices of 20 give three slices, 20 + 20 + 5, so the second fails and send
        // must report a send failure.
        assertEquals(FTBtSdkErrCode.FT_SEND_DATA_FAIL, link.send(new byte[45], 45, 20, replies, uuids));
    }

    @Test
    public void classicLinkAndScanUsedAgain() {
        shadowOf(adapter).setEnabled(true);
        // This reader comes from the adapter by address alone, with no pairing helper.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        FTBluetoothDevice reader = new FTBluetoothDevice.Builder(device).build();
        BtConnectionManager link = new BtConnectionManager();
        assertEquals(FTBtSdkErrCode.FT_SUCCESS, link.init(app));
        assertEquals(FTBtSdkErrCode.FT_SUCCESS, link.connect(reader, linkEvents));
        Await.until("the link", () -> link.getConnectionState() == FTBtConnectionState.STATE_CONNECTED);
        link.disconnect();
        Await.until("no link", () -> link.getConnectionState() == FTBtConnectionState.STATE_DISCONNECTED);
        // Robolectric's shadow device keeps one static socket, so clearing it stops the second
        // connect from getting the socket the disconnect closed.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);  // a new socket
        assertEquals(FTBtSdkErrCode.FT_SUCCESS, link.connect(reader, linkEvents));
        Await.until("the link again", () -> link.getConnectionState() == FTBtConnectionState.STATE_CONNECTED);
        // The system's ACL-disconnected broadcast for this device must move the link to
        // disconnected on its own.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Await.until("the link dropped", () -> link.getConnectionState() == FTBtConnectionState.STATE_DISCONNECTED);

        // Discovery ends on its own, long before the timeout, and a new scan follows.
        BtScanManager scanner = new BtScanManager();
        // The same scanner is initialized and started twice; idling after each start lets
        // discovery finish and report its stop.
        for (int i = 0; i < 2; i++) {
            assertEquals(FTBtSdkErrCode.FT_SUCCESS, scanner.init(app, null, scanEvents));
            assertEquals(FTBtSdkErrCode.FT_SUCCESS, scanner.startScan(10));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Idling through the full ten seconds afterwards must add no third start or stop from
        // either scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of("started", "stopped", "started", "stopped"), events);
    }

    @Test
    public void applicationParametersTakeTheAidNode() throws Exception {
        String xml = "<EMV><Parameters Name=\"VSDC\"><AID>A0000000031010</AID><ASI>00</ASI></Parameters></EMV>";
        // The parser turns the single Parameters element into one entry, which is compared as a
        // hex string; the AID element's value appears in it.
        byte[] tlv = PullXMLParser.parseXMLFile(3, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .get(0).getBytes();
        assertEquals("9F0607A0000000031010DF010100", Convection.Bytes2HexString(tlv));
    }
}
