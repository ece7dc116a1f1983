package com.ibm.rational.datacollection.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One source of data: a database or a REST application at a URL, with its credentials and
 * parameters.
 */
public class ResourceGroup {

	private final String name;
	/**
	 * Read through isAvailable; there is no isEnable getter.
	 */
	private final boolean enable;
	private final boolean supportQuery;
	private final AuthType authType;
	private final RGType type;
	private final DBType dbType;
	private final String title;
	private final String url;
	private final String repoItemID;
	private final String user;
	/**
	 * The mapping holds passwords AES-encrypted. This value is returned as given, and
	 * CrytographerUtil.decodeAES gives the plain text.
	 */
	private final String password;
	private final String version;
	/**
	 * One list backs both getDCSParameters and getDCSThreadLocalParameters, so a value set through
	 * either one is seen through the other.
	 */
	private final List<DCSParameter> parameters = new ArrayList<DCSParameter>();
	/**
	 * The only field the constructor does not set; null until setBaseResourceGroup is called.
	 */
	private BaseResourceGroup baseResourceGroup;

	public ResourceGroup(String name, boolean enable, boolean supportQuery, AuthType authType, RGType type,
			DBType dbType, String title, String url, String repoItemID, String user, String password,
			String version) {
		this.name = name;
		this.enable = enable;
		this.supportQuery = supportQuery;
		this.authType = authType;
		this.type = type;
		this.dbType = dbType;
		this.title = title;
		this.url = url;
		this.repoItemID = repoItemID;
		this.user = user;
		this.password = password;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	/**
	 * Whether the resource group is enabled, and so loaded.
	 */
	public boolean isAvailable() {
		return enable;
	}

	/**
	 * The parameters as a run of the resource group sets them: its parameters, whose values from
	 * local transforms the run's start computes.
	 */
	public List<DCSParameter> getDCSThreadLocalParameters() {
		return parameters;
	}

	public boolean isSupportQuery() {
		return supportQuery;
	}

	public AuthType getAuthType() {
		return authType;
	}

	public RGType getType() {
		return type;
	}

	public DBType getDBType() {
		return dbType;
	}

	public String getTitle() {
		return title;
	}

	public String getURL() {
		return url;
	}

	public String getRepoItemID() {
		return repoItemID;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getVersion() {
		return version;
	}

	public List<DCSParameter> getDCSParameters() {
		return parameters;
	}

	public BaseResourceGroup getBaseResourceGroup() {
		return baseResourceGroup;
	}

	public void setBaseResourceGroup(BaseResourceGroup baseResourceGroup) {
		this.baseResourceGroup = baseResourceGroup;
	}
}
