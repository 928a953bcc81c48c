package app.net;

import android.database.Cursor;

import app.phone.model.CursorUtils;

/**
 * One dial rule of an account (callrule row): a number that starts with the matcher prefix loses
 * the delete prefix from its start and gets the add prefix in front. Rules with a higher
 * rulepriority are tried first.
 */
public class CallRule {
    int id;
    String name;
    String prefix;
    String addPrefix;
    String delPrefix;
    int rulePriority;
    boolean enabled;

    public static CallRule fromCursor(Cursor cursor) {
        CallRule rule = new CallRule();
        rule.id = cursor.getInt(CursorUtils.getColumnIndex(cursor, "_id"));
        rule.name = cursor.getString(CursorUtils.getColumnIndex(cursor, "rulename"));
        rule.prefix = cursor.getString(CursorUtils.getColumnIndex(cursor, "rulematcher"));
        rule.addPrefix = cursor.getString(CursorUtils.getColumnIndex(cursor, "addprefix"));
        rule.delPrefix = cursor.getString(CursorUtils.getColumnIndex(cursor, "delprefix"));
        rule.rulePriority = cursor.getInt(CursorUtils.getColumnIndex(cursor, "rulepriority"));
        rule.enabled = cursor.getInt(CursorUtils.getColumnIndex(cursor, "ruleenable")) > 0;
        return rule;
    }

    /**
     * The number as this rule dials it.
     */
    public String apply(String number) {
        if (!StringUtils.isEmpty(delPrefix) && number.startsWith(delPrefix)) {
            number = number.substring(delPrefix.length());
        }
        return StringUtils.isEmpty(addPrefix) ? number : addPrefix + number;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getAddPrefix() {
        return addPrefix;
    }

    public String getDelPrefix() {
        return delPrefix;
    }

    public int getRulePriority() {
        return rulePriority;
    }

    public void setRulePriority(int rulePriority) {
        this.rulePriority = rulePriority;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
