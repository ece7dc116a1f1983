package com.ibm.team.repository.service.internal.dto;

import java.util.List;

/**
 * A page of a query's results, and how many results there are in all.
 */
public interface ResultSetDTO {

	/**
	 * An Integer feature in DtoPackage, so a count of 0 is still set and written.
	 */
	void setCount(int count);

	List<Object> getElements();
}
