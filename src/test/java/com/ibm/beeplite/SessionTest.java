/*
 * Tests session behaviour between two peers. Covered are: greetings that advertise each side's
 * profiles, and starting channels with piggybacked data and a server name. Also refused starts,
 * closing and busy listening ports, and the order of close and terminate notifications. The suite
 * further covers closing after a refused channel close, and tuning that moves both sides to new
 * sessions on the same socket. Most tests open a pair through TwoPeers, attach TestProfile or
 * Recorder instances, drive the initiator, and check what each side observed.
 */
package com.ibm.beeplite;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * Opening sessions and starting channels between two peers.
 */
public class SessionTest extends TwoPeers {

    static final String NUMBERED = "http://example.org/beep/v2";

    @Test
    public void openSessionExchangesGreetings() throws Exception {
        // The listener offers three profiles and the initiator one, so each side's view of its
        // peer lists only what the other registered.
        ProfileRegistry listening = new ProfileRegistry();
        listening.addStartChannelListener(ECHO, new TestProfile(), null);
        listening.addStartChannelListener(OTHER, new TestProfile(), null);
        listening.addStartChannelListener(NUMBERED, new TestProfile(), null);
        ProfileRegistry initiating = new ProfileRegistry();
        initiating.addStartChannelListener(OTHER, new TestProfile(), null);

        open(listening, initiating);

        String[] seen = _initiator.getPeerSupportedProfiles();
        // The array is sorted because getGreeting lists profiles in Hashtable enumeration order,
        // not in the order they were registered.
        Arrays.sort(seen);
        assertEquals(Arrays.asList(new String[] {NUMBERED, ECHO, OTHER}), Arrays.asList(seen));
        assertEquals(NUMBERED, _initiator.startChannel(NUMBERED).getProfile());
        assertEquals(Arrays.asList(new String[] {OTHER}), Arrays.asList(_listener.getPeerSupportedProfiles()));
        assertTrue(_initiator.isInitiator());
        assertFalse(_listener.isInitiator());
    }

    @Test
    public void startChannelPiggybacksDataAndServerName() throws Exception {
        TestProfile echo = new TestProfile();
        // The peer's profile answers with base64 start data of its own, while the initiator offers
        // separate base64 data.
        echo._startData = "cmVwbHk=";
        echo._startEncoding = true;
        open(ECHO, echo);

        // Two profiles are offered in order. The peer registered only ECHO, so ECHO is started and
        // its piggybacked data reaches the peer's startChannel.
        StartChannelProfile[] offered = new StartChannelProfile[] {
            new StartChannelProfile(OTHER), new StartChannelProfile(ECHO, true, "aGVsbG8=")};
        Channel channel = _initiator.startChannel(offered, null, -1);

        assertEquals(ECHO, channel.getProfile());
        assertEquals("cmVwbHk=", channel.getStartData());
        assertTrue(channel.getStartEncoding());
        assertEquals("aGVsbG8=", echo._data);
        assertTrue(echo._base64);
        // The accepted channel on the peer has the same number and sees the initiator's start data
        // and encoding.
        Channel accepted = (Channel)echo._started.get(0);
        assertEquals(channel.getNumber(), accepted.getNumber());
        assertEquals("aGVsbG8=", accepted.getStartData());
        assertTrue(accepted.getStartEncoding());

        // Plain start data together with a server name: the accepted session then reports that
        // server name.
        _initiator.startChannel(ECHO, false, "x", "localhost", null, -1);
        assertEquals("x", echo._data);
        assertFalse(echo._base64);
        accepted = (Channel)echo._started.get(1);
        assertFalse(accepted.getStartEncoding());
        assertEquals("localhost", accepted.getSession().getServerName());

        // Offering only a profile the peer lacks fails with the message checked below.
        try {
            _initiator.startChannel(OTHER);
            fail("started a profile the peer does not offer");
        } catch (BEEPException e) {
            assertEquals("all profiles unsupported by peer", e.getMessage());
        }
    }

