/*
 * Runs wireless jobs one at a time on a worker thread. addJob fills the slot, and the worker takes
 * the job and resolves its PRID to an endpoint through a weakly held provider. The worker then
 * runs the job with a WirelessJobRunner and posts its start and outcome to a main-looper handler,
 * which calls the listener and then frees the slot. The lock and condition guard the slot and its
 * taken flag. setEnabled and networkDidUpdate start and interrupt the worker thread.
 */
package com.galvator.boha.usbprinterlib.wireless.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.debug.ZLog;
import com.galvator.boha.usbprinterlib.wireless.interaface.IJobExecutable;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This scheduler holds a single job slot, currentJob, which one worker thread takes and runs; the
 * slot is emptied on the main looper after the listener has heard of the job's end.
 */
public final class WirelessScheduler {

	/**
	 * Pause after a pass that ran nothing, and the unit step of the per-endpoint retry backoff.
	 */
	private static final long DelayReconnect = 500; // ms

	public interface JobStatusListener {
		public void jobDidStart(IJobExecutable job);
		public void jobDidEndSuccess(IJobExecutable job);
		public void jobDidEndError(IJobExecutable job);
		public void jobDidCancel(IJobExecutable job);
	}

	private static final int MSG_DID_END_SUCCESS = 1000;
	private static final int MSG_DID_END_CANCEL = 1001;
	private static final int MSG_DID_END_ERROR = 1002;
	private static final int MSG_DID_START = 1003;
	private static final int MSG_RELEASE = 1004;


	private final Context context;
	private Thread workerThread;

	private  boolean enabled = false;

	private final WeakReference<IEndpointProvider> endpointProvider;

	private WeakReference<JobStatusListener> jobStatusListener;
	
	
	private volatile IJobExecutable currentJob = null;
	/**
	 * Set once the worker takes currentJob, so the same job cannot be taken twice before
	 * MSG_RELEASE clears both fields.
	 */
	private boolean taken = false;
	private final Lock lock = new ReentrantLock();
	private final Condition notEmpty = lock.newCondition();
	
	public WirelessScheduler(Context context, IEndpointProvider endpointProvider) {
		this.context = context;
		this.endpointProvider = new WeakReference<IEndpointProvider>(endpointProvider);
	}
	
