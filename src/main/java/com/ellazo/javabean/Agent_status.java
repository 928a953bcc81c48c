package com.ellazo.javabean;

/**
 * An agent's status in one call queue.
 */
public class Agent_status {

    String queue_number;

    public String getQueue_number() {
        return queue_number;
    }
}
