package com.ibm.team.repository.common;

/**
 * A resource computed by a service rather than stored as an item.
 */
public interface IVirtual {

	IType getVirtualType();

	String getLocation();

	/**
	 * An entity tag for the resource's current content.
	 */
	String getEtag();

	Object getAdapter(Class adapter);
}
