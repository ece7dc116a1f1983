package com.ibm.team.lpa.app.services;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.lpa.common.rdf.LPASchema;

/**
 * The applications this server knows: its friends, each named by its root services URL.
 */
public class ApplicationService {

	/**
	 * A model of lpa:Application resources with their title and domain (the friend's first OAuth
	 * domain, else its root services URL).
	 */
	public static Model getApplicationModel() {
		Model model = ModelFactory.createDefaultModel();
		model.setNsPrefixes(LPASchema.PREFIX_MAP);
		for (IFriend friend : FriendsConfig.getFriendsConfig().getFriends()) {
			String rootServices = friend.getRootServicesLocation().toString();
			// Friends with the same root services URL share one resource, which then holds each of
			// their titles and domains.
			Resource application = model.createResource(rootServices, LPASchema.Application);
			application.addProperty(LPASchema.title, friend.getTitle());
			// Only the first OAuth domain is used; any others are left out of the model.
			String domain = friend.getOauthDomainURIs().isEmpty() ? rootServices : friend.getOauthDomainURIs().get(0);
			application.addProperty(LPASchema.domain, model.createResource(domain));
		}
		return model;
	}
}
