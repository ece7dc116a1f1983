/*
 * Tests a transactional integer cache that is built on an IDistributedOperationService from
 * TestableDistributedOperationService and backed by a plain map that serves as the source of
 * truth. Each transaction is a FakeTransactionStatus closed with txnDone: true after work meant to
 * commit, false after work meant to be discarded. The single-threaded tests populate, change and
 * invalidate entries through one or two cache instances that share a service and a name, then
 * assert what each instance returns. The concurrent tests loop worker threads until a shared
 * AtomicBoolean is set, either by a failing worker or by the main thread once its time budget
 * ends. The main thread then joins the workers and reports every failure they collected.
 */
package com.ibm.team.repository.service.tests.internal.cache;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.internal.tests.distributed.TestableDistributedOperationService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every cache in a test is built with getName() as its name and with the service created by that
 * test. Caches built this way within one test are expected to see each other's committed changes.
 */
public class DistributedTransactionalCacheTests extends AbstractRemoteServiceTestCase {

    
    private static final Log LOG = LogFactory.getLog(DistributedTransactionalCacheTests.class);

    /**
     * The name goes to the superclass unchanged; getName() later supplies it as the cache name.
     */
    public DistributedTransactionalCacheTests(String name) {
        super(name);
        
    }

    /**
     * Checks that invalidating the global entry leaves a transaction's own uncommitted value
     * visible inside that transaction. After that transaction is discarded, a read outside any
     * transaction must reload the new source value.
     */
    public void testInvalidateGlobal() throws TeamRepositoryException, IOException, InterruptedException {
        IDistributedOperationService createCacheService = TestableDistributedOperationService.createInstance();
        Map<Integer, Integer> source = new HashMap<Integer, Integer>();
        int currentValue = 1;
        source.put(1, currentValue);
        IntegerTransactionalCache cache1 = new IntegerTransactionalCache(createCacheService, getName());

        // populate the cache
        FakeTransactionStatus status0 = new FakeTransactionStatus();
        // Invalidating and then replacing within one transaction is how every test seeds key 1
        // with the current value. The entry is committed by the txnDone(true) that follows.
        cache1.invalidateInTxn(1, status0);
        cache1.replaceInTxn(1, currentValue, status0);
        status0.txnDone(true);
        
        
        FakeTransactionStatus status1 = new FakeTransactionStatus();
        // A fresh transaction reads the committed seed, which is 1, and passes the source map so a
        // miss could load from it.
        assertEquals(Integer.valueOf(currentValue), cache1.get(1, source, status1).get());
        status1.txnDone(true);
        
        // Three values now diverge: the cache holds 1, the transaction writes 2, and the source is
        // moved to 20 behind the cache's back.
        int globalValue = 20;
        currentValue = 2;
        FakeTransactionStatus status4 = new FakeTransactionStatus();
        cache1.replaceInTxn(1, currentValue, status4);
        source.put(1, globalValue);
        // The global entry is invalidated while status4 is still open, so the next assertion
        // expects status4 to keep reading its own replaced value 2 rather than 20.
        cache1.invalidateGlobalValue(1);
        assertEquals(Integer.valueOf(currentValue), cache1.get(1, source, status4).get());
        
        // Discarding status4 drops the value 2. The global entry was already invalidated, so the
        // read with a null status below is expected to load 20 from the source.
        status4.txnDone(false);
        
        assertEquals(Integer.valueOf(globalValue), cache1.get(1, source, null).get());
   }
    
