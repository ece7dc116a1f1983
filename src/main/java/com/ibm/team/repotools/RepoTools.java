package com.ibm.team.repotools;

import com.ibm.team.repository.client.internal.TeamPlatformActivator;
import com.ibm.team.repository.service.ServiceRegistry;
import com.ibm.team.repotools.commands.AbstractCommand;
import com.ibm.team.server.embedded.Launcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * The admin command line: <code>RepoTools -&lt;command&gt; name=value …</code> runs the command
 * that plugin.xml declares under {@value #EXTENSION_POINT} (<code>&lt;command name="…"
 * class="an AbstractCommand"/&gt;</code>) with the parameters, and exits with its return code.
 */
public class RepoTools {

	public static final String EXTENSION_POINT = "com.ibm.team.repotools.command"; //$NON-NLS-1$

	public static void main(String[] args) throws Exception {
		// Exits the process with the command's return code, even while other non-daemon threads
		// run.
		System.exit(run(args));
	}

	/**
	 * Runs the command, on the extension registry of a server running in this process, else on
	 * one filled from plugin.xml here, which is stopped after it, with the services the command
	 * started.
	 * 
	 * @return the command's return code; 1 for an unknown command
	 */
	public static int run(String[] args) throws Exception {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		// Null means no server runs in this process, so a registry is built here and stopped in
		// the outer finally.
		boolean own = registry == null;
		if (own) {
			registry = Launcher.startRegistry();
		}
		try {
			// The first argument without its dash names the command. Without a leading dash the
			// name is null, nothing matches, and 1 is returned.
			String name = args.length > 0 && args[0].startsWith("-") ? args[0].substring(1) : null; //$NON-NLS-1$
			List<String> known = new ArrayList<String>();
			IConfigurationElement declaration = null;
			for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT)) {
				// Every declared name is collected for the error message; if a name is declared
				// twice, the last declaration wins.
				known.add(element.getAttribute("name")); //$NON-NLS-1$
				if (element.getAttribute("name").equals(name)) { //$NON-NLS-1$
					declaration = element;
				}
			}
			if (declaration == null) {
				System.err.println("Unknown command " + (args.length > 0 ? args[0] : "") + "; the commands are: -" + String.join(", -", known)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				return 1;
			}
			Map<String, String> parameters = new LinkedHashMap<String, String>();
			for (int i = 1; i < args.length; i++) {
				// Only the first = splits, so a=b=c gives a -> "b=c". An argument with no name
				// before = is dropped, and a repeated name keeps its last value.
				int eq = args[i].indexOf('=');
				if (eq > 0) {
					parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
				}
			}
			AbstractCommand command = (AbstractCommand) declaration.createExecutableExtension("class"); //$NON-NLS-1$
			// the client platform, whose repositories the command logs in to, runs around it
			TeamPlatformActivator platform = new TeamPlatformActivator();
			platform.start(null);
			try {
				// An exception from the command becomes return code 1; the client platform is
				// stopped either way.
				return command.run(parameters);
			} catch (Exception e) {
				System.err.println(e.getMessage());
				e.printStackTrace();
				return 1;
			} finally {
				platform.stop(null);
			}
		} finally {
			if (own) {
				// The services the command started are stopped before the registry they came from.
				ServiceRegistry.getInstance().stop();
				Launcher.stopRegistry(registry);
			}
		}
	}
}
