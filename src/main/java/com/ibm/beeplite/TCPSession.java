package com.ibm.beeplite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An instance of this class represents a BEEP session over a TCP socket.
 *
 * @see Session
 */
public final class TCPSession extends Session {

	private static final String MESSAGE_TYPE_SEQ_STRING = "SEQ";

	/**
	 * No frame may be greater than 1400 octets in size, excluding 
	 * the frame header and trailer; such frames may be split to form
	 * multiple frames.
	 */
	private static final int MAX_FRAME_SIZE= 1514 - 40 - 74;

	/**
	 * Contains buffer for data to be output
	 */
	private byte[] _outputBuffer= new byte[MIN_OUTPUT_BUFFER_SIZE];
	/**
	 * The minimum data size for the output buffer.
	 */
	private static final int MIN_OUTPUT_BUFFER_SIZE= 512;

	/**
	 * The maximum data size for the receive buffer.
	 */
	private static final int MAX_RECEIVE_BUFFER_SIZE= 64 * 1024;

	/**
	 * Absolute minimum size for a sequence frame header. Doesn't specify nth, ackno
	 * and window but there has to be whitespace for those.
	 */
	private static final int MIN_SEQ_HEADER_SIZE=
		(9 + Constants.CRLF.length);
	/**
	 * The socket used to communicate.
	 */
	Socket _socket;

	/**
	 * Reader thread will handle this session.
	 */
	private Thread _reader;
	/**
	 * Indicates is IO is running
	 */
	boolean _running;

	/**
	 * The identifying number for the next created session reader (purpose
	 * is to differentiate the names of the reader threads in debugging
	 * output).
	 */
	private static int _readerID= 0;

	/**
	 * Logger for this class.
	 */
	static final Log log= LogFactory.getLog(TCPSession.class);
	 
	/**
	 * Initiator session creator method.
	 */
	public static TCPSession createInitiator(Socket socket,
	ProfileRegistry profiles)
	throws BEEPException {
		// Initiators get 1 as firstChannel and listeners get 2; reset keeps the same value for the
		// role. The registry is cloned so later changes to the caller's copy do not affect this
		// session.
		return
			new TCPSession(
				socket,
				(ProfileRegistry) profiles.clone(),
				1,
				null,
				null,
				null);
	}
	
	/**
	 * Listener session creator method.
	 */
	public static TCPSession createListener(Socket socket, ProfileRegistry profiles)
	throws BEEPException {
		return
			new TCPSession(
				socket,
				(ProfileRegistry) profiles.clone(),
				2,
				null,
				null,
				null);
	}

	/**
	 * Returns the socket that this TCP BEEP session is utilizing.
	 */
	public Socket getSocket() {
		return _socket;
	}

	/**
	 * Close this BEEP session. Also closes socket.
	 */
	public void close() 
	throws BEEPException, IOException {

		if (log.isTraceEnabled()) {
			log.trace("Closing TCPSession");
		}

		// The socket is closed before super.close so that the reader thread's blocking read fails
		// and its loop ends.
		closeSocket();
		super.close();
	}

	/**
	 * Terminate the session in the event of an error. Also closes socket.
	 */
	public void terminate(String reason) {
		if (log.isTraceEnabled()) {
			log.trace("Closing TCPSesstion socket, reason: " + reason);
		}
		// The session is aborted before the socket closes, so the reader's failed read finds it
		// finished and does not close it again.
		super.terminate(reason);
		closeSocket();
	}

