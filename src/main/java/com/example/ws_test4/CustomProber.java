/*
 * Builds a USB serial prober whose table holds a single vendor and product ID pair, matched to the
 * CDC ACM driver.
 */
package com.example.ws_test4;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialProber;

class CustomProber {
    static UsbSerialProber getCustomProber() {
        ProbeTable customTable = new ProbeTable();
        customTable.addProduct(5840, 2174, CdcAcmSerialDriver.class);
        return new UsbSerialProber(customTable);
    }
}
