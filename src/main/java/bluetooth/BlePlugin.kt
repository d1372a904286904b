/*
 * Connects a Flutter app to Android Bluetooth LE and to system broadcasts. Host API calls from
 * Dart start scans, connect, read, subscribe and write through the inherited GATT client. GATT
 * callbacks, scan results and receiver broadcasts are turned into message objects and pushed back
 * to Dart on a Main-dispatcher coroutine, and any reply error is ignored. Acknowledged writes
 * share one queue and the writeInProgress flag, so only one is outstanding at a time, while
 * no-response writes go straight to the link. The constructor registers the plugin and the
 * receiver, onAttachedToEngine must run before any event can reach Dart, and unregisterReceivers
 * releases the receiver.
 */
package bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import app.ble.BleGattClient
import app.ble.BleScanListener
import model.NotificationInfo
import app.settings.DeviceSettings
import util.LogUtil
import app.util.BleScanner
import app.util.Timestamps
import app.util.toHex
import ble.bridge.BleMessages
import ble.bridge.BleMessages.BleData
import ble.bridge.BleMessages.BluetoothState
import ble.bridge.BleMessages.DeviceInfo
import ble.bridge.BleMessages.MtuState
import ble.bridge.BleMessages.ScanRequest
import ble.bridge.Pigeon
import ble.bridge.Pigeon.BoolMessage
import ble.bridge.Pigeon.NotificationEvent
import ble.bridge.Pigeon.TimeZoneMessage
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Date
import java.util.TimeZone
import java.util.UUID

