package com.ibm.beeplite;

/**
 * This class represents a profile which is offered in a session
 * greeting, and which is identified (via the <tt>uri</tt> property) when
 * offers are made by starting channels.
 *
 * <p>Instances of this class are used to represent channel offers in session
 * greetings, and to initiate channels.
 *
 * @see StartChannelListener
 */
public class StartChannelProfile {

    /**
     * The uri and the start data go into a channel start request; the listener and the tuning are
     * only set through the package-private constructor or reset.
     */
    String _uri;
    String _data;
    boolean _base64;
	StartChannelListener _listener;
    Properties _tuning;

    /**
     * Create a <tt>Profile</tt> for starting a channel. The <tt>data</tt>
     * property of this profile will be sent unencoded, with its <tt>uri</tt>
     * property as specified by the argument.
     *
     * @param uri         profile URI
     */
    public StartChannelProfile(String uri) {
        _uri = uri;
        _data = null;
        _base64 = false;
    }

    /**
     * Create a <tt>Profile</tt> for starting a channel. The 
     * <tt>data</tt> property of this profile will be sent with a
	 * base64 encoding set as specified by the <tt>base64</tt>
	 * parameter, with its <tt>uri</tt> property and start data
     * as specified by the argument.
     *
     * @param uri         profile URI
	 * @param base64	  base64 encoding
	 * @param data		  start data
     */
    public StartChannelProfile(String uri, boolean base64, String data) {
        _uri = uri;
		_data = data;
        _base64 = base64;
    }

	/**
	 * Create a <tt>Profile</tt> for starting a channel, with its
	 * <tt>uri</tt> as specified by the argument.
	 *
	 * @param uri		 profile URI
	 * @param listener   profile listener 
	 * @param tuning	 advertised profile tunings
	 */
    StartChannelProfile(
        String uri,
        StartChannelListener listener,
        Properties tuning) {
        // This constructor leaves _data null and _base64 false.
        _uri = uri;
		_listener = listener;
        _tuning = tuning;
    }

    /**
     * Replaces only the listener and the tuning; the uri and the start data are kept.
     */
    void reset(StartChannelListener listener, Properties tuning) {
        _listener = listener;
        _tuning = tuning;
    }
}
