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
final class ProgramRun
{
	final int exit;
	final String out;
	final String err;

	private ProgramRun(int exit, String out, String err)
	{
		this.exit = exit;
		this.out = out;
		this.err = err;
	}

	static ProgramRun of(String... probeArgs) throws IOException, InterruptedException
	{
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> command = new ArrayList<>(List.of(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Dquasalor.broadcast.address=" + System.getProperty("quasalor.broadcast.address", "127.0.0.1"),
				"-cp", "." + File.pathSeparator + classPath, ProgramProbe.class.getName()));
		command.addAll(List.of(probeArgs));
		File out = File.createTempFile("program", ".out");
		File err = File.createTempFile("program", ".err");
		try
		{
			Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
			if (!process.waitFor(120, TimeUnit.SECONDS))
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

	boolean has(String line)
	{
		return out.lines().anyMatch(line::equals);
	}

	@Override
	public String toString()
	{
		return "exit " + exit + "\n--- stdout\n" + out + "\n--- stderr (end)\n" + err;
	}
}
