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
	java.io.OutputStream outStream;
	java.io.InputStream inputStream;
	java.io.PrintWriter pwriter;
    NetworkListener listener;
    public boolean connected;
	boolean verbose;
    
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
            connected = true;
            (new Thread(this)).start();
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
        if(first.equals("(")) {
            tok.nextToken();
            tok.nextToken();
            if(tok.hasMoreTokens()) {
                String fourth = tok.nextToken().trim();
                if(fourth.length() > 0) {
                    byteDecode = new byte[fourth.length()];
                    byteDecode = fourth.getBytes();
                }
            }
        }
    }

	public String append(String s1, String s2) {
		int i = s1.lastIndexOf(s2);
		if (i < 0) {
			return null;
		}
		int j = s1.indexOf("\0", i);
		return s1.substring(i + s2.length(), j >= 0 ? j : s1.length());
	}

    // Reads a length-prefixed message and XORs it with the current decode key.
    private byte[] readMessage(java.io.InputStream inputstream) {
        try {
            int k1;
            byte abyte0[] = new byte[5];
            abyte0[0] = (byte)inputstream.read();
            k1 = 0;
            if(abyte0[0] < 0) {
                k1 = (abyte0[0] & 0x1f) + 1;
                int j1 = ((abyte0[0] & 0x60) >>> 5) + 2;
                for(int l = 1; l < j1; l++) {
                    k1 += inputstream.read() << (l - 1) * 8 + 5;
                }

            } else {
                k1 = abyte0[0] + 1;
            }
            if(k1 > 0x19000) {
                inputstream.skipNBytes(k1);
                return null;
            }
            byte abyte1[] = new byte[k1];
            for(int l1 = 0; l1 < k1; l1++) {
                abyte1[l1] =
                        (byte)((byte)inputstream.read() ^ (byteDecode != null && l1 < byteDecode.length
                                                            ? byteDecode[l1]
                                                            : 0));
            }

            return abyte1;
        } catch (Exception _ex) {
            connected = false;
            listener.connectionLost(this);
            return new byte[2];
        }
    }

    public void sendString(String s, int i) {
        if(verbose) {
            listener.stringSend(this, s);
        }
        try {
            byte abyte0[] = null;
            abyte0 = sendCipher.encode(s);

            byte abyte1[] = encodeLength(abyte0.length);
            byte abyte2[] = new byte[abyte1.length + abyte0.length + i];
            System.arraycopy(abyte1, 0, abyte2, i, abyte1.length);
            System.arraycopy(abyte0, 0, abyte2, abyte1.length + i, abyte0.length);

            outStream.write(abyte2);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
    }

    // Encodes the message length as a one-byte or multi-byte prefix.
    private byte[] encodeLength(int i) throws IOException {
        if(i > 0x19000) {
            throw new IOException((new StringBuilder()).append("Too long Msg: ").append(i).toString());
        }
        byte abyte0[] = new byte[0];
        if(--i >= 0) {
            if(i >= 128) {
                int j = 0;
                for(; 32 << (j + 1) * 8 <= i; j++);

                abyte0 = new byte[j + 2];
                abyte0[0] = (byte)((j << 5) | 0x80 | i & 0x1f);
                for(int k = 1; k < abyte0.length; k++)
                {
                    abyte0[k] = (byte)(i >>> (k - 1) * 8 + 5);
                }

                return abyte0;
            } else {
            	abyte0 = new byte[1];
                abyte0[0] = (byte)i;                
            }
        }
        return abyte0;
    }

    byte byteDecode[] = null;
    // The codebook of Encoder and Decoder: each entry is a header char,
    // (word length - 1) * 21 + code length, then the word; entries by rising code length.
    // The 9 bit code pads a last partial byte.
    public static final String key = (char)(2 * 21 + 1) + "\\\\\\" // escape, code 0
            + (char)(0 * 21 + 2) + "\0"                         // separator, code 10
            + (char)(4 * 21 + 3) + "James"                      // code 110
            + (char)(0 * 21 + 9) + "\n";                        // code 111000000
 
}
