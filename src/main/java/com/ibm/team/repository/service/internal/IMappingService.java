package com.ibm.team.repository.service.internal;

/**
 * Maps item types to the tables that hold them. Items are stored as serialized states here, so
 * queries are evaluated over the items themselves and need nothing of it.
 */
public interface IMappingService {
}
