package rils.apps.touchportal.services;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import rils.apps.touchportal.Api;
import rils.apps.touchportal.PageInfo;

/**
 * Requests the current page from the server over a fresh socket and passes the raw reply to the
 * listener.
 */
public class ThreadGetPage extends Thread{
	public final static int ERROR_CONNECTION_TIMEOUT = 1;
	public final static int ERROR_CONNECTION_FAILED = 2;

	public interface Listener{
		void onResult(String outputString);
		void onPageFailed(int errorId);
	}
	
	private Listener listener;
	private int port;
	private String ipAddress;
	private Socket customSocket;
	private Context context;
	private PageInfo pageInfo;
	
	public ThreadGetPage(Context context, String ipAddress, int port, PageInfo pageInfo, Listener listener){
		this.listener = listener;
		this.port = port;
		this.ipAddress = ipAddress;
		this.context = context;
		this.pageInfo = pageInfo;
	}
	
	/**
	 * Clamps the port to 1..65535, e.g. 70000 becomes 65535 and 0 or -5 becomes 1.
	 */
	private int sanitizePort(int port){
		if(port>65535){
			return 65535;
		}else{
			return Math.max(port,1);
		}
	}
	
	/**
	 * Closes the socket, connected or not, so a blocking call in run() throws.
	 */
	public void cancel(){
		if(customSocket != null){
			try {
				this.customSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads in chunks of at most 1024 bytes until the server closes its side, or until 5000 ms
	 * pass without more once some of the reply has come. The bytes are decoded as UTF-8 as a
	 * whole. With nothing at all in that time it throws SocketTimeoutException.
	 */
	static String readReply(Socket socket) throws IOException {
		BufferedInputStream is = new BufferedInputStream(socket.getInputStream());
		int len;
		byte bytes[] = new byte[1024];
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		socket.setSoTimeout(5000);
		try {
			while((len = is.read(bytes,0,bytes.length)) != -1){
				reply.write(bytes, 0, len);
			}
		} catch (SocketTimeoutException e) {
			if (reply.size() == 0) throw e;
		}
		return reply.toString("UTF-8");
	}

	public void run(){
		super.run();
		try {	
			InetSocketAddress socketAddress = new InetSocketAddress(this.ipAddress, sanitizePort(this.port));
			this.customSocket = new Socket();
			this.customSocket.connect(socketAddress, 5000);
			
			OutputStream os = this.customSocket.getOutputStream();
			PrintWriter pw = new PrintWriter(os);
			String s = Api.getRequestCurrentPageMessage(context, pageInfo).toJsonString();

			pw.println(s);
			pw.flush();
			try {
				// Leaves time for the server to reply before the reply is read.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			String result = readReply(this.customSocket);
			// The result is delivered before the streams and socket are closed.
			this.listener.onResult(result);
			pw.close();
			os.close();
			this.customSocket.close();          
		} catch (ConnectException e) {
			this.listener.onPageFailed(ERROR_CONNECTION_FAILED);
		} catch (SocketException e) {
			this.listener.onPageFailed(ERROR_CONNECTION_TIMEOUT);
		} catch (SocketTimeoutException e) {
			this.listener.onPageFailed(ERROR_CONNECTION_TIMEOUT);
		} catch (IOException e) {
			this.listener.onPageFailed(ERROR_CONNECTION_FAILED);
		} finally {
			// closes the socket on the error paths too
			cancel();
		}
	}
	
	
	
}
