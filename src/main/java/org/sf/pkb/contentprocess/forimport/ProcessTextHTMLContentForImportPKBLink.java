package org.sf.pkb.contentprocess.forimport;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sf.pkb.contentprocess.ProcessContent;

/**
 * Rewrites the ids of knowledge links, in text or HTML content, from the source's ids to the ids
 * the items got when imported. Ids not in the map stay as they are.
 */
public class ProcessTextHTMLContentForImportPKBLink extends ProcessContent {

    public HashMap<Integer, Integer> OLD_NEW_ID_MAP = new HashMap<Integer, Integer>();

    private static final Pattern LINK_ID = Pattern.compile("((?:pkb://|res://pkb/)knowledge/get\\?id=)(\\d+)");

    @Override
    public String process(String content) throws Exception {
        Matcher matcher = LINK_ID.matcher(content);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            Integer newId = OLD_NEW_ID_MAP.get(Integer.valueOf(matcher.group(2)));
            String id = newId == null ? matcher.group(2) : newId.toString();
            matcher.appendReplacement(out, Matcher.quoteReplacement(matcher.group(1) + id));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