	void enableIO() {
		// At most one reader runs at a time; disableIO clears _reader so a later call can start a
		// new one.
		if (_reader == null) {
			_reader=
				new Thread("TCPSession-" + ++_readerID) {
				
					private byte[] _headerBuffer= new byte[Message.MAX_HEADER_SIZE];
					private int _bytesRead;
					private InputStream _istream;
					{ setDaemon(true); }

					/**
					 * Runs this TCPSession, processing frames from the
					 * remote peer until the session is terminated or 
					 * closed.
					 */
					public void run() {
						_running= true;
						try {
							_istream= _socket.getInputStream();
							while (_running) {
								// The buffer is refilled with spaces so that bytes left over from
								// the previous frame are not taken as tokens.
								for (int i= 0; i < _headerBuffer.length; i++) {
									_headerBuffer[i]= 0x20;
								}
								// Eleven bytes are read first. An 'S' (0x53) at position 0 marks a
								// SEQ frame; any other byte is treated as a core frame.
								_bytesRead=
									iReadBufferFromSocket(
										_istream,
										_headerBuffer,
										0,
										MIN_SEQ_HEADER_SIZE);
	
								if (log.isTraceEnabled()) {
									log.trace("Processing next frame");
								}
	
								if (_headerBuffer[0] == 0x53)
									readSEQFrame();
								else
									readCoreFrame();
							}
						} catch (Throwable e) {
							// close can itself fail on a broken session, so terminate is used as
							// the fallback.
							try {
								if (log.isDebugEnabled()) {
									log.debug("TCPSession reader failed, attempting to close session; msg: " + e.getMessage(), e);
								}
								close();
							} catch (Throwable t) {
								terminate("TCPSession reader failed, terminating after close");
							}
						}
						
						if (log.isTraceEnabled()) {
							log.trace("Session reader exiting (" + _state + ").");
						}
					}
	
					private int iReadBufferFromSocket(
						InputStream istream,
						byte[] buffer,
						int offset,
						int count)
					throws IOException, BEEPException {
	
						int bytesRead= 0;
						int readRemaining= count;
						int writer= offset;
						int shortRead;
						do {
							// read may return fewer bytes than asked for, so the loop continues
							// until count bytes have arrived; -1 becomes a BEEPException.
							shortRead= istream.read(buffer, writer, readRemaining); // blocking IO
							if (shortRead == -1)
								throw new BEEPException("Socket broken, read() == -1");
							bytesRead += shortRead;
							writer += shortRead;
							readRemaining -= shortRead;
						} while (readRemaining > 0);
						return bytesRead;
					}
	
					private void readCoreFrame()
					throws BEEPException, SocketException, IOException {
	
						// Space-separated tokens are counted before the header line ends: 7 for
						// ANS, which carries an extra ansno, and 6 for the other types.
						int hlen= readHeader(
						(_headerBuffer[0] == 'A') ? 7 : 6,
						Message.MIN_HEADER_SIZE);
						
						Frame frm=
							Frame.createFrame(
								TCPSession.this,
								_headerBuffer,
								hlen - Constants.CRLF.length);
						
						byte[] payload= new byte[frm._size];
						_bytesRead= iReadBufferFromSocket(_istream, payload, 0, payload.length);
						int n;
						for (int i= 0; i < Constants.TRAILER.length; i++) {
							// Zero bytes between the payload and the trailer are skipped.
							for (
								n= _istream.read(); // blocking IO
								n == 0;
								n= _istream.read())
								;
							if (n == -1) {
								throw new BEEPException(
									"Socket Broken reading trailer, read() == -1");
							}
							if ((byte) n != Constants.TRAILER[i]) {
								throw new BEEPException(
									"Malformed BEEP frame, invalid trailer");
							}
						}
	
						if (log.isTraceEnabled()) {
							log.trace(
								"Read Core frame: "
									+ new String(_headerBuffer, 0, hlen));
						}
						frm.addPayload(new BufferSegment(payload));
						postFrame(frm);
					}
	
					private void readSEQFrame()
					throws BEEPException, SocketException, IOException {
	
						int hlen=
							readHeader(
								MESSAGE_TYPE_SEQ_STRING.length() + 1,
								MIN_SEQ_HEADER_SIZE);
	
						HeaderParser header=
							new HeaderParser(_headerBuffer, hlen);
						if (!header.readType().equals(MESSAGE_TYPE_SEQ_STRING))
							throw new BEEPException("Malformed BEEP header");
	
						if (log.isTraceEnabled()) {
							log.trace(
								"Read SEQ frame: "
									+ new String(_headerBuffer, 0, hlen));
						}
						updateRemoteReceiveBufferSize(
							header.readInt(),
							header.readLong(),
							header.readInt());
					}
	
					private int readHeader(int tokenCount, int bytesToRead)
					throws BEEPException, SocketException, IOException {
	
						int n= 0;
						int hlen= 0;
	
						// _bytesRead already holds the bytes read during the frame-type check, so
						// only the remainder is read.
						bytesToRead -= _bytesRead;
	
						loop:
							while (true) {
								if (bytesToRead > 0) {
									_bytesRead +=
										iReadBufferFromSocket(
											_istream,
											_headerBuffer,
											_bytesRead,
											bytesToRead);
								}
	
								while (hlen < _bytesRead) {
									if (_headerBuffer[hlen] == '\n') {
										// A header line must end in CRLF; a bare LF is rejected as
										// malformed.
										if (hlen != 0 && _headerBuffer[hlen - 1] == '\r') {
											hlen++; // + length of final line terminator.
											break loop;
										}
										throw new BEEPException("Malformed BEEP header");
									} else if (_headerBuffer[hlen] == 0x20 && tokenCount > 1)
										tokenCount--;
									hlen++;
								}
	
								if (hlen > Message.MAX_HEADER_SIZE || tokenCount < 0)
									throw new BEEPException("Malformed BEEP header");
	
								// While tokens remain, about two bytes per remaining space are
								// read next, so the read never runs past the CRLF into the
								// payload.
								bytesToRead = (tokenCount > 1) ? tokenCount * 2 : tokenCount;
							}
	
						return hlen;
					}
				}; // thread body

				_reader.start();
		}
	}

	void disableIO() {
		_running= false;
		_reader= null;
	}
	
	int getMaxFrameSize() {
		return MAX_FRAME_SIZE;
	}

