package com.ibm.beeplite;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains factory methods for creating <code>TCPSession</code>
 * objects on either the initiator end-point or the listener end-point.  The
 * only state is a list of <code>ServerSocket</code>s, sorted by local port,
 * that implements <code>listen()</code> semantics: one server socket per
 * port is shared by all calls to <code>listen()</code> on that port.
 * 
 * @see com.ibm.beeplite.TCPSession
 **/
public final class TCPSessionCreator
{
  /**
   * Number of sockets at start-up and growth step of the socket array.
   **/
  private static final int DEFAULT_MAX_SOCKETS = 16;
  
  /**
   * Maximum backlog.
   **/
  private static final int DEFAULT_MAX_BACKLOG = 100;
  
  
  /**
   * Array of <code>ServerSocket</code>s maintained for tracking ports of
   * incoming connections.
   **/
  private static ServerSocket[] _sockets = new ServerSocket[DEFAULT_MAX_SOCKETS];
  
  /**
   * Index to next available spot in <code>_sockets</code>.
   **/
  private static int _nextSocket = 0;
  
  
  private static final Log log = LogFactory.getLog(TCPSessionCreator.class);

  
  /**
   * Attempts to bring up a <code>TCPSession</code> to the specified BEEP
   * listener at <code>host</code>:<code>port</code>.
   * 
   * <p>This method maintains no state.</p>
   * 
   * @param host the InetAddress of a <code>ServerSocket</code>
   * @param port the port of a <code>ServerSocket</code> on
   *  <code>host</code>  
   * @param registry the <code>ProfileRegistry</code> for the
   *  <code>TCPSession</code>
   **/
  public static TCPSession initiate(InetAddress host, int port,
    ProfileRegistry registry) throws BEEPException
  {
    // The Socket constructor connects right away and throws IOException if the connection is
    // refused or unreachable.
    try
    {
      if (log.isTraceEnabled())
      {
        log.trace("Attempting to make socket connection to address: " +
          host.getHostAddress());
      }
      
      Socket s = new Socket(host, port);
      return TCPSession.createInitiator(s, registry);
    }
    catch(IOException ioe)
    {
      if (log.isDebugEnabled())
      {
        log.debug("Error creating socket for TCPSession to address: " +
          host.getHostAddress(), ioe);
      }
      
      // Only the message text is kept in the BEEPException; the IOException is logged at debug
      // level.
      throw new BEEPException(ioe.getMessage());
    }
  }
  
  public static TCPSession initiate(String host, int port,
    ProfileRegistry registry) throws BEEPException
  {
    try
    {
      if (log.isTraceEnabled())
      {
        log.trace("Attempting to make socket connection to host: " + host);
      }
      // A host name that cannot be resolved is reported as BEEPException rather than
      // UnknownHostException.
      return initiate(InetAddress.getByName(host), port, registry);
    }
    catch(UnknownHostException uhe)
    {
      throw new BEEPException("Unable to connect, unknown host: " + host);
    }
  }
  
  public static TCPSession initiate(InetAddress host, int port)
    throws BEEPException
  {
    // Each call creates a new, empty ProfileRegistry.
    return initiate(host, port, new ProfileRegistry());
  }
  
  public static TCPSession initiate(String host, int port)
    throws BEEPException
  {
    try
    {
      return initiate(
        InetAddress.getByName(host),
        port,
        new ProfileRegistry());
    }
    catch(UnknownHostException uhe)
    {
      throw new BEEPException("Unable to connect, unknown host: " + host);
    }
  }
  
