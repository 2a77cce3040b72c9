/*
 * Draws the configured watermark text over the player, inside the video rectangle that the
 * player's current video size fits into the view. Assigning `configuration` restarts the timing
 * epoch and drops cached text layouts. `onDraw` builds one `StaticLayout` per layer on first use
 * and keeps it until the content height changes. For every cell it then picks an angle, a scale
 * and a position, and draws the rotated layout. While attached and visible, it schedules the next
 * frame 40 ms later.
 */
package com.bradavio.drmx.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import androidx.media3.common.Player
import java.security.SecureRandom
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Draws DRM-X configured watermark layers above the Media3 video surface.
 *
 * Translucent marks are placed anew at every layer interval, seeded by a per-view random value,
 * the layer, the cell and the interval; diagonal layers bounce back and forth inside their cells.
 * Every position is kept inside the visible content rectangle and is never tied to playback
 * progress.
 */
class DrmXWatermarkView(
    context: Context,
    private val player: Player,
) : View(context) {
    /**
     * Both interval numbering and diagonal motion count from `epoch`, so a new configuration
     * starts fresh; cached layouts hold the old text and styles and must be discarded.
     */
    var configuration: DrmXWatermark? = null
        set(value) {
            field = value
            epoch = SystemClock.elapsedRealtime()
            layouts.clear()
            invalidate()
        }

    /**
     * Uses the monotonic clock so wall-clock changes cannot move marks or restart intervals.
     */
    private var epoch = SystemClock.elapsedRealtime()
    /**
     * Random per view instance, so two views with the same configuration place their marks
     * differently.
     */
    private val seed = SecureRandom().nextLong()
    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Keyed by layer index. Text size depends on content height, so entries are valid only for
     * `layoutContentHeight`.
     */
    private val layouts = mutableMapOf<Int, StaticLayout>()
    private var layoutContentHeight = 0f

    init {
        isClickable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // A plain `View` skips `onDraw` unless this flag is cleared.
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        val watermark = configuration ?: return
        if (width <= 0 || height <= 0) return

        val size = player.videoSize
        // Display aspect including non-square pixels, e.g. 1920x1080 at ratio 1.0 gives 1.778.
        // Falls back to 16:9 while the video size is unknown.
        val aspectRatio = if (size.width > 0 && size.height > 0) {
            size.width * size.pixelWidthHeightRatio / size.height
        } else {
            16f / 9f
        }
        // Fits the video into the view. For example, a 1000x1000 view at 16:9 gives min(1000,
        // 1777.8) = 1000 wide and 562.5 high, centred with offsetY 218.75.
        val contentWidth = min(width.toFloat(), height.toFloat() * aspectRatio)
        val contentHeight = contentWidth / aspectRatio
        // Font sizes scale with content height, so cached layouts are rebuilt whenever the height
        // changes.
        if (contentHeight != layoutContentHeight) {
            layouts.clear()
            layoutContentHeight = contentHeight
        }
        val offsetX = (width - contentWidth) / 2f
        val offsetY = (height - contentHeight) / 2f
        val density = resources.displayMetrics.density
        // The smaller of 12 dp and 2.5% of the content width.
        val inset = min(12f * density, contentWidth * 0.025f)
        val elapsedSeconds = (SystemClock.elapsedRealtime() - epoch) / 1000.0

        watermark.layers.forEachIndexed { layerIndex, layer ->
            val text = layouts.getOrPut(layerIndex) {
                val paint = TextPaint(paint).apply {
                    // `fontSize` is relative to a 720-pixel-high frame: 24 at a content height of
                    // 360 gives 12 px, then the result is clamped to 10–96 dp.
                    textSize = (layer.fontSize * contentHeight / 720f)
                        .coerceIn(density * 10f, density * 96f)
                    color = layer.color
                    // Maps the opacity fraction to a 0–255 alpha, e.g. 0.3 becomes 77.
                    alpha = (layer.opacity * 255f).roundToInt()
                    isFakeBoldText = true
                    setShadowLayer(2f * density, 0f, density, 0x99000000.toInt())
                }
                // Uses the unwrapped text width so the layout keeps the text on one line; the
                // minimum of 1 keeps the width positive for empty text.
                val widthPixels = ceil(Layout.getDesiredWidth(watermark.text, paint)).toInt().coerceAtLeast(1)
                StaticLayout.Builder
                    .obtain(watermark.text, 0, watermark.text.length, paint, widthPixels)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setIncludePad(false)
                    .build()
            }

            // Only full-screen layers use a grid. Every other type draws a single mark in one cell
            // covering the content.
            val fullScreen = layer.type == "full-screen"
            val columns = if (fullScreen) layer.columns else 1
            val rows = if (fullScreen) layer.rows else 1
            val cellWidth = max(0f, contentWidth - inset * 2f) / columns
            // Rows share only 86% of the content height, less the insets.
            val cellHeight = max(0f, contentHeight * 0.86f - inset * 2f) / rows
            // Interval index, e.g. an interval of 5 s at 12.3 s elapsed gives 2. The index holds
            // until 15 s, so random marks jump only at interval boundaries.
            val interval = floor(elapsedSeconds / layer.interval).toLong()

            repeat(rows * columns) { index ->
                val column = index % columns
                val row = index / columns
                // The same layer, cell and interval always give the same seed, so every frame
                // within an interval redraws the mark at the same spot.
                val random = Random(seed + layerIndex * 1009L + index * 9176L + interval * 65537L)
                // Both offsets are drawn before the angle so the random sequence stays the same for every layer type.
                val randomX = random.nextDouble()
                val randomY = random.nextDouble()
                val angle = when {
                    layer.type == "random-static" -> 0f
                    // Picks a random angle between -60 and +60 degrees.
                    fullScreen && layer.randomAngle -> (random.nextDouble() * 120.0 - 60.0).toFloat()
                    else -> layer.angle
                }
                val radians = angle * PI / 180.0
                // Bounding box of the rotated layout. For example, 200x40 at 30° gives 200·0.866 +
                // 40·0.5 = 193.2 wide and 200·0.5 + 40·0.866 = 134.6 high.
                val rotatedWidth = (
                    text.width * abs(cos(radians)) +
                        text.height * abs(sin(radians))
                    ).toFloat()
                val rotatedHeight = (
                    text.width * abs(sin(radians)) +
                        text.height * abs(cos(radians))
                    ).toFloat()
                // Shrinks the box to at most 94% of the cell in both directions and never enlarges
                // it.
                val fit = min(
                    1f,
                    min(
                        cellWidth * 0.94f / max(1f, rotatedWidth),
                        cellHeight * 0.94f / max(1f, rotatedHeight),
                    ),
                )
                // Gives triangle-wave motion. The vertical period is 1.3 times longer and the
                // phases differ, so the path does not retrace a single diagonal.
                val xProgress = if (layer.type == "diagonal") {
                    reflect(elapsedSeconds / layer.period + 0.13)
                } else {
                    randomX
                }
                val yProgress = if (layer.type == "diagonal") {
                    reflect(elapsedSeconds / (layer.period * 1.3) + 0.27)
                } else {
                    randomY
                }
                // Moves only across the cell space the scaled box leaves free, so the box stays
                // inside its cell. The free space is floored at zero when cells have no room.
                val left = offsetX + inset + column * cellWidth +
                    (max(0f, cellWidth - rotatedWidth * fit) * xProgress.toFloat())
                val top = offsetY + inset + row * cellHeight +
                    (max(0f, cellHeight - rotatedHeight * fit) * yProgress.toFloat())

                // The transforms apply in reverse order: the layout's centre is moved to the
                // origin, scaled, rotated, then placed at the centre of the box.
                canvas.save()
                canvas.translate(left + rotatedWidth * fit / 2f, top + rotatedHeight * fit / 2f)
                canvas.rotate(angle)
                canvas.scale(fit, fit)
                canvas.translate(-text.width / 2f, -text.height / 2f)
                text.draw(canvas)
                canvas.restore()
            }
        }

        // Redraws about 25 times per second; the loop stops when the view is detached or hidden.
        if (isAttachedToWindow && windowVisibility == VISIBLE) {
            postInvalidateDelayed(40)
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Restarts the redraw loop, which stopped while the window was hidden.
        if (visibility == VISIBLE) invalidate()
    }

    /**
     * Triangle wave of period 2 ranging from 0 to 1, e.g. 0.4 stays 0.4, 1.3 becomes 0.7 and 2.4
     * becomes 0.4.
     */
    private fun reflect(value: Double): Double {
        val progress = value % 2.0
        return if (progress <= 1.0) progress else 2.0 - progress
    }
}
