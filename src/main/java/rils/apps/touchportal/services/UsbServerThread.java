/*
 * Listens on a loopback port for a desktop connection over USB and hands each accepted socket to a
 * new IncomingUsbRequestThread. The server socket is made in the constructor. run() loops on
 * accept() until kill() clears isRunning, and rebuilds the server socket after socket errors.
 * sendMessage queues a message on the current communication thread, or reports failure through the
 * listener when there is none. kill() may be called from other threads, and run() calls it again
 * on exit.
 */
package rils.apps.touchportal.services;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import rils.apps.touchportal.Connection;
import rils.apps.touchportal.Logger;
import rils.apps.touchportal.PageInfo;

public class UsbServerThread extends Thread{
	private ServerSocket serverSocket;
	private AtomicBoolean isRunning = new AtomicBoolean(true);
	private Socket communicationSocket;
	private Context context;
	private PageInfo pageInfo;
	private IncomingUsbRequestThread communicationThread;
	private Listener listener;
	
	public interface Listener{
		void onSendMessageFail(String message, int reason);
	}

	
	public UsbServerThread(Context context, Listener listener, PageInfo pageInfo){
		this.context = context;
		this.listener = listener;
		this.pageInfo = pageInfo;
		
		try {		 
			Logger.INSTANCE.logInfo("(USB) trying to connect to desktop on port 12134");
			// Backlog 50, bound to loopback so only local connections are accepted. If this fails,
			// serverSocket stays null and run() waits in 300 ms steps.
			this.serverSocket = new ServerSocket(Connection.getUsbConnectionPort(context), 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			Logger.INSTANCE.logInfo("(USB) Could not create server socket for USB communication");
		}
	}

	private void recreate(){
		try {
			this.sleep(3000);
			if (this.serverSocket !=null){
				this.serverSocket.close();	
			}
			// SO_REUSEADDR must be set before bind, so the socket is first made unbound. If bind
			// then fails it stays unbound, accept() throws SocketException, and the next pass
			// retries after another 3000 ms.
			this.serverSocket = new ServerSocket();
			this.serverSocket.setReuseAddress(true);
			this.serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Connection.getUsbConnectionPort(context)));
		}catch (Exception e){
			Logger.INSTANCE.logInfo("(USB) Could not recreate sockets: " + e.getMessage());
		}
	}

	
	/**
	 * Ends the accept loop. Closing the server socket unblocks accept(), which then throws a
	 * SocketException.
	 */
	public void kill(){
		this.isRunning.set(false);
		if (this.communicationSocket != null) {
			try {
				this.communicationSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.communicationSocket = null;
		}
		if (this.communicationThread != null) {
			this.communicationThread.kill();
		}
		
		if (this.serverSocket != null){
			try {
				this.serverSocket.close();
			} catch (IOException e) {
			}
		}
	}
	
	@Override
	public void run(){
		while(isRunning.get()){
			try {
				if (this.serverSocket !=null){
					this.communicationSocket = this.serverSocket.accept();
					// replace any previous communication thread with one for the new client
					if (this.communicationThread !=null){
						this.communicationThread.kill();
					}
					this.communicationThread = new IncomingUsbRequestThread(this.communicationSocket,this.context, this.pageInfo);
					this.communicationThread.start();
				}else{
					this.sleep(300);
				}
			}catch (SocketTimeoutException e){
				
			}catch (SocketException e){ 
				// After kill() the closed socket is not bound again
				if (isRunning.get()) recreate();
			} catch (IOException e) {  
				Logger.INSTANCE.logInfo("Error to client from server socket: " + e);  
			} catch (InterruptedException e) {

			}                 
		}
		kill();
	}

	public void sendMessage(String message){
		// The socket is set just before its thread, so both must be there
		if (this.communicationSocket != null && this.communicationThread != null){
			this.communicationThread.addMessageToQueue(message);
		}else{
			if (this.listener != null){
				// Reason code 1 is the only one this class sends.
				this.listener.onSendMessageFail(message, 1);
			}
		}
	}

}
