/*
 * Stand-in for the dispatch server, which commands the taxis and is not rebuilt here.
 * The app's plain sockets reach it through the JVM's SOCKS setting (-DsocksProxyHost=127.0.0.1
 * -DsocksProxyPort=10800): it answers the SOCKS 5 handshake, prints the server address that the app
 * asked for and never connects out. From then on it is the dispatch server: it prints every chunk
 * that the app sends, and sends each line typed on its input to every connected app, with "|"
 * turned into a line break ("goto Calle 1|Ana|1234", "msg|Central|Hola").
 * A link asked for port 80 is the web geocoder that the app asks when the phone's geocoder fails
 * (stubs/hosts sends its name here too): it answers with the address given to the stand-in.
 * Run: java stubs/gardaria/taxis/Dispatch.java [port] ["address, city, department, country"]
 */
package gardaria.taxis;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays both a SOCKS 5 proxy and the dispatch server on one loopback port. The constructor's
 * daemon thread accepts links and gives each one its own thread in serve(), which finishes the
 * handshake, hands port-80 links to geocode() and keeps the rest in links. That shared list is
 * what send() writes to and drop() closes.
 */
public class Dispatch {

	/** Every line that it printed, for the tests to read. */
	public final List<String> log = new CopyOnWriteArrayList<String>();
	final List<Socket> links = new CopyOnWriteArrayList<Socket>();
	/** The web geocoder's answer, its parts separated by ", ". */
	public String address = "";

	public Dispatch(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accepting = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket link = server.accept();
						new Thread(new Runnable() {
							public void run() {
								serve(link);
							}
						}).start();
					} catch (IOException e) {
						return;
					}
				}
			}
		});
		accepting.setDaemon(true);
		accepting.start();
	}

	void serve(Socket link) {
		String asked = "?";
		try {
			DataInputStream in = new DataInputStream(link.getInputStream());
			OutputStream out = link.getOutputStream();
			// SOCKS 5: the greeting (version, methods), answered with "no authentication".
			in.readUnsignedByte();
			in.readFully(new byte[in.readUnsignedByte()]);
			out.write(new byte[] {5, 0});
			// The request: version, CONNECT, reserved, then the address and the port.
			in.readFully(new byte[3]);
			int type = in.readUnsignedByte();
			byte[] address = new byte[type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte()];
			in.readFully(address);
			asked = (type == 3 ? new String(address, StandardCharsets.US_ASCII)
					: InetAddress.getByAddress(address).getHostAddress()) + ":" + in.readUnsignedShort();
			out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
			print("connected " + asked);
			if (asked.endsWith(":80")) {
				geocode(link);
				return;
			}
			links.add(link);
			byte[] buf = new byte[1024];
			int read;
			while ((read = in.read(buf)) > 0) {
				// The app writes with writeBytes, a byte at a time: what follows within 50 ms is
				// taken as the same message.
				StringBuilder chunk = new StringBuilder(new String(buf, 0, read, StandardCharsets.ISO_8859_1));
				do {
					Thread.sleep(50);
					read = in.read(buf, 0, Math.min(buf.length, in.available()));
					chunk.append(new String(buf, 0, read, StandardCharsets.ISO_8859_1));
				} while (read > 0);
				print("<- " + chunk);
			}
		} catch (IOException | InterruptedException e) {
			// The app or drop() closed the link.
		}
		links.remove(link);
		print("closed " + asked);
	}

	/** Answers a web geocoding request with the address, in the web geocoder's JSON. */
	void geocode(Socket link) throws IOException {
		BufferedReader request = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.ISO_8859_1));
		print("<- " + request.readLine());
		while (!request.readLine().isEmpty()) {
			// headers
		}
		StringBuilder parts = new StringBuilder();
		for (String part : address.split(", ")) {
			parts.append(parts.length() == 0 ? "" : ",").append("{\"long_name\":\"" + part + "\",\"short_name\":\"" + part + "\"}");
		}
		// The request's coordinates are ignored: there is always status OK and one result, and
		// every part is both long and short name.
		String json = "{\"results\":[{\"formatted_address\":\"" + address + "\",\"address_components\":[" + parts + "]}],\"status\":\"OK\"}";
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		OutputStream out = link.getOutputStream();
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length + "\r\n\r\n")
				.getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		link.close();
		print("-> " + json);
	}

	/** Sends one dispatch message to every connected app, "|" turned into a line break. */
	public void send(String line) {
		print("-> " + line);
		for (Socket link : links) {
			try {
				link.getOutputStream().write(line.replace('|', '\n').getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				print("lost " + link.getRemoteSocketAddress());
			}
		}
	}

	/** Closes every link, as a server that goes down does. */
	public void drop() throws IOException {
		for (Socket link : links) {
			link.close();
		}
	}

	void print(String line) {
		log.add(line);
		System.out.println("[dispatch] " + line);
	}

	public static void main(String[] args) throws IOException {
		Dispatch dispatch = new Dispatch(args.length > 0 ? Integer.parseInt(args[0]) : 10800);
		dispatch.address = args.length > 1 ? args[1] : "";
		System.out.println("[dispatch] listening on 127.0.0.1:" + (args.length > 0 ? args[0] : "10800"));
		BufferedReader typed = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = typed.readLine()) != null) {
			dispatch.send(line);
		}
	}
}
