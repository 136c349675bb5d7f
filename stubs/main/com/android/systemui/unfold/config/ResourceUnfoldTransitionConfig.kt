// Stand-in for SystemUI's unfold library (not served by any registry): the unfold settings,
// none of which the wallpaper reads.
package com.android.systemui.unfold.config

class ResourceUnfoldTransitionConfig
