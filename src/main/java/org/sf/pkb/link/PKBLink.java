package org.sf.pkb.link;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PKBLink {

	/**
	 * The string constructor stores it trimmed, while setLink stores it as given.
	 */
	protected String m_link = "";
	/**
	 * Filled lazily by getQueryMap, and null means not yet parsed; callers get this map itself, so
	 * changes they make to it persist.
	 */
	protected Map<String,String> m_query_map;

	public PKBLink(){
	}

	public PKBLink(String link){
		m_link = link.trim();
	}

	public String getLink(){
		return m_link;
	}

	public void setLink(String link){
		m_link = link;
		m_query_map = null;
	}

	public static boolean match(String link){
		return 	link.toLowerCase().startsWith("pkb://knowledge/") 
				|| link.toLowerCase().startsWith("res://pkb/knowledge/");
	}

	public boolean isPKBLink(){
		return PKBLink.match(m_link);
	}

	public String getProtocol(){
		if(m_link.toLowerCase().startsWith("pkb://")){
			return "pkb://";
		}else{
			return "res://pkb/";
		}
	}

	public String getPath(){
		int start = 0;
		int queryStart = -1;

		if(m_link.toLowerCase().startsWith("pkb://")){
			start = "pkb://".length();
		}else{
			start = "res://pkb/".length();
		}
		queryStart = m_link.indexOf('?');
		if(queryStart < 0){
			return m_link.substring(start);
		}else{
			return m_link.substring(start, queryStart);
		}
	}

	private String getQueryString(){
		int pos = m_link.indexOf('?');
		if(pos < 0){
			return "";
		}else{
			return m_link.substring(pos+1);
		}
	}
	
	public Map<String,String> getQueryMap(){
		if(m_query_map != null){
			return m_query_map;
		}
		String query = getQueryString();
		String[] params = query.split("&");
		Map<String,String> map = new HashMap<String,String>();
		for(String param : params){
			if(param.trim().length() == 0){
				continue;
			}
			// With "a=b=c", the value is "b", and with "a=" or "a" it is "". For duplicate names,
			// the last value wins.
			String[] pair = param.split("=", -1);
			String name = pair[0];
			String value = pair.length > 1 ? pair[1] : "";
			try{

				// A value that fails to decode, such as one with a bad percent escape, drops the
				// whole parameter.
				value = URLDecoder.decode(value, "UTF-8");
				map.put(name, value);
			}catch(Exception ex){
			}
		}
		m_query_map = map;
		return map;
	}

	/**
	 * Repeated names keep every value in order, and the map is rebuilt on each call; "tag=a&tag=b"
	 * gives tag mapped to [a, b]. A value that fails to decode leaves its name mapped, possibly to
	 * an empty list.
	 */
	public Map<String,List<String>> getQueryMapAsList(){
		String query = getQueryString();
		String[] params = query.split("&");
		Map<String,List<String>> map = new HashMap<String,List<String>>();
		for(String param : params){
			if(param.trim().length() == 0){
				continue;
			}
			String[] pair = param.split("=", -1);
			String name = pair[0];
			String value = pair.length > 1 ? pair[1] : "";
			List<String> list = map.get(name);
			if(list == null){
				list = new ArrayList<String>();
			}
			try{
				value = URLDecoder.decode(value, "UTF-8");
				list.add(value);
			}catch(Exception ex){
			}
			map.put(name, list);
		}
		return map;
	}

	/**
	 * Prints "knowledge/get" once for each scheme.
	 */
	public static void main(String args[]) throws Exception{
		String str = "res://pkb/knowledge/get?id=nnnn";
		PKBLink link = new PKBLink(str);
		System.out.println(link.getPath());
		str = "pkb://knowledge/get?id=nnnn";
		link = new PKBLink(str);

		System.out.println(link.getPath());
	}
}
