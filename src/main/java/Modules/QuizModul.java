package Modules;

import Network.NetworkListener;
import Network.Network_2;

import Password.Password_2;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * KCC-Modul für Chat (Quiz)
 */
public class QuizModul implements Module, NetworkListener
{
    private ModuleHandler handler;
    private JPanel mainPanel = new JPanel();
    private boolean loggedIn = false;
    private String nickname = "";
    private String passwort = "";
    private String channel = "";
    private boolean answerSillyboy = false;
    class DelayedMessage implements Runnable
    {
        long delay = 0;
        Network_2 network;
        String message = "";
        public DelayedMessage(Network_2 network, String message, float delay)
        {
            this.delay = (long)delay;
            this.message = message;
            this.network = network;
            new Thread(this).start();
        }
        public void run()
        {
            try
            {
                Thread.sleep(delay);
                network.sendString(message, 0);
            }catch(Throwable t)
            {
                // ignorieren.
            }
        }
    }
    public String getName()
    {
        return "Quiz";
    }
    public void addModuleHandler(ModuleHandler handler)
    {
        handler.message("***KCC-Quiz ist geladen... ok =)");
        this.handler = handler;
    }
    public JComponent getGuiElement()
    {
        return mainPanel;
    }
    public void init()
    {
        learnQuestions = false;
        answerQuestions = false;
        answerMath = false;
        usePercentRule = false;
        answerDelay = 2500;
        answerDelayPerChar = 300;
        mainPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
        
        JPanel LoginPanel = new JPanel();
        
        JButton connect = new JButton("Login");
        JButton exit = new JButton("EXIT");  
        JTextField txtNN = new JTextField();
        JPasswordField txtPW = new JPasswordField();
        JTextField txtChannel = new JTextField();
        LoginPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "KCC-Einstellungen:"));
        LoginPanel.setLayout(new GridLayout(4,2));
        LoginPanel.add(new JLabel("Nickname:"));
        LoginPanel.add(txtNN);
        LoginPanel.add(new JLabel("Passwort:"));
        LoginPanel.add(txtPW);
        LoginPanel.add(new JLabel("Channel:"));
        LoginPanel.add(txtChannel);
        LoginPanel.add(connect);
        LoginPanel.add(exit);
        connect.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                if (network == null && !loggedIn)
                {
                    nickname = txtNN.getText();
                    passwort = new String(txtPW.getPassword());
                    channel = txtChannel.getText();
                    network = new Network_2(QuizModul.this);
                    handler.message(">>> Erfolgreich mit dem KZ-Chat verbunden!");
                }else
                {
                    handler.message(">>> Evtl. schon Verbunden? =)");
                }
            }
        });
        exit.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                if (network != null)
                {
                    network.disconnect();
                }else
                {
                    handler.message(">>> Evtl. schon Verbunden? =)");
                }
            }
        });
        
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "KCC-Einstellungen:"));
        panel.setLayout(new GridLayout(1,2));
        panel.add(new JLabel("KCC-URL:"));
        panel.add(scriptField);
        JPanel panel2 = new JPanel();
        JComboBox jSoll = new JComboBox();
        JComboBox jChars = new JComboBox();
        jSoll.addItem("1");
        jSoll.addItem("100");
        jSoll.addItem("250");
        jSoll.addItem("500");
        jSoll.addItem("1000");
        jSoll.addItem("1500");
        jSoll.addItem("2000");
        jSoll.addItem("3500");
        jSoll.addItem("4000");
        jSoll.addItem("4250");
        jSoll.addItem("4500");
        jSoll.addItem("4750");
        jSoll.addItem("5000");
        jChars.addItem("30");
        jChars.addItem("100");
        jChars.addItem("150");
        jChars.addItem("200");
        jChars.addItem("250");
        jChars.addItem("325");
        jChars.addItem("350");
        jChars.addItem("375");
        jChars.addItem("400");
        jChars.addItem("425");
        jChars.addItem("450");
        jChars.addItem("475");
        jChars.addItem("500");
        jSoll.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                answerDelay = Integer.parseInt(jSoll.getSelectedItem().toString());
            }
        });
        jChars.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                answerDelayPerChar = Integer.parseInt(jChars.getSelectedItem().toString());
            }
        });
        panel2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Antwortverzögerung:"));
        panel2.setLayout(new GridLayout(2,2));
        panel2.add(new JLabel("Mindestverzögerung: "));
        panel2.add(jSoll);
        panel2.add(new JLabel("Zeitverzögerung pro Zeichen: "));
        panel2.add(jChars);
        
        JPanel panel3 = new JPanel();
        JCheckBox b1 = new JCheckBox("KCC-Textfragen lernen");
        JCheckBox b2 = new JCheckBox("KCC-Textfragen beantworten");
        JCheckBox b3 = new JCheckBox("KCC-Mathefragen beantworten");
        JCheckBox b4 = new JCheckBox("10% Regel einhalten");
        JCheckBox b5 = new JCheckBox("KCC-S.M.P");
        b1.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                learnQuestions = b1.isSelected();
            }
        });
        b2.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                answerQuestions = b2.isSelected();
            }
        });
        b3.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                answerMath = b3.isSelected();
            }
        });
        b4.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                usePercentRule = b2.isSelected();
            }
        });
        b5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) { 
                answerSillyboy = b5.isSelected();
            }
        });        
        
          
        panel3.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "KCC Optionen:"));
        panel3.setLayout(new GridLayout(3, 2));
        panel3.add(b1);
        panel3.add(b2);
        panel3.add(b3);
        panel3.add(b5);
        
        JPanel panel4 = new JPanel();
        JButton b6 = new JButton("KCC Check (UPDATE)");
        JLabel lCount = new JLabel("KCC-Offline: -1");
        b6.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                lCount.setText("DB-ONline: " + getDatacount(scriptField.getText()));
            }
        });
        panel4.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "KCC Statistik:"));
        panel4.setLayout(new BorderLayout());
        panel4.add(lCount, BorderLayout.CENTER);
        panel4.add(b6, BorderLayout.SOUTH);
        mainPanel.setLayout(new BorderLayout());
        JPanel sp = new JPanel();
        sp.setLayout(new BorderLayout());
        sp.add(panel, BorderLayout.NORTH);
        sp.add(panel4, BorderLayout.CENTER);
        JPanel solip = new JPanel();
        solip.setLayout(new BorderLayout());
        solip.add(panel2, BorderLayout.SOUTH);
        solip.add(panel3, BorderLayout.NORTH);
        JPanel apa = new JPanel();
        apa.setLayout(new GridLayout(2,1,5,10));
       
        apa.add(solip);
        apa.add(sp);
        
        mainPanel.add(LoginPanel, BorderLayout.NORTH);
        mainPanel.add(apa, BorderLayout.CENTER);
        
    }
    public void kill()
    {
    
    }
    public void stringRecieved(Network_2 connection, String line)
    {
        StringTokenizer t = new StringTokenizer(line, "\0");
        String cmd = t.nextToken();
        if (cmd.equals("(") && !loggedIn)
        {
            String seed = t.nextToken();
            handler.message("*** Sende Logindaten...");
            connection.sendString("n\0" + channel + "\0" + nickname + "\0" + Password_2.getPasswd(passwort, seed), 0);
        }
        if (cmd.equals("a") && !loggedIn)
        {
            handler.message("*** Login OK!");
            loggedIn = true;
            connection.sendString("a\0" + channel, 0);
        }
        if (cmd.equals("k") && !loggedIn)
        {
            handler.message("*** Fehler beim Login aufgetreten!");
            connection.disconnect();
        }
        if (cmd.equals("4"))
        {
            // Yeah, pingn... =)
            String line2 = t.nextToken();
            StringTokenizer t2 = new StringTokenizer(line2, "|");
            String sender = t2.nextToken(); // + extrainfos
            handler.message("*** " + sender + " pingt dich!");
            connection.sendString("h\0" + line2, 0);
        }
        if (cmd.equals("e"))
        {
            String sender = t.nextToken();
            t.nextToken();
            String text = t.nextToken();
            if (sender.equalsIgnoreCase("James"))
            {
                if (text.indexOf("Es ist soweit,") != -1)
                {
                    handler.message("*** Anfang einer Quizrunde.");
                    connection.sendString("e\0" + channel + "\0/ok", 0);
                    handler.message("*** Nickname angemeldet!");
                }
                if ((text.startsWith("Genau _") || text.startsWith("Zeit vorbei") || text.startsWith("Die Zeit")) && (learnQuestions || answerSillyboy))
                {
                    handler.message("*** Antwort erkannt, versuche sie in die Datenbank zu schreiben.");
                    String reply = text.substring(text.indexOf("°R18°_") + 6, text.indexOf("_°r°"));
                    if (answerSillyboy)
                    {
                      connection.sendString("e\0" + channel + "\0" + reply, 0);
                    }
                    if (learnQuestions)
                    {
                      addAnswer(currentQuestion, reply, scriptField.getText());
                    }
                }
                if (text.startsWith("°B18°"))
                {
                    text = text.replaceFirst("°B18°_", "");
                    String question = text.substring(0, text.indexOf("_°r°"));
                    currentQuestion = question;
                    if (answerQuestions)
                    {    
                        String answer = getAnswer(question, scriptField.getText());
                        handler.message("*** Suche nach der Antwort in der KCC => " + answer);
                        if (!answer.equals("Keine >.<"))
                        {
                            float delay = answer.length() * answerDelayPerChar;
                            if (delay < answerDelay)
                            {
                                delay = answerDelay;
                            }
                            new DelayedMessage(connection, "e\0" + channel + "\0" + answer.toLowerCase(), delay);
                        }
                    }
                    if (question.startsWith("Nennen Sie die gesuchte Zahl: ") && answerMath)
                    {
                        handler.message("*** Rechne Mathefrage...");
                        question = question.replaceFirst("Nennen Sie die gesuchte Zahl: ", "");
                        currentQuestion = question;
                        int answer = 0;
                        StringTokenizer t2 = new StringTokenizer(question);
                        int a1 = 0, a2 = 0, a3 = 0;
                        try
                        {
                            a1 = Integer.parseInt(t2.nextToken());
                        }catch(Exception e)
                        {
                            a1 = 0;
                        }
                        String command = t2.nextToken();
                        try
                        {
                            a2 = Integer.parseInt(t2.nextToken());
                        }catch(Exception e)
                        {
                            a2 = 0;
                        }
                        t2.nextToken(); // ist gleich
                        try
                        {
                            a3 = Integer.parseInt(t2.nextToken());
                        }catch(Exception e)
                        {
                            a3 = 0;
                        }
                        if (command.equals("plus"))
                        {
                            if (a1 == 0)
                            {
                              answer = a3 - a2;
                            }
                            if (a2 == 0)
                            {
                              answer = a3 - a1;
                            }
                            if (a3 == 0)
                            {
                              answer = a1 + a2;
                            }
                        }
                        if (command.equals("minus"))
                        {
                            if (a1 == 0)
                            {
                              answer = a3 + a2;
                            }
                            if (a2 == 0)
                            {
                              answer = a1 - a3;
                            }
                            if (a3 == 0)
                            {
                              answer = a1 - a2;
                            }
                        }
                        if (command.equals("mal"))
                        {
                            if (a1 == 0)
                            {
                              answer = a3 / a2;
                            }
                            if (a2 == 0)
                            {
                              answer = a3 / a1;
                            }
                            if (a3 == 0)
                            {
                              answer = a1 * a2;
                            }
                        }
                        if (command.equals("durch"))
                        {
                            if (a1 == 0)
                            {
                              answer = a3 * a2;
                            }
                            if (a2 == 0)
                            {
                              answer = a1 / a3;
                            }
                            if (a3 == 0)
                            {
                              answer = a1 / a2;
                            }
                        }
                        handler.message("*** Mathefrage ausgerechnet! (" + answer + ")");
                        new DelayedMessage(connection, "e\0" + channel + "\0" + answer, answerDelay);
                    }
                }
            }
        }
    }
    public void connectionLost(Network_2 connection)
    {
        if (network != null)
        {
            handler.message("*** Verbindung zu KCC-Chat verloren! =(");
            network = null;
            loggedIn = false;
        }
    }
    public void stringSend(Network_2 connection, String line)
    {
    
    }
    public String getDatacount(String url)
    {
          try
          {
              URL kccURL = new URL(url + "?action=count");
              BufferedReader b = new BufferedReader(new InputStreamReader(kccURL.openConnection().getInputStream()));
              String line = b.readLine();
              if (line == null || !line.equals("<!--KCC-->"))
              {
                  handler.message("*** Fehler beim Verbinden zur KCC =(");
              }
              line = b.readLine();
              b.close();
              if (line == null)
              {
                  line = "-1";
              }
              return line;
          }catch(Throwable t)
          {
              handler.message("*** Fehler beim Verbinden zur KCC");
              return "-1";
          }
    }
    public String getAnswer(String question, String url)
    {
        try
        {
            URL kccURL = new URL(url + "?action=search&q=" + URLEncoder.encode(question));
            BufferedReader b = new BufferedReader(new InputStreamReader(kccURL.openConnection().getInputStream()));
            String line = b.readLine();
            if (line == null || !line.equals("<!--KCC-->"))
            {
                handler.message("*** Fehler beim Verbinden zur KCC");
            }
            line = b.readLine();
            b.close();
            if (line == null || line.equals(""))
            {
                return "Keine >.<";
            }
            return line;
        }catch(Throwable t)
        {
            handler.message("*** Fehler beim Verbinden zum Datenbankscript! (Antwortsuche)");
            return "Keine >.<";
        }
    }
    public void addAnswer(String question, String answer, String url)
    {
        try
        {
            URL kccURL = new URL(url + "?action=add&q=" + URLEncoder.encode(question) + "&a=" + URLEncoder.encode(answer));
            BufferedReader b = new BufferedReader(new InputStreamReader(kccURL.openConnection().getInputStream()));
            String line = b.readLine();
            b.close();
            if (line == null || !line.equals("<!--KCC-->"))
            {
                handler.message("*** Fehler beim Verbinden zur KCC");
            }
        }catch(Throwable t)
        {
            handler.message("*** Fehler beim Verbinden zum Datenbankscript! (Antworteintrag)");
        }
    }
    
    private final JTextField scriptField = new JTextField("Kostenlos by Ben Beispiel einfach /m");
    private boolean learnQuestions;
    private boolean answerQuestions;
    private boolean answerMath;
    private boolean usePercentRule;
    private int answerDelay;
    private float answerDelayPerChar;
    private Network_2 network;
    private int currentRound = 0;
    private int questionCount = 0;
    private int rightAnswers = 0;
    private String currentQuestion = "";
}
