/*
 * Resolves knowledge/get links to knowledge records in the database and builds display labels for
 * them. Both methods read the same query parameters with the same precedence: id first, then a
 * non-blank subject, keywords or query. click returns at most one record, while getLabel returns
 * text and looks up a record only for an id. A null link, another path, or no usable parameter
 * gives an empty list or an empty string.
 */
package org.sf.pkb.link;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;

public class PKBLinkHelper {

	public static List<KnowledgeInfo> click(PKBLink link) throws Exception{
		List<KnowledgeInfo> list = new ArrayList<KnowledgeInfo>();
		if(link == null){
			return list;
		}
		String path = link.getPath();
		// The path comparison ignores case, so "Knowledge/Get" is accepted.
		if(path.compareToIgnoreCase("knowledge/get") == 0){
			Map<String, String> params = link.getQueryMap();
			String id = params.get("id");
			String subject = params.get("subject");
			String keywords = params.get("keywords");
			String query = params.get("query");

			// A present id takes precedence even if it is empty or not numeric, in which case
			// Integer.parseInt throws NumberFormatException to the caller.
			if(id != null){
				int numericId = Integer.parseInt(id);
				KnowledgeInfo info = DBHelper.getKnowledgeByID(numericId);
				if(info != null){
					list.add(info);
				}
			}else if(subject != null && subject.trim().length() > 0){
				// Up to 50 matches are requested, but only the first is returned.
				List<KnowledgeInfo> results = DBHelper.searchField("subject",
						subject, 50);
				if(results.size() > 0){
					list.add(results.get(0));
				}
			}else if(keywords != null && keywords.trim().length() > 0){
				List<KnowledgeInfo> results = DBHelper.searchField("keywords",
						keywords, 50);
				if(results.size() > 0){
					list.add(results.get(0));
				}
			}else if(query != null && query.trim().length() > 0){
				List<KnowledgeInfo> results = DBHelper.search(query);
				if(results.size() > 0){
					list.add(results.get(0));
				}
			}
		}
		return list;
	}

	public static String getLabel(PKBLink link) throws Exception{
		if(link == null){
			return "";
		}
		String path = link.getPath();
		if(path.compareToIgnoreCase("knowledge/get") == 0){
			Map<String, String> params = link.getQueryMap();
			String id = params.get("id");
			String subject = params.get("subject");
			String keywords = params.get("keywords");
			String query = params.get("query");

			if(id != null){
				// Here a bad or unknown id does not throw; it falls back to a label naming the id,
				// so id=abc gives "knowledge with ID:abc".
				try{
					int numericId = Integer.parseInt(id);
					KnowledgeInfo info = DBHelper.getKnowledgeByID(numericId);
					if(info != null){
						return info.getSubject();
					}
				}catch(Exception ex){
				}
				return "knowledge with ID:" + id;
			}else if(subject != null && subject.trim().length() > 0){
				// The subject is returned as given, without a database lookup.
				return subject;
			}else if(keywords != null && keywords.trim().length() > 0){
				return "knowledge with keywords:\"" + keywords + "\""; 
			}else if(query != null && query.trim().length() > 0){
				return "knowledge match :\"" + query + "\"";
			}
		}
		return "";
	}
}
