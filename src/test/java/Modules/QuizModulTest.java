/*
 * Tests the Quiz module end to end against two StandIn servers, started once for the whole class:
 * ChatServer.java, set up with ben and his password, and QuizScript.java. The program gets the
 * chat server through the chat.host and chat.port properties and the script through its KCC-URL
 * field, and ben then logs in to channel quiz. Each test types chat lines, either as James or as
 * raw protocol lines, then waits for what the program posts or logs, or queries the script over
 * HTTP. All tests share one program and one login, so optionsOff clears every option after each
 * test.
 */
package Modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import Gui.Program;
import Network.StandIn;

/**
 * The Quiz module as the program joins it, logged in to the stand-in chat server, with the
 * stand-in script as its KCC-URL; James's lines are typed to the chat stand-in.
 */
class QuizModulTest
{
    static final String[] OPTIONS = {"KCC-Textfragen lernen", "KCC-Textfragen beantworten", "KCC-Mathefragen beantworten", "KCC-S.M.P"};
    static StandIn chat;
    static StandIn script;
    static String scriptUrl;
    static Program program;

    @BeforeAll
    static void startLoggedIn() throws IOException
    {
        chat = new StandIn("ChatServer.java", "ben=geheim");
        script = new StandIn("QuizScript.java");
        // These properties are set before Program.start, so they are in place when main runs.
        System.setProperty("chat.host", "localhost");
        System.setProperty("chat.port", String.valueOf(chat.port));
        scriptUrl = "http://localhost:" + script.port + "/kcc.php";
        program = Program.start();
        program.<JTextField>after("KCC-URL:").setText(scriptUrl);
        login("geheim");
        // Waiting for the join line means every test starts from a connection that is already in
        // channel quiz.
        chat.await("* ben joins channel quiz");
    }

    @AfterAll
    static void stop() throws InterruptedException
    {
        program.window.dispose();
        chat.close();
        script.close();
    }

    @AfterEach
    void optionsOff()
    {
        for (String option : OPTIONS)
        {
            // option clicks only when the state differs, so this always ends with every option
            // off. That stops one test's answering modes from posting during another test.
            option(option, false);
        }
    }

    static void login(String password)
    {
        program.<JTextField>after("Nickname:").setText("ben");
        program.<JTextField>after("Passwort:").setText(password);
        program.<JTextField>after("Channel:").setText("quiz");
        program.button("Login").doClick();
    }

    static void option(String text, boolean on)
    {
        if (program.button(text).isSelected() != on)
        {
            program.button(text).doClick();
        }
    }

    static void delays(String minimum, String perChar)
    {
        program.<JComboBox<?>>after("Mindestverzögerung: ").setSelectedItem(minimum);
        program.<JComboBox<?>>after("Zeitverzögerung pro Zeichen: ").setSelectedItem(perChar);
    }

    static void james(String text) throws IOException
    {
        // Fields are separated by a backslash and a zero as literal characters. The program's own
        // channel posts are awaited in the same shape, as << e\0quiz\0 followed by the text.
        chat.type("e\\0James\\0quiz\\0" + text);
    }

