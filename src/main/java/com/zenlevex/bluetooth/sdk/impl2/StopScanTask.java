package com.zenlevex.bluetooth.sdk.impl2;

/**
 * Posted by startScan() to end the scan when its timeout expires.
 */
class StopScanTask implements Runnable {
    final BleScanner owner;
    StopScanTask(BleScanner owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.stopScanInternal();
    }
}
