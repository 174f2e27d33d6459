/*
 * Starts core.Main in a separate JVM with this test's classpath and stderr merged into stdout. It
 * then checks that the server sends the hello and that bad arguments print usage.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MainTest
{
  private static Process main(String... args) throws IOException
  {
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "core.Main"));
    command.addAll(List.of(args));
    return new ProcessBuilder(command).redirectErrorStream(true).start();
  }

  @Test
  public void startsFromCommandLineAndSendsHello() throws Exception
  {
    int port = KnockServerTest.freePort();
    Process process = main("-p", String.valueOf(port));
    try
    {
      // Retries the connection while the child JVM starts, up to 101 attempts 100 ms apart, then
      // rethrows the last failure.
      for (int i = 0; ; i++)
      {
        try (Socket s = new Socket("localhost", port))
        {
          KnockServerTest.readHello(s);
          return;
        }
        catch (IOException ex)
        {
          if (i == 100)
          {
            throw ex;
          }
          Thread.sleep(100);
        }
      }
    }
    finally
    {
      // Destroying the process in finally stops the server even when the test fails.
      process.destroy();
    }
  }

  @Test
  public void commandLineMistakesPrintUsageAndExit() throws Exception
  {
    // The first entry of each case is the expected message and the rest are the arguments, so the
    // first case passes none.
    String[][] cases = { { "Required parameter knockPort was missing." },
        { "Parameter knockPort was not a number!", "--knockPort", "abc" } };
    for (String[] c : cases)
    {
      Process process = main(Arrays.copyOfRange(c, 1, c.length));
      // Reading all output before waitFor keeps the child from blocking on a full pipe.
      String out = new String(process.getInputStream().readAllBytes());
      assertEquals(255, process.waitFor());
      assertTrue(out, out.contains(c[0]) && out.contains("usage: java -jar knockserver.jar"));
    }
  }
}
