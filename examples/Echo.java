import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;

import com.ibm.beeplite.*;

/**
 * A listener and an initiator on 127.0.0.1 in one JVM: the initiator starts a channel of the
 * listener's echo profile, sends two MSGs, prints each RPY and closes the session.
 */
public class Echo {

    static final String ECHO = "http://example.org/beep/echo";

    public static void main(String[] args) throws Exception {
        // Binding to port 0 lets the system choose a free port, and closing it at once frees that
        // number for the listener to bind.
        ServerSocket free = new ServerSocket(0);
        final int port = free.getLocalPort();
        free.close();

        final ProfileRegistry registry = new ProfileRegistry();
        // A null tuning argument makes the profile match any session, because tuningMatches
        // returns true when nothing is required.
        registry.addStartChannelListener(ECHO, new StartChannelListener() {
            // Returning true puts the profile's URI in every greeting this registry builds.
            public boolean advertiseProfile(Session session) { return true; }
            public void startChannel(Channel channel, boolean base64, String data) {
                channel.setMessageListener(new MessageListener() {
                    public void receiveMSG(Message msg) throws BEEPError {
                        try {
                            // The whole body is read to end of stream before the RPY is sent, so
                            // the reply carries exactly the bytes received.
                            msg.sendRPY(new StringOutputDataStream(read(msg.getInputStream())));
                        } catch (Exception e) {
                            // Any failure while reading or replying is turned into a BEEPError
                            // with code 451, which reaches the sender as an ERR rather than an
                            // RPY.
                            throw new BEEPError(451, e.getMessage());
                        }
                    }
                });
            }
            public void closeChannel(Channel channel) { }
            public String getStartData() { return null; }
            public boolean getStartEncoding() { return false; }
        }, null);

        Thread listener = new Thread() {
            public void run() {
                try {
                    TCPSessionCreator.listen("127.0.0.1", port, registry);
                } catch (BEEPException e) {
                    System.err.println("listen failed: " + e.getMessage());
                }
            }
        };
        // As a daemon thread, the listener does not keep the JVM alive once main returns.
        listener.setDaemon(true);
        listener.start();

        TCPSession session = null;
        // The listener thread may not have bound the port yet, so this tries up to 51 times with
        // 100 ms between tries, about five seconds in all. When the try with i at 50 fails, the
        // exception is rethrown.
        for (int i = 0; session == null; i++) {
            try {
                session = TCPSessionCreator.initiate("127.0.0.1", port);
            } catch (BEEPException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }

        Channel channel = session.startChannel(ECHO);
        String[] bodies = {"Hello", "World"};
        for (int i = 0; i < bodies.length; i++) {
            // A new Reply for each MSG means getNextReply blocks until the answer to this MSG
            // arrives, and cannot pick up an earlier one.
            Reply reply = new Reply();
            channel.sendMSG(new StringOutputDataStream(bodies[i]), reply);
            System.out.println("RPY: " + read(reply.getNextReply().getInputStream()));
        }
        session.close();
        // Closing the server socket stops the creator listening on this port, so no further
        // session can be initiated there.
        TCPSessionCreator.closeServerSocket(port);
    }

    /**
     * Reads one byte at a time until end of stream and decodes the bytes as UTF-8. An empty stream
     * gives an empty string.
     */
    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1)
            out.write(b);
        return out.toString("UTF-8");
    }
}
