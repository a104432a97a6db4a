package com.braletro.marinebarometer

import android.content.Context
import android.hardware.SensorManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PressureSensorManagerTest {
    /** Runs what the test left queued, so no Compose dispatch is lost when the looper resets. */
    @After
    fun settle() = Ui.idle()

    @Test
    fun eventsGiveFilteredCorrectedAndSeaLevelValuesWithQualityFlags() {
        PressureInput.install()
        val sensor = PressureSensorManager(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        sensor.setCalibrationCoefficients(1.002f, -1.5f)
        sensor.setReferenceElevationFt(1000.0)
        sensor.register()

        PressureInput.send(1000f, 1_000_000_000L)
        assertEquals(1000f, sensor.filteredPressureMb)
        assertEquals(1000.5f, sensor.correctedPressureMb, 0.001f)
        val firstSeaLevel = Atmosphere.seaLevelPressureFromStation(1000.5f, 1000.0)
        assertEquals(firstSeaLevel, sensor.barometerSeaLevelPressureMb, 0.001f)
        assertTrue(sensor.pressureQualityAccepted)
        assertFalse(sensor.pressureQualityLimited)

        PressureInput.send(1010f, 2_000_000_000L)
        assertEquals(1001f, sensor.filteredPressureMb, 0.001f)
        assertEquals(1005f, sensor.movingAveragePressureMb, 0.001f)
        // The moving average is corrected and reduced to sea level on its own, not copied from the live value.
        val movingAverageSeaLevel = Atmosphere.seaLevelPressureFromStation(1005f * 1.002f - 1.5f, 1000.0)
        assertEquals(movingAverageSeaLevel, sensor.movingAverageSeaLevelPressureMb, 0.001f)
        // The candidate moved about 1 hPa with no time elapsed, so only the 0.02 hPa floor step is taken.
        assertTrue(sensor.pressureQualityLimited)
        assertEquals(1, sensor.pressureQualityLimitedCount)
        assertEquals(firstSeaLevel + 0.02f, sensor.barometerSeaLevelPressureMb, 0.001f)
        assertEquals(Atmosphere.pressureToAltitudeFt(sensor.correctedPressureMb, 1013.25f), sensor.altitudeFt, 0.01)
        assertTrue(sensor.sensorMetadataSummary.startsWith("name="))
    }
}
