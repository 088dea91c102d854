// Stand-in for the watch platform's server: its TCP push port. A client sends one line
// {"CMD":"Login","Parameters":["<userId>"]}; from then on every push queued for that user is written
// to it as one line {"CMD":"Push","Parameters":["<grid JSON as a string>"]}, the connection stays open.
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PushPort {
	private final ServerSocket server;
	/** rows waiting for their user, by user id */
	private final Map<String, List<JSONObject>> queues = new HashMap<String, List<JSONObject>>();
	private final List<Client> clients = new ArrayList<Client>();

	private static final class Client {
		final Socket socket;
		String user;

		Client(Socket socket) {
			this.socket = socket;
		}
	}

	PushPort() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon("watch-push-accept", new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Client client = new Client(server.accept());
						daemon("watch-push-client", new Runnable() {
							public void run() {
								serve(client);
							}
						});
					} catch (IOException e) {
						// closed
					}
				}
			}
		});
	}

	static void daemon(String name, Runnable job) {
		Thread t = new Thread(job, name);
		t.setDaemon(true);
		t.start();
	}

	int port() {
		return server.getLocalPort();
	}

	synchronized void queue(String user, JSONObject row) {
		List<JSONObject> rows = queues.get(user);
		if (rows == null) {
			rows = new ArrayList<JSONObject>();
			queues.put(user, rows);
		}
		rows.add(row);
		deliver(user);
	}

	/** Copies of the rows not yet delivered to the user. */
	synchronized JSONArray queued(String user) {
		JSONArray copy = new JSONArray();
		List<JSONObject> rows = queues.get(user);
		if (rows != null) {
			for (JSONObject row : rows) {
				copy.put(row);
			}
		}
		return copy;
	}

	/** Drops the queues and closes the connected clients (they see the end of the stream). */
	synchronized void reset() {
		queues.clear();
		for (Client c : clients) {
			close(c.socket);
		}
		clients.clear();
	}

	private void serve(Client client) {
		synchronized (this) {
			clients.add(client);
		}
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(client.socket.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().isEmpty()) {
					continue;
				}
				try {
					JSONObject pkg = new JSONObject(line);
					JSONArray params = pkg.optJSONArray("Parameters");
					if ("Login".equals(pkg.optString("CMD")) && params != null && params.length() > 0) {
						synchronized (this) {
							client.user = params.getString(0);
							deliver(client.user);
						}
					}
				} catch (JSONException e) {
					// not a package: ignored
				}
			}
		} catch (IOException e) {
			// connection lost
		} finally {
			synchronized (this) {
				clients.remove(client);
			}
			close(client.socket);
		}
	}

	/** Writes the user's waiting rows, one line each, to the user's newest connection. */
	private void deliver(String user) {
		List<JSONObject> rows = queues.get(user);
		while (rows != null && !rows.isEmpty()) {
			Client target = null;
			for (int i = clients.size() - 1; i >= 0 && target == null; i--) {
				if (user.equals(clients.get(i).user)) {
					target = clients.get(i);
				}
			}
			if (target == null) {
				return;
			}
			try {
				JSONObject grid = new JSONObject();
				grid.put("total", 1);
				grid.put("rows", new JSONArray().put(rows.get(0)));
				JSONObject pkg = new JSONObject();
				pkg.put("CMD", "Push");
				pkg.put("Parameters", new JSONArray().put(grid.toString()));
				OutputStream out = target.socket.getOutputStream();
				out.write((WatchServer.ascii(pkg.toString()) + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				rows.remove(0);
			} catch (IOException e) {
				clients.remove(target);
				close(target.socket);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
