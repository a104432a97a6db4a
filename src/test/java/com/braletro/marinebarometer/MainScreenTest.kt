package com.braletro.marinebarometer

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val prefs = BaroPreferences(app)
    private val log = PressureLog(app)

    private lateinit var activity: ComponentActivity

    @Before
    fun setUp() = resetSharedState()

    /** Runs what the test left queued, so no Compose dispatch is lost when the looper resets. */
    @After
    fun settle() = Ui.idle()

    /** Composes the main screen as MainActivity sets it, over a registered sensor fed one reading. */
    private fun showMainScreen(hPa: Float = 1000f): PressureSensorManager {
        PressureInput.install()
        val sensor = PressureInput.restoredSensor()
        activity = Ui.show { MainScreen(sensor, prefs, log, PressureTrendModel()) }
        sensor.register()
        PressureInput.send(hPa)
        Ui.idle()
        return sensor
    }

    @Test
    fun startShowsTheExpiryNoticeAndClosingItEndsTheActivity() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Ui.start { Robolectric.buildActivity(MainActivity::class.java, launch).setup().get() }
        assertEquals(listOf("Beta expired", "This beta version of Marine Barometer expired after September 30, 2026.", "OK"), Ui.texts())
        Ui.click("OK")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun readingFollowsTheUnitsAndSetMovesTheNeedle() {
        showMainScreen(1000f)
        assertEquals("Barometer 29.53 inHg", Ui.text("Barometer"))
        assertEquals("Reference 29.92 inHg (change -0.39 inHg)", Ui.text("Reference"))

        Ui.click("UNITS")
        assertEquals("Barometer 1000.00 hPa", Ui.text("Barometer"))
        assertEquals(1, prefs.pressureUnit)
        Ui.click("SET")
        assertEquals("Reference 1000.00 hPa (change +0.00 hPa)", Ui.text("Reference"))
        assertEquals(1000f, prefs.barometerReferenceMb)
    }

    @Test
    fun withoutASensorTheScreenSaysSo() {
        Ui.show { MainScreen(PressureInput.restoredSensor(), prefs, log, PressureTrendModel()) }
        assertTrue(Ui.has("No pressure sensor"))
        assertTrue(Ui.has("No pressure sensor available."))
    }

    @Test
    fun weatherLineComparesWithTheTrendHistory() {
        prefs.pressureUnit = 1
        showMainScreen(1000f)
        assertEquals("CHANGE • COLLECTING • 3h --", Ui.text("CHANGE"))

        resetSharedState()
        log.recordTrendSnapshot(snapshot(System.currentTimeMillis() - 3 * 3_600_000L, 1004f))
        showMainScreen(1000f)
        assertEquals("CHANGE • RAPID FALL • 3h -4.00 hPa", Ui.text("CHANGE"))
    }

    @Test
    fun altimeterSettingIsAppliedAndSurvivesARestart() {
        prefs.pressureUnit = 1
        showMainScreen(1000f)
        assertEquals("Altitude 111 m • QNH Unlinked user reference", Ui.text("Altitude"))

        Ui.click("ALT")
        Ui.type("Setting (hPa)", "1000.0")
        Ui.click("Apply")
        Ui.click("Done")
        assertEquals("Altitude 0 m • QNH Unlinked user reference", Ui.text("Altitude"))
        assertEquals(1000f, prefs.altimeterSettingMb)

        showMainScreen(1000f)
        assertEquals("Altitude 0 m • QNH Unlinked user reference", Ui.text("Altitude"))

        Ui.click("ALT")
        Ui.click("QNE")
        Ui.click("Done")
        assertEquals("Altitude 111 m • QNE Unlinked standard pressure", Ui.text("Altitude"))
        assertEquals(AltimeterMode.QNE, prefs.altimeterMode)
    }

    @Test
    fun modeTabsOfferTheStandardPressureTab() {
        var qneSelected = false
        Ui.show { ModeTabs(true, { AltimeterMode.QNH }, {}, {}, onSelectQne = { qneSelected = true }) }
        Ui.click("QNE")
        assertTrue(qneSelected)
    }

    @Test
    fun logAsksForLocationThenStartsTheServiceAndTheGraphSaysOn() {
        showMainScreen()
        Ui.click("LOG")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        Ui.idle()

        assertEquals(PressureLoggingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(log.isRecording)
        assertTrue(Ui.text("Latest").endsWith("Log+Graph ON"))

        Ui.click("LOG")
        assertEquals(PressureLoggingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(Ui.text("Latest").endsWith("Log+Graph OFF"))
    }
}
