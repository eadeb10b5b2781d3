// Stand-in for the suite's JSON share server: it listens on its port and counts the clients connected, but
// the JSON protocol that serves the shared devices to them is the suite's and is not rebuilt here.
package com.tallarix.gear.sharecentre;

import com.tallarix.gear.device.Device;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class JsonShareServer extends AbstractGearProxyServer {
	private static JsonShareServer instance;

	private int port = 5253;
	private String password;
	private ServerSocket socket;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

	public static synchronized JsonShareServer getInstance() {
		if (instance == null) {
			instance = new JsonShareServer();
			instance.listen();
		}
		return instance;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		if (port != this.port) {
			this.port = port;
			listen();
		}
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getConnectionCount() {
		return clients.size();
	}

	@Override
	protected void reallyShareDevice(Integer slot, Device device) {
	}

	@Override
	protected void reallyUnshareDevice(Integer slot, Device device) {
	}

	@Override
	public synchronized void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
	}

	private synchronized void listen() {
		close();
		try {
			ServerSocket server = new ServerSocket(port);
			socket = server;
			startDaemon(() -> accept(server));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void accept(ServerSocket server) {
		while (!server.isClosed()) {
			try {
				Socket client = server.accept();
				clients.add(client);
				notifyPropertyChanged("ConnectionList", clients.size() - 1, clients.size());
				startDaemon(() -> serve(client));
			} catch (IOException e) {
				return;
			}
		}
	}

	/** A client counts until it closes its connection. */
	private void serve(Socket client) {
		try (Socket c = client; InputStream in = c.getInputStream()) {
			while (in.read() >= 0) {
				// the suite's protocol is not served
			}
		} catch (IOException e) {
			// a broken connection ends like a closed one
		}
		clients.remove(client);
		notifyPropertyChanged("ConnectionList", clients.size() + 1, clients.size());
	}

	private static void startDaemon(Runnable task) {
		Thread t = new Thread(task, "json-share-server");
		t.setDaemon(true);
		t.start();
	}
}