    @Test
    public void refusedStartReachesStarterAsError() throws Exception {
        TestProfile refusing = new TestProfile();
        open(ECHO, refusing);

        // Setting _refusal makes the peer refuse the start. Its code, diagnostic and language come
        // back in the BEEPError.
        refusing._refusal = new StartChannelException(550, "nope", "en");
        try {
            _initiator.startChannel(ECHO);
            fail("refused start returned a channel");
        } catch (BEEPError e) {
            assertEquals(550, e.getCode());
            assertEquals("nope", e.getMessage());
            assertEquals("en", e.getXMLLang());
        }

        // Without a language the error's xml:lang is null, matching an error element that has no
        // xml:lang attribute.
        refusing._refusal = new StartChannelException(421, "busy");
        try {
            _initiator.startChannel(ECHO);
            fail("refused start returned a channel");
        } catch (BEEPError e) {
            assertEquals(421, e.getCode());
            assertEquals("busy", e.getMessage());
            assertNull(e.getXMLLang());
        }

        // After the refusal is cleared, the same profile can still be started.
        refusing._refusal = null;
        assertEquals(ECHO, _initiator.startChannel(ECHO).getProfile());
    }

    @Test
    public void closeServerSocketStopsListening() throws Exception {
        open(new ProfileRegistry(), new ProfileRegistry());

        // Once the server socket is closed, a new initiate fails. A second close of the same port
        // fails because the creator no longer knows that port.
        TCPSessionCreator.closeServerSocket(_port);
        try {
            TCPSessionCreator.initiate(HOST, _port);
            fail("connected to a closed server socket");
        } catch (BEEPException e) {
        }
        try {
            TCPSessionCreator.closeServerSocket(_port);
            fail("closed an unknown port");
        } catch (BEEPException e) {
            assertEquals("no server socket for port " + _port, e.getMessage());
        }
    }

    @Test
    public void listenOnABusyPortKeepsTheOtherServerSockets() throws Exception {
        // Three free ports are found at once, and sorting picks the lowest as the one to keep
        // occupied.
        ServerSocket[] free = {new ServerSocket(0), new ServerSocket(0), new ServerSocket(0)};
        int[] ports = new int[3];
        for (int i = 0; i < 3; i++)
            ports[i] = free[i].getLocalPort();
        Arrays.sort(ports);
        // the lowest port stays busy; the two above it get server sockets of the creator
        ServerSocket busy = null;
        for (int i = 0; i < 3; i++) {
            if (free[i].getLocalPort() == ports[0])
                busy = free[i];
            else
                free[i].close();
        }
        // Listening on the two upper ports succeeds. The first session is then terminated, while
        // both server sockets stay open until they are closed below.
        open(ports[1], new ProfileRegistry(), new ProfileRegistry());
        TCPSession first = _initiator;
        open(ports[2], new ProfileRegistry(), new ProfileRegistry());
        first.terminate("test done");

        try {
            // Listening on the occupied port must fail. The two closeServerSocket calls that
            // follow would throw for an unknown port, so they confirm that both earlier server
            // sockets were kept.
            TCPSessionCreator.listen(HOST, ports[0], new ProfileRegistry());
            fail("listened on a busy port");
        } catch (BEEPException e) {
        } finally {
            // The occupying socket is released in finally, whether or not listen threw.
            busy.close();
        }
        TCPSessionCreator.closeServerSocket(ports[1]);
        TCPSessionCreator.closeServerSocket(ports[2]);
    }

    @Test
    public void versionNamesMakerProductAndLevel() {
        // The version string is the manufacturer and product name followed by a fixed level.
        assertEquals(Version.getManufacturer() + " " + Version.getProductName() + " 1.0.0543",
            Version.getVersion());
    }

