package com.ibm.team.dashboard.common.internal.service;

/**
 * The dashboards, kept in file storage, at /dashboards.
 */
public interface IDashboardService2 {
}
