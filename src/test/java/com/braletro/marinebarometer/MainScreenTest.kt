package com.braletro.marinebarometer

import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @Test
    fun startShowsTheExpiryNoticeAndClosingItEndsTheActivity() {
        println("now=" + System.currentTimeMillis() + " date=" + java.util.Date())
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val activity = Ui.start { Robolectric.buildActivity(MainActivity::class.java, launch).setup().get() }
        println(Ui.texts())
        assertTrue(Ui.has("expired after ${BetaExpiry.VALID_THROUGH_DISPLAY}"))
        Ui.click("OK")
        assertTrue(activity.isFinishing)
    }
}
