package Network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;

public class Network_2 implements Runnable {

	
	G decoder;
	H encoder;

	BufferedReader breader;
	
	OutputStream outStream;
	InputStream is;
	PrintWriter pwriter;
	NetworkListener nl;
	
	public boolean connected;
	boolean verbose;

	public void disconnect()
	{		
		try
		{
			connected = false;			
			nl.connectionLost(this);
			outStream.close();
			is.close();
		}catch(Exception ex){}
	}
	
	public void setVerbose(boolean b)
	{
		verbose = b;
	}
	
	 String key = "";
	public Network_2(NetworkListener nl){
		encoder = new H(key);
		decoder = new G(key);		
		connected = false;
		
		verbose = true;
		
		this.nl = nl;
		try
		{				
			Socket socket = new Socket("game-server.example", 2712);		
			is = socket.getInputStream();
			outStream  =socket.getOutputStream();		
			new Thread(this).start();
		
			sendString("",1);
			connected = true;
		}catch(Exception ex){
			ex.printStackTrace();
			connected = false;
			nl.connectionLost(this);
		}
	}

	
	
	public void run() {
	
		while(connected)
		{
			try
			{				
				String received = decoder.I(readPacket(is));
				nl.stringRecieved(this, received);
				
				stringRecieved(received);
				
			}catch(Exception ex)
			{}
		}	
	}
	
	private void stringRecieved(String s)
	{	
		
		StringTokenizer tok = new StringTokenizer(s,"");
		String first = tok.nextToken();
		
		if (first.equals(""))
		{
			tok.nextToken();
			tok.nextToken();
	
			if (tok.hasMoreTokens())
			{
				String value = tok.nextToken();
				value = value.trim();
				if (value.length() > 0)
				{
					byteDecode  = new byte[value.length()];		
					byteDecode  =value.getBytes(); 
				}
			}
		}
	}
	
	public String append(String full, String c)
	{
		int start = full.lastIndexOf(c);
		if (start < 0)
			return null;
		int end = full.indexOf("",start);

		return full.substring(start+c.length(), end < 0?full.length():end);
	}
	
	
	byte[] byteDecode = null;
	
	// Reads a length-prefixed packet and XORs its payload with byteDecode.
	private byte[] readPacket(InputStream inputstream)
	{
		try{
		    
			int length = 0;
			byte ablen[] = new byte[5];
			ablen[0] = (byte)inputstream.read();

			if(ablen[0] < 0) {
				length = (ablen[0] & 0x1f) + 1;
				int count = ((ablen[0] & 0x60) >>> 5) + 1;
				for(int index = 1; index < count; index++)
					length += (int)inputstream.read() << ((index - 1) * 8 + 5);
			} else {
				length = ablen[0] + 1;
			}
			
			if (length > 102400)
				return null;
		 
			byte[] received = new byte[length];
		
		
			for (int n = 0; n < received.length; n++){
				received[n] = (byte) ((byte) inputstream.read() ^ (byteDecode == null || n >= byteDecode.length ? 0 : byteDecode[n]));
			}
			
			
			return received;

		}catch (Exception ex){
			connected = false;			
			nl.connectionLost(this);
		}
		
		return new byte[2];
	}
	
	
	public void sendString(String string, int offset)
	{
		
		if (verbose)
			nl.stringSend(this, string);
		
		
		try{
			byte[] tosend = encoder.I(string);
			byte[] header = encodeLength(tosend.length);
			
		
			
			byte[] send = new byte[header.length+tosend.length + offset];
		
			System.arraycopy(header, 0,send , offset, header.length);
			System.arraycopy(tosend, 0,send, header.length+offset, tosend.length);
			
			outStream.write(send);
		}catch(Exception ex)
		{
			
			ex.printStackTrace();
			
		}
		
	}
	
	// Builds the length header that precedes each outgoing packet.
	private byte[] encodeLength(int l) throws IOException {
		if (l > 102400) 
			throw new IOException("Too long Msg: " + l);
	
		byte msglen[] = null;
		  int initlen = --l;
		  if (l >= 0){

			  if (l < 128) {
				  msglen = new byte[1];
				  msglen[0] = (byte) initlen;
			  } else {
				  byte b = 0;
				  while(32 << (b + 1) * 8 <= l)
					  b++;
	
				  msglen = new byte[b + 2];
				  msglen[0] = (byte)(0x80 | ((b++ << 5) & 0x60) | (l & 0x1f));
				  for(int j = 1; j < msglen.length; j++)
					  msglen[j] = (byte)(l >>> (j - 1) * 8 + 5);
	
			  }
		}
	
		return msglen;
	}
	
}
