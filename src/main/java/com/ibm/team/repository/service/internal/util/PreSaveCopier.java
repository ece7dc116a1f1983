package com.ibm.team.repository.service.internal.util;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.sql.Connection;
import java.util.Collection;
import java.util.Date;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * Makes, from a working copy, the state that a save stores: a copy of what the working copy holds
 * that is stored (see {@link ItemEmfUtils#copyPersistent(EObject)}), with its state id, the time
 * and contributor of the save and, for an auditable, the state it follows. The contents the state
 * holds are collected for the content store, and with URL mappings its URLs are rewritten into
 * JPIs.
 */
public class PreSaveCopier {

	/**
	 * isSuperTypeOf against this class also collects subtypes of Content.
	 */
	private static final EClass CONTENT = RepositoryPackage.eINSTANCE.getContent();

	/**
	 * The new state of a save, with a new state id.
	 *
	 * @param predecessorState the current state the save follows, or null for a new item
	 * @param foundContent receives the contents the new state holds
	 * @param modified the time of the save
	 * @param contrib who saves, or null
	 * @param isRewrite whether to rewrite the URLs of the state into JPIs
	 * @param conn the connection of the save, used to record URL mappings when rewriting
	 */
	public Item copy(Item predecessorState, IItem workingCopy, Collection<IContent> foundContent, Date modified, IContributorHandle contrib, boolean isRewrite,
			Connection conn, IJPIMappingService jpiMappingService, IComponentMetadataProviderManagerService cmpms) throws TeamRepositoryException {
		UUID predecessor = predecessorState == null ? null : predecessorState.getStateId();
		// Each save gets a fresh state id.
		return doCopy(predecessor, workingCopy, foundContent, modified, contrib, UUID.generate(), isRewrite, conn, jpiMappingService, cmpms);
	}

	/**
	 * A state that replaces a stored state in place: it keeps the given state id, time and
	 * contributor.
	 *
	 * @param predecessor the state the replaced state follows, or null
	 */
	public Item copyForUpdate(IItemHandle predecessor, IItem workingCopy, Collection<IContent> foundContent, Date modified, IContributorHandle modifiedBy,
			UUID stateId, boolean isRewrite, Connection conn, IJPIMappingService jpiMappingService, IComponentMetadataProviderManagerService cmpms)
			throws TeamRepositoryException {
		UUID predecessorId = predecessor == null ? null : predecessor.getStateId();
		// Unlike copy, this keeps the caller's state id, so the new state takes the place of the
		// stored one.
		return doCopy(predecessorId, workingCopy, foundContent, modified, modifiedBy, stateId, isRewrite, conn, jpiMappingService, cmpms);
	}

	private Item doCopy(UUID predecessor, IItem workingCopy, Collection<IContent> foundContent, Date modified, IContributorHandle contrib, UUID stateId,
			boolean isRewrite, Connection conn, IJPIMappingService jpiMappingService, IComponentMetadataProviderManagerService cmpms) throws TeamRepositoryException {
		// Everything below changes only the copy, never the working copy.
		Item copy = (Item) ItemEmfUtils.copyPersistent((EObject) workingCopy.getAdapter(EObject.class));
		RepositoryPackage p = RepositoryPackage.eINSTANCE;
		copy.setStateId(stateId);
		// A new Date, so later changes to the caller's Date do not reach the stored state.
		copy.eSet(p.getItem_Modified(), modified == null ? null : new Date(modified.getTime()));
		if (contrib == null) {
			// Unset rather than set to null, so the attribute reads as not set.
			copy.eUnset(p.getItem_ModifiedBy());
		} else {
			// A new handle with a null state id, so it names the contributor and not one state of
			// it.
			copy.eSet(p.getItem_ModifiedBy(), contrib.getItemType().createItemHandle(contrib.getItemId(), null));
		}
		if (copy instanceof Auditable) {
			((Auditable) copy).setPredecessor(predecessor);
		}
		// Contents are found at any depth in the copy. The objects handed out belong to the copy,
		// not to the working copy.
		for (TreeIterator<EObject> contents = copy.eAllContents(); contents.hasNext();) {
			EObject contained = contents.next();
			if (CONTENT.isSuperTypeOf(contained.eClass())) {
				foundContent.add((IContent) contained);
			}
		}
		// Without mappings, or when isRewrite is false, URLs are stored as given. A null conn
		// rewrites but records no mappings.
		if (isRewrite && jpiMappingService != null && jpiMappingService.hasMappings()) {
			ItemURLRewriter.rewriteItemAndPopulateQueryableJPIMapping(copy, jpiMappingService, true, cmpms, conn);
		}
		return copy;
	}
}
