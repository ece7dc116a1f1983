package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;

import java.util.Date;

/**
 * The model of a change event: something that happened to an item, of a category, described, at a
 * time, kept until its expiration.
 */
public interface ChangeEvent extends SimpleItem, IChangeEvent {

	void setCategory(String value);

	void setAuthor(IContributorHandle value);

	String getDescription();

	void setDescription(String value);

	/**
	 * The item the event happened to.
	 */
	IItemHandle getItem();

	void setItem(IItemHandle value);

	Date getEventTime();

	void setEventTime(Date value);

	/**
	 * The time until which the event is kept, as opposed to the event time at which it happened.
	 */
	void setExpiration(Date value);
}
