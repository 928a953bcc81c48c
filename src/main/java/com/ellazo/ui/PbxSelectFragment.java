package com.ellazo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ellazo.R;

import app.net.HttpManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the forwarding pickers: lists what the PBX answers as "number name" rows and returns the
 * row tapped to the settings screen, with RESULT_OK and EXTRA_NUMBER and EXTRA_NAME.
 */
public abstract class PbxSelectFragment extends BaseFragment
        implements HttpManager.ResultListener, AdapterView.OnItemClickListener {

    public static final String EXTRA_NUMBER = "pbx_select_number";
    public static final String EXTRA_NAME = "pbx_select_name";

    ListView listView;
    ArrayAdapter<String> adapter;
    /** {number, name} of each row. */
    final List<String[]> rows = new ArrayList<>();

    abstract int getTitle();

    /** Sends the list request with this fragment as its listener. */
    abstract void requestItems();

    /** {number, name} of one entry of the answer, or null to leave it out. */
    abstract String[] toRow(JSONObject item);

    /** The entries of an answer; the v16 lists hold them under "items". */
    JSONArray getItems(JSONObject body) throws JSONException {
        return body.getJSONArray("items");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_pbx_select, container, false);
        initTitleBar(view, getString(getTitle()), true);
        listView = (ListView) view.findViewById(R.id.pbx_select_list);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        requestItems();
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        data.putExtra(EXTRA_NUMBER, rows.get(position)[0]);
        data.putExtra(EXTRA_NAME, rows.get(position)[1]);
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    /**
     * Runs on the HTTP worker thread; the rows are added on the main thread. A body that fails to
     * parse adds nothing.
     */
    @Override
    public void onSuccess(HttpManager.RequestInfo requestInfo, Request request, int statusCode, Headers headers, String body) {
        final List<String[]> page = new ArrayList<>();
        try {
            JSONArray items = getItems(new JSONObject(body));
            for (int i = 0; i < items.length(); i++) {
                String[] row = toRow(items.getJSONObject(i));
                if (row != null) {
                    page.add(row);
                }
            }
        } catch (JSONException e) {
        }
        listView.post(new Runnable() {
            @Override
            public void run() {
                for (String[] row : page) {
                    rows.add(row);
                    adapter.add(row[0] + " " + row[1]);
                }
            }
        });
    }

    @Override
    public void onProgress(HttpManager.RequestInfo requestInfo, String filepath, long total, long current) {
    }

    @Override
    public void onFailure(HttpManager.RequestInfo requestInfo, Request request, String msg) {
    }
}
