package com.ibm.team.repository.service.internal.vvc;

/**
 * Makes the URI converters of query filter executors; an application registers one with the
 * configuration cache service.
 */
public interface IVVCUriConverterFactory {

	/**
	 * Called with the kind of query whose result URIs the converter will turn.
	 */
	IVVCUriConverter createVVCUriConverter(IInternalVVCConfigurationCacheService.QueryExecutorContext context);
}
