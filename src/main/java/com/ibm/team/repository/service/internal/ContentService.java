/*
 * Stores, reads and describes contents through the transaction service, running each data access
 * in a transaction with an RdbRepositoryDataMediator. Storing generates a content id, hands the
 * stream to the mediator uncompressed, and returns a Content descriptor built locally from the
 * arguments. Reading streams the stored bytes, gunzipping them if they were stored
 * GZIP-compressed, and closes the caller's stream in every case. Metadata lookups return null for
 * an unknown id, and fetchContentDescriptor refuses a content that an item has already claimed.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.internal.db.filestorage.CompressionMethod;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.db.filestorage.StoredContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.eclipse.emf.ecore.EObject;

/**
 * Stores contents in the content storage of the repository database, through the data mediator
 * of the current transaction or of a transaction of its own (see {@link TransactionService}).
 * Contents are stored as they are given; a new content is owned by the contributor record the
 * service context names until an item that refers to it is saved and claims it.
 */
public class ContentService extends AbstractService implements IContentService, IInternalContentService {

	/**
	 * Checked first by getTemporaryDirectoryPath; when unset, the JVM's java.io.tmpdir is used.
	 */
	private static final String TEMP_DIR_PROPERTY = "com.ibm.team.repository.tempDir"; //$NON-NLS-1$

