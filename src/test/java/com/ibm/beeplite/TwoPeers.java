package com.ibm.beeplite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.Timeout;

/**
 * Base of the tests between two peers: open starts a session from TCPSessionCreator.listen and
 * one from initiate, on a free port of 127.0.0.1.
 */
abstract class TwoPeers {

    static final String HOST = "127.0.0.1";
    static final String ECHO = "http://example.org/echo";
    static final String OTHER = "http://example.org/other";

    /**
     * Bounds each test, including the unbounded waitFor loops, at 30 seconds.
     */
    @Rule
    public Timeout _timeout = Timeout.seconds(30);

    TCPSession _listener;
    TCPSession _initiator;
    int _port;

    void open(ProfileRegistry listenerRegistry, ProfileRegistry initiatorRegistry) throws Exception {
        // Binding port 0 makes the system choose an unused port; it is closed again so listen can
        // bind the same number.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        open(port, listenerRegistry, initiatorRegistry);
    }

    void open(final int port, final ProfileRegistry listenerRegistry, ProfileRegistry initiatorRegistry) throws Exception {
        _port = port;
        // The retry loop runs while _initiator is null, so a session left over from an earlier
        // open would skip it.
        _initiator = null;
        // A FutureTask lets the listening session be fetched once initiate succeeds; get waits at
        // most 10 seconds and wraps anything listen threw in an ExecutionException.
        FutureTask listen = new FutureTask(new Callable() {
            public Object call() throws Exception {
                return TCPSessionCreator.listen(HOST, port, listenerRegistry);
            }
        });
        new Thread(listen).start();

        // the listener binds its port in its own thread; retry until it accepts
        for (int i = 0; _initiator == null; i++) {
            try {
                _initiator = TCPSessionCreator.initiate(HOST, _port, initiatorRegistry);
            } catch (BEEPException e) {
                // Tries i = 0 through 50, that is 51 attempts 100 ms apart, about 5 seconds,
                // before the last BEEPException propagates.
                if (i == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
        _listener = (TCPSession)listen.get(10, TimeUnit.SECONDS);
    }

    // opens with one profile registered on the listener and none on the initiator
    void open(String uri, StartChannelListener listener) throws Exception {
        ProfileRegistry listening = new ProfileRegistry();
        listening.addStartChannelListener(uri, listener, null);
        open(listening, new ProfileRegistry());
    }

    @After
    public void close() {
        if (_initiator != null)
            _initiator.terminate("test done");
        if (_listener != null)
            _listener.terminate("test done");
        try {
            TCPSessionCreator.closeServerSocket(_port);
        } catch (BEEPException e) {
        }
    }

    // waits until the vector holds size items
    static void waitFor(Vector v, int size) throws InterruptedException {
        while (v.size() < size)
            Thread.sleep(10);
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int n;
        // Stops only at end of stream, so this blocks until the sender closes it.
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
