/*
 * Stand-in for the camera maker's SDK (com.joyhonest.wifination), which is not to be had. It does
 * the SDK's work against the camera over sockets: it reads the live stream (type 0: the rtsp URL,
 * answered by an interleaved stream of '$', channel, 4-byte length, JPEG; type 1: the http MJPEG
 * multipart stream), posts each frame's JPEG on EventBus tag "gotBmp", saves snapshots and
 * recordings (the frames' JPEGs one after another), and talks to the camera's UDP control port:
 * CTRL_PORT for types 0 and 1, QUATETEC_PORT for type 2, whose frames the app's own UDP threads take.
 * Requests: "ST" card status (answered "ST" + flags: 1 card present, 2 recording to card), "PH"
 * photo on the card (answered "PH" + 1 when taken), "RV" start or stop a video on the card
 * (answered like "ST"). The status goes out on tag "onStatusChanged" whenever it changes.
 */
package com.joyhonest.wifination;

import org.simple.eventbus.EventBus;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class wifination {

	public static final int CTRL_PORT = 20000;
	public static final int QUATETEC_PORT = 30864;

	public static boolean bUodated = false;

	private static int icType = 0;
	private static String url;
	private static String host;
	private static Socket socket;
	private static DataInputStream in;
	private static Thread reader;
	private static byte[] lastFrame;
	private static OutputStream video;
	private static int status = 0;
	private static DatagramSocket ctrl;
	private static Thread sdCheck;

	public static void naSetIcType(int type) {
		icType = type;
	}

	/** Connects to the stream at u; 0 when the camera answered, -1 otherwise. */
	public static synchronized int naInit(String u) {
		url = u;
		if (icType == 2) {
			host = System.getProperty("camera.host", "192.168.123.1");
			return 0;
		}
		closeStream();
		Socket s = new Socket();
		try {
			URI uri = new URI(u);
			host = uri.getHost();
			int port = uri.getPort() != -1 ? uri.getPort() : (icType == 0 ? 554 : 80);
			s.connect(new InetSocketAddress(uri.getHost(), port), 3000);
			s.setSoTimeout(3000);
			OutputStream out = s.getOutputStream();
			DataInputStream din = new DataInputStream(s.getInputStream());
			String path = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
			if (icType == 0)
				out.write(("PLAY " + u + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes("ISO-8859-1"));
			else
				out.write(("GET " + path + " HTTP/1.0\r\nHost: " + uri.getHost() + "\r\n\r\n").getBytes("ISO-8859-1"));
			out.flush();
			String first = readLine(din);
			while (readLine(din).length() > 0)
				;
			if (!first.contains(" 200 ")) {
				s.close();
				return -1;
			}
			socket = s;
			in = din;
			setStatus(status | 0x01);
			return 0;
		} catch (Exception e) {
			try {
				s.close();
			} catch (IOException e1) {
			}
			return -1;
		}
	}

	/** Starts reading frames; called again after a stall it drops the connection and makes a new one. */
	public static synchronized void naPlay() {
		if (icType == 2 || url == null)
			return;
		if (reader != null)
			closeStream();
		if (socket == null && naInit(url) != 0)
			return;
		final Socket s = socket;
		final DataInputStream din = in;
		final int type = icType;
		reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true)
						gotFrame(type == 0 ? readInterleaved(din) : readPart(din));
				} catch (IOException e) {
				}
				synchronized (wifination.class) {
					if (socket == s) {
						closeStream();
						setStatus(status & ~0x01);
					}
				}
			}
		});
		reader.start();
	}

	public static synchronized void naStop() {
		closeStream();
		setStatus(status & ~0x01);
		if (ctrl != null)
			ctrl.close();
		ctrl = null;
	}

	public static void naSaveSnapshot(String path) {
		byte[] frame = lastFrame;
		if (frame == null)
			return;
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(frame);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static synchronized void naSaveVideo(String path) {
		naStopSaveVideo();
		try {
			video = new FileOutputStream(path);
			setStatus(status | 0x02);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static synchronized void naSN_WriteFrame(byte[] data, int len) {
		if (video == null)
			return;
		try {
			video.write(data, 0, len);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static synchronized void naStopSaveVideo() {
		if (video == null)
			return;
		try {
			video.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		video = null;
		setStatus(status & ~0x02);
	}

	public static void naRemoteSnapshot() {
		send(new byte[] { 'P', 'H' }, 2);
	}

	public static void naRemoteSaveVideo() {
		send(new byte[] { 'R', 'V' }, 2);
	}

	/** Asks the camera for its card status twice a second while on. */
	public static synchronized void naStartCheckSDStatus(boolean b) {
		if (!b) {
			sdCheck = null;
			return;
		}
		if (sdCheck != null)
			return;
		sdCheck = new Thread(new Runnable() {
			@Override
			public void run() {
				while (sdCheck == Thread.currentThread()) {
					send(new byte[] { 'S', 'T' }, 2);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		sdCheck.start();
	}

	public static void naSentCmd(byte[] cmd, int len) {
		send(cmd, len);
	}

	private static void gotFrame(byte[] jpeg) {
		lastFrame = jpeg;
		naSN_WriteFrame(jpeg, jpeg.length);
		bUodated = true;
		EventBus.getDefault().post(jpeg, "gotBmp");
	}

	private static synchronized void setStatus(int s) {
		if (s != status || (s & 0x10) != 0)
			EventBus.getDefault().post(Integer.valueOf(s), "onStatusChanged");
		status = s & ~0x10;
	}

	private static void closeStream() {
		reader = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		socket = null;
		in = null;
	}

	/** Sends to the control port, opening it and the thread that reads its answers on first use. */
	private static void send(byte[] data, int len) {
		final DatagramSocket s;
		final String h = host;
		if (h == null)
			return;
		synchronized (wifination.class) {
			try {
				if (ctrl == null) {
					ctrl = new DatagramSocket();
					final DatagramSocket c = ctrl;
					new Thread(new Runnable() {
						@Override
						public void run() {
							readAnswers(c);
						}
					}).start();
				}
			} catch (IOException e) {
				return;
			}
			s = ctrl;
		}
		try {
			s.send(new DatagramPacket(data, len, InetAddress.getByName(h), icType == 2 ? QUATETEC_PORT : CTRL_PORT));
		} catch (IOException e) {
		}
	}

	private static void readAnswers(DatagramSocket c) {
		byte[] buf = new byte[64];
		DatagramPacket p = new DatagramPacket(buf, buf.length);
		try {
			while (true) {
				c.receive(p);
				if (p.getLength() < 3)
					continue;
				synchronized (wifination.class) {
					if (buf[0] == 'S' && buf[1] == 'T')
						setStatus((status & ~0x0C) | ((buf[2] & 1) != 0 ? 0x04 : 0) | ((buf[2] & 2) != 0 ? 0x08 : 0));
					else if (buf[0] == 'P' && buf[1] == 'H' && buf[2] == 1)
						setStatus(status | 0x10);
				}
			}
		} catch (IOException e) {
		}
	}

	private static String readLine(InputStream din) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = din.read()) != '\n') {
			if (c == -1)
				throw new IOException("closed");
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}

	/** One frame of the rtsp stream: '$', channel, 4-byte length, JPEG. */
	private static byte[] readInterleaved(DataInputStream din) throws IOException {
		if (din.readByte() != '$')
			throw new IOException("bad frame");
		din.readByte();
		byte[] jpeg = new byte[din.readInt()];
		din.readFully(jpeg);
		return jpeg;
	}

	/** One part of the MJPEG stream: boundary and headers up to the blank line, then the JPEG. */
	private static byte[] readPart(DataInputStream din) throws IOException {
		int len = -1;
		String line;
		while ((line = readLine(din)).length() > 0 || len == -1) {
			if (line.toLowerCase().startsWith("content-length:"))
				len = Integer.parseInt(line.substring(15).trim());
		}
		byte[] jpeg = new byte[len];
		din.readFully(jpeg);
		return jpeg;
	}
}
