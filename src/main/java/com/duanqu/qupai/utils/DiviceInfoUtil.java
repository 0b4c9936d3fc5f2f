/*
 * Static lookups of the app label, mobile operator, device IPv4 address and whether the active
 * network is Wi-Fi. Each one queries the matching system service or Java networking API afresh on
 * every call.
 */
package com.duanqu.qupai.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Device and network facts for the client info that TrackService sends.
 */
public class DiviceInfoUtil {

    public static String getApplicationName(Context context) {
        // Returns the label as shown to the user, which can be localized.
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /**
     * Name of the mobile network operator.
     */
    public static String getCarrieroperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // May be empty when the device is not registered on a mobile network.
        return tm.getNetworkOperatorName();
    }

    /**
     * The first IPv4 address of an interface that is not loopback, or null when there is none.
     */
    public static String getPhoneIp(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // The first match in interface enumeration order wins. IPv6 addresses are
                    // skipped, so a device with only IPv6 addresses gets null.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // An enumeration failure is printed, and the method falls through to null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Whether the active network is Wi-Fi.
     */
    public static boolean isNetWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, as when offline, the result is false.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
