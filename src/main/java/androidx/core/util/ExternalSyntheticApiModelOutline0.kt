/*
 * Groups static helpers that either cast an untyped object to a platform callback type or create a
 * new platform builder, so callers reach those API types only through these methods.
 */
package androidx.core.util

import android.content.ClipData
import android.graphics.ImageDecoder
import android.os.OutcomeReceiver
import android.text.PrecomputedText
import android.text.TextPaint
import android.view.ContentInfo
import android.view.WindowInsets

object `HalfKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(it: Any): ImageDecoder.OnHeaderDecodedListener {
        // An object of any other type fails here with ClassCastException instead of yielding null.
        return it as ImageDecoder.OnHeaderDecodedListener
    }

    // Same JVM name as the cast above; only the return type differs.
    @JvmStatic
    @JvmName("m")
    fun asOutcomeReceiver(it: Any): OutcomeReceiver<*, *> {
        // The star projections mean only the receiver type is checked, not its result or error
        // types.
        return it as OutcomeReceiver<*, *>
    }

    @JvmStatic
    fun m(paint: TextPaint): PrecomputedText.Params.Builder {
        return PrecomputedText.Params.Builder(paint)
    }

    @JvmStatic
    fun m(clip: ClipData, source: Int): ContentInfo.Builder {
        return ContentInfo.Builder(clip, source)
    }

    @JvmStatic
    fun m(): WindowInsets.Builder {
        return WindowInsets.Builder()
    }
}
