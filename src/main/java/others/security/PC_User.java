/*
 * Reports the host name, login name and processor architecture from environment variables, system
 * properties or, off Windows, the scutil command; getComputerNameAndUser joins the first two with
 * a backslash.
 */
package others.security;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class PC_User {
	
	private	static	String	pcUserPath;

	/**
	 * Built on the first call and cached in the static field, so later changes to the environment
	 * are not seen.
	 */
	public	static	String	getComputerNameAndUser()
	{
		if(pcUserPath == null)
		{
			pcUserPath = getComputerName()+"\\"+getUserName();
		}
		return pcUserPath;
	}

	public static	String	getComputerName()
	{
		if (System.getProperty("os.name").startsWith("Windows"))
		{
			return System.getenv("COMPUTERNAME");
		}
		else
		{
			try
			{
				// A nonzero exit status or any exception yields "Unknown"; otherwise the first
				// output line is the name.
				Process proc = Runtime.getRuntime().exec("scutil --get ComputerName");
				if (proc.waitFor() != 0)
				{
					return "Unknown";
				}
				try(InputStreamReader in = new InputStreamReader(proc.getInputStream()))
				{
					return new BufferedReader(in).readLine();
				}
			}
			catch (Exception e)
			{
				return "Unknown";
			}
		}
	}

	public	static	String	getUserName()
	{
		if(System.getProperty("os.name").startsWith("Windows"))
		{
			return System.getenv("USERNAME");
		}
		return System.getenv("USER");
	}

	public	static	String	getArchitecture()
	{
		if(System.getProperty("os.name").startsWith("Windows"))
		{
			String	ARCH = System.getenv("PROCESSOR_ARCHITEW6432");
			return (ARCH != null) ? ARCH : System.getenv("PROCESSOR_ARCHITECTURE");
		}
		return System.getProperty("os.arch");
	}
}
