package com.ibm.team.repository.migration.blackboard;

/**
 * Named values a migration keeps on its blackboard under a key of its own, for example how far
 * it has got.
 */
public interface IArbitraryProperties {
}