    /**
     * Two cache instances share one service and one name. A committed invalidateInTxn on the first
     * must make both instances reload the changed source value.
     */
    public void testInvalidateInTxn() throws TeamRepositoryException, IOException, InterruptedException {
        IDistributedOperationService createCacheService = TestableDistributedOperationService.createInstance();
        Map<Integer, Integer> source = new HashMap<Integer, Integer>();
        int currentValue = 1;
        source.put(1, currentValue);
        IntegerTransactionalCache cache1 = new IntegerTransactionalCache(createCacheService, getName());
        // A second instance with the same service and name serves as the other node whose view
        // must follow the first one's commits.
        IntegerTransactionalCache cache2 = new IntegerTransactionalCache(createCacheService, getName());

        // populate the cache
        FakeTransactionStatus status0 = new FakeTransactionStatus();
        cache1.invalidateInTxn(1, status0);
        cache1.replaceInTxn(1, currentValue, status0);
        status0.txnDone(true);
        
        
        // check that both caches see the populated value
        FakeTransactionStatus status1 = new FakeTransactionStatus();
        IFutureValue<Integer> v1 = cache1.get(1, source, status1);
        assertEquals(Integer.valueOf(currentValue), v1.get());
        status1.txnDone(true);
        
        
        FakeTransactionStatus status21 = new FakeTransactionStatus();
        IFutureValue<Integer> v2 = cache2.get(1, source, status21);
        assertEquals(Integer.valueOf(currentValue), v2.get());
        status21.txnDone(true);
        
        
        
        // modify the global value and clear the value
        // then commit
        currentValue = 20;
        // The source now holds 20 while both caches still hold 1. Only the invalidation below
        // makes the new value reachable.
        source.put(1, currentValue);
        
        
        FakeTransactionStatus status4 = new FakeTransactionStatus();
        // Only key 1 is invalidated in this transaction. No replacement is written, so after
        // commit the next reads must go to the source.
        cache1.invalidateInTxn(1, status4);
        
        status4.txnDone(true);
        
        // verify that the cache writer sees the new value. 
        // the source has been modified past the cache so 
        // this test validates that the cache pulls the correct value   
        FakeTransactionStatus status51 = new FakeTransactionStatus();
        // Expected value is 20, taken from the source, not the stale 1 the cache held before the
        // invalidation.
        IFutureValue<Integer> v5 = cache1.get(1, source, status51);
        assertEquals(Integer.valueOf(currentValue), v5.get());
        status51.txnDone(true);
        
        
        FakeTransactionStatus status61 = new FakeTransactionStatus();
        // cache2 never invalidated anything itself. Reading 20 here shows that cache1's committed
        // invalidation also cleared cache2's copy.
        IFutureValue<Integer> v6 = cache2.get(1, source, status61);
        assertEquals(Integer.valueOf(currentValue), v6.get());
        status61.txnDone(true);

        
        
    }

