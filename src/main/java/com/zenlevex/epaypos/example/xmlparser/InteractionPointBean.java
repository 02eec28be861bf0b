/*
 * Static lookup table that pairs interaction-point codes 01 to 0C with newline-terminated display
 * text and ends with a 0000 EndingMark row; the middle column is empty except in that row.
 */
package com.zenlevex.epaypos.example.xmlparser;

public class InteractionPointBean {

	public static String[][] tlv = {
			{"01", "", "EMV Select\n"},

			{"02", "", "EMV GPO\n"},
			{"03", "", "EMV ReadRecord\n"},
			{"04", "", "EMV Offline Data Authentication\n"},
			{"05", "", "EMV Process Limit\n"},
			{"06", "", "EMV Card Holder Verify\n"},
			{"07", "", "EMV Terminal Risk Manage\n"},
			{"08", "", "EMV Terminal Action Analysis\n"},
			{"09", "", "EMV Issuer Authentication\n"},

			{"0A", "", "EMVCL Select\n"},
			{"0B", "", "EMVCL GPO\n"},
			{"0C", "", "EMVCL Read Record\n"},

			{"0000", "EndingMark", "EndingMark"},
	};
}