	/**
	 * Returns false when disabled or when the slot already holds a job, running or not; the job is
	 * not kept, so the caller must offer it again. A null job throws AssertionError.
	 */
	public boolean addJob(IJobExecutable job) {
		if (job == null) throw new AssertionError();
		if (!enabled) return false;
		
		boolean jobAdded = false;
		
		lock.lock();
		try {
			if (currentJob == null) {
				currentJob = job;
				jobAdded = true;
				notEmpty.signal();
			}
		} finally {
			lock.unlock();
		}
		
		return jobAdded;
	}

	
	/**
	 * Only a change of value starts or interrupts the worker, so enabling twice starts one thread.
	 */
	public void setEnabled(boolean aEnabled) {
		final boolean isChanged = enabled != aEnabled;

		enabled = aEnabled;

		if (isChanged) {
			if (aEnabled) {
				doStart();
			} else {
				doStop();
			}
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Replaces the worker thread. If the old thread is running a job, taken stays set, so the new
	 * thread waits until that job's MSG_RELEASE.
	 */
	public void networkDidUpdate() {
		final boolean restart = isEnabled();

		if (restart) doStop();
		if (restart) doStart();
	}

	public IJobExecutable getJob() {
		return currentJob;
	}
	
	public int getJobId() {
		final IJobExecutable job = currentJob;
		return job == null ? Constants.JOBID_UNDEFINED : job.getJobId();
	}
	
	/**
	 * This only marks the current job cancelled; the slot is emptied by releaseJob after the run.
	 */
	public void cancelJob() {
		lock.lock();
		try {
			if (currentJob != null) {
				currentJob.cancel();
			}
		}
		catch (Exception e) {
		}
		finally {
			lock.unlock();
		}
	}

	public void setJobStatusListener(JobStatusListener jobStatusListener) {
		this.jobStatusListener = new WeakReference<JobStatusListener>(jobStatusListener);
	}
	



	private void doStart() {
		
		
		workerThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				while (!Thread.currentThread().isInterrupted()) {
					IJobExecutable job = null;
					try {
						// Blocks until the slot holds an untaken job; an interrupt here ends the
						// loop with job still null, so nothing is released.
						job = takeJob();
						job.reset();
						
						boolean executedInBackground = false;
						
						final int PRID = job.getPRID();
						final IEndpointProvider provider = endpointProvider == null ? null : endpointProvider.get();
						// With no provider left or no endpoint for the PRID, the job fails as
						// offline with endpoint id 0.
						final IEndpointProvider.Endpoint endpoint = 
								provider == null
								? null
								: provider.getEndpoint(PRID, 0);
						final boolean isValidEndpoint = endpoint != null && !endpoint.isOffline() && endpoint.isValid();
						final int endpointId = endpoint != null
											 ? endpoint.id
											 : 0;
						
						job.setEndpointId(endpointId);						
						
						if (endpoint == null) {
							job.onJobPrinterOffline();
							ZLog.job(job, "scheduler: no endpoint");
							sendMessage(job, MSG_DID_END_ERROR);						

						}
						else if (!isValidEndpoint) {
							job.onJobPrinterOffline();
							ZLog.job(job, "scheduler: offline");
							sendMessage(job, MSG_DID_END_ERROR);						

						}
						else if (job.isCancelled()) {
							sendMessage(job, MSG_DID_END_SUCCESS);
						}
						else if (isValidEndpoint) {
							executedInBackground = executeInBackground(job, endpoint);
						}						
						
						ZLog.job(job, "scheduler end (" + (executedInBackground ? "executed" : "not executed") + ")");
						
						// Each pass that ran nothing pauses 500 ms before taking the next job.
						if (!executedInBackground) {
							try {
								Thread.sleep(DelayReconnect);
							}
							catch (InterruptedException e) {
								// a stop's interrupt is kept, so the loop ends after this pass
								Thread.currentThread().interrupt();
							}
						}
						
					}
					catch (InterruptedException e) {
						break;
					}
					catch (Exception e) {
						// This path sends no end message, so the listener never hears of the job's
						// end; only the release in finally runs.
						e.printStackTrace();
					}
					finally {
						// The slot of a taken job is emptied, even after an exception, so addJob can accept
						// the next job: on the main looper, once the listener has heard of the end.
						if (job != null) sendMessage(job, MSG_RELEASE);
					}
					
				}
				
			}
		});
		
