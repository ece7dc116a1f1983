package com.ibm.team.repository.service.internal;

/**
 * The part of the repository data mediator that keeps the queryable URL mappings of a server
 * rename: the mappings of the URLs stored in the URL columns of the components' tables.
 */
public interface IURLMappingMediator {
}
