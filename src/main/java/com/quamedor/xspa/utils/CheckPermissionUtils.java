package com.quamedor.xspa.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the runtime permissions still to request, in PERMISSIONS order.
 */
public class CheckPermissionUtils {

    /**
     * The camera scans the QR codes of devices; the location is needed to read the Wi-Fi SSID.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * The permissions the app needs and does not hold yet; empty when all are granted.
     */
    public static String[] checkPermission(Context context) {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Returns a zero-length array, not null, when all are granted, so callers can test its
        // length.
        return missing.toArray(new String[0]);
    }
}