		workerThread.start();
		
	}


	/**
	 * Only interrupts; the thread stops once the interrupt reaches takeJob, a sleep or the loop
	 * check.
	 */
	private void doStop() {
		if (workerThread != null) {
			try {
				workerThread.interrupt();
				workerThread = null;
			}
			catch (Exception e) {
			}
		}

	}
	
	private IJobExecutable takeJob() throws InterruptedException {
		lock.lock();
		try {
			// Waits while the slot is empty or its job is already taken.
			while (currentJob == null || taken) {
				notEmpty.await();
			}
			taken = true;
			return currentJob;
		}
		finally {
			lock.unlock();
		}
	}

	private void releaseJob() throws InterruptedException {
		lock.lock();
		try {
			currentJob = null;
			taken = false;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Returns true when the job ran on the endpoint, and false when there is no runner or the
	 * connection failed; each path sends exactly one end message.
	 */
	private boolean executeInBackground(IJobExecutable job, IEndpointProvider.Endpoint endpoint) {
		if (job == null) throw new AssertionError();
		if (endpoint == null) throw new AssertionError();

		// Negative PRIDs are logged in decimal, others as four hex digits, for example 26 as 001a.
		final String PRID = job.getPRID() < 0 
						  ? job.getPRID() + ""
						  : String.format("%04x", job.getPRID());
		
		log("exec:" + PRID + " " + job.debugDescription() + " || " + endpoint.debugDescription());
		final WirelessJobRunner jobRunner = WirelessJobRunner.create(context, job);
		
		if (jobRunner == null) {
			sendMessage(job, MSG_DID_END_ERROR);
			return false;
		}
				
		sendMessage(job, MSG_DID_START);
		
		/*
		If endpoint has many connection fails - we'll wait and throttle retry
		 */
		{
			// The backoff grows by 500 ms for each recorded connection error, capped at five: 3
			// errors give 1500 ms, and 8 give 2500 ms.
			final long delay = Math.min(5, endpoint.connectionErrorCount) * DelayReconnect;
			if (0 < delay) {
				try {
					Thread.sleep(delay);
				}
				catch (InterruptedException e) {
					// a stop's interrupt is kept, so the worker ends after this job
					Thread.currentThread().interrupt();
				}
			}
		}
		
		
		// A resolved address is used as is; otherwise this InetSocketAddress constructor resolves
		// the host name.
		final InetSocketAddress sockAdr = endpoint.inetAddress != null
										? new InetSocketAddress(endpoint.inetAddress, endpoint.port)
        								: new InetSocketAddress(endpoint.host, endpoint.port);
        
		final WirelessJobRunner.RunResult runResult = jobRunner.runOnAddress(sockAdr);
		
		log("job run result:#" + PRID + " " + runResult);
		
		boolean isConnectError = false;
		
		// Only PrinterOffline and NoPrinter count as connection errors; PrinterNotReady still
		// marks the endpoint as working and goes on to the write check.
		switch (runResult) {

		case JobDone: {
			job.onJobEnded();
			break;
		}
		case PrinterOffline: {
			isConnectError = true;
			job.onJobPrinterOffline();
			break;
		}
		case PrinterNotReady: {
			job.onJobPrinterNotReady();
			break;
		}
		case NoPrinter: {
			isConnectError = true;
			job.onJobNoPrinter();
			break;
		}

		}

		/**
		 * Connection failed: count the error and report the endpoint as failed.
		 */
		if (isConnectError) {
			endpoint.incErrorCounter();
			if (endpointProvider.get() != null) {
				endpointProvider.get().endpointFailed(endpoint);
			}

			sendMessage(job, MSG_DID_END_ERROR);
			return false;
		}
		
		/**
		 * Connection worked: report the endpoint as successful.
		 */
		if (endpointProvider.get() != null) {
			endpointProvider.get().markEndpointSuccess(endpoint);
		}
		
		// Success needs a successful write and, when the job expects a response, a successful
		// read.
		if (!jobRunner.isSuccessWrite()) {
			sendMessage(job, MSG_DID_END_ERROR);
		}
		else if (job.shouldReadResponse()) {
			if (!jobRunner.isSuccessRead()) {
				sendMessage(job, MSG_DID_END_ERROR);
			} else {
				sendMessage(job, MSG_DID_END_SUCCESS);
			}
		}
		else {
			sendMessage(job, MSG_DID_END_SUCCESS);
		}
		
		return true;
	}
	/**
	 * The handler uses the main looper, so listener callbacks always run on the main thread, before
	 * MSG_RELEASE empties the slot.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			// The listener is read for each message; once it has been collected, results are
			// dropped, but MSG_RELEASE still frees the slot.
			final JobStatusListener callback =
					WirelessScheduler.this.jobStatusListener == null
							? null
							: WirelessScheduler.this.jobStatusListener.get();

            try {
				final IJobExecutable job = (IJobExecutable) msg.obj;

				switch (msg.what) {
					case MSG_DID_START:
						if (callback != null)
							callback.jobDidStart(job);
						break;
					case MSG_DID_END_SUCCESS:
						if (callback != null)
							callback.jobDidEndSuccess(job);
						break;
					case MSG_DID_END_CANCEL:
						if (callback != null)
							callback.jobDidCancel(job);
						break;
					case MSG_DID_END_ERROR:
						if (callback != null)
							callback.jobDidEndError(job);
						break;
					case MSG_RELEASE:
						releaseJob();
						break;
				}
			}
            catch (Exception e) {
                e.printStackTrace();
            }
		}
	};



	private void sendMessage(final IJobExecutable job, final int msgCode) {
		
		if (mHandler != null) {

            Message msg = Message.obtain();
            msg.what = msgCode;
            msg.obj = job;
            mHandler.sendMessage(msg);
        }
	}

	private static void log(String msg) {
		Log.d(WirelessScheduler.class.getSimpleName(), msg);
	}

}
