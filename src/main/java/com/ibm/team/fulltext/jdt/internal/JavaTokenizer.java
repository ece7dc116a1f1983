/*
 * Turns one line of text into index tokens along one of two paths. When the stack-trace detector
 * finds no matches, a simple word splitter breaks the line into words and each passes through
 * addToken. When it finds matches, only the matched method references are emitted, each as a
 * qualified token plus a stacked unqualified one, and the rest of the line yields no tokens.
 * addToken trims surrounding punctuation and splits on '.', '#' or '$', queuing the whole
 * identifier followed by its parts at the same position.
 */
package com.ibm.team.fulltext.jdt.internal;

import com.ibm.team.fulltext.common.AbstractLineTokenizer;
import com.ibm.team.fulltext.common.ArtifactToken;
import com.ibm.team.fulltext.common.TokenizerTypes;
import com.ibm.team.fulltext.common.internal.analysis.ArtifactAttributeImpl;
import com.ibm.team.fulltext.common.internal.analysis.WordSpliter;
import com.ibm.team.fulltext.common.internal.index.IndexManagerImpl;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

public class JavaTokenizer extends AbstractLineTokenizer {

    /**
     * Type carried by plain words; addToken relabels such tokens as identifiers when they contain
     * delimiters, and otherwise gives them the full ALL_TOKENIZERS set.
     */
    private static final String DEFAULT_TOKEN_TYPE = "word";

    private final JavaStackTraceDetector fDetector = JavaStackTraceDetector.getDefault();

    private static final EnumSet<TokenizerTypes> ALL_TOKENIZERS = EnumSet.of(TokenizerTypes.SPLIT_WHITESPACE,
            TokenizerTypes.SPLIT_NON_ALPHANUM, TokenizerTypes.EXPAND_CAMELCASE, TokenizerTypes.LOWERCASE_TOKENS,
            TokenizerTypes.FILTER_STOP_WORDS, TokenizerTypes.PORTER_STEM_WORDS);

    /**
     * Matches a single '.', '#' or '$'; splitting "java.util.Map$Entry" on it gives four parts:
     * java, util, Map, Entry.
     */
    private static Pattern DELIMITER_PATTERN = Pattern.compile("[\\.#\\$]"); //$NON-NLS-1$

    public void tokenize(Token lineToken) throws IOException {
        String lineTokenText = lineToken.term();
        int offset = lineToken.startOffset();
        Collection<StackTraceElement> stackTraceElements = fDetector.getMatches(lineTokenText);
        Iterator<StackTraceElement> stackTraceElementIterator = stackTraceElements.iterator();
        StackTraceElement curStackElement = stackTraceElementIterator.hasNext() ? stackTraceElementIterator.next() : null;
        if (stackTraceElements.isEmpty()) {
            WordSpliter.Options options = IndexManagerImpl.getInstance().getOptions(false);
            TokenStream tokenStream = WordSpliter.newSimpleWordSpliter(new StringReader(lineTokenText), options);
            ArtifactAttributeImpl attribute = ArtifactAttributeImpl.addAttributeToStream(tokenStream);
            while (tokenStream.incrementToken()) {
                addToken(attribute.toToken());
            }
        } else {
            // Stack elements are consumed in iterator order, so they must arrive sorted by start
            // position; an element starting before the current index is never matched and holds
            // back every element after it.
            for (int i = 0; i < lineTokenText.length(); i++) {
                if (curStackElement != null && curStackElement.getStartPosition() == i) {
                    String methodReference = curStackElement.getMethodReference();
                    addToken(new Token(methodReference, offset + i, offset + i + methodReference.length(),
                            "<com.ibm.team.fulltext.jdt.METHOD_REFERENCE>"));
                    String unqualifiedMethodReference = curStackElement.getUnqualifiedMethodReference();
                    // The offset is taken from the first occurrence of this text anywhere in the
                    // line, not from the current element's start position.
                    addUnqualifiedMethodReferenceToken(unqualifiedMethodReference,
                            offset + lineTokenText.indexOf(unqualifiedMethodReference),
                            "<com.ibm.team.fulltext.jdt.UNQUALIFIED_METHOD_REFERENCE>");
                    // Jumps to one before the end position so the loop's increment resumes exactly
                    // at the end; a reference spanning 4 to 30 continues scanning at 30.
                    i = curStackElement.getEndPosition() - 1;
                    curStackElement = stackTraceElementIterator.hasNext() ? stackTraceElementIterator.next() : null;
                }
            }
        }
    }

    private void addToken(Token token) {
        // Trimming comes before splitting, so "(a.b)" is split as "a.b" and yields no empty
        // leading or trailing part.
        token = removeLeadingTrailingPuncation(token);
        String tokenText = token.term();
        if (tokenText == null) {
            return;
        }
        String[] parts = DELIMITER_PATTERN.split(tokenText);
        if (parts.length > 1) {
            String type = DEFAULT_TOKEN_TYPE.equals(token.type()) ? "<com.ibm.team.fulltext.jdt.IDENTIFIER>" : token.type();
            ArtifactToken identifierToken = new ArtifactToken(tokenText, token.startOffset(), token.endOffset(), type);
            addToQueue(identifierToken);
            // Each part keeps the whole identifier's offsets and a zero position increment, so
            // "a.b.c" at 0-5 indexes "a.b.c", "a", "b" and "c" at one position, all spanning 0-5.
            for (int i = 0; i < parts.length; i++) {
                ArtifactToken t = new ArtifactToken(parts[i], token.startOffset(), token.endOffset(),
                        "<com.ibm.team.fulltext.jdt.IDENTIFIER_PART>", identifierToken);
                t.setPositionIncrement(0);
                addToQueue(t);
            }
        } else {
            // Only plain words get ALL_TOKENIZERS; single-part tokens of any other type are queued
            // with their own type and no tokenizer set.
            if (DEFAULT_TOKEN_TYPE.equals(token.type())) {
                addToQueue(new ArtifactToken(tokenText, token.startOffset(), token.endOffset(), token.type(),
                        ALL_TOKENIZERS));
            } else {
                addToQueue(new ArtifactToken(tokenText, token.startOffset(), token.endOffset(), token.type()));
            }
        }
        
    }

    /**
     * Strips non-letter, non-digit characters from both ends and shifts the offsets to match, so
     * "(foo)" at offset 10 becomes "foo" at 11-14. An empty term, or one with no letter or digit,
     * comes back unchanged.
     */
    private Token removeLeadingTrailingPuncation(Token input) {
        String text = input.term();
        int length = text.length();
        int skipStart = 0;
        int skipEnd = length;
        int offset = input.startOffset();
        for (; skipStart < length; skipStart++) {
            if (Character.isLetterOrDigit(text.charAt(skipStart))) {
                break;
            }
        }
        for (; skipEnd > 0; skipEnd--) {
            if (Character.isLetterOrDigit(text.charAt(skipEnd - 1))) {
                break;
            }
        }
        if (skipStart > 0 || skipEnd < length) {
            if (skipStart < skipEnd) {
                String newText = text.substring(skipStart, skipEnd);
                return new Token(newText, offset + skipStart, offset + skipEnd, input.type());
            }
        }
        return input;
    }

    private void addUnqualifiedMethodReferenceToken(String tokenString, int startOffset, String type) {
		ArtifactToken token = new ArtifactToken(tokenString, startOffset, startOffset + tokenString.length(), type);
		// A zero increment stacks this token on the method reference token queued just before it.
		token.setPositionIncrement(0);
		addToQueue(token);
	}

}
