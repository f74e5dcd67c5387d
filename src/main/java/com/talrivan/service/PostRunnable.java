/*
 * Carries one queued server request and runs it under a per-user cap on concurrent requests. run
 * first chooses AsyncTask's default executor and the cap from skipLock, then counts itself in
 * Init.postImgHM under Init.postLock, calls the Init.imService method named by action when within
 * the cap, and finally releases its count. Only the constructor arguments the chosen action uses
 * matter; the rest are carried unused.
 */
package com.talrivan.service;

import android.os.AsyncTask;

import com.talrivan.Init;
import com.talrivan.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class PostRunnable implements Runnable {
	final IMService.HttpPostSerialExecutor.Params params;
	private final boolean skipLock;
	private final String action;
	private final boolean manualConnect;
	private final int clientPort;
	private final String username;
	private final String password;
	private final String sex;
	private final String fromAge;
	private final String toAge;
	private final String state;
	private final String[] filterSearch;
	private final String country;
	private final boolean isVideocall;
	private final String fusernames;
	private final String memberType;
	private final boolean visitorOn;
	private final boolean delNotif;
	

	PostRunnable(IMService.HttpPostSerialExecutor.Params params, boolean skipLock, final String action, 
			boolean manualConnect, int clientPort, final String username, final String password,
			final String sex, final String fromAge, final String toAge, final String state, 
			final String[] filterSearch, final String country, final boolean isVideocall,
			final String fusernames, final String memberType, boolean visitorOn, boolean delNotif) {
		this.params = params;
		this.skipLock = skipLock;
		this.action = action;
		this.manualConnect = manualConnect;
		this.clientPort = clientPort;
		this.username = username;
		this.password = password;
		this.sex = sex;
		this.fromAge = fromAge;
		this.toAge = toAge;
		this.state = state;
		this.filterSearch = filterSearch;
		this.country = country;
		this.isVideocall = isVideocall;
		this.fusernames = fusernames;
		this.memberType = memberType;
		this.visitorOn = visitorOn;
		this.delNotif = delNotif;
	}
	
	@Override
    public void run() {
		// skipLock true keeps concurrentPostLimit and the serial AsyncTask executor; false
		// switches to concurrentMaxPostLimit and a new cached thread pool.
		int limit = Init.concurrentPostLimit;
		if (!skipLock) {
			if (Init.threadPool != null) {
				try {
					// Looked up by reflection on every run; any failure is silently ignored,
					// leaving the default executor as it was.
					AsyncTask.class.getMethod("setDefaultExecutor", Executor.class).invoke(
							Init.threadPool, Executors.newCachedThreadPool());
				} catch (final Exception e) {}
			}
			limit = Init.concurrentMaxPostLimit;
		} else {
			if (Init.threadPool != null) {
				try {
					AsyncTask.class.getMethod("setDefaultExecutor", Executor.class).invoke(
							Init.threadPool, AsyncTask.SERIAL_EXECUTOR);
				} catch (final Exception e) {}
			}
		}
		boolean post = true;
		int cnt = 0;
		try {
			boolean run = true;
			// Per-user counter in postImgHM, read and written under postLock. A stored integer is
			// clamped to 0 if negative, then incremented. A missing or non-numeric entry starts at 1. The
			// request runs only while the count, this request included, is within the limit.
			synchronized (Init.postLock) {
				// The counter is keyed by the static IMService.username, not this request's
				// username field, so requests share the slot of whichever user that static names
				// at the moment.
				Object httpPost = Init.postImgHM.get(IMService.username);
				if (httpPost != null && 
						Init.isInteger.matcher(String.valueOf(httpPost)).matches()) {
					cnt = Integer.valueOf(String.valueOf(httpPost));
					if (cnt < 0) cnt = 0;
					cnt++;
				} else {
					cnt++;
				}
				Init.postImgHM.put(IMService.username, cnt);
				run = cnt <= limit;
			}
			// A rejected request has still incremented the counter; the finally block takes it
			// back, so rejections leave the count unchanged. Example with limit 3 and stored 3:
			// cnt becomes 4, nothing is sent, and if nothing else changed it the count returns to
			// 3.
			if (!run) {
				post = false;
				Log.d("IMService", "[IMService CONCURRENT MAX!!!]");
			}
		if (post) {
			// Action names are matched exactly; an unknown action sends nothing but still takes
			// and releases a count.
			if (action.equals("getFriendList")) {
				Log.d("IMService", "manualConnect="+manualConnect);
				Log.d("IMService", "clientPort="+clientPort);
				Log.d("IMService", "username="+username);
				Log.d("IMService", "password=***");
				// Only getFriendList keeps a result, in the static HttpPostSerialExecutor.result
				// shared by all requests; the other calls are made for their effects only.
				IMService.HttpPostSerialExecutor.result = Init.imService.getFriendList(manualConnect, 
						clientPort, username, password);
			} else if (action.equals("getEmailList")) {
				Log.d("IMService", "username="+username);
				Init.imService.getEmailList(username, false);
			} else if (action.equals("getFavoritesList")) {
				Log.d("IMService", "username="+username);
				Init.imService.getFavoritesList(username, true);
			} else if (action.equals("getMemberList")) {
				Log.d("IMService", "username="+username);
				Init.imService.getMemberList(username);
			} else if (action.equals("getMemberListParams")) {
				Log.d("IMService", "username="+username);
				Log.d("IMService", "sex="+sex);
				Log.d("IMService", "fromAge="+fromAge);
				Log.d("IMService", "fromAge="+fromAge);
				Log.d("IMService", "toAge="+toAge);
				Log.d("IMService", "state="+state);
				Log.d("IMService", "next="+Init.next);
				// The seven filter values are logged only when exactly seven are given;
				// filterSearch is passed on unchanged in every case, null included.
				if (filterSearch != null && filterSearch.length == 7) {
					Log.d("IMService", "filterBy="+filterSearch[0]);
					Log.d("IMService", "orderBy="+filterSearch[1]);
					Log.d("IMService", "intent="+filterSearch[2]);
					Log.d("IMService", "nearBy="+filterSearch[3]);
					Log.d("IMService", "miles="+filterSearch[4]);
					Log.d("IMService", "photoonly="+filterSearch[5]);
					Log.d("IMService", "religion="+filterSearch[6]);
				}
				Init.imService.getMemberList(username, sex, fromAge, toAge, country, state, 
						filterSearch, isVideocall);
			} else if (action.equals("getProfileList")) {
				Log.d("IMService", "fusernames="+fusernames);
				Log.d("IMService", "memberType="+memberType);
				Init.imService.getProfileList(fusernames, memberType, visitorOn);
			} else if (action.equals("getSpotlightList")) {
				Init.imService.getSpotlightList();
			} else if (action.equals("getPhotoGalleryList")) {
				Init.imService.getPhotoGalleryList(delNotif);
			} else if (action.equals("getMeditationList")) {
				Init.imService.getMeditationList();
			}	
		}
		} finally {
			// Runs after the request, even if admission or the request throws. It lowers the
			// stored count, which other requests may have changed meanwhile, by one, never below 0.
			synchronized (Init.postLock) {
				Object httpPost = Init.postImgHM.get(IMService.username);
				if (httpPost != null &&
						Init.isInteger.matcher(String.valueOf(httpPost)).matches()) {
					// If the stored value is missing or not an integer, the local cnt from
					// admission is used instead, so 2 is stored back as 1; if admission threw
					// before counting, cnt is 0 and 0 is stored.
					cnt = Integer.valueOf(String.valueOf(httpPost));
				}
				if (cnt > 0) {
					cnt--;
				}
				Init.postImgHM.put(IMService.username, cnt);
			}
		}
    }
}
