/*
 * Turns an image Uri from the content resolver into JPEG bytes in two shapes: a centered square
 * avatar and a screenshot whose size is capped. Each function opens the Uri twice, first to read
 * the EXIF orientation tag and then to decode the pixels, with a separate stream for each read.
 * Both functions rotate the bitmap to match the tag, resize it and compress it. Any exception is
 * caught by runCatching, so callers get null instead.
 */
package com.draletra.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream

/**
 * Reads a user-picked Uri and re-encodes it as a JPEG.
 * Returns null if the Uri can't be read or decoded.
 */
object ImageUtils {
    /** Square JPEG, capped at 512×512 and 85% quality. */
    fun compressAvatar(context: Context, uri: Uri): ByteArray? = runCatching {
        // Honor EXIF orientation — Android's BitmapFactory won't apply it for us.
        val rotationDeg = context.contentResolver.openInputStream(uri)?.use { input ->
            val exif = ExifInterface(input)
            // Flip and transpose orientations fall into the else branch and get no rotation. A
            // missing tag defaults to normal, which also gives 0.
            when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f

        // A null stream or an image that cannot be decoded makes the whole function return null
        // early.
        val raw = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: return@runCatching null

        val oriented = if (rotationDeg != 0f) {
            val m = Matrix().apply { postRotate(rotationDeg) }
            Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true)
        } else raw

        // Crops the largest centered square. A 1200×800 image gives shortSide 800, left 200 and
        // top 0.
        val shortSide = minOf(oriented.width, oriented.height)
        val left = (oriented.width - shortSide) / 2
        val top = (oriented.height - shortSide) / 2
        val cropped = Bitmap.createBitmap(oriented, left, top, shortSide, shortSide)
        // Only shrinks the image. A square of 512 px or less keeps its own size.
        val scaled = if (shortSide > 512) Bitmap.createScaledBitmap(cropped, 512, 512, true) else cropped

        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
        out.toByteArray()
    }.getOrNull()

    /** JPEG with the longest side capped at 1280 px and 80% quality. */
    fun compressScreenshot(context: Context, uri: Uri): ByteArray? = runCatching {
        // Honor EXIF orientation — many phone photos carry rotation tags instead of pixel rotation.
        val rotationDegrees = context.contentResolver.openInputStream(uri)?.use { input ->
            val exif = ExifInterface(input)
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f

        val raw = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: return@runCatching null

        val matrix = Matrix().apply { if (rotationDegrees != 0f) postRotate(rotationDegrees) }
        val oriented = if (rotationDegrees != 0f) {
            Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
        } else raw

        val longest = maxOf(oriented.width, oriented.height)
        val final = if (longest > 1280) {
            // Both sides use the same factor, so the aspect ratio is kept. A 4000×3000 image gives
            // k = 0.32 and a 1280×960 result. coerceAtLeast(1) stops a very thin image from
            // reaching zero width or height.
            val k = 1280f / longest
            Bitmap.createScaledBitmap(
                oriented,
                (oriented.width * k).toInt().coerceAtLeast(1),
                (oriented.height * k).toInt().coerceAtLeast(1),
                true
            )
        } else oriented

        val out = ByteArrayOutputStream()
        // The JPEG is written into memory, and the returned array is the complete encoded file.
        final.compress(Bitmap.CompressFormat.JPEG, 80, out)
        out.toByteArray()
    }.getOrNull()
}
