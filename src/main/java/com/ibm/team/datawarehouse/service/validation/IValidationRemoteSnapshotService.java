package com.ibm.team.datawarehouse.service.validation;

import com.ibm.team.datawarehouse.service.IRemoteSnapshotService;

/**
 * The snapshot that checks the warehouse's links against the repository's.
 */
public interface IValidationRemoteSnapshotService extends IRemoteSnapshotService {
}
