package com.ibm.team.repotools.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A command of the admin command line (com.ibm.team.repotools.RepoTools), declared under the
 * extension point com.ibm.team.repotools.command: it gets the name=value parameters of the
 * command line and answers a return code.
 */
public abstract class AbstractCommand {

	/**
	 * Accumulates across run calls: a second run keeps the first run's parameters unless it gives
	 * them again.
	 */
	protected final Map<String, String> parameters = new HashMap<String, String>();

	/**
	 * Takes the parameters and, when every required one is given, runs the command.
	 * 
	 * @return the command's return code; 1 (with their names logged) when required parameters
	 *         are missing
	 */
	public int run(Map<String, String> commandParameters) throws Exception {
		parameters.putAll(commandParameters);
		List<String> required = new ArrayList<String>();
		collectRequiredParameterNames(required);
		// What remains are the required names not given; for example, required [a, b] with only a
		// given leaves [b]. An empty value counts as given.
		required.removeAll(parameters.keySet());
		if (!required.isEmpty()) {
			logError("Missing required parameters: " + String.join(", ", required)); //$NON-NLS-1$ //$NON-NLS-2$
			return 1;
		}
		return execute();
	}

	protected abstract int execute() throws Exception;

	/**
	 * Adds the names of the parameters the command cannot run without.
	 */
	protected void collectRequiredParameterNames(List<String> names) {
	}

	/**
	 * @return the parameter's value, or null when not given
	 */
	protected String getParameter(String name) {
		return parameters.get(name);
	}

	/**
	 * @return whether the parameter is given as true
	 */
	protected boolean getBooleanParameter(String name) {
		// Only "true", in any case, gives true; a missing parameter gives false.
		return Boolean.parseBoolean(getParameter(name));
	}

	protected void logInfo(String message) {
		System.out.println(message);
	}

	protected void logNewLine() {
		System.out.println();
	}

	protected void logEmptyInfoLine() {
		System.out.println();
	}

	protected void logError(Object message) {
		System.err.println(message);
	}

	protected void logError(String message, Throwable t) {
		System.err.println(message);
		t.printStackTrace();
	}

	protected void logError(Throwable t) {
		logError(t.getMessage(), t);
	}
}
