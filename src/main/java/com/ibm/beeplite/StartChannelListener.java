package com.ibm.beeplite;

/**
 * Listener for starting and closing channels that use a particular profile.
 */
public interface StartChannelListener {

    /**
     * Indicate support for a profile with a particular session.
     * 
     * @param	session	the session
     */
	public boolean advertiseProfile(Session session);

	/**
     * Called when a channel using this profile is started.
     *
     * @param channel	the channel to start
     * @param base64	base64 encoding
     * @param data		start data
     * @exception StartChannelException if problem with starting channel
     */
    void startChannel(Channel channel, boolean base64, String data)
        throws StartChannelException;

    /**
     * Called when a channel using this profile is closed.
     *
     * @param channel	the channel 
     * @exception CloseChannelException if problem with closing the channel
     */
    void closeChannel(Channel channel) throws CloseChannelException;

    /**
     * Get profile data.
     * 
     * @return String	profile data
     */ 
    public String getStartData();

	/**
     * Get profile encoding.  The returned boolean value indicates if
     * profile data are base64 encoded.
     * 
     * @return boolean		base64 encoded.
     */ 
	public boolean getStartEncoding();
}
