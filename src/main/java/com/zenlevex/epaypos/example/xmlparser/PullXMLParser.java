/*
 * Turns a configuration XML stream into a list of TLV data beans, one bean per record element.
 * parseXMLFile walks the pull-parser events once, and the decoder type picks which element opens a
 * record and which bean class it creates. Child elements between a record's start and end tags go
 * to that bean's setTagValue. The matching end tag logs the bean's bytes in hex and appends the
 * bean to the list. Only one bean is open at a time, held in a local variable.
 */
package com.zenlevex.epaypos.example.xmlparser;

import android.util.Xml;

import com.zenlevex.epaypos.sdk.utils.Convection;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.elsatra.PMCore.Logger;

public class PullXMLParser
{

	/**
	 * Element names that open and close records; the CAPUBKEY constant holds the text PUBKEY,
	 * while case 7 also matches a literal CAPUBKEY element.
	 */
	private static final String MESSAGE = "message";
	private static final String EMV = "EMV";
	private static final String EMVCL = "EMVCL";
	private static final String PARAMS = "Parameters";
	/**
	 * 公钥节点
	 */
	private static final String CAPUBKEY = "PUBKEY";
	/**
	 * 黑名单
	 */
	private static final String CRL = "CRL";
	private static final String EXCEPTIONlIST = "EXCEPTIONlIST";
	private static final String ENTRYP = "EntryPoint";
	private static final String DRL = "DRL";

