/*
 * Runs a KnockServer on a free port for each test and checks it through the wire protocol and the
 * Server logger's messages. A log filter copies each record into a shared list that await polls,
 * so server threads and the test thread meet only there.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class KnockServerTest
{
  private static final Logger SERVER_LOG = Logger.getLogger("Server");
  // Each line is "[thread id] message", so a server's lines can be told from another's.
  private final List<String> logged = new CopyOnWriteArrayList<>();
  private int port;
  private KnockServer server;

  /**
   * Port 0 lets the OS pick an unused port, and the socket is closed so the server can bind that
   * number.
   */
  static int freePort() throws IOException
  {
    try (ServerSocket s = new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }

  static void readHello(Socket s) throws IOException
  {
    // The read timeout makes a missing hello fail the test instead of hanging it.
    s.setSoTimeout(5000);
    DataInputStream in = new DataInputStream(s.getInputStream());
    assertEquals(42, in.readByte());
    assertTrue(in.readInt() > 0);
  }

  private void knock(String name) throws IOException
  {
    try (Socket s = new Socket("localhost", port))
    {
      readHello(s);
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      out.writeByte(3);
      out.writeInt(name.length());
      // writeChars sends two bytes per char, so the length is a char count; an empty name sends 0
      // and no chars.
      out.writeChars(name);
      out.flush();
    }
  }

  private String await(String text) throws InterruptedException
  {
    // 100 polls, 100 ms apart, give a line about ten seconds to appear.
    for (int i = 0; i < 100; i++)
    {
      Optional<String> line = logged.stream().filter(l -> l.contains(text)).findFirst();
      if (line.isPresent())
      {
        return line.get();
      }
      Thread.sleep(100);
    }
    throw new AssertionError("Not logged: " + text + " in " + logged);
  }

  @Before
  public void start() throws Exception
  {
    // CopyOnWriteArrayList.add always returns true, so records still reach the logger's handlers
    // after being copied.
    SERVER_LOG.setFilter(record ->
      logged.add("[" + record.getLongThreadID() + "] " + record.getParameters()[0]));
    port = freePort();
    server = KnockServer.create(port);
    await("Waiting for client on port " + port);
  }

  @After
  public void stop()
  {
    server.stop();
    SERVER_LOG.setFilter(null);
  }

  @Test
  public void knockGreetsByNameOrAsSpectator() throws Exception
  {
    knock("Ann");
    await("Hello Ann, welcome to the game!");
    knock("");
    await("Hello spectator, enjoy to the game!");
  }

  @Test
  public void silentOrLostClientIsDroppedAndServerGoesOn() throws Exception
  {
    // A client silent after the hello must time out, and one that closes at once must not stop the
    // server greeting the next.
    try (Socket silent = new Socket("localhost", port))
    {
      readHello(silent);
      await("Client timeout.");
    }
    try (Socket lost = new Socket("localhost", port))
    {
      readHello(lost);
    }
    knock("Bob");
    await("Hello Bob, welcome to the game!");
  }

  @Test
  public void stopEndsTheServerThread() throws Exception
  {
    String waiting = await("Waiting for client on port " + port);
    server.stop();
    // Keeps the id prefix of the waiting line, such as "[17]", so only that server thread's exit
    // matches.
    await(waiting.substring(0, waiting.indexOf(']') + 1) + " Exiting.");
  }
}
