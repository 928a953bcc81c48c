package com.ellazo.javabean;

import java.util.List;

/**
 * The extension_agent_status event: an agent's status in each of its call queues.
 */
public class CallQueueStatus {

    String extension;
    List<Agent_status> agent_status;

    public String getExtension() {
        return extension;
    }

    public List<Agent_status> getAgent_status() {
        return agent_status;
    }
}
