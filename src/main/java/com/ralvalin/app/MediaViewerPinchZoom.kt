/*
 * Turns pinch and drag gestures into a zoom factor and pan offset held in caller-owned state.
 */
package com.ralvalin.app

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.mediaViewerPinchZoom(
    zoom: MutableFloatState,
    pan: MutableState<Offset>
) {
    // Each change multiplies the zoom, clamped to 1–6: at 4, a 2× pinch gives 6.
    detectTransformGestures { _, panChange, zoomChange, _ ->
        zoom.floatValue = (zoom.floatValue * zoomChange).coerceIn(1f, 6f)
        // Panning is reset whenever the image is back at its original size
        pan.value = if (zoom.floatValue == 1f) Offset.Zero else pan.value + panChange
    }
}
