/*
 * Validates the license service's configuration properties and returns a map from each property
 * key to the status found for it. The validation method taking a services map runs the checks in a
 * fixed order: denial timeout, then logging directory and period, then the floating license server
 * URI. The checks share one status map, so a later check can see earlier entries and can replace
 * them. In fast mode the server is never contacted, and the two-argument overload always throws.
 */
package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.ILicenseChecker;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.AbstractRepositoryConfigurationPropertyValidator;
import com.ibm.team.repository.service.internal.license.nls.Messages;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

public class LicenseServiceConfigurationValidator extends AbstractRepositoryConfigurationPropertyValidator {

    public LicenseServiceConfigurationValidator() {}
    
    @Override
    public Map<String, IStatus> validateProperties(Map<String, Object> configProperties, boolean fast, Map<String, Object> configServices) {

        Map<String, IStatus> statuses = new HashMap<String, IStatus>();
        // When shouldValidate says no, the caller gets an empty map and no property is checked.
        if (!shouldValidate(configProperties, fast, configServices)) {
            return statuses;
        }
        String uri = (String) configProperties.get("licenseService.floatingLicenseServerURI"); //$NON-NLS-1$
        
        // validate the denial timeout.
        validateDenialTimeout(configProperties, statuses);
        
        // validate the logging settings.
        validateLogFileLocationAndFrequency(configProperties, statuses);
        // validate the entered uri
        if (uri != null) {
            // After trimming, a URI made only of whitespace counts as unset and skips every URI
            // check.
            uri = uri.trim();
            if (uri.length() > 0) {
                // Breaking out of this labeled block skips the remaining URI checks but still
                // reaches the final return with the statuses gathered so far.
                proveFloatingSupported: {
                    ILicenseChecker licenses = (ILicenseChecker) configServices.get(ILicenseChecker.class.getName());
                    boolean supported = true;
                    // With no license checker among the services, floating licenses are assumed to
                    // be supported.
                    if (licenses != null) {
                        supported = licenses.isOperationAllowed("com.ibm.team.repository.support.floatingLicenses"); //$NON-NLS-1$
                    }
                    if (!supported) {
                        IStatus warning = createWarning(Messages.getClientString("LicenseServiceConfigurationValidator.FloatingLicensesNotSupportedByServer")); //$NON-NLS-1$
                        statuses.put("licenseService.floatingLicenseServerURI", warning); //$NON-NLS-1$
                        break proveFloatingSupported;
                    }
                    
                    if (uri.indexOf(":/", 8) != -1) { //$NON-NLS-1$
                        IStatus warning = createWarning(NLS.bind(Messages.getClientString("FloatingLicenseClient.InvalidURL"), uri)); //$NON-NLS-1$
                        statuses.put("licenseService.floatingLicenseServerURI", warning); //$NON-NLS-1$
                    }
                    // try to contact the server
                    if (fast) {
                        return statuses;
                    }
                    // A malformed-URI warning already stored means the server is not contacted.
                    if (statuses.get("licenseService.floatingLicenseServerURI") != null) { //$NON-NLS-1$
                        return statuses;
                    }
                    FloatingLicenseClient lFLClient = null;
                    try {
                        IAuthenticatingClientService factory = (IAuthenticatingClientService) configServices.get(IAuthenticatingClientService.class.getName());
                        IServerDescriptionService svc = (IServerDescriptionService) configServices.get(IServerDescriptionService.class.getName());
                        lFLClient = new FloatingLicenseClient(uri, factory, svc);
                        // Building the client does not prove the server is reachable. This call
                        // makes it talk to the server, and any Throwable is handled below.
                        lFLClient.getFloatingPolicies(); // trigger the real action of the client
                    } catch (Throwable t) {
                        // need to check if we can find a friend entry
                        try {
                            // A warning is given if the client was never built, the target is
                            // local, or a friend entry exists. Otherwise the failure is reported
                            // as an error, using the client's message about a missing friend
                            // entry.
                            if (lFLClient == null || lFLClient.isLocalTarget(uri) || lFLClient.isFriendRegistered(uri)) {
                                IStatus warning = createWarning(NLS.bind(Messages.getClientString("LicenseServiceConfigurationValidator.CouldNotContactLicenseServer"), uri)); //$NON-NLS-1$
                                statuses.put("licenseService.floatingLicenseServerURI", warning); //$NON-NLS-1$
                            } else {
                                IStatus error = createError(lFLClient.getErrorMessageForServerWithNoFriendEntry(uri));
                                statuses.put("licenseService.floatingLicenseServerURI", error); //$NON-NLS-1$
                            }
                        } catch (Exception ex) { // catch everything here then
                            // If the friend or locality checks themselves fail, the result falls
                            // back to the plain could-not-contact warning.
                            IStatus warning = createWarning(NLS.bind(Messages.getClientString("LicenseServiceConfigurationValidator.CouldNotContactLicenseServer"), uri)); //$NON-NLS-1$
                            statuses.put("licenseService.floatingLicenseServerURI", warning); //$NON-NLS-1$
                        }
                    }
                }
            }
        }
        return statuses;
    }