    @Test
    public void closingNotifiesBothSidesAndKeepsTheSession() throws Exception {
        TestProfile echo = new TestProfile();
        open(ECHO, echo);
        Recorder listener = new Recorder();
        Recorder initiator = new Recorder();
        // The listener's Recorder hears about every channel, but the initiator's only about ECHO
        // channels. That is why only the listener's list contains the close of channel 0.
        _listener.addChannelListener(listener);
        _listener.addSessionListener(listener);
        _initiator.addChannelListener(initiator, ECHO);
        _initiator.addSessionListener(initiator);

        // The channel numbers asserted at the end are 1, 3 and 7; the refused start in between
        // records no event on either side.
        _initiator.startChannel(ECHO).close();
        listener.waitFor(2);
        assertEquals(1, echo._closed.size());

        // the listener closes a channel the initiator started
        _initiator.startChannel(ECHO);
        listener.waitFor(3);
        ((Channel)echo._started.get(1)).close();
        initiator.waitFor(4);

        // With _confirm false the listener rejects the server name, so the start fails with code
        // 553.
        listener._confirm = false;
        try {
            _initiator.startChannel(ECHO, false, null, "localhost", null, -1);
            fail("server name was not confirmed");
        } catch (BEEPError e) {
            assertEquals(553, e.getCode());
            assertEquals("server name rejected", e.getMessage());
        }
        listener._confirm = true;
        _initiator.startChannel(ECHO);
        initiator.waitFor(5);

        // Closing the session makes the initiator log sessionClosed, and the listener log channel
        // 0's close and then sessionClosed. The 300 ms pause lets any late event arrive before the
        // full lists are compared.
        _initiator.close();
        initiator.waitFor(6);
        listener.waitFor(7);
        Thread.sleep(300);
        assertEquals(Arrays.asList(new String[] {"started 1", "closed 1", "started 3", "closed 3",
            "started 7", "sessionClosed"}), initiator._events);
        assertEquals(Arrays.asList(new String[] {"started 1", "closed 1", "started 3", "closed 3",
            "started 7", "closed 0", "sessionClosed"}), listener._events);
    }

    @Test
    public void closeAfterARefusedCloseEndsEveryChannel() throws Exception {
        final Vector refusals = new Vector();
        // A single queued refusal means the initiator-side OTHER profile refuses the first close
        // with 550 and allows every later one.
        refusals.add(new CloseChannelException(550, "busy"));
        ProfileRegistry initiating = new ProfileRegistry();
        initiating.addStartChannelListener(OTHER, new TestProfile() {
            public void closeChannel(Channel channel) throws CloseChannelException {
                if (!refusals.isEmpty())
                    throw (CloseChannelException)refusals.remove(0);
            }
        }, null);
        ProfileRegistry listening = new ProfileRegistry();
        listening.addStartChannelListener(ECHO, new TestProfile(), null);
        open(listening, initiating);

        // channel 1 is the initiator's own and waits for a reply that never comes; channel 2,
        // started by the peer, refuses the first close
        Channel own = _initiator.startChannel(ECHO);
        _listener.startChannel(OTHER);
        Reply pending = new Reply();
        own.sendMSG(new StringOutputDataStream("unanswered"), pending);

        // The first session close may be rejected because of the refused channel close, so its
        // message is checked only if it throws. The second close is expected to succeed.
        try {
            _initiator.close();
        } catch (BEEPException e) {
            assertEquals("close session request rejected by peer; busy", e.getMessage());
        }
        _initiator.close();
        // Once the session has ended, the waiting Reply throws "channel closed" instead of
        // blocking forever.
        try {
            pending.getNextReply();
            fail("a reply came on an ended session");
        } catch (BEEPException e) {
            assertEquals("channel closed", e.getMessage());
        }
    }

    @Test
    public void terminateClosesEachSideOnce() throws Exception {
        open(new ProfileRegistry(), new ProfileRegistry());
        Recorder listener = new Recorder();
        Recorder initiator = new Recorder();
        _listener.addSessionListener(listener);
        _initiator.addSessionListener(initiator);

        // Terminating from one side gives exactly one sessionClosed on each side; the pause gives
        // a second notification time to appear.
        _initiator.terminate("test");
        listener.waitFor(1);
        Thread.sleep(300);
        assertEquals(Arrays.asList(new String[] {"sessionClosed"}), initiator._events);
        assertEquals(Arrays.asList(new String[] {"sessionClosed"}), listener._events);
    }

