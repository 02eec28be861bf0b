/*
 * Keeps a money balance as a string of cents padded to twelve characters, and subtracts payments
 * by parsing the string, doing double arithmetic and formatting it again. The balance is static,
 * so all instances share it, and it starts at 10000. Loading the class also loads the native
 * library behind the declared native methods.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK;

import android.content.Context;

public class BankProcess {

	private final static double INIT_BALANCE = 10000d;
	private static String SP_ACCOUNT_INFO = "AccountInfo";
	private static String MAIN_BALANCE = "MainBalance";
	public native byte[] LoadOnlineProcess(byte[] InDatas, byte[] AckDatas);
	public native byte[] CashOnlineProcess(byte[] InDatas, byte[] AckDatas);
	public native int Test();
	/**
	 * Shared by all instances; it starts as composeBalance(10000), which is "000001000000".
	 */
	private static String mBalance;
	static {
		// If the library cannot be loaded, class initialization fails, and so does every use of
		// BankProcess.
		System.loadLibrary("ankProcess");
		mBalance = Util.composeBalance(INIT_BALANCE);
	}

	private Context mContext;

	public BankProcess(Context c){
		mContext = c;
	}

	public String getMainBalance(){
		return mBalance;
	}

	public void setMainBalance(String data){
		mBalance = data;
	}

	/**
	 * Example: on "000001000000", pay(25.5) gives 9974.5, which is stored as "000000997450".
	 */
	public void pay(double money){
		String data = getMainBalance();
		double merge = Util.parseBalance(data) - money;
		data = Util.composeBalance(merge);
		setMainBalance(data);
	}

	public static class Util {
		public static double parseBalance(String data) {
			// 000000009000 -> 90.00
			int temp = Integer.valueOf(data);
			return (double) temp / 100d;
		}

		public static String composeBalance(double money) {

			// Rounds the absolute value to whole cents and adds the sign back later; for 90, total
			// is 9000, integer is 90 and cents is 0, giving "9000".
			int total = (int) Math.round(Math.abs(money) * 100);
			int integer = total / 100;
			int cents = total % 100;
			StringBuilder sb = new StringBuilder();
			sb.append(integer);

			if (cents < 10) {
				sb.append("0").append(cents);
			} else {
				sb.append(cents);
			}
			// Pads with zeros to 12 characters, or to 11 for negatives so that the sign brings the
			// total to 12; longer values are not cut.
			while (sb.length() < (money < 0 ? 11 : 12)) {
				sb.insert(0, "0");
			}
			if (money < 0) {
				// -5.50 -> -00000000550
				sb.insert(0, "-");
			}

			return sb.toString();
		}
	}
}
