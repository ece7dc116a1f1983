package com.ibm.team.process.internal.service.web;

/**
 * The project-areas feed at /process/project-areas, which the root services name as jp06:projectAreas.
 */
public interface IProjectAreasFeedService {
}
