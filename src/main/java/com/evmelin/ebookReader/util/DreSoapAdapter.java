/*
 * Calls three operations of one SOAP 1.1 service and turns their text replies into Java values.
 * Each public wrapper builds matching name and value arrays and passes them to getSoapResponse.
 * That method sends the request and returns the reply as a string. On failure it returns a string
 * starting with "Error" instead of throwing. getAllNewnoteList and getAppModifyInfo parse those
 * replies further and treat any reply without "status=1" as empty, so a failed call ends as an
 * empty list or null.
 */
package com.evmelin.ebookReader.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

public class DreSoapAdapter {

	private static final String NAMESPACE = "urn:DRWS_MOBILE";
	private static final String URL = "https://dict-service.example/ews/API/nusoap/intf_mobile.php";
	
	private static String METHOD_dl_newword = "dl_newword";
	private static String SOAP_ACTION_dl_newword = "#dl_newword";
	
	private static String METHOD_check_sid = "check_sid";
	private static String SOAP_ACTION_check_sid = "#check_sid";
	
	private static String METHOD_get_update_content = "get_update_content";
	private static String SOAP_ACTION_get_update_content = "#get_update_content";
	
	/**
	 * Names and values are paired by index, so both arrays must have the same length. A mismatch
	 * returns the "Error 1" string without any network call.
	 */
	private String getSoapResponse(String Method_Name, String[] param_Name, Object[] param_value){
		String strResult = "";
		if(param_Name.length==param_value.length){
			// Add a web service call, namespace&Method
            SoapObject rpc = new SoapObject(NAMESPACE, Method_Name);
            // Pass the parameters to the server
            for(int i=0; i<param_Name.length; i++){
	            rpc.addProperty(param_Name[i], this.toUtfStr((String)param_value[i]));
            }
            
            // SOAP 1.1 envelope carrying the request
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.bodyOut = rpc;
            AndroidHttpTransport androidHttpTransport= new AndroidHttpTransport(URL);
            androidHttpTransport.debug = true;
            
            try {
                 // The call blocks until the reply arrives or the connection fails.
                 androidHttpTransport.call(null, envelope);
                 Object object = envelope.getResponse();
                 strResult = this.toUtfStr(object.toString());
                 
	         } catch (IOException e) {
	         	// Transport failures and unparseable replies are folded into the returned text,
	         	// with the exception class name and message, so callers only ever see a string.
	         	strResult = "Error 2:"+e.getClass().getName()+e.getMessage();
	         } catch (XmlPullParserException e) {
	         	strResult = "Error 3:"+e.getClass().getName()+e.getMessage();
	         }
		}else{
			strResult = "Error 1: The count of param error!";
		}
		return strResult;
	}
	
