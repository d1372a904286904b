/*
 * Wraps the default adapter's LE scanner so that each scan result reaches the BleScanListener
 * given at construction. A running flag is set by start and cleared by stop or by a failed scan,
 * and isRunning reports it.
 */
package app.util

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import app.ble.BleScanListener

/**
 * Scans with the default adapter's LE scanner and hands each result to the listener.
 */
class BleScanner(private val listener: BleScanListener) {

    private var running = false

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // A result without a scan record passes null for the raw bytes.
            listener.onScanResult(result.device, result.rssi, result.scanRecord?.bytes)
        }

        override fun onScanFailed(errorCode: Int) {
            running = false
        }
    }

    /**
     * scanMode is one of ScanSettings' SCAN_MODE values.
     */
    fun start(scanMode: Int) {
        // With no adapter or no LE scanner, start returns before setting running, so isRunning
        // stays false.
        val scanner = BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner ?: return
        running = true
        // Null filters report every device. stop passes the same callback object to stopScan,
        // which ends this scan.
        scanner.startScan(null, ScanSettings.Builder().setScanMode(scanMode).build(), callback)
    }

    fun stop() {
        running = false
        BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner?.stopScan(callback)
    }

    fun isRunning(): Boolean = running
}
