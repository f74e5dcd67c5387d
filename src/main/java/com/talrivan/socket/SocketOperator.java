package com.talrivan.socket;

import android.content.Context;

import com.talrivan.Init;
import com.talrivan.Log;
import com.talrivan.SleepInterrupt;
import com.talrivan.interfaces.IAppManager;
import com.talrivan.interfaces.ISocketOperator;
import com.talrivan.service.IMService;
import com.talrivan.service.NotifyingThread;
import com.talrivan.service.ThreadCompleteListener;
import com.talrivan.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

public class SocketOperator implements ISocketOperator {

	private static final String TAG = "SocketOperator";
	/**
	 * Static so doRun can read the listening port from it and stopListening can close it from any
	 * caller.
	 */
	private static ServerSocket serverSocket = null;
	private static IAppManager appManager;
	private static boolean listening;
	private static boolean socketTimeout = false;
	/**
	 * Milliseconds of silence after which isConnectionAlive reports false.
	 */
	private static int maxTimeout = 10000;
	private static NotifyingThread notifyingThread = null;
	private static volatile long lastReadTime;  // last time connected status will be true, otherwise set false & IsIdleSchedule false
	private static Thread sleepThread = null;
	/**
	 * Counts doRun iterations made while the screen is off, and is reset whenever the pause ends
	 * or the screen comes back on.
	 */
	public static int loop = 0;
	public static SleepInterrupt si = null;
	public static IMService pimService = null;
	/**
	 * Counts failed ServerSocket opens on this instance and is never reset on success. The counter
	 * goes 0 to 6 over six failures, each returning 0, and the seventh failure (6 > 5) turns
	 * sockets off and returns 2.
	 */
	private int socketFailedCnt = 0;
	
	public SocketOperator(IAppManager ap) {
		appManager = ap;
	}
	
	private static String getRand(String query) {
        String rand = null;
        String [] params = query.split("&");

        for (String param : params) {
            if (param != null && param.contains("=") && param.split("=")[0].equals("rand")){
                rand = param.split("=", -1)[1]; break;
            }
        }
        
        return rand;
    }
	
	/**
	 * Sets the flag that makes a running doRun pick a new port and end. It also closes the server
	 * socket so a pending accept fails.
	 */
	public static void shutdownClientSocket() {
		SocketOperator.socketTimeout = true;
		
		stopListening();
	}
	
	/**
	 * Runs the post on a new thread started from Init.handler. idleSchedule stays true only while
	 * exe runs and is cleared in finally even if exe throws.
	 */
	public static void reconnect(final boolean manualConnect){
		Init.handler.post(new Runnable() {
            @Override
            public void run() 
            {
            	Thread thread = new Thread() {
            		@Override
            		public void run() {
            			try
            			{
            				IMService.idleSchedule = true;
            				
            				IMService.httpPostSE.exe(new IMService.HttpPostSerialExecutor.Params(manualConnect, Init.no, IMService.username, IMService.password, null, null, null, null, null, null, null, null, false, "getFriendList", false, false, false));
            			}
            			catch (Exception e)
            			{
            				Log.d(TAG, "Exception: " + e);
            			}
            			finally
            			{
            				IMService.idleSchedule = false;
            			}
            		}
                };
                
                thread.start();
            }
		});
	}
	
	/**
	 * Compares the time since the last acknowledged read with maxTimeout. A read 3000 ms ago gives
	 * true and one 12000 ms ago gives false. While lastReadTime is still 0, the result is false.
	 */
	public static boolean isConnectionAlive() {
		long currentReadTime = System.currentTimeMillis();
		
		if ((currentReadTime - lastReadTime) < maxTimeout) {
			return true;
		}
		else return false;
	}
		
	@Override
	public int startListening(IMService imService, final Context ctx, final String conService) {
		if (!Init.isSocketOn()) return 2; // Socket is OFF
		pimService = imService;
		
		if (!NetworkUtil.isNetworkConnected(ctx, conService)) return 2; // No Available Network
		
		try {
			final URL url = new URL("http://www.google.com");
			final HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
			urlc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB; " +
    				"    rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)");
			urlc.setRequestProperty("Connection", "keep-alive");
			urlc.setRequestProperty("Keep-Alive", "300");
    		// 1000 milliseconds for connection timeout
			urlc.setConnectTimeout(1000); 
			final int responseCode;
			try {
				urlc.connect();
				responseCode = urlc.getResponseCode();
			} finally {
				urlc.disconnect();
			}
			// Only a completed request with a non-200 code stops here, and it also moves to a new
			// port. Exceptions from the request are swallowed and fall through to opening the
			// socket.
			if (responseCode != 200) 
			{
				Init.no = Init.findFreePort();
				Log.d(TAG, "[SocketOperator] PING FAILED... NEW2 Init.no[" + Init.no + "]");
				return 2; // PING-CHECK failed
			}
		} catch (final MalformedURLException e) {
		} catch (final IOException e) {
		}
		
