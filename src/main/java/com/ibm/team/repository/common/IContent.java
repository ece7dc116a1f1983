package com.ibm.team.repository.common;

/**
 * Refers to stored content by its id.
 */
public interface IContent {

	UUID getContentId();
}
