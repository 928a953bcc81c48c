package com.ellazo;

import android.content.Context;

import app.net.ApiUrls;
import app.phone.model.PreferenceStore;

import com.ellazo.manager.Account;
import com.ellazo.manager.PresenceManager;

import java.nio.file.Path;
import java.nio.file.Paths;

import standin.PbxServer;
import standin.PresenceServer;

/**
 * The PBX web API and presence stand-ins on 127.0.0.1, with the app's settings pointed at them.
 */
public class StandIns implements AutoCloseable {

    static final Path DATA = Paths.get("stubs/data/pbx.json");

    public final PbxServer pbx;
    public final PresenceServer presence;

    StandIns(PbxServer pbx, PresenceServer presence) {
        this.pbx = pbx;
        this.presence = presence;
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
        return new StandIns(pbx, presence);
    }

    /**
     * The app's presence connection closes first, so it never sees the server go away under it.
     */
    @Override
    public void close() throws Exception {
        PresenceManager.getInstance().shutdown();
        pbx.stop();
        presence.stop();
    }
}
