package com.ibm.team.process.internal.common.util;

import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.internal.common.model.AbstractModel;

/**
 * What the processes of the client and the server share: the role "default", which every
 * contributor holds.
 */
public abstract class AbstractProcess {

	/**
	 * A single shared instance. Its id and role name are both AbstractModel.DEFAULT_ROLE, and it
	 * reports MANY_CARDINALITY.
	 */
	public static final IRole2 fgDefaultRole = new IRole2() {
		public String getId() {
			return AbstractModel.DEFAULT_ROLE;
		}

		public String getDescription() {
			return "Every contributor holds the default role."; //$NON-NLS-1$
		}

		public String getRoleName() {
			return AbstractModel.DEFAULT_ROLE;
		}

		public int getCardinality() {
			return MANY_CARDINALITY;
		}
	};
}
