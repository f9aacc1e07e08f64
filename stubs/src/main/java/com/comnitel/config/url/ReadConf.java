/*
 * Stand-in for the platform's config reader (ReadConf in vlnt-util.jar), which lives in another
 * jar of the platform. "ReadConf SECTION NAME" prints the file SECTION/NAME.properties found under
 * the URL in the system property com.comnitel.config.root; a missing file is reported on standard
 * error with exit status 1.
 */
package com.comnitel.config.url;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ReadConf
{
    public static void main(String[] args)
    {
        if (args.length != 2)
        {
            System.err.println("USAGE: ReadConf section name");
            System.exit(1);
        }
        String root = System.getProperty("com.comnitel.config.root", "");
        try
        {
            URL url = new URL(new URL(root), args[0] + "/" + args[1] + ".properties");
            InputStream in = url.openStream();
            try
            {
                in.transferTo(System.out);
            }
            finally
            {
                in.close();
            }
            System.out.flush();
        }
        catch (IOException e)
        {
            System.err.println("Cannot read configuration " + args[0] + "/" + args[1] + ": " + e);
            System.exit(1);
        }
    }
}
