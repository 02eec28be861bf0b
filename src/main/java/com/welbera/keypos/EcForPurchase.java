/*
 * Command with class byte 0x80 and instruction 0x22. Its data is the caller's string followed by
 * the local clock time, converted by Util.StringToBytes. le is 0, so replies are only checked for
 * the two-byte minimum.
 */
package com.welbera.keypos;

import com.welbera.api.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EcForPurchase extends Command {

	public EcForPurchase(String inputData) {
		cla = (byte) 0x80;
		ins = (byte) 0x22;
		p1 = 0;
		p2 = 0;
		DateFormat df ;
		Date dd;
		String str1 ;
		df = new SimpleDateFormat("yyyyMMddHHmmss");
		dd = new Date();                         
		// Dropping the first two characters leaves yyMMddHHmmss, 12 characters placed after
		// inputData.
		str1 = df.format(dd);      
		String s2 = str1.substring(2, str1.length());
		sendData = Util.StringToBytes(inputData+s2);
		le = 0;
	}

}
