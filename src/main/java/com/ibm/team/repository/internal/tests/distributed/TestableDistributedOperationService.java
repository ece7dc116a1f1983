package com.ibm.team.repository.internal.tests.distributed;

import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.distributed.DistributedOperationService;

/**
 * A distributed operation service of its own for a test, outside the server's: its shared data
 * is the test's alone. It acts as a cluster whose nodes are the users of the service, such as the
 * caches built on it, which share the data only in serialized form.
 */
public class TestableDistributedOperationService extends DistributedOperationService {

    /**
     * @return a new service, with no shared data yet
     */
    public static IDistributedOperationService createInstance() {
        // Each call gives a separate service, so two tests never see each other's shared data.
        return new TestableDistributedOperationService();
    }

    /**
     * @return true: the users of the service are nodes of a cluster
     */
    @Override
    public boolean isInCluster() {
        // Always true, so the users of the service take the cluster path even within one test
        // process.
        return true;
    }
}
