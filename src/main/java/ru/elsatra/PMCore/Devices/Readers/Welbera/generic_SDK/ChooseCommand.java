/*
 * Turns a numeric selector into one reader command object and queues it through
 * demoUtil.updateCmd. Selectors without a case (3 to 5, 17, 19, and anything below 0 or above 20)
 * do nothing. Authentication depends on shared state: case 1 builds its key from the static
 * randomNum. That value is expected to have been passed to setRandomNum after an earlier case 0
 * request for random data. Until then, case 1 uses the initial 16-byte array.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK;

import com.welbera.api.util.Util;
import com.welbera.keypos.CheckICStatus;
import com.welbera.keypos.DisplayText;
import com.welbera.keypos.ExternAuth;
import com.welbera.keypos.GetDeviceFirmwareVersion;
import com.welbera.keypos.GetDeviceName;
import com.welbera.keypos.GetDeviceSN;
import com.welbera.keypos.GetKeyStatus;
import com.welbera.keypos.GetPromptMessage;
import com.welbera.keypos.GetRandomData;
import com.welbera.keypos.GetSafeCode;
import com.welbera.keypos.ResetToDefaults;
import com.welbera.keypos.SetCountryCode;
import com.welbera.keypos.SetCurrencyCode;
import com.welbera.keypos.SetDeviceSN;
import com.welbera.keypos.SetPhoneType;
import com.welbera.keypos.SetPromptMessage;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util.ThreeDes;
import ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK.util.demoUtil;

public class ChooseCommand {

	/**
	 * Static, so a value set through any instance applies to all of them; the setter keeps the
	 * caller's array reference.
	 */
	private static byte[] randomNum = new byte[16];
	
	/**
	 * Keeps the caller's array itself, so later changes to that array also change the key that
	 * case 1 derives.
	 */
	public void setRandomNum(byte[] randomNum) {
		ChooseCommand.randomNum = randomNum;
	}

	public void initCmd(int c) {
		switch (c) {
		case 0:
			demoUtil.updateCmd(new GetRandomData(16));//获得随机数
			break;
		case 1:
			// 设备初始密钥
			byte[] InitialKey = new byte[]{(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};
			// The result depends on whatever randomNum holds when this case runs.
			byte[]  RealKey = ThreeDes.decryptMode(InitialKey, randomNum);
			demoUtil.updateCmd(new ExternAuth(RealKey));//外部认证
			break;
		case 2:
			demoUtil.updateCmd(new ResetToDefaults());//重置回默认值
			break;
		case 6:
			demoUtil.updateCmd(new GetDeviceName());//获取设备名称
			break;
		case 7:
			demoUtil.updateCmd(new GetDeviceFirmwareVersion());//获取固件版本
			break;
		case 8:
			demoUtil.updateCmd(new SetCountryCode(Util.StringToBytes("0643")));//设置国家代码 俄罗斯
			break;
		case 9:
			demoUtil.updateCmd(new SetCurrencyCode(Util.StringToBytes("0643")));//设置货币代码 俄罗斯卢布
			break;
		case 10:
			demoUtil.updateCmd(new SetDeviceSN("12345678".getBytes()));//设置设备序列号
			break;
		case 11:
			demoUtil.updateCmd(new GetDeviceSN());//获得设备序列号
			break;
		case 12:
			demoUtil.updateCmd(new DisplayText((byte)1, "123456".getBytes()));//显示文本
			break;
		case 13:
			demoUtil.updateCmd(new GetSafeCode((byte)16));//获取安全码16字节
			break;
		case 14:
			demoUtil.updateCmd(new SetPhoneType(SetPhoneType.PhoneType.Android));//设置手机类型
			break;
		case 15:
			// Keyed by message id. Id 10 is never set, and ids 5 and 6, and 7 and 8, get the same
			// text.
			Hashtable<Integer, String> nameTable = new Hashtable<Integer, String>();
			nameTable.put(1,  "ВСТАВЬТЕ КАРТУ");
			nameTable.put(2,  "ВРЕМЯ ИСТЕКЛО");
			nameTable.put(3,  "ОТМ. ДЛЯ ВЫХОДА");
			nameTable.put(4,  "ОШИБКА ОПЕРАЦИИ");
			nameTable.put(5,  "ПОДОЖДИТЕ");
			nameTable.put(6,  "ПОДОЖДИТЕ");
			nameTable.put(7,  "ОБРАБОТКА");
			nameTable.put(8,  "ОБРАБОТКА");
			nameTable.put(9,  "ОТКАЗАНО");
			nameTable.put(11,  "УСПЕШНО");
			nameTable.put(12,  "ВВЕДИТЕ PIN");
			nameTable.put(13,  "ОНЛАЙН PIN");
			nameTable.put(14,  "ОФЛАЙН PIN");
			nameTable.put(15,  "ПОСЛ.ПОПЫТКА");
			nameTable.put(16,  "НЕВЕРНЫЙ PIN");
			nameTable.put(17,  "ВЫТАЩИТЕ КАРТУ");
			nameTable.put(18,  "соединения");
			nameTable.put(19,  "НЕТ СОЕДИНЕНИЯ");
			nameTable.put(20,  "Fn ДЛЯ МЕНЮ");
			// If the command cannot be built, the exception is only printed and nothing is queued.
			try {
				demoUtil.updateCmd(new SetPromptMessage(nameTable));//设置提示信息
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 16:
			List<Integer> ids = new ArrayList<Integer>();
			// Asks for ids 1 to 20 inclusive, so id 10 is requested even though case 15 never sets
			// it.
			for (int i = 1; i <=20; i++) {
				ids.add(i);
			}
			demoUtil.updateCmd(new GetPromptMessage(ids));//获得提示消息（提示信息的名称）
			break;
		case 18:
			demoUtil.updateCmd(new GetKeyStatus());//获取密钥状态
			break;
		case 20:
			demoUtil.updateCmd(new CheckICStatus());//检查卡状态
			break;
		}
	}
	}
