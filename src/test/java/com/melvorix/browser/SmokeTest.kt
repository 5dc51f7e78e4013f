package com.melvorix.browser

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun launch() {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("chrome " + shadowOf(act.host.chrome).lastLoadedUrl)
    }
}
