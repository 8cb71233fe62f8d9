/*
 * Starts the program through its main and checks the tab titles and the startup log line, then
 * checks that Clear replaces the whole log with a single notice.
 */
package Gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

class KheatboxGuiTest
{
    @Test
    void mainJoinsTheQuizModuleToTheWindowAndItsLog()
    {
        Program program = Program.start();
        JTabbedPane tabs = program.find(JTabbedPane.class, t -> true);
        assertEquals("KCC-Box Wordmix", tabs.getTitleAt(0));
        assertEquals("Quiz", tabs.getTitleAt(1));
        assertEquals("***KCC-Quiz ist geladen... ok =)\n", program.log());
        program.button("Clear").doClick();
        assertEquals(">>>Nachrichten gelöscht!", program.log());
        program.window.dispose();
    }
}
