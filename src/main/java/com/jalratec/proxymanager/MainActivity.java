/*
 * Drives the main screen of a root-based proxy manager. It keeps host, port, user, password, proxy
 * type and an auth flag in default SharedPreferences, shows them in rows, and edits them through
 * dialogs that commit straight back to preferences and then redraw the rows through
 * updateProxyDisplay. A click on the proxy row or toggle runs updateSetting, which validates the
 * settings, checks root through Utils, starts or stops ProxyService and stores the outcome under
 * "isRunning" for updateViews to draw. On launch, bundled assets are copied into the app's data
 * directory and marked executable once per version name; a stored running flag with nothing
 * reported working by Utils triggers a background teardown and re-copy. The fetch row runs
 * retrieveTask, which downloads a proxy list, tests shuffled candidates and passes the first
 * working one to fetchDone, which may then show a loaded interstitial ad.
 */
package com.jalratec.proxymanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Message for the dialog built in onCreateDialog; it keeps this default text unless assigned
     * elsewhere.
     */
    private static String mError_Info = "Application Error: Unknown reason.";

    /**
     * Default list location, used by doInBackground only when the "proxyUrl" preference is absent.
     */
    private static String PROXY_URL = "https://proxies.example/proxy.list";

    /**
     * Assigned in onCreate before any view is wired, so every listener and helper below that reads
     * or writes preferences relies on onCreate having run first.
     */
    SharedPreferences settings;
    private ToggleButton mProxy;
    private TextView mHost, mPort, mUser, mPass, mProxyType;
    private ToggleButton mAuth;
    /**
     * Edit icons beside each setting row; onCreate gives them tags 2 to 6 so notifyListener can
     * tell them apart.
     */
    private ImageView ivHost, ivPort, ivUser, ivPass, ivProxyType;

    private String[] proxy_scopes_list;
    private AdView adView;

    /**
     * Stays null until the load callback in onCreate delivers an ad, and is reset to null if
     * loading fails, so fetchDone shows it only when one is ready.
     */
    private InterstitialAd interstitial;

    /**
     * Fires on every change of the checked state, whether from a user click or from setChecked in
     * code, so the toggle's on/off background always follows its checked state.
     */
    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateAuthToggleButton((ToggleButton) buttonView, isChecked);
        }
    };
    /**
     * An AsyncTask instance can be executed only once, so each click builds a new task; a
     * still-running earlier task is cancelled first so two fetches do not race to call fetchDone.
     */
    private OnClickListener fetchListener = new OnClickListener() {
        public void onClick(View v) {
            // Cancelling with true also interrupts the background thread; the old task then gets
            // onCancelled instead of onPostExecute.
            if (mRetrieveTask != null && mRetrieveTask.getStatus() == AsyncTask.Status.RUNNING) {
                mRetrieveTask.cancel(true);
            }
            mRetrieveTask = new retrieveTask(MainActivity.this);
            mRetrieveTask.execute();
        }
    };

    /**
     * Becomes the installed version name in initProxy, or stays "NONE" if the lookup fails; it is
     * used as a preference key marking that assets were copied for this version.
     */
    private String mVersionName = "NONE";
    retrieveTask mRetrieveTask = null;

    /**
     * Dispatches on the Integer tag that onCreate sets on each view before attaching this
     * listener: 1 is the proxy row, 2 to 6 the edit icons, 7 the auth toggle and 8 the auth row.
     */
    private OnClickListener notifyListener = new OnClickListener() {
        public void onClick(View v) {
            switch ((Integer) v.getTag()) {
                case 1:
                    // updateViews runs after updateSetting so the toggle shows the stored
                    // "isRunning" result, not just the state flipped by the click.
                    updateSetting();
                    updateViews();
                    break;
                case 2:
                    setProxyHost();
                    break;
                case 3:
                    setProxyPort();
                    break;
                case 4:
                    setAuthUser();
                    break;
                case 5:
                    setAuthPass();
                    break;
                case 6:
                    setProxyType();
                    break;
                case 7:
                    // The toggle's own click has already flipped its checked state; enableAuth
                    // flips the stored flag to match and shows or hides the credential rows.
                    enableAuth();
                    break;
                // A click on the row does not change the toggle's checked state, so it is set here
                // from the stored flag, and checkListener redraws the background. For tag 7 the
                // toggle's own click already did that.
                case 8: {
                    enableAuth();
                    boolean isAuth = settings.getBoolean("isAuth", false);
                    mAuth.setChecked(isAuth);
                    break;
                }
            }
        }
    };
    /**
     * Used for the proxy toggle itself. The click flips the toggle's checked state, but
     * updateViews then resets it from the "isRunning" preference that updateSetting just stored.
     */
    private OnClickListener proxyChangedListener = new OnClickListener() {
        public void onClick(View v) {
            updateSetting();
            updateViews();
        }
    };

    /**
     * Opens the store page for the package id appended to MARKET_LINK; any exception, such as no
     * activity able to handle the link, is swallowed so the screen stays up.
     */
    public void gotoProDownload() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_LINK + "com.jalratec.proxymanager.pro")));
        } catch (Exception e) {
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proxy);
        // Must come before the listeners and initProxy below, which all read this field.
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.show_enable_proxy);
        backLayout.setTag(1);
        backLayout.setOnClickListener(notifyListener);
        mProxy = (ToggleButton) findViewById(R.id.proxy_toggle);
        mProxy.setTag(1);
        mProxy.setOnClickListener(proxyChangedListener);
        mHost = (TextView) findViewById(R.id.host_hint);
        mPort = (TextView) findViewById(R.id.port_hint);
        mUser = (TextView) findViewById(R.id.user_hint);
        mPass = (TextView) findViewById(R.id.pass_hint);
        mProxyType = (TextView) findViewById(R.id.proxy_type_hint);

        ivHost = (ImageView) findViewById(R.id.edit_host);
        ivHost.setTag(2);
        ivHost.setOnClickListener(notifyListener);
        ivPort = (ImageView) findViewById(R.id.edit_port);
        ivPort.setTag(3);
        ivPort.setOnClickListener(notifyListener);
        ivUser = (ImageView) findViewById(R.id.edit_user);
        ivUser.setTag(4);
        ivUser.setOnClickListener(notifyListener);
        ivPass = (ImageView) findViewById(R.id.edit_pass);
        ivPass.setTag(5);
        ivPass.setOnClickListener(notifyListener);
        ivProxyType = (ImageView) findViewById(R.id.edit_proxy_type);
        ivProxyType.setTag(6);
        ivProxyType.setOnClickListener(notifyListener);

        mAuth = (ToggleButton) findViewById(R.id.auth_toggle);
        mAuth.setTag(7);
        // The toggle gets both listeners: the checked-change one redraws its background, and the
        // click one flips the stored auth flag through notifyListener.
        mAuth.setOnCheckedChangeListener(checkListener);
        mAuth.setOnClickListener(notifyListener);

        RelativeLayout authLayout = (RelativeLayout) findViewById(R.id.show_enable_auth);
        authLayout.setTag(8);
        authLayout.setOnClickListener(notifyListener);

        RelativeLayout showAbout = (RelativeLayout) findViewById(R.id.about_linear);
        showAbout.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                show_about();
            }
        });

		RelativeLayout fetchLayout = (RelativeLayout) findViewById(R.id.fetch_proxy);
		fetchLayout.setOnClickListener(fetchListener);
        // Runs before the running check so the version key is settled first; asset copying happens
        // on its own thread and does not block this method.
        initProxy();
        // Utils.isWorked decides the stored flag. When it reports false but a true "isRunning"
        // flag was left from before, recovery tears the proxy down in the background, and the flag
        // is then cleared.
        if (Utils.isWorked()) {
            settings.edit().putBoolean("isRunning", true).commit();
        } else {
            if (settings.getBoolean("isRunning", false)) {
                recovery();
            }
            settings.edit().putBoolean("isRunning", false).commit();
        }

        // Init ads
        MobileAds.initialize(this);

        // One request object serves both the banner and the interstitial load.
        AdRequest adRequest = new AdRequest.Builder().build();

        adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(adRequest);

        // Loading is asynchronous; the callback fills or clears the interstitial field some time
        // after onCreate returns.
        InterstitialAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        interstitial = interstitialAd;
                    }
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitial = null;
                    }
                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps a fetch that finishes later from calling fetchDone on a destroyed
        // activity, since a cancelled AsyncTask runs onCancelled instead of onPostExecute.
        if (mRetrieveTask != null && !mRetrieveTask.isCancelled()) {
            mRetrieveTask.cancel(true);
        }
    }

    /**
     * Runs on a new thread because it waits on root commands and file copies. It stops the
     * service, then tears down the proxy state, then copies and re-marks the assets.
     */
    private void recovery() {
        Thread thread = new Thread() {
            public void run() {
                try {
                    stopService(new Intent(MainActivity.this, ProxyService.class));
                } catch (Exception e) {
                }
                destroyProxy();
                setupAsset();
            }
        };
        thread.start();
    }

    /**
     * The preference keyed by the version name records whether assets were copied for this
     * version. It is set only after setupAsset returns, so a process killed mid-copy repeats the
     * copy on the next launch.
     */
    public void initProxy() {
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mVersionName = pinfo.versionName;
        } catch (NameNotFoundException e) {
        }

        boolean isCopied = settings.getBoolean(mVersionName, false);
        if (!isCopied) {
            Thread thread = new Thread() {
                public void run() {
                    setupAsset();
                    settings.edit().putBoolean(mVersionName, true).commit();
                }
            };
            thread.start();
        }

    }

    /**
     * Copies every bundled asset into the data directory, then marks the five helper files there
     * as executable with chmod 755.
     */
    private void setupAsset() {
        CopyAssets();
        Utils.runCommand("chmod 755 /data/data/com.jalratec.proxymanager/iptables");
        Utils.runCommand("chmod 755 /data/data/com.jalratec.proxymanager/redsocks");
        Utils.runCommand("chmod 755 /data/data/com.jalratec.proxymanager/proxy.sh");
        Utils.runCommand("chmod 755 /data/data/com.jalratec.proxymanager/cntlm");
        Utils.runCommand("chmod 755 /data/data/com.jalratec.proxymanager/tproxy");
    }

    /**
     * Tears down leftover proxy state. It deletes the DNS cache file, then as root flushes the NAT
     * OUTPUT chain with the iptables path from Utils, runs the helper script's stop action, and
     * kills the process whose id is in the pid file.
     */
    private void destroyProxy() {
        try {
            File mDNSCache = new File("/data/data/com.jalratec.proxymanager/cache/dnscache");
            if (mDNSCache.exists()) {
                mDNSCache.delete();
            }
        } catch (Exception e) {
        }
        String iptables = Utils.getIptables();
        Utils.runRootCommand(iptables + " -t nat -F OUTPUT");
        String cmd = "/data/data/com.jalratec.proxymanager/proxy.sh stop";
        Utils.runRootCommand(cmd);
        Utils.runRootCommand("kill -9 `cat /data/data/com.jalratec.proxymanager/tproxy.pid`");

    }

    /**
     * Copies each entry of the asset root into the data directory under the same name, overwriting
     * any existing file. A failure on one entry is logged and the loop moves on to the next.
     */
    private void CopyAssets() {
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
        }
        for (int i = 0; i < files.length; i++) {
            Log.d("PP", "name=" + files[i]);
            // Try-with-resources closes both streams even when copyFile throws part-way.
            try (InputStream in = assetManager.open(files[i]);
                 OutputStream out = new FileOutputStream("/data/data/com.jalratec.proxymanager/" + files[i])) {
                copyFile(in, out);
                out.flush();
            } catch (Exception e) {
                Log.d("PP", "err2=" + e.getLocalizedMessage());
            }
        }

    }

    /**
     * Reports a first run when "first_run" is missing or true, and also when "orig_provider"
     * contains no comma. For example, first_run false with orig_provider "a" gives true, while
     * "a,b" gives false.
     */
    public boolean isFirstTimeRunning() {
        boolean first_run = settings.getBoolean("first_run", true);
        if (!first_run) {
            if (settings.getString("orig_provider", "").indexOf(",") < 0) {
                first_run = true;
            }
        }
        return first_run;

    }

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1; it closes neither stream, so the
     * caller owns both.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);

        }

    }

    /**
     * Builds the same dialog whatever the id. It cannot be cancelled, and both buttons and any key
     * press finish the activity; onKey returns true, so every key event is consumed.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.unlicensed_dialog_title)
                .setMessage(mError_Info).setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Intent viewmarket = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id="
                                + getPackageName()));
                        startActivity(viewmarket);
                        MainActivity.this.finish();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                    }
                }).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {

                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        MainActivity.this.finish();
                        return true;
                    }
                }).create();
        return dialog;

    }

    public boolean checkProxySettings() {

        String host = settings.getString("host", "");
        String port = settings.getString("port", "");

        boolean validPort = port.matches("[0-9]*");
        IPAddressValidator validator = new IPAddressValidator();
        boolean validHost = validator.validate(host);
        if (!validPort) {
            return false;
        }
        if (!validHost) {
            return false;
        }
        return true;
    }

    /**
     * Flips only the stored flag and the visibility of the credential rows; callers that need the
     * toggle's checked state to match must set it themselves, as case 8 does.
     */
    public void enableAuth() {
        boolean isAuth = settings.getBoolean("isAuth", false);
        isAuth = !isAuth;
        settings.edit().putBoolean("isAuth", isAuth).commit();
        toggleAuth(isAuth);
    }

    public void fetchDone(boolean success, String proxy) {
		/* notify fetch completed with result:
         *  success: true - fetch OK; false - fetch fail
         * 	proxy:   fetched proxy  - "203.0.113.22:80"
         */

        if (success) {
            String[] split = proxy.split(":");
            Editor ed = settings.edit();
            ed.putString("host", split[0]);
            ed.putString("port", split[1]);
            // Type is forced to http and auth switched off because checkProxy tested the candidate
            // only as an HTTP proxy without credentials.
            ed.putString("proxyType", "http");
            ed.putBoolean("isAuth", false);
            ed.commit();
            // Redrawing also unchecks the auth toggle and hides the credential rows, matching the
            // flag committed above.
            updateProxyDisplay();
            Toast.makeText(this, getResources().getString(R.string.pickup_ok), Toast.LENGTH_LONG).show();
            // Shown only when an interstitial has finished loading.
            if (interstitial != null) {
                interstitial.show(this);
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.pickup_fail), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Returns the version string resource, a space and the installed version name, or only the
     * resource text if the package lookup fails.
     */
    private String getVersion() {
        String version = getString(R.string.version);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            version = version + " " + info.versionName;
        } catch (NameNotFoundException e) {
        }
        return version;
    }

    /**
     * True only when the package named here is installed, because getPackageInfo throws
     * NameNotFoundException for an unknown package.
     */
    public boolean isAmazonAppstoreInstalled() {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo("com.amazon.venezia", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads preferences on every resume, so the rows and the proxy toggle reflect values
        // changed while the screen was hidden.
        updateProxyDisplay();
        updateViews();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        // The banner is paused before the activity's own pause handling and resumed after it in
        // onResume.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    public static final String MARKET_LINK = "https://market.android.com/details?id=";

    public void rateme() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_LINK + "com.jalratec.proxymanager")));
        } catch (Exception e) {
        }
    }

    /**
     * Works as a toggle: if Utils.isWorked reports a running proxy it stops the service and
     * returns false, otherwise it starts the service and returns true unless startService throws.
     * The result is the new running state that updateSetting stores.
     */
    public boolean serviceStart() {

        if (Utils.isWorked()) {
            try {
                stopService(new Intent(this, ProxyService.class));
            } catch (Exception e) {
            }
            return false;
        } else {
            try {
                startService(new Intent(this, ProxyService.class));
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * The password variation masks typed characters. Any text, including an empty one, is stored
     * on OK without checks, and an empty value is later shown as not set.
     */
    public void setAuthPass() {
        String password = settings.getString("password", "");
        final EditText inputServer = new EditText(this);
        inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inputServer.setHint(R.string.password_summary);
        inputServer.setText(password);
        new AlertDialog.Builder(this).setTitle(R.string.password).setView(inputServer)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String text = inputServer.getText().toString();
                        settings.edit().putString("password", text).commit();
                        updateProxyDisplay();

                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * The user name is stored exactly as typed, with no validation; cancel leaves the stored value
     * unchanged.
     */
    public void setAuthUser() {
        String user = settings.getString("user", "");
        final EditText inputServer = new EditText(this);
        inputServer.setHint(R.string.user_summary);
        inputServer.setText(user);
        new AlertDialog.Builder(this).setTitle(R.string.user).setView(inputServer)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String text = inputServer.getText().toString();
                        settings.edit().putString("user", text).commit();
                        updateProxyDisplay();

                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * The phone keypad offers digits and dots. Only text passing IPAddressValidator is stored;
     * anything else shows a toast and keeps the old host.
     */
    public void setProxyHost() {
        String host = settings.getString("host", "");
        final EditText inputServer = new EditText(this);
        inputServer.setInputType(InputType.TYPE_CLASS_PHONE);
        inputServer.setHint(R.string.host_hint);
        inputServer.setText(host);
        new AlertDialog.Builder(this).setTitle(R.string.host_summary).setView(inputServer)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String text = inputServer.getText().toString();
                        IPAddressValidator validator = new IPAddressValidator();
                        if (validator.validate(text)) {
                            settings.edit().putString("host", text).commit();
                            updateProxyDisplay();
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.invalidhost), Toast.LENGTH_LONG).show();
                        }

                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Only digits are accepted. An empty entry also matches the pattern and is stored, then shown
     * as not set.
     */
    public void setProxyPort() {
        String port = settings.getString("port", "");
        final EditText inputServer = new EditText(this);
        inputServer.setInputType(InputType.TYPE_CLASS_PHONE);
        inputServer.setHint(R.string.port_hint);
        inputServer.setText(port);
        new AlertDialog.Builder(this).setTitle(R.string.port_summary).setView(inputServer)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String text = inputServer.getText().toString();

                        boolean validPort = text.matches("[0-9]*");
                        if (validPort) {
                            settings.edit().putString("port", text).commit();
                            updateProxyDisplay();
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.invalidhost), Toast.LENGTH_LONG).show();
                        }

                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * The type is stored in lower case but the entries are compared in upper case, so "socks5"
     * preselects "SOCKS5". When no entry matches, the first entry stays preselected.
     */
    public void setProxyType() {
        String value = settings.getString("proxyType", "http");
        value = value.toUpperCase();
        final String[] type_entries = getResources().getStringArray(R.array.proxy_type_entry);
        int checked = 0;
        int index = 0;
        for (String entry : type_entries) {
            if (entry.equals(value)) {
                checked = index;
                break;
            }
            index++;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.proxy_type);
        // The item listener is null, so a tap only moves the check mark, and the choice is read
        // when OK is pressed.
        dialog.setSingleChoiceItems(R.array.proxy_type_entry, checked, null);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The dialog object can still be read after dismiss; its list view holds the
                // position checked when OK was pressed.
                int selection = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                String s = type_entries[selection];
                // Stored in lower case to match the "http" default here and the value fetchDone
                // writes.
                settings.edit().putString("proxyType", s.toLowerCase()).commit();
                updateProxyDisplay();
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    /**
     * Fills the share text resource with the store link and opens a chooser for plain-text
     * sharing; any exception is ignored.
     */
    private void shareApp() {
        try {
            String text = String.format(getString(R.string.share_info), MARKET_LINK + "com.jalratec.proxymanager");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } catch (Exception e) {
        }

    }

    /**
     * Inflates the about layout, fills in the version text, and wires the rate and share controls
     * before showing it.
     */
    public void show_about() {
        View view = View.inflate(this, R.layout.about_dialog, null);
        TextView tv = (TextView) view.findViewById(R.id.version);
        String versionString = getVersion();
        tv.setText(versionString);
        Button rateme = (Button) view.findViewById(R.id.rate);
        rateme.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                rateme();
            }
        });
        ImageView share = (ImageView) view.findViewById(R.id.share);
        share.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                shareApp();
            }
        });
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(view);
        // Any key event, including a key-up, dismisses the dialog; returning false lets the event
        // carry on to default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                dialog.dismiss();
                return false;
            }
        });
        dialog.show();
    }

    /**
     * Shows or hides the user row, password row and their separator together; GONE also removes
     * their space from the layout.
     */
    private void toggleAuth(boolean on) {
        RelativeLayout authUser = (RelativeLayout) findViewById(R.id.show_auth_user);
        RelativeLayout authPass = (RelativeLayout) findViewById(R.id.show_auth_pwd);
        View separatorD = findViewById(R.id.line_d);

        if (on) {
            authUser.setVisibility(View.VISIBLE);
            authPass.setVisibility(View.VISIBLE);
            separatorD.setVisibility(View.VISIBLE);
        } else {

            authUser.setVisibility(View.GONE);
            authPass.setVisibility(View.GONE);
            separatorD.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the on or off drawable from the checked state; checkListener calls this for the auth
     * toggle.
     */
    public void updateAuthToggleButton(ToggleButton toggle, boolean isChecked) {
        if (isChecked) {
            Drawable drawable = getResources().getDrawable(R.drawable.on);
            toggle.setBackgroundDrawable(drawable);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.off);
            toggle.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Empty values show the not-set text, and a non-empty password always shows the hidden text,
     * never the password itself.
     */
    public void updateProxyDisplay() {
        String host = settings.getString("host", "");
        if (host.equals("")) {
            mHost.setText(getString(R.string.notset));
        } else {
            mHost.setText(host);
        }
        String port = settings.getString("port", "");
        if (port.equals("")) {
            mPort.setText(getString(R.string.notset));
        } else {
            mPort.setText(port);
        }

        String user = settings.getString("user", "");
        if (user.equals("")) {
            mUser.setText(getString(R.string.notset));
        } else {
            mUser.setText(user);
        }
        String pass = settings.getString("password", "");
        if (pass.equals("")) {
            mPass.setText(getString(R.string.notset));
        } else {
            mPass.setText(getString(R.string.hidden));
        }
        // Shown upper-cased, the same form the type dialog compares against.
        String proxy = settings.getString("proxyType", "http");
        proxy = proxy.toUpperCase();
        mProxyType.setText(proxy);
        boolean isAuth = settings.getBoolean("isAuth", false);
        // setChecked triggers checkListener, which redraws the toggle background to match.
        mAuth.setChecked(isAuth);
        toggleAuth(isAuth);
    }

    /**
     * Host and port are checked only when no proxy is reported working, that is, when this call
     * would start one; stopping needs no valid settings. Root is required either way.
     */
    private boolean updateSetting() {

        if (!Utils.isWorked()) {
            if (!checkProxySettings()) {
                Toast.makeText(this, getString(R.string.invalidhost), Toast.LENGTH_SHORT).show();
                // The flag is forced false so that updateViews, called next by the listeners,
                // shows the proxy as off.
                settings.edit().putBoolean("isRunning", false).commit();
                return false;
            }
        }
        if (!Utils.isRoot()) {
            showNotRooted();
            return false;
        }
        // serviceStart returns the new state, so the stored flag records whether the proxy ended
        // up running.
        boolean isRunning = serviceStart();
        settings.edit().putBoolean("isRunning", isRunning).commit();
        return isRunning;
    }

    public void showNotRooted() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.notrooted);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    /**
     * Sets both the checked state and the background of the proxy toggle from the stored
     * "isRunning" flag.
     */
    private void updateViews() {
        boolean isRunning = settings.getBoolean("isRunning", false);
        mProxy.setChecked(isRunning);
        Drawable drawable;
        if (isRunning) {
            drawable = getResources().getDrawable(R.drawable.on);
            mProxy.setBackgroundDrawable(drawable);
        } else {
            drawable = getResources().getDrawable(R.drawable.off);
            mProxy.setBackgroundDrawable(drawable);
        }
    }
    /* async task: fetches a proxy list and picks a working proxy */
    public class retrieveTask extends AsyncTask<Void, String, Boolean> {

        /**
         * checkProxy fetches the HTTPS page at INBOX_URL through a candidate and counts it as
         * working only if the body contains VERIFY_STRING.
         */
        static final String INBOX_URL = "www.inbox.com";
        static final String VERIFY_STRING = "Email Provider";
        static final int VERIFY_TASK_CANCELED = 2;
        static final int VERIFY_TASK_DONE = 1;

        private ProgressDialog dialog;

        /**
         * Shadows the activity's toggle field of the same name. Inside the task it holds the
         * winning "host:port", or stays empty when no candidate passes.
         */
        private String mProxy = "";
        private String country = "us";
        private Context mContext;

        /**
         * Each task gets its own list, filled by getProxyList and then tried in shuffled order.
         */
        private List<String> mListItems;

        public retrieveTask(Context context) {
            mContext = context;
            mListItems = new ArrayList<String>();

        }

        /**
         * Runs only after doInBackground returns. doInBackground itself stops between candidates
         * once the task is cancelled; a check already in progress still runs to its own timeout.
         */
        protected void onCancelled() {
            try {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            } catch (Exception e) {
            }
            super.onCancelled();
        }

        /**
         * Runs on the UI thread only if the task was not cancelled; it hands fetchDone the result
         * and the chosen address, which is empty on failure.
         */
        protected void onPostExecute(Boolean result) {
            /* task done */
            try {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            } catch (Exception e) {
            }
            fetchDone(result, mProxy);
            super.onPostExecute(result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.fetching), true);
        }

        protected void onProgressUpdate(String... values) {
            /* show value in UI */
            if (dialog != null) {
                // Each candidate replaces the progress text, so only the current one is shown.
                dialog.setMessage(values[0]);
            }
            super.onProgressUpdate(values);
        }

        /* do fetch */
        protected Boolean doInBackground(Void... params) {

            // Cleared so a failed run reports an empty address.
            mProxy = "";

            // Uses the "proxyUrl" preference when set, otherwise PROXY_URL, and keeps only entries
            // whose country matches "US" ignoring case.
            if (!getProxyList(settings.getString("proxyUrl", PROXY_URL), "US")) {
                return false;
            }

            // Shuffling makes repeated fetches try candidates in a different order.
            Collections.shuffle(mListItems);

            int pos = 0;
            int size = mListItems.size();

            for (String item : mListItems) {
                if (isCancelled()) break;
                publishProgress(mContext.getString(R.string.validating) + "\n\n[" + (++pos) + "/" + size + "] " + item);

                // An entry with no colon, or with a port such as "abc", throws while parsing and
                // is skipped by the catch below.
                String[] split = item.split(":");
                int port;
                try {
                    port = Integer.parseInt(split[1]);
                } catch (Exception e) {
                    continue;
                }

                // The first candidate that passes wins and the loop ends immediately; the rest are
                // never tried.
                if (checkProxy(split[0], port)) {
                    mProxy = item;
                    return true;
                }
            }
            return false;
        }


        /**
         * Expects one JSON object per line with country, host and port fields. A line that fails
         * to parse, or lacks one of them, throws JSONException, which skips the size check, so the
         * call returns false even if earlier lines matched.
         */
        private boolean getProxyList(String url, String countryCode) {
            OkHttpClient okHttpClient = new OkHttpClient();
            final Request request = new Request.Builder()
                    .url(url)
                    .build();
            boolean isOK = false;
            try {
                Response response = okHttpClient.newCall(request).execute();
                InputStream inputStream = response.body().byteStream();
                try {
                    // The body is decoded as GBK; an unsupported charset is caught below, leaving
                    // the list empty.
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "GBK");
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String jsonText = null;
                    try {
                        while ((jsonText = bufferedReader.readLine()) != null) {
                            //每次读取一行
                            JSONObject object = new JSONObject(jsonText);
                            if (countryCode.equalsIgnoreCase(object.getString("country"))) {
                                String host = object.getString("host");
                                String port = object.getString("port");
                                String address = host + ":" + port;
                                mListItems.add(address);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Success means at least one entry matched the country code.
                if (mListItems.size() > 0) {
                    isOK = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isOK;
        }

        /**
         * Each candidate gets a fresh client with 20-second connect, write and read timeouts
         * routed through it as an HTTP proxy. Any exception, such as a timeout, refused connection
         * or TLS error, counts as a failure.
         */
        private boolean checkProxy(String hostname, int port) {
            boolean isWorked = false;
            int timeout = 20;
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.SECONDS)
                    .writeTimeout(timeout, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostname, port))).build();
            final Request request = new Request.Builder()
                    .url("https://" + INBOX_URL)
                    .build();
            try {
                Response response = okHttpClient.newCall(request).execute();
                String resp = response.body().string();
                // Checking the body text, not only the status, keeps a proxy that answers with its
                // own page from counting as working.
                isWorked = resp.contains(VERIFY_STRING);
            } catch (Exception e) {
            }
            return isWorked;
        }



    }

    /* validate ip address */
    public class IPAddressValidator {

        /**
         * matcher is overwritten by every validate call; each caller in the activity builds its
         * own validator.
         */
        private Pattern pattern;
        private Matcher matcher;

        private static final String IPADDRESS_PATTERN =
                "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                        "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

        public IPAddressValidator() {
            pattern = Pattern.compile(IPADDRESS_PATTERN);
        }

        /**
         * Validate ip address with regular expression
         *
         * @param ip ip address for validation
         * @return true valid ip address, false invalid ip address
         */
        public boolean validate(final String ip) {
            // matches requires the whole string to fit the pattern, so trailing text or a hostname
            // is rejected.
            matcher = pattern.matcher(ip);
            return matcher.matches();
        }
    }
}
