/*
 * Carries the analysis steps and parent of the current token beside Lucene's term, offset, type
 * and position attributes, so filters can turn the current token into an ArtifactToken and back.
 * addAttributeToStream must be called on a stream before term, toToken or setToken, since only it
 * links the four attributes those methods read and write.
 */
package com.ibm.team.fulltext.common.internal.analysis;

import com.ibm.team.fulltext.common.ArtifactToken;
import com.ibm.team.fulltext.common.TokenizerTypes;

import java.util.EnumSet;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;
import org.apache.lucene.util.AttributeImpl;

/**
 * Keeps the analysis steps and parent of the current token, and reads and writes its text,
 * offsets, type and position increment through the stream's other attributes. A cleared token
 * gets every step.
 */
public class ArtifactAttributeImpl extends AttributeImpl implements ArtifactAttribute {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts with every step, the same state that clear and a plain token give.
	 */
	private EnumSet<TokenizerTypes> fTokenizerTypes = EnumSet.allOf(TokenizerTypes.class);
	private ArtifactToken fParent;
	private CharTermAttribute fTermAtt;
	private OffsetAttribute fOffsetAtt;
	private TypeAttribute fTypeAtt;
	private PositionIncrementAttribute fPosIncAtt;

	/**
	 * Adds the attribute, and those it works through, to the stream.
	 */
	public static ArtifactAttributeImpl addAttributeToStream(TokenStream stream) {
		// The cast holds when the stream's attribute factory maps ArtifactAttribute to this class,
		// as Lucene's default factory does by adding Impl to the interface name; a second call on
		// the same stream returns the same instance.
		ArtifactAttributeImpl attribute = (ArtifactAttributeImpl) stream.addAttribute(ArtifactAttribute.class);
		attribute.fTermAtt = stream.addAttribute(CharTermAttribute.class);
		attribute.fOffsetAtt = stream.addAttribute(OffsetAttribute.class);
		attribute.fTypeAtt = stream.addAttribute(TypeAttribute.class);
		attribute.fPosIncAtt = stream.addAttribute(PositionIncrementAttribute.class);
		return attribute;
	}

	public String term() {
		return fTermAtt.toString();
	}

	public ArtifactToken toToken() {
		// The ArtifactToken constructor copies the step set, so later changes to this attribute do
		// not reach the token.
		ArtifactToken token = new ArtifactToken(term(), fOffsetAtt.startOffset(), fOffsetAtt.endOffset(), fTypeAtt.type(), fParent, fTokenizerTypes);
		token.setPositionIncrement(fPosIncAtt.getPositionIncrement());
		return token;
	}

	public void setToken(Token token) {
		fTermAtt.setEmpty().append(token);
		fOffsetAtt.setOffset(token.startOffset(), token.endOffset());
		fTypeAtt.setType(token.type());
		fPosIncAtt.setPositionIncrement(token.getPositionIncrement());
		if (token instanceof ArtifactToken) {
			fTokenizerTypes = EnumSet.copyOf(((ArtifactToken) token).getTokenizerTypes());
			fParent = ((ArtifactToken) token).getParent();
		} else {
			fTokenizerTypes = EnumSet.allOf(TokenizerTypes.class);
			fParent = null;
		}
	}

	@Override
	public void clear() {
		// Only the steps and parent are reset here; the term, offset, type and position attributes
		// are cleared on their own.
		fTokenizerTypes = EnumSet.allOf(TokenizerTypes.class);
		fParent = null;
	}

	@Override
	public void copyTo(AttributeImpl target) {
		ArtifactAttributeImpl other = (ArtifactAttributeImpl) target;
		other.fTokenizerTypes = EnumSet.copyOf(fTokenizerTypes);
		other.fParent = fParent;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ArtifactAttributeImpl && ((ArtifactAttributeImpl) obj).fTokenizerTypes.equals(fTokenizerTypes)
				&& ((ArtifactAttributeImpl) obj).fParent == fParent;
	}

	@Override
	public int hashCode() {
		// Only the steps are hashed; equal attributes have equal step sets, so this agrees with
		// equals.
		return fTokenizerTypes.hashCode();
	}
}
