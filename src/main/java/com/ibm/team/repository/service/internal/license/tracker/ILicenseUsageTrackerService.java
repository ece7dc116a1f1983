package com.ibm.team.repository.service.internal.license.tracker;

import com.ibm.team.repository.service.internal.counters.ICounter;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;

/**
 * Counts the use of licences: concurrent leases, checkout times, denials and tokens.
 */
public interface ILicenseUsageTrackerService {

    /**
     * Counters are named by group, name and facet; the other create methods take the same three.
     */
    IScalarCounter createScalarCounter(String group, String name, String facet);

    /** @return a scalar counter that is reset to zero each time its counts are reported */
    IScalarCounter createZeroableScalarCounter(String group, String name, String facet);

    IIntegralRangeCounter createIntegralRangeCounter(String group, String name, String facet);

    void incrementCounter(IScalarCounter counter, long count);

    void decrementCounter(IScalarCounter counter, long count);

    /**
     * Records one value of the range counter, unlike incrementCounter, which adds a count.
     */
    void updateIntegralRangeCounter(IIntegralRangeCounter counter, long value);

    void resetCounter(ICounter counter);
}
