package com.zenlevex.bluetooth.sdk.impl;

/**
 * Timeout task from startScan. Cancelling discovery leads to DISCOVERY_FINISHED, which destroys
 * the scanner.
 */
class CancelDiscoveryTask implements Runnable {
    final BtScanManager scanner;

    CancelDiscoveryTask(BtScanManager scanner) {
        this.scanner = scanner;
    }

    public void run() {
        this.scanner.adapter.cancelDiscovery();
    }
}
