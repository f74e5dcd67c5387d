/*
 * Runs a subclass's doRun on a separate thread while the starting thread waits, and tells
 * registered listeners when it ends; run sets threadCompleted and notifies listeners in its
 * finally block, so this happens whether doRun returns or throws.
 */
package com.talrivan.service;

import android.content.Context;

import com.talrivan.util.NetworkUtil;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class NotifyingThread extends Thread {
	private IMService imService;

	private final Set<ThreadCompleteListener> listeners 
        = new CopyOnWriteArraySet<ThreadCompleteListener>();
	private volatile boolean threadCompleted = false;
	
	private void setImService(IMService imService) {
		this.imService = imService;
	}
	
	/**
	 * Blocks the caller, polling every 100 ms, until run finishes or the 11th failed network check
	 * (failures add up even across reconnects); after either, it always clears IMService.connected
	 * and interrupts the worker.
	 */
	public final void addListenerStart(final ThreadCompleteListener listener, IMService imService, 
			Context ctx, String conService) {
		setImService(imService);
		listeners.add(listener);
		start();
		int netCount = 0;
		while (true) {
			if (!NetworkUtil.isNetworkConnected(ctx, conService)) {
				netCount++;
			}
			if (netCount > 10) {
				break;
			}
			if (threadCompleted) {
				break;
			}
			try { 
				Thread.sleep(100); 
			} catch (InterruptedException e) {}
		}
		IMService.connected = false;
		interrupt();
	}
	
	public final void removeListener(final ThreadCompleteListener listener) {
		listeners.remove(listener);
	}
	
	public final void notifyListeners(IMService imService) {
		for (ThreadCompleteListener listener : listeners) {
			listener.notifyOfThreadComplete((Thread) listener, imService);
		}
	}
	
	@Override
	public final void run() {
		try {
			doRun();
		}
		catch (IOException e) {
			// An IOException or InterruptedException only sets the interrupt flag again and ends
			// the thread quietly.
			interrupt();			
		}
		catch (InterruptedException e) {
			interrupt();			
		}
		finally {
			threadCompleted = true;
			notifyListeners(imService);
		}
	}

	public abstract void doRun() throws InterruptedException, IOException;
}
