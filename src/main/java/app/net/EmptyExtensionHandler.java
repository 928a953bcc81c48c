package app.net;

import android.content.Context;

import com.ellazo.manager.Account;

import java.util.HashMap;

/**
 * Its execute step adds no parameters and ignores account and context.
 */
public class EmptyExtensionHandler extends ContactCommand{
    @Override
    public void execute(Account account, Context context, HashMap<String, String> params) {
    }
}
