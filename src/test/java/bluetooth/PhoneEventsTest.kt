/*
 * Robolectric tests that change the system's time zone, secure settings and battery exemption on
 * the shadowed application, then check what reaches Dart: pushed events on the event channels and
 * answers to LocalHostEventApi calls. JUnit builds a new test instance for each test, so each test
 * gets a fresh Dart, which starts MainActivity and listens on the event channels before anything
 * is sent.
 */
package bluetooth

import android.content.ComponentName
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import ble.bridge.Pigeon.BoolMessage
import ble.bridge.Pigeon.TimeZoneMessage
import com.selririx.lighting_app.Dart
import com.selririx.lighting_app.NotificationListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

/**
 * Time and phone settings between BlePlugin's Pigeon bridge and the system.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneEventsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val dart = Dart()

    /**
     * Calls a LocalHostEventApi method with no argument and unwraps its BoolMessage; an answer of
     * another type fails with a ClassCastException, and an error reply fails inside Dart.call.
     */
    private fun enabled(method: String) = (dart.local(method) as BoolMessage).enabled

    @Test
    fun timeAndTimeZoneReachDart() {
        // The default zone is shared by the whole JVM, so it is restored in finally; otherwise
        // later tests would run in Tokyo time.
        val saved = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
            app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
            app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
            // onTimeChanged carries no argument, so Dart records it as a null, and a one-element
            // list shows the broadcast produced exactly one event.
            assertEquals(listOf(null), dart.events("onTimeChanged"))
            // The pushed event and the pulled answer on the next line are both expected to name
            // the zone set above.
            assertEquals("Asia/Tokyo", (dart.events("onTimeZoneChanged").single() as TimeZoneMessage).timeZone)
            assertEquals("Asia/Tokyo", (dart.local("getNativeTimeZone") as TimeZoneMessage).timeZone)
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun notificationAccessIsReadAndItsSettingsOpened() {
        val listener = ComponentName(app, NotificationListener::class.java).flattenToString()
        // The secure setting holds flattened component names; with this app's listener there the
        // check answers true, and with the setting emptied it answers false.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener)
        assertEquals(true, enabled("isNotificationAccessibilityEnabled"))
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
        assertEquals(false, enabled("isNotificationAccessibilityEnabled"))
        // Asking to enable answers true and is expected to open the listener settings screen;
        // nextStartedActivity hands that intent back once and removes it.
        assertEquals(true, enabled("enableNotificationAccessibility"))
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun batteryOptimizationIsReadAndItsRequestOpened() {
        // The shadow PowerManager lets the test flip the per-package exemption that the query
        // reads.
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, enabled("isIgnoringBatteryOptimizations"))
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        assertEquals(false, enabled("isIgnoringBatteryOptimizations"))
        assertEquals(true, enabled("requestIgnoreBatteryOptimizations"))
        val request = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        // The request carries this package as a package: URI, so the app's package name must be
        // com.selririx.lighting_app.
        assertEquals("package:com.selririx.lighting_app", request.dataString)
    }
}
