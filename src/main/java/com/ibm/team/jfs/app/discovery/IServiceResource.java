package com.ibm.team.jfs.app.discovery;

/**
 * A resource of a discovery document: a service description, or a property's value.
 */
public interface IServiceResource {

	/**
	 * @return the resource's URI (its rdf:about or rdf:resource), or null for a blank one
	 */
	String getResourceURI();

	/**
	 * @return the value of the property (namespace and local name joined), or null
	 */
	IServiceResource getProperty(String propertyURI);
}
