/*
 * Callback that receives an account with either a feature-code response body or a failure message.
 */
package app.net;

import com.ellazo.manager.Account;

public interface FeatureCodeListener {
    void onFeatureCodeResult(Account account, String result);
}
