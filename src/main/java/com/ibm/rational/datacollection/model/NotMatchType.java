package com.ibm.rational.datacollection.model;

/**
 * What a lookup does when no parent row matches: insert a place holder, reject the row, or use the default.
 */
public enum NotMatchType {
	/**
	 * INSERT here is not DeliveryType.INSERT, even though both enums use the name.
	 */
	INSERT, REJECT, DEFAULT
}
