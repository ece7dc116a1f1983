package com.ibm.team.repository.service.internal.license;

/**
 * Contributes licence keys to the licence state: keys installed with the server, or stored in the
 * repository.
 */
public interface ILicenseKeyContributor {

    /**
     * The bytes of one contributed key jar, where they came from, and the key's id.
     */
    public static class ContributedKey {
        /**
         * For installed keys this is the URL of the jar. It is what names the key in warnings.
         */
        private final String location;
        /**
         * Kept as given: neither the constructor nor getBytes copies it, so no holder may change
         * the array.
         */
        private final byte[] bytes;
        private final String id;

        public ContributedKey(String location, byte[] bytes, String id) {
            this.location = location;
            this.bytes = bytes;
            this.id = id;
        }

        public String getLocation() {
            return location;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Compare getState with the last state recorded to know when the keys must be read again.
     */
    ContributedKey[] getContributedKeys();

    /** @return a text that changes whenever the contributed keys change */
    String getState();

    /** @param fast whether a cheaper, possibly older, state will do */
    String getState(boolean fast);

    /** @return whether the trial of a contributed key may be used */
    boolean isValidTrialKey(AbstractTrialLicense license, TrialLicenseManager manager);
}