	/**
	 * Writes the supplied frame to the socket.
	 */
	void sendFrame(Frame frm) throws BEEPException {
		if (_socket == null)
			throw new BEEPException(
				"Sending frame failed because the socket is null");
		try {
			// A lock on the socket makes frame writes and SEQ writes from different threads go out
			// one whole message at a time.
			synchronized (_socket) {

				// Create temporary storage

				BufferSegment[] bs= frm.getBytes();
				int n;
				// The output buffer only grows, to the size of the largest frame sent so far.
				if ((n= frm._size) > _outputBuffer.length) {
					_outputBuffer= new byte[n];
				}
				int ofs= 0;
				for (int i= 0; i < bs.length; i++) {
					System.arraycopy(
						bs[i]._data,
						bs[i]._offset,
						_outputBuffer,
						ofs,
						bs[i]._length);
					ofs += bs[i]._length;
				}

				OutputStream os= _socket.getOutputStream();

				if (log.isTraceEnabled()) {
					log.trace("os == null = " + (os == null));
				}
				os.write(_outputBuffer, 0, n);
				os.flush();
			}

			if (log.isTraceEnabled()) {
				StringBuffer buf= new StringBuffer("Sent Frame: msgno = ");
				buf.append(frm._msgno);
				buf.append(", seqno = ");
				buf.append(frm._seqno);
				buf.append(", type = ");
				buf.append(frm._type);
				buf.append(", nextSeg = ");
				buf.append(frm._nextSegment);
				buf.append(", size = ");
				buf.append(frm._size);
				buf.append(", ansno = ");
				buf.append(frm._ansno);
				log.trace(buf.toString());
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Sending failed because socket is closed.", e);
			}
			throw new BEEPException(e.getMessage());
		}
	}

	boolean updateLocalReceiveBufferSize(Channel channel, long seqno, int used, int size)
	throws BEEPException {
		if (log.isTraceEnabled()) {
			StringBuffer buf= new StringBuffer("Updated SEQ: channel = ");
			buf.append(channel.getProfile());
			buf.append(", seqno = ");
			buf.append(seqno);
			buf.append(", used = ");
			buf.append(used);
			buf.append(", size = ");
			buf.append(size);
			log.trace(buf.toString());
		}

		boolean result= true;

		// Once IO is stopped, no SEQ is sent and false is returned.
		if (!_running) 
			result= false;
		else {
			try {
				synchronized (_socket) {
					String seqmsg=
						new StringBuffer()
							.append("SEQ ")
							.append(Integer.toString(channel._channelno))
							.append(' ')
							.append(Long.toString(seqno))
							.append(' ')
							.append(Integer.toString(size - used))
							.append("\r\n")
							.toString();

					OutputStream os= _socket.getOutputStream();
					os.write(seqmsg.getBytes());
					os.flush();
					if (log.isTraceEnabled()) {
						log.trace("Sent SEQ: " + seqmsg);
					}
				}
			} catch (IOException ioe) {
				throw new BEEPException(
					"Unable to send SEQ (" + ioe.getMessage() + ")");
			}
		}
		return result;
	}

	Session reset(
		SessionCertificate local,
		SessionCertificate peer,
		Properties tuning,
		ProfileRegistry profiles,
		Object context) throws BEEPException {
			
		if (log.isTraceEnabled()) {
			log.trace(
				"Reset as " + ((isInitiator()) ? "initiator." : "listener."));
		}
		return
			new TCPSession(
				(context instanceof Socket) ? (Socket) context : _socket,
				profiles == null ? getProfileRegistry() : profiles,
				(isInitiator()) ? 1 : 2,
				local,
				peer,
				tuning);
	}

	/**
	 * Internal constructor. Does the work of <tt>createInitiator</tt>,
	 * <tt>createListener</tt> and <tt>reset</tt> methods.
	 */
	private TCPSession(
		Socket socket,
		ProfileRegistry profiles,
		int firstChannel,
		SessionCertificate local,
		SessionCertificate peer,
		Properties tuning)
	throws BEEPException {

		super(profiles, firstChannel, local, peer, tuning);

		// Socket options that cannot be set are only logged; the session is still created.
		try {
			_socket= socket;
			socket.setTcpNoDelay(true);
			_socket.setReceiveBufferSize(MAX_RECEIVE_BUFFER_SIZE);
		} catch (Exception e) {
			if (log.isTraceEnabled()) {
				log.trace(
					"Socket doesn't support TCP_NO_DELAY or setting its receive buffer size",
					e);
			}
		}
		setup();
	}

	/**
	 * Called during close.
	 */
	private void closeSocket() {

		if (log.isTraceEnabled()) {
			log.trace("Closing TCPSession socket");
		}

		if (_socket != null) {
			try {
				_socket.close();
			} catch (IOException ioe) {
			}
			// Clearing _socket makes later sendFrame calls fail fast and keeps repeated closes
			// harmless.
			_socket= null;
		}
	}
}
