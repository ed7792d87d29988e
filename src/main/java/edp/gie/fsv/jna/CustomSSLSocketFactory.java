/*
 * Wraps an SSLSocketFactory so that a single SSL socket is created, stored and handed back on
 * later calls. initStatic copies cipher suite names from JSON into a static array shared by all
 * instances. The layered createSocket enables those suites, applies the optional SSLParameters,
 * sets TCP options, connects when needed and adds a listener that prints handshake details. The
 * other overloads only delegate and add the listener, and the cipher suite queries go straight to
 * the wrapped factory.
 */
package edp.gie.fsv.jna;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Fabrique de sockets SSL qui reutilise une seule socket et applique
 * les suites cryptographiques configurees.
 *
 */

public class CustomSSLSocketFactory extends SSLSocketFactory
{

  /**
   * Wrapped factory that builds every socket; this class only configures and caches what it
   * returns.
   */
  private SSLSocketFactory delegate = null;

  /**
   * May be null, in which case setParameters leaves the socket's defaults untouched.
   */
  private final SSLParameters sslParameters;

  /**
   * Stored by the layered overload and the two host/port overloads. The overloads that take a
   * local address return their socket without storing it.
   */
  Socket socket = null;

  /**
   * Each factory keeps its own address; the cipher suites are static, so all factory instances share
   * them.
   */
  InetSocketAddress inetAddr = null;

  /**
   * Stays null until initStatic finds a "cipherSuites" key; each such call replaces the whole
   * array.
   */
  static String[] cipherSuites;

  CustomSSLSocketFactory(final SSLSocketFactory factory, final SSLParameters sslParameters)
  {
    this.delegate = factory;
    this.sslParameters = sslParameters;
  }

  public Socket getSocket()
  {
    return this.socket;
  }

  /**
   * When the key is absent the previous array, possibly null, is kept. Each JSON element is turned
   * into a suite name with toString.
   */
  public static void initStatic(final JSONObject jSonConfiguration)
  {

    if (jSonConfiguration.containsKey("cipherSuites"))
    {
      final JSONArray jArray = (JSONArray) jSonConfiguration.get("cipherSuites");
      CustomSSLSocketFactory.cipherSuites = new String[jArray.size()];
      for (int index = 0; index < jArray.size(); index++)
      {
        CustomSSLSocketFactory.cipherSuites[index] = jArray.get(index).toString();
      }
    }
  }

  /**
   * Called after the suites are enabled, so a non-null suite list inside the parameters replaces
   * the configured suites.
   */
  private void setParameters(final SSLSocket socket)
  {

    if (this.sslParameters != null)
    {
      socket.setSSLParameters(this.sslParameters);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.Socket,
   * java.lang.String, int, boolean)
   */
  @Override
  public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException
  {
    // While the stored socket is open, it is returned: the socket passed in is closed, and the host,
    // the port and autoClose are ignored; a closed one (a redirect followed by HttpsURLConnection)
    // is replaced.
    if (this.socket != null && !this.socket.isClosed())
    {
      // The socket passed in is closed because the stored one is used instead.
      if (s != null)
      {
        s.close();
      }
      return this.socket;
    }
    else
    {
      // TLS is layered on the connected socket passed in (direct or through a proxy); without one, a
      // fresh unconnected socket is created and connected here. The field keeps it once connected.
      final Socket skt = (s != null && s.isConnected()) ? this.delegate.createSocket(s, host, port, autoClose)
          : this.delegate.createSocket();


      // The address is rebuilt only when the host or port differs, e.g. two calls for the same
      // host on 443 reuse the first InetSocketAddress.
      if (inetAddr == null || !inetAddr.getHostName().equals(host) || inetAddr.getPort() != port)
      {
        inetAddr = new InetSocketAddress(host, port);
      }


      // Applied to the plain socket reference before the cast, since the option is set the same
      // way either way.
      skt.setReuseAddress(true);

      final SSLSocket sslSocket = (SSLSocket) skt;

      // instanceof also rejects null, so neither a missing nor an empty array overrides the
      // default suites.
      if (CustomSSLSocketFactory.cipherSuites instanceof String[] && CustomSSLSocketFactory.cipherSuites.length != 0)
      {
        sslSocket.setEnabledCipherSuites(CustomSSLSocketFactory.cipherSuites);
      }

      setParameters(sslSocket);
      sslSocket.setTcpNoDelay(true);
      sslSocket.setKeepAlive(true);

      // A layered socket is already connected; only the fresh one from createSocket() is connected
      // here, with a 60000 ms timeout.
      if (!sslSocket.isConnected())
      {
        sslSocket.connect(inetAddr, 60000); // 60 secondes
      }

      // Connecting does not start the TLS handshake, so the listener added here still sees the
      // first one.
      this.socket = customizeSSLSocket(skt);

      // Et la ligne de trace !!! debug rapide
      System.out.println("Demande de connexion vers hosts :" + host + "\t" + sslSocket.getClass().getName());
    }
    return this.socket;
  }

  @Override
  public String[] getDefaultCipherSuites()
  {
    return this.delegate.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites()
  {
    return this.delegate.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException
  {
    // Any stored socket is returned, even a closed one, and host and port are then ignored; unlike
    // the layered overload, this one never replaces it.
    if (this.socket == null)
    {
      final Socket skt = this.delegate.createSocket(host, port);
      this.socket = customizeSSLSocket(skt);
    }
    return this.socket;
  }

  @Override
  public Socket createSocket(final InetAddress host, final int port) throws IOException
  {
    if (this.socket == null)
    {
      final Socket skt = this.delegate.createSocket(host, port);
      this.socket = customizeSSLSocket(skt);
    }
    return this.socket;
  }

  @Override
  public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort)
      throws IOException, UnknownHostException
  {
    // The new socket is not stored, so every call made while the field is null creates another
    // one.
    if (this.socket == null)
    {
      final Socket skt = this.delegate.createSocket(host, port, localHost, localPort);
      return customizeSSLSocket(skt);
    }
    return this.socket;
  }

  @Override
  public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort)
      throws IOException
  {
    if (this.socket == null)
    {
      final Socket skt = this.delegate.createSocket(address, port, localAddress, localPort);
      return customizeSSLSocket(skt);
    }
    return this.socket;
  }

  /**
   * Only adds the logging listener and returns the same socket.
   */
  private Socket customizeSSLSocket(final Socket skt) throws SocketException
  {
    ((SSLSocket) skt).addHandshakeCompletedListener(new HandshakeCompletedListener()
    {
      @Override
      public void handshakeCompleted(final HandshakeCompletedEvent event)
      {
        System.out.println("Handshake finished!");
        final SSLSession session = event.getSession();
        System.out.println("\t CipherSuite utilisé:" + event.getCipherSuite());
        System.out.println("\t Host     :" + session.getPeerHost());
        System.out.println("\t Protocol :" + session.getProtocol());

        final SSLSocket s = event.getSocket();
        // These are the suites enabled on the socket, not the one negotiated, which is printed
        // above; instanceof skips a null array.
        final String[] listeSuite = s.getEnabledCipherSuites();

        if (listeSuite instanceof String[])
        {
          for (int icpt = 0; icpt < listeSuite.length; icpt++)
          {
            System.out.println("\t\t Suites cryptographiques autorisées " + listeSuite[icpt]);
          }
        }
      }
    });
    return skt;
  }
}
