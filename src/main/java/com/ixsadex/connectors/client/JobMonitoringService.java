package com.ixsadex.connectors.client;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A job service to keep track of active jobs and the last time they were active.
 * It starts a monitoring timer on construction and the timer stays alive until close() is called.
 * If a job exceeds its expiration time, it will be terminated by calling the job terminator.
 */
public class JobMonitoringService {
    private static final Logger logger = LoggerFactory.getLogger(JobMonitoringService.class);
    /**
     * A job whose last activity is older than this many milliseconds is handed to the terminator.
     */
    private final long jobExpirationDurationMilliSeconds;
    private Consumer<String> jobTerminator;
    private final Map<String, Instant> jobs;
    private final ExecutorService executors;
    private final long monitoringRateMilliSeconds;
    private Timer monitorTimer;

    // Last constructed instance, used as a singleton
    private static JobMonitoringService instance;

    /**
     * Monitoring starts at once, with the first check run immediately. The rate must be positive
     * or Timer.schedule throws.
     */
    public JobMonitoringService(long jobExpirationDurationMilliSeconds, long monitoringRateMilliSeconds, Consumer<String> jobTerminator) {
        this.jobs = new HashMap<>();
        this.jobExpirationDurationMilliSeconds = jobExpirationDurationMilliSeconds;
        this.monitoringRateMilliSeconds = monitoringRateMilliSeconds;
        this.jobTerminator = jobTerminator;
        this.executors = Executors.newCachedThreadPool();
        startMonitoring();
        instance = this;
    }

    public static JobMonitoringService getInstance(){
        return instance;
    }

    /**
     * Mark this job as active.
     */
    public synchronized void jobIsActive(String configId) {
        jobs.put(configId, Instant.now());
    }

    /**
     * Remove the expiration tracking for a job that was ended normally.
     */
    public synchronized void endJob(String configId) {
        logger.debug("job of connector {} is done", configId);
        jobs.remove(configId);
    }

    /**
     * Stops future checks. shutdown() lets terminations that were already submitted run to
     * completion.
     */
    public void close() {
        monitorTimer.cancel();
        executors.shutdown();
    }

    private void startMonitoring() {
        // A daemon timer thread, so a service that is never closed does not keep the JVM alive.
        monitorTimer = new Timer(JobMonitoringService.class.getName(), true);
        TimerTask heartbeatTask = new TimerTask() {
            @Override
            public void run() {
                monitor();
            }
        };
        monitorTimer.schedule(heartbeatTask, 0L, monitoringRateMilliSeconds);
    }


    private void monitor() {
        List<String> expired = expiredJobs();

        // Expired jobs are collected under the lock, then terminated asynchronously outside of it.
        expired.forEach(id -> executors.submit(() -> jobTerminator.accept(id)));
    }

    private synchronized List<String> expiredJobs() {
        List<String> expired = new ArrayList<>();
        jobs.forEach((id, lastTimeActive) -> {
            // Expired means strictly older than now minus the expiration. With 60000 ms, a job
            // last active 61 s ago is expired and one active 59 s ago is not.
            if (Instant.now().minusMillis(jobExpirationDurationMilliSeconds).compareTo(lastTimeActive) > 0) {
                expired.add(id);
            }
        });
        // Expired jobs leave the map, so each expiry calls the terminator once. It fires again
        // only after jobIsActive re-registers the id.
        expired.forEach(jobs::remove);
        return expired;
    }
}
