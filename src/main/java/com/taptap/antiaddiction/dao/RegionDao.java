/*
 * Classifies the device as mainland China or foreign, and reads the SIM operator as a number. Both
 * methods are static and keep no state. getRegionCode prefers the SIM's country and falls back to
 * a locale's country.
 */
package com.taptap.antiaddiction.dao;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * usage: 设备所在地区与运营商
 */
public class RegionDao {
    public static final int REGION_DOMESTIC = 1;
    public static final int REGION_FOREIGN = 2;

    /**
     * 1 for a mainland China device: by its SIM country, else by its locale.
     */
    public static int getRegionCode(Context context) {
        String country = null;
        Locale locale = Locale.getDefault();
        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                country = telephonyManager.getSimCountryIso();
            }
            // When a context is given, its configuration locale replaces the JVM default, so the
            // default locale only matters for a null context.
            locale = context.getResources().getConfiguration().locale;
        }
        // An empty or absent SIM country (no SIM, or no telephony service) falls back to the
        // locale, e.g. no SIM with locale zh_CN gives 1.
        if (TextUtils.isEmpty(country)) {
            country = locale.getCountry();
        }
        return "CN".equalsIgnoreCase(country) ? REGION_DOMESTIC : REGION_FOREIGN;
    }

    /**
     * The SIM operator (MCC and MNC, e.g. 46000), 0 when unknown.
     */
    public static int getOperatorInfo(Context context) {
        // Requires a non-null context, which is dereferenced directly here.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager != null ? telephonyManager.getSimOperator() : null;
        try {
            // A non-numeric operator string, which parseInt rejects, also yields 0.
            return TextUtils.isEmpty(operator) ? 0 : Integer.parseInt(operator);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
