package com.ibm.team.dashboard.service.internal.markers;

/**
 * The view history of the logged-in user, at /view-history: a POST records a visit, a GET reads
 * the history as JSON or as an Atom feed.
 */
public interface IViewHistoryService {
}