  /**
   * Listens on <code>port</code> to handle incoming connections.  If a
   * <code>ServerSocket</code> already exists on <code>port</code>, then this
   * method simply blocks again by calling the accept() method on the existing
   * <code>ServerSocket</code>.  Otherwise, before blocking, this method
   * creates a new <code>ServerSocket</code> accepting connections on
   * <code>port</code>.
   * 
   * @param local the local address to bind to, or <code>null</code> for any
   * @param port the incoming port
   * @param registry the <code>ProfileRegistry</code> to use for the
   *  <code>TCPSession</code>
   **/
  public static TCPSession listen(InetAddress local, int port,
    ProfileRegistry registry) throws BEEPException
  {
    // The binary search below relies on _sockets[0.._nextSocket) being sorted by ascending local
    // port with no duplicates; insertion and removal both keep that order.
    int low = 0, high, position;
    int localPort; ServerSocket socket = null;
    try
    {
      // The lock is the class, not the array, which is replaced when it grows.
      synchronized (TCPSessionCreator.class)
      {
        high = _nextSocket;
        while (low != high)
        {
          // The midpoint is computed as low + (high - low) / 2 rather than (low + high) / 2 so the
          // sum cannot overflow.
          if ((localPort = _sockets[position = (low + (high - low) / 2)]
            .getLocalPort()) == port)
          {
            socket = _sockets[position];
            break;
          }
          else if (localPort < port)
            low = position + 1;
          else
            high = position;
        }
        // An exact match was not found.  Make socket but do not accept
        // connection yet.
        if (socket == null)
        {
          // Walks back from the last entry to find the last socket whose port is not above port;
          // position ends at -1 when every existing port is larger, so the new socket goes at
          // index 0.
          for (position = _nextSocket - 1;
            (position >= 0 && port < _sockets[position].getLocalPort());
            position--) {}
          // The socket is made before the table is touched, so a port that cannot be bound leaves
          // the table as it was.
          socket = (local == null ?
            new ServerSocket(port, DEFAULT_MAX_BACKLOG) :
            new ServerSocket(port, DEFAULT_MAX_BACKLOG, local));
          ServerSocket[] stmp;
          // When the array is full it grows by DEFAULT_MAX_SOCKETS, for example from 16 to 32
          // slots; only the entries before the insertion point are copied here, and the tail is
          // copied after it.
          if (_nextSocket == _sockets.length)
          {
            stmp = new ServerSocket[_sockets.length + DEFAULT_MAX_SOCKETS];
            System.arraycopy(_sockets, 0, stmp, 0, position + 1);
          }
          else
            stmp = _sockets;
          // After the increment, position is the insertion index; the tail is shifted right by one
          // unless the new socket is appended after the last entry.
          if (position++ != _nextSocket - 1)
          {
            System.arraycopy(_sockets, position, stmp, position + 1,
              _nextSocket - position);
          }
          stmp[position] = socket;
          _nextSocket++;
          _sockets = stmp;
        }
      }
      // Establish TCPSession with accept(), which may block for a period of
      // time.
      return TCPSession.createListener(socket.accept(), registry);
    }
    catch(Exception e)
    {
      // Every failure, including bind errors and runtime exceptions, is rethrown as a
      // BEEPException that carries only the message text.
      throw new BEEPException(e.getMessage());
    }
  }
  
  public static TCPSession listen(String local, int port,
    ProfileRegistry registry) throws BEEPException
  {
    try
    {
      return TCPSessionCreator.listen(
        (local != null ? InetAddress.getByName(local) : null), // local
        port, // port
        registry); // profile registry
    }
    catch(UnknownHostException uhe)
    {
      throw new BEEPException(uhe.getMessage());
    }
  }
  
  public static TCPSession listen(int port, ProfileRegistry registry)
    throws BEEPException
  {
    return TCPSessionCreator.listen((InetAddress)null, port, registry);
  }
  
  /**
   * Closes the server socket listening on port <code>port</code>.
   * 
   * @throws com.ibm.beeplite.BEEPException if no server socket is associated
   *  with <code>port</code>
   **/
  public static void closeServerSocket(int port) throws BEEPException
  {
    // The port table is read inside the synchronized block, under the same lock as listen.
    int low = 0, high, position, localPort;
    try
    {
      synchronized (TCPSessionCreator.class)
      {
        high = _nextSocket;
        while (low != high)
        {
          if ((localPort = _sockets[position = (low + (high - low) / 2)]
            .getLocalPort()) == port)
          {
            _sockets[position].close();
              
            // Shifts the tail left by one to close the gap; when the last entry is removed, its
            // slot is set to null instead.
            if (position == --_nextSocket)
              _sockets[position] = null;
            else
            {
              System.arraycopy(_sockets, position + 1, _sockets, position,
                _nextSocket - position);
            }
            
            return;
          }
          else if (localPort < port)
            low = position + 1;
          else
            high = position;
        }
      }
    }
    catch(IOException ioe)
    {
      throw new BEEPException(ioe.getMessage());
    }
    
    // This is reached only when no registered socket uses this port.
    throw new BEEPException("no server socket for port " + port);
  }
  
  /**
   * Not instantiable.
   **/
  private TCPSessionCreator() {}
}