	public IContent storeContent3(final String contentType, final String characterEncoding, final LineDelimiter lineDelimiter, final InputStream in,
			final long length, final UUID predecessorContentId, final HashCode hashCode) throws TeamRepositoryException {
		// Generated before the transaction so the returned descriptor can carry the same id the
		// mediator stores the stream under.
		final UUID contentId = UUID.generate();
		// Passes false, where the read paths of this class pass true.
		getTransactionService().runInTransaction(false, new IRepositoryRunnable<Object>() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				((RdbRepositoryDataMediator) txMediator).rememberFutureContent(contentType, lineDelimiter, contentId, predecessorContentId, in, length,
						length, CompressionMethod.NONE, hashCode, characterEncoding);
				return null;
			}
		});
		// The descriptor is filled from the arguments, not read back from storage: its rawLength
		// is the caller's length, and a null line delimiter stays null instead of calling name().
		Content content = (Content) RepositoryFactory.eINSTANCE.create(RepositoryPackage.eINSTANCE.getContent());
		content.eSet(RepositoryPackage.eINSTANCE.getContent_ContentId(), contentId);
		content.eSet(content.eClass().getEStructuralFeature("contentType"), contentType); //$NON-NLS-1$
		content.eSet(content.eClass().getEStructuralFeature("characterEncoding"), characterEncoding); //$NON-NLS-1$
		content.eSet(content.eClass().getEStructuralFeature("rawLength"), Long.valueOf(length)); //$NON-NLS-1$
		content.eSet(content.eClass().getEStructuralFeature("lineDelimiter"), lineDelimiter == null ? null : lineDelimiter.name()); //$NON-NLS-1$
		return content;
	}

	public void retrieveContent(final IContent content, final OutputStream out) throws TeamRepositoryException {
		try {
			// The finally block below closes out even when the read fails, so a caller cannot
			// write to the stream after this returns.
			getTransactionService().runInTransaction(true, new IRepositoryRunnable<Object>() {
				public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					((RdbRepositoryDataMediator) txMediator).readContent(content.getContentId(), new IStoredContentExtractor() {
						public void extract(StoredContent stored) throws TeamRepositoryException {
							copy(stored, out);
						}
					});
					return null;
				}
			});
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				// A failure to close is only logged at debug level, so it cannot replace an
				// exception from the read.
				getLog().debug(e.getMessage(), e);
			}
		}
	}

	/**
	 * Writes the original bytes of a stored content: the stored bytes, uncompressed if they were
	 * stored compressed.
	 */
	private static void copy(StoredContent stored, OutputStream out) throws TeamRepositoryException {
		try {
			InputStream in = stored.getInputStream();
			// Only GZIP is unwrapped; contents under any other compression method are copied as
			// stored.
			if (stored.getCompressionMethod() == CompressionMethod.GZIP) {
				in = new GZIPInputStream(in);
			}
			byte[] buffer = new byte[8192];
			// Copies in 8192-byte chunks until read returns -1; for example, 20000 bytes go out as
			// 8192, 8192 and 3616.
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			out.flush();
		} catch (IOException e) {
			// The content id goes into the message so the failing content can be traced.
			throw new TeamRepositoryException(NLS.bind("Failed to read the content {0}", stored.getContentId()), e); //$NON-NLS-1$
		}
	}

	/**
	 * The repository's temporary folder (the system property com.ibm.team.repository.tempDir),
	 * or else the JVM's.
	 */
	public String getTemporaryDirectoryPath() {
		String path = System.getProperty(TEMP_DIR_PROPERTY);
		return path != null ? path : System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
	}

	/**
	 * Claims for the item each content its state holds, or confirms the item's claim.
	 */
	public void saveAllContent(Item item, IRepositoryDataMediator mediator) throws TeamRepositoryException {
		// Walks every object contained in the item's state, at any depth, and claims each Content
		// it finds; an item with no contents makes no mediator call.
		EObject state = (EObject) item.getAdapter(EObject.class);
		for (Iterator<EObject> contents = state.eAllContents(); contents.hasNext();) {
			EObject contained = contents.next();
			if (contained instanceof Content) {
				mediator.claimOrConfirmContent(item, (Content) contained, false);
			}
		}
	}

	public void retrieveApplicationManagedContent(IContent content, OutputStream out) throws TeamRepositoryException {
		retrieveContent(content, out);
	}

	public IContent fetchContentDescriptor(UUID contentId) throws TeamRepositoryException {
		StoredContent stored = readMetadata(contentId);
		if (stored == null) {
			return null;
		}
		// Only unclaimed contents get a descriptor; once an item claims the content, this lookup
		// throws instead of returning null.
		if (stored.isClaimed()) {
			throw new TeamRepositoryException(NLS.bind("The content {0} has been claimed by an item", contentId)); //$NON-NLS-1$
		}
		Content content = (Content) RepositoryFactory.eINSTANCE.create(RepositoryPackage.eINSTANCE.getContent());
		content.eSet(RepositoryPackage.eINSTANCE.getContent_ContentId(), contentId);
		content.eSet(content.eClass().getEStructuralFeature("contentType"), stored.getContentType()); //$NON-NLS-1$
		content.eSet(content.eClass().getEStructuralFeature("characterEncoding"), stored.getEncoding()); //$NON-NLS-1$
		// Unlike storeContent3, this descriptor gets no line delimiter.
		content.eSet(content.eClass().getEStructuralFeature("rawLength"), Long.valueOf(stored.getLength())); //$NON-NLS-1$
		return content;
	}

	public IItemHandle getContentOwner(UUID contentId) throws TeamRepositoryException {
		StoredContent stored = readMetadata(contentId);
		// Returns null for an unknown id, an unclaimed content, or a claim with no owner id;
		// otherwise the owner's item type is resolved from its stored database id and a handle for
		// the owner id is made from it.
		if (stored == null || !stored.isClaimed() || stored.getOwnerId() == null) {
			return null;
		}
		return ItemTypesToDBIDs.INSTANCE.getType(stored.getOwnerTypeDbId()).createItemHandle(stored.getOwnerId(), null);
	}

	private StoredContent readMetadata(final UUID contentId) throws TeamRepositoryException {
		return getTransactionService().runInTransaction(true, new IRepositoryRunnable<StoredContent>() {
			public StoredContent run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				// Asks for one id and returns the first entry, or null when the mediator finds
				// none.
				List<StoredContent> metadata = ((RdbRepositoryDataMediator) txMediator).getContentMetadata(Collections.singletonList(contentId));
				return metadata.isEmpty() ? null : metadata.get(0);
			}
		});
	}

	private IInternalPrimitiveTransactionService getTransactionService() {
		return getService(IInternalPrimitiveTransactionService.class);
	}
}
