/*
 * Lists the call rules of one account, whose id comes from the intent extra rule_account_id. The
 * user can open a rule for editing or add one in PortActivityAddCallRule, delete a rule through
 * its row's delete view, and reorder rules by dragging. Rules are read from the call rule
 * provider, highest rulepriority first, into callRules, which the adapter shows, and
 * onActivityResult reloads them after a successful edit. When a drag ends, the list order is
 * written back as priorities, and canDrag allows a drag only when the touch falls on a row's mover
 * icon.
 */
package com.ellazo.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import app.list.CallRuleAdapter;
import app.net.CallRule;
import app.phone.model.CursorUtils;

import com.ellazo.R;
import com.ellazo.database.DatabaseManager.CallRuleColumns;
import com.ellazo.view.DragListView;

import java.util.ArrayList;

public class PortActivityCallRules
		extends
			EllaZoBaseActivity
		implements
			View.OnClickListener,
			DragListView.DragModeJudgement,
			AdapterView.OnItemClickListener {
	/**
	 * Backing list shared with the adapter; each change to it in this class is followed by
	 * adapter.notifyDataSetChanged so the list view matches.
	 */
	ArrayList<CallRule> callRules = new ArrayList<CallRule>();
	CallRuleAdapter adapter = null;

	/**
	 * Stays -1 when the extra is missing; any value not above 0 skips both the initial load and
	 * the reload, leaving the list empty.
	 */
	private int accountId = -1;

	/**
	 * Compares screen coordinates: a view placed at (100, 200) and 50 by 40 in size gives the
	 * rectangle 100..150 by 200..240, and Rect.contains counts the left and top edges but not the
	 * right and bottom, so (150, 210) is outside.
	 */
	private boolean isPointInView(View view, int x, int y) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int left = location[0];
		int top = location[1];
		int right = left + view.getWidth();
		int bottom = top + view.getHeight();
		Rect rc = new Rect(left, top, right, bottom);
		return rc.contains(x, y);
	}

	/*
	 * 调整优先级
	 */
	@Override
    public void onDragEnd() {
		// Priorities are reassigned from the current list order so the top row gets the highest:
		// with three rules the rows get 3, 2 and 1, matching the rulepriority DESC order used when
		// loading. Only rows whose priority differs are written, one provider update per row, and
		// the in-memory rule is updated too so later comparisons use the stored value.
		ContentResolver resolver = getContentResolver();

		ContentValues values = new ContentValues(1);

		int len = callRules.size();
		for (int i = 0; i < len; i++) {
			CallRule rule = callRules.get(i);
			int oldPriority = rule.getRulePriority();
			int newPriority = len - i;

			if (oldPriority == newPriority) {
				continue;
			}
			// One ContentValues is reused across rows, so it is cleared before each put.
			values.clear();
			values.put("rulepriority", newPriority);

			Uri ruleUri = ContentUris.withAppendedId(
					CallRuleColumns.CONTENT_URI, rule.getId());
			resolver.update(ruleUri, values, null, null);
			rule.setRulePriority(newPriority);
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads on any successful result, whatever the request code; both starts in this
		// activity use request code 0.
		if(resultCode == RESULT_OK && accountId > 0){
			callRules.clear();
			// Same query as in onCreate: this account's rules, highest priority first.
			Cursor cursor = CursorUtils.query(
					getContentResolver(), CallRuleColumns.CONTENT_URI, null,
					"accountid=?", new String[]{""+accountId},"rulepriority DESC");
			while (CursorUtils.moveToNext(cursor)) {
				CallRule rule = CallRule.fromCursor(cursor);
				callRules.add(rule);
			}
			CursorUtils.close(cursor);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		// The delete view's tag carries the rule id; a missing or non-Integer tag makes the click
		// do nothing.
		if (v.getId() == R.id.callrule_item_del) {
			Object obj = v.getTag();
			if (obj == null || !(obj instanceof Integer)) {
				return;
			}
			int id = (Integer) v.getTag();
			CallRule r = null;
			for (CallRule rule : callRules) {
				if (rule.getId() == id) {
					r = rule;
					break;
				}
			}
			// The provider row is deleted even when no rule in the list has this id.
			if(r != null){
				callRules.remove(r);
			}

			Uri uri = ContentUris.withAppendedId(
					CallRuleColumns.CONTENT_URI, id);

			getContentResolver().delete(uri, null, null);
			adapter.notifyDataSetChanged();

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_setting_fragment_account_callrule);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
		if (toolbar != null) {
			toolbar.setBackgroundColor(getResources().getColor(
					R.color.ellazo_color_toobar_gray));
			toolbar.setTitle(R.string.callrules_tilte);
			toolbar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
			toolbar.setNavigationIcon(R.drawable.nav_back_ico);
			toolbar.setTitleMarginStart(0);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		accountId = getIntent().getIntExtra("rule_account_id", -1);

		adapter = new CallRuleAdapter(this, callRules, this);
		DragListView listView = (DragListView) findViewById(R.id.lv_fragment_callrules);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		// Whether a touch may start a drag on this list is decided by canDrag.
		listView.setDragModeJudgement(this);

		if(accountId > 0){
			Cursor cursor = CursorUtils.query(
					getContentResolver(), CallRuleColumns.CONTENT_URI, null,
					"accountid=?", new String[]{""+accountId},"rulepriority DESC");
			
			callRules.clear();
			while (CursorUtils.moveToNext(cursor)) {
				CallRule rule = CallRule.fromCursor(cursor);
				callRules.add(rule);
			}
			CursorUtils.close(cursor);			
		}
    	adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_callrule, menu);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos,
			long id) {

		// Editing passes the account and the clicked row's id, cast to int, as rule_id; adding
		// from the menu leaves rule_id out.
		Intent i = new Intent(PortActivityCallRules.this, PortActivityAddCallRule.class);
		i.putExtra("account_id", accountId);
		i.putExtra("rule_id", (int) id);
		startActivityForResult(i, 0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home :
				// Leaving with the back arrow reports RESULT_CANCELED to the activity that started
				// this one.
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.menu_add :
				Intent i = new Intent(PortActivityCallRules.this, PortActivityAddCallRule.class);
				i.putExtra("account_id", accountId);
				startActivityForResult(i, 0);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public synchronized boolean canDrag(View v, int position, int x, int y) {
		// Position -1 means the touch is not on a row, so no drag starts.
		if (v == null || position == -1) {
			return false;
		}
		// A drag starts only on the row's mover icon; x and y must be screen coordinates, since
		// isPointInView compares them against getLocationOnScreen.
		ImageView img = (ImageView) v.findViewById(R.id.callrule_item_mover);
		return isPointInView(img, x, y);
	}
}