    /**
     * Runs one writer and two readers concurrently for up to 30 seconds. Keys 1 and 2 always move
     * together in the source, so a reader that sees one key stay stable between two reads must see
     * the same value for the other key. The test returns without running on the db2z provider.
     */
    public void testInvalidateInTxnAtomicity() throws TeamRepositoryException, IOException, InterruptedException {
        if (isDbProviderNamed("db2z")) {
            return;
        }
        // Both keys start at 1. The writer raises both by one per transaction, so in any
        // consistent view the two values are equal.
        final ConcurrentMap<Integer, Integer> source = new ConcurrentHashMap<Integer, Integer>();
        source.put(1, 1);
        source.put(2, 1);
        // set when the run should stop
        final AtomicBoolean isDone = new AtomicBoolean(false);
        // failures collected by the threads
        final List<String> failures = new ArrayList<String>();
        IDistributedOperationService createCacheService = TestableDistributedOperationService.createInstance();
        final IntegerTransactionalCache cache1 = new IntegerTransactionalCache(createCacheService, getName());

        // The writer thread uses the same cache1 for every transaction. Each pass clears both keys
        // in one transaction, bumps both source values, then commits.
        Thread t1 = new Thread(
        new Runnable () {
            public void run() {
                while(! isDone.get()) {
                    try {
                        FakeTransactionStatus status1 = new FakeTransactionStatus();
                        
                        
                        cache1.invalidateInTxn(1, status1);
                        cache1.invalidateInTxn(2, status1);
                        
                        
                        // now the cache is emptied, so we increment the value of the source
                        // while there is no valid cache, then do this in a block to ensure that
                        // no one gets the global value while we are being atomic
                        synchronized (source) {
                            // Both keys are bumped by one under the source lock, for example from
                            // 6 and 6 to 7 and 7, before the invalidating transaction commits.
                            source.put(1, source.get(1)+1);
                            source.put(2, source.get(2)+1);
                        }
                        
                        status1.txnDone(true);
                        
                    } catch (TeamRepositoryException e) {
                        e.printStackTrace();
                                                
                        synchronized(failures) {
                            failures.add(e.getMessage());
                        }
                        
                        isDone.set(true);
                        synchronized (isDone) {
                            isDone.notifyAll();                            
                        }
                    }
                }
                // Logs the final source values, which equal the number of writer transactions plus
                // one when both keys stayed in step.
                LOG.info(String.format("Completed modification transactions in testInvalidateInTxnAtomicity(). Value for key 1=%1$d, key 2=%2$d", source.get(1), source.get(2)));
            }},
            "testInvalidateInTxnAtomicity - invalidator");
   
        // Each reader has its own cache instance with the same name, so readers see the writer's
        // invalidations only through the shared service.
        final IntegerTransactionalCache cache2 = new IntegerTransactionalCache(createCacheService, getName());
        Thread t2 = new Thread(new Runnable() {
            public void run() {
                int nonOverlappingTxns = 0;
                int numberOfTxns = 0;
                while (! isDone.get()) {
                    try {
                        FakeTransactionStatus status1 = new FakeTransactionStatus();
                        
                        // Reads key 1, then key 2, then key 1 again in one transaction, with
                        // getComplete returning an int that is compared below.
                        int one1 = cache2.getComplete(1, source, status1);
                        int two1 = cache2.getComplete(2, source, status1);
                        int one2 = cache2.getComplete(1, source, status1);
                        
                        // Matching reads of key 1 mark a window with no visible writer commit, and
                        // only then must key 2 agree. For example 6,6,6 passes and 6,7,6 is
                        // recorded as a mismatch, while 6,6,7 is skipped as overlapping.
                        if (one1 == one2) {
                            nonOverlappingTxns++;
                            if (one1 != two1) {
                                synchronized(failures) {
                                    failures.add(MessageFormat.format("There was a mismatch between the two cached items {0} and {1} in reader 1", one1, two1));
                                }
                            }
                        }
                        
                        // Closing the read transaction with true even though it changed nothing;
                        // numberOfTxns counts only passes that reached this point without an
                        // exception.
                        status1.txnDone(true);
                        numberOfTxns++;
                    } catch (TeamRepositoryException e) {
                        e.printStackTrace();
                        synchronized(failures) {
                            failures.add(e.getMessage());
                        }
                        
                        isDone.set(true);
                        synchronized (isDone) {
                            isDone.notifyAll();                            
                        }
                    
                    }
                }
                
                
                LOG.info(String
                                .format("testInvalidateInTxnAtomicity() Number of transactions in reader 1=%1$d, with %2$d being non-overlapped",
                                        numberOfTxns,
                                        nonOverlappingTxns));
                    
            }}, "testInvalidateInTxnAtomicity - reader 1");
   
        // Reader 2 mirrors reader 1 with the key order reversed, reading 2, then 1, then 2. This
        // checks consistency from the other side of the pair.
        final IntegerTransactionalCache cache3 = new IntegerTransactionalCache(createCacheService, getName());
        Thread t3 = new Thread(new Runnable() {
            public void run() {

                int nonOverlappingTxns = 0;
                int numberOfTxns = 0;
                while (! isDone.get()) {
                    try {
                        FakeTransactionStatus status1 = new FakeTransactionStatus();
                        
                        
                        int two1 = cache3.getComplete(2, source, status1);
                        int one1 = cache3.getComplete(1, source, status1);
                        int two2 = cache3.getComplete(2, source, status1);
                      
                        // Here key 2 is the stable bracket, so a mismatch is counted only when the
                        // two reads of key 2 agree but key 1 differs.
                        if(two1 == two2) {
                            nonOverlappingTxns++;
                            if (one1 != two1) {
                                synchronized(failures) {
                                    failures.add(MessageFormat.format("There was a mismatch between the two cached items {0} and {1} in reader 2", one1, two1));
                                }
                            }
                        }                    
                    
                        status1.txnDone(true);
                        numberOfTxns++;
                    } catch (TeamRepositoryException e) {
                        e.printStackTrace();
                        synchronized(failures) {
                            failures.add(e.getMessage());
                        }
                        
                        isDone.set(true);
                        synchronized (isDone) {
                            isDone.notifyAll();                            
                        }
                        
                    }
                }
                LOG.info(String.format("testInvalidateInTxnAtomicity Number of transactions in reader 2=%1$d, with %2$d being non-overlapped", numberOfTxns, nonOverlappingTxns));
            }},
            "testInvalidateInTxnAtomicity - reader 2");
        
        // The threads are started without a start barrier, so the writer may run some passes
        // before the readers begin.
        t1.start();
        t2.start();
        t3.start();
        
        // Run budget of 30 seconds. A worker failure ends the run earlier through isDone.
        final long TIME_OF_RUN_MS = 30000;
        long start = System.currentTimeMillis();
        // Each wakeup, whether a notify, timeout or spurious wakeup, recomputes the remaining
        // time, so the total wait stays bounded by the budget.
        while (! isDone.get()) {
            long timeExecuted = System.currentTimeMillis() - start;
            // handle clock skew by capping this to 0
            timeExecuted = Math.max(timeExecuted, 0);
            long timeLeft = TIME_OF_RUN_MS - timeExecuted;
            if (timeLeft <= 0) {
                break;
            }
            synchronized (isDone) {
                // The timed wait holds the isDone monitor that the workers notify on, so a failure
                // wakes this thread at once.
                isDone.wait(timeLeft);
            }
        }
        
        // Setting the flag ends every worker loop after its current pass. The joins then guarantee
        // that no thread still adds to failures before they are read.
        isDone.set(true);
        
        t1.join();
        t2.join();
        t3.join();

        
        synchronized(failures) {
            // One failure message per mismatch or exception, prefixed with the total count.
            if (failures.size() > 0) {
                StringBuilder failureString = new StringBuilder();
                failureString.append(MessageFormat.format("A mismatch occurred {0} times\n", failures.size()));
                for (String failure : failures) {
                    failureString.append(MessageFormat.format("{0}\n" , failure));
                }
                fail(failureString.toString());
            }
        }
   }

