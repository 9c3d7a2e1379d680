package org.sf.pkb.link;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.sf.pkb.util.P;
import org.sf.pkb.util.io.FileUtil;

public class PKBFileLink extends PKBLink{

	public PKBFileLink(String link) {
		super(link);
	}
	
	public static boolean match(String link){
		String lStr = link.toLowerCase();
		return 	lStr.startsWith("pkb://img/") 
				|| lStr.startsWith("pkb://img?")
				|| lStr.startsWith("res://pkb/img/") 
				|| lStr.startsWith("res://pkb/img?")
				|| lStr.startsWith("pkb://file/") 
				|| lStr.startsWith("pkb://file?")
				|| lStr.startsWith("res://pkb/file/") 
				|| lStr.startsWith("res://pkb/file?");
	}
	
	@Override
	public String getPath(){
		String path =super.getPath();
		int pos = path.indexOf('/');
		if(pos >= 0){
			path = path.substring(pos+1);
		}else{
			path = "";
		}
		// If decoding fails, the undecoded path is kept.
		try{
			path = URLDecoder.decode(path, "UTF-8");
		}catch(Exception ex){
		}
		Map<String,String> map = super.getQueryMap();
		String pathFromURI = map.get("path");
		// A blank path parameter is ignored, so the path from the link itself stays in use.
		if(pathFromURI != null && pathFromURI.trim().length() > 0){
			path = pathFromURI;
		}
		path = FileUtil.normalizePath(path);
		return path;
	}
	
	public String getHTMLText(){
		try{
			// Images get no link text; the img tag alone shows them.
			if(isImage()){
				return "";
			}
			Map<String,String> map = super.getQueryMap();
			String text = map.get("text");
			
			// Link text falls back from the text parameter to title, then to the file name.
			if(text == null || text.length() == 0)
			{
				text = map.get("title");
				if(text == null || text.length() == 0){
					// For "docs\sub/report.pdf" the later of the last backslash and last slash
					// marks the start, giving "report.pdf"; a trailing '?' part, if any, is cut
					// off.
					String path = getPath();
					int lastBackslash = path.lastIndexOf('\\');
					int lastSlash = path.lastIndexOf('/');
					int pos = Math.max(lastBackslash, lastSlash);
					int start = 0;
					int end = path.length();
					if(pos >= 0){
						start = pos+1;
					}
					pos = path.lastIndexOf('?');
					if(pos >= 0){
						end = pos;
					}
					text = path.substring(start, end);
					
				}
			}
			
			if(text == null){
				text = "";
			}
			
			return text;
		}catch(Exception ex){
			return "error";
		}
	}
	
	/**
	 * Shared by all instances; it is filled by the first getBasePath call and cleared only by
	 * resetCacheBaseDir, which must be called for a changed resource directory to take effect.
	 */
	private static String m_cache_base_dir = null;
	public static void resetCacheBaseDir(){
		m_cache_base_dir = null;
	}
	private String getBasePath(){
		if(m_cache_base_dir != null){
			return m_cache_base_dir;
		}
		String resPath = P.DIR.getPKBResourcePath();
		if(!resPath.endsWith(File.separator)){
			resPath += File.separatorChar;
		}
		m_cache_base_dir = "file:///"+ resPath;
		return m_cache_base_dir;
	}
	
	/**
	 * The same string that getHTMLBeginTag writes, escaped, as href or src when no override is
	 * given.
	 */
	public String getFinalPath(){
		return getBasePath()+getPath();
	}
	
	public String getHTMLBeginTag(){
		String tag = "a";
		if(isImage()){
			tag = "img";
		}
		Map<String,String> map = super.getQueryMap();
		
		StringBuffer attrBuf = new StringBuffer();
		
		// Every query parameter except text, path and type becomes a tag attribute. A src or href
		// parameter replaces the generated one. Names that are not plain attribute names, event
		// handlers such as onclick, and a src or href whose scheme runs script are left out.
		Iterator<String> itr = map.keySet().iterator();
		HashSet<String> processedKey = new HashSet<String>();
		// Only the flag that matches the tag is checked later, so src suppresses the generated src
		// on img and href suppresses the generated href on a.
		boolean overwriteSrc = false;
		boolean overwriteHref = false;
		while(itr.hasNext()){
			String key = itr.next();
			String value = map.get(key);
			if( key.compareToIgnoreCase("text") == 0
			||	key.compareToIgnoreCase("path") == 0
			||  key.compareToIgnoreCase("type") == 0
			||  !key.matches("[A-Za-z][-\\w]*")
			||  key.toLowerCase().startsWith("on")
			||  ((key.compareToIgnoreCase("src") == 0 || key.compareToIgnoreCase("href") == 0) && isScriptURL(value))){
				continue;
			}
			if(key.compareToIgnoreCase("src") == 0){
				overwriteSrc = true;
			}
			if(key.compareToIgnoreCase("href") == 0){
				overwriteHref = true;
			}
			if(processedKey.contains(key.toLowerCase())){
				continue;
			}else{
				attrBuf.append(' ').append(escapeAttr(key)).append('=').append('"').append(escapeAttr(value)).append('"');
			}
		}
		
		StringBuffer tagBuf = new StringBuffer();
		tagBuf.append('<').append(tag);
		String path = getPath();
		// The generated href or src is escaped too, so a quote in the resource path cannot end the
		// attribute early.
		if(tag.compareToIgnoreCase("a") == 0){
			if(!overwriteHref){
				tagBuf.append(" href=\"").append(escapeAttr(getBasePath() + path)).append('"');
			}
		}else if(tag.compareToIgnoreCase("img") == 0){
			if(!overwriteSrc){
				tagBuf.append(" src=\"").append(escapeAttr(getBasePath() + path)).append('"');
			}
		}
		
		if(isImage()){
			tagBuf.append(attrBuf).append(">");
		}else{
			tagBuf.append(attrBuf).append(" TARGET=\"_BLANK\">");
		}
		return tagBuf.toString();
	}
	
	/**
	 * True for a URL such as "javascript:..." or "vbscript:..."; blanks and control characters in it
	 * are ignored, as a browser ignores them.
	 */
	private static boolean isScriptURL(String url){
		// "Java\tScript:x" becomes "javascript:x" and so is rejected.
		String scheme = url.replaceAll("[\\x00-\\x20]", "").toLowerCase();
		return scheme.startsWith("javascript:") || scheme.startsWith("vbscript:");
	}
	
	/**
	 * A null input gives "". For example, a"b becomes a&quot;b.
	 */
	private static String escapeAttr(String s){
		if(s == null){
			return "";
		}
		// Only these five characters are replaced; every other character is copied unchanged.
		StringBuffer buf = new StringBuffer(s.length());
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch(c){
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}
	
	/**
	 * Uses the same isImage test as getHTMLBeginTag, so both tags for one link agree.
	 */
	public String getHTMLEndTag(){
		String tag = "</a>";
		if(isImage()){
			tag = "</img>";
		}
		return tag;
	}
	
	private boolean isImage(){
		boolean isImg = false;
		isImg = 	 m_link.toLowerCase().startsWith("pkb://img") 
					|| m_link.toLowerCase().startsWith("res://pkb/img");
		if(isImg){
			return true;
		}
		Map<String,String> map = super.getQueryMap();
		String type = map.get("type");
		if(type != null){
			if(type.compareTo("image") == 0){
				return true;
			}
		}
		return false;
	}
}
