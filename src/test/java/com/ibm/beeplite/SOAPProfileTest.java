/*
 * Tests the SOAP profile's boot handshake. The context listener records each resource and features
 * string it is asked to confirm and returns "ok", which appears in the bootrpy. A bootmsg can ride
 * in the start request, with the bootrpy coming back as the channel's start data, or go as the
 * first MSG, with the bootrpy coming back in an RPY. In both cases a boot element that is not a
 * bootmsg is refused with code 550.
 */
package com.ibm.beeplite;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * SOAP channels opened by a bootmsg, piggybacked on the start or sent as the first MSG.
 */
public class SOAPProfileTest extends TwoPeers {

    static final String RESOURCE = "http://localhost/svc";

    @Test
    public void bootmsgIsConfirmedByBootrpy() throws Exception {
        final Vector seen = new Vector();
        Properties props = new Properties();
        props.setProperty(SOAPProfile.PROPERTY_SOAP_CONTEXT_LISTENER, new SOAPContextListener() {
            public String confirmConnection(Channel channel, String resource, String features) {
                seen.add(resource + " " + features);
                return "ok";
            }
        });
        open(SOAPProfile.URI, new SOAPProfile().init(SOAPProfile.URI, props));
        Session session = _initiator;

        // The bootmsg is piggybacked as start data, so the confirmation is read from getStartData
        // and no MSG is exchanged.
        Channel piggybacked = session.startChannel(SOAPProfile.URI, false,
            SOAPProfile.createBootMSG(RESOURCE, "featA;featB"), "localhost", null, -1);
        assertEquals("<bootrpy features='ok' />", piggybacked.getStartData());
        assertEquals(RESOURCE + " featA;featB", seen.get(0));

        Channel wrong = session.startChannel(SOAPProfile.URI, false, "<boot resource='r' />", "localhost", null, -1);
        assertEquals("<error code='550'>not a bootmsg</error>", wrong.getStartData());

        // Starting with no data leaves the boot to the first MSG. After a refused boot, a proper
        // bootmsg on the same channel is still confirmed.
        Channel first = session.startChannel(SOAPProfile.URI, false, null, "localhost", null, -1);
        Reply refused = new Reply();
        first.sendMSG(new StringOutputDataStream("<boot resource='r' />"), refused);
        Message err = refused.getNextReply();
        assertEquals(Message.MESSAGE_TYPE_ERR, err.getMessageType());
        assertEquals("<error code='550'>not a bootmsg</error>", read(err.getInputStream()));

        Reply confirmed = new Reply();
        first.sendMSG(new StringOutputDataStream(SOAPProfile.createBootMSG(RESOURCE, null)), confirmed);
        Message rpy = confirmed.getNextReply();
        assertEquals(Message.MESSAGE_TYPE_RPY, rpy.getMessageType());
        assertEquals("<bootrpy features='ok' />", read(rpy.getInputStream()));
        // A null features argument reaches the context listener as null.
        assertEquals(RESOURCE + " null", seen.get(1));
    }
}
