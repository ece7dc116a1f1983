package net.galbenia.ensemble.catalog.internal;

/**
 * Settings of the widget catalog that the server knows at start.
 */
public class WidgetCatalogConfiguration {

	/**
	 * volatile, so a value set at start is seen by other threads without locking.
	 */
	private static volatile boolean isThisJazzTeamServer;

	private WidgetCatalogConfiguration() {
	}

	public static void setIsThisJazzTeamServer(boolean value) {
		isThisJazzTeamServer = value;
	}

	public static boolean isThisJazzTeamServer() {
		return isThisJazzTeamServer;
	}
}
