/*
 * Gathers the internal service test classes into one JUnit 3 suite. The constructor adds most
 * classes with addTestSuite, which builds a suite from each class's test methods. The feed tests
 * join through their own suite() factory instead. The static suite() method is what JUnit 3
 * runners look for, and it returns a new instance.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.migration.tests.ItemStateQueueTest;
import com.ibm.team.repository.service.tests.internal.db.jdbcwrappers.errlog.AbstractErrLogWrapperTest;
import com.ibm.team.repository.service.tests.internal.extensionservices.ExtensionServiceTest;
import com.ibm.team.repository.service.tests.internal.feed.AllFeedTests;
import com.ibm.team.repository.service.tests.internal.oauth.OAuthConsumerServerRenameTest;
import com.ibm.team.repository.service.tests.internal.oauth.OAuthImplicitKeyServiceTest;
import com.ibm.team.repository.service.tests.internal.oauth.OAuthRestServiceTest;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllInternalTests extends TestSuite {

    /**
     * Tests are added in the order they run under the default JUnit 3 runner, so any test that
     * depends on state left by an earlier one must stay after it.
     */
    public AllInternalTests() {
        addTestSuite(IRepositoryDataMediatorTest.class);
        addTestSuite(RepositoryTransactionContextTest.class);
        addTestSuite(AbstractErrLogWrapperTest.class);
        addTestSuite(StringLengthValidationTests.class);
        addTestSuite(TestExtensionServiceTesting.class);
        addTestSuite(ServerConfigurationRestServiceTest.class);
        addTestSuite(ServerStatusRestServiceTest.class);
        addTestSuite(ServiceConfigurationUpdateTests.class);
        addTestSuite(InternalTransactionServiceTests.class);
        addTestSuite(RepositoryCrudServiceTests.class);
        addTestSuite(IContextManagerServiceTest.class);
        addTestSuite(CompositeContextTests.class);
        addTestSuite(ScrubberUtilsTest.class);
        addTestSuite(DatabaseCreationServiceTest.class);
        addTestSuite(TransactionalStateCacheTest.class);
        addTestSuite(TransactionalCurrentCacheTest.class);
        addTestSuite(WeakLinearHashSetTest.class);
        addTestSuite(OAuthRestServiceTest.class);
        addTestSuite(OAuthImplicitKeyServiceTest.class);
        addTestSuite(ContributorCacheTests.class);
        addTestSuite(ContributorRecordParserTest.class);
        addTestSuite(ServerIdentityRestServiceTest.class);
        addTestSuite(VersionCompatibilityRestServiceTest.class);
        addTestSuite(RoleAssertingServiceTest.class);
        addTestSuite(ExtensionServiceTest.class);
        addTestSuite(CompositeContextConcurrencyTests.class);
        addTestSuite(MultipleServiceProvidersForOneInterfaceTests.class);
        addTestSuite(ServerConnectionStatusRestServiceTest.class);
        addTestSuite(OAuthConsumerServerRenameTest.class);
        addTestSuite(UserAgentParsingUtilTest.class);
        addTestSuite(DemarshalSpecialItemTests.class);
        // AllFeedTests goes in through addTest with its own suite() rather than addTestSuite, so
        // the tests it collects come in as one nested suite.
        addTest(AllFeedTests.suite());
        addTestSuite(CachedItemCopierTest.class);
        // ItemStateQueueTest comes from the migration tests package but still runs as part of this
        // suite.
        addTestSuite(ItemStateQueueTest.class);
    }

    /**
     * Each call builds a new suite object, so separate runs don't share the same TestSuite
     * instance.
     */
    public static Test suite() {
    	return new AllInternalTests();
    }

}