    /**
     * Strategy that decides which cache instance each worker thread gets. The thread number lets a
     * creator give every thread its own instance, share one, or split threads between several.
     */
    private interface TransactionalCacheCreator {
        /**
         * Called once per thread index, from 0 to numOfNodes-1, on the test thread before any
         * worker starts.
         */
        IntegerTransactionalCache createCache(IDistributedOperationService distributedOperationService, int threadNumber) throws TeamRepositoryException; 
    }
    
    /**
     * Starts numOfNodes replacer threads together. Each pass reads key 1, replaces it in a
     * transaction with the thread's own number, checks that the transaction sees its own value,
     * then tries to commit through a compare-and-set on the source. Any assertion error or
     * exception stops the run and is rethrown.
     */
    private void runReplaceInTxnConcurrent_withSuccess(final int numOfNodes, final long timeOfRun, final TransactionalCacheCreator cacheCreator) throws IOException, TeamRepositoryException, InterruptedException {
        final ConcurrentMap<Integer, Integer> source = new ConcurrentHashMap<Integer, Integer>();
        // Integer.MAX_VALUE differs from every replacer number, which run from 0 to numOfNodes-1,
        // so the starting value cannot be mistaken for any thread's write.
        source.put(1, Integer.MAX_VALUE);
        List<Thread> replacers = new ArrayList<Thread>(numOfNodes);
        final AtomicBoolean isDone = new AtomicBoolean(false);
        final List<Throwable> failures = new ArrayList<Throwable>();

        
        LOG.debug(NLS.bind("Starting runReplaceInTxnConcurrent_withSuccess test run with {0} nodes", numOfNodes));
        IDistributedOperationService createCacheService = TestableDistributedOperationService.createInstance();
        final CountDownLatch startThreads = new CountDownLatch(1); // wait for setup, so they all start at the same time
        
        for (int i = 0; i < numOfNodes; i++) {
            final IntegerTransactionalCache cache1 = cacheCreator.createCache(createCacheService, i);
            final int replacerNum = i;
            Thread t1 = new Thread(new Runnable () {
                public void run() {
                    boolean completedWithoutInterruption = false;
                    // Interrupts are swallowed and the await is retried, so a thread only proceeds
                    // once the latch has been released.
                    do {
                        try {
                            startThreads.await();
                            completedWithoutInterruption = true;
                        } catch (InterruptedException e){
                            // the wait was interrupted, we must retry
                        }
                    } while (!completedWithoutInterruption);
                            
                    int numTries = 0;
                    while (!isDone.get()) {
                        try {
                            numTries++;
                            LOG.debug("Starting runReplaceInTxnConcurrent_withSuccess test");
                            // read the current value outside of a transaction
                            final Integer oldValue = cache1.getComplete(1, source, null);
                            
                            assertNotNull("Get result in replacer " + replacerNum, oldValue);
                            
                            
                            FakeTransactionStatus status1 = new FakeTransactionStatus();

                            // replace in the transaction, then read the value back within it
                            cache1.replaceInTxn(1, replacerNum, status1);
                            

                            // Inside its own transaction the thread must see the number it just
                            // wrote, whatever other threads have replaced or committed meanwhile.
                            final IFutureValue<Integer> value = cache1.getIfPresent(1, status1);
                            
                            assertNotNull("Null Value in replacer " + replacerNum + "at pass " + numTries + " for transaction " + status1, value);
                            assertEquals("Wrong Value ("+ value + ") in replacer " + replacerNum + "on pass " + numTries + " for transaction " + status1, Integer.valueOf(replacerNum), value.get());
                            
                            // The committer uses ConcurrentMap.replace, which returns true only if
                            // the source still holds oldValue. For example, with oldValue 3 and
                            // another replacer having already committed 4, it returns false and
                            // leaves the source at 4.
                            status1.attemptCommit(new FakeTransactionStatus.Commiter() {

                                public boolean commit() {
                                    return source.replace(1, oldValue, replacerNum);
                                }});
                           
                            
                            
                        } catch (Throwable e) {
                            LOG.warn("Exception seen", e);
                            synchronized (failures) {
                                failures.add(e);
                            }
                            
                            isDone.set(true);
                            synchronized (isDone) {
                                isDone.notifyAll();                            
                            }
                        }
                    }
                    
                    LOG.info(String
                            .format("Replacer %1$d in runReplaceInTxnConcurrent_withSuccess completed %2$d passes of replaceInTxn() test",
                                    replacerNum, numTries));
                }},
                "testReplaceInTxnConcurrent - replacer " + i);
            replacers.add(t1);

        }
        
        // The workers are all started first and then released by one countDown, so they begin
        // their loops at nearly the same moment.
        for (Thread replacer : replacers) {
            replacer.start();
        }
        startThreads.countDown();
        
        
        final long TIME_OF_RUN_MS = timeOfRun;
        long start = System.currentTimeMillis();
        // Same bounded wait as in the atomicity test: it sleeps on the isDone monitor until a
        // worker fails or timeOfRun milliseconds have passed.
        while (! isDone.get()) {
            long timeExecuted = System.currentTimeMillis() - start;
            // handle clock skew by capping this to 0
            timeExecuted = Math.max(timeExecuted, 0);
            long timeLeft = TIME_OF_RUN_MS - timeExecuted;
            if (timeLeft <= 0) {
                break;
            }
            synchronized (isDone) {
                isDone.wait(timeLeft);
            }
        }
        isDone.set(true);

        for (Thread replacer : replacers) {
            replacer.join();
        }

        
        // A RuntimeException carries the first failure as its cause so that its stack trace is
        // kept. The message lists every failure with its count.
        synchronized(failures) {
            if (failures.size() > 0) {
                StringBuilder failureString = new StringBuilder();
                failureString.append(MessageFormat.format("{0} problems occurred\n", failures.size()));
                for (Throwable failure : failures) {
                    failureString.append(MessageFormat.format("{0}\n" , failure));
                }
                failureString.append("The first failure is stored as the cause of this exception");
                throw new RuntimeException(failureString.toString(), failures.get(0));
            }
        }
    }
    
