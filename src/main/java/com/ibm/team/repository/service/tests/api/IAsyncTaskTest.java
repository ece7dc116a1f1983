/*
 * Tests an asynchronous task manager and a remote test service. setUp builds a new manager for
 * every test from the counter and server description services looked up through the base class,
 * and tearDown stops it after the base teardown has run. Two tests call a method on the remote
 * service and fail with the string it returns. The rest queue batches of tasks and wait on a timed
 * stop, check pool size limits against the threads in the manager's thread group, and remove tasks
 * that are already running.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.tests.utils.EliminateExpectedLogs;
import com.ibm.team.repository.service.IAsynchronousTask;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.scheduler.AsynchronousTaskManager;
import com.ibm.team.repository.service.internal.scheduler.IAsynchronousTaskManager;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.service.tests.internal.LongRunningTask;
import com.ibm.team.repository.tests.common.service.IAsyncTestService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class IAsyncTaskTest extends AbstractRemoteServiceTestCase{
    
    
    /**
     * JUnit 3 calls setUp before each test method, so each test gets a fresh manager and pool size
     * changes don't carry over between tests.
     */
    private IAsynchronousTaskManager asyncTaskManager;
    private IAsyncTestService asyncService;
    

    
    public IAsyncTaskTest()
    {
        super();
    }

    public IAsyncTaskTest(String name)
    {
        super(name);
    }

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();
        asyncService = (IAsyncTestService) getService(IAsyncTestService.class);
        // Failing here with a clear message avoids a NullPointerException in the first test that
        // uses the service.
        assertNotNull("Cannot continue without an IAsyncTestService", asyncService);
        ICounterService counterService = (ICounterService)getService(ICounterService.class);
        IServerDescriptionService descriptionService = (IServerDescriptionService)getService(IServerDescriptionService.class);
        asyncTaskManager = AsynchronousTaskManager.create(counterService, descriptionService);

    }

    @Override
    protected void tearDown() throws Exception
    {
        super.tearDown();
        asyncTaskManager.stop();
    }

    public void testServiceContext() throws TeamRepositoryException {
        String errorMessage = asyncService.testAyncServiceContext();
        // The test passes only when the service returns null, and any text it returns becomes the
        // failure message.
        assertNull(errorMessage, errorMessage);
    }
    
    public void testPostTransactionTasks() throws TeamRepositoryException {
        String errorMessage = asyncService.testPostTransactionTasks();
        assertNull(errorMessage, errorMessage);
    }
    
    public void test_BasicTaskProcessing()
    {
        final AtomicInteger counter = new AtomicInteger(0);
        int tasksCount = 1000;
        IAsynchronousTask[] tasks = new IAsynchronousTask[tasksCount];
        for (int i = 0; i < tasks.length; i++) {
            tasks[i] = new AsyncTaskCounter(counter);
        }
        for (int i = 0; i < tasks.length; i++)
        {
            asyncTaskManager.addAsynchronousTask(tasks[i]);        
        }
        
        // The test requires stop to return true within 5000 ms. It then requires the shared
        // counter to equal the 1000 tasks queued, so each AsyncTaskCounter must have added exactly
        // one.
        boolean stopped = asyncTaskManager.stop(5000);
        assertTrue("tasks hung", stopped);
        assertEquals("Counter value wrong", tasksCount, counter.get());
    }
    
    public void test_ExceptionsInTasks()
    {
        // The filter hides log output from the scheduler package while the throwing tasks run, and
        // the finally block removes it so later tests log normally.
        EliminateExpectedLogs.ILogFilter filter = EliminateExpectedLogs.filterByLoggerName(
            "com.ibm.team.repository.service.internal.scheduler", null);
        EliminateExpectedLogs.installFilter(filter);
        try
        {
        int tasksCount = 1000;
        IAsynchronousTask[] tasks = new IAsynchronousTask[tasksCount];
        for (int i = 0; i < tasks.length; i++) {
            tasks[i] = new AsyncTaskThrowsException();
        }
        for (int i = 0; i < tasks.length; i++)
        {
            asyncTaskManager.addAsynchronousTask(tasks[i]);
        }
        
        // Passes only if tasks that throw still let the manager stop within 1000 ms.
        boolean stopped = asyncTaskManager.stop(1000);
        assertTrue("tasks hung", stopped);
        }
        finally
        {
            EliminateExpectedLogs.uninstallFilter(filter);
        }
    }
    
    public void test_PoolSizeBounds()
    {
        boolean passed=false;
        try {
            // Both -1 and 0 must throw IllegalArgumentException, but 200 is expected to be clamped
            // to 100 rather than rejected.
            asyncTaskManager.setAsynchronousTaskPoolSize(-1);
        } catch (IllegalArgumentException e) {
            passed=true;
        }
        assertTrue("negative pool size accepted", passed);
        passed=false;
        try {
            asyncTaskManager.setAsynchronousTaskPoolSize(0);
        } catch (IllegalArgumentException e) {
            passed=true;
        }
        assertTrue("pool size == 0 accepted", passed);
        asyncTaskManager.setAsynchronousTaskPoolSize(200);
        assertEquals("Pool size > max accepted", 100, asyncTaskManager.getAsynchronousTaskPoolSize());
    }
    
    public void test_PoolSizeChanges()
    {
        int poolSizeInitial = asyncTaskManager.getAsynchronousTaskPoolSize();
        // This 100 matches the cap asserted in test_PoolSizeBounds, so every step of both loops is
        // a legal size.
        int poolSizeMax = 100; //increase in steps of 1
        asyncTaskManager.setAsynchronousTaskPoolSize(poolSizeInitial);
        assertEquals("pool size change problem", poolSizeInitial, asyncTaskManager.getAsynchronousTaskPoolSize());
        //increase 1 by 1, decrease 1 by 1
        for (int i=1;i<=poolSizeMax;i++)
        {
            asyncTaskManager.setAsynchronousTaskPoolSize(i);
            assertEquals("pool size change problem", i, asyncTaskManager.getAsynchronousTaskPoolSize());
        }
        for (int i=poolSizeMax;i>0;i--)
        {
            asyncTaskManager.setAsynchronousTaskPoolSize(i);
            assertEquals("pool size change problem", i, asyncTaskManager.getAsynchronousTaskPoolSize());
        }
    }
    
    public void test_PoolSizeChangeCountThreads()
    {
        String message = "# of threads in threadgroup doesn't match poolSize";
        // After growing, the thread count must match at once. Shrinking is only checked after
        // polling, because surplus threads take time to end.
        assertEquals(message, asyncTaskManager.getAsynchronousTaskPoolSize(), asyncTaskManager.getThreadGroup().activeCount());
        asyncTaskManager.setAsynchronousTaskPoolSize(100);
        assertEquals(message, 100, asyncTaskManager.getThreadGroup().activeCount());
        asyncTaskManager.setAsynchronousTaskPoolSize(1);
        // wait until the surplus threads have terminated
        int tries=0;
        // The loop always sleeps at least once. tries is incremented before the comparison, so it
        // stops after at most 101 one-second sleeps or as soon as one thread is left.
        do {
            sleep(1000);
           
        } while (( ++tries <= 100) && (asyncTaskManager.getThreadGroup().activeCount() != 1) ) ;
        assertEquals(message, 1, asyncTaskManager.getThreadGroup().activeCount());            
    }
    
    /**
     * Verify ability to safely remove tasks from the scheduler
     */
    public void testUnschedule_uninterruptableRunningTask() throws InterruptedException {
        // Awaiting the latch shared with the task means removal is attempted only after the task
        // has counted it down. Like the tests below, this one passes if removal returns without
        // throwing.
        CountDownLatch latch = new CountDownLatch(1);
        AsyncTaskScheduleAnother task = new AsyncTaskScheduleAnother(asyncTaskManager, latch);
        asyncTaskManager.addAsynchronousTask(task);
        
        latch.await();
        asyncTaskManager.removeAsynchronousTask(task, true);
    }
    
    public void testUnschedule_interruptRunningTask() throws InterruptedException {
        LongRunningTask task = new LongRunningTask();
        asyncTaskManager.addAsynchronousTask(task);
        
        // Waiting until the task runs ensures removal acts on a running task and not a queued one.
        task.waitTillRunning();
        asyncTaskManager.removeAsynchronousTask(task, true);
    }
    
    public void testUnschedule_killOutOfControlTask() throws InterruptedException {
        // This differs from the test above only in the constructor argument passed to
        // LongRunningTask.
        LongRunningTask task = new LongRunningTask(true);
        asyncTaskManager.addAsynchronousTask(task);
        
        task.waitTillRunning();
        asyncTaskManager.removeAsynchronousTask(task, true);
    }
    
    public void testUnschedule_killOutOfControlTaskImmediate() throws InterruptedException {
        // The same scenario again, with an extra argument of 0 passed to the constructor.
        LongRunningTask task = new LongRunningTask(true, 0); 
        asyncTaskManager.addAsynchronousTask(task);
        
        task.waitTillRunning();
        asyncTaskManager.removeAsynchronousTask(task, true);
    }
    
    /**
     * An interrupt is swallowed, so a sleep may end early and the polling loop in
     * test_PoolSizeChangeCountThreads simply checks again.
     */
    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
