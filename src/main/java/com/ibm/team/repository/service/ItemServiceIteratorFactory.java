package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Arrays;

/**
 * Makes iterators that fetch many items in batches, so that not all of them are held at once.
 */
public class ItemServiceIteratorFactory {

	/**
	 * The factory holds no state, so one shared instance serves all callers.
	 */
	public static final ItemServiceIteratorFactory INSTANCE = new ItemServiceIteratorFactory();

	/**
	 * The number of items fetched at a time.
	 */
	private static final int BATCH_SIZE = 100;

	private ItemServiceIteratorFactory() {
	}

	/**
	 * An iterator over the current states of the handles' items, in the order of the handles.
	 */
	public IItemServiceIterator createFetchItemsIterator(final IRepositoryItemService service, final IItemHandle[] handles, final String[] properties) {
		return new IItemServiceIterator() {
			private int position;
			private IItem[] batch = new IItem[0];
			private int batchStart;

			public boolean hasNext() {
				return position < handles.length;
			}

			public IItem next() throws TeamRepositoryException {
				// The empty first batch makes the first call fetch; after that, a fetch happens
				// once the position passes the batch's end.
				if (position >= batchStart + batch.length) {
					batchStart = position;
					// At most BATCH_SIZE handles: for 250 handles, batches start at 0, 100 and
					// 200, the last holding 50.
					IItemHandle[] batchHandles = Arrays.copyOfRange(handles, position, Math.min(handles.length, position + BATCH_SIZE));
					batch = new IItem[batchHandles.length];
					// Items come back without the missing or hidden ones, so each is matched to
					// its handle by id; unmatched slots stay null.
					for (IItem item : service.fetchItemsPermissionAware(batchHandles, properties).getRetrievedItems()) {
						for (int i = 0; i < batchHandles.length; i++) {
							// The null test keeps a second matching item from overwriting a slot
							// already filled.
							if (batch[i] == null && batchHandles[i].sameItemId(item)) {
								batch[i] = item;
								break;
							}
						}
					}
				}
				return batch[position++ - batchStart];
			}
		};
	}
}
