package com.ibm.team.repository.service.internal.dataaccess.read2;

import com.ibm.team.repository.common.model.Auditable;

import java.util.Iterator;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;

/**
 * Marks the auditable states read together with the current state id of their item: whether each
 * is the current state. The mark is an adapter on the state.
 */
public final class AuditableReader {

	private AuditableReader() {
	}

	/**
	 * @param current 1 if the state is the current state of its item, 0 if not
	 */
	public static void addAuditableStateAdapter(Auditable auditable, int current) {
		// Drops any earlier mark first, so a state that is read again carries exactly one mark,
		// the latest.
		for (Iterator<Adapter> it = auditable.eAdapters().iterator(); it.hasNext();) {
			if (it.next() instanceof AuditableStateAdapter) {
				it.remove();
			}
		}
		// Any value other than 1 marks an earlier state.
		auditable.eAdapters().add(new AuditableStateAdapter(current == 1));
	}

	private static class AuditableStateAdapter extends AdapterImpl {

		private final boolean current;

		AuditableStateAdapter(boolean current) {
			this.current = current;
		}

		@Override
		public String toString() {
			return current ? "current state" : "earlier state"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		public boolean isAdapterForType(Object type) {
			// Lookups by the type AuditableReader.class find this mark and no other adapter.
			return type == AuditableReader.class;
		}
	}
}
