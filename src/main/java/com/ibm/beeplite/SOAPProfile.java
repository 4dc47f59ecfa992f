package com.ibm.beeplite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the SOAP/BEEP profile.
 */
public final class SOAPProfile extends Profile {

    /**
     * The URI of this profile.
     */
    public static final String URI = "http://iana.org/beep/soap";

    /**
     * This property's value should be an instance of SOAPContextListener.  This 
     * listener is invoked whenever a channel using the SOAP profile is 
     * initialised.
     */
    public static final String PROPERTY_SOAP_CONTEXT_LISTENER = "soap.context.listener";
    
    private SOAPContextListener _listener;
    private String _uri;
    private String _data;
    private boolean _base64;
    private boolean _state;
    
    private static final byte[] BOOTMSG = {'b', 'o', 'o', 't', 'm', 's', 'g'};
    private static final Log log = LogFactory.getLog(SOAPProfile.class);
    public StartChannelListener init(String uri, Properties props)
        throws BEEPException
    {
        return init(uri, false, null, props);
    }

    public StartChannelListener init(
        String uri,
        boolean base64,
        String data,
        Properties props)
        throws BEEPException
    {
        _uri = uri;
        _data = data;
        _base64 = base64;

        try {
            // The listener must be set in props; a missing value and a value of the wrong type
            // both become a BEEPException, so init never returns with _listener null.
            if ((_listener =
                (SOAPContextListener) props.getProperty(PROPERTY_SOAP_CONTEXT_LISTENER))
                == null) {
                throw new BEEPException("PROPERTY_SOAP_CONTEXT_LISTENER not set");
            }
        }
        catch (ClassCastException cce) {
            throw new BEEPException(
                "illegal PROPERTY_SOAP_CONTEXT_LISTENER; " + cce.getMessage());
        }

        return new SOAPStartChannelListener();
    }
    
    /**
     * Create a SOAP/BEEP bootmsg that contains the specified resource and
     * features.  A typical bootmsg contains a uri which is an URL that specifies
     * the SOAP service resource and optional service features, separated by semi-
     * colons.  The URL should not contain any control characters.
     * Example: http://localhost/myservlet/myservice;serviceTypeFoo.
     *
     * @param resource		service resource.
     * @param features		service features.
     */
    public static String createBootMSG(String resource, String features) {
        // The resource and features are inserted without escaping, so a quote in either ends the
        // attribute early. Example: ("r", null) gives "<bootmsg resource='r' />".
        return "<bootmsg resource='"
            + resource
            + ((features != null) ? ("' features='" + features + "' />") : "' />");
    }
    
    private String readBootMSG(Channel channel, byte[] data) throws BEEPError {
        // A session without a server name is refused with code 550 before the payload is parsed.
        if (channel.getSession().getServerName() == null) {
            throw new BEEPError(550, "missing server name");
        }
        
        ZeroScanner scanner = new ZeroScanner(data);
        
        // Only the first BOOTMSG.length bytes of the top element are compared, so any element name
        // starting with "bootmsg" is accepted; a shorter name is not.
        byte[] top = scanner.readTopElement().getBytes();
        if (top.length >= BOOTMSG.length && Util.arrayCompare(BOOTMSG, 0, top, 0, BOOTMSG.length)) {
            String[] attrs = scanner.readResourceFeatures();
            
            // Whatever confirmConnection returns becomes the features of the reply; null gives a
            // bare "<bootrpy />".
            String features = 
                (_listener != null) 
                    ? _listener.confirmConnection(channel, attrs[0], attrs[1])
                    : null;
                    
            if (log.isTraceEnabled()) {
                log.trace("bootmsg: " + attrs[0] + "; " + attrs[1]);
                log.trace("bootrpy: " + features);
            }

            // _state is set only after a bootmsg has been accepted.
            _state = true;
            return new StringBuffer()
				.append("<bootrpy ")
				.append((features != null) ? ("features='" + features + "' />") : "/>")
				.toString();
        } else {
            throw new BEEPError(550, "not a bootmsg");
        }
    }

    private class SOAPStartChannelListener implements StartChannelListener {

        public boolean advertiseProfile(Session session) {
            return true;
        }

        public void startChannel(
            Channel channel,
            boolean base64,
            String data)
            throws StartChannelException
        {
            // Start data from an earlier channel is cleared so getStartData never returns a stale
            // reply.
            _data = null;
            
            if (data != null) {
                try {
                    _data = readBootMSG(channel, data.getBytes());
                }
                catch (BEEPError be) {
                    // A rejected bootmsg is not thrown; its error message is returned as the start
                    // data instead.
                    _data = be.createErrorMessage();
                }
            } else {
                // Without piggybacked data the bootmsg is expected as the first MSG on the
                // channel.
                channel.setMessageListener(new SOAPMessageListener(channel), 8);
            }
        }

        public void closeChannel(Channel channel) throws CloseChannelException {
           if (log.isTraceEnabled()) {
                log.trace("Close channel");
            }
            channel.setMessageListener(null);
        }

        public String getStartData() {
            return _data;
        }

        public boolean getStartEncoding() {
            return _base64;
        }

        private class SOAPMessageListener implements MessageListener {
            
            private Channel _channel;
            
            public void receiveMSG(Message msg) throws BEEPError, AbortChannelException {
                try {
                    InputDataStream istream = msg.getInputStream();
                    // The bootmsg is read to its end, which may come in later frames.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    for (int b; (b = istream.read()) != -1; ) {
                        bytes.write(b);
                    }
                    byte[] data = bytes.toByteArray();
                    _channel._data = new String(data);
                    msg.sendRPY(new StringOutputDataStream(_data = readBootMSG(_channel, data)));
                }
                catch (IOException ioe) {
                    if (log.isErrorEnabled()) {
                        log.error("SOAP profile initialisation failed", ioe);
                    }
                    // An I/O failure while reading the bootmsg ends the whole session, not just
                    // the channel.
                    msg.getChannel().getSession().terminate(ioe.getMessage());
                }
                catch (BEEPException be) {
                    // Every BEEPException is rethrown as a BEEPError, with code 550 for those that
                    // are not already errors.
                    if (be instanceof BEEPError) {
                        throw (BEEPError) be;
                    } else {
                        throw new BEEPError(550, be.getMessage());
                    }
                }
            }

            SOAPMessageListener(Channel channel) {
                _channel = channel;
            }
        }
    }
}
