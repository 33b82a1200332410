package stubdesktop;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the desktop server, which is outside code: a small desktop that speaks the app's
 * protocol on loopback. It answers the probe "pingtp" with "pongtp", answers PAGE with the page
 * file it was given and IMG with the named image of its icon folder, and prints and records every
 * press (BTN, BTND, BTNU, VAL). It pushes "key=payload" lines to the app's port 2, and in USB mode
 * it connects to the app's USB port as the desktop does through USB forwarding.
 *
 * Run: java -cp target/test-classes stubdesktop.StubDesktop [--host 127.0.0.1] [--port 12134]
 *      [--page page.json] [--icons folder] [--push host:port] [--usb port]
 * With --push or --usb, each line read from standard input is pushed to the app.
 */
public class StubDesktop implements AutoCloseable {
	private static final Pattern TYPE = Pattern.compile("\"pT\":\"([A-Z]+)\"");
	private static final Pattern DATA = Pattern.compile("\"pD\":(\\{[^}]*\\})");
	private static final Pattern IMAGE_NAME = Pattern.compile("\"imageName\":\"([^\"]*)\"");

	private final String page;
	private final File icons;
	private final List<String> presses = Collections.synchronizedList(new ArrayList<>());
	private ServerSocket server;
	private Socket usbSocket;
	private PrintWriter usbWriter;

	public StubDesktop(File pageFile, File iconFolder) throws IOException {
		this.page = pageFile == null ? "{}" : new String(Files.readAllBytes(pageFile.toPath()), StandardCharsets.UTF_8).trim();
		this.icons = iconFolder;
	}

	/**
	 * Listens on the address and port, as the desktop does on port 1.
	 */
	public StubDesktop listen(String host, int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					// The request is read here, so requests count in the order they came; the
					// reply goes out on a thread of its own.
					socket.setSoTimeout(2000);
					BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					String line = reader.readLine();
					String reply = line == null ? null : answer(line.trim());
					new Thread(() -> {
						try (Socket client = socket) {
							reply(client, reader, reply);
						} catch (IOException e) {
							// the app went away
						}
					}).start();
				} catch (IOException e) {
					// closed, or a client that sent nothing
				}
			}
		}, "stub-desktop-" + host);
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	private void reply(Socket socket, BufferedReader reader, String reply) throws IOException {
		if (reply != null) {
			OutputStream out = socket.getOutputStream();
			out.write(reply.getBytes(StandardCharsets.UTF_8));
			out.flush();
			socket.shutdownOutput();
			// waits until the app has read the reply and closed its side
			while (reader.read() >= 0) {
				// drain
			}
		}
	}

	/**
	 * The reply to one request line, or null for a press, which gets none.
	 */
	String answer(String line) throws IOException {
		if (line.equals("pingtp")) {
			return "pongtp";
		}
		Matcher type = TYPE.matcher(line);
		if (!type.find()) {
			return null;
		}
		switch (type.group(1)) {
			case "PAGE":
				return page;
			case "IMG":
				Matcher name = IMAGE_NAME.matcher(line);
				return name.find() ? icon(name.group(1)) : null;
			default:
				Matcher data = DATA.matcher(line);
				String press = type.group(1) + " " + (data.find() ? data.group(1) : "{}");
				System.out.println(press);
				presses.add(press);
				return null;
		}
	}

	/**
	 * The icon reply: the image's name and its bytes in base64.
	 */
	public String icon(String name) throws IOException {
		File file = new File(icons, name);
		String content = file.isFile() && icons != null ? Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())) : "";
		return "{\"COMMUNICATION_RESULT_IMAGE_NAME\":\"" + name + "\",\"COMMUNICATION_RESULT_IMAGE\":\"" + content + "\"}";
	}

	/**
	 * The presses received so far, each as its type, a space and its data.
	 */
	public List<String> presses() {
		synchronized (presses) {
			return new ArrayList<>(presses);
		}
	}

	/**
	 * Sends one "key=payload" line to the app's push port (port 2 over Wi-Fi) on its own
	 * connection, as the desktop does for each change.
	 */
	public static void push(String host, int port, String line) throws IOException {
		try (Socket socket = new Socket(host, port)) {
			OutputStream out = socket.getOutputStream();
			out.write(line.getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	/**
	 * Connects to the app's USB port on this machine, as the desktop does through USB forwarding,
	 * and answers the app there: the page request with "ufp=" and the page, "pingtp" with "pongtp".
	 */
	public StubDesktop connectUsb(int port) throws IOException {
		usbSocket = new Socket("127.0.0.1", port);
		usbWriter = new PrintWriter(usbSocket.getOutputStream(), true);
		InputStream in = usbSocket.getInputStream();
		Thread thread = new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.equals("pingtp")) {
						pushUsb("pongtp");
					} else if (line.contains("\"pT\":\"PAGE\"")) {
						pushUsb("ufp=" + page.replace("\r", "").replace("\n", ""));
					} else if (!line.isEmpty() && !line.equals("pongtp")) {
						answer(line);
					}
				}
			} catch (IOException e) {
				// the app closed the connection
			}
		}, "stub-desktop-usb");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	/**
	 * Sends one line to the app over the USB connection.
	 */
	public synchronized void pushUsb(String line) {
		usbWriter.println(line);
	}

	@Override
	public void close() throws IOException {
		if (server != null) {
			server.close();
		}
		if (usbSocket != null) {
			usbSocket.close();
		}
	}

	public static void main(String[] args) throws Exception {
		String host = "127.0.0.1";
		int port = 12134;
		File pageFile = null;
		File icons = null;
		String pushTo = null;
		int usbPort = -1;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--host": host = args[i + 1]; break;
				case "--port": port = Integer.parseInt(args[i + 1]); break;
				case "--page": pageFile = new File(args[i + 1]); break;
				case "--icons": icons = new File(args[i + 1]); break;
				case "--push": pushTo = args[i + 1]; break;
				case "--usb": usbPort = Integer.parseInt(args[i + 1]); break;
				default: throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		StubDesktop desktop = new StubDesktop(pageFile, icons);
		if (usbPort > 0) {
			desktop.connectUsb(usbPort);
			System.out.println("Connected to the app's USB port " + usbPort);
		} else {
			desktop.listen(host, port);
			System.out.println("Desktop stand-in listening on " + host + ":" + port);
		}
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = input.readLine()) != null) {
			if (line.trim().isEmpty()) {
				continue;
			}
			if (usbPort > 0) {
				desktop.pushUsb(line.trim());
			} else if (pushTo != null) {
				push(pushTo.substring(0, pushTo.lastIndexOf(':')), Integer.parseInt(pushTo.substring(pushTo.lastIndexOf(':') + 1)), line.trim());
			}
		}
		Thread.currentThread().join();
	}
}