    /**
     * Five threads share one cache instance for 30 seconds, with committing transactions.
     */
    public void testReplaceInTxnConcurrent_withSuccess_sameNode() throws TeamRepositoryException, IOException, InterruptedException {
        runReplaceInTxnConcurrent_withSuccess( 5, 30000, new TransactionalCacheCreator() {
            private IntegerTransactionalCache sharedCache;
            public IntegerTransactionalCache createCache(IDistributedOperationService distributedOperationService, int threadNumber)
                    throws TeamRepositoryException {
                // createCache runs only from the setup loop on the test thread, so the first call
                // builds the instance and later calls return that same one.
                if (sharedCache == null) {
                    sharedCache = new IntegerTransactionalCache(distributedOperationService, getName());
                }
                return sharedCache;
            }});       
    }
    
    /**
     * Like the committing variant but with no start latch and no read of the source. Every pass
     * replaces key 1 with the thread's number, checks it is visible in the transaction, then
     * discards the transaction, so the source stays at Integer.MAX_VALUE throughout.
     */
    private void runReplaceInTxnConcurrent_allFail(final int numOfNodes, final long timeOfRun, final TransactionalCacheCreator cacheCreator) throws IOException, TeamRepositoryException, InterruptedException {
        final ConcurrentMap<Integer, Integer> source = new ConcurrentHashMap<Integer, Integer>();
        source.put(1, Integer.MAX_VALUE);
        List<Thread> replacers = new ArrayList<Thread>(numOfNodes);
        final AtomicBoolean isDone = new AtomicBoolean(false);
        final List<Throwable> failures = new ArrayList<Throwable>();
        
        LOG.debug(NLS.bind("Starting runReplaceInTxnConcurrent_allFail test run with {0} nodes", numOfNodes));
        IDistributedOperationService createCacheService = TestableDistributedOperationService.createInstance();
        
        for (int i = 0; i < numOfNodes; i++) {
            final IntegerTransactionalCache cache1 = cacheCreator.createCache(createCacheService, i);
            final int replacerNum = i;
            Thread t1 = new Thread(new Runnable () {
                public void run() {
                    int numTries = 0;
                    while (!isDone.get()) {
                        try {
                            LOG.debug("Starting runReplaceInTxnConcurrent_allFail test");
                            numTries++;
                            
                            FakeTransactionStatus status1 = new FakeTransactionStatus();

                            cache1.replaceInTxn(1, replacerNum, status1);

                            final IFutureValue<Integer> value = cache1.getIfPresent(1, status1);
                            
                            assertNotNull("Null Value in replacer " + replacerNum + " at pass " + numTries + " for transaction " + status1, value);
                            assertEquals("Wrong Value ("+ value + ") in replacer " + replacerNum + " on pass " + numTries + " for transaction " + status1, Integer.valueOf(replacerNum), value.get());
                            
                            // Discarding here means no replacement ever commits. Each pass only
                            // tests isolation of uncommitted writes between concurrent
                            // transactions.
                            status1.txnDone(false);
                            
                        } catch (Throwable e) {
                            LOG.warn("Exception seen", e);
                            synchronized (failures) {
                                failures.add(e);
                            }
                            
                            isDone.set(true);
                            synchronized (isDone) {
                                isDone.notifyAll();                            
                            }
                        }
                    }
                    
                    LOG.info(String
                            .format("Replacer %1$d in runReplaceInTxnConcurrent_allFail completed %2$d passes of replaceInTxn() test",
                                    replacerNum, numTries));
                }},
                "testReplaceInTxnConcurrent - replacer " + i);
            replacers.add(t1);

        }
        
        for (Thread replacer : replacers) {
            replacer.start();
        }
        
        
        final long TIME_OF_RUN_MS = timeOfRun;
        long start = System.currentTimeMillis();
        while (! isDone.get()) {
            long timeExecuted = System.currentTimeMillis() - start;
            // handle clock skew by capping this to 0
            timeExecuted = Math.max(timeExecuted, 0);
            long timeLeft = TIME_OF_RUN_MS - timeExecuted;
            if (timeLeft <= 0) {
                break;
            }
            synchronized (isDone) {
                isDone.wait(timeLeft);
            }
        }
        
        isDone.set(true);

        for (Thread replacer : replacers) {
            replacer.join();
        }
        
        synchronized(failures) {
            if (failures.size() > 0) {
                StringBuilder failureString = new StringBuilder();
                failureString.append(MessageFormat.format("{0} problems occurred\n", failures.size()));
                for (Throwable failure : failures) {
                    failureString.append(MessageFormat.format("{0}\n" , failure));
                }
                failureString.append("The first failure is stored as the cause of this exception");
                throw new RuntimeException(failureString.toString(), failures.get(0));
            }
        }
    }
    
