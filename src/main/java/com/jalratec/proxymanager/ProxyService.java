package com.jalratec.proxymanager;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * Routes TCP traffic through the stored proxy while started: proxy.sh starts redsocks for the proxy,
 * then the nat OUTPUT chain lets TCP to the proxy host pass and redirects all other TCP to redsocks.
 * Destroying the service tears both down.
 */
public class ProxyService extends Service {
    /**
     * redsocks' local port, as proxy.sh writes it into redsocks.conf.
     */
    static final int REDSOCKS_PORT = 8123;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String host = settings.getString("host", "");
        String cmd = "/data/data/com.jalratec.proxymanager/proxy.sh start " + settings.getString("proxyType", "http")
                + " " + host + " " + settings.getString("port", "");
        if (settings.getBoolean("isAuth", false)) {
            cmd += " " + settings.getString("user", "") + " " + settings.getString("password", "");
        }
        Utils.runRootCommand(cmd);
        String iptables = Utils.getIptables();
        Utils.runRootCommand(iptables + " -t nat -A OUTPUT -p tcp -d " + host + " -j RETURN");
        Utils.runRootCommand(iptables + " -t nat -A OUTPUT -p tcp -j REDIRECT --to-ports " + REDSOCKS_PORT);
        Utils.setWorked(true);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Utils.runRootCommand(Utils.getIptables() + " -t nat -F OUTPUT");
        Utils.runRootCommand("/data/data/com.jalratec.proxymanager/proxy.sh stop");
        Utils.setWorked(false);
        super.onDestroy();
    }
}
