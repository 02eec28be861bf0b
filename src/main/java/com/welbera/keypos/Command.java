/*
 * Base for APDU-style commands. Subclasses set cla, ins, p1, p2, sendData and le in their
 * constructors, onSend serialises them into a request, and onReceive checks the two trailing
 * status bytes of the reply. A first status byte of 0x61 raises ContinueException with the body,
 * 0x9000 returns the body, and any other status raises MyCommandException. parseInfo separately
 * splits tag-length-value device information.
 */
package com.welbera.keypos;

import com.welbera.api.util.LogUtil;
import com.welbera.api.util.Util;
import com.welbera.keypos.exception.ContinueException;
import com.welbera.keypos.exception.InvalidFrameException;
import com.welbera.keypos.exception.MyCommandException;

import java.io.UnsupportedEncodingException;

public class Command {

	public final int FRAME_INVALID = -0x0001;// 数据帧无效
	public final int STA_SUCCESS = 0x9000;// 指令执行成功

	protected byte cla, ins, p1, p2;

	protected byte[] sendData;
	/**
	 * When negative, the request has no trailing le bytes; only positive values are checked
	 * against the reply size.
	 */
	protected int le;
	protected static final LogUtil mLog = new LogUtil(Command.class
			.getSimpleName(), true);

	/**
	 * Request layout is cla ins p1 p2, then the sendData length in two bytes (getNumHigh first)
	 * and the data when sendData is set, then le in two bytes when le >= 0. Example: 3 data bytes
	 * with le 0 give 4 + 2 + 3 + 2 = 11 bytes.
	 */
	public byte[] onSend() {
		byte[] sendbuff = null;
		int len = 4;

		if (sendData != null) {
			len += (2 + sendData.length);
		}

		if (le >= 0) {
			len += 2;
		}

		sendbuff = new byte[len];
		sendbuff[0] = cla;
		sendbuff[1] = ins;
		sendbuff[2] = p1;
		sendbuff[3] = p2;

		if (sendData != null) {
			sendbuff[4] = Util.getNumHigh(sendData.length);
			sendbuff[5] = Util.getNumLow(sendData.length);
			System.arraycopy(sendData, 0, sendbuff, 6, sendData.length);
		}

		if (le >= 0) {
			sendbuff[sendbuff.length - 2] = Util.getNumHigh(le);
			sendbuff[sendbuff.length - 1] = Util.getNumLow(le);
		}

		mLog.i("onSend frame " + Util.BytesToString(sendbuff));

		return sendbuff;
	}

	public byte[] onReceive(byte[] data) throws MyCommandException,
			ContinueException {
		mLog.i("onReceive frame " + Util.BytesToString(data));

		byte[] receive = null;

		// 1.验证buff有效性
		if (!validateFrame(data)) {
			throw new InvalidFrameException();
		}

		// 2.分析返回数据，末尾2Bytes为状态码
		int errCode = Util.getInteger(data[data.length - 2],
				data[data.length - 1]);

		// 处理分批接收逻辑
		if (data[data.length - 2] == (byte) 0x61) {
			byte[] temp = new byte[data.length - 2];
			System.arraycopy(data, 0, temp, 0, temp.length);
			throw new ContinueException(temp, data[data.length - 1]);
		}

		if (errCode != STA_SUCCESS) {
			throw new MyCommandException(errCode);
		} else {
			// A bare success status with no body returns null, not an empty array.
			if ((data.length - 2) == 0) {
				return null;
			} else {
				receive = new byte[data.length - 2];
				System.arraycopy(data, 0, receive, 0, receive.length);
			}
		}

		return receive;
	}

	private boolean validateFrame(byte[] data) {
		if (data.length < 2)
			return false;

		// Both command classes here set le to 0, so for them only the two-byte minimum applies.
		if (le <= 0) {
			return true;
		} else {
			if (data.length != le + 2) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Reads tag, length and value records from the start of info and shifts the remaining bytes
	 * down after each record, which changes the caller's array. Tag 0x01 fills index 0, 0x03 fills
	 * index 1 and 0x04 fills index 2, decoded as GB2312; other tags are skipped and absent tags
	 * stay null. The stale tail left by shifting is never cleared, so the counter j ends the loop.
	 * Example: 01 02 41 42 03 01 43 sets index 0 with j = 4, then index 1 with j = 7.
	 */
	public String[] parseInfo(byte[] info) {

		String[] devInfo = new String[3];

		int i = info.length;
		int j = 0;
		while (j < i) {
			switch (info[0]) {
			case 0x01:
				j += (2 + info[1]);
				mLog.i("parseInfo " + (info[1]));
				mLog.i("parseInfo " + j);
				mLog.i("parseInfo " + info.length);
				byte[] byte1 = new byte[info[1]];
				System.arraycopy(info, 2, byte1, 0, byte1.length);
				try {
					devInfo[0] = new String(byte1, "GB2312");
					mLog.i("parseInfo " + devInfo[0]);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				System.arraycopy(info, 2 + byte1.length, info, 0, info.length
						- byte1.length - 2);
				mLog.i("parseInfo " + Util.BytesToString(info));
				break;
			case 0x03:
				j += (2 + info[1]);
				mLog.i("parseInfo " + (info[1]));
				mLog.i("parseInfo " + j);
				byte[] byte3 = new byte[info[1]];
				System.arraycopy(info, 2, byte3, 0, byte3.length);
				try {
					devInfo[1] = new String(byte3, "GB2312");
					mLog.i("parseInfo " + devInfo[1]);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				System.arraycopy(info, 2 + byte3.length, info, 0, info.length
						- byte3.length - 2);
				mLog.i("parseInfo " + Util.BytesToString(info));
				break;
			case 0x04:
				j += (2 + info[1]);
				mLog.i("parseInfo " + (info[1]));
				mLog.i("parseInfo " + j);
				byte[] byte4 = new byte[info[1]];
				System.arraycopy(info, 2, byte4, 0, byte4.length);
				try {
					devInfo[2] = new String(byte4, "GB2312");
					mLog.i("parseInfo " + devInfo[2]);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				System.arraycopy(info, 2 + byte4.length, info, 0, info.length
						- byte4.length - 2);
				mLog.i("parseInfo " + Util.BytesToString(info));
				break;
			default:
				j += (2 + info[1]);
				mLog.i("parseInfo " + (info[1]));
				mLog.i("parseInfo " + j);
				System.arraycopy(info, 2 + info[1], info, 0, info.length
						- info[1] - 2);
				mLog.i("parseInfo " + Util.BytesToString(info));
				mLog.i("parseInfo " + Util.BytesToString(info));
				break;

			}
		}

		return devInfo;
	}
}
