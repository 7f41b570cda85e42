/*
 * Runs a minimal SMTP responder on a background thread: the constructor binds the loopback socket
 * and starts accepting, each connection gets its own session thread, and close ends the accept
 * loop. A session answers every command with a fixed code after the set pause, collects the lines
 * between DATA and a lone dot as one message, and answers that message with the given reply.
 */
package zaltevo.dmv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * An SMTP server on 127.0.0.1:25 for what GreenMail does not do: every reply comes after a pause,
 * and the reply to the message itself is the one given. It keeps the text of each message.
 */
class ScriptedSmtpServer extends Thread
{
    /**
     * A Vector, whose synchronized methods let several session threads add while a test reads.
     */
    final Vector m_Messages = new Vector();
    private final ServerSocket m_Socket;
    private final long m_PauseMillis;
    private final String m_MessageReply;

    ScriptedSmtpServer(long pauseMillis, String messageReply) throws IOException
    {
        // Backlog of 10; binding fails if port 25 is already taken on the loopback address.
        m_Socket = new ServerSocket(25, 10, InetAddress.getByName("127.0.0.1"));
        m_PauseMillis = pauseMillis;
        m_MessageReply = messageReply;
        start();
    }

    void close() throws IOException
    {
        // Closing the socket makes accept throw, which ends run quietly.
        m_Socket.close();
    }

    public void run()
    {
        try
        {
            while (true)
            {
                final Socket socket = m_Socket.accept();
                new Thread()
                {
                    public void run()
                    {
                        session(socket);
                    }
                }.start();
            }
        }
        catch (IOException closed)
        {
        }
    }

    private void reply(Writer out, String text) throws Exception
    {
        // The pause comes before every reply, the greeting included, so a session of n commands
        // waits at least n+1 pauses.
        Thread.sleep(m_PauseMillis);
        out.write(text + "\r\n");
        out.flush();
    }

    private void session(Socket socket)
    {
        try
        {
            // ISO-8859-1 maps each byte to one char, so the message text is kept byte for byte.
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1");
            reply(out, "220 ready");
            for (String line = in.readLine(); line != null; line = in.readLine())
            {
                if (line.equals("DATA"))
                {
                    reply(out, "354 go on");
                    StringBuffer message = new StringBuffer();
                    for (String text = in.readLine(); !".".equals(text); text = in.readLine())
                        message.append(text).append("\r\n");
                    m_Messages.add(message.toString());
                    reply(out, m_MessageReply);
                }
                else
                    reply(out, line.equals("QUIT") ? "221 bye" : "250 ok");
            }
            socket.close();
        }
        catch (Exception e)
        {
        }
    }
}
