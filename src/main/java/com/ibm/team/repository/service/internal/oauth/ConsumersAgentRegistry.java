package com.ibm.team.repository.service.internal.oauth;

/**
 * The agents that act for the consumers while the provider runs. This server runs none: the
 * registry has only its life cycle.
 */
public class ConsumersAgentRegistry {

	private volatile boolean started;

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}
}
