package com.valvalia.virtuo.admin.busyhour;

import com.valvalia.virtuo.admin.spi.Tool;

/**
 * Not implemented.
 */
public class BusyHourTool extends Tool
{
  /**
   * Creates a new busy-hour-admin tool.
   */
  public BusyHourTool()
  {
  }

  public static void main(String[] args)
  {
    BusyHourTool tool = new BusyHourTool();
    System.exit(tool.run(args));
  }

  /**
   * Print program usage.
   */
  protected void usage()
  {
    getLogger().error("Not implemented yet");
  }

  /**
   * Run the busy hour tool with the list of arguments
   * @param args    arguments for the tool
   * @return the return code
   */
  protected int run(String[] args)
  {
  	// Every call, whatever the arguments, logs the notice and returns -1.
  	usage();
  	return -1;
  }
}
