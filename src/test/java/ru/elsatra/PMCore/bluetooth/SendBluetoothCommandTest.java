/*
 * Checks that SendBluetoothCommand.send_string assembles a reply frame that arrives in pieces,
 * using in-memory streams in place of the RFCOMM socket.
 */
package ru.elsatra.PMCore.bluetooth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The RFCOMM link's command and reply frames. */
@RunWith(RobolectricTestRunner.class)
public class SendBluetoothCommandTest {

    @Test
    public void replyDeliveredInPiecesIsReadWhole() {
        // The constructor gets null; the test then sets the stream fields directly.
        SendBluetoothCommand link = new SendBluetoothCommand(null);
        link.OutputStream = new ByteArrayOutputStream();
        // AA 55, length 4 (two data bytes and the status word), data 01 02, 90 00, CRC
        byte[] reply = {(byte) 0xAA, 0x55, 0x04, 0x00, 0x01, 0x02, (byte) 0x90, 0x00, 0x12, 0x34};
        // Each read returns at most 3 bytes, so the 10-byte frame arrives in four reads of 3, 3, 3
        // and 1 bytes.
        link.InputStream = new ByteArrayInputStream(reply) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }
        };

        // The reply comes back as hex text, with the status word 9000 first and then the data
        // bytes 0102.
        assertEquals("9000 0102", link.send_string("00008010000000"));
    }
}