	/**
	 * Parses the input stream into a list of data beans of the given type.
	 * 
	 * @param pull_decoder_type  kind of XML document (0 to 10)
	 * @param inStream  XML input
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public static List<XmlDataBean> parseXMLFile(int pull_decoder_type, InputStream inStream)
			throws XmlPullParserException, IOException
	{
		// The list is created on START_DOCUMENT; the current bean exists only from its record
		// start tag to its end tag.
		List<XmlDataBean> dataBeanList = null;
		XmlDataBean xmlDataBean = null;
		// 由android.util.Xml创建一个XmlPullParser实例
		XmlPullParser parser = Xml.newPullParser();
		// 设置输入流 并指明编码方式
		parser.setInput(inStream, "UTF-8");
		// Each pass handles one event, and next() at the bottom advances until END_DOCUMENT.
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
				// 文档开始事件,可以进行数据初始化处理
				case XmlPullParser.START_DOCUMENT:
					Logger.Companion.e("PullXMLParser", "PullXMLParser enter START_DOCUMENT");
					dataBeanList = new ArrayList<XmlDataBean>();
					break;
				// 开始元素事件
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					// Each case has the same shape: a wrapper element is skipped, the record
					// element creates a new bean, and every other element is treated as a field of
					// the current bean.
					switch (pull_decoder_type)
					{
						case 0: // output template
							if(name.equals("Body"))
							{
								Logger.Companion.e("PullXMLParser","PullOutputTemplateParse enter Body");
							}
							else if(name.equals(MESSAGE))
							{
								xmlDataBean = new OutputTemplateBean();
								// Attributes are taken by index, not by name, so their order in
								// the XML decides which bean slot each value fills.
								xmlDataBean.setTagValue(name, parser.getAttributeValue(0), parser.getAttributeValue(1), parser.getAttributeValue(2));
							}
							else
							{
								// This inner next() consumes the field's own text, e.g. for
								// <StatusCheck>01</StatusCheck> it returns TEXT 01, and the loop's
								// next() then reaches the field's END_TAG; for an empty element it
								// returns that END_TAG directly, an empty string is passed, and
								// the END_TAG switch never sees that element.
								if(parser.next() == XmlPullParser.TEXT)
									xmlDataBean.setTagValue(name, parser.getText().replace(" ", ""));
								else
									xmlDataBean.setTagValue(name, "");
							}
							break;
						case 1: // EMV acquirer params
							// GlobalParams is a wrapper with no fields; matching it here keeps it
							// out of the field branch.
							if(name.equals("GlobalParams"))
							{
							}
							else if(name.equals(EMV))
							{
								xmlDataBean = new EMVAcquirerParamsBean();
							}
							else
							{
								// Types 0 to 2 remove spaces from the text, e.g. 9F 02 becomes
								// 9F02; the other types pass the text unchanged.
								if(parser.next() == XmlPullParser.TEXT)
									xmlDataBean.setTagValue(name, parser.getText().replace(" ", ""));
								else
									xmlDataBean.setTagValue(name, "");
							}
							break;
						case 2: // EMVCL acquirer params
							if(name.equals("GlobalParams"))
							{
							}
							else if(name.equals(EMVCL))
							{
								xmlDataBean = new EMVCLAcquirerParamsBean();
							}
							else
							{
								if(parser.next() == XmlPullParser.TEXT)
									xmlDataBean.setTagValue(name, parser.getText().replace(" ", ""));
								else
									xmlDataBean.setTagValue(name, "");
							}
							break;
						case 3: // EMV app params
							// For types 3 and 4 the EMV or EMVCL element is the wrapper, and each
							// Parameters element opens a record.
							if(name.equals(EMV))
							{
							}
							else if(name.equals(PARAMS))
							{
								xmlDataBean = new EMVAppParamsBean();
								xmlDataBean.setTagValue(name, parser.getAttributeValue(0));
							}
							else
							{
								if(parser.next() == XmlPullParser.TEXT)
									xmlDataBean.setTagValue(name, parser.getText());
								else
									xmlDataBean.setTagValue(name, "");
							}
							break;
						case 4: // EMVCL app params
							if(name.equals(EMVCL))
							{
							}
							else if(name.equals(PARAMS))
							{
								xmlDataBean = new EMVCLAppParamsBean();
								xmlDataBean.setTagValue(name, parser.getAttributeValue(0), parser.getAttributeValue(1),parser.getAttributeValue(2));
							}
							else
							{
								if(parser.next() == XmlPullParser.TEXT)
									xmlDataBean.setTagValue(name, parser.getText());
								else
									xmlDataBean.setTagValue(name, "");
							}
							break;
						case 5: // EMVCL entry point
							if(name.equals("Body"))
							{
							}
							else if(name.equals(ENTRYP))
							{
								xmlDataBean = new EMVCLEntryPointBean();
								xmlDataBean.setTagValue(name, parser.getAttributeValue(0), parser.getAttributeValue(1),
														parser.getAttributeValue(2));
							}
							else
							{
								if(parser.next() == XmlPullParser.TEXT)
									xmlDataBean.setTagValue(name, parser.getText());
								else
									xmlDataBean.setTagValue(name, "");
							}
							break;
						case 6: // EMVCL DRL
							if(name.equals("Body"))
							{
							}
							else if(name.equals(DRL))
							{
								xmlDataBean = new EMVCLDRLBean();
								xmlDataBean.setTagValue(name, parser.getAttributeValue(0));
							}
							else
							{
								if(parser.next() == XmlPullParser.TEXT)
									xmlDataBean.setTagValue(name, parser.getText());
								else
									xmlDataBean.setTagValue(name, "");
							}
							break;
						case 7: // CA public keys
							// The literal CAPUBKEY element is the wrapper; each PUBKEY element,
							// which the CAPUBKEY constant names, opens a key record with two
							// attributes.
							if(name.equals("CAPUBKEY"))
							{
							}
							else if(name.equals(CAPUBKEY))
							{
								xmlDataBean = new CAPubKeyBean();
								xmlDataBean.setTagValue(name, parser.getAttributeValue(0), parser.getAttributeValue(1));
							}
							else
							{
								if(parser.next() == XmlPullParser.TEXT)
									xmlDataBean.setTagValue(name, parser.getText());
								else
									xmlDataBean.setTagValue(name, "");
							}
							break;
						case 8: // CRL
							if(name.equals("Body"))
							{
							}
							else if(name.equals(CRL))
							{
								xmlDataBean = new CRLBean();
								xmlDataBean.setTagValue(name, parser.getAttributeValue(0));
							}
							else
							{
								if(parser.next() == XmlPullParser.TEXT)
									xmlDataBean.setTagValue(name, parser.getText());
								else
									xmlDataBean.setTagValue(name, "");
							}
							break;
						case 9: // exception list
							if(name.equals("Body"))
							{
							}
							else if(name.equals(EXCEPTIONlIST))
							{
								xmlDataBean = new ExceptionListBean();
								xmlDataBean.setTagValue(name, parser.getAttributeValue(0));
							}
							else
							{
								if(parser.next() == XmlPullParser.TEXT)
									xmlDataBean.setTagValue(name, parser.getText());
								else
									xmlDataBean.setTagValue(name, "");
							}
							break;
						case 10: // DEK
							// DEK opens its record without attributes, and a field that is not
							// followed by text is not passed to the bean at all.
							if(name.equals("DEK"))
							{
								xmlDataBean = new DEKBean();
							}
							else
							{
								if(parser.next() == XmlPullParser.TEXT)
									xmlDataBean.setTagValue(name, parser.getText());
							}
							break;
						// Any other decoder type creates no beans, so the list stays empty.
						default:
							break;
					}
					break;
				// 结束元素事件
				case XmlPullParser.END_TAG:
					// On the closing tag of the record element for this decoder type, the bean is
					// logged as hex, appended, and cleared so the next record starts fresh.
					name = parser.getName();
					switch (pull_decoder_type)
					{
						case 0:
							if(name.equals(MESSAGE))
							{
								Logger.Companion.e("PullXMLParser", "Output_Template_Type --- " + "outputTemplateBean tlv:" + Convection.Bytes2HexString(xmlDataBean.getBytes()));
								dataBeanList.add(xmlDataBean);
								xmlDataBean = null;
							}
							break;
						case 1:
							if(name.equals(EMV))
							{
								Logger.Companion.e("PullXMLParser", "EMV_AcquirerParams_Type --- " + "emvAcquirerParamsBean tlv: " + Convection.Bytes2HexString(xmlDataBean.getBytes()));
								dataBeanList.add(xmlDataBean);
								xmlDataBean = null;
							}
							break;
						case 2:
							if(name.equals(EMVCL))
							{
								Logger.Companion.e("PullXMLParser", "EMVCLAcquirerParamsType  --- " + "emvclAcquirerParamsBean tlv: " + Convection.Bytes2HexString(xmlDataBean.getBytes()));
								dataBeanList.add(xmlDataBean);
								xmlDataBean = null;
							}
							break;
						case 3:
						// Types 3 and 4 share the Parameters record element, so one branch closes
						// both.
						case 4:
							if(name.equals(PARAMS))
							{
								Logger.Companion.e("PullXMLParser", "App_Params_Type --- " + "appParamsBean tlv: " + Convection.Bytes2HexString(xmlDataBean.getBytes()));
								dataBeanList.add(xmlDataBean);
								xmlDataBean = null;
							}
							break;
						case 5:
							if(name.equals(ENTRYP))
							{
								Logger.Companion.e("PullXMLParser", "EMVCL_Entry_Point_Type  --- " + "emvclEntryPointBean tlv: " + Convection.Bytes2HexString(xmlDataBean.getBytes()));
								dataBeanList.add(xmlDataBean);
								xmlDataBean = null;
							}
							break;
						case 6:
							if(name.equals(DRL))
							{
								Logger.Companion.e("PullXMLParser", "EMVCL_DRL  --- " + "DRLBean tlv: " + Convection.Bytes2HexString(xmlDataBean.getBytes()));
								dataBeanList.add(xmlDataBean);
								xmlDataBean = null;
							}
							break;
						case 7:
							if(name.equals(CAPUBKEY))
							{
								Logger.Companion.e("PullXMLParser", "CAPUBKEY  --- " + "CAPUBKEYBean tlv: " + Convection.Bytes2HexString(xmlDataBean.getBytes()));
								dataBeanList.add(xmlDataBean);
								xmlDataBean = null;
							}
							break;
						case 8:
							if(name.equals(CRL))
							{
								Logger.Companion.e("PullXMLParser", "CRL --- " + "CRLBean tlv: " + Convection.Bytes2HexString(xmlDataBean.getBytes()));
								dataBeanList.add(xmlDataBean);
								xmlDataBean = null;
							}
							break;
						case 9:
							if(name.equals(EXCEPTIONlIST))
							{
								Logger.Companion.e("PullXMLParser", "EXCEPTIONlIST  --- " + "EXCEPTIONlISTBean tlv: " + Convection.Bytes2HexString(xmlDataBean.getBytes()));
								dataBeanList.add(xmlDataBean);
								xmlDataBean = null;
							}
							break;
						case 10:
							// The DEK record is appended without its bytes being logged.
							if(name.equals("DEK"))
							{
								dataBeanList.add(xmlDataBean);
								xmlDataBean = null;
							}
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
			eventType = parser.next();
		}
		// Returns the beans in document order.
		return dataBeanList;
	}
}
