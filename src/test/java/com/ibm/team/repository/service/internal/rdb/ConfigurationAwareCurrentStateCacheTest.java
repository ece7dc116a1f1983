/*
 * Checks that the configuration-aware current-state cache keeps a configuration-aware handle apart
 * from a plain handle of the same item. The test stores an item with a fresh state id through
 * replace within a fake transaction, then reads it back through its plain handle. It then looks
 * the item up through a proxy that differs from that handle only in answering true to
 * isConfigurationAware. A fresh service context is made current for the test, and the finally
 * block restores the one it replaced.
 */
package com.ibm.team.repository.service.internal.rdb;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.tests.internal.cache.FakeTransactionStatus;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * The keys of the configuration-aware current-state cache.
 */
public class ConfigurationAwareCurrentStateCacheTest {

	@Test
	public void nullConfigurationKeyIsApartFromThePlainKeyOfTheSameId() throws Exception {
		TeamServiceContext previous = TeamServiceContext.setCurrent(new TeamServiceContext(null, null));
		try {
			TransactionalStateCache states = new TransactionalStateCache(null);
			TransactionalConfigurationAwareCurrentStateCache currents = new TransactionalConfigurationAwareCurrentStateCache(null, null, null, states);
			ManagedItem item = (ManagedItem) ItemUtil.itemTypeFor(RepositoryPackage.eINSTANCE.getContributor()).createItem();
			item.setStateId(UUID.generate());
			FakeTransactionStatus txn = new FakeTransactionStatus();
			currents.replace(item, txn);

			IManagedItemHandle plain = (IManagedItemHandle) item.getItemHandle();
			// The plain handle must hit first, so the null expected next comes from the key alone
			// and not from an empty cache.
			assertNotNull(currents.getIfPresent(plain, txn, false));
			assertNull("a configuration-aware handle read in no configuration got the state cached for the plain handle",
					currents.getIfPresent(configurationAware(plain), txn, false));
			// Ends the fake transaction as committed once both lookups are done.
			txn.txnDone(true);
		} finally {
			TeamServiceContext.setCurrent(previous);
		}
	}

	/**
	 * @return a view of the handle that is configuration aware
	 */
	private static IManagedItemHandle configurationAware(final IManagedItemHandle handle) {
		// A dynamic proxy over the one interface: each call other than isConfigurationAware is
		// passed by reflection to the given handle, so id and type match the plain handle exactly.
		return (IManagedItemHandle) Proxy.newProxyInstance(IManagedItemHandle.class.getClassLoader(), new Class<?>[] { IManagedItemHandle.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("isConfigurationAware")) { //$NON-NLS-1$
					return Boolean.TRUE;
				}
				return method.invoke(handle, args);
			}
		});
	}
}