    static final String TUNE = "http://example.org/tune";

    /**
     * Tunes on the same socket: each side resets to a session with _tuning and _registry.
     */
    static class SameSocketTuning extends TuningProfile {

        Properties _tuning;
        ProfileRegistry _registry;

        SameSocketTuning(Properties tuning, ProfileRegistry registry) {
            _tuning = tuning;
            _registry = registry;
        }

        /**
         * On the listener side, a start for TUNE does three things. It answers with the profile on
         * the channel and resets its session over the same socket with the given tuning and
         * registry. It then throws TuningResetException carrying the new session.
         */
        public StartChannelListener init(String uri, Properties config) {
            return new TestProfile() {
                public void startChannel(Channel channel, boolean base64, String data) throws StartChannelException {
                    Session session = channel.getSession();
                    Session tuned;
                    try {
                        replyProfile(session, TUNE, false, null, channel);
                        tuned = reset(session, null, null, _tuning, _registry, ((TCPSession)session).getSocket());
                    } catch (BEEPException e) {
                        // Any failure while replying or resetting refuses the start with code 450.
                        throw new StartChannelException(450, e.getMessage());
                    }
                    throw new TuningResetException("tuned", tuned);
                }
            };
        }

        /**
         * On the initiator side, this starts a TUNE channel, then resets its own session on the
         * same socket to the tuned properties and registry, and returns the new session.
         */
        public TCPSession startTuning(Session session, String data) throws BEEPException, IOException {
            startChannel(session, TUNE, false, data, null, null, -1);
            return (TCPSession)reset(session, null, null, _tuning, _registry, ((TCPSession)session).getSocket());
        }
    }

    @Test
    public void tuningResetsBothSidesOnTheSameSocket() throws Exception {
        Properties tuning = new Properties();
        tuning.setProperty("privacy", "strong");
        ProfileRegistry tunedListening = new ProfileRegistry();
        // Both tuned registries require privacy set to strong, so ECHO and OTHER are offered only
        // on sessions with that tuning.
        tunedListening.addStartChannelListener(ECHO, new TestProfile(), tuning);
        ProfileRegistry tunedInitiating = new ProfileRegistry();
        tunedInitiating.addStartChannelListener(OTHER, new TestProfile(), tuning);

        // ECHO needs the tuning, so it is offered only after it
        ProfileRegistry listening = (ProfileRegistry)tunedListening.clone();
        // The untuned registry is a copy of the tuned one plus TUNE. Because clone makes a
        // separate copy, adding TUNE leaves tunedListening without it.
        listening.addStartChannelListener(TUNE, new SameSocketTuning(tuning, tunedListening).init(TUNE, null), null);
        open(listening, new ProfileRegistry());
        // Before tuning the initiator sees only TUNE, because ECHO requires a tuning the untuned
        // session lacks.
        assertEquals(Arrays.asList(new String[] {TUNE}), Arrays.asList(_initiator.getPeerSupportedProfiles()));
        Recorder events = new Recorder();
        _listener.addSessionListener(events);

        TCPSession session = new SameSocketTuning(tuning, tunedInitiating).startTuning(_initiator, null);
        // The listener's Recorder logs tuningReset once its side has reset.
        events.waitFor(1);

        assertEquals("tuningReset", events._events.get(0));
        // The new session uses the very tuning object passed in. Each side sees the other's tuned
        // registry: ECHO from the initiator's side, OTHER from the listener's.
        assertSame(tuning, session.getTuningProperties());
        assertEquals(Arrays.asList(new String[] {ECHO}), Arrays.asList(session.getPeerSupportedProfiles()));
        assertEquals(Arrays.asList(new String[] {OTHER}), Arrays.asList(events._tuned.getPeerSupportedProfiles()));
        assertEquals(ECHO, session.startChannel(ECHO).getProfile());
    }
}
