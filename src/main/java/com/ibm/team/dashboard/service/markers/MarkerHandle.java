package com.ibm.team.dashboard.service.markers;

import com.ibm.team.repository.common.model.SimpleItemHandle;

/**
 * The model of a handle to a marker.
 */
public interface MarkerHandle extends SimpleItemHandle {
}
