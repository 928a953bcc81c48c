/*
 * Sender base: sendMessage normalizes the number against the user's extension and passes the
 * target and message to the call manager's presence subscription.
 */
package app.net;

import app.phone.model.UserProfile;

import com.ellazo.manager.SipCallManager;

public abstract class AbstractSender extends BaseController {

    public abstract void dispatch(String number, String message);
    public void sendMessage(String number, String message, UserProfile user) {
        String target = SipUriParser.normalizeUri(user.getExtensionNumber(), number);
        SipCallManager.getInstance().subscribePresence(target, message);
    }
}
