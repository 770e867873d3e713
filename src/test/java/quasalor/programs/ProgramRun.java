package quasalor.programs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts a program's main through {@link ProgramProbe} in a JVM of its own (as its README command does),
 * in the tests' working directory, which is also on its class path (the form editors include
 * temp/DbForm.fxml from there), with the broadcast kept on this machine.
 */
public final class ProgramRun
{
	public final int exit;
	public final String out;
	public final String err;

	private ProgramRun(int exit, String out, String err)
	{
		this.exit = exit;
		this.out = out;
		this.err = err;
	}

	public static ProgramRun of(String... probeArgs) throws IOException, InterruptedException
	{
		return run(null, probeArgs);
	}

	/**
	 * The same, on a clock that libfaketime (Debian package faketime) sets and speeds up, e.g.
	 * "+0 x60" or "@2026-12-17 23:20:00 x60": an hour of the program's time passes in a minute.
	 */
	public static ProgramRun onClock(String fakeTime, String... probeArgs) throws IOException, InterruptedException
	{
		return run(fakeTime, probeArgs);
	}

	private static ProgramRun run(String fakeTime, String... probeArgs) throws IOException, InterruptedException
	{
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> command = new ArrayList<>(List.of(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Dquasalor.broadcast.address=" + System.getProperty("quasalor.broadcast.address", "127.0.0.1"),
				"-Dprobe.speed=" + (fakeTime == null ? "1" : fakeTime.replaceAll(".* x", "")),
				"-cp", "." + File.pathSeparator + classPath, ProgramProbe.class.getName()));
		command.addAll(List.of(probeArgs));
		ProcessBuilder builder = new ProcessBuilder(command);
		if (fakeTime != null)
		{
			builder.environment().put("FAKETIME", fakeTime);
			builder.environment().put("LD_PRELOAD", libFakeTime());
		}
		File out = File.createTempFile("program", ".out");
		File err = File.createTempFile("program", ".err");
		try
		{
			Process process = builder.redirectOutput(out).redirectError(err).start();
			if (!process.waitFor(240, TimeUnit.SECONDS))
			{
				process.destroyForcibly().waitFor();
			}
			String errText = Files.readString(err.toPath());
			return new ProgramRun(process.exitValue(), Files.readString(out.toPath()),
					errText.substring(Math.max(0, errText.length() - 4000)));
		}
		finally
		{
			out.delete();
			err.delete();
		}
	}

	private static String libFakeTime() throws IOException
	{
		try (var libs = Files.newDirectoryStream(java.nio.file.Paths.get("/usr/lib"), "*-linux-gnu"))
		{
			for (java.nio.file.Path lib : libs)
				if (Files.exists(lib.resolve("faketime/libfaketime.so.1")))
					return lib.resolve("faketime/libfaketime.so.1").toString();
		}
		throw new IOException("libfaketime is missing: apt-get install faketime");
	}

	public boolean has(String line)
	{
		return out.lines().anyMatch(line::equals);
	}

	@Override
	public String toString()
	{
		return "exit " + exit + "\n--- stdout\n" + out + "\n--- stderr (end)\n" + err;
	}
}
