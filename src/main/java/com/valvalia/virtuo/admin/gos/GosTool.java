/*
 * Command-line entry point that, whatever arguments it gets, logs that the function is unavailable
 * and exits with status -1.
 */
package com.valvalia.virtuo.admin.gos;

import com.valvalia.virtuo.admin.spi.Tool;

public class GosTool extends Tool
{
	protected void usage() {
		getLogger().error("Function not yet available");
	}

   public static void main(String[] args)
   {
   	GosTool tool = new GosTool();
   	System.exit(tool.run(args));
   }

	protected int run(String[] args)
	{
		usage();
		return -1;
	}
}
