/*
 * Holds the string codes, adapter paths and request names used by the widgets and rate requests,
 * and builds the body for an encrypted request. buildEncryptParam URL-encodes the JSON payload and
 * encrypts it with Crypto. The key is the current time in milliseconds, left-padded with zeros to
 * 16 characters. The ciphertext is then wrapped, together with the request number and task code,
 * in a JSON array string whose ClientTime field carries that same key string.
 */
package com.galsaro.mbank.exchangerate;

import android.net.Uri;

public class Telegraph 
{
	public static final String MDSQU001= "MDSQU001";
	public static final String MBOQU004= "MBOQU004";
	public static final String MCCQU004= "MCCQU004";
	public static final String MCCQU002= "MCCQU002";
	public static final String MDSTX001= "MDSTX001";
	public static final String MUGQU033= "MUGQU033";
	public static final String MBOQU003= "MBOQU003";
	public static final String WEBCHAT= "WEBCHAT";
	
	public static final String MFHQU023= "MFHQU023";
	public static final String MFHQU009= "MFHQU009";
	public static final String MDSTX021= "MDSTX021";

	public static final String SERVER_PATH= "/adapters/GalsaroMobileResourceAdapter/";

	private static final String ROOT_PATH= "/adapters/GalsaroMobileResourceAdapter/";
	private static final String ROOT_PATH_SIT= "/adapters/GalsaroMobileResourceSITAdapter/";
	private static final String ROOT_PATH_UAT= "/adapters/GalsaroMobileResourceUATAdapter/";
	
	
	public static final String RQ_DATA_TOP3 = "LongTermRateInfos";
	public static final String RQ_DATA_TOTAL = "SpotRateInfos";
	
	public static final String TASKNO_010= "010";
	public static final String TASKNO_020= "020";

	
	public static String buildEncryptParam(String msgJson, String no, String task) throws Exception {
		int keysize= 16;
		String clientText = String.valueOf(System.currentTimeMillis());
		// A 13-digit millisecond time gives an appendCount of 3, so the key is "000" followed by
		// those 13 digits. A time longer than 16 digits would give a negative count, and the loop
		// would add no padding.
		int appendCount= (keysize-clientText.length());
		String keyAppending= "";
		for(int i=0; i<appendCount; i++ ) {
			keyAppending= keyAppending + "0";
		}
		keyAppending= keyAppending+clientText;

		String msg = Uri.encode(msgJson);
		String rqDataEncrypt = Crypto.encrypt(msg, keyAppending);
		
		String data = "[\""+ no + "\",{ " +
				"\"Task\" : \""+task+"\"," +
				"\"Menu\" : \"\"," +
				"\"ClientTime\" : \""+ keyAppending +"\"," +
				"\"Locale\" : \"zh_TW\"," +
				"\"Token\" : \"\"," +
				"\"FromPageUrl\" : \"\"," +
				"\"DeviceInfo\" : {}," +
				"\"RqData\" : \"" + rqDataEncrypt + "\" }]";
		return data;
	}
}
