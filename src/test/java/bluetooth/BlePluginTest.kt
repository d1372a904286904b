/*
 * Drives BlePlugin through the Dart helper: ble sends a host call by name and returns its answer,
 * and events lists what the plugin sent under an event name. Robolectric's Bluetooth shadows
 * provide the adapter, LE scanner and GATT. Each test starts from the init block, with permissions
 * granted, the adapter on, and a service holding one readable, writable, notifiable
 * characteristic.
 */
package bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import ble.bridge.BleMessages.BleData
import ble.bridge.BleMessages.BluetoothState
import ble.bridge.BleMessages.DeviceInfo
import ble.bridge.BleMessages.MtuState
import ble.bridge.BleMessages.ScanRequest
import com.selririx.lighting_app.Dart
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.util.UUID

/**
 * Bluetooth LE between BlePlugin's bridge and Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner::class)
class BlePluginTest {

    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val dart: Dart
    private val plugin: BlePlugin

    private val address = "00:11:22:33:AA:BB"
    private val serviceUuid = "0000ffe0-0000-1000-8000-00805f9b34fb"
    private val charUuid = "0000ffe1-0000-1000-8000-00805f9b34fb"
    private val characteristic = BluetoothGattCharacteristic(
        UUID.fromString(charUuid),
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
    )
    private val service = BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY)

    init {
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are the runtime permissions that scanning and
        // connecting need from Android 12 on, so they are granted before any call.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        // Dart is built after the adapter is on, and plugin is taken from its activity, so the
        // tests inspect the instance that Dart calls into.
        dart = Dart()
        plugin = dart.activity.plugin
        // The 0x2902 client characteristic configuration descriptor is needed because enabling
        // notification writes ENABLE_NOTIFICATION_VALUE to it.
        characteristic.addDescriptor(BluetoothGattDescriptor(
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(characteristic)
    }

    /**
     * A null answer would fail the cast, so assertNull on this helper means a state whose enabled
     * is null.
     */
    private fun ble(method: String, arg: Any? = null) = (dart.ble(method, arg) as BluetoothState).enabled

    /**
     * The service UUID goes into deviceAddress, as the plugin reads it.
     */
    private fun bleData(service: String?, characteristic: String?, data: ByteArray? = null, enabled: Boolean? = null) =
        BleData().apply {
            deviceAddress = service
            characteristicUuid = characteristic
            this.data = data
            this.enabled = enabled
        }

    /** Connects as Dart does, with the address in deviceName, and lets the device answer. */
    private fun connect(): BluetoothGatt {
        assertEquals(true, ble("connDevice", DeviceInfo().apply { deviceName = address }))
        // Idling the main looper runs whatever is queued there, so plugin.gatt is set before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val gatt = plugin.gatt!!
        // The service is added before notifyConnection so that the discovery reported after
        // connecting finds it.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).notifyConnection(address)
        return gatt
    }

    private fun mtuEvents() = dart.events("onMtuChanged").map { (it as MtuState).connected to it.mtu }

    private fun scanResult(name: String?, rssi: Int): ScanResult {
        // The address's last byte is rssi + 100: -40 gives 60, hex 3C, so each result in a test
        // gets its own address.
        val device = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:%02X".format(rssi + 100))
        shadowOf(device).setName(name)
        return ScanResult(device, null, rssi, 0)
    }

    @Test
    fun adapterStateIsAnsweredAndItsChangesReachDart() {
        assertEquals(true, ble("isBluetoothOpen"))
        shadowOf(adapter).setEnabled(false)
        assertEquals(false, ble("isBluetoothOpen"))
        // Three broadcasts yield exactly two events, true then false, so one of the three states
        // sends nothing.
        for (state in listOf(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF)) {
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        }
        assertEquals(listOf(true, false), dart.events("onBluetoothAdapterState").map { (it as BluetoothState).enabled })
    }

    @Test
    fun scanSendsBeginAndTheDevicesThatMatchTheFilter() {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // LAMP-01 matches "lamp" despite the case difference, and Speaker and the nameless device
        // are dropped.
        scanner.addScanResult(scanResult("LAMP-01", -40))
        scanner.addScanResult(scanResult("Speaker", -50))
        scanner.addScanResult(scanResult(null, -60))
        dart.ble("startDeviceScan", ScanRequest().apply { filterName = "lamp" })
        assertEquals(1, dart.events("onScanBegin").size)
        val found = dart.events("onScanDeviceFound").map { it as DeviceInfo }
        // deviceAddress carries the device name and deviceName the address.
        assertEquals(listOf("LAMP-01"), found.map { it.deviceAddress })
        assertEquals("00:11:22:33:AA:3C", found[0].deviceName)
        assertEquals(-40L, found[0].rssi)
        dart.ble("stopDeviceScan", null)
        // Stopping must unregister the plugin's scan callback from the shadow scanner.
        assertTrue(scanner.scanCallbacks.isEmpty())
        dart.ble("registerCallbacks", null)
        dart.ble("requestScanUpdates", null)
        // The stop and the two calls after it add one onScanBegin and one onScanOver between them.
        assertEquals(2, dart.events("onScanBegin").size)
        assertEquals(1, dart.events("onScanOver").size)
    }

    @Test
    fun scanWithoutFilterPassesAllAndWithAdapterOffStartsNothing() {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Without filterName even a nameless device is reported.
        scanner.addScanResult(scanResult(null, -60))
        dart.ble("startDeviceScan", ScanRequest())
        assertEquals(1, dart.events("onScanDeviceFound").size)
        dart.ble("stopDeviceScan", null)
        shadowOf(adapter).setEnabled(false)
        // With the adapter off nothing starts, so the onScanBegin count stays at 1.
        dart.ble("startDeviceScan", ScanRequest())
        assertEquals(1, dart.events("onScanBegin").size)
    }

    @Test
    fun connectReportsConnectionServicesAndMtuThenDisconnects() {
        val gatt = connect()
        assertEquals(listOf(true), dart.events("onDeviceConnected").map { (it as BluetoothState).enabled })
        assertEquals(listOf(true), dart.events("onServicesDiscovered").map { (it as BluetoothState).enabled })
        // Connecting asks for an MTU of 512 unprompted, and it succeeds here.
        assertEquals(listOf(true to 512L), mtuEvents())
        assertEquals(true, ble("requestMtu", MtuState().apply { mtu = 247L }))
        assertEquals(true to 247L, mtuEvents().last())
        assertEquals(true, ble("disConnDevice"))
        assertEquals(listOf(true, false), dart.events("onDeviceConnected").map { (it as BluetoothState).enabled })
        // Disconnecting adds a false connection event and clears plugin.gatt.
        assertNull(plugin.gatt)
        val second = connect()
        assertEquals(true, ble("closeConnDevice"))
        // closeConnDevice closes the GATT client rather than only disconnecting.
        assertTrue(shadowOf(second).isClosed)
    }

    @Test
    fun failedMtuRetriesTheNextSmallerSizeDownTo128() {
        val gatt = connect()
        plugin.onMtuChanged(gatt, 512, BluetoothGatt.GATT_FAILURE)
        // After the failure at 512 the events gain (true, 256), for the next size being asked for,
        // and then (false, 512), for the size that failed.
        assertEquals(listOf(true to 512L, true to 256L, false to 512L), mtuEvents())
        ble("requestMtu", MtuState().apply { mtu = 128L })
        plugin.onMtuChanged(gatt, 128, BluetoothGatt.GATT_FAILURE)
        assertEquals(false to 128L, mtuEvents().last())
        // The 128 request adds one event and its failure one more, (false, 128), with no retry
        // below 128.
        assertEquals(5, mtuEvents().size)
    }

    @Test
    fun notificationIsEnabledAndChangedValuesReachDart() {
        val gatt = connect()
        // This lets the shadow GATT accept notification for the characteristic.
        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        assertEquals(true, ble("setCharacteristicNotification", bleData(serviceUuid, charUuid, enabled = true)))
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
        characteristic.value = byteArrayOf(1, 2)
        // The plugin's callback is called directly with the new value, as a notification from the
        // device would arrive.
        plugin.onCharacteristicChanged(gatt, characteristic, byteArrayOf(1, 2))
        val received = dart.events("onBleDataReceiver").single() as BleData
        assertEquals(serviceUuid, received.deviceAddress)
        assertEquals(charUuid, received.characteristicUuid)
        assertArrayEquals(byteArrayOf(1, 2), received.data)
    }

    @Test
    fun readValueReachesDart() {
        connect()
        characteristic.value = byteArrayOf(7)
        assertEquals(true, ble("readCharacteristic", bleData(serviceUuid, charUuid)))
        // A null characteristic UUID answers false and reads nothing, so single() sees only the
        // first read.
        assertEquals(false, ble("readCharacteristic", bleData(serviceUuid, null)))
        val read = dart.events("onBleDataRead").single() as BleData
        assertEquals(serviceUuid, read.deviceAddress)
        assertEquals(charUuid, read.characteristicUuid)
        assertArrayEquals(byteArrayOf(7), read.data)
    }

    @Test
    fun writesGoOutDirectOrOneAtATimeSkippingMissingCharacteristics() {
        val gatt = connect()
        // A write without enabled goes out at once.
        assertEquals(true, ble("writeBleDataToDevice", bleData(serviceUuid, charUuid, byteArrayOf(1))))
        assertArrayEquals(byteArrayOf(1), shadowOf(gatt).latestWrittenBytes)
        // The device acknowledges later, as a real one does: the test answers for it.
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {})
        val missing = "0000ffee-0000-1000-8000-00805f9b34fb"
        for ((char, byte) in listOf(charUuid to 2, missing to 3, charUuid to 4)) {
            // With enabled true the writes wait their turn: 2 goes out, 3 names a missing
            // characteristic, and 4 waits for the acknowledgement of 2.
            assertEquals(true, ble("writeBleDataToDevice", bleData(serviceUuid, char, byteArrayOf(byte.toByte()), true)))
        }
        assertArrayEquals(byteArrayOf(2), shadowOf(gatt).latestWrittenBytes)
        plugin.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        // Acknowledging 2 and idling the looper releases the next write. 3 is skipped, so the next
        // bytes written are 4.
        assertArrayEquals(byteArrayOf(4), shadowOf(gatt).latestWrittenBytes)
        // A write without data answers a state whose enabled is null.
        assertNull(ble("writeBleDataToDevice", bleData(serviceUuid, charUuid)))
        // The link drops while 4 awaits its acknowledgement: writes after the reconnect still go out.
        plugin.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        val next = connect()
        assertEquals(true, ble("writeBleDataToDevice", bleData(serviceUuid, charUuid, byteArrayOf(5), true)))
        // 5 goes out at once rather than waiting behind the unacknowledged 4.
        assertArrayEquals(byteArrayOf(5), shadowOf(next).latestWrittenBytes)
    }
}
