// Stand-in for the Welbera Vi218 card reader, a classic Bluetooth (RFCOMM) device: answers the driver's frames.
package stubs.vi218;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A Vi218 with its serial, its authentication key and the card the run gives it. Each frame
 * (AA 55, length LE, APDU, CRC-16/MCRF4XX register high byte first) gets one reply frame:
 * wake (7E 00) 9000; random (80 14) Le random bytes; external auth (80 13) checks the 3DES
 * of the last random under the key; serial (7E 44 02 01) the decimal serial; transaction
 * (7E 41 P1 step) Step1 reads the card, Step2 the rest of the chip data, Step3 takes the host's
 * answer; any other APDU (a TMS update) is kept and answered 9000. Transactions and other APDUs
 * need the link's external authentication (else 6982). Card data goes in the clear, laid out as
 * the driver reads it (run_command.updateCommandResult, WelberaReader_Generic.StartTransaction).
 */
public class Vi218Reader {

    /** The card the reader reads at Step1. */
    public abstract static class Card {
    }

    /**
     * A chip card: its PAN, further card data as hex BER-TLV (e.g. 5F24 expiry, 5F20 name; not
     * 9F34), and whether its CVM is a signature (CVM Results 9F34 1E0300; else 1F0302, no CVM).
     */
    public static class ChipCard extends Card {
        public final String pan;
        public final String emvData;
        public final boolean signature;

        public ChipCard(String pan, String emvData, boolean signature) {
            this.pan = pan;
            this.emvData = emvData == null ? "" : emvData;
            this.signature = signature;
        }
    }

    /** A magnetic stripe card: the holder's name ("" for none) and track 2 without sentinels, e.g. "4276123412341234=25122011234567890". */
    public static class StripeCard extends Card {
        public final String name;
        public final String track2;

        public StripeCard(String name, String track2) {
            this.name = name == null ? "" : name;
            this.track2 = track2;
        }

        String pan() {
            int eq = track2.indexOf('=');
            return eq < 0 ? track2 : track2.substring(0, eq);
        }

        /** The 3 digits after the expiry YYMM. */
        String serviceCode() {
            int eq = track2.indexOf('=');
            return eq >= 0 && track2.length() >= eq + 8 ? track2.substring(eq + 5, eq + 8) : "000";
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final BluetoothDevice device;
    private final String serial;
    private volatile byte[] authKey = new byte[16];
    private Card card;
    private volatile long cardWaitMillis = 10000;
    private int atc;
    private final List<String> apdus = new ArrayList<>();
    private volatile String step3Result;
    private volatile int step1Status;
    private volatile boolean busyOnce, cutOnce;

    private Vi218Reader(BluetoothDevice device, String serial) {
        this.device = device;
        this.serial = serial;
    }

    /**
     * The reader named name (the app knows a Vi218 by "Vi218" in it, e.g. "Vi218-0001") at
     * address (upper-case MAC) switched on near the phone, whose adapter is on: discovery finds
     * it and the phone can connect. serial is the decimal text the reader reports; keep it at
     * most 2147483647 (the app sends it to the TMS as hex, e.g. "12345678" as "bc614e").
     */
    public static Vi218Reader inRange(String name, String address, String serial) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Vi218Reader reader = new Vi218Reader(device, serial);
        ((ShadowReaderDevice) Shadow.extract(device)).reader = reader;
        ((ShadowReaderAdapter) Shadow.extract(adapter)).inRange(device);
        return reader;
    }

    /** As inRange, and bonded (paired) with the phone. */
    public static Vi218Reader pair(String name, String address, String serial) {
        Vi218Reader reader = inRange(name, address, serial);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(reader.device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null)
            bonded.addAll(adapter.getBondedDevices());
        bonded.add(reader.device);
        shadowOf(adapter).setBondedDevices(bonded);
        return reader;
    }

    public BluetoothDevice device() {
        return device;
    }

    /** Puts a card in (null takes it out). Step1 waits for a card up to the card wait. */
    public synchronized Vi218Reader insert(Card card) {
        this.card = card;
        notifyAll();
        return this;
    }