		Log.d(TAG, "[SocketOperator] startListening | port[" + Init.no + "]");
		
		Socket socket = null;
		
		// Set before the open so that a stopListening call during the accept loop can clear it.
		listening = true;
		
		try {
			serverSocket = new ServerSocket(Init.no);
			IMService.socketOpened = true;
		}
		catch (final IOException e) {
			Log.d(TAG, "[SocketOperator] startListening | IOException: " + e);
			Init.no = Init.findFreePort();
			Log.d(TAG, "[SocketOperator] NEW3 Init.no[" + Init.no + "]");
			if (socketFailedCnt > 5) {
				Init.setSocketOn(false);
				IMService.socketOpened = false;
				socketFailedCnt = 0;
				return 2;
			}
			else socketFailedCnt++;
			return 0;
		}
		
		// The loop repeats only while there is no network. Once a client is accepted, the method
		// returns 1 at the end of the first pass.
		while (listening) {
			 if (!NetworkUtil.isNetworkConnected(ctx, conService)) {
				try {
					Thread.sleep(1000);
	            } catch (final InterruptedException e1) {
	            }
			    continue;
			 }
			
			 try {
				// Blocks until the server connects, and throws if stopListening closes the server
				// socket.
				socket = serverSocket.accept();
			} catch (final IOException e) {
				Log.d(TAG, "[SocketOperator] startListening | IOException1: " + e);
				
				return 2;
			}
			
			ReceiveConnection rc = null;
			
			try {
				if ((socket != null)) {
					 rc = new ReceiveConnection(imService, socket, ctx, conService);
					 if (rc != null) {
						 notifyingThread = rc;
						 // rc is registered as its own completion listener before the thread
						 // starts.
						 notifyingThread.addListenerStart(rc, imService, ctx, conService);
					 }
				}
				else {
					stopListening();
					Log.d(TAG, "[SocketOperator] socket = null ");
				}
			}
			catch (final IOException e) {
				stopListening();
				Log.d(TAG, "[SocketOperator] startListening | IOException2: " + e);
			}
			catch (final InterruptedException e) {
				stopListening();
				Log.d(TAG, "[SocketOperator] startListening | InterruptedException: " + e);
			}
			catch (final Exception e) {
				stopListening();
				Log.d(TAG, "[SocketOperator] startListening | Exception2: " + e);
			}
			finally {
				// Runs whether the handler started or threw. It unregisters rc, then shuts down
				// both directions and closes the client socket.
				if ((socket != null) || (rc != null)) {
					if (notifyingThread != null && rc != null) notifyingThread.removeListener(rc);
					
					if ((socket != null) && (!socket.isClosed())) {
						try {
					    	socket.shutdownInput();
						    socket.shutdownOutput();
							socket.close();
						} catch (final IOException e) {
						}
					}
				} 
			}
			
			Log.d(TAG, "[SocketOperator] startListening | imService.setConnectedFalse()");
	        
			IMService.connected = false;
			
			return 1; // Stopping Listening Operation
		}
		
