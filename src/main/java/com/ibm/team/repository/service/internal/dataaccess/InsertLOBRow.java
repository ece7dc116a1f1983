package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

import org.eclipse.emf.ecore.EObject;

/**
 * The row of REPOSITORY.ITEM_STATES that holds one state of an item: the item serialized by
 * the item marshaller of {@link BaseMediatorService} in UTF-8, as it is (VAL_ENCODING 1) or compressed with GZIP
 * (VAL_ENCODING 2). The state is serialized when the row is made.
 */
public class InsertLOBRow implements IRow {

	/**
	 * These are the VAL_ENCODING values of the class comment, so rows already stored carry them.
	 * They must not be renumbered.
	 */
	static final int ENCODING_PLAIN = 1;
	static final int ENCODING_GZIP = 2;

	private static final String STATEMENT = "Insert Into {REPOSITORY.ITEM_STATES} ({ITEM_UUID}, {KEY_UUID}, {ITEM_TYPE_DBID}, {MODIFIED}, {VAL_ENCODING}, {ITEM_VALUE}) Values (?, ?, ?, ?, ?, ?)"; //$NON-NLS-1$


	private final IItemHandle handle;
	private final UUID keyId;
	private final int itemTypeDbId;
	private final Timestamp modified;
	private final int encoding;
	private final byte[] value;

	/**
	 * @param keyId the key of the state row, its state id
	 * @param useGZIP whether to compress the serialized state
	 */
	public InsertLOBRow(Item item, UUID keyId, int itemTypeDbId, boolean useGZIP) throws InternalRepositoryException {
		// This is the state handle, so ITEM_UUID comes from the state and KEY_UUID is passed
		// separately.
		this.handle = item.getStateHandle();
		this.keyId = keyId;
		this.itemTypeDbId = itemTypeDbId;
		Date date = item.getModified();
		// A missing modified date is stored as a NULL MODIFIED.
		this.modified = date == null ? null : new Timestamp(date.getTime());
		this.encoding = useGZIP ? ENCODING_GZIP : ENCODING_PLAIN;
		// Serializing here makes a marshalling failure surface when the row is made, not when it
		// is written. The bytes are held until then.
		this.value = serialize(item, useGZIP);
	}

	static byte[] serialize(Item item, boolean useGZIP) throws InternalRepositoryException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// With GZIP, the marshaller writes through the compressor into the same byte buffer.
			OutputStream out = useGZIP ? new GZIPOutputStream(bytes) : bytes;
			BaseMediatorService.eObjectMarshaller.marshalObjectToOutputStream((EObject) item, out, BaseMediatorService.UTF8);
			// Closing the GZIP stream writes its remaining data and trailer; reading the bytes
			// before this would give a cut-off stream. Closing the plain buffer has no effect.
			out.close();
		} catch (MarshallingException e) {
			throw new InternalRepositoryException(NLS.bind("Failed to serialize {0}", item), e); //$NON-NLS-1$
		} catch (IOException e) {
			// This can also come from the close, which finishes the compression.
			throw new InternalRepositoryException(NLS.bind("Failed to compress {0}", item), e); //$NON-NLS-1$
		}
		return bytes.toByteArray();
	}

	public String getStatement() {
		return STATEMENT;
	}

	public void setParameters(PreparedStatement ps, IDbProvider provider) throws SQLException {
		ps.setString(1, handle.getItemId().getUuidValue());
		ps.setString(2, keyId.getUuidValue());
		ps.setInt(3, itemTypeDbId);
		provider.setTimestampArg(ps, 4, modified);
		ps.setInt(5, encoding);
		setValue(ps, 6, value, provider);
	}

	/**
	 * Sets a serialized state as a parameter, as the provider sets large objects.
	 */
	static void setValue(PreparedStatement ps, int index, byte[] value, IDbProvider provider) throws SQLException {
		// Some providers take the bytes directly; otherwise the bytes are streamed with their
		// exact length.
		if (provider.usesSetBytesForBlobTypes()) {
			ps.setBytes(index, value);
		} else {
			ps.setBinaryStream(index, new ByteArrayInputStream(value), value.length);
		}
	}

	public IItemHandle getItemHandle() {
		return handle;
	}
}
