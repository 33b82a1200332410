/*
 * Scans the hosts that share the first three parts of a given address by starting one
 * TryConnectServerThread for each last part from 1 to 255. Each probe calls back on its own
 * thread. A shared AtomicInteger counts the callbacks, and the callback that brings it to 255
 * hands one of the two result lists to the listener.
 */
package rils.apps.touchportal.services;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class FindServerThread extends Thread{
	public interface Listener{
		public void onResult(ArrayList<String> adress);
	}
	
	private Listener listener;
	private int port;
	private String ipAddress;
	private AtomicInteger counter = new AtomicInteger(0);
	
	public FindServerThread(String ipAddress, int port, Listener listener){
		this.listener = listener;
		this.port = port;
		this.ipAddress = ipAddress;
	}
	
	public void run(){
		super.run();
		Log.i("TP","Touch Portal Server search started");
		// With no address, no probe starts and the listener is never called.
		if(this.ipAddress != null){
			String prefix = this.ipAddress.substring(0, this.ipAddress.lastIndexOf(".")+1);
			final ArrayList<String> servers = new ArrayList<String>();
			final ArrayList<String> serversOld = new ArrayList<String>();
			for(int i=1;i<256;i++){
				final String testip = prefix + i;
				TryConnectServerThread th = new TryConnectServerThread(testip,port,new TryConnectServerThread.Listener() {
					@Override
					public void onResult(int result) {
						// The probes report from their own threads, so the lists are locked.
						if(result==TryConnectServerThread.RESULT_FOUND_SERVER){
							synchronized (servers) { servers.add(testip); }
						}else if(result==TryConnectServerThread.RESULT_PORT_FOUND_BUT_NO_TOUCH_PORTAL){
							try{
								synchronized (servers) { serversOld.add(testip); }
							}catch(ArrayIndexOutOfBoundsException e) {
							    try {
							        Thread.sleep(50);
							        serversOld.add(testip);
							    } catch (InterruptedException | ArrayIndexOutOfBoundsException e1) {}
							}
						}
						// Reports once, when the 255th result arrives, preferring real servers and
						// falling back to hosts whose port answered without the expected reply.
						if(counter.incrementAndGet()==255){
							if(servers.size()>0){
								listener.onResult(servers);
							}else{
								listener.onResult(serversOld);
							}
						}
					}
				});
				th.start();
			}
		}
	}
}