    static String script(String query)
    {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(scriptUrl + query).openStream(), StandardCharsets.UTF_8)))
        {
            // A reply without the marker line fails the test, and only the line after the marker
            // is returned.
            assertEquals("<!--KCC-->", in.readLine());
            return in.readLine();
        }catch(IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    static void store(String question, String answer)
    {
        // Only the question is URL-encoded, so answers given here must be plain words.
        script("?action=add&q=" + URLEncoder.encode(question, StandardCharsets.UTF_8) + "&a=" + answer);
    }

    @Test
    void exitLosesTheConnectionAndLoginChecksThePassword()
    {
        // EXIT drops the connection, and a wrong password logs the error and then the loss. The
        // final login with the right password leaves later tests with a working connection.
        program.button("EXIT").doClick();
        program.awaitLog("*** Verbindung zu KCC-Chat verloren! =(");
        login("falsch");
        program.awaitLog("*** Fehler beim Login aufgetreten!");
        program.awaitLog("*** Verbindung zu KCC-Chat verloren! =(");
        login("geheim");
        program.awaitLog("*** Login OK!");
        chat.await("* ben joins channel quiz");
    }

    @Test
    void answersAPing() throws IOException
    {
        chat.type("4\\0Tester|info");
        // The reply repeats the payload Tester|info under the type letter h instead of 4.
        chat.await("<< h\\0Tester|info");
    }

    @Test
    void signsUpForARound() throws IOException
    {
        james("Es ist soweit, eine neue Quizrunde beginnt!");
        chat.await("<< e\\0quiz\\0/ok");
    }

    @Test
    void kccCheckShowsTheScriptsCount()
    {
        store("Zaehlfrage", "eins");
        program.button("KCC Check (UPDATE)").doClick();
        String count = script("?action=count");
        // find throws if no label shows exactly the count the script itself reports.
        program.find(JLabel.class, l -> l.getText().equals("DB-ONline: " + count));
    }

    @Test
    void scriptDownGivesMinusOneLogsTheErrorsAndSendsNoAnswer() throws IOException, InterruptedException
    {
        int closedPort;
        // The port was bound and then released, so nothing listens on it and connections to the
        // KCC-URL are refused.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        program.<JTextField>after("KCC-URL:").setText("http://localhost:" + closedPort + "/kcc.php");
        try
        {
            program.button("KCC Check (UPDATE)").doClick();
            program.awaitLog("*** Fehler beim Verbinden zur KCC");
            program.find(JLabel.class, l -> l.getText().equals("DB-ONline: -1"));
            option("KCC-Textfragen lernen", true);
            option("KCC-Textfragen beantworten", true);
            delays("1", "30");
            james("°B18°_Wer hoert zu?_°r°");
            program.awaitLog("*** Fehler beim Verbinden zum Datenbankscript! (Antwortsuche)");
            james("Die Zeit ist um, die Antwort war °R18°_niemand_°r°");
            program.awaitLog("*** Fehler beim Verbinden zum Datenbankscript! (Antworteintrag)");
            // The sleep leaves time for a late answer. The ping reply then marks a point in the
            // traffic before which no channel post may appear.
            Thread.sleep(1000);
            chat.type("4\\0Tester|info");
            List<String> seen = chat.await("<< h\\0Tester|info");
            assertTrue(seen.stream().noneMatch(line -> line.startsWith("<< e\\0quiz\\0")), seen.toString());
        }finally
        {
            program.<JTextField>after("KCC-URL:").setText(scriptUrl);
        }
    }

    @Test
    void learnsARevealedAnswerIntoTheScript() throws IOException
    {
        option("KCC-Textfragen lernen", true);
        james("°B18°_Wie heisst die Hauptstadt von Bayern?_°r°");
        james("Genau _ben_ hat es gewusst: °R18°_Muenchen_°r°");
        // Learning happens asynchronously, so the script's search is polled until it returns
        // Muenchen.
        StandIn.await("the learned answer", 
                () -> script("?action=search&q=Wie+heisst+die+Hauptstadt+von+Bayern%3F").equals("Muenchen"));
    }

    @Test
    void answersStoredQuestionsInLowerCaseAfterTheirDelayAndNoUnknownOne() throws IOException
    {
        store("Wo steht das Schloss?", "Heidelberg");
        store("Wo steht das Muenster?", "Ulm");
        option("KCC-Textfragen beantworten", true);
        delays("500", "100");
        james("°B18°_Wer kennt diese Frage nicht?_°r°");
        // The start time is taken after the unknown question, just before the two stored ones. ulm
        // has 3 chars times 100 ms, which is 300 ms, so the 500 ms minimum applies. heidelberg has
        // 10 chars times 100 ms, which is 1000 ms.
        long start = System.currentTimeMillis();
        james("°B18°_Wo steht das Muenster?_°r°");
        james("°B18°_Wo steht das Schloss?_°r°");
        assertAnswer("ulm", start, 500);
        assertAnswer("heidelberg", start, 10 * 100);
    }

    static void assertAnswer(String answer, long start, long delay)
    {
        List<String> seen = chat.await("<< e\\0quiz\\0" + answer);
        assertTrue(System.currentTimeMillis() - start >= delay, answer + " came before " + delay + " ms");
        // Exactly one channel post among the lines seen rules out an answer to the unknown
        // question, or a second one to the same question.
        assertEquals(1, seen.stream().filter(line -> line.startsWith("<< e\\0quiz\\0")).count(), seen.toString());
    }

    @Test
    void worksOutEachOperatorWithTheUnknownInEachPlace() throws IOException
    {
        option("KCC-Mathefragen beantworten", true);
        delays("1", "30");
        // Each operator has the unknown as left operand, right operand and result. For example, 12
        // durch ? ist 3 needs 12 / 3 = 4.
        String[][] cases = {
            {"? plus 4 ist 10", "6"}, {"6 plus ? ist 10", "4"}, {"6 plus 4 ist ?", "10"},
            {"? minus 4 ist 6", "10"}, {"10 minus ? ist 6", "4"}, {"10 minus 4 ist ?", "6"},
            {"? mal 4 ist 12", "3"}, {"3 mal ? ist 12", "4"}, {"3 mal 4 ist ?", "12"},
            {"? durch 4 ist 3", "12"}, {"12 durch ? ist 3", "4"}, {"12 durch 4 ist ?", "3"}};
        for (String[] c : cases)
        {
            james("°B18°_Nennen Sie die gesuchte Zahl: " + c[0] + "_°r°");
            // Each answer is awaited before the next question is typed, so answers cannot be
            // confused.
            chat.await("<< e\\0quiz\\0" + c[1]);
        }
    }

    @Test
    void smpRepeatsTheRevealedAnswer() throws IOException
    {
        option("KCC-S.M.P", true);
        james("°B18°_Welche Farbe hat der Himmel?_°r°");
        james("Zeit vorbei! Die Antwort war °R18°_blau_°r°");
        // With S.M.P on, the revealed answer blau is posted back to channel quiz.
        chat.await("<< e\\0quiz\\0blau");
    }
}
