/*
 * Starts the ChatServer stub through StandIn, points Network_2 at its port via the chat.host and
 * chat.port system properties, and checks that a message survives the codec in both directions. It
 * also checks that Encoder and Decoder round-trip an empty string.
 */
package Network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class Network_2Test
{
    @Test
    void codecRoundTripBothWaysThroughTheStandInAndTheXorKey() throws Exception
    {
        try (StandIn chat = new StandIn("ChatServer.java"))
        {
            System.setProperty("chat.host", "localhost");
            // Set before Network_2 is built, because the constructor is where the connection is
            // made.
            System.setProperty("chat.port", String.valueOf(chat.port));
            BlockingQueue<String> received = new LinkedBlockingQueue<>();
            Network_2 network = new Network_2(new NetworkListener() {
                public void stringRecieved(Network_2 connection, String line)
                {
                    received.add(line);
                }
                public void connectionLost(Network_2 connection) {}
                public void stringSend(Network_2 connection, String line) {}
            });
            // poll returns null after ten seconds, so a missing handshake fails here with a
            // NullPointerException rather than an assertion message.
            assertTrue(received.poll(10, TimeUnit.SECONDS).startsWith("(\0"));
            // multi-char words, escaped and wide chars, a padded last byte, over 128 bytes
            String text = "James: °B18°_Größe \\\\\\ € 中_°r° " + "x".repeat(100);
            network.sendString("e\0quiz\0" + text, 0);
            // The stub prints each received message after "<< ", with every \0 separator written
            // as a backslash and a zero.
            chat.await("<< e\\0quiz\\0" + text);
            // The stub turns each typed backslash-zero back into a separator and sends the line to
            // the client that connected last.
            chat.type("e\\0James\\0quiz\\0" + text);
            assertEquals("e\0James\0quiz\0" + text, received.poll(10, TimeUnit.SECONDS));
            network.disconnect();
            byte[] empty = new Encoder(Network_2.key).encode("");
            assertEquals("", new Decoder(Network_2.key).decode(empty));
        }
    }
}
