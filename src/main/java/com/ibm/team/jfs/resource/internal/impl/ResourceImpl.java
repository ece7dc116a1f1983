/*
 * Holds a resource state in the EMF model, where each accessor reads or writes a structural
 * feature. Most go by name through get and set; the modification fields go through the repository
 * package's item features. Setters that take handles store a handle rebuilt from the item type and
 * id, and the created getter turns a stored Date into a Timestamp. Storage areas reuse these
 * accessors, and isApplicationStorageArea tells the two kinds apart by EClass.
 */
package com.ibm.team.jfs.resource.internal.impl;

import com.ibm.team.jfs.resource.IResourceHandle;
import com.ibm.team.jfs.resource.internal.Resource;
import com.ibm.team.jfs.resource.internal.ResourcePackage;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.impl.AuditableImpl;

import java.sql.Timestamp;
import java.util.Date;

import org.eclipse.emf.ecore.EClass;

/**
 * A state of a resource; its values are kept in EMF's reflective store.
 */
public class ResourceImpl extends AuditableImpl implements Resource {

  public ResourceImpl(EClass eClass) {
    super(eClass);
  }

  /**
   * Looks the feature up by name on this object's own EClass, so a name works only if that class
   * or a supertype declares it; set below does the same.
   */
  protected Object get(String feature) {
    return eGet(eClass().getEStructuralFeature(feature));
  }

  protected void set(String feature, Object value) {
    eSet(eClass().getEStructuralFeature(feature), value);
  }

  /**
   * A handle is kept as a plain handle, not as the item it may be.
   */
  private static IItemHandle handleOf(IItemHandle value) {
    // Null stays null; anything else, even a full item, becomes a new handle built from just its
    // item type and item id.
    return value == null ? null : value.getItemType().createItemHandle(value.getItemId(), null);
  }

  private static Timestamp timestampOf(Object value) {
    // A stored Date that is not a Timestamp is rebuilt from its milliseconds, e.g. a Date at 1000
    // ms gives Timestamp(1000); null and Timestamps pass through unchanged.
    return value == null || value instanceof Timestamp ? (Timestamp) value : new Timestamp(((Date) value).getTime());
  }

  public String getUri() {
    return (String) get("uri"); //$NON-NLS-1$
  }

  public void setUri(String value) {
    set("uri", value); //$NON-NLS-1$
  }

  public String getContentType() {
    return (String) get("contentType"); //$NON-NLS-1$
  }

  public void setContentType(String value) {
    set("contentType", value); //$NON-NLS-1$
  }

  public IContent getContent() {
    return (IContent) get("content"); //$NON-NLS-1$
  }

  public void setContent(IContent value) {
    set("content", value); //$NON-NLS-1$
  }

  public boolean isArchived() {
    return ((Boolean) get("archived")).booleanValue(); //$NON-NLS-1$
  }

  public void setArchived(boolean value) {
    set("archived", Boolean.valueOf(value)); //$NON-NLS-1$
  }

  public IResourceHandle getStorageArea() {
    return (IResourceHandle) get("storageArea"); //$NON-NLS-1$
  }

  public void setStorageArea(IResourceHandle value) {
    set("storageArea", handleOf(value)); //$NON-NLS-1$
  }

  public String getContextUri() {
    return (String) get("contextUri"); //$NON-NLS-1$
  }

  public void setContextUri(String value) {
    set("contextUri", value); //$NON-NLS-1$
  }

  public boolean isApplicationStorageArea() {
    // True when this object's EClass is the storage-area class or a subclass of it, so a plain
    // resource state answers false.
    return ResourcePackage.eINSTANCE.getApplicationStorageArea().isSuperTypeOf(eClass());
  }

  public String getChangeId() {
    return (String) get("changeId"); //$NON-NLS-1$
  }

  public void setChangeId(String value) {
    set("changeId", value); //$NON-NLS-1$
  }

  public String getCopiedFromUri() {
    return (String) get("copiedFromUri"); //$NON-NLS-1$
  }

  public void setCopiedFromUri(String value) {
    set("copiedFromUri", value); //$NON-NLS-1$
  }

  public IContributorHandle getCreator() {
    return (IContributorHandle) get("creator"); //$NON-NLS-1$
  }

  public void setCreator(IContributorHandle value) {
    set("creator", handleOf(value)); //$NON-NLS-1$
  }

  public Timestamp getCreated() {
    return timestampOf(get("created")); //$NON-NLS-1$
  }

  public void setCreated(Timestamp value) {
    set("created", value); //$NON-NLS-1$
  }

  public void setModifiedBy(IContributorHandle value) {
    // The modified-by, modified and working-copy features belong to the inherited item class, so
    // they are set through the repository package rather than by name.
    eSet(RepositoryPackage.eINSTANCE.getItem_ModifiedBy(), handleOf(value));
  }

  public void setModified(Timestamp value) {
    eSet(RepositoryPackage.eINSTANCE.getItem_Modified(), value);
  }

  public void setWorkingCopy(boolean value) {
    eSet(RepositoryPackage.eINSTANCE.getItem_WorkingCopy(), Boolean.valueOf(value));
  }
}
