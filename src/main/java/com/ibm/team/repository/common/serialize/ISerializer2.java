/*
 * Serializers are obtained through FACTORY, which accepts JSON alone and returns a JSONSerializer.
 * Each serializer writes an item, a model object, a list of virtuals, or an error to a writer the
 * caller supplies.
 */
package com.ibm.team.repository.common.serialize;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.serialize.internal.ItemURISerializer;
import com.ibm.team.repository.common.serialize.internal.JSONSerializer;
import com.ibm.team.repository.common.transport.HttpUtil.MediaType;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * Writes items, model objects and exceptions in one representation.
 */
public interface ISerializer2 {

	/**
	 * Creates the serializer for a media type; a null URI serializer writes item locations under
	 * the repository's resource path.
	 */
	interface Factory {
		ISerializer2 newInstance(MediaType mType, boolean format, IURISerializer uriSerializer);
	}

	Factory FACTORY = new Factory() {
		public ISerializer2 newInstance(MediaType mType, boolean format, IURISerializer uriSerializer) {
			// Every other media type, ANY included, is refused here with
			// UnsupportedOperationException.
			if (mType != MediaType.JSON) {
				throw new UnsupportedOperationException("No serializer for " + mType); //$NON-NLS-1$
			}
			// When no URI serializer is given, a new ItemURISerializer is made for this
			// serializer.
			return new JSONSerializer(mType, format, uriSerializer != null ? uriSerializer : new ItemURISerializer());
		}
	};

	MediaType getMediaType();

	void serialize(IItem item, Writer writer) throws TeamRepositoryException, IOException;

	void serialize(EObject object, Writer writer) throws TeamRepositoryException, IOException;

	void serializeVirtuals(List<IVirtual> items, Writer writer) throws TeamRepositoryException, IOException;

	void serializeException(Throwable exception, Integer errorCode, Writer out) throws TeamRepositoryException, IOException;
}
