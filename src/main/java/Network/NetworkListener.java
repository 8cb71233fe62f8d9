/*
 * Callbacks for a Network_2 connection: a line received, a line sent, the connection lost.
 */
package Network;

/**
 * Empfänger der Chatverbindung
 */
public interface NetworkListener
{
    public void stringRecieved(Network_2 connection, String line);
    public void connectionLost(Network_2 connection);
    public void stringSend(Network_2 connection, String line);
}