    /**
     * Eight threads each get their own cache instance for 180 seconds, all discarding their
     * transactions. The test returns at once on the db2z provider.
     */
    public void testReplaceInTxnConcurrent_differentNodes() throws TeamRepositoryException, IOException, InterruptedException {
        if (isDbProviderNamed("db2z")) {
            return;
        }
        runReplaceInTxnConcurrent_allFail(8, 180000, new TransactionalCacheCreator() {
            public IntegerTransactionalCache createCache(IDistributedOperationService distributedOperationService, int threadNumber)
                    throws TeamRepositoryException {
                return new IntegerTransactionalCache(distributedOperationService, getName());
            }});       
    }
    
    /**
     * Eight threads share a single cache instance for 180 seconds with discarded transactions. The
     * test is also skipped on db2z.
     */
    public void testReplaceInTxnConcurrent_sameNode() throws TeamRepositoryException, IOException, InterruptedException {
        if (isDbProviderNamed("db2z")) {
            return;
        }
        runReplaceInTxnConcurrent_allFail(8, 180000, new TransactionalCacheCreator() {
            private IntegerTransactionalCache sharedCache;
            public IntegerTransactionalCache createCache(IDistributedOperationService distributedOperationService, int threadNumber)
                    throws TeamRepositoryException {
                if (sharedCache == null) {
                    sharedCache = new IntegerTransactionalCache(distributedOperationService, getName());
                }
                return sharedCache;
            }});       
    }
    
