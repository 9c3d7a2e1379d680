package org.sf.pkb.db;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.Directory;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.util.P;

/**
 * The Lucene index under <data>/index: one document per item with its id, subject, keywords and
 * content. Every change opens a writer and closes it, so the next search sees it.
 */
public class SearchIndexHelper {
	private static final String[] SEARCH_FIELDS = new String[] { "subject", "keywords", "content" };

	private static Analyzer getAnalyzer() {
		return new StandardAnalyzer(P.Lucene.LUCENE_INDEX_VERSION);
	}

	private static Directory getDirectory() throws Exception {
		File dir = new File(P.DIR.getPKBDataPath(), "index");
		dir.mkdirs();
		return P.Lucene.getIndexDirectory();
	}

	private static Document toDocument(KnowledgeInfo info) {
		Document doc = new Document();
		doc.add(new Field("id", Integer.toString(info.getId()), Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field("subject", nullToEmpty(info.getSubject()), Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field("keywords", nullToEmpty(info.getKeywords()), Field.Store.YES, Field.Index.ANALYZED));
		doc.add(new Field("content", nullToEmpty(info.getContent()), Field.Store.NO, Field.Index.ANALYZED));
		return doc;
	}

	private static String nullToEmpty(String str) {
		return str == null ? "" : str;
	}

	/**
	 * Adds the item, or replaces the document that has its id.
	 */
	public static void updateDocument(KnowledgeInfo info) throws Exception {
		IndexWriter writer = new IndexWriter(getDirectory(), getAnalyzer(), IndexWriter.MaxFieldLength.UNLIMITED);
		try {
			writer.updateDocument(new Term("id", Integer.toString(info.getId())), toDocument(info));
		} finally {
			writer.close();
		}
	}

	public static void deleteDocument(int id) throws Exception {
		IndexWriter writer = new IndexWriter(getDirectory(), getAnalyzer(), IndexWriter.MaxFieldLength.UNLIMITED);
		try {
			writer.deleteDocuments(new Term("id", Integer.toString(id)));
		} finally {
			writer.close();
		}
	}

	/**
	 * Starts a new index holding the given items.
	 */
	public static void rebuild(List<KnowledgeInfo> list) throws Exception {
		IndexWriter writer = new IndexWriter(getDirectory(), getAnalyzer(), true, IndexWriter.MaxFieldLength.UNLIMITED);
		try {
			for (KnowledgeInfo info : list) {
				writer.addDocument(toDocument(info));
			}
		} finally {
			writer.close();
		}
	}

	/**
	 * Searches subject, keywords and content; best match first, content left null.
	 */
	public static ArrayList<KnowledgeInfo> search(String query, int max) throws Exception {
		QueryParser parser = new MultiFieldQueryParser(P.Lucene.LUCENE_INDEX_VERSION, SEARCH_FIELDS, getAnalyzer());
		return search(parser, query, max);
	}

	public static ArrayList<KnowledgeInfo> searchField(String field, String value, int max) throws Exception {
		QueryParser parser = new QueryParser(P.Lucene.LUCENE_INDEX_VERSION, field, getAnalyzer());
		return search(parser, QueryParser.escape(value), max);
	}

	private static ArrayList<KnowledgeInfo> search(QueryParser parser, String queryText, int max) throws Exception {
		ArrayList<KnowledgeInfo> list = new ArrayList<KnowledgeInfo>();
		Directory dir = getDirectory();
		if (!IndexReader.indexExists(dir)) {
			return list;
		}
		Query query;
		try {
			query = parser.parse(queryText);
		} catch (ParseException ex) {
			// Text that is not query syntax, such as "c++", is searched for as plain words.
			query = parser.parse(QueryParser.escape(queryText));
		}
		IndexSearcher searcher = new IndexSearcher(dir, true);
		try {
			ScoreDoc[] hits = searcher.search(query, null, Math.max(1, Math.min(max, searcher.maxDoc()))).scoreDocs;
			for (ScoreDoc hit : hits) {
				Document doc = searcher.doc(hit.doc);
				list.add(new KnowledgeInfo(Integer.parseInt(doc.get("id")), doc.get("subject"), doc.get("keywords"), null));
			}
		} finally {
			searcher.close();
		}
		return list;
	}

	/**
	 * The words of a query, for highlighting: a quoted phrase keeps its quotes, while the operators
	 * AND, OR, NOT, + and -, field prefixes and brackets are left out.
	 */
	public static String[] extractQueryKeywords(String query) {
		List<String> words = new ArrayList<String>();
		int i = 0;
		int length = query.length();
		while (i < length) {
			char ch = query.charAt(i);
			if (Character.isWhitespace(ch) || ch == '+' || ch == '-' || ch == '(' || ch == ')') {
				i++;
			} else if (ch == '"') {
				int end = query.indexOf('"', i + 1);
				String phrase = query.substring(i + 1, end < 0 ? length : end).trim();
				if (phrase.length() > 0) {
					words.add("\"" + phrase + "\"");
				}
				i = end < 0 ? length : end + 1;
			} else {
				int end = i;
				while (end < length && !Character.isWhitespace(query.charAt(end)) && query.charAt(end) != '"'
						&& query.charAt(end) != ')') {
					end++;
				}
				String word = query.substring(i, end);
				int colon = word.indexOf(':');
				if (colon >= 0) {
					// A field prefix: what follows it (a word or a phrase) is read on its own.
					end = i + colon + 1;
					word = "";
				}
				if (word.length() > 0 && !word.equals("AND") && !word.equals("OR") && !word.equals("NOT")
						&& !word.equals("&&") && !word.equals("||")) {
					words.add(word);
				}
				i = end;
			}
		}
		return words.toArray(new String[words.size()]);
	}
}
