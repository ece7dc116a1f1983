package com.ibm.team.fulltext.common.model;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.repository.common.UUID;

import java.io.Reader;

/**
 * An artifact to be indexed: its reference, the container it belongs to, who may read it, and
 * its texts. Any text may be null.
 */
public interface IInformationArtifact {

	URIReference getId();

	URIReference getContainerId();

	UUID getContainerContext();

	UUID getContext();

	UUID getOwner();

	/**
	 * The name, tags and meta are strings, while the content is a reader, so a large content need
	 * not be held in memory.
	 */
	String getName();

	/**
	 * @return a new reader of the content, or null
	 */
	Reader getContent();

	String getTags();

	String getMeta();

	/**
	 * @return the ISO 639 code of the texts' language, or null for the indexing language
	 */
	String getLanguage();
}
