/*
 * Barcode capture screen that inherits all scanning behaviour from CaptureActivity unchanged.
 */
package com.draletra.ui.client

import com.journeyapps.barcodescanner.CaptureActivity

class PortraitCaptureActivity : CaptureActivity()
