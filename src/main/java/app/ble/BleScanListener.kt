package app.ble

import android.bluetooth.BluetoothDevice

/**
 * Receives each device that BleScanner finds, with its rssi and raw advertising record.
 */
interface BleScanListener {
    fun onScanResult(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray?)
}
