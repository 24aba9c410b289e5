/*
 * Stand-in for the Wi-Fi FPV camera itself (a device). It serves the three kinds of camera the
 * app knows on the host of the camera.host setting (127.0.0.1 by default), looping over the JPEG
 * frames of a folder at about 25 frames a second and keeping another folder as its SD card:
 *  - GP: http://host:8080/?action=stream, MJPEG (multipart/x-mixed-replace, one JPEG a part);
 *  - GuoKe: rtsp://host:554/12, answered "RTSP/1.0 200 OK" to a PLAY request, then one
 *    '$', channel 0, 4-byte big-endian length, JPEG per frame;
 *  - port 80: the SD listings http://host/sd1/PHOTO and /sd1/VIDEO and the files in them;
 *  - UDP control port 20000: prints each control frame in hex, one line each, and answers
 *    "ST" with "ST" + flags (1 card present: the SD folder exists, 2 recording to the card),
 *    "PH" by storing the current frame in PHOTO/ and answering "PH" 1, "RV" by starting or
 *    stopping a recording into a new file in VIDEO/ (the frames' JPEGs one after another) and
 *    answering like "ST";
 *  - Quatetec: on {0x42, 0x76} at UDP port 30863 it sends its frames, each followed by the two
 *    bytes 0 and Q, to the sender's address at port 30865 in datagrams of at most 1460 bytes
 *    (frame number, datagram index, 1 on the last one, then the piece); it prints the commands
 *    that reach UDP port 30864.
 * Run: java -cp target/test-classes standin.Camera <framesDir> <sdDir>
 */
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Camera implements Closeable {

	public static final int CTRL_PORT = 20000;
	static final int Q = 50;

	private final List<byte[]> frames = new ArrayList<byte[]>();
	private final File sd;
	private final PrintStream log;
	private final InetAddress host;
	private final List<Closeable> sockets = Collections.synchronizedList(new ArrayList<Closeable>());
	private volatile boolean running = true;
	private volatile OutputStream video;
	private volatile InetAddress quatetecTarget;

	public static void main(String[] args) throws Exception {
		start(new File(args[0]), new File(args[1]), System.out);
		System.out.println("camera serving on " + System.getProperty("camera.host", "127.0.0.1"));
		Thread.currentThread().join(); // its threads are daemons: it serves until killed
	}

	/** Starts every server; close() ends them all. */
	public static Camera start(File framesDir, File sdDir, PrintStream log) throws IOException {
		return new Camera(framesDir, sdDir, log);
	}

	private Camera(File framesDir, File sdDir, PrintStream log) throws IOException {
		File[] files = framesDir.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			if (f.getName().toLowerCase().matches(".*\\.jpe?g"))
				frames.add(Files.readAllBytes(f.toPath()));
		}
		if (frames.isEmpty())
			throw new IOException("no JPEG frames in " + framesDir);
		sd = sdDir;
		this.log = log;
		host = InetAddress.getByName(System.getProperty("camera.host", "127.0.0.1"));
		for (int port : new int[] { 80, 554, 8080 }) {
			ServerSocket ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(host, port));
			sockets.add(ss);
			accept(ss, port);
		}
		final DatagramSocket ctrl = udp(CTRL_PORT);
		final DatagramSocket cmd = udp(30864);
		final DatagramSocket start = udp(30863);
		thread(new Runnable() {
			public void run() {
				control(ctrl);
			}
		});
		thread(new Runnable() {
			public void run() {
				receive(cmd);
			}
		});
		thread(new Runnable() {
			public void run() {
				receive(start);
			}
		});
		thread(new Runnable() {
			public void run() {
				tick(start);
			}
		});
	}

	public void close() {
		running = false;
		synchronized (sockets) {
			for (Closeable c : sockets) {
				try {
					c.close();
				} catch (IOException e) {
				}
			}
		}
		stopVideo();
	}

	/** The frame showing now: the frames loop at 25 a second. */
	byte[] current() {
		return frames.get((int) (System.currentTimeMillis() / 40 % frames.size()));
	}

	private DatagramSocket udp(int port) throws IOException {
		DatagramSocket s = new DatagramSocket(new InetSocketAddress(host, port));
		sockets.add(s);
		return s;
	}

	private void thread(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	private void accept(final ServerSocket ss, final int port) {
		thread(new Runnable() {
			public void run() {
				while (running) {
					try {
						final Socket s = ss.accept();
						sockets.add(s);
						thread(new Runnable() {
							public void run() {
								try {
									serve(s, port);
								} catch (Exception e) {
								}
								try {
									s.close();
								} catch (IOException e) {
								}
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		});
	}

	/** Reads the request's head and answers it as the port's server does. */
	private void serve(Socket s, int port) throws IOException, InterruptedException {
		BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
		String request = r.readLine();
		String line;
		while ((line = r.readLine()) != null && line.length() > 0)
			;
		String[] parts = request.split(" ");
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		if (port == 554) {
			if (!parts[0].equals("PLAY") || !parts[1].endsWith("/12")) {
				out.writeBytes("RTSP/1.0 404 Not Found\r\nCSeq: 1\r\n\r\n");
				return;
			}
			out.writeBytes("RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n");
			while (running) {
				byte[] f = current();
				out.writeByte('$');
				out.writeByte(0);
				out.writeInt(f.length);
				out.write(f);
				Thread.sleep(40);
			}
		} else if (port == 8080) {
			if (!parts[1].equals("/?action=stream")) {
				out.writeBytes("HTTP/1.0 404 Not Found\r\n\r\n");
				return;
			}
			out.writeBytes("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=frame\r\n\r\n");
			while (running) {
				byte[] f = current();
				out.writeBytes("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + f.length + "\r\n\r\n");
				out.write(f);
				out.writeBytes("\r\n");
				Thread.sleep(40);
			}
		} else {
			String path = parts[1];
			File f = path.startsWith("/sd1/") ? new File(sd, path.substring(5)) : null;
			byte[] body;
			String type = "application/octet-stream";
			if (f != null && f.isDirectory()) {
				StringBuilder b = new StringBuilder("<html><body>\n<a href=\"/sd1\">Parent Folder</a><br>\n");
				File[] files = f.listFiles();
				Arrays.sort(files);
				for (File x : files)
					b.append("<a href=\"" + path + "/" + x.getName() + "\">" + x.getName() + "</a><br>\n");
				body = b.append("</body></html>\n").toString().getBytes("UTF-8");
				type = "text/html; charset=UTF-8";
			} else if (f != null && f.isFile()) {
				body = Files.readAllBytes(f.toPath());
			} else {
				out.writeBytes("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n");
				return;
			}
			out.writeBytes("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n");
			out.write(body);
		}
		out.flush();
	}

	/** The GP/GuoKe control port: card requests are answered, anything else is printed. */
	private void control(DatagramSocket s) {
		byte[] buf = new byte[256];
		DatagramPacket p = new DatagramPacket(buf, buf.length);
		while (running) {
			try {
				s.receive(p);
				String req = p.getLength() == 2 ? new String(buf, 0, 2, "ISO-8859-1") : "";
				byte[] answer;
				if (req.equals("ST")) {
					answer = status();
				} else if (req.equals("PH")) {
					answer = new byte[] { 'P', 'H', 0 };
					if (sd.isDirectory()) {
						Files.write(newFile("PHOTO", "IMG", ".JPG").toPath(), current());
						answer[2] = 1;
					}
				} else if (req.equals("RV")) {
					if (video != null)
						stopVideo();
					else
						startVideo();
					answer = status();
				} else {
					log.println(hex(buf, p.getLength()));
					continue;
				}
				s.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
			} catch (IOException e) {
				if (!running)
					return;
			}
		}
	}

	private byte[] status() {
		return new byte[] { 'S', 'T', (byte) ((sd.isDirectory() ? 1 : 0) | (video != null ? 2 : 0)) };
	}

	/** A new file in the card's folder dir, numbered after the files already there. */
	private File newFile(String dir, String prefix, String ext) {
		File d = new File(sd, dir);
		d.mkdirs();
		File f;
		int n = d.list().length + 1;
		while ((f = new File(d, String.format("%s%03d%s", prefix, n, ext))).exists())
			n++;
		return f;
	}

	private synchronized void startVideo() {
		if (!sd.isDirectory())
			return;
		try {
			video = new FileOutputStream(newFile("VIDEO", "VID", ".MP4"));
		} catch (IOException e) {
			return;
		}
		thread(new Runnable() {
			public void run() {
				try {
					OutputStream v;
					while ((v = video) != null) {
						synchronized (Camera.this) {
							if (v == video)
								v.write(current());
						}
						Thread.sleep(40);
					}
				} catch (Exception e) {
				}
			}
		});
	}

	private synchronized void stopVideo() {
		try {
			if (video != null)
				video.close();
		} catch (IOException e) {
		}
		video = null;
	}

	/** Quatetec: the start command names where the frames go; other datagrams are printed. */
	private void receive(DatagramSocket s) {
		byte[] buf = new byte[256];
		DatagramPacket p = new DatagramPacket(buf, buf.length);
		while (running) {
			try {
				s.receive(p);
				if (s.getLocalPort() == 30863 && p.getLength() == 2 && buf[0] == 0x42 && buf[1] == 0x76)
					quatetecTarget = p.getAddress();
				else
					log.println(hex(buf, p.getLength()));
			} catch (IOException e) {
				if (!running)
					return;
			}
		}
	}

	/** Sends the current frame to the Quatetec viewer every 40 ms, split into datagrams. */
	private void tick(DatagramSocket s) {
		int number = 0;
		while (running) {
			InetAddress to = quatetecTarget;
			if (to != null) {
				byte[] f = current();
				byte[] frame = Arrays.copyOf(f, f.length + 2);
				frame[frame.length - 1] = Q;
				int pieces = (frame.length + 1456) / 1457;
				for (int i = 0; i < pieces; i++) {
					int off = i * 1457;
					int len = Math.min(1457, frame.length - off);
					byte[] d = new byte[len + 3];
					d[0] = (byte) number;
					d[1] = (byte) i;
					d[2] = (byte) (i == pieces - 1 ? 1 : 0);
					System.arraycopy(frame, off, d, 3, len);
					try {
						s.send(new DatagramPacket(d, d.length, to, 30865));
					} catch (IOException e) {
					}
				}
				number++;
			}
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	static String hex(byte[] b, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
			sb.append(String.format(i == 0 ? "%02X" : " %02X", b[i] & 0xFF));
		return sb.toString();
	}
}
