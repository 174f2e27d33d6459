/*
 * Runs a listener thread that greets each connecting client with a marker byte and a free port
 * number, then reads an optional reply. A reply of 3 carries a length-prefixed name that is logged
 * as a welcome, and an empty name is greeted as a spectator. create builds the server and starts
 * its thread, and stop clears a flag that the loop checks once per iteration. Short socket
 * timeouts keep the loop from blocking, so the flag is rechecked about every second or two.
 */
package core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * This class simply listens for connections on given port. Each client gets a
 * HELLO message with the port number that will be used for gameplay, then the
 * server expects a BYE reply carrying the client's name.
 */
public class KnockServer implements Runnable
{
  /**
   * Volatile so that the write in stop, made from another thread, is seen by the loop in run.
   */
  private volatile boolean running = true;
  private int port;
  private ServerSocket sock;

  private KnockServer(int port)
  {
    this.port = port;
  }

  private static void log(Object msg)
  {
	Logger logger = Logger.getLogger("Server");
    logger.log(Level.INFO, "Knock Server: {0}", msg.toString());
  }

  @Override
  public void run()
  {
    try
    {
      sock = new ServerSocket(port);
      // The one-second accept timeout throws SocketTimeoutException, which the outer catch
      // ignores, so the running flag is rechecked even when no client connects.
      sock.setSoTimeout(1000);
    }
    catch (IOException ex)
    {
      Logger.getLogger(KnockServer.class.getName()).log(Level.SEVERE, null, ex);
      return;
    }
    while (running)
    {
      log(" Waiting for client on port " + sock.getLocalPort());
      Socket s = null;
      try
      {
        s = sock.accept();
        // Reads from this client also time out after 1 s, so a silent client ends in the inner
        // "Client timeout." branch instead of blocking the loop.
        s.setSoTimeout(1000);
        log(" Client accepted.");
        DataOutputStream output = new DataOutputStream(s.getOutputStream());
        // Binding port 0 lets the OS pick a free ephemeral port; the socket is closed at once and
        // only its number is sent to the client.
        ServerSocket toUse = new ServerSocket(0);
        int portToUse = toUse.getLocalPort();
        toUse.close();
        assert (portToUse != -1);
        log(" Writing hello and suggesting port " + portToUse);
        // HELLO
        output.writeByte(42);
        output.writeInt(portToUse);
        output.flush();
        log(" Waiting for BYE");
        try
        {
          DataInputStream in = new DataInputStream(s.getInputStream());
          // Any reply byte other than 3 is ignored and the connection is closed without a
          // greeting.
          byte answer = in.readByte();
          // BYE, followed by the length of the client's name and its characters
          if (answer == 3)
          {
            // The name arrives as an int count followed by that many two-byte chars, so a count of
            // 3 reads six more bytes; a count of 0 means a spectator.
            int nStringLen = in.readInt();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < nStringLen; i++)
            {
              sb.append(in.readChar());
            }
            if (nStringLen !=0)
            {
            log(" Hello " + sb.toString() + ", welcome to the game! ");
            }
            else log(" Hello spectator, enjoy to the game! ");
          }
        }
        catch (SocketTimeoutException ex)
        {
          log("Client timeout.");
        }
        s.close();
      }
      catch (SocketTimeoutException ex)
      {
      }
      catch (IOException ex)
      {
        Logger.getLogger(KnockServer.class.getName()).log(Level.SEVERE, null, ex);
      }
      try
      {
        synchronized(this) 
        {
        // Pauses 500 ms between clients; wait needs this object's monitor, hence the synchronized
        // block.
        wait(500);
        }
      }
      catch (InterruptedException ex)
      {
        Logger.getLogger(KnockServer.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
    log("Exiting.");
  }

  /**
   * The constructor is private, so this is the only way to get an instance; the thread starts at
   * once and the returned handle is used for stop.
   */
  public static KnockServer create(int port)
  {
    KnockServer res = new KnockServer(port);
    log("Starting.");
    (new Thread(res)).start();
    return res;
  }

  public void stop()
  {
    running = false;
  }
}
