package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.ProcessProviderCacheItem;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.ProjectLink;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.enterprise.RemoteEnterpriseProcessUpdater;
import com.ibm.team.process.internal.service.merge.ProcessSpecificationMerger;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.internal.service.util.ProcessMergeLogUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.IReconcileReport;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ReconcileKind;
import com.ibm.team.repository.common.model.ReconcileReport;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService
        implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService {

    /**
     * Only project areas are validated before their computed fields are set.
     */
    private void validatePreSetComputedFields(IProcessItem item) throws TeamRepositoryException  {
        if (item instanceof IProjectArea) {
            RemoteEnterpriseProcessUpdater remoteUpdater = getRemoteEnterpriseProcessUpdater();
            remoteUpdater.validatePreSetComputedFields((IProjectArea)item);
        }
    }

    private void setProcessAreaComputedFields(ProcessArea processArea) throws TeamRepositoryException {
        if (processArea instanceof IProjectArea) {
            ProjectArea projectArea = (ProjectArea)processArea;
            String name = projectArea.getName();
            String owningApplication = projectArea.getOwningApplicationKey();
            // The unique name combines the project name with the owning application key.
            String uniqueName = ApplicationVisibilityUtil.composeUniqueProjectName(name, owningApplication);
            projectArea.setUniqueName(uniqueName);

            // Keep the project area reference of a project area pointing at itself.
            projectArea.setProjectArea(projectArea);
            // The remote consumer registration is deferred until the outermost transaction
            // completes, and only when a cache item was computed.
            ProcessProviderCacheItem cacheItemToUpdate = getRemoteEnterpriseProcessUpdater().computeRemoteProcessProvider(
                    projectArea);
            if (cacheItemToUpdate != null) {
                getTransactionService().executeTaskAfterCurrentOutermostTransaction("com.ibm.team.process", //$NON-NLS-1$
                        "RegisterRemoteProcessConsumerTask", //$NON-NLS-1$
                        new EObject[] { (EObject) cacheItemToUpdate });
            }

            updateBackwardCompatibilityProcess(projectArea);
        }
        else if (processArea instanceof ITeamArea) {
            // A team area's unique name is its own UUID string, so it does not depend on the
            // area's name.
            processArea.setUniqueName(processArea.getItemId().getUuidValue());
        }

        // If no members access context has been set, then set up a default one.
        if (processArea.getContextId(IAccessGroup.ReadAccessContextType.MEMBERS) == null) {
            processArea.setContextId(IAccessGroup.ReadAccessContextType.MEMBERS, UUID.generate());
        }
    }

    /**
     * Keeps the old (3.0.1) and new (4.0) compiled process slots in sync when
     * either of them changes.
     *
     * Besides synchronizing old and new slots, we also need to consider
     * the fact that the process provider for the consumer may have changed.
     * When the process provider has changed, the consumer still needs to
     * be fixed up as we write the locally merged process to the older
     * process slot (that will be read by older clients)
     */
    protected void updateBackwardCompatibilityProcess(IProcessContainer processContainer)
            throws TeamRepositoryException {

        Map processData = processContainer.getProcessData();
        UUID previousProvider = null;
        UUID previousRemoteProvider = null;

        UUID currentProvider = null;
        UUID currentRemoteProvider = null;

        // A null predecessor means the item is new and no previous state is fetched.
        UUID previousId = ((Auditable)processContainer).getWorkingCopyPredecessor();
        IProcessContainer previousProcessContainer = null;

        if (processContainer instanceof ProjectArea) {
            ProjectArea nowProjectArea = (ProjectArea)processContainer;
            currentProvider = getProviderId(nowProjectArea.getProcessProvider());
            currentRemoteProvider = getProviderId(nowProjectArea.getRemoteProcessProvider());
        }
        if (previousId != null) {
            IProcessContainer currentProcessContainer = null;
            IProcessContainerHandle processContainerHandle;
            if (processContainer instanceof IProcessDefinition) {
                 // Any container that is not a process definition gets a project area handle.
                 processContainerHandle = (IProcessContainerHandle) IProcessDefinition.ITEM_TYPE.createItemHandle(
                         processContainer.getItemId(), previousId);
            } else {
                 processContainerHandle = (IProcessContainerHandle) IProjectArea.ITEM_TYPE.createItemHandle(
                         processContainer.getItemId(), previousId);
            }
            // fetchState reads the predecessor state the working copy was made from, not the
            // latest state.
            currentProcessContainer = (IProcessContainer) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchState(processContainerHandle,
                    IRepositoryItemService.COMPLETE);
            previousProcessContainer = currentProcessContainer;
        }
        boolean pushed30Changes = false;
        // Clients that are not 3.x always make the 4.0 slot the source.
        if (!is3xClient()) {
            pushed30Changes = true;
        }
        else {
            // In attempt to detect changes made by 3.0.1 tagged clients, we compare
            // the content ids of the compiled.xml and compiled-40.xml slots with the previous ones
            IContent content301 = (IContent) processData.get("com.ibm.team.internal.process.compiled.xml"); //$NON-NLS-1$
            IContent content40 = (IContent) processData.get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
            if (previousId == null) {
                // For a new item from a 3.x client, an empty 3.0.1 slot means the 4.0 slot is the
                // source; if the client supplied 3.0.1 content, that content is the source.
                pushed30Changes = content301 == null;
            }
            else {
                boolean changed301 = processSpecificationChangedSincePrevious(content301, "com.ibm.team.internal.process.compiled.xml", previousProcessContainer); //$NON-NLS-1$
                boolean changed40 = processSpecificationChangedSincePrevious(content40, "com.ibm.team.internal.process.40.compiled.xml", previousProcessContainer); //$NON-NLS-1$
                if (changed301 && changed40) {
                    // both slots changed at once, which a 3.0.x client cannot do consistently
                    throw new TeamRepositoryException("Inconsistent update to process specification from 3.0.x client."); //$NON-NLS-1$
                }
                // A 3.x client that changed only the 3.0.1 slot makes that slot the source for the
                // 4.0 slot; in every other case the 4.0 slot is the source and the 3.0.1 slot is
                // rebuilt from it.
                pushed30Changes = !changed301;
            }
        }
        String sourceSlotName;
        String targetSlotName;
        if (pushed30Changes) {
            // replace the 3.0.1 slot from the 4.0 slot
            sourceSlotName = "com.ibm.team.internal.process.40.compiled.xml"; //$NON-NLS-1$
            targetSlotName = "com.ibm.team.internal.process.compiled.xml"; //$NON-NLS-1$
        }
        else {
            // replace the 4.0 slot from the 3.0.1 slot written by the client
            sourceSlotName = "com.ibm.team.internal.process.compiled.xml"; //$NON-NLS-1$
            targetSlotName = "com.ibm.team.internal.process.40.compiled.xml"; //$NON-NLS-1$
        }

        IContent specification = (IContent) processData.get(sourceSlotName);

        boolean modified = true;
        if (previousProcessContainer != null) {
        if (previousProcessContainer instanceof ProjectArea) {
            ProjectArea previousProjectArea = (ProjectArea) previousProcessContainer;
            previousProvider = getProviderId(previousProjectArea.getProcessProvider());
            previousRemoteProvider = getProviderId(previousProjectArea.getRemoteProcessProvider());
        }
            modified = processSpecificationChangedSincePrevious(specification, sourceSlotName, previousProcessContainer);
        }

        // A provider change forces the target slot to be rewritten even when the source content id
        // is unchanged, because the merged 3.0.1 output depends on the provider.
        if (previousProvider == null && currentProvider != null || previousProvider != null && !previousProvider.equals(currentProvider)) {
            modified = true;
        }

        // A remote provider that was added, removed or replaced forces a rewrite in the same way.
        if (previousRemoteProvider == null && currentRemoteProvider != null) {
            modified = true;
        }
        else if (previousRemoteProvider != null && !previousRemoteProvider.equals(currentRemoteProvider)) {
            modified = true;
        }

        // When nothing changed, both slots keep their incoming content and the delta consumer flag
        // is left as it is.
        if (!modified) {
            // in this case the incoming new process container is equal to the current one and
            // there are no changes. In this case we can return immediately and leave data as it
            // was
            return;
        }

        String mergedProcess = null;

        // When pushing to 3.0.1 (pushed30Changes true), we always push the complete process even for delta consumers
        if (pushed30Changes && processContainer instanceof ProjectArea) {
            ProcessSpecificationMerger merger = new ProcessSpecificationMerger(this);
            mergedProcess = merger.mergeConsumerWithProvider(processContainer);
        }

        // the content id of the target slot becomes the previous id of the newly stored content
        IContent targetContent = (IContent) processData.get(targetSlotName);
        // The current target content id is handed to the content store as the predecessor of the
        // new content.
        UUID targetContentId = targetContent == null ? null : targetContent.getContentId();

        if (mergedProcess != null) {
            processData.put(targetSlotName, createContentFromString(mergedProcess, targetContentId));
        }
        else if (specification != null) {
            processData.put(targetSlotName, copyContent(specification, targetContentId));
        } else {
            // With no source content, the target slot is removed so the two slots never disagree
            // about whether a specification exists.
            processData.remove(targetSlotName);
        }

        // set the delta consumer attribute
        if (processContainer instanceof ProjectArea) {
            ProjectArea nowProjectArea = (ProjectArea)processContainer;
            // The flag is true only when the project has a provider, a source specification exists
            // and that specification holds a configuration-data-delta element; the source may be
            // either slot.
            nowProjectArea.setIsLocalConsumerWithDelta(nowProjectArea.getProcessProvider() != null && specification != null && hasConfigDataDelta(specification, this));
        }
    }

    /**
     * Returns true if the content in the given slot differs from the one in the previous
     * container, comparing content ids.
     */
    private boolean processSpecificationChangedSincePrevious(IContent content, String slotName,
            IProcessContainer previousProcessContainer) {
        boolean result = false;
        IContent previousContent = (IContent) previousProcessContainer.getProcessData().get(slotName);
        // Two missing contents count as unchanged, one missing counts as changed, and otherwise
        // the content ids are compared.
        if (previousContent == null && content == null) {
            result = false;
        }
        else if (previousContent == null || content == null) {
             result = true;
        }
        else {
            result = !(content.getContentId().equals(previousContent.getContentId()));
        }
        return result;
    }

    private void updateBackwardCompatibilityForLocalProcessConsumers(final IProcessContainer processProvider, IContent providerSpecification) throws TeamRepositoryException {
        // Runs as admin so that every consumer of this provider is updated whatever the caller's
        // own permissions.
        TeamServiceContext.runAsAdmin(new ITransactionRunnable() {

            @Override
            public Object run() throws TeamRepositoryException {
                // find all delta consumer project areas of this provider
                BaseProjectAreaQueryModel.ProjectAreaQueryModel projectAreaModel = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
                IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(projectAreaModel);
                // Only project areas that carry the delta consumer key and whose local provider is
                // this container are selected.
                IPredicate hasDeltaConsumerAttribute = projectAreaModel.booleanExtensions()._keyExists("com.ibm.team.process.internal.deltaconsumer"); //$NON-NLS-1$
                IPredicate filterProjectAreas = hasDeltaConsumerAttribute._and(
                        projectAreaModel.projectArea().internalProcessProvider().itemId()._eq(query.newUUIDArg()));
                query.filter(filterProjectAreas);
                IQueryService queryService = (IQueryService) getService(IQueryService.class);
                // Results come in pages of 512, and every page is collected before any consumer is
                // changed.
                IItemQueryPage queryResult = queryService.queryItems(query, new Object[] { processProvider.getItemId() },
                        512);
                ArrayList<IProjectAreaHandle> handles = new ArrayList<IProjectAreaHandle>();
                handles.addAll(queryResult.getItemHandles());
                while (queryResult.hasNext()) {
                    queryResult = (IItemQueryPage) queryService.fetchPage(queryResult.getToken(), queryResult.getNextStartPosition(), 512);
                    handles.addAll(queryResult.getItemHandles());
                }
                // merge update in memory
                List<IProjectArea> newProjectAreaVersions = new ArrayList<IProjectArea>();
                // All merges finish in memory before the first save, so a merge failure leaves
                // every consumer unsaved.
                for (IItemHandle projectAreaHandle : handles) {
                    IProjectArea newProjectAreaVersion = mergeProcessToRemoveDeltas(providerSpecification, projectAreaHandle);
                    if (newProjectAreaVersion != null) {
                        newProjectAreaVersions.add(newProjectAreaVersion);
                    }
                }
                // commit changes
                for (IProjectArea newProjectAreaVersion : newProjectAreaVersions) {
                    boolean didSucceed = false;
                    // The first save is not counted, so a stale item allows up to five re-merges
                    // and six saves in all.
                    int attempts = 5;
                    while (!didSucceed) {
                        try {
                            ((IRepositoryItemService)getService(IRepositoryItemService.class)).saveItem(newProjectAreaVersion);
                            didSucceed = true;
                        } catch (TeamRepositoryException e) {
                            // getting a stale data exception, just reload and reapply
                            if (e instanceof StaleDataException && attempts-- > 0) {
                                // Passing the stale working copy as a handle makes the merge fetch
                                // the current state again and reapply the change to it.
                                newProjectAreaVersion = mergeProcessToRemoveDeltas(providerSpecification, newProjectAreaVersion);
                            }
                            else {
                                // round off to a final exception
                                throw new TeamRepositoryException(NLS.bind(
                                        com.ibm.team.process.internal.service.enterprise.Messages.getServerString("RemoteEnterpriseProcessUpdater.16"), (newProjectAreaVersion).getName(), e //$NON-NLS-1$
                                                .getLocalizedMessage()), e);
                            }
                        }
                    }
                }
                return null;
            }
        });
    }

    // Writes the provider-merged process without configuration data deltas into the 3.0.1 slot
    // of the consumer; returns the working copy to save, or null if nothing changed.
    private IProjectArea mergeProcessToRemoveDeltas(IContent providerSpecification, IItemHandle projectAreaHandle)
            throws TeamRepositoryException {
        // Fetches the current state, so a retry after a stale save works on the latest version.
        IProjectArea existingProjectAreaVersion = (IProjectArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(projectAreaHandle,
                IRepositoryItemService.COMPLETE);
        IProjectArea newProjectAreaVersion = (IProjectArea) existingProjectAreaVersion
                .getWorkingCopy();
        Map processData = newProjectAreaVersion.getProcessData();
        if (processData == null) {
            return null;
        }
        // Without a 4.0 slot, or without a delta in it, there is nothing to flatten and the
        // consumer is not saved.
        IContent contentToRemove = (IContent) processData.get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
        if (contentToRemove == null || !hasConfigDataDelta(contentToRemove, this)) {
            return null;
        }
        // ok, need to remove the delta. Merge it down to get new merged version
        ProcessSpecificationMerger merger = new ProcessSpecificationMerger(this);
        ProcessMergeLogUtil logUtil = new ProcessMergeLogUtil(getServiceContext(),
                "Apply configuration-data-delta when updating process specification for pre 4.0 clients"); //$NON-NLS-1$
        logUtil.enterRequest();
        String mergedProcess = merger.mergeConfigurationData(providerSpecification, contentToRemove);
        logUtil.leaveRequest();
        if (mergedProcess != null) {
            // the content id of the 4.0 slot becomes the previous id of the newly stored content
            UUID previousId = contentToRemove.getContentId();
            // Only the 3.0.1 slot is replaced; the 4.0 slot keeps its delta for newer clients.
            processData.put("com.ibm.team.internal.process.compiled.xml", createContentFromString(mergedProcess, previousId)); //$NON-NLS-1$
            return newProjectAreaVersion;
        }
        return null;
    }

    private UUID getProviderId(IItemHandle providerHandle) {
        if (providerHandle == null) {
            return null;
        }
        return providerHandle.getItemId();
    }

    /**
     * Only a requested foundation version whose first character is '3' counts, so "3.0.1" gives
     * true and "4.0" gives false; a null or empty version gives false.
     */
    public boolean is3xClient() {
        String jazzFoundationRequestedVersion = getRequestingConfigurationVersionFor(
                "com.ibm.team.jazz.foundation"); //$NON-NLS-1$
        if (jazzFoundationRequestedVersion != null && jazzFoundationRequestedVersion.length() > 0
                && jazzFoundationRequestedVersion.charAt(0) == '3') {
            return true;
        }
        return false;
    }

    public static boolean hasConfigDataDelta(IContent configContent, IServiceContext service) throws TeamRepositoryException {
        IContentService contentService = (IContentService) service.getPeerService(IContentService.class);
        return hasConfigDataDelta(configContent, contentService);
    }

    /**
     * Does a plain byte search for the configuration-data-delta element.
     */
    public static boolean hasConfigDataDelta(IContent configContent, IContentService contentService) throws TeamRepositoryException {
        byte[] token;
        try {
            // The token is encoded in the content's own charset so that its bytes can match the
            // stored bytes; an unsupported charset falls back to the platform default.
            token = "configuration-data-delta".getBytes(configContent.getCharacterEncoding()); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            token = "configuration-data-delta".getBytes(); //$NON-NLS-1$
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole content is read into memory before the search.
        contentService.retrieveContent(configContent, baos);
        byte[] buffer = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException e) {
            // do nothing
        }
        int tokenLength = token.length;
        int matched = 0;
        // Returns true at the first full match of the token bytes; empty content gives false.
        for (int x = 0; x < buffer.length; x++) {
            if (buffer[x] == token[matched]) {
                ++matched;
                if (matched == tokenLength) {
                    return true;
                }
            } else {
                matched = 0;
            }
        }
        return false;
    }

    private IContent createContentFromString(String content, UUID resolvedId) throws TeamRepositoryException {
        try {
            // The content is always stored as UTF-8 text/xml, and the declared length is the byte
            // count, not the character count.
            byte[] buffer = content.getBytes("UTF-8"); //$NON-NLS-1$
            ByteArrayInputStream input = new ByteArrayInputStream(buffer);
            IContentService contentService = (IContentService) getService(IContentService.class);
            HashCode hashCode = HashCode.createHashCode(input);
            // Hashing reads the stream to its end; reset rewinds the ByteArrayInputStream to its
            // start so the store reads the same bytes.
            input.reset();
            IContent specification = contentService.storeContent3("text/xml", //$NON-NLS-1$
                    "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, input, buffer.length, resolvedId, hashCode); //$NON-NLS-1$
            return specification;
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    private IContent copyContent(IContent content, UUID resolvedId) throws TeamRepositoryException {
        return ProcessItemSaveUtil.copyContent(content, (IContentService) getService(IContentService.class),
                null);
    }

    private void setProcessDefinitionComputedFields(IProcessDefinition processDefinition) throws TeamRepositoryException {
        String processId = processDefinition.getProcessId();
        String owningApplication = processDefinition.getOwningApplicationKey();
        processDefinition.setUniqueProcessId(ApplicationVisibilityUtil.composeUniqueProcessId(processId, owningApplication));
        updateBackwardCompatibilityProcess(processDefinition);
    }

    private void setProjectLinkComputedFields(ProjectLink projectLink) {
        // The id joins the project area UUID, link type, target URL and services URL with no
        // separator between them.
        String uniqueId = projectLink.getProjectArea().getItemId().getUuidValue() +
                projectLink.getLinkType() + projectLink.getTargetUrl() + projectLink.getTargetServicesUrl();
        projectLink.setUniqueId(uniqueId);
    }

    private void assertCanSaveProcessDefinition(IProcessDefinitionHandle oldProcessDefinitionHandle)
            throws LicenseNotGrantedException, PermissionDeniedException {
        // A null handle means a new definition and selects the message for creating one rather
        // than updating one.
        String message = (oldProcessDefinitionHandle == null) ? Messages
                .getClientString("ProcessService.31") : Messages.getClientString("ProcessService.32"); //$NON-NLS-1$ //$NON-NLS-2$
        IPermissionService pService = (IPermissionService) getService(IPermissionService.class);
        // The permission is checked before the license is assigned, so a caller without permission
        // is never given a license.
        pService.assertPermissionWithMessage(
                    "JazzProjectAdmins", //$NON-NLS-1$
                    message);
        ILicenseService lService = (ILicenseService) getService(ILicenseService.class);
        lService.assertLicenseAndAssign("com.ibm.team.process.server.saveProcessTemplate"); //$NON-NLS-1$
    }

    /**
     * Returns true if the two process areas have the same set of administrator members.
     * @param previousArea  first processArea to compare.
     * @param newArea       second processArea to compare.
     * @return      true if the two areas have the same administrators, false if not.
     */
    private boolean equalAdministrators(IProcessArea previousArea, IProcessArea newArea) {
        IContributorHandle[] previousAdministrators = previousArea.getAdministrators();
        IContributorHandle[] newAdministrators = newArea.getAdministrators();

        // if they are different lengths, they must be different.
        if (previousAdministrators.length != newAdministrators.length)
            return false;

        // check each member.
        for (int i = 0; i < previousAdministrators.length; i++) {
            IContributorHandle previousMember = previousAdministrators[i];
            boolean found = false;

            for (int j = 0; j < newAdministrators.length; j++) {
                IContributorHandle newMember = newAdministrators[j];
                if (newMember.sameItemId(previousMember)) {
                    found = true;
                    break;
                }
            }

            // if we didn't find this member in the other set, we're different.
            if (!found)
                return false;
        }

        // if we get here, they're the same.
        return true;
    }

    /**
     * Run through attachments in previous version, see if the same attachment is
     * still in the new version, if not, delete the attachment item itself
     *
     * @param processContainer
     * @param existingProcessContainer
     * @throws TeamRepositoryException
     */
    protected void deleteRemovedAttachments(IProcessContainer processContainer, IProcessContainer existingProcessContainer)
            throws TeamRepositoryException {
        // Only attachments in the existing container that are missing from the new one are
        // deleted; new attachments are left alone.
        IProcessAttachmentHandle[] existingAttachmentHandles = existingProcessContainer.getAttachments();
        IProcessAttachmentHandle[] newAttachmentHandles = processContainer.getAttachments();

        for (int i = 0; i < existingAttachmentHandles.length; i++) {
            IProcessAttachmentHandle existingHandle = existingAttachmentHandles[i];
            boolean found = false;

            for (int j = 0; j < newAttachmentHandles.length; j++) {
                IProcessAttachmentHandle newHandle = newAttachmentHandles[j];
                if (newHandle.sameItemId(existingHandle)) {
                    found = true;
                    break;
                }
            }

            // if we didn't find this member in the other set, it needs to be deleted
            if (!found) {
                // The attachment is fetched before deletion because the push arguments are derived
                // from it.
                IProcessAttachment deletedAttachment = (IProcessAttachment) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(existingHandle,
                        IRepositoryItemService.COMPLETE);
                ((IRepositoryItemService)getService(IRepositoryItemService.class)).deleteItem(existingHandle);
                List<RemoteEnterpriseProcessUpdater.ProcessPushArgs> list = getRemoteEnterpriseProcessUpdater().getProcessPushArgs(deletedAttachment);
                for (RemoteEnterpriseProcessUpdater.ProcessPushArgs args : list) {
                    // One deferred task per push argument runs after the outermost transaction
                    // completes.
                    getTransactionService().executeTaskAfterCurrentOutermostTransaction(
                            "com.ibm.team.process", //$NON-NLS-1$
                            "RemoteProcessProviderChangeTask", //$NON-NLS-1$
                            args.toTaskParameters());
                }
            }
        }
    }

    protected void deleteRemovedLinks(IProjectArea newProjectArea, IProjectArea existingAttachedProjectArea)
            throws TeamRepositoryException {
        // Links are matched by item id; only links missing from the new project area are deleted.
        IProjectLinkHandle[] existingLinkHandles = existingAttachedProjectArea.getProjectLinks();
        IProjectLinkHandle[] newLinkHandles = newProjectArea.getProjectLinks();

        for (int i = 0; i < existingLinkHandles.length; i++) {
            IProjectLinkHandle existingHandle = existingLinkHandles[i];
            boolean found = false;

            for (int j = 0; j < newLinkHandles.length; j++) {
                IProjectLinkHandle newHandle = newLinkHandles[j];
                if (newHandle.sameItemId(existingHandle)) {
                    found = true;
                    break;
                }
            }

            // if we didn't find this member in the other set, then delete it.
            if (!found) {
                 ((IRepositoryItemService)getService(IRepositoryItemService.class)).deleteItem(existingHandle);
            }
        }
    }

    /**
     * Method to compute the {@link IReconcileReport reconcile report} to describe a conflict in the process
     * data definition.
     *
     * @param newItem The new process data definition.
     *
     * @return A reconcile report describing the conflict.
     * @throws TeamRepositoryException if an error occurs.
     */
    private IReconcileReport computeReconcileReport(IProcessItem newItem) throws TeamRepositoryException {
        ReconcileReport report = RepositoryFactory.eINSTANCE.createReconcileReport();
        IAuditableHandle state = (IAuditableHandle) newItem.getItemType().createItemHandle(newItem.getItemId(),
                ((Auditable) newItem).getWorkingCopyPredecessor());
        // The base is the state the outgoing item was edited from, and the incoming side is the
        // current stored item.
        report.setBase(((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchState(state, IRepositoryItemService.COMPLETE));
        report.setOutgoing(newItem);
        IAuditable existingItem = (IAuditable) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(newItem.getItemHandle(),
                IRepositoryItemService.COMPLETE);
        report.setIncoming(existingItem);
        // The merge result starts as a working copy of the current stored item.
        report.setMergeResult((IAuditable) existingItem.getWorkingCopy());
        report.setInternalKind(ReconcileKind.CONFLICTING_UPDATE_LITERAL);
        return report;
    }
}
