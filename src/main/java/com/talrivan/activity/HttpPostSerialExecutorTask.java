package com.talrivan.activity;

import android.os.AsyncTask;

import com.talrivan.service.IMService;

/**
 * Runs one request through the shared IMService.httpPostSE using the values stored by setParam.
 * The result is the executor's response string, or null when there is no executor or the call
 * throws.
 */
public class HttpPostSerialExecutorTask extends AsyncTask<String, Void, String>{
	  private boolean manualConnect = false;
	  private int clientPort = 0;
	  private String username = null;
	  private String password = null;
	  private String sex = null;
	  private String fromAge = null;
	  private String toAge = null;
	  private String country = null;
	  private String state = null;
	  private String fusernames = null;
	  private String memberType = null;
	  private String[] filterSearch = null;
	  private boolean delNotif = false;
	  private String action = null;
	  private boolean skipLock = false;
	  private boolean visitorOn = false;
	  private boolean isVideocall = false;
			  
	  /**
	   * Call this before execute(). Any field left unset goes to the executor with its default
	   * value (false, 0 or null).
	   */
	  public void setParam(boolean manualConnect, int clientPort, String username, String password, String sex, String fromAge, String toAge, String country, String state, String fusernames, String memberType, String[] filterSearch, boolean delNotif, String action, boolean skipLock, boolean visitorOn, boolean isVideocall)
	  {
		this.manualConnect = manualConnect;
		this.clientPort = clientPort;
		this.username = username;
		this.password = password;
		this.sex = sex;
		this.fromAge = fromAge;
		this.toAge = toAge;
		this.country = country;
		this.state = state;
		this.fusernames = fusernames;
		this.memberType = memberType;
		this.filterSearch = filterSearch;
		this.delNotif = delNotif;
		this.action = action;
		this.skipLock = skipLock;
		this.visitorOn = visitorOn;
		this.isVideocall = isVideocall;
	  }			  

	@Override
	protected String doInBackground(String... params) {	
		if(IMService.httpPostSE != null)
		{
			// Need an interrupt thread
			Thread interruptThread = new Thread(new InterruptThread(IMService.httpPostSE));
			interruptThread.start();
			try 
			{
				// The finally block runs whether exe returns or throws. So the thread that calls
				// stop() on the same executor IMService.timeoutConnection milliseconds after the
				// call starts is interrupted as soon as this call ends.
				return IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(manualConnect, clientPort, username, password, sex, fromAge, toAge, country, state, fusernames, memberType, filterSearch, delNotif, action, skipLock, visitorOn, isVideocall));
			} 
			catch (Exception e) 
			{
				// do nothing, suppressed
			}
			finally
			{				
				// The call has ended, so its interrupt thread is no longer needed
                interruptThread.interrupt();
			}
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(String otResponse) {
		// do nothing
	}

	/**
	 * Sleeps for IMService.timeoutConnection milliseconds and then stops the executor it was
	 * given. Exceptions, including interruption during the sleep, are swallowed.
	 */
	public class InterruptThread implements Runnable {
		private IMService.HttpPostSerialExecutor httpPost = null;
		
		public InterruptThread(IMService.HttpPostSerialExecutor httpPost)
		{
			super();
			this.httpPost = httpPost;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(IMService.timeoutConnection);
				this.httpPost.stop();
			} catch (Exception e) {
				// do nothing, suppressed
			}
		}
	}			
}
