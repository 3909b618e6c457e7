package com.example.playersf2.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Vertical mixer fader. value runs 0..1 from bottom to top. A touch or drag sets it from the touch
 * position and reports it to the listener; setting value in code only redraws.
 */
class FaderView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var onValueChange: ((Float) -> Unit)? = null
    private val trackPaint = Paint().apply { color = Color.DKGRAY }
    private val thumbPaint = Paint().apply { color = Color.rgb(255, 152, 0) }

    // Starts at the engine's default track volume.
    var value = 0.8f
        set(v) {
            field = v
            invalidate()
        }

    fun setOnValueChangeListener(listener: (Float) -> Unit) {
        onValueChange = listener
    }

    private val thumbHeight get() = height / 10f

    override fun onDraw(canvas: Canvas) {
        val centerX = width / 2f
        canvas.drawRect(centerX - width / 8f, 0f, centerX + width / 8f, height.toFloat(), trackPaint)
        val top = (1 - value) * (height - thumbHeight)
        canvas.drawRect(0f, top, width.toFloat(), top + thumbHeight, thumbPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            // The thumb's centre follows the finger.
            value = (1 - (event.y - thumbHeight / 2) / (height - thumbHeight)).coerceIn(0f, 1f)
            onValueChange?.invoke(value)
        }
        return true
    }
}
