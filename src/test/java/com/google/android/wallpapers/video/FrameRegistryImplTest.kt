/*
 * Checks FrameRegistryImpl on four frames spaced 100 apart, with key frames at indices 0 and 2. It
 * covers the counts, exact lookups that give null off the table, and the mapping of any timestamp
 * to a closest index.
 */
package com.google.android.wallpapers.video

import com.google.android.wallpapers.video.frame.Frame.FrameInfo
import com.google.android.wallpapers.video.frameregistry.FrameRegistryImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameRegistryImplTest {
    /**
     * The frames have timestamps 0, 100, 200 and 300, and only indices 0 and 2 are key frames.
     */
    private val registry = FrameRegistryImpl(
        listOf(FrameInfo(0, 0, true), FrameInfo(1, 100, false), FrameInfo(2, 200, true), FrameInfo(3, 300, false)))

    @Test
    fun countsFramesAndKeyFrames() {
        assertEquals(4, registry.size())
        assertEquals(2, registry.keyFrameSize())
    }

    @Test
    fun looksUpExactIndicesAndTimestampsOnly() {
        assertEquals(FrameInfo(2, 200, true), registry.getFrameInfoFromIndex(2))
        assertNull(registry.getFrameInfoFromIndex(-1))
        assertNull(registry.getFrameInfoFromIndex(4))
        assertEquals(1, registry.getFrameInfoFromTimestamp(100)?.index)
        assertNull(registry.getFrameInfoFromTimestamp(150))
    }

    @Test
    fun closestIndexIsExactOrMappedAcrossTheTimestampSpan() {
        assertEquals(1, registry.getClosestFrameIndexFromTimestamp(100))
        // The expected values fit timestamp × 3 / 300, rounded: 160 gives 1.6, so 2; 140 gives
        // 1.4, so 1; and 600 gives 6.
        assertEquals(2, registry.getClosestFrameIndexFromTimestamp(160))
        assertEquals(1, registry.getClosestFrameIndexFromTimestamp(140))
        // Past the last frame the mapping goes on, to an index the registry doesn't hold.
        assertEquals(6, registry.getClosestFrameIndexFromTimestamp(600))
    }
}
