/*
 * Fills the forwarding picker with extensions, fetched in pages of PAGE_SIZE from the v12
 * extensions API. Each full page requests the next one before its own rows are shown, so loading
 * goes on until a page comes back short.
 */
package com.ellazo.ui;

import com.ellazo.R;

import app.net.ApiUrls;
import app.net.HttpManager;
import app.phone.model.Extension;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks an extension as forwarding target, from the v12 extension list read page by page.
 */
public class ExtensionSelectFragment extends PbxSelectFragment {

    static final int PAGE_SIZE = 100;
    /**
     * 1-based, and raised before each follow-up request.
     */
    int page = 1;

    @Override
    int getTitle() {
        return R.string.pbx_select_extension;
    }

    @Override
    void requestItems() {
        ApiUrls.getExtensions(new HttpManager.RequestInfo(ApiUrls.ApiOperation.PBX_EXTENSIONS),
                String.valueOf(page), String.valueOf(PAGE_SIZE), null, this);
    }

    /**
     * A full page asks for the next one.
     */
    @Override
    JSONArray getItems(JSONObject body) throws JSONException {
        JSONArray items = body.getJSONArray("extensions");
        // Example: 250 extensions load as page 1 (100), page 2 (100) and page 3 (50). A last page
        // of exactly 100 still asks for one more, which comes back empty.
        if (items.length() == PAGE_SIZE) {
            page++;
            requestItems();
        }
        return items;
    }

    @Override
    String[] toRow(JSONObject item) {
        Extension extension = Extension.fromJson(item);
        // Entries that Extension can't read are left out of the list.
        return extension == null ? null : new String[]{extension.getExtensionNumber(), extension.getName()};
    }
}
