/*
 * Wraps one Android GATT connection in an abstract callback base class. connect checks that
 * Bluetooth is on and, on Android 12 and later, that BLUETOOTH_CONNECT is granted, then opens the
 * link on the main dispatcher and stores it in the shared gatt field. Reads and notification setup
 * look up characteristics through that field, so they only act once a connection exists and
 * services have been discovered. The connection callback starts discovery and requests high
 * priority and the 2M PHY, or closes and clears the field. Subclasses receive connection,
 * discovery and read outcomes through three abstract hooks.
 */
package app.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class BleGattClient(val context: Context): BluetoothGattCallback() {

    open fun connect(device: BluetoothDevice): Boolean {
        if (!isBluetoothEnabled()) {
            return false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false
        }

        // The result only says the coroutine was launched; the link itself arrives later through
        // callbacks. A SecurityException or IllegalArgumentException from connectGatt leaves gatt
        // null instead of escaping.
        return runCatching {
            CoroutineScope(Dispatchers.Main).launch {
                // A connection still stored is closed before it is replaced.
                gatt?.close()
                gatt =
                    runCatching { device.connectGatt(context, false, this@BleGattClient) }
                        .getOrElse {
                            when (it) {
                                is SecurityException, is IllegalArgumentException -> null
                                else -> throw it
                            }
                        }
            }
        }.isSuccess
    }

    open fun connectToAddress(address: String): Boolean {

        if (!isBluetoothEnabled()) {
            return false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false
        }

        // A device without a Bluetooth adapter cannot connect, so the call returns false before
        // the address is parsed.
        val adapter = bluetoothAdapter ?: return false

        // checkBluetoothAddress accepts only uppercase, colon-separated addresses such as
        // "00:11:22:AA:BB:CC", so a lowercase address returns false.
        return if (BluetoothAdapter.checkBluetoothAddress(address)) {
            val device = adapter.getRemoteDevice(address)
            connect(device)
        } else {
            false
        }

    }

    /**
     * Returns true even when nothing is stored; the field is cleared later, when
     * onConnectionStateChange reports the disconnect.
     */
    fun disconnect(): Boolean {
        gatt?.disconnect()
        return true
    }

    open fun close(): Boolean {
        gatt?.close()
        return true
    }

    /**
     * Returns null when no connection is stored. Otherwise the result only says whether the read
     * was queued, and the value arrives through onCharacteristicRead.
     */
    open fun readCharacteristic(serviceUUID: String, characteristicUUID: String): Boolean? {
        val characteristic = findCharacteristic(serviceUUID, characteristicUUID)
        return gatt?.readCharacteristic(characteristic)
    }

    /**
     * With writeDescriptor false, only the local notification flag changes. With true, the
     * configuration descriptor is also written, so the remote device starts or stops sending.
     */
    open fun setNotification(serviceUUID: String, characteristicUUID: String, enable: Boolean, writeDescriptor: Boolean): Boolean? {
        if (gatt == null) {
            return false
        }

        val characteristic = findCharacteristic(serviceUUID, characteristicUUID)

        if (!writeDescriptor) {
            return gatt?.setCharacteristicNotification(characteristic, enable)
        } else {
            if (characteristic == null) {
                return false
            }

            val descriptor =
                characteristic.getDescriptor(UUID.fromString(descriptorUuid)) ?: return false

            // The pre-API-33 writeDescriptor(descriptor) overload sends this stored value; on API
            // 33 and later the value is passed in the call instead.
            descriptor.value = if (enable) {
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            } else {
                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt?.writeDescriptor(descriptor, if (enable) {
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                } else {
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                })
            } else {
                gatt?.writeDescriptor(descriptor)
            }

            // The returned value reflects only the local flag, not whether the descriptor write
            // succeeded; that outcome reaches onDescriptorWrite.
            return gatt?.setCharacteristicNotification(characteristic, enable)
        }
    }

    val bluetoothManager: BluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    val bluetoothAdapter = bluetoothManager.adapter
    /**
     * The standard Client Characteristic Configuration Descriptor UUID, used to switch
     * notifications on the peer.
     */
    val descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb"

    /**
     * Written by connect on the main dispatcher and cleared by the disconnect callback. Every
     * request method reads this field, so they all no-op or return null while it is null.
     */
    var gatt: BluetoothGatt? = null

    /**
     * Returns null when there is no connection or when the service or characteristic is absent. A
     * malformed UUID string makes UUID.fromString throw.
     */
    fun findCharacteristic(serviceUUID: String, characteristicUUID: String): BluetoothGattCharacteristic? {
        val bluetoothGatt = gatt ?: return null
        return bluetoothGatt.getService(UUID.fromString(serviceUUID))
            ?.getCharacteristic(UUID.fromString(characteristicUUID))
    }

    fun isBluetoothEnabled(): Boolean {
        // A null adapter counts as disabled.
        return bluetoothAdapter?.isEnabled ?: false
    }





    override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
        // do nothing
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt?,
        descriptor: BluetoothGattDescriptor?,
        status: Int
    ) {
    }

    override fun onDescriptorRead(
        gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int
    ) {
    }

    override fun onReliableWriteCompleted(gatt: BluetoothGatt?, status: Int) {
        // do nothing
    }

    override fun onPhyUpdate(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status)
        // When the 2M request made after connecting fails, both directions fall back to the 1M
        // PHY.
        if (txPhy == BluetoothDevice.PHY_LE_2M_MASK && status == BluetoothGatt.GATT_FAILURE &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            gatt?.setPreferredPhy(
                BluetoothDevice.PHY_LE_1M_MASK,
                BluetoothDevice.PHY_LE_1M_MASK,
                BluetoothDevice.PHY_OPTION_NO_PREFERRED
            )
        }
    }

    abstract fun onConnectionChanged(gatt: BluetoothGatt?, connected: Boolean)
    abstract fun onServicesReady(gatt: BluetoothGatt?, success: Boolean)
    abstract fun onCharacteristicReadResult(
        gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, success: Boolean
    )

    override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        onCharacteristicReadResult(gatt, characteristic, status == BluetoothGatt.GATT_SUCCESS)
    }

    final override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        // Every state other than STATE_CONNECTED is reported as disconnected.
        val connected = newState == BluetoothProfile.STATE_CONNECTED
        onConnectionChanged(gatt, connected)
        if (connected) {
            // Discovery completes in onServicesDiscovered; until then findCharacteristic returns
            // null.
            gatt?.discoverServices()
            gatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                gatt?.setPreferredPhy(
                    BluetoothDevice.PHY_LE_2M_MASK,
                    BluetoothDevice.PHY_LE_2M_MASK,
                    BluetoothDevice.PHY_OPTION_NO_PREFERRED
                )
            }
        } else {
            // Closes the stored field, not the callback parameter, then clears it so later
            // requests return null or false.
            this.gatt?.close()
            this.gatt = null
        }
    }

    final override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        onServicesReady(gatt, status == BluetoothGatt.GATT_SUCCESS)
    }

    override fun onDescriptorRead(
        gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray
    ) {
        super.onDescriptorRead(gatt, descriptor, status, value)
    }
}