	/**
	 * Encodes the string with the platform default charset and decodes those bytes as UTF-8. Where
	 * the default is UTF-8, the text comes back unchanged, and on an unsupported encoding the
	 * input is returned as is.
	 */
	private String toUtfStr(String str){
		String utfStr = str;
		try {
			utfStr = new String(utfStr.getBytes(),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return utfStr;
	}
	
	public String getStrNewWordFiles(String procode, String lastnum, String dictcode){
		String[] param_Name = new String[3];param_Name[0]="p_code";param_Name[1]="l_num";param_Name[2]="dict";
		Object[] param_value = new Object[3];param_value[0]=procode;param_value[1]=lastnum;param_value[2]=dictcode;
		return this.getSoapResponse(METHOD_dl_newword, param_Name, param_value);
	}
	
	/**
	 * Produces one map per entry with the keys name, cnt, dict, num, date and link, all kept as
	 * strings. The list starts empty, so a reply without "status=1", including any "Error" string,
	 * yields an empty list.
	 */
	public List<Map<String, Object>> getAllNewnoteList(String procode, String lastnum, String dictcode){
		List<Map<String, Object>> newnoteArray = new ArrayList<Map<String, Object>>(0);
		String reply = this.getStrNewWordFiles(procode, lastnum, dictcode);
		if(reply.contains("status=1")){
	        // Each entry begins at "name=", so piece 0 is the header and is skipped. Example:
	        // "status=1; name=A; cnt=3; dict=en; num=7; date=D; link=L; " gives one map: name "A",
	        // cnt "3", dict "en", num "7", date "D", link "L".
	        String[] firstArr = reply.split("name=");
	        if(firstArr.length>1){	
	            for(int i=1; i<firstArr.length; i++){
	            	String name = firstArr[i].split("; cnt=")[0];
	            	String cnt_tmp = firstArr[i].split("; cnt=")[1];
	            	String cnt = cnt_tmp.split("; dict=")[0];
	            	String dict_tmp = cnt_tmp.split("; dict=")[1];
	            	String dict = dict_tmp.split("; num=")[0];
	            	String num_tmp = dict_tmp.split("; num=")[1];
	            	String num_str = num_tmp.split("; date=")[0];
	            	String date_tmp = num_tmp.split("; date=")[1];
	            	String date_str = date_tmp.split("; link=")[0];
	            	String link_tmp = date_tmp.split("; link=")[1];
	            	// The link ends at the next "; ", or at the end of the entry if none follows.
	            	String link = link_tmp.split("; ")[0];
	            	Map<String, Object> newnote = new HashMap<String, Object>();
	            	newnote.put("name", name);
	            	newnote.put("cnt", cnt);
	            	newnote.put("dict", dict);
	            	newnote.put("num", num_str);
	            	newnote.put("date", date_str);
	            	newnote.put("link", link);
	            	newnoteArray.add(newnote);
	            }
	        }	
        }
		return newnoteArray;
	}
	
	/**
	 * Returns the raw check_sid reply, including any "Error" string.
	 */
	public String getMacCheckInfo(String code, String sid){
		String[] param_Name = new String[2];param_Name[0]="code";param_Name[1]="sid";
		Object[] param_value = new Object[2];param_value[0]=code;param_value[1]=sid;
		return this.getSoapResponse(METHOD_check_sid, param_Name, param_value);
	}	
	
	public String getStrAppModifyInfo(String p_code, String type, String lang){
		String[] param_Name = new String[3];param_Name[0]="p_code";param_Name[1]="type";param_Name[2]="lang";
		Object[] param_value = new Object[3];param_value[0]=p_code;param_value[1]=type;param_value[2]=lang;
		return this.getSoapResponse(METHOD_get_update_content, param_Name, param_value);
	}
	
	/**
	 * Returns null unless the reply contains "status=1". Otherwise each field is the text between
	 * the first occurrence of its opening and closing tag, e.g. "<version>2.1</version>" gives
	 * "2.1".
	 */
	public ApkInfo getAppModifyInfo(String p_code, String type, String lang){
		String strProinfo = this.getStrAppModifyInfo(p_code, type, lang);
		ApkInfo apkInfo = null;
		if(strProinfo.contains("status=1")){
			String appname = strProinfo.split("<name>")[1].split("</name>")[0];
			String version = strProinfo.split("<version>")[1].split("</version>")[0];
			String language = strProinfo.split("<language>")[1].split("</language>")[0];
			String modifydate = strProinfo.split("<date>")[1].split("</date>")[0];
			String description = strProinfo.split("<description>")[1].split("</description>")[0];
			String apkUrl = strProinfo.split("<apkUrl>")[1].split("</apkUrl>")[0];
			
			apkInfo = new ApkInfo();
			apkInfo.setAppname(appname);
			apkInfo.setVersion(version);
			apkInfo.setLanguage(language);
			apkInfo.setModifydate(modifydate);
			apkInfo.setDescription(description);
			apkInfo.setApkurl(apkUrl);
		}
		return apkInfo;
	}
}
