/*
 * Keeps one long-lived TCP connection to the rewards relay on a background thread and exchanges
 * JSON messages framed by a two-byte big-endian length. The singleton's constructor starts that
 * thread. Its run loop calls receive_loop over and over: each pass reconnects, logs in, flushes
 * queued messages, then reads frames and posts each parsed object to the Handler given to
 * setHandler. Senders on other threads write straight to the shared socket. When the socket is
 * missing or a write fails, they close it and call notifyThread, which wakes the receive thread
 * from its wait on mWaitLock so it retries sooner.
 */
package com.telronor.appreward;

import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetHandler implements Runnable{
    /**
     * Host name tried first; the fixed address below is used only when that lookup fails with
     * UnknownHostException.
     */
    public static String mSvrAddr = "rewards-relay.example";
    public static String mSvrAddrHard = "203.0.113.28";
    public static int mSvrPort = 8603;
    public static String mHelpUrl = "http://rewards-portal.example:8602/help";
    /**
     * Encodes major * 1000 + minor, so 1001 gives getCsMajor 1 and getCsMinor 1.
     */
    public static int cs_proto_version = 1001;
    public static int getCsMajor() { return cs_proto_version / 1000; }
    public static int getCsMinor() { return cs_proto_version % 1000; }

    /**
     * The first call also starts the network thread, because the constructor starts it.
     */
    public static NetHandler inst() {
        if (mInst == null)
            mInst = new NetHandler();

        return mInst;
    }

    private Handler mHandler;
    private static NetHandler mInst;
    /**
     * Either "fore" or "back"; it chooses the retry delay in receive_loop and drives
     * check_background_disconnect.
     */
    String mStat = "fore";
    public void setStat(String stat) { mStat = stat; }
    public boolean isForground() { return mStat.equals("fore"); }
    int mBackrunCount = 0;
    /**
     * Counts calls made while in "back" and resets on any other state. After more than 120 such
     * calls it sets mReconnectCount to 36000 and closes the socket. The blocked read then fails,
     * and because the count exceeds 30, the wait that follows becomes about a year, so only
     * notifyThread brings the connection back.
     */
    public void check_background_disconnect() {
        if (!mStat.equals("back")) {
            mBackrunCount = 0;
            return;
        }

        mBackrunCount++;
        if (mBackrunCount > 2 * 60) {
            mReconnectCount = 60 * 60 * 10;
            try {
                closeAll();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * mThread is built by its field initializer, which runs before this body, so it is never null
     * here.
     */
    public NetHandler() {
        mThread.start();
    }
    Socket mSocket = null;
    boolean mConnected = false;

    public boolean isConnected() {
        return mConnected;
    }
    public void setHandler(Handler h) { mHandler = h; }

    /**
     * Each attempt has a 1000 ms connect timeout. Only a lookup failure falls back to the fixed
     * address; a timeout or refusal propagates to receive_loop.
     */
    private void connect() throws IOException {
        InetSocketAddress addr;
        try {
            addr =  new InetSocketAddress(mSvrAddr, mSvrPort);
            mSocket = new Socket();
            mSocket.connect(addr, 1000);
        }
        catch (UnknownHostException e) {
            System.out.println("dns resolve failed, use hard coded ip");
            addr =  new InetSocketAddress(mSvrAddrHard, mSvrPort);
            mSocket = new Socket();
            mSocket.connect(addr, 1000);
        }
    }

    /**
     * Closing the socket also makes a read blocked in receive_loop throw, which ends that
     * connection pass.
     */
    private void closeAll() throws IOException {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
        mConnected = false;
    }

    private int mReconnectCount = 0;
    public int getReconnectCount() { return mReconnectCount; }

    boolean mbStopReconnect = false;
    public void setStopReconnect(boolean stop) {
        mbStopReconnect = stop;
    }

    /**
     * When reconnecting is stopped, the throw sends receive_loop straight to its catch block. The
     * login must come after connect, because sendJson drops messages while mSocket is null.
     */
    private void close_and_reconnect() throws IOException {
        System.out.println("closing and reconnect~!");
        if (mbStopReconnect) {
            throw new IOException();
        }

        closeAll();
        connect();
        sendLogin();
    }

    /**
     * Writes the high length byte, then the low byte, then the body; 300 bytes go out as 0x01,
     * 0x2C. Bodies over 65535 bytes are refused because two bytes cannot hold their length. Any
     * exception, including a null mSocket, closes the connection, wakes the receive thread and
     * returns false.
     */
    public boolean send(String data) {
        try {
            byte[] buf = data.getBytes();
            int len = buf.length;
            if (len > 0xFFFF)
                return false;

            OutputStream os = mSocket.getOutputStream();

            // two-byte big-endian length prefix
            os.write((len >> 8) & 0xFF);
            os.write((len >> 0) & 0xFF);

            os.write(buf);
            return true;
        }
        catch (Exception e) {
            System.out.println("send data failed");
            System.out.println(e);
            try {
                closeAll();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            notifyThread();
            return false;
        }
    }

    /**
     * Resetting the count restarts the background backoff at 1 s. The notify has no effect if the
     * thread is not waiting.
     */
    public void notifyThread() {
        mReconnectCount = 0;
        synchronized (mWaitLock) {
            mWaitLock.notifyAll();
        }
    }

    /**
     * Synchronized so that frames from concurrent callers do not interleave. With no socket the
     * message is dropped, not queued.
     */
    synchronized public void sendJson(JSONObject jo) {
        if (mSocket == null) {
            notifyThread();
            return;
        }
        send(jo.toString());
    }



    Object mWaitLock = new Object();

    /**
     * Unlike sendJson, keeps an unsent message in mQueue so that check_send_queue can deliver it
     * after the next connect.
     */
    synchronized public void sendJsonUrge(JSONObject jo) {
        if (mSocket == null) {
            mQueue.add(jo);
            notifyThread();
        }
        else if (!send(jo.toString())) {
            mQueue.add(jo);
        }
    }

    public void sendLogin() {
        String uname = Util.inst().getUniqueId();
        String upass = Util.inst().signature(uname);
        String dname = Util.inst().getDeviceName();

        JSONObject jo = new JSONObject();
        try {
            jo.put("cmd", "alogin");
            jo.put("uname", uname);
            jo.put("upass", upass);
            jo.put("dname", dname);
            jo.put("ver", cs_proto_version);
            sendJson(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendCheckVersion() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("cmd", "checkversion");
            jo.put("ver", cs_proto_version);
            sendJson(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendUpdatePayInfo() {
        JSONObject jo = new JSONObject();
        try {
            DataCenter.PayInfo pi = DataCenter.inst().mPayInfo;
            jo.put("cmd", "updatepayinfo");
            jo.put("fname", pi.firstName);
            jo.put("lname", pi.lastName);
            jo.put("email", pi.email);
            jo.put("paypal", pi.paypal);
            jo.put("alipay", pi.alipay);
            jo.put("country", pi.country);
            sendJson(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendDailySign() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("cmd", "dailysign");
            sendJson(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendQueryPoints() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("cmd", "queryaduw");
            sendJson(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void on_net_pkg(JSONObject jo) throws JSONException {
        String cmd = jo.getString("cmd");
        JSONArray res = jo.getJSONArray("res");

        Message m = mHandler.obtainMessage(0, jo);
        mHandler.sendMessage(m);
    }

    /**
     * Malformed JSON is printed and dropped. Valid objects are posted as message what 0 with the
     * JSONObject as obj.
     */
    private void deal_pkg(char[] buf) {
        String s = new String(buf);
        System.out.println("recv: "+s);
        try {
            JSONObject jo = new JSONObject(s);
            Message m = mHandler.obtainMessage(0, jo);
            mHandler.sendMessage(m);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts what 2 with the state in arg1; receive_loop passes 1 when the connection drops in the
     * foreground.
     */
    void send_msg_net_stat(int stat) {
        if (mHandler == null)
            return;
        Message m = mHandler.obtainMessage(2);
        m.arg1 = stat;
        mHandler.sendMessage(m);
    }

    public interface NetCmdHandler {
        public void on_net_package(String cmd, JSONArray args, JSONObject data/*the totle data*/) throws JSONException;
    }

    /**
     * Concurrent queue, because caller threads add to it and the receive thread drains it.
     */
    ConcurrentLinkedQueue<JSONObject> mQueue = new ConcurrentLinkedQueue<>();

    /**
     * Removes a message only after it has been sent, so a failed one stays at the head and the
     * drain stops there.
     */
    private void check_send_queue() {
        System.out.println("checking send queue");
        JSONObject jo = mQueue.peek();
        while (jo != null && send(jo.toString())) {
            mQueue.poll();
            jo = mQueue.peek();
        }
    }

    private void receive_loop() {
        try
        {
            System.out.println("thread running");
            close_and_reconnect();
            mConnected = true;
            mReconnectCount = 0;
            // This point is reached only after connect and login succeed, so isConnected becomes
            // true only for a live socket.
            DataInputStream reader = new DataInputStream(mSocket.getInputStream());

            while (true) {
                // The queue is drained once per connect and again after each received frame, not
                // while a read is blocked.
                check_send_queue();

                int h = reader.read();
                int l = reader.read();

                // Rebuilds the length: h 0x01 and l 0x2C give 300.
                int len = (h << 8) | l;

                byte[] buf = new byte[len];

                // Blocks until all len bytes arrive, or throws if the stream ends first.
                reader.readFully(buf, 0, len);

                deal_pkg(new String(buf, "UTF-8").toCharArray());
            }
        }
        catch (Exception e)
        {
            mConnected = false;
            System.out.println(e);

            try {
                synchronized (mWaitLock) {
                    // Stopped: waits 10 s and returns. run calls again, close_and_reconnect throws
                    // again, so the cycle repeats every 10 s until setStopReconnect(false).
                    if (mbStopReconnect) {
                        mWaitLock.wait(10 * 1000);
                        return;
                    }
                    // Foreground: tells the UI the link is down and retries after 2 s, or sooner
                    // if woken.
                    if (mStat.equals("fore")) {
                        send_msg_net_stat(1);
                        mWaitLock.wait(2000);
                    }
                    else {
                        // Background backoff grows linearly: counts 0 to 30 wait 1 to 31 s. Past
                        // 30 the wait becomes 31536001 s, so only notifyThread ends it.
                        if (mReconnectCount > 30) mReconnectCount = 60 * 60 * 24 * 365;
                        mWaitLock.wait((mReconnectCount + 1) * 1000);
                    }
                    mReconnectCount++;
                }
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }

    Thread mThread = new Thread(this);
    /**
     * Never returns; each receive_loop call is one connection attempt and its lifetime.
     */
    public void run() {
        while (true) {
            receive_loop();
        }
    }
}
