/*
 * Tests WallpaperVisibilityScreenStatusProvider by recording what it emits when the wallpaper
 * becomes visible: progress values through its lambda, and calls to a registered ScreenListener. A
 * fake FoldProvider keeps the callback it is given, so a test can deliver fold updates itself. The
 * shadow system clock is advanced before each visibility event, which places that event inside or
 * outside the window after an unfold.
 */
package com.google.pixel.wallpapers23.liveBirds.core

import com.android.systemui.unfold.updates.FoldProvider
import com.android.systemui.unfold.updates.screen.ScreenStatusProvider
import com.google.pixel.wallpapers23.liveBirds.core.utils.WallpaperVisibilityScreenStatusProvider
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WallpaperVisibilityScreenStatusProviderTest {
    private val events = mutableListOf<String>()
    /**
     * Set when the provider registers with the fake FoldProvider; the tests' !! relies on that
     * happening while the provider is built.
     */
    private var foldCallback: FoldProvider.FoldCallback? = null
    private val provider = WallpaperVisibilityScreenStatusProvider(
        RuntimeEnvironment.getApplication(),
        object : FoldProvider {
            override fun registerCallback(callback: FoldProvider.FoldCallback, executor: Executor) {
                foldCallback = callback
            }

            override fun unregisterCallback(callback: FoldProvider.FoldCallback) {}
        },
    ) { events += "progress $it" }.apply {
        addCallback(object : ScreenStatusProvider.ScreenListener {
            override fun onScreenTurnedOn() {
                events += "turned on"
            }

            override fun markScreenAsTurnedOn() {
                events += "marked on"
            }
        })
    }

    /**
     * Events are cleared after the clock moves but before onWallpaperVisible, so only what that
     * single call emits is returned.
     */
    private fun visibleAfter(millis: Long): List<String> {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis))
        events.clear()
        provider.onWallpaperVisible()
        return events.toList()
    }

    @Test
    fun unfoldedWallpaperWakesUpAtFullProgressOutsideTheUnfoldWindow() {
        // With no fold update yet, visibility sends progress 1.0 first and only then marks the
        // screen as turned on.
        assertEquals(listOf("progress 1.0", "marked on"), visibleAfter(0))
        foldCallback!!.onFoldUpdated(false)
        // 1500 ms after the unfold is already outside the window, while 1499 ms in the next test
        // is inside, so the window ends between the two.
        assertEquals(listOf("progress 1.0", "marked on"), visibleAfter(1500))
    }

    @Test
    fun withinTheUnfoldWindowTheScreenIsTurnedOnWithoutProgress() {
        foldCallback!!.onFoldUpdated(false)
        // Inside the window only onScreenTurnedOn is called and no progress is sent.
        assertEquals(listOf("turned on"), visibleAfter(1499))
    }

    @Test
    fun foldedWallpaperDoesNotWakeUp() {
        foldCallback!!.onFoldUpdated(true)
        // While folded, becoming visible emits nothing at all.
        assertEquals(emptyList<String>(), visibleAfter(0))
    }
}
