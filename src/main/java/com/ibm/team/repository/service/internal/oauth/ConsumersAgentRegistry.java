package com.ibm.team.repository.service.internal.oauth;

/**
 * The agents that act for the consumers while the provider runs. This server runs none, so the
 * registry has only its life cycle, started and stopped with the provider.
 */
public class ConsumersAgentRegistry {

	/**
	 * Does nothing, so the provider may call start and stop any number of times.
	 */
	public void start() {
		// no agents to start
	}

	public void stop() {
		// no agents to stop
	}
}
