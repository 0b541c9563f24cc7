/*
 * Keeps a bounded queue of wireless printer jobs and hands them to a WirelessScheduler one at a
 * time; the scheduler runs each job on its worker thread and reports back through the
 * JobStatusListener callbacks here. Jobs enter through scheduleJob, and also as a status job
 * whenever network discovery finds a service. Each new job, each found service and each tick of
 * the one-second timer started by startManager offers the best queued job to the scheduler. A job
 * stays in the queue while it runs and leaves it on an end or cancel callback, or through the
 * cancel and destroy methods. The queue is guarded by this object's monitor because callers, the
 * timer thread and the main looper all touch it.
 */
package com.galvator.boha.usbprinterlib.wireless.managers;

import android.content.Context;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.PRNx;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrintManager;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo2;
import com.galvator.boha.usbprinterlib.toremove.IPrinterState;
import com.galvator.boha.usbprinterlib.toremove.PrinterState;
import com.galvator.boha.usbprinterlib.usbprint.IExecutable;
import com.galvator.boha.usbprinterlib.wireless.interaface.IJobExecutable;
import com.galvator.boha.usbprinterlib.wireless.job.PDataJob_PSStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class WirelessPrintManager implements IPrintManager.Wireless, WirelessScheduler.JobStatusListener {

  /**
   * Fixed properties that getPrinterProperties returns for every PRID.
   */
  public static final PrinterProperties PRINTER_PROPERTIES = new PrinterProperties(300, 300, 864);
  
  /**
   * True between runSchedulerTimer and stopSchedulerTimer; startManager reads it to cancel an
   * earlier timer before starting a new one.
   */
  private boolean isRunning = false;

  private Timer schedulerTimer = null;

  private final long TimerPeriod = 1000L; // ms

  private final int MaxQueueSize = 100;

  /**
   * Job IDs count up from 0, one for each job actually enqueued; a job merged into an existing
   * entry gets no new ID.
   */
  private AtomicInteger idGenerator = new AtomicInteger(0);

  private WirelessScheduler scheduler = null;

  private INetServiceManager netServiceManager;

  /**
   * Pending and running jobs in arrival order, capped at MaxQueueSize by scheduleJob; a job handed
   * to the scheduler stays here until a listener callback or a cancel removes it.
   */
  private final ArrayList<IJobExecutable> jobQueue;
  private int debugLevel = 0;

  private IConfiguration configuration;
  private final Context context;

  public WirelessPrintManager(Context context, IConfiguration config) {
    this.context = context;
    this.configuration = config;

    jobQueue = new ArrayList<IJobExecutable>(MaxQueueSize);

    // A newly found service gets a status job queued for its id, and the queue is offered to the
    // scheduler at once; lost and updated services are only logged.
    netServiceManager = new NetServiceManager(context, new IConnectionCallback() {
      public void didFindService(NetServiceDescriptor svcDesc) {
        log("*didFindService: " + svcDesc);
        requestStatus(svcDesc.id);
        tryStartNextJob();
      }

      public void didLoseService(NetServiceDescriptor svcDesc) {
        log("*didLoseService: " + svcDesc);
      }

      public void didUpdateService(NetServiceDescriptor svcDesc) {
        log("*didUpdateService: " + svcDesc);
      }
    });

    // The net service manager also serves as the scheduler's endpoint source. Enabling starts the
    // scheduler's worker thread here, before startManager runs, and the scheduler keeps only a
    // weak reference to this listener.
    this.scheduler = new WirelessScheduler(context, netServiceManager);
    this.scheduler.setEnabled(true);
    this.scheduler.setJobStatusListener(this);
  }

  public int interruptPrinter(int PRID) {
    return 0;
  }

  @Override
  public int scheduleJob(IExecutable job) {
    return 0;
  }

  /**
   * Returns the new job's ID, or an existing job's ID when printJob is already queued or
   * duplicates one. A duplicate is a queued job of the same class and PRID: it takes the higher of
   * the two priorities by ordinal, and if it also holds the same callback object, its ID is
   * returned and printJob is not queued. The same class and PRID with a different callback still
   * queue printJob as a new job.
   */
  public synchronized int scheduleJob(IJobExecutable printJob) {
    if (printJob == null)
      return Constants.JOBID_UNDEFINED;

    // Queue size check
    if (jobQueue.size() >= MaxQueueSize) {
      // A full queue of 100 jobs rejects the job without assigning an ID.
      return Constants.JOBID_OVERFLOW;
    }

    for (IJobExecutable aJob : jobQueue) {
      // already queued check
      if (aJob == printJob)
        return aJob.getJobId();

      // similar job check
      final boolean samePRID = aJob.getPRID() == printJob.getPRID();
      final boolean sameClass = aJob.getClass().equals(printJob.getClass());

      if (sameClass && samePRID) {
        final IJobExecutable.Priority priorityOld = aJob.getPriority();
        final IJobExecutable.Priority priorityNew = printJob.getPriority();

        if (priorityNew.ordinal() > priorityOld.ordinal()) {
          aJob.setPriority(priorityNew);
        }

        final IJobExecutable.IExecutorCompletionWi newCallback = printJob.getJobResultCallback();
        final IJobExecutable.IExecutorCompletionWi oldCallback = aJob.getJobResultCallback();

        if (newCallback == oldCallback) {
          return aJob.getJobId();
        }
      }
    }

    // The ID is set before enqueueJob because enqueueJob may hand the job to the worker thread at
    // once; onJobScheduled can therefore run after the job has already been offered.
    final int jobId = idGenerator.getAndIncrement();
    printJob.setJobId(jobId);
    enqueueJob(printJob);
    printJob.onJobScheduled();

    return printJob.getJobId();
  }

  /**
   * Marks the scheduler's running job cancelled, then empties the queue and cancels every job in a
   * snapshot taken before the clear.
   */
  public synchronized void cancelAllJobs() {
    scheduler.cancelJob();
    if (jobQueue.size() > 0) {
      Object[] jobArray = jobQueue.toArray();
      jobQueue.clear();

      if (jobArray == null || jobArray.length == 0)
        return;

      for (Object aJobArray : jobArray) {
        IJobExecutable aJob = (IJobExecutable) aJobArray;
        aJob.cancel();
      }
    }
  }

  /**
   * Cancels a queued job with this ID, and also the scheduler's current job if it has this ID;
   * returns true if either one matched.
   */
  public synchronized boolean cancelJob(int jobId) {

    boolean success = false;

    IJobExecutable theJob = null;
    for (IJobExecutable job : jobQueue) {

      if (jobId == job.getJobId()) {
        theJob = job;
        break;
      }
    }

    if (theJob != null) {
      jobQueue.remove(theJob);
      theJob.cancel();
      success = true;
    }

    if (jobId == scheduler.getJobId()) {
      scheduler.cancelJob();
      success = true;
    }

    log("cancelJobId:" + jobId + ": " + success);

    return success;
  }

  public void setConfiguration(IConfiguration config) {
    this.configuration = config;
  }

  public void setDebugLevel(int level) {
    NetServiceManager.setDebugLevel(level);
    this.debugLevel = level;
  }

  /**
   * A second start cancels the old timer first, so one timer ticks; then discovery starts with
   * wConfig and networkDidUpdate replaces the scheduler's worker thread.
   */
  public void startManager(IWirelessConfig wConfig) {

    if (isRunning) {
      this.stopSchedulerTimer();
    }

    this.runSchedulerTimer();

    this.netServiceManager.startBrowse(wConfig);
    this.scheduler.networkDidUpdate();
  }

  public void stopManager() {
    stopSchedulerTimer();
    netServiceManager.stopBrowse();
  }

  /**
   * Stops the timer and discovery before tearing down the net service manager and disabling the
   * scheduler, which interrupts its worker.
   */
  public synchronized void onDestroy() {
    this.stopManager();

    if (netServiceManager != null) {
      netServiceManager.onDestroy();
      netServiceManager = null;
    }

    if (scheduler != null) {
      scheduler.setEnabled(false);
      scheduler = null;
    }

    if (jobQueue != null) {
      jobQueue.clear();
    }

    configuration = null;
  }

  /**
   * The state is always Ready; only the job ID list depends on this PRID, and it includes a
   * running job because running jobs stay queued.
   */
  public IPrinterState getPrinterState(int PRID) {
    PrinterState state = new PrinterState(PRID);

    final List<Integer> jobIds = getJobIds(PRID);
    state.setJobIds(jobIds);
    state.setState(IPrinterState.State.Ready);
    return state;
  }

  public synchronized List<Integer> getJobIds(int PRID) {
    final ArrayList<Integer> ids = new ArrayList<>(10);
    for (IJobExecutable job : jobQueue) {
      if (PRID == job.getPRID()) {
        ids.add(job.getJobId());
      }
    }
    return ids;
  }

  @Override
  public PrinterProperties getPrinterProperties(int PRID) {
    return PRINTER_PROPERTIES;
  }

  /**
   * Lists resolved discovered services, skipping any with a negative id, then appends one entry
   * built from the wireless configuration when its mode is Predefined. A missing configuration or
   * net service manager leaves out only its part; if both are missing the list is empty.
   */
  public ArrayList<DeviceInfo2> listAllPrinters2() {
    final ArrayList<DeviceInfo2> allDevInfo = new ArrayList<>();
    // discovered printers, plus the predefined one from the configuration
    {
      IWirelessConfig wiConfig = configuration == null ? null : configuration.getWirelessConfig();
      IWirelessConfig.Mode wmode = wiConfig == null ? null : wiConfig.getMode();
      Collection<NetServiceDescriptor> descs = netServiceManager != null
              ? netServiceManager.getResolvedServices()
              : null;

      if (descs != null) {
        for (NetServiceDescriptor desc : descs) {
          if (desc.id < 0)
            continue;

          DeviceInfo2 deviceInfo = DeviceInfo2.createFromWirelessDescriptor(desc);
          if (deviceInfo != null) {
            allDevInfo.add(deviceInfo);
          }
        }
      }

      if (wmode != null) {
        if (wmode == IWirelessConfig.Mode.Predefined) {
          DeviceInfo2 deviceInfo = DeviceInfo2.createWireless(wiConfig);
          allDevInfo.add(deviceInfo);
        }
      }
    }
    return allDevInfo;
  }

  public NetServiceDescriptor getNetServiceDescriptor(int PRID) {

    return netServiceManager == null
           ? null
           : netServiceManager.getNetServiceDescriptor(PRID);
  }

  private void stopSchedulerTimer() {
    this.isRunning = false;
    if (schedulerTimer != null) {
      schedulerTimer.cancel();
      schedulerTimer = null;
    }
  }

  /**
   * Runs tryStartNextJob on the timer thread every second, starting after one second, so jobs the
   * scheduler turned away are offered again.
   */
  private void runSchedulerTimer() {
    this.isRunning = true;
    schedulerTimer = new Timer();
    final long period = TimerPeriod;
    schedulerTimer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        WirelessPrintManager.this.tryStartNextJob();
      }
    }, period, period);
  }

  /**
   * Callers already hold the monitor, so the tryStartNextJob call re-enters it on the same thread.
   */
  private void enqueueJob(IJobExecutable printJob) {
    if (printJob != null) {
      jobQueue.add(printJob);
      log("enqueueJob: id:" + printJob.getJobId() + " [" + jobQueue.size() + "]");
      tryStartNextJob();
    }
  }

  @Override
  public void jobDidStart(IJobExecutable job) {
    log("j-start:" + job.debugDescription());
  }

  @Override
  public synchronized void jobDidEndSuccess(IJobExecutable job) {
    log("j-end-ok:" + job.debugDescription());
    jobQueue.remove(job);
  }

  @Override
  public synchronized void jobDidEndError(IJobExecutable job) {
    log("j-end-err:" + job.debugDescription());
    jobQueue.remove(job);
    // these error codes mean the printer is absent, so the job is dropped
    if (job.getErrorCode() != PRNx.STAT_NO_PRINTER &&
        job.getErrorCode() != PRNx.STAT_OFFLINE &&
        job.getErrorCode() != PRNx.STAT_CANNOT_CONNECT) {
      // A retried job goes to the tail, so it sits behind queued jobs of the same priority.
      if (job.shouldRescheduleAfterError()) {
        jobQueue.add(job);
      }
    } else {
      log("prn is absent, remove job");
    }
  }

  @Override
  public synchronized void jobDidCancel(IJobExecutable job) {
    log("j-cancel:" + job.debugDescription());
    jobQueue.remove(job);
  }


  /**
   * Offers the first SERVICE job, else the first HIGH job, else the head of the queue. When the
   * scheduler's slot is busy, addJob returns false and the job stays queued for the next offer; a
   * running job is still queued, so it can be picked and turned away too.
   */
  private synchronized void tryStartNextJob() {

    IJobExecutable scheduledJob = null;

    //1. Go find out service job
    for (IJobExecutable job : jobQueue) {
      if (job.getPriority() == IJobExecutable.Priority.SERVICE) {
        scheduledJob = job;
        scheduler.addJob(scheduledJob);
        return;
      }
    }

    //2. Go find out high priority job
    for (IJobExecutable job : jobQueue) {
      if (job.getPriority() == IJobExecutable.Priority.HIGH) {
        scheduledJob = job;
        scheduler.addJob(scheduledJob);
        return;
      }
    }

    //3. Take first
    scheduledJob = (jobQueue.size() != 0) ? jobQueue.get(0) : null;

    if (scheduledJob != null) {
      scheduler.addJob(scheduledJob);
    }
  }

  private void requestStatus(int PRID) {
    PDataJob_PSStatus statusJob = createStatusJob(PRID);
    scheduleJob(statusJob);
  }


  /**
   * Each status job gets a new callback object, so scheduleJob never merges two of them by
   * callback. Ended, offline and not-ready outcomes all pass the job to the net service manager; a
   * reschedule is only logged.
   */
  private final PDataJob_PSStatus createStatusJob(int PRID) {
    PDataJob_PSStatus statJob = new PDataJob_PSStatus(PRID);
    statJob.setJobResultCallback(new IJobExecutable.IExecutorCompletionWi() {

      @Override
      public void onJobStarted(int jobId) {
        log("--Stat.Started " + jobId);
      }

      @Override
      public void onJobConnected(int jobId) {
      }

      @Override
      public void onJobEnded(int jobId) {
        onStatusDidUpdate(statJob);
      }

      @Override
      public void onJobRescheduled(int jobId) {
        log("--Stat.Rescheduled " + jobId);
      }

      @Override
      public void onJobPrinterOffline(int jobId) {
        onStatusDidUpdate(statJob);
      }

      @Override
      public void onJobPrinterNotReady(int jobId) {
        onStatusDidUpdate(statJob);
      }
    });

    return statJob;
  }

  private void onStatusDidUpdate(PDataJob_PSStatus statJob) {
    // The PRID is logged as four hex digits, for example 255 as #00ff.
    log("onStatusDidUpdate " + String.format("#%04x", statJob.getPRID()));
    // After onDestroy the net service manager is null, so later status results are dropped.
    if (netServiceManager != null) {
      netServiceManager.onStatusDidUpdate(statJob);
    }
  }

  private static void log(String msg) {
    Log.d(WirelessPrintManager.class.getSimpleName(), msg);
  }
}
