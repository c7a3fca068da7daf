// Stand-in for com.goodchip.sublcd.LcdJni (the customer sub-LCD's native driver, not served):
// only the members this app calls. The panel is simulated and keeps what it shows, so a run can
// read it. Its size is the system property "sublcd.size" ("WIDTHxHEIGHT", default 128x64;
// "none": no panel, so sublcd_init fails).
package com.goodchip.sublcd

class LcdJni private constructor() {

    private class TextRow(val text: String, val x: Int, val y: Int, val width: Int, val height: Int, val mode: Int)

    private var open = false
    private var width = 0
    private var height = 0
    private val drawn = sortedMapOf<Int, TextRow>()
    private var shown: Map<Int, TextRow> = emptyMap()
    /** The image memory: ARGB, row by row, in the frame of [sublcd_drawImage]. */
    private var screen = IntArray(0)

    /** Opens the panel: 0, or -1 when there is none. The screen starts empty. */
    @Synchronized
    fun sublcd_init(): Int {
        open = false
        val size = parseSize(System.getProperty(SIZE_PROPERTY, DEFAULT_SIZE)) ?: return -1
        width = size.first
        height = size.second
        drawn.clear()
        shown = emptyMap()
        screen = IntArray(width * height)
        open = true
        return 0
    }

    @Synchronized
    fun sublcd_deinit(): Int {
        open = false
        return 0
    }

    @Synchronized
    fun sublcd_getwidth(): Int = if (open) width else -1

    @Synchronized
    fun sublcd_getheight(): Int = if (open) height else -1

    /**
     * Draws [text] in the box (x, y, w, h), replacing text boxes it overlaps; it is shown at the
     * next [sublcd_refreshScreen]. -1 when the panel is closed or the box leaves the panel.
     */
    @Synchronized
    fun sublcd_drawText(text: String, x: Int, y: Int, w: Int, h: Int, mode: Int): Int {
        if (!open || !fits(x, y, w, h)) return -1
        drawn.values.removeAll { it.y < y + h && y < it.y + it.height && it.x < x + w && x < it.x + it.width }
        drawn[y] = TextRow(text, x, y, w, h, mode)
        return 0
    }

    /** Shows the text drawn so far. */
    @Synchronized
    fun sublcd_refreshScreen(): Int {
        if (!open) return -1
        shown = LinkedHashMap(drawn)
        return 0
    }

    /**
     * Shows [width] x [height] ARGB [pixels] at (x, y) at once, in the panel's image frame: a
     * quarter turn from the text frame, so [sublcd_getheight] wide and [sublcd_getwidth] tall
     * (callers hand pictures over rotated by -90 degrees). What runs off the panel is cut off.
     * -1 when the panel is closed, the pixels are too few, or the image starts off the panel.
     */
    @Synchronized
    fun sublcd_drawImage(pixels: IntArray, x: Int, y: Int, width: Int, height: Int): Int {
        if (!open || width <= 0 || pixels.size < width * height || !fits(x, y, 1, 1, this.height, this.width)) return -1
        for (row in 0 until minOf(height, this.width - y)) {
            System.arraycopy(pixels, row * width, screen, (y + row) * this.height + x, minOf(width, this.height - x))
        }
        return 0
    }

    // ---- what the panel shows, for a run to read ----

    /** The text on screen since the last refresh: top y of each box -> its text, top to bottom. */
    @get:Synchronized
    val shownText: Map<Int, String>
        get() = shown.mapValues { it.value.text }

    /** The image pixel shown at (x, y) of the image frame (see [sublcd_drawImage]). */
    @Synchronized
    fun pixelAt(x: Int, y: Int): Int = screen[y * height + x]

    private fun fits(x: Int, y: Int, w: Int, h: Int, frameWidth: Int = width, frameHeight: Int = height) =
        x >= 0 && y >= 0 && w > 0 && h > 0 && x + w <= frameWidth && y + h <= frameHeight

    companion object {
        const val SIZE_PROPERTY = "sublcd.size"
        private const val DEFAULT_SIZE = "128x64"
        private val panel = LcdJni()

        @JvmStatic
        fun getSubLcd(): LcdJni = panel

        /** "128x64" -> (128, 64); "none" or anything unreadable -> no panel. */
        private fun parseSize(value: String): Pair<Int, Int>? {
            val parts = value.trim().lowercase().split('x')
            if (parts.size != 2) return null
            val w = parts[0].trim().toIntOrNull() ?: return null
            val h = parts[1].trim().toIntOrNull() ?: return null
            return if (w > 0 && h > 0) w to h else null
        }
    }
}
