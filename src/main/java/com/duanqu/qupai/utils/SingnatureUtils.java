/*
 * Reads the package's signing certificates from the package manager and returns an MD5 hex digest
 * of the first one.
 */
package com.duanqu.qupai.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app's signing certificate, as the auth request names it.
 */
public class SingnatureUtils {

    /**
     * MD5 (hex) of the app's first signing certificate; "" when the package has none.
     */
    public static String getSingInfo(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Only the first certificate counts, so an app signed with several gets the digest of
            // whichever the package manager lists first.
            return EncodeHex.hex(md5.digest(signatures[0].toByteArray()));
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package also yields the empty string rather than an
            // exception.
            return "";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