    /**
     * Five threads split over two instances by thread number parity: threads 0, 2 and 4 get
     * sharedCache1, and threads 1 and 3 get sharedCache2.
     */
    public void testReplaceInTxnConcurrent_mixed() throws TeamRepositoryException, IOException, InterruptedException {
        runReplaceInTxnConcurrent_allFail(5, 30000, new TransactionalCacheCreator() {
            private IntegerTransactionalCache sharedCache1;
            private IntegerTransactionalCache sharedCache2;
            public IntegerTransactionalCache createCache(IDistributedOperationService distributedOperationService, int threadNumber)
                    throws TeamRepositoryException {
                // Both instances are created on the first call, for thread 0, so sharedCache2
                // already exists when an odd thread asks for it.
                if (sharedCache1 == null) {
                    sharedCache1 = new IntegerTransactionalCache(distributedOperationService, getName());
                    sharedCache2 = new IntegerTransactionalCache(distributedOperationService, getName());
                }
                if (threadNumber % 2 == 0) {
                    return sharedCache1;
                }
                return sharedCache2;
            }});       
    }
    
    /**
     * A committed replaceInTxn changes the cached value without touching the source. Both
     * instances must then return the replaced 10 rather than reload the source's 1.
     */
    public void testReplaceInTxn() throws TeamRepositoryException, IOException, InterruptedException {
        IDistributedOperationService createCacheService = TestableDistributedOperationService.createInstance();
        Map<Integer, Integer> source = new HashMap<Integer, Integer>();
        int currentValue = 1;
        source.put(1, currentValue);
        IntegerTransactionalCache cache1 = new IntegerTransactionalCache(createCacheService, getName());
        IntegerTransactionalCache cache2 = new IntegerTransactionalCache(createCacheService, getName());


        // populate the cache
        FakeTransactionStatus status0 = new FakeTransactionStatus();
        cache1.invalidateInTxn(1, status0);
        cache1.replaceInTxn(1, currentValue, status0);
        status0.txnDone(true);
        
        
        // check that both caches see the populated value
        FakeTransactionStatus status1 = new FakeTransactionStatus();
        IFutureValue<Integer> v1 = cache1.get(1, source, status1);
        assertEquals(Integer.valueOf(currentValue), v1.get());
        status1.txnDone(true);
        
        
        FakeTransactionStatus status21 = new FakeTransactionStatus();
        IFutureValue<Integer> v2 = cache2.get(1, source, status21);
        assertEquals(Integer.valueOf(currentValue), v2.get());
        status21.txnDone(true);
        
        
        
        // replace the cache value without modifying the source
        // then commit
        currentValue = 10;
        
        FakeTransactionStatus status31 = new FakeTransactionStatus();
        // Only the cache is changed here; the source map keeps 1.
        cache1.replaceInTxn(1, currentValue, status31);
        status31.txnDone(true);
        
        // verify that the cache writer sees the new value. 
        // the source has NOT been modified but we replaced the cache value 
        // this test validates that the cache will not flush the replaced value  
        FakeTransactionStatus status41 = new FakeTransactionStatus();
        // The expected value is 10, so the cache must serve its committed replacement and not
        // reload 1 from the source.
        IFutureValue<Integer> v4 = cache1.get(1, source, status41);
        assertEquals(Integer.valueOf(currentValue), v4.get());
        status41.txnDone(true);
        
        FakeTransactionStatus status51 = new FakeTransactionStatus();
        // cache2 must also return 10, showing that the committed replacement from cache1 reached
        // the other instance sharing the service and name.
        IFutureValue<Integer> v5 = cache2.get(1, source, status51);
        assertEquals(Integer.valueOf(currentValue), v5.get());
        status51.txnDone(true);
    }
}
