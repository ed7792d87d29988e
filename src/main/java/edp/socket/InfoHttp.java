/*
 * Collects one parsed HTTP request: its method, its path without the query, its headers and its
 * parameters. Headers are looked up case-insensitively, and every value of a repeated header is
 * kept. Query and form pairs are URL-decoded into MessageHttp entries, with repeated keys joined
 * by CRLF. isMultiPart also records the boundary, so it must run before getBoundary returns
 * anything but an empty string.
 */
package edp.socket;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import mvc.system.StringBuilderCustom;

public class InfoHttp {

	private Map<String, ArrayList<String>> mapHeader=new TreeMap<String, ArrayList<String>>(String.CASE_INSENSITIVE_ORDER);
	private String method="";
	private String queryString="";
	private Map<String , MessageHttp> listKeyValue=new HashMap<String, MessageHttp>();
	private String boundary="";
	public void setMethod(String info) {
		method=info;
	}
	public InfoHttp() {
		super();
	}
	
	/**
	 * Splits at the first colon only: "Host: a:8080" stores "a:8080" under Host. A line with no
	 * colon is ignored.
	 */
	public void decodeHeader(String info) {
		int debut = info.indexOf(':');
		if (debut != -1) {
			String suite = info.substring(0, debut);
			ArrayList<String> listValue =mapHeader.get(suite);
			if (listValue==null) {
				mapHeader.put(suite, listValue=new ArrayList<String>());
			}
			listValue.add(info.substring(debut+1).trim());
		}
	}
	public ArrayList<String> getHeader(String key) {
		return mapHeader.get(key);
	}
	public String getContentType() {
		ArrayList<String> liste= mapHeader.get("Content-Type");
		if (liste != null && liste.size()!=0) {
			return liste.get(0);
		}
		return null;
	}
	public boolean isMultiPart() {
		boolean multiPart=false;
		try {
			boundary = "";
			// A missing Content-Type raises a NullPointerException that is swallowed, giving false
			// with an empty boundary. "multipart/form-data; boundary=\"ab\"" gives true and the
			// boundary ab.
			String[] listeContent = getContentType().split(";");
			String []chaineValue;
			for (int index=0; index<listeContent.length; index++) {
				chaineValue = listeContent[index].trim().split("=", 2);
				if (chaineValue[0].equalsIgnoreCase("multipart/form-data")) {
					multiPart=true;
				}else if (chaineValue[0].equalsIgnoreCase("boundary")) {
					boundary=chaineValue[1].replace("\"", "");
				}
			}
		}catch (Exception e) {

		}
		return multiPart;
	}
	public String getBoundary() { return boundary;}
	public void setQueryString(String queryString) {
		// "/api?x=1" keeps "/api" as the query string and adds x=1 as a parameter.
		int debut = queryString.indexOf('?');
		if ( debut== -1) {
			this.queryString=queryString;
		}else {
			addKeyValue(queryString.substring(debut+1));
			this.queryString=queryString.substring(0,debut);
		}
	}

	public void addKeyValue(String stringUrl) {
		String []listeValeur = stringUrl.split("&");
		for (String valeur:listeValeur) {
			int start = valeur.indexOf('=');
			if (start != -1) {
				// A malformed escape such as "%zz" makes decoding fail, so the raw key and value
				// are stored instead; a pair without '=' gets an empty value.
				try {
					addKeyValue(URLDecoder.decode(valeur.substring(0,start), StandardCharsets.UTF_8), URLDecoder.decode(valeur.substring(start+1), StandardCharsets.UTF_8));
				} catch (IllegalArgumentException e) {
					addKeyValue(valeur.substring(0,start), valeur.substring(start+1));
				}
			} else
				addKeyValue(valeur, "");
		}
	}
	public MessageHttp addKeyValue(String key, String value) {
		MessageHttp messageHttp = listKeyValue.get(key);
		if (messageHttp == null) {
			listKeyValue.put(key, messageHttp= new MessageHttp());
		}
		StringBuilderCustom strBuild = messageHttp.getContenu();
		// Repeated keys accumulate: "a=1&a=2" leaves "1\r\n2" under a.
		if (strBuild.length() !=0) {
			strBuild.append("\r\n");
		}
		strBuild.append(value);
		return messageHttp;
	}
	public String getMethod() { return method; }
	public String getQueryString() { return queryString; }
	public Map<String, MessageHttp> getKeyValue() { return listKeyValue; }
}
