/*
 * Draws a 5x5 block pattern for a string that is the same on the left and right, over a light grey
 * background. The MD5 of the input picks the fill colour from its first three bytes and picks
 * which cells are filled from byte parity. The same input and size give the same image.
 */
package com.lorvinex.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.security.MessageDigest

object IdenticonGenerator {

    fun generate(input: String, size: Int = 200): Bitmap {
        val hash = md5(input)
        val backgroundColor = Color.parseColor("#F0F0F0")
        val foregroundColor = Color.rgb(
            hash[0].toInt() and 0xFF,
            hash[1].toInt() and 0xFF,
            hash[2].toInt() and 0xFF,
        )
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(backgroundColor)
        val paint = Paint().apply {
            color = foregroundColor
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        val grid = 5
        // With size 200, cell is about 33.3 and pad about 16.7, so the five columns span 16.7 to
        // 183.3. That leaves half a cell of margin on each side.
        val cell = size.toFloat() / (grid + 1)
        val pad = size.toFloat() / ((grid + 1) * 2)
        // Draw the left three columns and mirror the first two onto the right side
        for (x in 0 until 3) {
            for (y in 0 until grid) {
                // The index runs from 0 to 14, so with a digest of at least 16 bytes the modulo
                // never wraps.
                val bitIndex = (x * grid + y) % hash.size
                val bit = hash[bitIndex].toInt() and 0xFF
                // An even byte fills the cell and an odd byte leaves it empty.
                if (bit % 2 == 0) {
                    val left = pad + x * cell
                    val top = pad + y * cell
                    val right = left + cell
                    val bottom = top + cell
                    canvas.drawRect(left, top, right, bottom, paint)
                    if (x < 2) {
                        // Column 0 mirrors onto column 4 and column 1 onto column 3. Column 2 is
                        // the centre and is drawn once.
                        val mx = pad + (grid - 1 - x) * cell
                        canvas.drawRect(mx, top, mx + cell, bottom, paint)
                    }
                }
            }
        }
        return bitmap
    }

    /**
     * If MD5 is unavailable, the raw bytes are padded with zeros to at least 16. That keeps
     * indices 0 to 14 and the three colour bytes valid.
     */
    private fun md5(s: String): ByteArray = try {
        MessageDigest.getInstance("MD5").apply { update(s.toByteArray()) }.digest()
    } catch (e: Exception) {
        val b = s.toByteArray()
        if (b.size < 16) b + ByteArray(16 - b.size) else b
    }
}
