/*
 * Checks two geometry rules: PageSwipeHelper's adjusted page offset, and FoldableUtils' choice of
 * the external display by aspect ratio.
 */
package com.google.pixel.wallpapers23.liveBirds.core

import android.util.Size
import com.google.pixel.wallpapers23.liveBirds.core.animation.PageSwipeHelper
import com.google.pixel.wallpapers23.liveBirds.core.utils.FoldableUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeometryRulesTest {
    @Test
    fun pageSwipeCapsTheStepAtAQuarterAndScalesTheOffset() {
        val helper = PageSwipeHelper()
        // The expected values fit offset × min(1, 0.25 / step): 1 × 0.25 / 0.5 = 0.5, while steps
        // of 0.25 and 0.125 leave the offset as it is.
        assertEquals(0.5f, helper.getAdjustedPageOffset(1f, 0.5f))
        assertEquals(0.5f, helper.getAdjustedPageOffset(0.5f, 0.25f))
        assertEquals(0.75f, helper.getAdjustedPageOffset(0.75f, 0.125f))
    }

    @Test
    fun externalDisplayIsTheCloserAspectRatioInEitherOrientation() {
        // 1080×2092 (ratio about 1.94) and 2208×1840 (ratio 1.2) are each tested both ways round,
        // so the rule cannot depend on which side is longer.
        assertTrue(FoldableUtils.isExternalDisplay(Size(1080, 2092)))
        assertTrue(FoldableUtils.isExternalDisplay(Size(2092, 1080)))
        assertFalse(FoldableUtils.isExternalDisplay(Size(2208, 1840)))
        assertFalse(FoldableUtils.isExternalDisplay(Size(1840, 2208)))
    }
}
