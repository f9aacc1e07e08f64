/*
 * Command-line entry point that takes arguments but does nothing with them: run only logs a
 * not-implemented message and returns -1 as the exit status.
 */
package com.valvalia.virtuo.admin.sa;

import com.valvalia.virtuo.admin.spi.Tool;

public class SoftAlarmTool extends Tool
{
    public static void main(String[] args)
    {
        SoftAlarmTool tool = new SoftAlarmTool();
        System.exit(tool.run(args));
    }

    protected void usage()
    {
        getLogger().error("Not implemented yet");
    }

    protected int run(String args[])
    {
        usage();
        return -1;
    }
}
