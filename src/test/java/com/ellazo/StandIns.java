package com.ellazo;

import android.content.Context;
import android.os.Handler;

import app.net.ApiUrls;
import app.net.HttpManager;
import app.phone.model.PreferenceStore;

import com.ellazo.manager.Account;
import com.ellazo.manager.PresenceManager;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;

import standin.PbxServer;
import standin.PresenceServer;

/**
 * The PBX web API and presence stand-ins on 127.0.0.1, with the app's settings pointed at them.
 */
public class StandIns implements AutoCloseable {

    static final Path DATA = Paths.get("stubs/data/pbx.json");

    public final PbxServer pbx;
    public final PresenceServer presence;
    final Context context;

    StandIns(PbxServer pbx, PresenceServer presence, Context context) {
        this.pbx = pbx;
        this.presence = presence;
        this.context = context;
    }

    /**
     * Extension 101 of the stand-in data, as the account that registers; not saved yet.
     */
    public static Account account() {
        Account account = new Account();
        account.setUsername("101");
        account.setPassword("secret");
        account.setDomain("pbx.test");
        account.setActive(true);
        return account;
    }

    public static StandIns start(Context context) throws Exception {
        PbxServer pbx = new PbxServer(0, DATA);
        pbx.start();
        PresenceServer presence = new PresenceServer(0, DATA);
        presence.start();
        PreferenceStore prefs = PreferenceStore.getInstance();
        prefs.putString(context, ApiUrls.WEB_URL_KEY, "http://127.0.0.1:" + pbx.getPort());
        prefs.putString(context, "presence_url", "ws://127.0.0.1:" + presence.getPort());
        return new StandIns(pbx, presence, context);
    }

    /**
     * Ends the app's web API sessions as log out does, then waits until its requests are over and
     * their replies handled, on the thread that HttpManager hands them to, so that none reaches the
     * next test; a token that a late reply brought is dropped as well.
     */
    public static void endWebSessions(Context context) throws Exception {
        ApiUrls.clearSessions(context);
        Field field = HttpManager.class.getDeclaredField("handler");
        field.setAccessible(true);
        Handler replies = (Handler) field.get(HttpManager.getInstance());
        Dispatcher requests = HttpManager.getInstance().getOkHttpClient().dispatcher();
        for (int i = 0; i < 500; i++) {
            if (requests.runningCallsCount() == 0) {
                CountDownLatch handled = new CountDownLatch(1);
                replies.post(handled::countDown);
                handled.await(10, TimeUnit.SECONDS);
                if (requests.runningCallsCount() == 0) {
                    break;
                }
            }
            Thread.sleep(20);
        }
        ApiUrls.clearSessions(context);
    }

    /**
     * The app's presence connection closes first, so it never sees the server go away under it,
     * and its web API sessions end with the server, whose token the next one would not know.
     */
    @Override
    public void close() throws Exception {
        PresenceManager.getInstance().shutdown();
        endWebSessions(context);
        pbx.stop();
        presence.stop();
    }
}
