package app.net;

import android.content.Context;

import com.ellazo.manager.Account;

import java.util.HashMap;

/**
 * A one-off job run for an account after it registered (ComponentRegistry.createFeatureCodeCommand). With a
 * listener set, the job's result goes to it.
 */
public abstract class ContactCommand {
    FeatureCodeListener listener;

    public abstract void execute(Account account, Context context, HashMap<String, String> params);
}
