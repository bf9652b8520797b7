// Stand-in for Google Play services' vision BarcodeDetector (not served by any registry): it reads
// the code in each frame that its CameraSource hands it. README: "Stand-ins".
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {

    @Override
    protected SparseArray<Barcode> detect(String frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        Barcode barcode = new Barcode();
        barcode.displayValue = frame.trim();
        if (barcode.displayValue.startsWith("mailto:")) {
            barcode.email = new Barcode.Email();
            barcode.email.address = barcode.displayValue.substring("mailto:".length());
        }
        if (!barcode.displayValue.isEmpty()) barcodes.append(0, barcode);
        return barcodes;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
