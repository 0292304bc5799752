/*
 * Stand-in for the obfuscator of Google Play's licensing library (LVL). No licensing library is
 * available on these machines. It keeps the salt, package name and device id that scramble the
 * policy's stored values; nothing here can make a licence valid.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
    final byte[] salt;
    final String applicationId;
    final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt.clone();
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
