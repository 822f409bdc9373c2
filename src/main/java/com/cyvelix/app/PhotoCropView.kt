package com.cyvelix.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

/**
 * Shows [bitmap] under a frame of the output's aspect; the user drags and pinches the photo to
 * place it, and [export] gives the framed part at [outputWidth] x [outputHeight].
 */
class PhotoCropView(
    context: Context,
    private val bitmap: Bitmap,
    private val outputWidth: Int,
    private val outputHeight: Int,
) : View(context) {
    private val frame = RectF()
    /** The photo's scale and its top-left corner in view coordinates. */
    private var scale = 1f
    private var left = 0f
    private var top = 0f
    private var lastX = Float.NaN
    private var lastY = Float.NaN
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val shade = Paint().apply { color = 0xB0000000.toInt() }
    private val border = Paint().apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 3f }
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoom(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = place(w.toFloat(), h.toFloat())

    /** The largest frame of the output's aspect inside the view, with the photo covering it. */
    private fun place(width: Float, height: Float) {
        val fit = minOf(width * 0.9f / outputWidth, height * 0.9f / outputHeight)
        frame.set(0f, 0f, outputWidth * fit, outputHeight * fit)
        frame.offset((width - frame.width()) / 2, (height - frame.height()) / 2)
        scale = minScale()
        left = frame.centerX() - bitmap.width * scale / 2
        top = frame.centerY() - bitmap.height * scale / 2
    }

    private fun minScale() = maxOf(frame.width() / bitmap.width, frame.height() / bitmap.height)

    private fun zoom(factor: Float, focusX: Float, focusY: Float) {
        val next = (scale * factor).coerceIn(minScale(), minScale() * 8)
        left = focusX - (focusX - left) * next / scale
        top = focusY - (focusY - top) * next / scale
        scale = next
        clamp()
    }

    /** Keeps the photo covering the whole frame. */
    private fun clamp() {
        left = left.coerceIn(frame.right - bitmap.width * scale, frame.left)
        top = top.coerceIn(frame.bottom - bitmap.height * scale, frame.top)
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        var x = 0f
        var y = 0f
        for (i in 0 until event.pointerCount) { x += event.getX(i); y += event.getY(i) }
        x /= event.pointerCount
        y /= event.pointerCount
        when (event.actionMasked) {
            // A finger coming or going moves the centre of the fingers, so dragging starts again.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> lastX = Float.NaN
            MotionEvent.ACTION_MOVE -> {
                if (!lastX.isNaN()) { left += x - lastX; top += y - lastY; clamp() }
                lastX = x
                lastY = y
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawBitmap(bitmap, matrix(scale, left, top), paint)
        val outside = Path().apply {
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addRect(frame, Path.Direction.CCW)
        }
        canvas.drawPath(outside, shade)
        canvas.drawRect(frame, border)
    }

    private fun matrix(scale: Float, dx: Float, dy: Float) = Matrix().apply { setScale(scale, scale); postTranslate(dx, dy) }

    fun export(): Bitmap {
        if (frame.isEmpty) place(outputWidth.toFloat(), outputHeight.toFloat())
        val k = outputWidth / frame.width()
        val output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
        Canvas(output).drawBitmap(bitmap, matrix(scale * k, (left - frame.left) * k, (top - frame.top) * k), paint)
        return output
    }
}
