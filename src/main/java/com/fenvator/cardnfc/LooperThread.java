/*
 * Runs a thread that prepares an Android Looper, publishes it under the object's monitor, applies
 * the stored priority, calls the onStarted hook and then loops until quit. getLooper blocks
 * callers until run has published the looper, so the quit methods work only after start(); before
 * that, isAlive is false and they return false. threadId holds the thread id only while run is
 * active, -1 otherwise.
 */
package com.fenvator.cardnfc;

import android.os.Looper;
import android.os.Process;

/**
 * LooperThread thread = new LooperThread("CityLinkUtil"); thread.start();
 * 
 */
public class LooperThread extends Thread {
	Looper looper;
	int priority;

	int threadId;

	public LooperThread(String name) {
		super(name);
		priority = Process.THREAD_PRIORITY_DEFAULT;
		threadId = -1;
	}

	public LooperThread(String name, int priority) {
		super(name);
		this.priority = priority;
		threadId = -1;
	}

	protected void onStarted() {

	}

	@Override
	public void run() {
		threadId = Process.myTid();

		Looper.prepare();

		synchronized (this) {
			looper = Looper.myLooper();
			notifyAll();
		}
		Process.setThreadPriority(priority);

		onStarted();

		Looper.loop();

		threadId = -1;
	}

	public Looper getLooper() {
		if (!isAlive()) {
			return null;
		}

		synchronized (this) {
			// isAlive is checked again on each wake-up so that callers stop waiting if the thread
			// dies before publishing a looper; an interrupt does not end the wait.
			while (isAlive() && looper == null) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}
		return looper;
	}

	public boolean quitLooper() {
		Looper looper = getLooper();
		if (looper != null) {
			looper.quit();
		} else {
			return false;
		}
		return true;
	}

	public boolean quitLooperSafely() {
		Looper looper = getLooper();
		if (looper != null) {
			looper.quitSafely();
		} else {
			return false;
		}

		return true;
	}

	public int getThreadId() {
		return threadId;
	}

}
