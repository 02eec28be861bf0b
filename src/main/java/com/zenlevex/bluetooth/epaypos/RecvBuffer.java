/*
 * Collects received bytes in a growable array together with a status, for one waiting
 * RecvDataFuture. Readers take the first getLength bytes of getData.
 */
package com.zenlevex.bluetooth.epaypos;

final class RecvBuffer {

    final RecvDataFuture waiter;
    private final int maxSize;
    byte[] buffer;
    int length;
    FTBtKeyErrCode status;

    RecvBuffer(RecvDataFuture waiter) {
        this.waiter = waiter;
        this.maxSize = 10240;
        this.buffer = new byte[256];
        this.length = 0;
        this.status = FTBtKeyErrCode.FT_BTKey_SUCCESS;
    }

    public FTBtKeyErrCode getStatus() {
        return this.status;
    }

    /**
     * Doubles the array from 256 until the new total fits and refuses to grow past 10240, so the
     * largest array is 8192 bytes. For example, 200 stored bytes plus 100 new ones grow the array
     * to 512. When it returns false, nothing is appended.
     */
    public boolean append(byte[] buf, int len) {
        int newsize = this.length + len;
        if (this.buffer.length < newsize) {
            int tmpsize = this.buffer.length;
            do {
                tmpsize *= 2;
            } while (tmpsize < newsize);

            if (tmpsize > this.maxSize)
                return false;

            byte[] tmpbuf = new byte[tmpsize];
            System.arraycopy(this.buffer, 0, tmpbuf, 0, this.length);

            this.buffer = tmpbuf;
        }

        System.arraycopy(buf, 0, this.buffer, this.length, len);
        this.length += len;

        return true;
    }

    public int getLength() {
        return this.length;
    }

    public byte[] getData() {
        return this.buffer;
    }
}
