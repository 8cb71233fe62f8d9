/*
 * Starts KheatboxGui through its main and finds its components for tests. start takes the window
 * that main newly opened, and find searches the component tree depth first. button, after and log
 * narrow that search by text. awaitLog keeps an offset into the log, so consecutive waits must
 * find their texts in order, each after the previous match.
 */
package Gui;

import static Network.StandIn.await;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;

/**
 * The program as its main starts it, with the components of its window found by their texts.
 */
public class Program
{
    public final KheatboxGui window;
    private int logRead = 0;

    private Program(KheatboxGui window)
    {
        this.window = window;
    }

    public static Program start()
    {
        // Frames open before main are recorded, so a window left over from an earlier start is
        // never picked.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        KheatboxGui.main(new String[0]);
        for (Frame frame : Frame.getFrames())
        {
            if (frame instanceof KheatboxGui && !before.contains(frame))
            {
                return new Program((KheatboxGui)frame);
            }
        }
        throw new AssertionError("main opened no window");
    }

    public <T extends Component> T find(Class<T> type, Predicate<T> test)
    {
        T found = find(window, type, test);
        if (found == null)
        {
            throw new AssertionError("no such " + type.getSimpleName());
        }
        return found;
    }

    private static <T extends Component> T find(Container parent, Class<T> type, Predicate<T> test)
    {
        for (Component c : parent.getComponents())
        {
            // A component is tested before its children, and the first match in component order
            // wins.
            if (type.isInstance(c) && test.test(type.cast(c)))
            {
                return type.cast(c);
            }
            T found = c instanceof Container ? find((Container)c, type, test) : null;
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    public AbstractButton button(String text)
    {
        return find(AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** The component that stands right after the label with this text. */
    @SuppressWarnings("unchecked")
    public <T extends Component> T after(String label)
    {
        JLabel l = find(JLabel.class, c -> label.equals(c.getText()));
        Container parent = l.getParent();
        // The result is the label's next sibling within the same parent.
        return (T)parent.getComponent(Arrays.asList(parent.getComponents()).indexOf(l) + 1);
    }

    public String log()
    {
        // The log is the first JTextArea in search order.
        return find(JTextArea.class, a -> true).getText();
    }

    /** Waits for the text in the log, after what earlier waits found. */
    public void awaitLog(String text)
    {
        await(text, () -> log().indexOf(text, logRead) >= 0);
        // The offset moves past the match, so the same text is found again only if it is logged
        // anew.
        logRead = log().indexOf(text, logRead) + text.length();
    }
}
