/*
 * Launches the app with native graphics so real pixels can be read. It checks that a launcher
 * start loads the bundled index page, and that the screen centre keeps the splash colour until the
 * page's load time has run on the main looper.
 */
package com.quasazo.riderapp

import android.graphics.Color
import com.quasazo.riderapp.stubs.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest {
    private val splash = Color.rgb(0xF9, 0x73, 0x16)

    private fun center(app: RiderApp) = Screen.shot(app.activity).let { it.getPixel(it.width / 2, it.height / 2) }

    @Test
    fun launchShowsTheSplashUntilTheBundledPageReportsItsFirstFrame() {
        val app = RiderApp()
        assertEquals("https://appassets.androidplatform.net/assets/index.html", app.webView.url)
        assertEquals(splash, center(app))
        app.idle()
        assertNotEquals(splash, center(app))
    }
}
