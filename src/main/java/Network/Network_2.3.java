package Network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;

public class Network_2 implements Runnable {
	G 	 decryptor;
	H 	 encryptor;

	BufferedReader breader;

	OutputStream outStream;
	InputStream  is;
	PrintWriter  pwriter;

	NetworkListener nl;

	public boolean connected;
	boolean verbose;

	public void disconnect() {
		try {
			connected = false;
			nl.connectionLost(this);

			outStream.close();
			is.close();
		} catch (Exception e) {
		}
	}

	public void setVerbose(boolean enabled) {
		verbose = enabled;
	}

	public Network_2(NetworkListener nl) {
		encryptor = new H(key);
		decryptor = new G(key);
		connected = false;
		verbose = true;

		this.nl = nl;

		try {
			Socket socket = new Socket("chat.knuddels.de", 2710);

			is = socket.getInputStream();

			outStream = socket.getOutputStream();

			new Thread(this).start();
			sendString("", 1);
			connected = true;
		}

		catch (Exception e) {
			e.printStackTrace();
			connected = false;
			nl.connectionLost(this);
		}
	}

	@Override
	public void run() {

		while (connected)
			try {
				String nachricht = decryptor.I(destroy(is));
				nl.stringRecieved(this, nachricht);
				stringRecieved(nachricht);

			} catch (Exception e) {
			}

	}

	private void stringRecieved(String nachricht) {
		StringTokenizer tok = new StringTokenizer(nachricht, "");
		String first = tok.nextToken();
		if (first.equals("")) {
			tok.nextToken();
			tok.nextToken();
			if (tok.hasMoreTokens()) {
				String key = tok.nextToken().trim();
				if (key.length() > 0) {
					byteDecode = new byte[key.length()];
					byteDecode = key.getBytes();
				}
			}
		}
	}

	public String append(String s, String token) {
		int index = s.lastIndexOf(token);
		if (index < 0) {
			return null;
		}
		int index2 = s.indexOf("", index);
		return s.substring(index + token.length(), index2 >= 0 ? index2 : s
				.length());
	}

	// Reads one length-prefixed message and XORs it with the received decode key
	private byte[] destroy(InputStream is) {

		try {

			int Length = 0;

			byte[] lenBytes = new byte[5];
			lenBytes[0] = (byte) is.read();
			if (lenBytes[0] < 0) {
				Length = (lenBytes[0] & ((1 << 5) - 1)) + 1;
				int blen = ((lenBytes[0] & (3 << 5)) >>> 5) + 1;
				for (int i = 1; i < blen; i++) {
					Length += is.read() << (i - 1) * 8 + 5;
				}
			} else
				Length = lenBytes[0] + 1;

			if (Length > 25 * 1024 * 4)
				return null;
			byte[] data = new byte[Length];
			for (int i = 0; i < Length; i++) {
				data[i] = (byte) ((byte) is.read() ^ (byteDecode != null && i < byteDecode.length ? byteDecode[i]
						: (byte) 0));
			}

			return data;
		} catch (Exception e) {
			connected = false;
			nl.connectionLost(this);
		}
		return new byte[2];
	}

	public void sendString(String nachricht, int offset) {
		if (verbose) {
			nl.stringSend(this, nachricht);
		}

		try {
			byte[] bytes = encryptor.I(nachricht);
			byte[] bytes2 = encodeLength(bytes.length);

			byte[] target = new byte[bytes2.length + bytes.length + offset];
			System.arraycopy(bytes2, 0, target, offset, bytes2.length);
			System.arraycopy(bytes, 0, target, bytes2.length + offset,
					bytes.length);

			outStream.write(target);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Encodes (len - 1) as a one-byte value or as a multi-byte header with the extra byte count in bits 5-6
	private byte[] encodeLength(int len) throws IOException {
		if (len > 25 * 1024 * 4)
			throw new IOException("Too long Msg: " + len);
		byte[] lenBytes = null;
		if (--len < 0);
		else if (len < (1 << 7)) {
			lenBytes = new byte[1];
			lenBytes[0] = (byte) len;

		} else {

			int bufLen = 0;
			while ((1 << (5 + 8 * (bufLen + 1))) <= len)
				bufLen++;
			lenBytes = new byte[2 + bufLen];
			lenBytes[0] = (byte) ((1 << 7) | (bufLen << 5) | ((1 << 5) - 1 & len));
			for (int i = 1; i < lenBytes.length; i++)
				lenBytes[i] = (byte) (len >>> (i - 1) * 8 + 5);
		}
		return lenBytes;
	}

	byte[] byteDecode = null;
	String key = "";
}
