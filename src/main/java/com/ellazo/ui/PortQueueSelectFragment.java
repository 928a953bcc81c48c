package com.ellazo.ui;

import com.ellazo.R;

import app.net.ApiUrls;
import app.phone.model.CallGroup;

import org.json.JSONObject;

/**
 * Picks a call queue as forwarding target.
 */
public class PortQueueSelectFragment extends PbxSelectFragment {

    @Override
    int getTitle() {
        return R.string.pbx_select_queue;
    }

    @Override
    void requestItems() {
        ApiUrls.getForwardTargets(ApiUrls.ApiOperation.PBX_CALL_QUEUES, this);
    }

    @Override
    String[] toRow(JSONObject item) {
        CallGroup queue = CallGroup.fromJson(item);
        return queue == null ? null : new String[]{queue.getExtensionNumber(), queue.getName()};
    }
}
