/*
 * ChatServer: a stand-in for the chat server, not the real one, so that KCC-BoX can be tried
 * and tested on this machine. It does the server's side of what Network_2 and QuizModul do:
 * frames, the codebook codec (the project's Encoder and Decoder), the handshake with seed and
 * XOR key, and the login check against Password_2. Every message it receives is printed (\0
 * shown as "\0"); every line typed on standard input goes to the client that connected last,
 * "\0" typed as the separator, so that a tester plays the chat's side, quiz bot James included.
 *
 * Start (after mvn compile):  java -cp target/classes stubs/ChatServer.java PORT nick=password ...
 */
import Network.Decoder;
import Network.Encoder;
import Network.Network_2;
import Password.Password_2;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class ChatServer
{
    static final Map<String, String> passwords = new HashMap<>();
    static final PrintStream console = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    static final SecureRandom random = new SecureRandom();
    static volatile Client current;

    public static void main(String[] args) throws Exception
    {
        for (int i = 1; i < args.length; i++)
        {
            String[] pair = args[i].split("=", 2);
            passwords.put(pair[0], pair[1]);
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        console.println("ChatServer (stand-in) listening on port " + server.getLocalPort());
        Thread typing = new Thread(ChatServer::sendTypedLines);
        typing.setDaemon(true);
        typing.start();
        while (true)
        {
            new Thread(new Client(server.accept())).start();
        }
    }

    static void sendTypedLines()
    {
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; )
            {
                Client client = current;
                if (client == null)
                {
                    console.println("no client connected");
                }else
                {
                    client.send(line.replace("\\0", "\0"));
                }
            }
        }catch(IOException e)
        {
            console.println("send failed: " + e);
        }
    }

    static String token()
    {
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 12; i++)
        {
            token.append((char)('a' + random.nextInt(26)));
        }
        return token.toString();
    }

    static void print(String prefix, String message)
    {
        console.println(prefix + message.replace("\0", "\\0"));
    }

    static class Client implements Runnable
    {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        final Encoder encoder = new Encoder(Network_2.key);
        final Decoder decoder = new Decoder(Network_2.key);
        final String seed = token();
        final String key = token();
        byte[] xor;
        String nick;

        Client(Socket socket) throws IOException
        {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        public void run()
        {
            console.println("connected: " + socket.getRemoteSocketAddress());
            try
            {
                if (in.readUnsignedByte() != 0)
                {
                    throw new IOException("no opening zero byte");
                }
                send("(\0" + seed + "\0ChatServer\0" + key);
                xor = key.getBytes(StandardCharsets.US_ASCII);
                current = this;
                while (true)
                {
                    handle(receive());
                }
            }catch(IOException e)
            {
                console.println("closed: " + socket.getRemoteSocketAddress());
            }
        }

        void handle(String message) throws IOException
        {
            print("<< ", message);
            String[] fields = message.split("\0");
            if (fields[0].equals("n") && fields.length == 4)
            {
                String password = passwords.get(fields[2]);
                boolean ok = password != null && Password_2.getPasswd(password, seed).equals(fields[3]);
                nick = ok ? fields[2] : null;
                send(ok ? "a" : "k");
            }
            if (fields[0].equals("a") && fields.length == 2 && nick != null)
            {
                console.println("* " + nick + " joins channel " + fields[1]);
            }
        }

        // A frame: (length - 1) in one byte below 128, else 0x80 | (extra bytes - 1) << 5 | low 5 bits,
        // then the higher bits in the extra bytes; the body is XORed with the key once it is sent.
        synchronized void send(String message) throws IOException
        {
            byte[] body = encoder.encode(message);
            for (int i = 0; xor != null && i < Math.min(body.length, xor.length); i++)
            {
                body[i] ^= xor[i];
            }
            int v = body.length - 1;
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            if (v < 128)
            {
                frame.write(v);
            }else
            {
                int extra = 1;
                while (v >= 32 << 8 * extra)
                {
                    extra++;
                }
                frame.write(0x80 | (extra - 1) << 5 | v & 0x1f);
                for (int k = 0; k < extra; k++)
                {
                    frame.write(v >>> 5 + 8 * k);
                }
            }
            frame.write(body);
            out.write(frame.toByteArray());
            print(">> ", message);
        }

        String receive() throws IOException
        {
            int b = in.readUnsignedByte();
            int length = b + 1;
            if (b >= 128)
            {
                length = (b & 0x1f) + 1;
                for (int k = 0; k <= (b >> 5 & 3); k++)
                {
                    length += in.readUnsignedByte() << 5 + 8 * k;
                }
            }
            byte[] body = new byte[length];
            in.readFully(body);
            return decoder.decode(body);
        }
    }
}