    /** How long Step1 waits for a card before it answers 92 00 (card wait timeout); 10 s at first. */
    public Vi218Reader cardWait(long millis) {
        cardWaitMillis = millis;
        return this;
    }

    /** The external authentication key, 16 bytes hex; 16 x 00 at first, the driver's initial key. */
    public Vi218Reader authKey(String hex) {
        authKey = unhex(hex);
        return this;
    }

    /** A status word (e.g. 0x6100, more data) that Step1 answers alone instead of reading the card; 0 (at first) for none. */
    public Vi218Reader step1Status(int sw) {
        step1Status = sw;
        return this;
    }

    /** The next reply, the wake's too, is the status word CC FF alone: the reader asks for the frame again. */
    public Vi218Reader busyOnce() {
        busyOnce = true;
        return this;
    }

    /** The next reply frame goes out only in part, and the reader stays silent after it. */
    public Vi218Reader cutOnce() {
        cutOnce = true;
        return this;
    }

    /** The host's EMV data (hex, e.g. "8A023030") that the last Step3 brought; "" for none; null before any Step3. */
    public String step3Result() {
        return step3Result;
    }

    /** Every APDU received (hex, upper case), wake frames left out, in order: the TMS update's among them. */
    public List<String> apdus() {
        synchronized (apdus) {
            return new ArrayList<>(apdus);
        }
    }

    /** A new link from the phone (a connected RFCOMM socket); served on a thread of its own until it closes. */
    RfcommLink accept() {
        RfcommLink link = new RfcommLink();
        Thread t = new Thread(() -> serve(link), "vi218-" + device.getAddress());
        t.setDaemon(true);
        t.start();
        return link;
    }

    /** What one link has done: the random to authenticate against, and the running transaction. */
    private static final class Session {
        byte[] random;
        boolean authenticated;
        int p1;
        byte[] amount, date, time;
        ChipCard chip;
        int step = -1;
    }

    private void serve(RfcommLink link) {
        Session s = new Session();
        try {
            while (true) {
                byte[] b = link.readFromPhone(1);
                if (b == null)
                    return;
                if (b[0] != (byte) 0xAA)
                    continue;
                b = link.readFromPhone(1);
                if (b == null)
                    return;
                if (b[0] != 0x55)
                    continue;
                byte[] len = link.readFromPhone(2);
                if (len == null)
                    return;
                int n = (len[0] & 0xFF) | (len[1] & 0xFF) << 8;
                byte[] rest = link.readFromPhone(n + 2);
                if (rest == null)
                    return;
                byte[] payload = Arrays.copyOf(rest, n);
                if (crc(payload) != ((rest[n] & 0xFF) << 8 | (rest[n + 1] & 0xFF)))
                    continue; // a garbled frame is dropped
                byte[] reply = answer(s, payload, link);
                if (reply == null)
                    return; // the phone went away while the reader waited for a card
                byte[] frame = frame(reply);
                if (cutOnce) {
                    cutOnce = false;
                    link.toPhone.put(frame, 0, frame.length / 2);
                    continue;
                }
                link.toPhone.put(frame, 0, frame.length);
            }
        } catch (IOException e) {
            // the link closed
        }
    }

