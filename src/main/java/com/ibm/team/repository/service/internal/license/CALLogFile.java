package com.ibm.team.repository.service.internal.license;

/**
 * The client access licence usage log.
 */
public class CALLogFile {

    private static final int HOUR = 3600;

    /**
     * @return whether the logging period, in seconds, divides an hour evenly
     */
    public static boolean isValidFrequency(int frequency) {
        return frequency > 0 && HOUR % frequency == 0;
    }
}