class BlePlugin(context: Context, flutterEngine: FlutterEngine) :
    BleGattClient(context), FlutterPlugin, BleMessages.HostEventApi, Pigeon.HostEventApi, BleScanListener {

    // gatt inherited from BleGattClient
    private var flutterApi: BleMessages.PlatformEventApi? = null
    /**
     * Second outgoing channel, used for notification, time and time-zone events; flutterApi
     * carries the Bluetooth events. Both stay null until onAttachedToEngine and are cleared on
     * detach, so events sent meanwhile are dropped.
     */
    private var notifyApi: Pigeon.PlatformEventApi? = null
    /**
     * Case-insensitive name prefix set by startDeviceScan; null lets every scan result through.
     */
    private var targetDeviceName: String? = null

    private var autoConnect = true
    /**
     * The MTU most recently asked for, written by requestMtu before the request goes out, so
     * onMtuChanged can tell which size failed.
     */
    private var mtu = 0
    /**
     * Fallback ladder for onMtuChanged: 1024, then 512, 256 and 128, after which no further
     * request is made.
     */
    private val mtuSmall = 128
    private val mtuMedium = 256
    private val mtuLarge = 512
    private val mtuXLarge = 1024

    private lateinit var stateReceiver: BroadcastReceiver
    private var bleScanner: BleScanner? = null

    // Serialized write queue: only one acknowledged GATT write is in flight at a time
    private val writeQueue = ArrayDeque<PendingWrite>()
    /**
     * True while an acknowledged write has been submitted and its onCharacteristicWrite has not
     * yet arrived; drainWriteQueue does nothing while it is set.
     */
    private var writeInProgress = false
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Delay in milliseconds before drainWriteQueue retries a write the stack refused.
     */
    private val retryDelay = 6L

    /**
     * Adding the plugin to the engine leads to onAttachedToEngine, which creates the outgoing
     * channels; the receiver is registered right after, so broadcasts may arrive from here on.
     */
    init {
        flutterEngine.plugins.add(this)
        registerReceivers()
    }

    private data class PendingWrite(
        val serviceUuid: String,
        val characteristicUuid: String,
        val data: ByteArray,
        val writeType: Int
    )

    /**
     * Maps a notification's package name to the type sent to Dart: a fixed set of exact names
     * first, then substring checks, else OTHER; null gives OTHER.
     */
    private fun applicationType(packageName: String?): Pigeon.NotificationType {
        if (packageName == null) return Pigeon.NotificationType.OTHER
        return when (packageName) {
            "com.google.android.gm" -> Pigeon.NotificationType.GMAIL
            "com.viber.voip" -> Pigeon.NotificationType.VIBER
            "com.whatsapp" -> Pigeon.NotificationType.WHATSAPP
            "com.android.mms" -> Pigeon.NotificationType.SMS
            "com.tencent.mm" -> Pigeon.NotificationType.WECHAT
            "com.tencent.wework" -> Pigeon.NotificationType.WECHAT
            "com.microsoft.office.outlook" -> Pigeon.NotificationType.OUTLOOK
            "com.skype.rover" -> Pigeon.NotificationType.SKYPE
            "com.tencent.mobileqq" -> Pigeon.NotificationType.QQ
            "jp.naver.line.android" -> Pigeon.NotificationType.LINE
            "com.facebook.appmanager" -> Pigeon.NotificationType.FACEBOOK
            "com.instagram.android" -> Pigeon.NotificationType.INSTAGRAM
            "com.snapchat.android" -> Pigeon.NotificationType.SNAPCHAT
            "com.twitter.android" -> Pigeon.NotificationType.TWITTER
            "com.twitter.android.lite" -> Pigeon.NotificationType.TWITTER
            else -> {
                // The substring checks run on the lowercased name, and "news" is tested before
                // "email", so a name containing both, such as "a.news.email", gives NEWS.
                when {
                    packageName.lowercase().contains("news") -> Pigeon.NotificationType.NEWS
                    packageName.lowercase().contains("email") -> Pigeon.NotificationType.EMAIL
                    else -> Pigeon.NotificationType.OTHER
                }
            }
        }
    }

    /**
     * Builds one receiver for adapter state, time, time-zone and notification broadcasts and
     * forwards each handled action to the matching notify method.
     */
    private fun registerReceivers() {
        LogUtil.log(this::class.java, "listenTimeChange")
        stateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                val action: String? = intent?.action
                val time = Timestamps.format(Date())
                LogUtil.log(this::class.java, "onReceive $action $time ")
                // Inside apply, this is the action string, so the when branches compare the action
                // itself.
                action?.apply {
                    when (this) {
                        BluetoothAdapter.ACTION_STATE_CHANGED -> {
                            // A missing extra reads as STATE_OFF, which matches neither branch
                            // below and sends nothing.
                            val state = intent.getIntExtra(
                                BluetoothAdapter.EXTRA_STATE,
                                BluetoothAdapter.STATE_OFF
                            )
                            // Only STATE_ON and STATE_TURNING_OFF are reported, so Dart hears
                            // false as soon as shutdown starts; STATE_TURNING_ON and STATE_OFF
                            // send nothing.
                            if (state == BluetoothAdapter.STATE_ON) {
                                notifyBluetoothState(true)
                            } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                                notifyBluetoothState(false)
                            }
                        }

                        Intent.ACTION_TIMEZONE_CHANGED -> notifyTimezoneChanged()
                        Intent.ACTION_TIME_CHANGED -> notifyTimeSet()
                        "NotificationCreate" -> notifyNotification(true)
                        "NotificationDestroy" -> notifyNotification(false)
                        "NotificationPosted" -> {
                            // The extra may be absent; notifyNotificationEvent then sends nothing
                            // for this broadcast.
                            val notification =
                                intent.getParcelableExtra<NotificationInfo>("Notification")
                            notifyNotificationEvent(true, notification)
                        }

                        "NotificationRemoved" -> {
                            val notification =
                                intent.getParcelableExtra<NotificationInfo>("Notification")
                            notifyNotificationEvent(false, notification)
                        }
                    }
                }
            }
        }

        // Actions that have no branch in onReceive, such as the discovery, locale and phone-state
        // ones, are logged there and otherwise ignored.
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_FOUND)

            addAction(Intent.ACTION_TIMEZONE_CHANGED)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_LOCALE_CHANGED)
            addAction(Intent.ACTION_CALL)
            addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)

            addAction("NotificationCreate")
            addAction("NotificationDestroy")
            addAction("NotificationPosted")
            addAction("NotificationRemoved")
        }

        // Registered as not exported: system broadcasts are still delivered,
        // while the notification actions are accepted only from this app
        ContextCompat.registerReceiver(
            context,
            stateReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    private fun unregisterStateReceiver() {
        // Android throws IllegalArgumentException when the receiver is not registered, so calling
        // this twice fails on the second call.
        context.unregisterReceiver(stateReceiver)
    }

    /**
     * Registers this object as the handler for both incoming host APIs and creates the two
     * outgoing channels on the same binary messenger.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        BleMessages.HostEventApi.setUp(flutterPluginBinding.binaryMessenger, this)
        Pigeon.HostEventApi.setUp(flutterPluginBinding.binaryMessenger, this)
        flutterApi = BleMessages.PlatformEventApi(flutterPluginBinding.binaryMessenger)
        notifyApi = Pigeon.PlatformEventApi(flutterPluginBinding.binaryMessenger)
    }

    override fun onPhyRead(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
        super.onPhyRead(gatt, txPhy, rxPhy, status)
        LogUtil.log(
            this::class.java,
            "onPhyRead txPhy $txPhy rxPhy $rxPhy status $status"
        )
    }

    /**
     * Logs the PHY result and, when a request for the 2M PHY failed, falls back to asking for the
     * 1M PHY in both directions.
     */
    override fun onPhyUpdate(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status)
        LogUtil.log(
            this::class.java,

            "onPhyUpdate txPhy $txPhy rxPhy $rxPhy status $status"
        )

        if (txPhy == BluetoothDevice.PHY_LE_2M_MASK && status == BluetoothGatt.GATT_FAILURE) {
            // setPreferredPhy needs API 26, so older devices keep whatever PHY they negotiated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                gatt?.setPreferredPhy(
                    BluetoothDevice.PHY_LE_1M_MASK,
                    BluetoothDevice.PHY_LE_1M_MASK,
                    BluetoothDevice.PHY_OPTION_NO_PREFERRED
                )
            }
        }
    }

    /**
     * On connect, asks for high connection priority and the 2M PHY; onPhyUpdate handles the case
     * where the 2M PHY is refused.
     */
    override fun onConnectionChanged(gatt: BluetoothGatt?, connected: Boolean) {
        if (connected) {
            // Request high connection priority and the 2M PHY once connected.
            gatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                gatt?.setPreferredPhy(
                    BluetoothDevice.PHY_LE_2M_MASK,
                    BluetoothDevice.PHY_LE_2M_MASK,
                    BluetoothDevice.PHY_OPTION_NO_PREFERRED
                )
            }
        }
        // Dart is told first, then the write-queue flag is reset; both steps run for connect and
        // for disconnect.
        notifyConnectionChanged(connected)
        handleConnectionState(connected, gatt)
    }

    /**
     * Sends the read value to Dart whatever the success flag says; a failed read is forwarded with
     * whatever value the characteristic holds.
     */
    override fun onCharacteristicReadResult(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        success: Boolean,
    ) {
        val readData = BleData()
        // The service UUID goes into the deviceAddress field, the same field the host calls read
        // back as the service UUID. A null characteristic gives the string "null" here, and null
        // data.
        readData.deviceAddress = characteristic?.service?.uuid.toString()
        readData.characteristicUuid = characteristic?.uuid.toString()
        readData.data = characteristic?.value

        flutterApi?.sendBleDataRead(
            readData,
            object : BleMessages.Reply {
                override fun success() {}
                override fun error(error: Throwable) {}
            }
        )
    }

    /**
     * Shared by both onCharacteristicChanged overloads: copies the service UUID, characteristic
     * UUID and current characteristic value into a BleData and pushes it to Dart.
     */
    private fun dispatchCharacteristic(
        characteristic: BluetoothGattCharacteristic?
    ) {
        val dataUpdate = BleData()
        dataUpdate.deviceAddress = characteristic?.service?.uuid.toString()
        dataUpdate.characteristicUuid = characteristic?.uuid.toString()
        dataUpdate.data = characteristic?.value


        // The message is built before the launch, so the bytes captured are those present when the
        // callback ran.
        CoroutineScope(Dispatchers.Main).launch {
            flutterApi?.sendBleDataReceiver(
                dataUpdate,
                object : BleMessages.Reply {
                    override fun success() {}
                    override fun error(error: Throwable) {}
                }
            )
        }
    }

    // Android BluetoothGattCallback (pre-API33). Delegate to shared dispatch.
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
    ) {
        LogUtil.log(

            this::class.java,

            "onCharacteristicChanged ${characteristic?.uuid} ${characteristic?.value.toHex()}"
        )
        dispatchCharacteristic(characteristic)
    }

    // Android BluetoothGattCallback (API33+).
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        LogUtil.log(

            this::class.java,


            "onCharacteristicChangedNew ${characteristic.uuid} ${value.toHex()}"
        )
        dispatchCharacteristic(characteristic)
    }

    /**
     * With a prefix set, a device is kept only when its name starts with it, ignoring case; for
     * example, prefix "band" keeps "BAND-01". Without a prefix every result is forwarded.
     */
    override fun onScanResult(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray?) {
        val prefix = targetDeviceName
        if (prefix != null) {
            // When a filter is active, a device that reports no name is dropped.
            val name = device.name ?: return
            if (!name.startsWith(prefix, true)) {
                return
            }
            LogUtil.log(this::class.java, "deviceStartOf $targetDeviceName")
        }
        notifyDeviceFound(rssi, device)
    }


    /**
     * Logs the discovery result and hands off to dumpServices, which also starts the MTU request
     * and informs Dart.
     */
    override fun onServicesReady(gatt: BluetoothGatt?, success: Boolean) {
        LogUtil.log(
            this::class.java,

            "onServicesDiscovered $success"
        )
        dumpServices(gatt, success)

    }


    /**
     * Reuses BluetoothState, putting the link state in its enabled field.
     */
    private fun notifyConnectionChanged(connected: Boolean) {
        val bs = BluetoothState()
        bs.enabled = connected

        CoroutineScope(Dispatchers.Main).launch {
            flutterApi?.sendDeviceConnected(
                bs,
                object : BleMessages.Reply {
                    override fun success() {}
                    override fun error(error: Throwable) {}
                }
            )
        }
    }

    /**
     * Pending entries stay queued and are tried again on the next enqueueWrite or
     * onCharacteristicWrite.
     */
    private fun handleConnectionState(
        connected: Boolean,
        gatt: BluetoothGatt?,
    ) {
        // An acknowledged write in flight on the link that changed gets no callback any more, so
        // it no longer holds back the writes queued after it.
        writeInProgress = false
    }


    /**
     * Writes one value to the characteristic named in bleData. No-response writes are submitted at
     * once and the result is the stack's acceptance; acknowledged writes are queued and the result
     * is true once queued. Any missing GATT, UUID or data gives false.
     */
    private fun writeCharacteristicDirect(bleData: BleData?): Boolean {

        val bluetoothGatt = gatt
        val serviceUuid = bleData?.deviceAddress
        val characteristicUuid = bleData?.characteristicUuid
        val value = bleData?.data
        if (bluetoothGatt == null || bleData == null || serviceUuid == null || characteristicUuid == null || value == null) {
            return false
        }

        // enabled true selects an acknowledged write; false or null selects a write without
        // response.
        val writeType = if (bleData.enabled == true) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }

        // No-response writes skip the queue and the writeInProgress check, so they go out even
        // while an acknowledged write is pending.
        if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
            val service = bluetoothGatt.getService(UUID.fromString(serviceUuid))
            val characteristic = service?.getCharacteristic(UUID.fromString(characteristicUuid))

            if (service == null || characteristic == null) {
                return false
            }

            // The value and write type are also set on the characteristic object because the
            // pre-API-33 write call reads them from there.
            characteristic.writeType = writeType
            characteristic.value = value

            // On API 33 and later the write returns a status code, and only GATT_SUCCESS counts as
            // submitted; older versions return a Boolean.
            val submitted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bluetoothGatt.writeCharacteristic(
                    characteristic,
                    value,
                    writeType
                ) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                bluetoothGatt.writeCharacteristic(characteristic)
            }
            LogUtil.log(
                this::class.java,
                "direct noResp submit ${
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        "sdk33+"
                    else
                        "legacy"
                } ok=$submitted len=${value.size} s=${bleData.deviceAddress} c=${bleData.characteristicUuid}"
            )
            return submitted
        }

        // true here means queued, not delivered; the outcome is only seen in
        // onCharacteristicWrite.
        enqueueWrite(serviceUuid, characteristicUuid, value, writeType)
        return true
    }

    /**
     * Appends to the tail and tries to submit at once, so writes leave in the order they were
     * requested.
     */
    private fun enqueueWrite(
        serviceUuid: String,
        characteristicUuid: String,
        data: ByteArray,
        writeType: Int
    ) {
        writeQueue.add(
            PendingWrite(serviceUuid, characteristicUuid, data, writeType)
        )
        drainWriteQueue()
    }

    /**
     * Submits queued writes from the head until the queue empties, a submit is refused, or an
     * acknowledged write goes out. After an acknowledged write it stops and waits for
     * onCharacteristicWrite; writes without response are removed and the loop goes on.
     */
    private fun drainWriteQueue() {
        // Without a GATT connection the queue is left as it is.
        val bluetoothGatt = gatt ?: return
        if (writeInProgress) {
            return
        }

        while (true) {
            // The head is only peeked here and removed once it has been submitted or found
            // impossible to resolve.
            val write = writeQueue.firstOrNull() ?: return
            val service = bluetoothGatt.getService(UUID.fromString(write.serviceUuid))
            val characteristic = service?.getCharacteristic(
                UUID.fromString(write.characteristicUuid)
            )

            // An entry whose service or characteristic is not found on the device is dropped, so
            // it cannot block the entries behind it.
            if (service == null || characteristic == null) {
                LogUtil.log(
                    this::class.java,
                    "drainWriteQueue skip: ch null s=${write.serviceUuid} c=${write.characteristicUuid}"
                )
                writeQueue.removeFirst()
                continue
            }

            characteristic.writeType = write.writeType
            characteristic.value = write.data

            // Android 13+ uses the overload that returns a status code;
            // older versions use the deprecated boolean write.
            val submitted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bluetoothGatt.writeCharacteristic(
                    characteristic,
                    write.data,
                    write.writeType
                ) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                bluetoothGatt.writeCharacteristic(characteristic)
            }
            LogUtil.log(
                this::class.java,

                "queue write submit ${
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        "sdk33+"
                    else
                        "legacy"
                } ok=$submitted type=${write.writeType} len=${write.data.size} s=${write.serviceUuid} c=${write.characteristicUuid}"
            )

            // A refused submit leaves the write at the head and tries again after retryDelay, for
            // example after 6 ms; this repeats for as long as the stack keeps refusing.
            if (!submitted) {
                mainHandler.postDelayed({
                    drainWriteQueue()
                }, retryDelay)
                return
            }

            // Removed only after a successful submit, so a refused write is never lost or
            // reordered.
            writeQueue.removeFirst()
            // Acknowledged writes wait for onCharacteristicWrite before the next one
            if (write.writeType == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
                writeInProgress = true
                return
            }
        }
    }

    /**
     * Called when an acknowledged write completes, whatever its status; it releases the flag so
     * the next queued write can go.
     */
    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int,
    ) {
        LogUtil.log(

            this::class.java,


            "onCharacteristicWrite ${status == BluetoothGatt.GATT_SUCCESS} ${characteristic?.uuid} value ${characteristic?.value.toHex()}"
        )
        // The flag is cleared whether or not the write succeeded, so a failed write is not retried
        // and the queue keeps moving.
        writeInProgress = false
        // The drain is posted to the main looper instead of being run inline, so it runs on the
        // same thread as the retries posted by drainWriteQueue.
        mainHandler.post {
            drainWriteQueue()
        }
    }

    /**
     * The parameter mtu is the value the stack reports, and this.mtu is the size last requested;
     * the ladder compares the requested size.
     */
    override fun onMtuChanged(
        gatt: BluetoothGatt?,
        mtu: Int,
        status: Int,
    ) {
        println("onMtuChanged mtu $mtu status ${status == BluetoothGatt.GATT_SUCCESS}")
        // On failure, retry with the next smaller MTU
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // Steps down one size per failure. A failed 512 request goes to 256, then 128; a
            // failure at 128, or at any size outside the ladder, ends the retries.
            when {
                this.mtu == mtuXLarge -> requestMtu(gatt, mtuLarge)
                this.mtu == mtuLarge -> requestMtu(gatt, mtuMedium)
                this.mtu == mtuMedium -> requestMtu(gatt, mtuSmall)
            }
        }
        // Dart is told about every result, including each failed step of the ladder.
        notifyMtuChanged(status == BluetoothGatt.GATT_SUCCESS, mtu)
    }

    /**
     * Sends the success flag, in the connected field, together with the reported MTU.
     */
    private fun notifyMtuChanged(connected: Boolean, mtu: Int) {
        val mtuState = MtuState()
        mtuState.connected = connected
        mtuState.mtu = mtu.toLong()

        CoroutineScope(Dispatchers.Main).launch {
            flutterApi?.sendMtuChanged(
                mtuState,
                object : BleMessages.Reply {
                    override fun success() {}
                    override fun error(error: Throwable) {}
                }
            )
        }
    }

    /**
     * On success, logs each service and characteristic with its property bits and then asks for
     * the 512-byte MTU; Dart gets the discovery result in both cases.
     */
    private fun dumpServices(gatt: BluetoothGatt?, success: Boolean) {
        if (success) {
            gatt?.services?.forEach {
                LogUtil.log(it::class.java, "service " + it.uuid)
                it.characteristics.forEach { characteristic ->
                    LogUtil.log(
                        characteristic::class.java,


                        "characteristic " + characteristic.uuid + " type " + characteristic.properties.toString()
                    )
                }
            }
            // Starting at mtuLarge means the 1024 step of the fallback ladder is only used when
            // Dart asks for 1024 through requestMtu.
            requestMtu(gatt, mtuLarge)
        }
        val bs = BluetoothState()
        bs.enabled = success

        CoroutineScope(Dispatchers.Main).launch {
            flutterApi?.sendServicesDiscovered(
                bs,
                object : BleMessages.Reply {
                    override fun success() {}
                    override fun error(error: Throwable) {}
                }
            )
        }
    }

    /**
     * Records the size before asking, so onMtuChanged can walk the ladder from it; with no GATT,
     * neither the field nor the link changes.
     */
    private fun requestMtu(
        bluetoothGatt: BluetoothGatt?,
        mtu: Int,
    ) {
        if (bluetoothGatt != null) {
            this.mtu = mtu
            bluetoothGatt.requestMtu(mtu)
        }
    }

    /**
     * Clears both outgoing channels, so later events are dropped instead of sent.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        BleMessages.HostEventApi.setUp(binding.binaryMessenger, null)
        flutterApi = null
        notifyApi = null
    }

    private fun notifyBluetoothState(enabled: Boolean) {

        val bluetoothState = BluetoothState()
        bluetoothState.enabled = enabled
        CoroutineScope(Dispatchers.Main).launch {
            flutterApi?.sendBluetoothAdapterState(
                bluetoothState,
                object : BleMessages.Reply {
                    override fun success() {}
                    override fun error(error: Throwable) {}
                }
            )
        }
    }


    /**
     * Returns true whenever there is a connection and a message, even if the message has no MTU
     * and no request is made.
     */
    override fun requestMtu(mtuState: MtuState?): BluetoothState {
        val bluetoothState = BluetoothState()
        val enabled = if (gatt != null && mtuState != null) {

            mtuState.mtu?.let {
                requestMtu(gatt, it.toInt())
            }
            true
        } else {
            false
        }
        bluetoothState.enabled = enabled
        return bluetoothState
    }


    /**
     * Reports the adapter state in the enabled field of BluetoothState.
     */
    override fun isBluetoothOpen(): BluetoothState {
        val bluetoothState = BluetoothState()
        bluetoothState.enabled = isBluetoothEnabled()

        return bluetoothState
    }


    /**
     * The service UUID again comes from deviceAddress; the one enabled flag is passed to
     * setNotification for both of its Boolean arguments. All three values must be present or false
     * is returned without a call.
     */
    override fun setCharacteristicNotification(bleData: BleData?): BluetoothState {
        val bluetoothState = BluetoothState()

        val serviceUuid = bleData?.deviceAddress
        val charUuid = bleData?.characteristicUuid
        val enable = bleData?.enabled

        val enabled = if (serviceUuid != null && charUuid != null && enable != null) {
            println("going to setCharacteristicNotification")

            setNotification(serviceUuid, charUuid, enable, enable)
        } else {
            false
        }

        bluetoothState.enabled = enabled
        return bluetoothState
    }

    /**
     * Sends a Boolean change event on the notification channel for the create and destroy
     * broadcasts.
     */
    private fun notifyNotification(state: Boolean) {
        val bs = BoolMessage()
        bs.enabled = state
        CoroutineScope(Dispatchers.Main).launch {
            notifyApi?.sendEnableChanged(
                bs,
                object : Pigeon.Reply {
                    override fun success() {}
                    override fun error(error: Throwable) {}
                }
            )
        }
    }

    private fun notifyNotificationEvent(
        enabled: Boolean,
        payload: NotificationInfo?
    ) {

        // A null payload sends nothing; otherwise title, text and the type mapped from the package
        // name are sent as a posted or removed event.
        payload?.apply {
            val nMsg = NotificationEvent()
            nMsg.title = title
            nMsg.text = text
            nMsg.type = applicationType(packageName)
            CoroutineScope(Dispatchers.Main).launch {
                if (enabled) {
                    notifyApi?.sendNotificationPosted(
                        nMsg,
                        object : Pigeon.Reply {
                            override fun success() {}
                            override fun error(error: Throwable) {}
                        }
                    )
                } else {
                    notifyApi?.sendNotificationRemoved(
                        nMsg,
                        object : Pigeon.Reply {
                            override fun success() {}
                            override fun error(error: Throwable) {}
                        }
                    )
                }
            }
        }
    }

    /**
     * Starts the settings flow and reports true at once; the answer does not reflect whether
     * access is then granted.
     */
    override fun enableNotificationAccessibility(): BoolMessage {
        val message = BoolMessage()

        message.enabled = true
        DeviceSettings.enableNotificationAccessibility(context)
        return message
    }

    /**
     * Queries the current exemption state and returns it as a Boolean message.
     */
    override fun isIgnoringBatteryOptimizations(): BoolMessage {
        val message = BoolMessage()

        message.enabled = DeviceSettings.isIgnoringBatteryOptimizations(context)
        return message
    }

    override fun isNotificationAccessibilityEnabled(): BoolMessage {
        val message = BoolMessage()

        message.enabled = DeviceSettings.isNotificationAccessibilityEnabled(context)
        return message
    }

    /**
     * Like enableNotificationAccessibility, reports true as soon as the request is made, not when
     * the user accepts.
     */
    override fun requestIgnoreBatteryOptimizations(): BoolMessage {
        val message = BoolMessage()

        message.enabled = true
        DeviceSettings.requestIgnoreBatteryOptimizations(context)
        return message
    }


    /**
     * Despite the name, this only sends the scan-over event to Dart.
     */
    override fun requestScanUpdates() {
        CoroutineScope(Dispatchers.Main).launch {
            flutterApi?.sendScanOver(
                object : BleMessages.Reply {
                    override fun success() {}
                    override fun error(error: Throwable) {}
                }
            )
        }
    }


    /**
     * Returns the ID of the JVM default time zone, the same value sent on time-zone change
     * broadcasts.
     */
    override fun getNativeTimeZone(): TimeZoneMessage {
        val msg = TimeZoneMessage()
        msg.timeZone = TimeZone.getDefault().id
        return msg
    }

    /**
     * The device name is written into deviceAddress and the address into deviceName; connDevice
     * reads the address back from deviceName.
     */
    private fun notifyDeviceFound(rssi: Int, device: BluetoothDevice) {

        val deviceInfo = DeviceInfo()
        deviceInfo.deviceAddress = device.name
        deviceInfo.deviceName = device.address
        deviceInfo.rssi = rssi.toLong()

        CoroutineScope(Dispatchers.Main).launch {
            flutterApi?.sendScanDeviceFound(
                deviceInfo,
                object : BleMessages.Reply {
                    override fun success() {}
                    override fun error(error: Throwable) {}
                }
            )
        }

        LogUtil.log(
            this::class.java,

            "pushDeviceFound ${targetDeviceName} deviceName ${device.name} address ${device.address}"
        )
    }


    /**
     * Sends only a signal; Dart has to read the clock itself.
     */
    private fun notifyTimeSet() {
        CoroutineScope(Dispatchers.Main).launch {
            notifyApi?.sendTimeChanged(
                object : Pigeon.Reply {
                    override fun success() {}
                    override fun error(error: Throwable) {}
                }
            )
        }
    }


    /**
     * The zone ID is read when the broadcast is handled, so it is the zone that is now in effect.
     */
    private fun notifyTimezoneChanged() {
        val tz = TimeZoneMessage()
        tz.timeZone = TimeZone.getDefault().id

        CoroutineScope(Dispatchers.Main).launch {
            notifyApi?.sendTimeZoneChanged(
                tz,
                object : Pigeon.Reply {
                    override fun success() {}
                    override fun error(error: Throwable) {}
                }
            )
        }
    }

    /**
     * Reads the characteristic named by the service UUID in deviceAddress and the characteristic
     * UUID; a missing UUID gives false without a read.
     */
    override fun readCharacteristic(bleData: BleData?): BluetoothState {
        val bluetoothState = BluetoothState()

        val serviceUuid = bleData?.deviceAddress
        val charUuid = bleData?.characteristicUuid

        val enabled = if (serviceUuid != null && charUuid != null) {
            readCharacteristic(serviceUuid, charUuid)
        } else {
            false
        }

        bluetoothState.enabled = enabled
        return bluetoothState
    }

    /**
     * Returns false when the adapter is off or, on API 31 and later, when BLUETOOTH_SCAN is not
     * granted. It returns true when a scan was started and also when one was already running.
     */
    private fun startBleScanner(): Boolean {
        if (!isBluetoothEnabled()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }

        // The scanner is created once and reused for every later scan.
        if (bleScanner == null) {
            bleScanner = BleScanner(this)
        }
        // The scan-begin event is sent directly on the calling thread rather than through a Main
        // coroutine, and only when a new scan starts.
        if (bleScanner != null && !bleScanner!!.isRunning()) {
            flutterApi?.sendScanBegin(
                object : BleMessages.Reply {
                    override fun success() {}
                    override fun error(error: Throwable) {}
                }
            )
            LogUtil.log(this::class.java, "startBleScanner")
            // Scans in low-power mode, so results may come less often than in faster modes.
            bleScanner?.start(ScanSettings.SCAN_MODE_LOW_POWER)
        }
        return true
    }

    private fun stopBleScanner() {
        if (bleScanner != null && bleScanner!!.isRunning()) {
            LogUtil.log(this::class.java, "stopBleScanner")
            bleScanner?.stop()
        }
    }

    /**
     * Only sends the scan-begin event to Dart; no scan is started here.
     */
    override fun registerCallbacks() {
        CoroutineScope(Dispatchers.Main).launch {
            flutterApi?.sendScanBegin(
                object : BleMessages.Reply {
                    override fun success() {}
                    override fun error(error: Throwable) {}
                }
            )
        }
    }

    /**
     * A null request or null filterName clears the name filter, so every device found is reported;
     * autoConnect is true only when allowDuplicates is true.
     */
    override fun startDeviceScan(request: ScanRequest?) {
        targetDeviceName = request?.filterName
        autoConnect = request?.allowDuplicates == true

        startBleScanner()
    }

    override fun stopDeviceScan() {
        stopBleScanner()
    }

    /**
     * The returned state's enabled field stays unset when bleData or its data is null; otherwise
     * it holds the writeCharacteristicDirect result.
     */
    override fun writeBleDataToDevice(bleData: BleData?): BluetoothState {
        val data = bleData?.data
        LogUtil.log(
            this::class.java,


            "writeBleDataToDevice ${data.toHex()}"
        )

        val bluetoothState = BluetoothState()
        if (bleData != null && bleData.data != null) {
            bluetoothState.enabled = writeCharacteristicDirect(bleData)
        }

        return bluetoothState
    }

    /**
     * Reports true whatever close does.
     */
    override fun closeConnDevice(): BluetoothState {
        close()

        val bluetoothState = BluetoothState()
        bluetoothState.enabled = true
        return bluetoothState
    }

    /**
     * Must be called by the owner when the plugin is no longer needed, since the constructor
     * registers the receiver but nothing here removes it automatically.
     */
    fun unregisterReceivers() {
        unregisterStateReceiver()
    }

    /**
     * Reports true at once; the real link change arrives later through onConnectionChanged.
     */
    override fun disConnDevice(): BluetoothState {
        disconnect()

        val bluetoothState = BluetoothState()
        bluetoothState.enabled = true
        return bluetoothState
    }

    /**
     * Fails with false when the adapter is off or, on API 31 and later, BLUETOOTH_CONNECT is not
     * granted; otherwise the result of connectToAddress is returned.
     */
    override fun connDevice(deviceInfo: DeviceInfo?): BluetoothState {
        LogUtil.log(
            this::class.java,


            "connDevice ${deviceInfo?.deviceAddress}  ${deviceInfo?.deviceName}"
        )

        val state = BluetoothState()
        if (!isBluetoothEnabled()) {
            state.enabled = false
            return state
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) {
            state.enabled = false
            return state
        }

        // connectToAddress gets deviceName, which notifyDeviceFound filled with the address; a
        // null deviceInfo gives false, and a null deviceName leaves enabled null.
        val connected = if (deviceInfo == null) false else {
            val name = deviceInfo.deviceName
            if (name != null) connectToAddress(name) else null
        }

        state.enabled = connected
        return state
    }
}
