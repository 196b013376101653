/*
 * Runs as a started service whose worker thread repeats one cycle until the service is destroyed.
 * In each cycle it runs every routine task from the application, with a temporary task after each,
 * then waits out the configured period while draining the temporary task queue. Temporary tasks
 * that return RETRY_FOR_NEXT are held in a local list and queued again only at the end of the
 * cycle, so they run again in the next cycle rather than during the same wait.
 */
package com.cyrero.wiseface;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.cyrero.todays.utils.ApplicationUtils;
import com.cyrero.utils.WiseBackendTask;

import java.util.ArrayList;
import java.util.List;

public class WiseBackendService extends Service implements Runnable {

	private Thread taskThread;
	/**
	 * volatile so that the worker thread sees the false written by onDestroy and leaves its loops.
	 */
	private volatile boolean running = false;
	public final static String WISE_SERVICE_ACTION = "com.cyrero.wiseface.WiseBackendService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Prevents a second worker thread from being started.
		if (!running) {
			running = true;
			taskThread = new Thread(this);
			taskThread.start();
		}
	}

	@Override
	public void onDestroy() {
		// The thread is not interrupted; it stops at its next check of running, which comes after
		// the current task or within one 10 ms wait step.
		running = false;
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void run(){
	    int timeDuration = 0 ;
	    
	    List<WiseBackendTask> tempFailedTask = new ArrayList<WiseBackendTask>();
	    // The period is read once, so a later change takes effect only when the service is
	    // recreated; values under 1000 ms are raised to 1000.
	    timeDuration = ApplicationUtils.getApplication(this).getBackendServiceFetchTime();
		
		if (timeDuration < 1000) {
			timeDuration = 1000;
		}
	
		while (running) {
			Log.d("BACKEND", "Now, backend will execute the routine task.");
			List<WiseBackendTask> tasks = ApplicationUtils.getApplication(this).getRoutineTasks();
			
			for (WiseBackendTask task : tasks) {
				task.doTaskExecute(this);
			
				// Right now, we don't wait until the thread itself fully sleep, Instead, we do existing temp task first
				WiseBackendTask wbt = ApplicationUtils.getApplication(this).peekTempTask();
				
				if (wbt != null) {
					Log.d("BACKEND", "Peek a new temp Task, Now we will execute the temp task priority.");
					
					int result = wbt.doTaskExecute(this);
					if (result == WiseBackendTask.RETRY_FOR_NEXT)
					tempFailedTask.add(wbt);
				}
			} 
			
			// The wait runs in 10 ms steps so that a stop or a new temporary task is noticed
			// quickly; for example, a 1000 ms period gives 100 steps. elapsed counts only the
			// sleeps, so time spent running tasks lengthens the cycle.
			int elapsed = 0;
			while (running && elapsed < timeDuration) {
				try {
					Thread.sleep(10);
				}catch (Exception e) {
					
				}
				
				elapsed += 10;
			
				WiseBackendTask wbt = ApplicationUtils.getApplication(this).peekTempTask();
		
				while (wbt != null) {
					
					int result = wbt.doTaskExecute(this);
					
					if (result == WiseBackendTask.RETRY_FOR_NEXT) {
						tempFailedTask.add(wbt);
						wbt = ApplicationUtils.getApplication(this).peekTempTask();
					}else {
						wbt = ApplicationUtils.getApplication(this).peekTempTask();
					}
				}
				
			}
			
			
			// Failed tasks are queued again only after the wait has ended, then the list is
			// emptied for the next cycle.
			for (WiseBackendTask wbt : tempFailedTask) {
				ApplicationUtils.getApplication(this).addTempTask(wbt);
			}
			
			tempFailedTask.clear();
			
		}
	}

}