    private byte[] answer(Session s, byte[] p, RfcommLink link) {
        if (p.length < 4)
            return sw(0x6700);
        if (busyOnce) {
            busyOnce = false;
            return sw(0xCCFF);
        }
        int cla = p[0] & 0xFF, ins = p[1] & 0xFF, p1 = p[2] & 0xFF, p2 = p[3] & 0xFF;
        if (cla == 0x7E && ins == 0x00)
            return sw(0x9000); // wake
        synchronized (apdus) {
            apdus.add(hex(p, 0, p.length));
        }
        // CLA INS P1 P2 [Lc(2) data] [Le(2)]; 6 bytes: Le alone
        byte[] data = new byte[0];
        int le = 0;
        if (p.length == 6) {
            le = (p[4] & 0xFF) << 8 | (p[5] & 0xFF);
        } else if (p.length > 6) {
            int lc = (p[4] & 0xFF) << 8 | (p[5] & 0xFF);
            data = Arrays.copyOfRange(p, 6, Math.min(6 + lc, p.length));
            if (p.length >= 6 + lc + 2)
                le = (p[6 + lc] & 0xFF) << 8 | (p[7 + lc] & 0xFF);
        }
        if (cla == 0x80 && ins == 0x14) {
            s.random = new byte[le > 0 ? le : 16];
            RANDOM.nextBytes(s.random);
            return concat(s.random, sw(0x9000));
        }
        if (cla == 0x80 && ins == 0x13) {
            // the phone proves the key: data = 3DES-decrypt(key, random), so 3DES-encrypt(key, data) = random
            byte[] random = s.random;
            s.random = null;
            s.authenticated = random != null && data.length == random.length
                    && Arrays.equals(des(Cipher.ENCRYPT_MODE, authKey, data), random);
            return sw(s.authenticated ? 0x9000 : 0x6300);
        }
        if (cla == 0x7E && ins == 0x44 && p1 == 0x02 && p2 == 0x01)
            return concat(serial.getBytes(StandardCharsets.US_ASCII), sw(0x9000));
        if (!s.authenticated)
            return sw(0x6982);
        if (cla == 0x7E && ins == 0x41) {
            switch (p2) {
                case 0:
                    return step1(s, p1, data, link);
                case 1:
                    return step2(s);
                case 2:
                    return step3(s, data);
                default:
                    return sw(0x6A86);
            }
        }
        return sw(0x9000);
    }

    /** Data: 10, amount (6 bytes BCD), yyMMddHHmmss (6 bytes BCD), 00. Reads the card. */
    private byte[] step1(Session s, int p1, byte[] data, RfcommLink link) {
        if (data.length < 13)
            return sw(0x6700);
        if (step1Status != 0)
            return sw(step1Status);
        Card c = waitForCard(link);
        if (c == null)
            return link.isClosed() ? null : sw(0x9200);
        s.p1 = p1;
        s.amount = Arrays.copyOfRange(data, 1, 7);
        s.date = Arrays.copyOfRange(data, 7, 10);
        s.time = Arrays.copyOfRange(data, 10, 13);
        s.chip = null;
        s.step = 0;
        if (c instanceof StripeCard) {
            // 00, service code (3 ASCII), len1 len2 len3, tracks (in 8-byte blocks when P1 has 80),
            // name length, name, PAN length, PAN (ASCII)
            StripeCard m = (StripeCard) c;
            byte[] track2 = m.track2.getBytes(StandardCharsets.US_ASCII);
            byte[] name = m.name.getBytes(StandardCharsets.US_ASCII);
            byte[] pan = m.pan().getBytes(StandardCharsets.US_ASCII);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0x00);
            out.writeBytes(m.serviceCode().getBytes(StandardCharsets.US_ASCII));
            out.write(0);
            out.write(track2.length);
            out.write(0);
            out.writeBytes((p1 & 0x80) != 0 ? pad8(track2) : track2);
            out.write(name.length);
            out.writeBytes(name);
            out.write(pan.length);
            out.writeBytes(pan);
            out.writeBytes(sw(0x9000));
            return out.toByteArray();
        }
        ChipCard chip = (ChipCard) c;
        s.chip = chip;
        s.step = 1;
        synchronized (this) {
            atc++;
        }
        String pan = chip.pan.length() % 2 == 0 ? chip.pan : chip.pan + "F";
        byte[] block = concat(tlv("5A", unhex(pan)), unhex(chip.emvData));
        // contact chip (01), online request (02), length, the card's data
        return concat(new byte[]{0x01, 0x02, (byte) (block.length >> 8), (byte) block.length},
                icData(s, block), sw(0x9000));
    }

    /** The transaction's data as the reader sends it for authorisation. */
    private byte[] step2(Session s) {
        if (s.chip == null || s.step != 1)
            return sw(0x6985);
        s.step = 2;
        byte[] un = new byte[4];
        RANDOM.nextBytes(un);
        byte[] block = concat(tlv("9F02", s.amount), tlv("5F2A", unhex("0643")), tlv("9F1A", unhex("0643")),
                tlv("9A", s.date), tlv("9F21", s.time), tlv("9C", new byte[1]), tlv("9F36", atc()),
                tlv("9F37", un), tlv("95", new byte[5]), tlv("9F27", new byte[]{(byte) 0x80}),
                tlv("9F34", unhex(s.chip.signature ? "1E0300" : "1F0302")));
        return concat(new byte[]{(byte) (block.length >> 8), (byte) block.length}, icData(s, block), sw(0x9000));
    }

