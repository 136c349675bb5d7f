// Stand-in for SystemUI's unfold library (not served by any registry): provides no activity type.
package com.android.systemui.unfold.util

class EmptyCurrentActivityTypeProvider
