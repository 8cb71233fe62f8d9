package Password;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Loginantwort auf den Seed des Chatservers
 */
public class Password_2
{
    /**
     * Antwort auf den Seed, ohne das Passwort selbst zu senden
     * @param passwort Passwort
     * @param seed Seed vom Server
     * @return SHA-256 über Seed und Passwort, hexadezimal
     */
    public static String getPasswd(String passwort, String seed)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(seed.getBytes(StandardCharsets.UTF_8));
            digest.update((byte)0);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(passwort.getBytes(StandardCharsets.UTF_8)))
            {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }catch(NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
