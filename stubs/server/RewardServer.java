// Stand-in for the app's own server (not the real one): a small working replacement that keeps
// every user in memory and computes each answer from that state. Started by the README's command,
// and by the tests and the start example on a free loopback port. See README.md, "stubs/".
package server;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.telronor.appreward.Util;

/**
 * The app's TCP protocol: each packet is a two-byte big-endian length, then that many bytes of
 * JSON. Every reply is {"cmd": the request's cmd, "res": [...]}; gotpoints, invcodeother and kick
 * are pushed. Days are UTC seconds / 86400, as in the app.
 */
public class RewardServer {
    static class User {
        int uid;
        String uname;
        int points;
        String email = "", paypal = "", alipay = "", fname = "", lname = "", country = "US";
        long stime;
        int scnt;
        int inved;
        int invcnt;
        String invid;
        Conn conn;
    }

    final Properties settings;
    final ServerSocket serverSocket;
    final Map<String, User> byName = new HashMap<>();
    final Map<Integer, User> byUid = new HashMap<>();
    final Map<String, User> byCode = new HashMap<>();
    final Map<String, int[]> storeCosts = new HashMap<>();
    final List<Conn> conns = new ArrayList<>();
    final SecureRandom random = new SecureRandom();

    public RewardServer(Properties settings) throws Exception {
        this.settings = settings;
        NodeList stores = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(settings.getProperty("store_desc")).getElementsByTagName("store");
        for (int i = 0; i < stores.getLength(); i++) {
            Element store = (Element) stores.item(i);
            NodeList options = store.getElementsByTagName("redeem");
            int[] costs = new int[options.getLength()];
            for (int j = 0; j < costs.length; j++)
                costs[j] = Integer.parseInt(((Element) options.item(j)).getAttribute("points"));
            storeCosts.put(store.getAttribute("code"), costs);
        }
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), num("port")));
        Thread t = new Thread(this::acceptLoop, "reward-server");
        t.setDaemon(true);
        t.start();
    }

    /** server.properties beside this file, then each key=value argument over it. */
    public static Properties loadSettings(String... args) throws IOException {
        Properties p = new Properties();
        try (FileReader r = new FileReader("stubs/server/server.properties")) {
            p.load(r);
        }
        for (String a : args) {
            int i = a.indexOf('=');
            p.setProperty(a.substring(0, i), a.substring(i + 1));
        }
        return p;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    int num(String key) {
        return Integer.parseInt(settings.getProperty(key).trim());
    }

    /** The offer network's callback: adds the points and tells the user when connected. */
    public synchronized void credit(int uid, int points) throws JSONException {
        User u = byUid.get(uid);
        if (u == null)
            return;
        u.points += points;
        if (u.conn != null)
            u.conn.send(new JSONObject().put("cmd", "gotpoints").put("res", new JSONArray().put(0).put(points).put(u.points)));
    }

    public synchronized void stop() throws IOException {
        serverSocket.close();
        for (Conn c : conns)
            c.socket.close();
    }

    void acceptLoop() {
        try {
            while (true) {
                Conn c = new Conn(serverSocket.accept());
                synchronized (this) {
                    conns.add(c);
                }
                new Thread(c, "reward-conn").start();
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    class Conn implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        User user;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new DataOutputStream(socket.getOutputStream());
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] buf = new byte[in.readUnsignedShort()];
                    in.readFully(buf);
                    send(handle(this, new JSONObject(new String(buf, StandardCharsets.UTF_8))));
                }
            } catch (Exception e) {
                synchronized (RewardServer.this) {
                    if (user != null && user.conn == this)
                        user.conn = null;
                    conns.remove(this);
                }
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        synchronized void send(JSONObject jo) {
            try {
                byte[] b = jo.toString().getBytes(StandardCharsets.UTF_8);
                out.writeShort(b.length);
                out.write(b);
                out.flush();
            } catch (IOException e) {
                System.out.println("send failed: " + e);
            }
        }
    }

    synchronized JSONObject handle(Conn c, JSONObject req) throws JSONException {
        String cmd = req.getString("cmd");
        JSONArray res = new JSONArray();
        JSONObject reply = new JSONObject().put("cmd", cmd).put("res", res);
        if (cmd.equals("alogin"))
            return login(c, req, reply, res);
        if (cmd.equals("checkversion"))
            return reply.put("res", res.put("succ")).put("ver", versionInfo());
        User u = c.user;
        if (u == null)
            return reply.put("res", res.put("unexist"));
        switch (cmd) {
            case "queryaduw":
                res.put("succ").put(u.points);
                break;
            case "updatepayinfo":
                u.fname = req.getString("fname");
                u.lname = req.getString("lname");
                u.email = req.getString("email");
                u.paypal = req.getString("paypal");
                u.alipay = req.getString("alipay");
                u.country = req.getString("country");
                res.put("succ");
                break;
            case "dailysign":
                dailySign(u, res);
                break;
            case "invitecode":
                inviteCode(u, req.getString("code"), res);
                break;
            case "redeem":
                redeem(u, req, res);
                break;
            default:
                res.put("unknown");
        }
        return reply;
    }

    JSONObject login(Conn c, JSONObject req, JSONObject reply, JSONArray res) throws JSONException {
        String uname = req.getString("uname");
        if (!Util.signature(uname).equals(req.optString("upass")))
            return reply.put("res", res.put("authfail"));
        User u = byName.get(uname);
        if (u == null) {
            u = new User();
            u.uid = byName.size() + 1;
            u.uname = uname;
            do {
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < 6; i++)
                    code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
                u.invid = code.toString();
            } while (byCode.containsKey(u.invid));
            byName.put(uname, u);
            byUid.put(u.uid, u);
            byCode.put(u.invid, u);
        }
        if (u.conn != null && u.conn != c)
            u.conn.send(new JSONObject().put("cmd", "kick"));
        u.conn = c;
        c.user = u;
        res.put("succ")
                .put(new JSONArray().put(u.uid).put(u.points))
                .put(new JSONArray().put(u.email).put(u.paypal).put(u.alipay).put(u.fname).put(u.lname).put(u.country))
                .put(new JSONArray().put(u.stime).put(u.scnt))
                .put(new JSONArray().put(u.inved).put(u.invcnt).put(u.invid));
        JSONArray bans = new JSONArray();
        for (String b : settings.getProperty("adsban").split(","))
            if (!b.trim().isEmpty())
                bans.put(b.trim());
        return reply.put("ver", versionInfo()).put("misc", new JSONObject().put("sig", settings.getProperty("sig")).put("adsban", bans));
    }

    JSONObject versionInfo() throws JSONException {
        return new JSONObject().put("ver", num("ver"))
                .put("upgrade_url", settings.getProperty("upgrade_url"))
                .put("upgrade_url_cn", settings.getProperty("upgrade_url_cn"))
                .put("down_url", settings.getProperty("down_url"))
                .put("force", num("force"));
    }

    void dailySign(User u, JSONArray res) {
        long now = System.currentTimeMillis() / 1000;
        long day = now / 86400;
        if (u.stime / 86400 == day) {
            res.put("signed").put(u.points).put(reward(u.scnt + 1));
            return;
        }
        if (u.points < num("checkin_min")) {
            res.put("notenoughpoints").put(num("checkin_min") - u.points);
            return;
        }
        u.scnt = u.stime / 86400 == day - 1 ? u.scnt + 1 : 1;
        u.stime = now;
        int reward = reward(u.scnt);
        u.points += reward;
        res.put("succ").put(reward).put(u.points).put(u.scnt).put(reward(u.scnt + 1));
    }

    /** The check-in reward for the given streak: 5 per day, at most 30. */
    static int reward(int streak) {
        return Math.min(5 * streak, 30);
    }

    void inviteCode(User u, String code, JSONArray res) throws JSONException {
        User owner = byCode.get(code);
        if (code.length() != 6 || code.equals(u.invid) || u.inved == 1) {
            res.put("invalid");
        } else if (owner == null) {
            res.put("notexist");
        } else {
            u.inved = 1;
            u.points += num("invitee_bonus");
            owner.points += 200;
            owner.invcnt++;
            if (owner.conn != null)
                owner.conn.send(new JSONObject().put("cmd", "invcodeother").put("res", new JSONArray()).put("points", owner.points));
            res.put("succ").put(u.points);
        }
    }

    void redeem(User u, JSONObject req, JSONArray res) throws JSONException {
        int[] costs = storeCosts.get(req.getString("store"));
        int idx = req.getInt("amount");
        if (costs == null || idx < 0 || idx >= costs.length) {
            res.put("unexist");
        } else if (u.points < costs[idx]) {
            res.put("not_enough_points");
        } else {
            u.points -= costs[idx];
            System.out.println("redeem: uid " + u.uid + " " + req.getString("store") + " #" + idx + " to "
                    + req.getString("email") + " (" + req.getString("fname") + " " + req.getString("lname") + ")");
            res.put("succ").put(u.points);
        }
    }

    /** Settings as key=value arguments; then `credit <uid> <points>` lines on standard input. */
    public static void main(String[] args) throws Exception {
        RewardServer server = new RewardServer(loadSettings(args));
        System.out.println("stand-in server listening on 127.0.0.1:" + server.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w.length == 3 && w[0].equals("credit"))
                server.credit(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            else if (!line.isBlank())
                System.out.println("usage: credit <uid> <points>");
        }
        Thread.currentThread().join();
    }
}
