package app.net;

/**
 * Notified with the mode, account id and record id of a changed record.
 */
public interface RecordListener {
    void onRecordChanged(String mode, int account_id, int record_id, HttpManager.ResultListener callback);
}
