/*
 * Probes one host and port for a Touch Portal server: it connects with a 500 ms timeout, writes
 * the line "pingtp", waits one second and reads whatever bytes are already buffered. For ports 1
 * to 65535 the listener gets exactly one result code; for any other port the thread ends without
 * calling it.
 */
package rils.apps.touchportal.services;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class TryConnectServerThread extends Thread{
	public static final int RESULT_FOUND_SERVER = 1;
	public static final int RESULT_NOT_FOUND = 2;
	public static final int RESULT_ERROR_OCCURED = 3;
	public static final int RESULT_PORT_FOUND_BUT_NO_TOUCH_PORTAL = 4;
	
	public interface Listener{
		public void onResult(int result);
	}
	
	private Listener listener;
	private int port;
	private String ipAddress;

	
	public TryConnectServerThread(String ipAddress, int port, Listener listener){
		this.listener = listener;
		this.port = port;
		this.ipAddress = ipAddress;
	}
	
	public void run(){
		super.run();
		try {	
			if(port>=1 && port<=65535){
				InetSocketAddress socketAddress = new InetSocketAddress(ipAddress, port);
				// closed on every path, failed probes included
				try (Socket socket = new Socket()) {
				socket.connect(socketAddress, 500);
				
				OutputStream os = socket.getOutputStream();
				PrintWriter pw = new PrintWriter(os);
				String pingMsg = "pingtp";
				pw.println(pingMsg);
				pw.flush();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				BufferedInputStream is = new BufferedInputStream(socket.getInputStream());
				int len;
				byte bytes[];
				String result = "";
				// Reads only what has already arrived, in chunks of at most 1024 bytes, and
				// decodes with the platform default charset. Bytes that arrive after the
				// one-second wait are not seen.
				while(is.available()>0){
					len = is.available();
					if(len<1024){
						bytes = new byte[len];
					}else{
						bytes = new byte[1024];
					}
					is.read(bytes,0,bytes.length);
					result = result + new String(bytes);
				}
				socket.close();
				// The match is exact, so a reply of "pongtp" followed by a newline counts as a
				// port without Touch Portal.
				if(!result.equals("pongtp")){
					listener.onResult(RESULT_PORT_FOUND_BUT_NO_TOUCH_PORTAL);
				}else{
					listener.onResult(RESULT_FOUND_SERVER);
				}
				}
			}  
		} catch (SocketException e) {
			listener.onResult(RESULT_NOT_FOUND);
		} catch (SocketTimeoutException e) {
			listener.onResult(RESULT_NOT_FOUND);
		} catch (IOException e) {
			listener.onResult(RESULT_ERROR_OCCURED);
		} 
	}
	
	
	
}
