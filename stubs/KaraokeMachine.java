/*
 * A stand-in for the karaoke machine on the local network (a device, not rebuilt here). It speaks
 * the app's line protocol on a TCP port so that the app can run against it:
 *   FLAGS      -> "tempo pitch customer-name remote-control-byte song-list-time" (fixed flags)
 *   SONGS      -> a count, then that many lines of songs.tsv (number, title, artist, lyric, code)
 *   QUEUE      -> queue.txt: the current song (0 for none), then the queued numbers
 *   FAVORITES  -> favorites.txt: song numbers
 *   KEY code   -> "OK", and prints "key 0x<code>"
 * The song list's time is songs.tsv's modification time; queue.txt and favorites.txt are read
 * again on each request, so they can be changed while it runs.
 * Run from the project's root: java stubs/KaraokeMachine.java [port] [data folder]
 * (defaults: 7950, the app's port, and stubs).
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class KaraokeMachine {
	private static File dir;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7950;
		dir = new File(args.length > 1 ? args[1] : "stubs");
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("karaoke machine stand-in on port " + port + ", data in " + dir);
		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client)).start();
		}
	}

	private static void serve(Socket client) {
		try (Socket sock = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.UTF_8);
			String line;
			while ((line = in.readLine()) != null) {
				String[] cmd = line.trim().split(" ");
				switch (cmd[0]) {
				case "FLAGS":
					out.write("1 1 1 2 " + new File(dir, "songs.tsv").lastModified() + "\n");
					break;
				case "SONGS":
					List<String> songs = read("songs.tsv");
					songs.removeIf(String::isBlank);
					out.write(songs.size() + "\n" + String.join("\n", songs) + "\n");
					break;
				case "QUEUE":
				case "FAVORITES":
					String file = cmd[0].equals("QUEUE") ? "queue.txt" : "favorites.txt";
					out.write(String.join(" ", read(file)).trim() + "\n");
					break;
				case "KEY":
					System.out.printf("key 0x%X%n", Integer.parseInt(cmd[1]));
					out.write("OK\n");
					break;
				default:
					out.write("ERR\n");
				}
				out.flush();
			}
		} catch (IOException | RuntimeException e) {
			System.out.println("client closed: " + e);
		}
	}

	private static List<String> read(String name) throws IOException {
		return Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8);
	}
}
