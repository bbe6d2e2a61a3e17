package com.draletra.ui.mypage

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

/** QR code of [text] as a square bitmap (the client's invite and the owner's booking link). */
fun generateQr(text: String, size: Int = 512): Bitmap =
    BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, size, size)
