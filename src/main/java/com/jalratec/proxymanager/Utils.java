package com.jalratec.proxymanager;

import android.util.Log;

/**
 * Shell helpers for the proxy. Every command is logged under "PP" and waited for; its output, with
 * errors merged, is returned trimmed, or null when it could not be run.
 */
public class Utils {
    private static boolean isWorked = false;

    /**
     * True while ProxyService is started: the service sets it when started and clears it when destroyed.
     */
    public static boolean isWorked() {
        return isWorked;
    }

    static void setWorked(boolean worked) {
        isWorked = worked;
    }

    /**
     * The iptables that setupAsset copies into the data directory.
     */
    public static String getIptables() {
        return "/data/data/com.jalratec.proxymanager/iptables";
    }

    public static boolean isRoot() {
        return "0".equals(runRootCommand("id -u"));
    }

    public static String runCommand(String cmd) {
        return run("sh", cmd);
    }

    public static String runRootCommand(String cmd) {
        return run("su", cmd);
    }

    private static String run(String shell, String cmd) {
        Log.d("PP", shell + " -c " + cmd);
        try {
            Process process = new ProcessBuilder(shell, "-c", cmd).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes()).trim();
            process.waitFor();
            return output;
        } catch (Exception e) {
            Log.d("PP", "err=" + e.getLocalizedMessage());
            return null;
        }
    }
}