    /** Data: 00 then the host's EMV data; approved when its 8A (Authorisation Response Code) is "00". */
    private byte[] step3(Session s, byte[] data) {
        if (s.chip == null || s.step != 2)
            return sw(0x6985);
        s.step = 3;
        byte[] emv = data.length > 0 ? Arrays.copyOfRange(data, 1, data.length) : data;
        step3Result = hex(emv, 0, emv.length);
        byte[] arc = tagValue(emv, "8A");
        boolean approved = arc != null && Arrays.equals(arc, "00".getBytes(StandardCharsets.US_ASCII));
        // result 00 approve / 01 refuse, length, card's final data: 9F27 TC (40) or AAC (00), 9F36 ATC
        byte[] block = concat(tlv("9F27", new byte[]{(byte) (approved ? 0x40 : 0x00)}), tlv("9F36", atc()));
        return concat(new byte[]{(byte) (approved ? 0x00 : 0x01), (byte) (block.length >> 8), (byte) block.length},
                icData(s, block), sw(0x9000));
    }

    private synchronized Card waitForCard(RfcommLink link) {
        long end = System.currentTimeMillis() + cardWaitMillis;
        while (card == null && !link.isClosed()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                break;
            try {
                wait(Math.min(left, 100));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return card;
    }

    private synchronized byte[] atc() {
        return new byte[]{(byte) (atc >> 8), (byte) atc};
    }

    /** IC data in 8-byte blocks when P1 has 40. */
    private static byte[] icData(Session s, byte[] block) {
        return (s.p1 & 0x40) != 0 ? pad8(block) : block;
    }

    // ---- bytes ----

    private static byte[] frame(byte[] payload) {
        int crc = crc(payload);
        byte[] f = new byte[payload.length + 6];
        f[0] = (byte) 0xAA;
        f[1] = 0x55;
        f[2] = (byte) payload.length;
        f[3] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, f, 4, payload.length);
        f[f.length - 2] = (byte) (crc >> 8);
        f[f.length - 1] = (byte) crc;
        return f;
    }

    /** CRC-16/MCRF4XX: reflected polynomial 8408, register FFFF at first, no final XOR. */
    static int crc(byte[] data) {
        int reg = 0xFFFF;
        for (byte b : data) {
            reg ^= b & 0xFF;
            for (int i = 0; i < 8; i++)
                reg = (reg & 1) != 0 ? (reg >>> 1) ^ 0x8408 : reg >>> 1;
        }
        return reg;
    }

    private static byte[] des(int mode, byte[] key16, byte[] data) {
        try {
            byte[] key = new byte[24];
            System.arraycopy(key16, 0, key, 0, 16);
            System.arraycopy(key16, 0, key, 16, 8);
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(key, "DESede"));
            return c.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] tlv(String tag, byte[] value) {
        return concat(unhex(tag), new byte[]{(byte) value.length}, value);
    }

    /** The value of a tag among the top-level BER-TLV objects of b; null if absent. */
    private static byte[] tagValue(byte[] b, String tag) {
        int i = 0;
        while (i < b.length) {
            int start = i;
            if ((b[i++] & 0x1F) == 0x1F)
                while (i < b.length && (b[i++] & 0x80) != 0) ;
            String t = hex(b, start, i);
            if (i >= b.length)
                return null;
            int len = b[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int k = 0; k < n && i < b.length; k++)
                    len = len << 8 | (b[i++] & 0xFF);
            }
            if (i + len > b.length)
                return null;
            if (t.equals(tag))
                return Arrays.copyOfRange(b, i, i + len);
            i += len;
        }
        return null;
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] pad8(byte[] b) {
        return Arrays.copyOf(b, (b.length + 7) / 8 * 8);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.writeBytes(p);
        return out.toByteArray();
    }

    private static String hex(byte[] b, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++)
            sb.append(String.format(Locale.US, "%02X", b[i] & 0xFF));
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
