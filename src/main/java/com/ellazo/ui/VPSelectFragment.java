package com.ellazo.ui;

import com.ellazo.R;

import app.net.ApiUrls;
import app.phone.model.Extension;

import org.json.JSONObject;

/**
 * Picks a virtual receptionist as forwarding target; its entries have an extension's keys (id,
 * name, status, extension_number).
 */
public class VPSelectFragment extends PbxSelectFragment {

    @Override
    int getTitle() {
        return R.string.pbx_select_vr;
    }

    @Override
    void requestItems() {
        ApiUrls.getForwardTargets(ApiUrls.ApiOperation.PBX_VIRTUAL_RECEPTIONISTS, this);
    }

    @Override
    String[] toRow(JSONObject item) {
        Extension receptionist = Extension.fromJson(item);
        return receptionist == null ? null : new String[]{receptionist.getExtensionNumber(), receptionist.getName()};
    }
}
