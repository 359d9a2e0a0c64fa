package com.torranex.bluetoothfixrepair;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class ShellCommand {
	final SH su = new SH("su");

	/**
	 * @return true if a root shell can be had: a command run through su reports uid 0
	 */
	public boolean canSU() {
		CommandResult r = su.runWaitFor("id -u");
		return r.success() && r.stdout.trim().equals("0");
	}

	public class SH {
		private final String shell;

		SH(String shell) {
			this.shell = shell;
		}

		/**
		 * Starts the shell, gives it the command on its standard input and waits for it to end.
		 * @return the exit code and the output; -1 if the shell could not be run
		 */
		public CommandResult runWaitFor(String command) {
			StringBuilder out = new StringBuilder();
			try {
				Process p = Runtime.getRuntime().exec(shell);
				OutputStream in = p.getOutputStream();
				in.write((command + "\n").getBytes());
				in.close();
				BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
				for (String line; (line = reader.readLine()) != null; )
					out.append(line).append('\n');
				return new CommandResult(p.waitFor(), out.toString());
			}
			catch (Exception e) {
				return new CommandResult(-1, out.toString());
			}
		}
	}

	public class CommandResult {
		final int exitValue;
		final String stdout;

		CommandResult(int exitValue, String stdout) {
			this.exitValue = exitValue;
			this.stdout = stdout;
		}

		public boolean success() {
			return exitValue == 0;
		}
	}
}
