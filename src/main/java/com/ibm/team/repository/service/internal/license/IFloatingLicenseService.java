package com.ibm.team.repository.service.internal.license;

/**
 * The floating licences this server serves, at
 * /service/com.ibm.team.repository.service.internal.license.IFloatingLicenseService/: licenses,
 * licenses/{id}, licenses/{id}/in-use, licenses/{id}/in-use/{lease} and log.
 */
public interface IFloatingLicenseService {
}
