/*
 * Collects the keywords of every item into a case-insensitive sorted set. A ContentProposalAdapter
 * on the text asks a provider for proposals. The provider finds the word ending at the caret and
 * walks the set from that word onward. resetProposals refills the set, and setEnabled switches the
 * popup on or off.
 */
package org.sf.pkb.gui.mainscreen.autocompletekeywords;

import java.util.ArrayList;
import java.util.TreeSet;

import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.widgets.Text;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;

/**
 * Proposes, while the user types in a text, the keywords of all items that start with the word
 * before the caret, ignoring case. Accepting one completes that word.
 */
public class AutoCompleteKeywords {
	private static final String SEPARATORS = " \t,;";
	/**
	 * Typing any letter or digit opens the popup.
	 */
	private static final String ACTIVATION_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	
	private ContentProposalAdapter m_adapter = null;
	/**
	 * Ordering ignores case, so "Java" and "java" are one entry. add does not replace an entry, so
	 * the first spelling read is the one kept.
	 */
	private TreeSet<String> m_keywords = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	
	public AutoCompleteKeywords(Text text) {
		resetProposals();
		m_adapter = new ContentProposalAdapter(text, new TextContentAdapter(), new IContentProposalProvider() {
			public IContentProposal[] getProposals(String contents, int position) {
				int start = position;
				// Walks back from the caret to the last separator. For "foo, ba" with the caret at
				// the end, the word is "ba".
				while(start>0 && SEPARATORS.indexOf(contents.charAt(start-1))<0)
				{
					start--;
				}
				String word = contents.substring(start, position);
				ArrayList<IContentProposal> proposals = new ArrayList<IContentProposal>();
				if(word.length()>0)
				{
					// tailSet starts at the first keyword not below the word ignoring case, so all
					// matches are contiguous. For "ja" over {Java, JavaScript, Kotlin}, it yields
					// Java and JavaScript, then stops at Kotlin.
					for(String keyword : m_keywords.tailSet(word))
					{
						if(!keyword.regionMatches(true, 0, word, 0, word.length()))
							break;
						// The rest of the keyword goes in at the caret.
						proposals.add(new ContentProposal(keyword.substring(word.length()), keyword, null));
					}
				}
				return proposals.toArray(new IContentProposal[proposals.size()]);
			}
		}, null, ACTIVATION_CHARS.toCharArray());
		// Insert mode adds the proposal's content at the caret. Typing "ja" and accepting
		// JavaScript adds "vaScript", leaving "javaScript".
		m_adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_INSERT);
	}

	public void setEnabled(boolean enabled) {
		m_adapter.setEnabled(enabled);
	}

	/**
	 * Reads the keywords of all items again.
	 */
	public void resetProposals() {
		m_keywords.clear();
		try{
			for(KnowledgeInfo info : DBHelper.search(""))
			{
				if(info.getKeywords()!=null)
				{
					// Splits on runs of separators: "a, b;;c" gives a, b and c. A leading
					// separator gives an empty first piece, which the length check skips.
					for(String keyword : info.getKeywords().split("[" + SEPARATORS + "]+"))
					{
						if(keyword.length()>0)
							m_keywords.add(keyword);
					}
				}
			}
		} catch (Exception ex){
			// A failure leaves the set holding only the keywords read so far.
			ex.printStackTrace();
		}
	}
}
