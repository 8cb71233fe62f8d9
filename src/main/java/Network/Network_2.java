/*
 * Runs a client connection over a TCP socket that exchanges length-prefixed frames, with bodies
 * passed through an Encoder and a Decoder built from the shared codebook key. The constructor
 * connects, starts a reader thread on run, and sends a first empty message. run loops while
 * connected, reading each frame with readMessage, decoding it, passing it to the listener, and
 * then to stringRecieved, which may install an XOR key for later frames. sendString prefixes
 * encoded text with encodeLength's header, which mirrors readMessage's parsing.
 */
package Network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;

public class Network_2
    implements Runnable {

	Decoder receiveCipher;
	Encoder sendCipher;
	BufferedReader breader;
	OutputStream outStream;
	InputStream inputStream;
	PrintWriter pwriter;
    NetworkListener listener;
    public boolean connected;
	boolean verbose;
    
    /**
     * Clears connected first so the run loop ends after its current read; exceptions from the
     * listener or the closes are swallowed.
     */
    public void disconnect() {
    	try {
    	connected = false;
    	listener.connectionLost(this);
    	outStream.close();
    	inputStream.close();
    	}
    	catch (Exception e) {
    		
    	}
    }
    
    public void setVerbose(boolean verbose) {
    	this.verbose = verbose;
    }

    public Network_2(NetworkListener listener) {
    	sendCipher = new Encoder(key);
		receiveCipher = new Decoder(key);
        connected = false;
        verbose = true;
        this.listener = listener;
        try {
            // further chat servers: chat.knuddels.de:2710, game-server.example:2712
            Socket socket = new Socket(System.getProperty("chat.host", "chat.knuddels.de"), Integer.getInteger("chat.port", 2711));
            inputStream = socket.getInputStream();
            outStream = socket.getOutputStream();
            // This must be set before the thread starts, or run would see false and exit at once.
            connected = true;
            (new Thread(this)).start();
            // Sends an empty string preceded by one zero byte, since sendString places offset zero
            // bytes ahead of the header.
            sendString("", 1);
        } catch (Exception e) {
        	e.printStackTrace();
            connected = false;
            listener.connectionLost(this);
        }
    }

    @Override
    public void run() {
        while(connected) {
        	// Exceptions, such as a NoSuchElementException from stringRecieved on a message with
        	// too few tokens, are swallowed and the loop reads on.
        	try {
            String s = receiveCipher.decode(readMessage(inputStream));
            listener.stringRecieved(this, s);
            stringRecieved(s);
        	}
        	catch (Exception e) {
        		
        	}
        }
    }

    private void stringRecieved(String s) {
        StringTokenizer tok = new StringTokenizer(s, "\0");
        String first = tok.nextToken();
        // Only a message whose first NUL-separated token is "(" carries a key: its fourth token,
        // trimmed and non-empty, replaces decodeKey for later frames.
        if(first.equals("(")) {
            tok.nextToken();
            tok.nextToken();
            if(tok.hasMoreTokens()) {
                String fourth = tok.nextToken().trim();
                if(fourth.length() > 0) {
                    decodeKey = fourth.getBytes();
                }
            }
        }
    }

	/**
	 * For "x\0id=7\0y" and marker "id=", this returns "7"; it takes the last occurrence of marker
	 * and returns null if marker is absent.
	 */
	public String valueAfter(String line, String marker) {
		int i = line.lastIndexOf(marker);
		if (i < 0) {
			return null;
		}
		int j = line.indexOf("\0", i);
		return line.substring(i + marker.length(), j >= 0 ? j : line.length());
	}

    // Reads a length-prefixed message and XORs it with the current decode key.
    private byte[] readMessage(InputStream inputstream) {
        try {
            int length;
            byte header = (byte)inputstream.read();
            // In a negative header byte, the low 5 bits hold the low bits of length-1, and bits
            // 5-6 hold the number of extra bytes minus one; each extra byte adds 8 more bits from
            // bit 5 up. For example, 0x87 followed by 6 gives 7+1+(6<<5)=200.
            if(header < 0) {
                length = (header & 0x1f) + 1;
                int headerLength = ((header & 0x60) >>> 5) + 2;
                for(int l = 1; l < headerLength; l++) {
                    length += inputstream.read() << (l - 1) * 8 + 5;
                }

            } else {
                length = header + 1;
            }
            // A frame over 0x19000 bytes is skipped and yields null.
            if(length > 0x19000) {
                inputstream.skipNBytes(length);
                return null;
            }
            byte message[] = new byte[length];
            for(int i = 0; i < length; i++) {
                // Bytes past the key's end, and every byte while decodeKey is null, are XORed with
                // 0 and so kept as read.
                message[i] =
                        (byte)(inputstream.read() ^ (decodeKey != null && i < decodeKey.length
                                                     ? decodeKey[i]
                                                     : 0));
            }

            return message;
        } catch (Exception _ex) {
            // A read failure ends the connection and returns a zero-filled two-byte array.
            connected = false;
            listener.connectionLost(this);
            return new byte[2];
        }
    }

    public void sendString(String s, int offset) {
        if(verbose) {
            listener.stringSend(this, s);
        }
        try {
            byte body[] = sendCipher.encode(s);

            byte header[] = encodeLength(body.length);
            byte frame[] = new byte[header.length + body.length + offset];
            System.arraycopy(header, 0, frame, offset, header.length);
            System.arraycopy(body, 0, frame, header.length + offset, body.length);

            outStream.write(frame);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    }

    // Encodes the message length as a one-byte or multi-byte prefix.
    private byte[] encodeLength(int length) throws IOException {
        if(length > 0x19000) {
            throw new IOException("Too long Msg: " + length);
        }
        byte header[] = new byte[0];
        // The header stores length-1, so a zero-length body gets an empty header.
        if(--length >= 0) {
            if(length >= 128) {
                int j = 0;
                // j counts extra bytes beyond one. For a length of 200, 199 keeps j at 0 and gives
                // 0x87, 0x06.
                for(; 32 << (j + 1) * 8 <= length; j++);

                header = new byte[j + 2];
                header[0] = (byte)((j << 5) | 0x80 | length & 0x1f);
                for(int k = 1; k < header.length; k++)
                {
                    header[k] = (byte)(length >>> (k - 1) * 8 + 5);
                }

                return header;
            } else {
            	header = new byte[1];
                header[0] = (byte)length;                
            }
        }
        return header;
    }

    /**
     * Set only by stringRecieved on the reader thread; readMessage applies it from the next frame
     * on.
     */
    byte decodeKey[] = null;
    // The codebook of Encoder and Decoder: each entry is a header char,
    // (word length - 1) * 21 + code length, then the word; entries by rising code length.
    // The 9 bit code pads a last partial byte.
    public static final String key = (char)(2 * 21 + 1) + "\\\\\\" // escape, code 0
            + (char)(0 * 21 + 2) + "\0"                         // separator, code 10
            + (char)(4 * 21 + 3) + "James"                      // code 110
            + (char)(0 * 21 + 9) + "\n";                        // code 111000000
 
}
