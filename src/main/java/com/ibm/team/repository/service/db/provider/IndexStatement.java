package com.ibm.team.repository.service.db.provider;

/**
 * An SQL statement that creates or drops the given index.
 */
public class IndexStatement implements IIndexStatement {

	private final IIndex index;
	private final String statement;

	/**
	 * Both values are kept as given: neither is checked for null, and the statement is not matched
	 * against the index.
	 */
	public IndexStatement(IIndex index, String statement) {
		this.index = index;
		this.statement = statement;
	}

	@Override
	public IIndex getIndex() {
		return index;
	}

	@Override
	public String getStatement() {
		return statement;
	}
}
