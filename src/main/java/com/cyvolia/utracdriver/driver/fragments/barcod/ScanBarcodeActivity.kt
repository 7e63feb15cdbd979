/*
 * Opens a barcode scanner as soon as the activity is created and reports the result in a long
 * toast. The launcher is registered in a property initializer, before onCreate runs, as activity
 * result registration requires; onCreate then starts it with default ScanOptions.
 */
package com.cyvolia.utracdriver.driver.fragments.barcod

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.cyvolia.utracdriver.R
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

class ScanBarcodeActivity : AppCompatActivity() {
    // Shows the scanned contents, or a cancel notice when nothing was scanned
    private val barcodeLauncher = registerForActivityResult(
        ScanContract()
    ) { result ->
        if (result.contents == null) {
            Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, "Scanned: ${result.contents}", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_barcode)
        // Runs on every onCreate, so recreating the activity, for example on rotation, starts a
        // new scan.
        barcodeLauncher.launch(ScanOptions())
    }
}