    private void validateLogFileLocationAndFrequency(Map<String, Object> configProperties, Map<String, IStatus> statuses) {
        IStatus status = null;
        Boolean bEnable = (Boolean) configProperties.get("licenseService.calEnableLogging"); //$NON-NLS-1$

        // When logging is disabled, neither the directory nor the log period is checked.
        if (!bEnable) {
            return;
        }
        // "logs" is resolved against the process's current working directory.
        File dir = new File("logs"); //$NON-NLS-1$
        try {
            // If canonicalisation fails, the absolute path is used, so dir is never left relative.
            dir = dir.getCanonicalFile(); //strip off ".."s, if exist
        }
        catch (IOException ioe) {
            dir = dir.getAbsoluteFile();
        }
        
        // When neither isTomcatFilesDetected nor isWASFilesDetected reports true, the parent
        // directory is used and a warning is stored. The write check that follows then applies to
        // that parent.
        if (!isTomcatFilesDetected() && !isWASFilesDetected()) {
            dir = dir.getParentFile();
            String msg = NLS.bind(Messages.getClientString("FloatingLicenseServiceConfigurationValidator.DirectoryDoesNotExist"), dir.getPath());   //$NON-NLS-1$
            status = createWarning(msg);
            statuses.put("licenseService.calEnableLogging", status); //$NON-NLS-1$
        }

        // A write failure stores its error under the same key, replacing the warning above.
        status = checkCanWrite(dir);
        if (status != null) {
            statuses.put("licenseService.calEnableLogging", status); //$NON-NLS-1$
        }

        // The map also holds any denial-timeout error, so the directory info message is only added
        // when no property has a status at all.
        if (statuses.isEmpty()) {
            status = createInfo(NLS.bind(Messages.getClientString("FloatingLicenseServiceConfigurationValidator.LoggingDirectoryIs"), dir.getPath())); //$NON-NLS-1$
            statuses.put("licenseService.calEnableLogging", status); //$NON-NLS-1$
        }

        Integer frequency = (Integer) configProperties.get("licenseService.calLogPeriod"); //$NON-NLS-1$
        // A missing log period leaves the period unchecked.
        if (frequency == null) {
            return;
        }
        if (!CALLogFile.isValidFrequency(frequency)) {
            status = createError(NLS.bind(
                    Messages.getClientString("LicenseServiceConfigurationValidator.invalidCALLoggingFrequency"), Integer.valueOf(3600))); //$NON-NLS-1$
            statuses.put("licenseService.calLogPeriod", status); //$NON-NLS-1$
        }
    }

    /**
     * Returns null when the directory is writable, otherwise an error naming its path.
     */
    private IStatus checkCanWrite(File dir) {
        IStatus status = null;
        if (!dir.canWrite()) {
            status = createError(NLS.bind(Messages.getClientString("LicenseServiceConfigurationValidator.DirectoryIsReadOnly"), dir.getPath())); //$NON-NLS-1$
        }
        return status;
    }
    
    private void validateDenialTimeout(Map<String, Object> configProperties, Map<String, IStatus> statuses) {
        Long denialTimeout = (Long) configProperties.get("licenseService.floatingLicenseDenialTimeout"); //$NON-NLS-1$
        // A null value means the timeout is not set. Any value below 30000 is an error, so 29999
        // fails and 30000 passes.
        if ((null != denialTimeout) && (denialTimeout < 30000L)) {
            IStatus status = createError(NLS.bind(Messages.getClientString("LicenseService.DenialTimeoutTooLow"), Long.toString(30000L))); //$NON-NLS-1$
            statuses.put("licenseService.floatingLicenseDenialTimeout", status); //$NON-NLS-1$
        }
    }

    @Override
    public Map<String, IStatus> validateProperties(Map<String, Object> configProperties,
                                                   boolean finalValidation) {
        // This overload has no services map to draw on, so it always throws instead of validating.
        throw new UnsupportedOperationException("Service dependencies are needed to validate the configuration properties for "+ getClass().getName()); //$NON-NLS-1$
    }
}
