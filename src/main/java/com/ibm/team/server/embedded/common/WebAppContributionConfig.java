package com.ibm.team.server.embedded.common;

/**
 * Something contributed to a web app: a folder of web resources or a jar for its class path.
 */
public class WebAppContributionConfig {

    /** A folder whose files are served by the web app where the web app's own folder lacks them. */
    public static final int TYPE_WEBAPP_CONTRIBUTOR = 1;

    /** A jar added to the class path of the web app. */
    public static final int TYPE_JAR = 2;

    private final int type;
    private final String contributionPath;

    /**
     * The type should be one of the TYPE_ constants. It is not checked, so any other int is kept
     * as given.
     */
    public WebAppContributionConfig(int type, String contributionPath) {
        this.type = type;
        this.contributionPath = contributionPath;
    }

    /**
     * @return {@link #TYPE_WEBAPP_CONTRIBUTOR} or {@link #TYPE_JAR}
     */
    public int getType() {
        return type;
    }

    /**
     * @return the file system path of the folder or jar
     */
    public String getContributionPath() {
        return contributionPath;
    }
}
