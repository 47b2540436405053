package com.velneria.timapi.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the payment terminal at the far end of a link (a device): a TCP listener on a free
 * loopback port that answers every byte it receives with the same byte, one client at a time.
 * Settings point the endpoints at {@link #getPort()}; {@link #dropClients()} plays a terminal that
 * goes away.
 */
public class LoopbackTerminal implements AutoCloseable {
	private final ServerSocket server;
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();

	public LoopbackTerminal() throws IOException {
		server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				serve();
			}
		}, "LoopbackTerminal");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	private void serve() {
		byte[] buffer = new byte[8192];
		while (!server.isClosed()) {
			try (Socket client = server.accept()) {
				clients.add(client);
				InputStream in = client.getInputStream();
				OutputStream out = client.getOutputStream();
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					out.flush();
				}
			} catch (IOException ex) {
				// client gone or listener closed
			}
			clients.clear();
		}
	}

	/** Closes the links of the current clients; the terminal keeps listening. */
	public void dropClients() {
		for (Socket client : clients) {
			try {
				client.close();
			} catch (IOException ex) {
				// closed anyway
			}
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
		dropClients();
	}
}
