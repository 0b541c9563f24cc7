/*
 * Tests QueueTaskExecutor through a Job subclass. Each Job blocks in execute until its release
 * latch is counted down, then returns its preset response. Its callbacks append "name:phase"
 * strings to the shared events list. The exact order of those strings shows three things: only one
 * job runs at a time, queued jobs run by priority, and cancel, interrupt, cancel-all, retry and
 * the queue limit each end jobs in a defined way. Every test releases or cancels its blocked jobs,
 * and the After method shuts the executor down.
 */
package com.galvator.boha.usbprinterlib.usbprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.config.Configuration;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QueueTaskExecutorTest {
    /**
     * Loads the configuration from the test application with an empty BuildInfo. It supplies the
     * queue size and is given to every job.
     */
    private final IConfiguration config = Configuration.loadConfiguration(
            RuntimeEnvironment.getApplication(), new IConfiguration.BuildInfo(null, null));
    private final QueueTaskExecutor executor = new QueueTaskExecutor(null, null, config);
    /**
     * The list is synchronized because the executor's thread writes events while the test thread
     * reads them.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /** A job that blocks until released, then answers with the given response. */
    private class Job extends PpJobs.AbstractJob {
        final String name;
        final Priority priority;
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch ended = new CountDownLatch(1);
        /**
         * Starts as a success for the job's PRID. A test may change it before the job is
         * scheduled.
         */
        PrinterResponse answer;

        Job(String name, int prid, Priority priority) {
            super(prid, config);
            this.name = name;
            this.priority = priority;
            answer = PrinterResponse.makeSuccess(prid);
            // End events read name:end:success:exitCode, which is the format the expected lists in
            // the tests match.
            setJobResultCallback(new IExecutable.IExecutorCompletion() {
                public void onJobStarted(PrinterResponse r) { events.add(name + ":start"); }
                public void onJobRescheduled(PrinterResponse r) { events.add(name + ":resched"); }
                public void onJobEnded(PrinterResponse r) {
                    events.add(name + ":end:" + r.success + ":" + r.getJobExitCode());
                    ended.countDown();
                }
            });
        }

        @Override public Priority getPriority() { return priority; }
        @Override public boolean canMerge() { return false; }

        @Override
        public PrinterResponse execute(USBPrinterManager printerManager) {
            try {
                // The wait is limited to 5 s, so a job that is never released still returns. An
                // interrupt ends the wait early and is logged, and execute then still returns
                // answer.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                events.add(name + ":interrupted");
            }
            // The job named "throws" raises an exception after release, so the executor's handling
            // of a failing execute is tested. Its end is expected to report success false.
            if ("throws".equals(name)) throw new IllegalStateException("boom");
            return answer;
        }
    }

    @After
    public void shutdown() {
        executor.shutdownNow();
    }

    private Job schedule(String name, int prid, IExecutable.Priority priority) {
        Job job = new Job(name, prid, priority);
        int id = executor.scheduleTask(job);
        // The job id encodes the PRID, which Utils.JobIdToPRID recovers, and scheduling also
        // stores the id on the job.
        assertEquals(prid, Utils.JobIdToPRID(id));
        assertEquals(id, job.getJobId());
        return job;
    }

    @Test
    public void runsByPriorityAndReportsEachPhase() throws Exception {
        Job first = schedule("first", 1, IExecutable.Priority.NORMAL);
        // The pause lets the worker take "first", so the three later jobs wait in the queue
        // together.
        Thread.sleep(100); // first is running
        Job low = schedule("low", 2, IExecutable.Priority.LOW);
        Job high = schedule("high", 3, IExecutable.Priority.SERVICE);
        Job thrower = schedule("throws", 4, IExecutable.Priority.NORMAL);
        // The jobs are released in the reverse of the expected order. The run order therefore
        // comes from priority alone: SERVICE, then NORMAL, then LOW.
        thrower.release.countDown();
        high.release.countDown();
        low.release.countDown();
        first.release.countDown();
        assertTrue(low.ended.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("first:start", "first:end:true:0", "high:start", "high:end:true:0",
                "throws:start", "throws:end:false:0", "low:start", "low:end:true:0"), events);
        assertTrue(first.getJobId() != high.getJobId());
    }

    @Test
    public void cancelsQueuedAndRunningJobs() throws Exception {
        Job running = schedule("running", 0, IExecutable.Priority.NORMAL);
        Thread.sleep(100);
        Job queued = schedule("queued", 1, IExecutable.Priority.NORMAL);
        // Cancelling a queued job succeeds and ends it at once, unstarted, with success false and
        // exit code 1. A second cancel of the same id finds nothing and returns false.
        assertTrue(executor.cancelJob(queued.getJobId()));
        assertTrue(queued.ended.await(1, TimeUnit.SECONDS));
        assertFalse(executor.cancelJob(queued.getJobId()));
        // Cancelling the running job returns true but lets it finish. Its end still reports
        // success true, with exit code 1.
        assertTrue(executor.cancelJob(running.getJobId()));
        running.release.countDown();
        assertTrue(running.ended.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("running:start", "queued:end:false:1", "running:end:true:1"), events);
    }

    @Test
    public void interruptKillsTheRunningJobOfThatPrinter() throws Exception {
        Job running = schedule("running", 2, IExecutable.Priority.NORMAL);
        Thread.sleep(100);
        // Printer 3 has no job, so JOBID_UNDEFINED comes back. For printer 2 the running job's id
        // is returned and its wait is interrupted; its end then carries exit code 2.
        assertEquals(Constants.JOBID_UNDEFINED, executor.interruptPrinter(3));
        assertEquals(running.getJobId(), executor.interruptPrinter(2));
        assertTrue(running.ended.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("running:start", "running:interrupted", "running:end:true:2"), events);
    }

    @Test
    public void cancelAllEndsEveryJobScheduledFromManyThreadsOnce() throws Exception {
        Job running = schedule("running", 0, IExecutable.Priority.NORMAL);
        Thread.sleep(100);
        List<Job> queued = Collections.synchronizedList(new ArrayList<>());
        List<Integer> ids = Collections.synchronizedList(new ArrayList<>());
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            final int prid = t;
            // Four threads each schedule ten jobs with their own index as PRID, alternating LOW
            // and SERVICE priority. All of this happens while the worker is blocked on "running".
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 10; i++) {
                    Job job = new Job("q", prid, i % 2 == 0 ? IExecutable.Priority.LOW : IExecutable.Priority.SERVICE);
                    queued.add(job);
                    ids.add(executor.scheduleTask(job));
                }
            });
            threads[t].start();
        }
        for (Thread t : threads) t.join();
        executor.cancelAllJobs();
        running.release.countDown();
        assertTrue(running.ended.await(5, TimeUnit.SECONDS));
        for (Job job : queued) assertTrue(job.ended.await(1, TimeUnit.SECONDS));
        // Forty distinct ids and 42 events: "running" starts and ends, and each of the 40 queued
        // jobs only ends, exactly once, cancelled with false:1.
        assertEquals(40, new java.util.HashSet<>(ids).size());
        assertEquals(42, events.size());
        assertEquals(40, Collections.frequency(events, "q:end:false:1"));
        assertEquals(List.of("running:start", "running:end:true:1"), List.of(events.get(0), events.get(events.size() - 1)));
    }

    @Test
    public void recoverableFailureIsRescheduledThenEnds() throws Exception {
        Job job = new Job("flaky", 0, IExecutable.Priority.NORMAL);
        job.release.countDown();
        // A recoverable -4 error makes the executor reschedule the job. Three reschedules are
        // followed by a fourth start, whose end is final with success false and exit code 0.
        job.answer.setError(-4, true, "not ready");
        executor.scheduleTask(job);
        assertTrue(job.ended.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("flaky:start", "flaky:resched", "flaky:start", "flaky:resched",
                "flaky:start", "flaky:resched", "flaky:start", "flaky:end:false:0"), events);
    }

    @Test
    public void refusesPastTheQueueSize() {
        Job running = schedule("running", 0, IExecutable.Priority.NORMAL);
        // "running" is scheduled first, and then maxQueueSize + 1 LOW jobs. The next job is
        // refused with JOBID_OVERFLOW instead of an id.
        for (int i = 0; i <= config.getMaxQueueSize(); i++) {
            executor.scheduleTask(new Job("q" + i, 0, IExecutable.Priority.LOW));
        }
        assertEquals(Constants.JOBID_OVERFLOW, executor.scheduleTask(new Job("over", 0, IExecutable.Priority.LOW)));
        // Releases the blocked job so it does not wait out its 5-second limit.
        running.release.countDown();
    }
}
