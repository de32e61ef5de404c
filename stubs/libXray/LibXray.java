/*
 * Stand-in for the libXray engine (a Go library in the real app). It keeps the running state, the
 * config and the TUN descriptor it was given, and answers the JSON API that XrayService uses with
 * {success, data, error} replies. It moves no traffic: stats count nothing until a test sets them.
 */
package libXray;

import java.io.File;
import java.io.FileWriter;
import org.json.JSONObject;

public final class LibXray {
    private static DialerController controller;
    private static boolean running;
    private static String config;
    private static String tunFd;
    public static long blocked;
    public static long connections;

    private LibXray() {}

    /**
     * The dialer is only stored and its protectFd is never called here, whereas the real engine
     * calls it for each socket it opens.
     */
    public static void registerDialerController(DialerController dialer) { controller = dialer; }

    public static synchronized String config() { return config; }

    public static synchronized String tunFd() { return tunFd; }

    public static synchronized boolean running() { return running; }

    public static synchronized String invoke(String request) {
        JSONObject reply = new JSONObject();
        try {
            JSONObject req = new JSONObject(request);
            if (req.getInt("apiVersion") != 3) throw new IllegalArgumentException("unsupported apiVersion");
            JSONObject payload = req.optJSONObject("payload");
            Object data = null;
            switch (req.getString("method")) {
                case "runXray":
                    if (running) throw new IllegalStateException("already running");
                    JSONObject xray = new JSONObject(payload.getString("xrayJson"));
                    tunFd = xray.getJSONObject("env").getString("xray.tun.fd");
                    config = xray.toString();
                    running = true;
                    blocked = 0;
                    connections = 0;
                    break;
                case "stopXray":
                    running = false;
                    break;
                case "getXrayState":
                    data = new JSONObject().put("running", running);
                    break;
                case "getXrayStats":
                    if (!running) throw new IllegalStateException("not running");
                    data = new JSONObject().put("blocked", blocked).put("connections", connections);
                    break;
                case "xrayVersion":
                    // The stub returns a fixed version string, while the real engine reports the
                    // version of its Xray core.
                    data = new JSONObject().put("version", "stand-in");
                    break;
                case "dumpHeap":
                    try (FileWriter out = new FileWriter(new File(payload.getString("path")))) {
                        out.write("heap of the libXray stand-in\n");
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown method");
            }
            reply.put("success", true);
            if (data != null) reply.put("data", data);
        } catch (Exception e) {
            try {
                reply.put("success", false).put("error", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
            }
        }
        return reply.toString();
    }
}
