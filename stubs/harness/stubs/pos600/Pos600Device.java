// Stand-in for the Feitian Pos600 card reader, a BLE device: answers the SDK over Robolectric's GATT shadows.
package stubs.pos600;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;

import com.zenlevex.bluetooth.epaypos.BtGattUuids;
import com.zenlevex.epaypos.sdk.api.FTPosUserErrCode;
import com.zenlevex.epaypos.sdk.natives.FTPosNatives;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A Pos600 with its serial and the chip card the run gives it. It offers the "FTSAFE" GATT service
 * of BtGattUuids (set 3), takes the request frames that FTPosNatives writes in 20-byte slices and
 * notifies its reply frames (see FTPosNatives): terminal info (tag 1F79, the serial), start
 * transaction (the card's data), continue transaction (the host's answer, kept as the online
 * result). The radio thread acknowledges writes and sends notifications, as a device does on its own.
 */
public class Pos600Device {

    /** A chip card: its PAN and the rest of its EMV data as hex BER-TLV (e.g. 9F34 CVM Results). */
    public static class ChipCard {
        public final String pan;
        public final String emvData;

        public ChipCard(String pan, String emvData) {
            this.pan = pan;
            this.emvData = emvData;
        }
    }

    private static final int SLICE = 20;

    private final BluetoothDevice device;
    private final String serial;
    private final ChipCard card;
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pos600-radio");
        t.setDaemon(true);
        return t;
    });
    /** The running transaction's request; only the radio thread uses it. */
    private Map<String, byte[]> transaction;
    private volatile String onlineResult;

    private Pos600Device(BluetoothDevice device, String serial, ChipCard card) {
        this.device = device;
        this.serial = serial;
        this.card = card;
    }

    /**
     * The reader named name (EP_... or FT_...) at address, bonded with the phone's adapter, which is
     * on and has BLE. serial is decimal digits.
     */
    public static Pos600Device pair(String name, String address, String serial, ChipCard card) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null)
            bonded.addAll(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);

        Pos600Device reader = new Pos600Device(device, serial, card);
        shadowOf(device).setGattConnectionInterceptor(reader::onNewGattConnection);
        return reader;
    }

    public BluetoothDevice device() {
        return device;
    }

    /** Authorisation Response Code (8A) of the host's answer the reader got, e.g. "00"; null before. */
    public String onlineResult() {
        return onlineResult;
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(BtGattUuids.service3Uuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BtGattUuids.service3ReadUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BtGattUuids.cccdUuidSvc3,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BtGattUuids.service3WriteUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);

        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Link(gatt, shadow.getGattCallback(), notify));
        radio.execute(() -> shadow.notifyConnection(device.getAddress()));
    }

    /**
     * Stands between the shadow and the app's callback: the shadow reports writes on the writer's
     * thread, the device acknowledges them from its radio thread.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notify;
        final ByteArrayOutputStream request = new ByteArrayOutputStream();

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.gatt = gatt;
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED)
                radio.execute(() -> transaction = null);
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            radio.execute(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] slice = characteristic.getValue().clone();
            radio.execute(() -> {
                app.onCharacteristicWrite(g, characteristic, status);
                request.write(slice, 0, slice.length);
                byte[] r = request.toByteArray();
                if (r.length < 3 || r.length < 3 + length(r, 1))
                    return;
                request.reset();
                byte[] reply = answer(r[0], Arrays.copyOfRange(r, 3, 3 + length(r, 1)));
                for (int i = 0; i < reply.length; i += SLICE) {
                    notify.setValue(Arrays.copyOfRange(reply, i, Math.min(i + SLICE, reply.length)));
                    app.onCharacteristicChanged(gatt, notify);
                }
            });
        }
    }

    private byte[] answer(byte ins, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (ins) {
            case FTPosNatives.INS_GET_TERMINAL_INFO:
                for (String tag : tlv(data, true).keySet()) {
                    if (tag.equals("1F79"))
                        put(out, "1F79", (serial + "\0").getBytes(StandardCharsets.US_ASCII));
                }
                return reply(FTPosUserErrCode.SCARD_S_SUCCESS, out);
            case FTPosNatives.INS_START_TRANSACTION:
                // The card is in: contact EMV (1F12 01 01), no interaction point (1F7F ..00).
                transaction = tlv(data, false);
                put(out, "1F7F", new byte[]{0x00, 0x00, 0x00});
                put(out, "1F12", new byte[]{0x01, 0x01, 0x00});
                put(out, "5A", hex(card.pan.length() % 2 == 0 ? card.pan : card.pan + "F"));
                out.writeBytes(hex(card.emvData));
                for (String tag : new String[]{"9F02", "9F03", "9C"}) {
                    if (transaction.containsKey(tag))
                        put(out, tag, transaction.get(tag));
                }
                return reply(FTPosUserErrCode.SCARD_S_SUCCESS, out);
            case FTPosNatives.INS_CONTINUE_TRANSACTION:
                byte[] arc = tlv(data, false).get("8A");
                if (transaction == null || arc == null)
                    return reply(FTPosUserErrCode.SCARD_E_NOT_TRANSACTED, out);
                onlineResult = new String(arc, StandardCharsets.US_ASCII);
                transaction = null;
                // Approved: the card gives a TC (9F27 40), else an AAC (00).
                put(out, "1F7F", new byte[]{0x00, 0x00, 0x00});
                put(out, "8A", arc);
                put(out, "9F27", new byte[]{(byte) (onlineResult.equals("00") ? 0x40 : 0x00)});
                return reply(FTPosUserErrCode.SCARD_S_SUCCESS, out);
            default:
                return reply(FTPosUserErrCode.SCARD_E_UNSUPPORTED_FEATURE, out);
        }
    }

    private static byte[] reply(int result, ByteArrayOutputStream data) {
        ByteBuffer b = ByteBuffer.allocate(6 + data.size());
        b.putShort((short) (4 + data.size())).putInt(result).put(data.toByteArray());
        return b.array();
    }

    private static int length(byte[] b, int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }

    /** Flat BER-TLV to tag (hex) and value; with tagsOnly, data is a list of tags without values. */
    private static Map<String, byte[]> tlv(byte[] data, boolean tagsOnly) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        int i = 0;
        while (i < data.length) {
            int start = i++;
            if ((data[start] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i] & 0x80) != 0)
                    i++;
                i++;
            }
            String tag = toHex(Arrays.copyOfRange(data, start, Math.min(i, data.length)));
            if (tagsOnly) {
                out.put(tag, new byte[0]);
                continue;
            }
            if (i >= data.length)
                break;
            int len = data[i++] & 0xFF;
            if (len == 0x81) {
                len = data[i++] & 0xFF;
            } else if (len == 0x82) {
                len = length(data, i);
                i += 2;
            }
            if (i + len > data.length)
                break;
            out.put(tag, Arrays.copyOfRange(data, i, i + len));
            i += len;
        }
        return out;
    }

    private static void put(ByteArrayOutputStream out, String tag, byte[] value) {
        out.writeBytes(hex(tag));
        if (value.length > 0x7F)
            out.write(0x81);
        out.write(value.length);
        out.writeBytes(value);
    }

    private static String toHex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte v : b)
            s.append(String.format("%02X", v & 0xFF));
        return s.toString();
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
