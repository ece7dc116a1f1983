package com.ibm.rational.datacollection.service;

/**
 * The data collection service: /service/com.ibm.rational.datacollection.service.IDataCollectionService/&lt;resource&gt;
 * reaches its REST resources, such as mappings.
 */
public interface IDataCollectionService {
}
