/*
 * Tests messages on a channel between the two peers that TwoPeers opens. Covered are each kind of
 * reply to a MSG, delivery to a callback ReplyListener, a body large enough to need many frames,
 * and a message listener served by a pool of threads. Each test first calls start, which gives the
 * shared TestProfile the message listener it needs and starts an ECHO channel from the initiator.
 * It then sends MSGs and either blocks on a Reply or collects the results into a Vector that it
 * polls with waitFor.
 */
package com.ibm.beeplite;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

/**
 * Messages on a started channel between two peers.
 */
public class ChannelTest extends TwoPeers {

    /**
     * Shared by start and by the pool test, which takes the peer's accepted channel from this
     * profile's _started list.
     */
    TestProfile _profile = new TestProfile();

    // answers by the MSG's body: "err", "throw", "ans", or else an RPY echoing the body
    static final MessageListener ANSWERER = new MessageListener() {
        // The body is matched exactly. "throw" checks that a BEEPError thrown out of receiveMSG
        // reaches the sender as an ERR that keeps its code, diagnostic and language. "err" sends
        // the ERR explicitly.
        public void receiveMSG(Message msg) throws BEEPError {
            String body;
            try {
                body = read(msg.getInputStream());
            } catch (java.io.IOException e) {
                throw new BEEPError(451, e.getMessage());
            }
            if (body.equals("throw"))
                throw new BEEPError(554, "thrown", "en");
            try {
                if (body.equals("err")) {
                    msg.sendERR(550, "refused");
                } else if (body.equals("ans")) {
                    // The sender sees these as answer numbers 0 and 1, followed by the NUL that
                    // ends the replies.
                    msg.sendANS(new StringOutputDataStream("a0"));
                    msg.sendANS(new StringOutputDataStream("a1"));
                    msg.sendNUL();
                } else {
                    // The reply is labelled text/plain, and the test reads that type back from the
                    // RPY's input stream.
                    msg.sendRPY(new StringOutputDataStream("text/plain", body));
                }
            } catch (BEEPException e) {
                throw new BEEPError(451, e.getMessage());
            }
        }
    };

    /**
     * Sets the listener that the profile will use before the peers are opened, then starts an ECHO
     * channel from the initiator's side.
     */
    Channel start(MessageListener listener) throws Exception {
        _profile._messageListener = listener;
        open(ECHO, _profile);
        return _initiator.startChannel(ECHO);
    }

    /**
     * Sends one MSG and blocks until its first reply of any kind arrives.
     */
    Message ask(Channel channel, String body) throws Exception {
        Reply reply = new Reply();
        channel.sendMSG(new StringOutputDataStream(body), reply);
        return reply.getNextReply();
    }

    @Test
    public void messagesAreAnsweredByRpyErrAnsAndNul() throws Exception {
        Channel channel = start(ANSWERER);

        // The embedded newline checks that the echo keeps exactly two lines followed by end of
        // stream. A second getInputStream call also reads -1, so the body is not delivered twice.
        Message rpy = ask(channel, "line one\nline two");
        assertEquals(Message.MESSAGE_TYPE_RPY, rpy.getMessageType());
        BufferedReader lines = new BufferedReader(new InputStreamReader(rpy.getInputStream()));
        assertEquals("line one", lines.readLine());
        assertEquals("line two", lines.readLine());
        assertNull(lines.readLine());
        assertEquals(-1, rpy.getInputStream().read());
        assertEquals("text/plain", rpy.getInputStream().getContentType());

        // An empty body gives an RPY with no payload: both read forms report end of stream and
        // available returns 0.
        Message empty = ask(channel, "");
        assertEquals(-1, empty.getInputStream().read());
        assertEquals(-1, empty.getInputStream().read(new byte[4]));
        assertEquals(0, empty.getInputStream().available());

        Message err = ask(channel, "err");
        assertEquals(Message.MESSAGE_TYPE_ERR, err.getMessageType());
        // There is no xml:lang attribute because sendERR got no language, unlike the thrown case
        // below, which carries "en".
        assertEquals("<error code='550'>refused</error>", read(err.getInputStream()));

        Message thrown = ask(channel, "throw");
        assertEquals(Message.MESSAGE_TYPE_ERR, thrown.getMessageType());
        assertEquals("<error code='554' xml:lang='en'>thrown</error>", read(thrown.getInputStream()));

        // The Reply queues each ANS and then the NUL in arrival order, so three getNextReply calls
        // drain them.
        Reply answers = new Reply();
        channel.sendMSG(new StringOutputDataStream("ans"), answers);
        Message a0 = answers.getNextReply();
        Message a1 = answers.getNextReply();
        assertEquals(Message.MESSAGE_TYPE_ANS, a0.getMessageType());
        assertEquals(0, a0.getAnsno());
        assertEquals("a0", read(a0.getInputStream()));
        assertEquals(1, a1.getAnsno());
        assertEquals("a1", read(a1.getInputStream()));
        assertEquals(Message.MESSAGE_TYPE_NUL, answers.getNextReply().getMessageType());
    }

