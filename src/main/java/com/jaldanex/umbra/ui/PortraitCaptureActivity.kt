/*
 * A scanner activity that takes all its capture behaviour from CaptureActivity unchanged.
 */
package com.jaldanex.umbra.ui

import com.journeyapps.barcodescanner.CaptureActivity

class PortraitCaptureActivity : CaptureActivity()
