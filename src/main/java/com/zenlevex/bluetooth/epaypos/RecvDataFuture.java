package com.zenlevex.bluetooth.epaypos;

import com.zenlevex.bluetooth.sdk.api.IFTBtRecvDataCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Collects the chunks of one reply into a RecvBuffer and completes once native_dataAnalyzer judges
 * the bytes so far a whole reply, or on an error or a broken link. The result is in the buffer's
 * status.
 */
final class RecvDataFuture implements IFTBtRecvDataCallback {

    private final RecvBuffer buffer = new RecvBuffer(this);
    private final CountDownLatch done = new CountDownLatch(1);
    private Throwable failure;

    private void complete(FTBtKeyErrCode status) {
        if (done.getCount() == 0)
            return;
        buffer.status = status;
        done.countDown();
    }

    @Override
    public synchronized void onDataAvailable(byte[] data, int len) {
        if (done.getCount() == 0 || len <= 0)
            return;

        // append copies data[0..len), so the sender may reuse its array.
        if (!buffer.append(data, len)) {
            complete(FTBtKeyErrCode.FT_BTKey_RECV_BUF_SMALL);
            return;
        }

        int analysis;
        try {
            analysis = FTBtKeyNativeApi.native_dataAnalyzer(buffer.getData(), buffer.getLength());
        } catch (Throwable t) {
            // Handed to the waiting thread as an ExecutionException, as a Future does.
            failure = t;
            done.countDown();
            return;
        }

        if (analysis == FTBtKeyNativeApi.JNI_RECV_DATA_SUCCESS) {
            complete(FTBtKeyErrCode.FT_BTKey_SUCCESS);
        } else if (analysis == FTBtKeyNativeApi.JNI_RECV_DATA_ERR) {
            complete(FTBtKeyErrCode.FT_BTkey_OTHER_ERROR);
        }
        // JNI_RECV_DATA_INCOMPLETE: wait for the next chunk.
    }

    @Override
    public synchronized void onConnectionBroken() {
        complete(FTBtKeyErrCode.FT_BTkey_CONNECTION_BROKEN);
    }

    /**
     * Waits for the reply. The returned buffer holds every byte received, framing included.
     */
    RecvBuffer awaitResult(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        if (!done.await(timeout, unit))
            throw new TimeoutException("no complete reply within " + unit.toMillis(timeout) + " ms");

        synchronized (this) {
            if (failure != null)
                throw new ExecutionException(failure);
            return buffer;
        }
    }
}
