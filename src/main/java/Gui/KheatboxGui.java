package Gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import Modules.ModuleHandler;
import Modules.QuizModul;

/**
 * KCC-JAMES-BOX <-> GUI
 */
public class KheatboxGui  extends JFrame implements ModuleHandler
{
    private JTabbedPane tabs = new JTabbedPane();
    private JTextArea debug = new JTextArea();
    private JScrollPane scrollpane = new JScrollPane(debug);
    public KheatboxGui()
    {
        super("(¯`·._.·>KCC-BoX<·._.·´¯) © By KCC");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        tabs.add(new JLabel("Die Wordmix KCC-Box Verkauft Nur /w Ben Beispiel"), "KCC-Box Wordmix");
        debug.setRows(6);
        debug.setEnabled(false);
        debug.setDisabledTextColor(Color.BLACK);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tabs, BorderLayout.CENTER);
        JPanel p2 = new JPanel();
        JButton b = new JButton("Clear");
        b.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
                debug.setText(">>>Nachrichten gelöscht!");
            }
        });
        p2.setLayout(new BorderLayout());
        p2.add(scrollpane, BorderLayout.CENTER);
        p2.add(b, BorderLayout.SOUTH);
        getContentPane().add(p2, BorderLayout.SOUTH);
        setSize(500, 400);
        show();
    }
    public void addMessage(String msg)
    {
        debug.append(msg + "\n");
        scrollpane.getVerticalScrollBar().setValue(scrollpane.getVerticalScrollBar().getMaximum() +10000);
        debug.repaint();
    }
    public void message(String message)
    {
        addMessage(message);
    }
    public void addTab(String name, JComponent comp)
    {
        tabs.add(comp, name);
    }
    public static void main(String[] args)
    {
        KheatboxGui window = new KheatboxGui();
        QuizModul quiz = new QuizModul();
        quiz.addModuleHandler(window);
        quiz.init();
        window.addTab(quiz.getName(), quiz.getGuiElement());
        window.pack();
    }
}
