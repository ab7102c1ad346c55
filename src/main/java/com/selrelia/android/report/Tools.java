/*
 * Computes the hex sign for a request package, taking the key from the caller and keeping nothing
 * between calls.
 */
package com.selrelia.android.report;

import com.selrelia.android.core.PnrLog;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signing helper of the request package.
 */
class Tools {
    /**
     * Lowercase hex HMAC-SHA256 of data. An empty key is refused by javax.crypto: then it logs
     * and returns null, and the request goes unsigned.
     */
    static String HMACSHA256(byte[] data, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            PnrLog.e("REPORT-POSTBE", "HMACSHA256 failed >>> " + e.getMessage());
            return null;
        }
    }
}
