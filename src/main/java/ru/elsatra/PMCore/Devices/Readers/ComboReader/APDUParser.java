/*
 * Pairs EMV tags, as upper-case hex text, with readable names for labeling the records TlvUtils
 * splits out of card data.
 */
package ru.elsatra.PMCore.Devices.Readers.ComboReader;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * EMV tags of the card data and their names.
 */
public class APDUParser {
    /**
     * This is a list of pairs, not a map, so a lookup must scan it in order. Tags from TlvUtils
     * keep the letter case of their input, so a lower-case tag such as 5f20 matches no entry here
     * under equals.
     */
    public static final List<Pair<String, String>> map = new ArrayList<>();

    static {
        // One-byte tags: the low five bits of the first byte are not all set (0x4F & 0x1F = 0x0F),
        // so TlvUtils ends the tag after that byte.
        map.add(new Pair<>("4F", "Application Identifier (AID)"));
        map.add(new Pair<>("50", "Application Label"));
        map.add(new Pair<>("57", "Track 2 Equivalent Data"));
        map.add(new Pair<>("5A", "Application PAN"));
        // Two-byte tags: 0x5F & 0x1F = 0x1F, so TlvUtils reads one more byte, and 0x20 has bit
        // 0x80 clear, which ends the tag at 5F20.
        map.add(new Pair<>("5F20", "Cardholder Name"));
        map.add(new Pair<>("5F24", "Application Expiration Date"));
        map.add(new Pair<>("5F25", "Application Effective Date"));
        map.add(new Pair<>("5F28", "Issuer Country Code"));
        map.add(new Pair<>("5F2A", "Transaction Currency Code"));
        map.add(new Pair<>("5F30", "Service Code"));
        map.add(new Pair<>("5F34", "PAN Sequence Number"));
        // 82, 84, 8A, 91, 95 and 9A to 9C are single-byte tags as well, because their low five
        // bits are never all ones (0x82 & 0x1F = 0x02).
        map.add(new Pair<>("82", "Application Interchange Profile"));
        map.add(new Pair<>("84", "Dedicated File Name"));
        map.add(new Pair<>("8A", "Authorisation Response Code"));
        map.add(new Pair<>("91", "Issuer Authentication Data"));
        map.add(new Pair<>("95", "Terminal Verification Results"));
        map.add(new Pair<>("9A", "Transaction Date"));
        map.add(new Pair<>("9B", "Transaction Status Information"));
        map.add(new Pair<>("9C", "Transaction Type"));
        // The 9F tags take two bytes for the same reason as 5F: 0x9F & 0x1F = 0x1F, and second
        // bytes such as 0x02 have bit 0x80 clear.
        map.add(new Pair<>("9F02", "Amount, Authorised"));
        map.add(new Pair<>("9F03", "Amount, Other"));
        map.add(new Pair<>("9F06", "Application Identifier (AID) - terminal"));
        map.add(new Pair<>("9F07", "Application Usage Control"));
        map.add(new Pair<>("9F09", "Application Version Number"));
        map.add(new Pair<>("9F0D", "Issuer Action Code - Default"));
        map.add(new Pair<>("9F0E", "Issuer Action Code - Denial"));
        map.add(new Pair<>("9F0F", "Issuer Action Code - Online"));
        map.add(new Pair<>("9F10", "Issuer Application Data"));
        map.add(new Pair<>("9F1A", "Terminal Country Code"));
        map.add(new Pair<>("9F1E", "Interface Device Serial Number"));
        map.add(new Pair<>("9F21", "Transaction Time"));
        map.add(new Pair<>("9F26", "Application Cryptogram"));
        map.add(new Pair<>("9F27", "Cryptogram Information Data"));
        map.add(new Pair<>("9F33", "Terminal Capabilities"));
        map.add(new Pair<>("9F34", "Cardholder Verification Method Results"));
        map.add(new Pair<>("9F35", "Terminal Type"));
        map.add(new Pair<>("9F36", "Application Transaction Counter"));
        map.add(new Pair<>("9F37", "Unpredictable Number"));
        map.add(new Pair<>("9F41", "Transaction Sequence Counter"));
        map.add(new Pair<>("9F53", "Transaction Category Code"));
    }
}