		return 2;
	}
	
	/**
	 * Swallows close errors so the flag is always cleared.
	 */
	private static void stopListening() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (final IOException e) {
			}
		}
		
		listening = false;
	}
	
	/**
	 * Runs the read loop for a single accepted connection. Every message is addressed with the
	 * socket's local IP and the server port.
	 */
	static class ReceiveConnection extends NotifyingThread implements Runnable, ThreadCompleteListener {
		
		IMService imService = null;
		Socket clientSocket = null;
		Context ctx = null;
		String conService = null;
		
		public ReceiveConnection(){
		}
		
		public ReceiveConnection (final IMService imService, final Socket socket, final Context ctx, final String conService) throws Exception {
			this.imService = imService;
			clientSocket = socket;
			this.ctx = ctx;
			this.conService = conService;
		}
		
		/**
		 * Only clears the shared connected flag; the thread and service arguments are not used.
		 */
		@Override
		public void notifyOfThreadComplete(final Thread thread, final IMService imService)
        {    
			// Set connected to false if the thread finished
			IMService.connected = false;
        }
		
		@Override
		public void doRun() throws InterruptedException, IOException {
			BufferedReader in = null;
			OutputStream os = null;
			PrintWriter out = null;
			String rand = null, inputLine, ipPort;
			
			ipPort = clientSocket.getLocalAddress().getHostAddress() + ":" + serverSocket.getLocalPort();
			
			in = new BufferedReader(
					        new InputStreamReader(
					        clientSocket.getInputStream()), 1);
			
			clientSocket.setSendBufferSize(1);
			
			os = clientSocket.getOutputStream();
			out = new PrintWriter(os, true);		
			
			// Starts the 10-second liveness window from the moment the connection is set up.
			lastReadTime = System.currentTimeMillis();
			
			while (true) {
				// Wait until the network is available again
				if (!NetworkUtil.isNetworkConnected(ctx, conService)) { // NOT CONNECTED
					Thread.sleep(500);
					continue;
				}
				
				// If screenOff, stop receiving
			    if (Init.screenOff) {
			    	// Count loops while the screen is off
					loop++;
					// After 20 loops, pause receiving and start the sleep interrupt thread
					if (loop >= 20 && si == null) {
						Log.d(TAG, "[SocketOperator] going sleep " + IMService.ALARM_PERIOD + " milliseconds...");
						IMService.paused = true;
						si = new SleepInterrupt();
						sleepThread = new Thread(si);
						sleepThread.start();
					} 
					if (loop >= 20 && si != null) {
						if (IMService.paused) {
							Thread.sleep(1000);
							continue;
						}
					}
					// paused is cleared elsewhere, so seeing si set while paused is false marks
					// the end of the pause.
					if (si != null && !IMService.paused) {
						loop = 0; // Reset loop once the pause is over
			    		si = null;
					}
			    } 
			    else {
			    	// Screen on cancels any pause at once and interrupts the sleep thread.
			    	IMService.paused = false;
			    	if (sleepThread != null) sleepThread.interrupt();
			    	loop = 0; // Reset loop
			    	si = null;
			    }
			  
				if (!IMService.paused) {
					if (socketTimeout){
						socketTimeout = false;

						Log.d(TAG, "[SocketOperator] Socket Timeout 'received' from Server...");
						
						// Random New PortNo for Next Session
						Init.no = Init.findFreePort();
						Log.d(TAG, "[SocketOperator] NEW Init.no[" + Init.no + "]");
						
						// Close connection for getting new Portno next session
						if (in != null) in.close();
						// Ends doRun, which lets startListening's finally close the socket.
						throw new InterruptedException();
					}
			    	else if (!isConnectionAlive()) {
						Log.d(TAG, "[SocketOperator] Check Connection Alive [Timeout]... imService.setConnectedFalse() & imService.setIdleScheduleFalse()");
						IMService.connected = false;
						IMService.idleSchedule = false;
						lastReadTime = System.currentTimeMillis();
					}
					
					if ((inputLine = in.readLine()) != null) {
						// Lines that are neither the exit command nor carry a non-empty rand are
						// read and dropped without a reply.
						if (inputLine.equals(ipPort + ":exit") || ((rand = getRand(inputLine)) != null && !rand.equals(""))) {
							if (inputLine.equals("rand=" + rand + "&" + ipPort + ":disconnected")) {
								// The reply "R:true" acknowledges a command carrying rand R.
								out.println(rand + ":true");
								out.flush();
								os.flush();
								
								Log.d(TAG, "[SocketOperator] Client Received 'disconnected' from Server... imService.setConnectedFalse()");
								IMService.connected = false;
								lastReadTime = System.currentTimeMillis();
								
								if (imService.isTimerLessPeriodLimit() && NetworkUtil.isNetworkConnected(ctx, conService)) {
									Log.d(TAG, "[SocketOperator] Manually Connect Starting...");
									
									// Reconnects only when the service's timer check passes and a
									// network is up.
									reconnect(true);
								}
							}
							else if (inputLine.equals("rand=" + rand + "&" + ipPort + ":connected")) {
								out.println(rand + ":true");
								out.flush();
								os.flush();
								
								Log.d(TAG, "[SocketOperator] Client Received 'connected' from Server... imService.setConnectedTrue()");
								IMService.connected = true;
								lastReadTime = System.currentTimeMillis();
							}
							else if (inputLine.equals(ipPort + ":exit")) {
								Log.d(TAG, "[SocketOperator] Client Received 'exit' from Server...");
								
								if (in != null) in.close();
								clientSocket.shutdownInput();
								clientSocket.shutdownOutput(); // close os
								clientSocket.close();
							}
							else {
								// Every message is acknowledged, even a repeat. For "rand=9&hello"
								// arriving twice, both copies get "9:true", but messageReceived
								// runs once, because the second rand equals Init.lastSORand.
								out.println(rand + ":true");
								out.flush();
								os.flush();
								
								Log.d(TAG, "[SocketOperator] Client Received [" + inputLine + "] from Server...");
								
								lastReadTime = System.currentTimeMillis();
								
								if (Init.lastSORand.equals("")) {
									Init.lastSORand = rand;
									appManager.messageReceived(inputLine);
								}
								else if (!Init.lastSORand.equals(rand)) {
									Init.lastSORand = rand;
									IMService.reloadLastReadTime = System.currentTimeMillis();
									appManager.messageReceived(inputLine);
								}
							}
						}
					}
				}
				
				// hang on thread
				Thread.sleep(500);
				// Loops until an exception, such as the socketTimeout throw or a read on the
				// closed socket, ends doRun.
				continue;
			}
		}
	}
}
