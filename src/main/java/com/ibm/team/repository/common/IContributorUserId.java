package com.ibm.team.repository.common;

/**
 * The user id a contributor logs in with.
 */
public interface IContributorUserId {

	/**
	 * Keeps the id as given, null included. No equals is defined, so two results for one id are
	 * different objects and not equal.
	 */
	IFactory FACTORY = new IFactory() {
		public IContributorUserId create(final String userId) {
			return new IContributorUserId() {
				public String getUserId() {
					return userId;
				}
			};
		}
	};

	String getUserId();

	interface IFactory {
		IContributorUserId create(String userId);
	}
}
