// Stand-in for Google Play services' vision Barcode (not served by any registry). README: "Stand-ins".
package com.google.android.gms.vision.barcode;

public class Barcode {

    public static final int ALL_FORMATS = 0;

    public static class Email {
        public String address;
    }

    public String displayValue;
    /** Set for an e-mail code ("mailto:" followed by the address); null for any other code. */
    public Email email;
}
