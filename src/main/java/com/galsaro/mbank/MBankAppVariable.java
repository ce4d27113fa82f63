/*
 * Application subclass that stores its own instance on creation and holds a static scan-mode
 * setting.
 */
package com.galsaro.mbank;

import com.ibm.MFPApplication;

public class MBankAppVariable extends MFPApplication {

	// singleton
	private static MBankAppVariable singleton;

	public static int BARCODE_MODE = 0;
	public static int QRCODE_MODE = 1;

	public static int ZBAR_SCAN_MODE = BARCODE_MODE;

	/**
	 * Returns null until onCreate has run.
	 */
	public static MBankAppVariable getInstance() {
		return singleton;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		singleton = this;
	}
}
