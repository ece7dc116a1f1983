/*
 * Makes the filter DTOs: create maps each of the package's two concrete EClasses, compared by
 * identity, to its implementation class, and the typed create methods pass those EClasses in and
 * cast what comes back.
 */
package com.ibm.team.reports.common.internal.dto;

import com.ibm.team.reports.common.internal.dto.impl.LogicalOperatorDTOImpl;
import com.ibm.team.reports.common.internal.dto.impl.RelationalOperatorDTOImpl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the objects of the reports' DTO package.
 */
public class ReportsDtoFactory extends EFactoryImpl {

	public static final ReportsDtoFactory eINSTANCE = init();

	/**
	 * The package's eINSTANCE is still null when this runs inside the package's own constructor,
	 * so a new factory is made then.
	 */
	private static ReportsDtoFactory init() {
		ReportsDtoPackage pkg = ReportsDtoPackage.eINSTANCE;
		return pkg != null ? (ReportsDtoFactory) pkg.getEFactoryInstance() : new ReportsDtoFactory();
	}

	ReportsDtoFactory() {
	}

	@Override
	public EObject create(EClass eClass) {
		if (eClass == ReportsDtoPackage.eINSTANCE.getLogicalOperatorDTO()) {
			return new LogicalOperatorDTOImpl(eClass);
		}
		if (eClass == ReportsDtoPackage.eINSTANCE.getRelationalOperatorDTO()) {
			return new RelationalOperatorDTOImpl(eClass);
		}
		return super.create(eClass);
	}

	public LogicalOperatorDTO createLogicalOperatorDTO() {
		return (LogicalOperatorDTO) create(ReportsDtoPackage.eINSTANCE.getLogicalOperatorDTO());
	}

	public RelationalOperatorDTO createRelationalOperatorDTO() {
		return (RelationalOperatorDTO) create(ReportsDtoPackage.eINSTANCE.getRelationalOperatorDTO());
	}
}
