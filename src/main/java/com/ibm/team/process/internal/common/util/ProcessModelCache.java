package com.ibm.team.process.internal.common.util;

import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.ModelGenerator;
import com.ibm.team.repository.common.UUID;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The specification models of the stored specification contents, by content id, the least
 * recently used dropped beyond the cache's size.
 */
public class ProcessModelCache {

	private final Map<UUID, AbstractModel> fModels;

	public ProcessModelCache(final int size) {
		// Access order (the third argument, true) makes get count as use, so the least recently
		// used model is the one dropped.
		fModels = new LinkedHashMap<UUID, AbstractModel>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			protected boolean removeEldestEntry(Map.Entry<UUID, AbstractModel> eldest) {
				// The call size() is the map's own size. The plain size is the constructor
				// argument, captured because it is final.
				return size() > size;
			}
		};
	}

	/**
	 * @return the model of the content, made from its XML on the first request
	 */
	public synchronized AbstractModel getProcessSpecificationModel(UUID contentId, String xml) {
		// Keyed by content id alone. The xml is parsed only on a miss, so a different xml under a
		// cached id is ignored.
		AbstractModel model = fModels.get(contentId);
		if (model == null) {
			model = ModelGenerator.createProcessSpecificationModel(xml);
			fModels.put(contentId, model);
		}
		return model;
	}

	public synchronized int size() {
		return fModels.size();
	}
}
