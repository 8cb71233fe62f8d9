/*
 * Checks that the login answer changes with both seed and password, is repeatable, and does not
 * contain the plain password.
 */
package Password;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class Password_2Test
{
    @Test
    void answerDependsOnSeedAndPasswordAndHidesThePassword()
    {
        String answer = Password_2.getPasswd("geheim", "seed1");
        assertEquals(answer, Password_2.getPasswd("geheim", "seed1"));
        assertNotEquals(answer, Password_2.getPasswd("geheim", "seed2"));
        assertNotEquals(answer, Password_2.getPasswd("geheim2", "seed1"));
        assertFalse(answer.contains("geheim"));
    }
}
