/*
 * Tracks licence usage by passing each create, change and reset of a counter straight to the
 * server's shared counter manager, so the counters the licence code holds are the ones that
 * manager records and reports. No method keeps state of its own.
 */
package com.ibm.team.repository.service.internal.license.tracker;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.counters.CounterManager;
import com.ibm.team.repository.service.internal.counters.ICounter;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;

/**
 * Counts the use of licences with the server's counters, so the counter service reports them.
 */
public class LicenseUsageTrackerService extends AbstractService implements ILicenseUsageTrackerService {

    /**
     * The process-wide singleton, so every instance of this service works on the same counters.
     */
    private final CounterManager manager = CounterManager.INSTANCE;

    public IScalarCounter createScalarCounter(String group, String name, String facet) {
        return manager.createScalarCounter(group, name, facet);
    }

    public IScalarCounter createZeroableScalarCounter(String group, String name, String facet) {
        return manager.createScalarCounter(group, name, facet);
    }

    public IIntegralRangeCounter createIntegralRangeCounter(String group, String name, String facet) {
        return manager.createIntegralRangeCounter(group, name, facet);
    }

    public void incrementCounter(IScalarCounter counter, long count) {
        manager.incrementCounter(counter, count);
    }

    public void decrementCounter(IScalarCounter counter, long count) {
        manager.decrementCounter(counter, count);
    }

    public void updateIntegralRangeCounter(IIntegralRangeCounter counter, long value) {
        // A range counter takes a new value rather than a delta, and the manager's general update
        // call records it.
        manager.updateCounter(counter, value);
    }

    public void resetCounter(ICounter counter) {
        manager.resetCounter(counter);
    }
}
