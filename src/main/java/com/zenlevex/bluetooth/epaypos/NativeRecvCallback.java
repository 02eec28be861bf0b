package com.zenlevex.bluetooth.epaypos;

import com.zenlevex.bluetooth.sdk.api.IFTBtRecvDataCallback;

import java.util.Arrays;

/**
 * Receive callback of sendData: passes every chunk, and a broken link, to the native layer, which
 * assembles the replies itself.
 */
final class NativeRecvCallback implements IFTBtRecvDataCallback {

    @Override
    public void onDataAvailable(byte[] data, int len) {
        // A classic stream gives -1 at its end; there is nothing to pass on then.
        if (len <= 0)
            return;

        FTBtKeyNativeApi.native_recvData(Arrays.copyOf(data, len), len);
    }

    @Override
    public void onConnectionBroken() {
        // 0: the link is down.
        FTBtKeyNativeApi.native_connectChange(0);
    }
}
