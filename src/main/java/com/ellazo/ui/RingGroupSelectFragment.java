package com.ellazo.ui;

import com.ellazo.R;

import app.net.ApiUrls;
import app.phone.model.RingGroup;

import org.json.JSONObject;

/**
 * Picks a ring group as forwarding target.
 */
public class RingGroupSelectFragment extends PbxSelectFragment {

    @Override
    int getTitle() {
        return R.string.pbx_select_ring_group;
    }

    @Override
    void requestItems() {
        ApiUrls.getForwardTargets(ApiUrls.ApiOperation.PBX_RING_GROUPS, this);
    }

    @Override
    String[] toRow(JSONObject item) {
        RingGroup group = RingGroup.fromJson(item);
        return group == null ? null : new String[]{group.getExtensionNumber(), group.getName()};
    }
}
