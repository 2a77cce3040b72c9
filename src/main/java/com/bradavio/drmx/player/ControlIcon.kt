/*
 * Renders a named player control glyph as a Drawable, using lines and filled shapes laid out on a
 * 24-unit grid. draw maps that grid onto the largest square centred in the bounds, then picks the
 * shape by kind. drawPath turns flat coordinate pairs into a polyline. One Paint is shared by
 * every shape and by setAlpha and setColorFilter, so its style is reset before each kind draws.
 */
package com.bradavio.drmx.player

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import kotlin.math.min

/**
 * kind selects the glyph, and a value not matched in draw leaves the icon blank; seconds is
 * printed only by the back and forward glyphs.
 */
internal class ControlIcon(private val kind: String, private val tint: Int = 0xFFFFFFFF.toInt(), private val seconds: Int = 10) : Drawable() {
    /**
     * Stroke width is in grid units, so it scales with the shapes.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = tint; strokeWidth = 1.9f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }

    override fun draw(canvas: Canvas) {
        // Using the shorter side keeps the glyph square; for 100x60 bounds, size is 60.
        val size = min(bounds.width(), bounds.height()).toFloat()
        canvas.save()
        // Centres the square: with those bounds it shifts right by 20 and down by 0.
        canvas.translate(bounds.left + (bounds.width() - size) / 2f, bounds.top + (bounds.height() - size) / 2f)
        // Each grid unit becomes size/24 pixels, which is 2.5 for a size of 60, so all coordinates
        // below are in grid units.
        val unit = size / 24f
        canvas.scale(unit, unit)
        // Branches switch the paint to FILL and the paint persists between draws, so STROKE must
        // be restored here or outlines would come out filled.
        paint.style = Paint.Style.STROKE
        when (kind) {
            "play" -> { paint.style = Paint.Style.FILL; drawPath(canvas,7f,4f,20f,12f,7f,20f,7f,4f) }
            "pause" -> { paint.style = Paint.Style.FILL; canvas.drawRoundRect(5f,4f,9f,20f,1f,1f,paint); canvas.drawRoundRect(15f,4f,19f,20f,1f,1f,paint) }
            "previous" -> { drawPath(canvas,5f,5f,5f,19f); drawPath(canvas,19f,5f,8f,12f,19f,19f,19f,5f) }
            "next" -> { drawPath(canvas,19f,5f,19f,19f); drawPath(canvas,5f,5f,16f,12f,5f,19f,5f,5f) }
            "back", "forward" -> {
                // A positive sweep runs clockwise, so back and forward draw mirror-image arcs: -55
                // and -125 reflect about the vertical centre line, leaving a gap at the top for
                // the arrowhead.
                canvas.drawArc(3f,3f,21f,21f,if (kind=="back") -55f else -125f,if (kind=="back") 285f else -285f,false,paint)
                // The arrowhead sits at the top left for back and is reflected to the top right
                // for forward.
                if (kind=="back") drawPath(canvas,4f,2f,4f,8f,10f,8f) else drawPath(canvas,20f,2f,20f,8f,14f,8f)
                paint.style = Paint.Style.FILL; paint.textAlign = Paint.Align.CENTER; paint.typeface = Typeface.DEFAULT_BOLD
                // Values of 100 or more shrink the text from 8 to 6 units to fit inside the arc;
                // the number is centred on x=12.
                paint.textSize = if (seconds >= 100) 6f else 8f; canvas.drawText(seconds.toString(),12f,15.5f,paint)
            }
            "close" -> { drawPath(canvas,6f,6f,18f,18f); drawPath(canvas,18f,6f,6f,18f) }
            "volume","muted" -> { drawPath(canvas,3f,9f,7f,9f,12f,5f,12f,19f,7f,15f,3f,15f,3f,9f); if(kind=="muted"){drawPath(canvas,17f,9f,22f,15f);drawPath(canvas,17f,15f,22f,9f)} else { canvas.drawArc(9f,5f,22f,19f,-55f,110f,false,paint); canvas.drawArc(11f,8f,18f,16f,-55f,110f,false,paint)} }
            "exit" -> { drawPath(canvas,3f,9f,9f,9f,9f,3f); drawPath(canvas,15f,3f,15f,9f,21f,9f); drawPath(canvas,3f,15f,9f,15f,9f,21f); drawPath(canvas,15f,21f,15f,15f,21f,15f) }
            "quality" -> { canvas.drawRoundRect(2f,4f,22f,20f,2f,2f,paint); paint.style = Paint.Style.FILL; paint.typeface = Typeface.DEFAULT_BOLD; paint.textSize = 9f; paint.textAlign = Paint.Align.CENTER; canvas.drawText("HD",12f,15.5f,paint) }
            "cc" -> { canvas.drawRoundRect(2f,4f,22f,20f,2f,2f,paint); paint.style = Paint.Style.FILL; paint.typeface = Typeface.DEFAULT_BOLD; paint.textSize = 10f; paint.textAlign = Paint.Align.CENTER; canvas.drawText("CC",12f,15.5f,paint) }
            "settings" -> { canvas.drawCircle(12f,12f,7f,paint); canvas.drawCircle(12f,12f,2.7f,paint); for(i in 0 until 360 step 45){canvas.save();canvas.rotate(i.toFloat(),12f,12f);canvas.drawLine(12f,2f,12f,5f,paint);canvas.restore()} }
            "arrow" -> drawPath(canvas,15f,4f,7f,12f,15f,20f)
            "clock" -> { canvas.drawCircle(12f,12f,9f,paint); drawPath(canvas,12f,6f,12f,12f,16f,14f) }
            "shuffle" -> { drawPath(canvas,3f,5f,6f,5f,18f,19f,22f,19f); drawPath(canvas,3f,19f,6f,19f,18f,5f,22f,5f); drawPath(canvas,19f,2f,22f,5f,19f,8f); drawPath(canvas,19f,16f,22f,19f,19f,22f) }
            "repeat","repeat-one" -> { drawPath(canvas,4f,11f,4f,5f,21f,5f,18f,2f); drawPath(canvas,18f,8f,21f,5f); drawPath(canvas,20f,13f,20f,19f,3f,19f,6f,22f); drawPath(canvas,6f,16f,3f,19f); if(kind=="repeat-one"){paint.style=Paint.Style.FILL;paint.textSize=9f;paint.textAlign=Paint.Align.CENTER;canvas.drawText("1",12f,15f,paint)} }
            "info" -> { canvas.drawCircle(12f,12f,9f,paint); drawPath(canvas,12f,11f,12f,17f); paint.style=Paint.Style.FILL; canvas.drawCircle(12f,7f,1f,paint) }
            "fullscreen" -> { drawPath(canvas,9f,3f,3f,3f,3f,9f); drawPath(canvas,15f,3f,21f,3f,21f,9f); drawPath(canvas,3f,15f,3f,21f,9f,21f); drawPath(canvas,15f,21f,21f,21f,21f,15f) }
            "queue" -> { drawPath(canvas,3f,5f,18f,5f); drawPath(canvas,3f,11f,13f,11f); drawPath(canvas,3f,17f,10f,17f); drawPath(canvas,17f,11f,23f,15f,17f,19f,17f,11f) }
            "reorder" -> { drawPath(canvas,4f,6f,20f,6f); drawPath(canvas,4f,12f,20f,12f); drawPath(canvas,4f,18f,20f,18f) }
            "speed" -> { canvas.drawArc(3f,3f,21f,21f,-70f,310f,false,paint); drawPath(canvas,19f,2f,21f,7f,16f,7f); drawPath(canvas,10f,8f,16f,12f,10f,16f,10f,8f) }
            "more" -> { paint.style=Paint.Style.FILL; listOf(5f,12f,19f).forEach { canvas.drawCircle(it,12f,1.6f,paint) } }
        }
        // Undoes the translate and scale so the caller's canvas is left as it was.
        canvas.restore()
    }

    // Points come as x,y pairs: moves to the first, then draws lines through the rest.
    private fun drawPath(canvas: Canvas, vararg p: Float) { val path = Path(); path.moveTo(p[0],p[1]); var i=2; while(i<p.size){path.lineTo(p[i],p[i+1]);i+=2}; canvas.drawPath(path,paint) }
    /**
     * Alpha is set on the shared paint, so it applies to every later draw until it is changed.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    /**
     * Reports translucency because glyphs cover only part of the bounds.
     */
    @Suppress("OVERRIDE_DEPRECATION") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
