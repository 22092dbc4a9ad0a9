/*
 * Reads the device IMEI and IMSI from the telephony service, falling back to a random Base64 token
 * when they can't be read. getImei and getImsi both fetch the TelephonyManager, query it through
 * PrivateInfoHandler, swallow any exception, and call getUniqueID if the result is empty.
 */
package com.ta.utdid2.android.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.calledor.yanxuan.asm.PrivateInfoHandler;

import java.util.Random;

public class PhoneInfoUtils {

	/**
	 * 获取UDID
	 */
	public static final String getUniqueID() {
		byte[] buffer = null;
		byte[] tmp2 = null;

		// The 16-byte buffer is packed as four 4-byte chunks: seconds since epoch cast to int,
		// then the low 32 bits of nanoTime, then two random ints.
		byte[] time = IntUtils.getBytes((int) (System.currentTimeMillis() / 1000));
		byte[] rand = IntUtils.getBytes((int) System.nanoTime());

		byte[] rand2 = IntUtils.getBytes(new Random().nextInt());
		byte[] rand3 = IntUtils.getBytes(new Random().nextInt());
		tmp2 = new byte[16];
		System.arraycopy(time, 0, tmp2, 0, 4);
		System.arraycopy(rand, 0, tmp2, 4, 4);
		System.arraycopy(rand2, 0, tmp2, 8, 4);
		System.arraycopy(rand3, 0, tmp2, 12, 4);
		buffer = tmp2;

		// flag 2: no line wrapping
		return Base64.encodeToString(buffer, 2);
	}

	public static String getImei(Context context) {
		String imei = null;
		try {
			if (context != null) {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyManager != null) {
					imei = PrivateInfoHandler.getDeviceId(telephonyManager);
				}
			}
		} catch (Exception e) {
		}
		// A null context, a missing service, an exception or an empty ID all end here, so the
		// result differs on each call instead of being stable.
		if (StringUtils.isEmpty(imei)) {
			imei = getUniqueID();
		}
		return imei;
	}

	public static String getImsi(Context context) {
		String imsi = null;
		try {
			if (context != null) {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyManager != null) {
					imsi = PrivateInfoHandler.getSubscriberId(telephonyManager);
				}
			}
		} catch (Exception e) {
		}
		// Same fallback as getImei, so the caller can't tell a real IMSI from a generated one.
		if (StringUtils.isEmpty(imsi)) {
			imsi = getUniqueID();
		}
		return imsi;

	}

}
