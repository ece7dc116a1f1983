/*
 * Sets up a project area from its process definition. Each content-valued entry of the
 * definition's process data that the area lacks is passed through copyContent into the area. The
 * definition's name, summary and details become the area's process description. The area is then
 * saved through the item service, and the saved area is returned. With a null definition the area
 * is saved as it is.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.ProcessDescription;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Copies the process data of the definition (its specification and other contents) into the
 * project area, where the area holds none of that key yet, describes the area's process by the
 * definition's name and description, and saves the area.
 */
public class DefaultProcessDataInitializer implements IProcessDataInitializer {

	private final ServerProcessContext fContext;

	public DefaultProcessDataInitializer(ServerProcessContext context) {
		fContext = context;
	}

	public IProjectArea initializeProcessData(IProjectArea projectArea, IProcessDefinition definition) throws TeamRepositoryException {
		if (definition != null && definition.getProcessData() != null) {
			Map areaData = projectArea.getProcessData();
			for (Iterator iterator = definition.getProcessData().entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				// A key the area already holds keeps the area's own value, and entries whose value
				// is not content are skipped.
				if (entry.getValue() instanceof IContent && !areaData.containsKey(entry.getKey())) {
					areaData.put(entry.getKey(), ProcessItemSaveUtil.copyContent((IContent) entry.getValue(), fContext.getContentService(), null));
				}
			}
		}
		if (definition != null) {
			ProcessDescription description = (ProcessDescription) EcoreUtil.create(ProcessPackage.eINSTANCE.getProcessDescription());
			// The name is set through the model's generic feature setter, looked up by feature
			// name.
			description.eSet(description.eClass().getEStructuralFeature("name"), definition.getName()); //$NON-NLS-1$
			// definition.getDescription() must not be null here; only its details are checked for
			// null.
			description.setSummary(definition.getDescription().getSummary());
			if (definition.getDescription().getDetails() != null) {
				description.setDetails(ProcessItemSaveUtil.copyContent(definition.getDescription().getDetails(), fContext.getContentService(), null));
			}
			((ProjectArea) projectArea).setInternalProcessDescription(description);
		}
		return (IProjectArea) fContext.getItemService().saveItem(projectArea);
	}
}
