package com.ibm.team.links.common.service;

/**
 * The service of the links between items.
 */
public interface ILinkService {
}
