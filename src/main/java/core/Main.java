package core;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Main
{

  private static Options options = null;

  private static void log(Object msg)
  {
	Logger logger = Logger.getLogger("Main");
    logger.log(Level.INFO, "Main: {0}", msg.toString());
  }

  private static void initializeOptions()
  {
    options = new Options();
    options.addOption(new Option("p", "knockPort", true, "Port for KnockServer to listen on"));
  }

  public static void main(String[] args) throws IOException, InterruptedException
  {
    initializeOptions();
    CommandLineParser clp = new GnuParser();
    try
    {
      CommandLine line = clp.parse(options, args);
      log("Starting in knock server.");
      int knockPort = parseIntOption(false, "knockPort", line, -1);
      KnockServer.create(knockPort);
    }
    catch (ParseException exp)
    {
      log("Parsing arguments failed: " + exp.getMessage());
      printHelpAndQuit();
    } catch (NumberFormatException ex)
    {
      log("Parsing arguments failed (not a number): " + ex.getMessage());
      printHelpAndQuit();
    }
  }

  private static int parseIntOption(boolean isOptional, String name, CommandLine line, int defaultValue)
  {
    int result = defaultValue;
    if (line.hasOption(name))
    {
      try
      {
        result = Integer.parseInt(line.getOptionValue(name));
      }
      catch (NumberFormatException exp)
      {
        log("Parameter " + name + " was not a number!");
        printHelpAndQuit();
      }
    }
    else
    {
      if (!isOptional)
      {
        log("Required parameter " + name + " was missing.");
        printHelpAndQuit();
      }
    }
    return result;
  }

  private static String parseStringOption(boolean isOptional, String name, CommandLine line, String defaultValue)
  {
    String result = defaultValue;
    if (line.hasOption(name))
    {
        result = line.getOptionValue(name);
    }
    else
    {
      if (!isOptional)
      {
        log("Required parameter " + name + " was missing.");
        printHelpAndQuit();
      }
    }
    return result;
  }
  

  private static void printHelpAndQuit()
  {
    System.out.println("Knock server v.1.0 pre_alpha hardbleed patched. Usage: ");
    HelpFormatter helpFormatter = new HelpFormatter();
    helpFormatter.printHelp("java -jar knockserver.jar", options);
    System.out.println("Terminating. Goodbye...");
    System.exit(-1);
  }
}
