/*
 * Fetches one image from the server on a background thread. It connects with a 5000 ms timeout,
 * sends one JSON envelope naming the image and its grid cell, waits a second, reads the whole
 * reply and passes it to the listener with the image name and grid location. Each failure becomes
 * one of the two error codes and goes to onPageFailed with the same name and location. cancel()
 * may be called from another thread; it shares the socket field with run(), and the finally block
 * calls it, so the socket is closed on every path.
 */
package rils.apps.touchportal.services;

import android.content.Context;
import android.graphics.Point;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import rils.apps.touchportal.Message.MessageEnvelope;
import rils.apps.touchportal.SettingsUtil;
import rils.apps.touchportal.inapp.InAppManager;

public class ThreadDownloadImage extends Thread{
	public static final String COMMUNICATION_MSG_DOWNLOAD_IMAGE = "downloadImage";
	public static final int ERROR_CONNECTION_FAILED = 2;
	public static final int ERROR_CONNECTION_TIMEOUT = 1;
	
	public interface Listener{
		public void onResult(String outputString, String id, Point location);
		public void onPageFailed(int errorId, String id, Point location);
	}
	
	private Listener listener;
	private int port;
	private String ipAddress;
	private String imageName;
	private Point gridLocation;
	private Socket customSocket;
	private volatile boolean cancelled;
	private Context context;
	
	public ThreadDownloadImage(Context context, String ipAddress, int port, String imageName, Point gridLocation, Listener listener){
		this.listener = listener;
		this.port = port;
		this.ipAddress = ipAddress;
		this.imageName = imageName;
		this.gridLocation = gridLocation;
		this.context = context;
	}
	
	/**
	 * Closing the socket makes a blocking call in run(), or a connect not yet made, throw, which
	 * is reported through onPageFailed.
	 */
	public void cancel(){
		this.cancelled = true;
		if(this.customSocket != null){
			try {
				this.customSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void run(){
		super.run();
		try {	
			InetSocketAddress socketAddress = new InetSocketAddress(ipAddress, port);
			this.customSocket = new Socket();
			// A cancel() that came before the socket existed could not close it, so it is repeated
			// here. Connecting the closed socket then throws SocketException, which is reported as
			// ERROR_CONNECTION_TIMEOUT.
			if (cancelled) cancel();
			this.customSocket.connect(socketAddress,5000);
			
			MessageEnvelope me = new MessageEnvelope("IMG",SettingsUtil.getAppIdCode(context), InAppManager.INSTANCE.getHasUpgradePro());
			JSONObject data = new JSONObject();
			try {
				
				data.put("imageName", imageName);
				data.put("x", gridLocation.x);
				data.put("y", gridLocation.y);
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			me.setData(data);
			OutputStream os = this.customSocket.getOutputStream();
			PrintWriter pw = new PrintWriter(os);
			String s = me.toJsonString();

			pw.println(s);
			pw.flush();
			try {
				// Gives the server time to answer before the reply is read.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Read as the page reply is: until the server closes its side.
			String result = ThreadGetPage.readReply(this.customSocket);
			pw.close();
			os.close();
			this.customSocket.close();  
			// The listener is called on this worker thread, after the socket has already been
			// closed.
			this.listener.onResult(result,imageName,gridLocation);
		} catch (ConnectException e) {
			this.listener.onPageFailed(ERROR_CONNECTION_FAILED,imageName,gridLocation);
		} catch (SocketException e) {
			this.listener.onPageFailed(ERROR_CONNECTION_TIMEOUT,imageName,gridLocation);
		} catch (SocketTimeoutException e) {
			this.listener.onPageFailed(ERROR_CONNECTION_TIMEOUT,imageName,gridLocation);
		}catch (IOException e) {
			this.listener.onPageFailed(ERROR_CONNECTION_FAILED,imageName,gridLocation);
		} finally {
			// closes the socket on the error paths too
			cancel();
		}
	}
	
	
	
}
