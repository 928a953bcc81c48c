package app.net;

/**
 * Asked for a page of records: the filter, how many to take and how many to skip.
 */
public interface RecordListener {
    void onRecordChanged(String filter, int limit, int offset, HttpManager.ResultListener callback);
}
