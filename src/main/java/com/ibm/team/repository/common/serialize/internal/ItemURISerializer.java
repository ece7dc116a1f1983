/*
 * Builds relative item URIs from the handle's type name and item UUID; it gives none for virtuals.
 */
package com.ibm.team.repository.common.serialize.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.serialize.IURISerializer;

import java.net.URI;

/**
 * Writes an item's location as resource/itemOid/&lt;type&gt;/&lt;item id&gt;; virtuals carry their own.
 */
public class ItemURISerializer implements IURISerializer {

	public URI getUri(IItemHandle handle) {
		// The URI has no leading slash, so it is relative and resolves against whatever base it is
		// read with.
		return URI.create("resource/itemOid/" + ItemUtil.typeToName(handle.getItemType()) + '/' + handle.getItemId().getUuidValue()); //$NON-NLS-1$
	}

	public URI getUri(IVirtual virtual) {
		throw new IllegalArgumentException("A virtual has no default location"); //$NON-NLS-1$
	}
}
