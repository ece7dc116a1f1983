package com.ibm.team.repository.service.internal.dto;

/**
 * How an operation ended, with its message.
 */
public interface StatusDTO {

	/**
	 * This view only writes a status; it offers no way to read it back.
	 */
	void setCode(StatusCode code);

	void setMessage(String message);
}
