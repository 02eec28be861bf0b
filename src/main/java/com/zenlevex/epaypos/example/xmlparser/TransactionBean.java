/*
 * Holds one transaction's type, card type, amount and other amount as TLV rows set by element
 * name. Empty values are ignored, and getBytes joins the rows with TLVUtil.getHexTLV1 rather than
 * getHexTLV, with no ending row.
 */
package com.zenlevex.epaypos.example.xmlparser;

import android.text.TextUtils;

import com.example.epaypos600demo.FTStrUtil;
import com.example.epaypos600demo.TLVUtil;

public class TransactionBean extends XmlDataBean {

	private String[][] tlv = {
			{"9C", "transType", ""},
			{"1F12", "cardType", ""},
			{"9F02", "amount", ""},
			{"9F03", "otherAmount", ""},
	};

	@Override
	public void setTagValue(String tag, String... values) {
		if (TextUtils.isEmpty(values[0]))
			return;
		for (int i = 0; i < tlv.length; i++) {
			if (tag.equals(tlv[i][1])) {
				tlv[i][2] = values[0];
				break;
			}
		}


	}

	@Override
	public byte[] getBytes() {
		String tlvStr = "";
		for (int i = 0; i < tlv.length; i++) {
			tlvStr += TLVUtil.getHexTLV1(tlv[i][0], tlv[i][2]);
		}
		return FTStrUtil.hexStringToBytes(tlvStr);
	}
}
