package com.brirevex;

import com.rj.common.daemon.StreamCollector;
import com.rj.common.io.FileUtil;

public class CommandRunner {
	/**
	 * Waits for the command, collects stdout and stderr, and writes each one only when its file
	 * name is non-null. Returns the exit code. Any failure is rethrown unchecked.
	 */
	public static Integer runCommand(String a_command, String a_stdOutFileName, String a_stdErrFileName) {
		Integer result = null;
		String stdOutScriptOutput = "";
		String stdErrScriptOutput = "";

		Process proc = null;

		try {
			// exec(String) splits the command on whitespace and runs it without a shell, so
			// quotes, pipes and redirections are not interpreted.
			proc = Runtime.getRuntime().exec(a_command);
			// Both streams are read while the command runs, so it never blocks on a full pipe.
			StreamCollector stdInput = new StreamCollector(proc.getInputStream(), true);
			StreamCollector stdError = new StreamCollector(proc.getErrorStream(), true);
			stdInput.start();
			stdError.start();
		
			result = proc.waitFor();

			for (String s : stdInput.getLines()) {
				stdOutScriptOutput += (s + "\n");
			}

			for (String s : stdError.getLines()) {
				stdErrScriptOutput += (s + "\n");
			}

			// Dump the stdout and stderror outputs to the given files.
			if (a_stdOutFileName != null)
				FileUtil.writeFile(a_stdOutFileName, stdOutScriptOutput);
			if (a_stdErrFileName != null)
				FileUtil.writeFile(a_stdErrFileName, stdErrScriptOutput);

		} catch (Throwable e) {
			throw rethrow(e);
		}

		return result;
	}

	// Rethrows any throwable unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased, so checked exceptions pass through undeclared. The return type only
		// lets callers write "throw rethrow(e)".
		throw (T) thrown;
	}
}