    @Test
    public void callbackReplyListenerGetsEachReply() throws Exception {
        Channel channel = start(ANSWERER);
        final Vector got = new Vector();
        // Each callback records its type and body, so the order of got is the order in which the
        // callbacks ran.
        ReplyListener listener = new ReplyListener() {
            public void receiveRPY(Message m) { got.add("RPY " + text(m)); }
            public void receiveERR(Message m) { got.add("ERR " + text(m)); }
            public void receiveANS(Message m) { got.add("ANS " + text(m)); }
            public void receiveNUL(Message m) { got.add("NUL"); }
            public void channelClosed(int channelNo) { }
            String text(Message m) {
                try {
                    return read(m.getInputStream());
                } catch (java.io.IOException e) {
                    return e.toString();
                }
            }
        };

        // Each send waits for a running total before the next one goes out: 1, then 4 after two
        // ANS and the NUL, then 5. This keeps the final order from depending on messages racing
        // each other.
        channel.sendMSG(new StringOutputDataStream("hello"), listener);
        waitFor(got, 1);
        channel.sendMSG(new StringOutputDataStream("ans"), listener);
        waitFor(got, 4);
        channel.sendMSG(new StringOutputDataStream("err"), listener);
        waitFor(got, 5);
        assertEquals(Arrays.asList(new String[] {"RPY hello", "ANS a0", "ANS a1", "NUL",
            "ERR <error code='550'>refused</error>"}), got);
    }

    @Test
    public void largeMessagesGoOutInFramesAndArriveIntact() throws Exception {
        Channel channel = start(ANSWERER);
        // The receive buffer is set to 16384 bytes, well under the roughly 100000-byte body that
        // goes out and comes back.
        channel.setReceiveBufferSize(16384);
        StringBuffer sb = new StringBuffer();
        // Builds decimal numbers separated by spaces until the text reaches 100000 characters. It
        // is all ASCII, so characters and bytes match.
        for (int i = 0; sb.length() < 100000; i++)
            sb.append(i).append(' ');
        String big = sb.toString();

        Message rpy = ask(channel, big);
        assertEquals(Message.MESSAGE_TYPE_RPY, rpy.getMessageType());
        assertEquals(big, read(rpy.getInputStream()));
        // A small message after the big one checks that the channel still answers once the large
        // exchange is done.
        assertEquals("next", read(ask(channel, "next").getInputStream()));
    }

    @Test
    public void pooledListenerGetsEveryMessageOnce() throws Exception {
        final Vector got = new Vector();
        // With no listener passed to start, the test installs its own pooled listener on the
        // peer's accepted channel.
        Channel channel = start(null);
        // Pool threads that already exist, possibly from other tests, are recorded so that only
        // the two new ones are checked later.
        Set before = poolThreads();
        Channel accepted = (Channel)_profile._started.get(0);
        // The second argument asks for two threads. Each message sleeps 20 ms, so handling runs
        // slower than sending.
        accepted.setMessageListener(new MessageListener() {
            public void receiveMSG(Message msg) {
                try {
                    got.add(read(msg.getInputStream()));
                    Thread.sleep(20);
                } catch (Exception e) {
                    got.add(e.toString());
                }
            }
        }, 2);

        // sent faster than two threads take them, so the queue wraps and grows while in use
        for (int i = 0; i < 40; i++) {
            // With a null ReplyListener the send does not wait for a reply.
            channel.sendMSG(new StringOutputDataStream("m" + i), null);
            Thread.sleep(2);
        }
        waitFor(got, 40);
        // The extra 100 ms gives any duplicate delivery time to show up. Forty entries that are
        // all distinct prove that no message was lost or repeated.
        Thread.sleep(100);
        assertEquals(40, got.size());
        assertEquals(40, new HashSet(got).size());

        // removing the listener ends every thread of its pool
        Set pool = poolThreads();
        pool.removeAll(before);
        assertEquals(2, pool.size());
        // Removing the listener must make both pool threads exit; each thread is given 2 seconds
        // to finish.
        accepted.setMessageListener(null);
        for (Iterator i = pool.iterator(); i.hasNext(); ) {
            Thread thread = (Thread)i.next();
            thread.join(2000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }

    // the live threads of message listener pools
    static Set poolThreads() {
        // Pool threads are recognised by their name: CallbackMessageListener- followed by digits.
        Set threads = new HashSet();
        for (Iterator i = Thread.getAllStackTraces().keySet().iterator(); i.hasNext(); ) {
            Thread thread = (Thread)i.next();
            if (thread.getName().matches("CallbackMessageListener-[0-9]+"))
                threads.add(thread);
        }
        return threads;
    }
}
