package com.ibm.team.repository.migration.internal.dataaccess;

/**
 * A repository data mediator that imports and exports item states and keeps the blackboard of a
 * migration: imported items of unknown types, states deferred until what they refer to is
 * imported, replacements and the migration's own properties.
 */
public interface IMigrationMediator {
}
