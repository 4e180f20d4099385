/*
 * Hosts the app's four-tab screen and acts as the UI-thread hub for a one-second tick and for
 * network packets. A Timer posts message 1 to the Handler every second, and handleMessage then
 * runs the registered TimerHandlers, hides the loading spinner, checks the connection and shows
 * queued point tips. Any other message apart from 2 is read as a JSON packet. Its "cmd" goes first
 * to a handler added through registerHandler and then to the built-in login, points, kick, version
 * and invite handlers. The static inst() returns null until onCreate has run.
 */
package com.telronor.appreward;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so the timer and NetHandler can deliver work on the UI thread, and
 * DataObserver so point changes refresh the header label.
 */
public class MainActivity extends Activity implements Handler.Callback,DataCenter.DataObserver
{
    /**
     * Created in onCreate with this activity as callback and handed to NetHandler, so its posted
     * packets arrive in handleMessage.
     */
    private Handler mHandler;
    private Timer mTimer;
    /**
     * Keeps the unreachable-server dialog from reappearing every tick while the reconnect count
     * stays at 4 or more; it is cleared whenever the count falls below 4.
     */
    boolean mNetNotConnectShowed;
    /**
     * Command name to extra handler; put replaces any handler registered earlier under the same
     * name.
     */
    private  HashMap<String, NetHandler.NetCmdHandler> mCmdHandler;
    /**
     * Set to the most recently created activity; read by the tab activities and dialog callbacks
     * through inst().
     */
    private static MainActivity mInst;

    @Override
    protected void onPause()
    {
        // The state is set to "back" before super.onPause, so NetHandler treats the app as
        // backgrounded from this point.
        System.out.println("on pause");
        NetHandler.inst().setStat("back");

        super.onPause();
        TabTaskActivity.onMainPause();
    }

    @Override
    protected void onResume()
    {
        // Read before the state is switched to "fore", so isFore tells whether the app was already
        // in the foreground. Only when it was not is a points query sent, and only when it was
        // does the rate-us counter advance.
        boolean isFore = NetHandler.inst().isForground();
        NetHandler.inst().setStat("fore");
        NetHandler.inst().notifyThread();
        System.out.println("on resume");

        super.onResume();
        // Refreshes the points label straight from DataCenter instead of waiting for a change
        // notification.
        onUpdate(DataCenter.inst());

        TabTaskActivity.onMainResume();

        if(!isFore)
        {
            NetHandler.inst().sendQueryPoints();
        }
        if(isFore) {
            check_should_show_rate_us();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mTimer.cancel();
        TabTaskActivity.onMainDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        mInst = this;
        // Both collections are created first because dispatchCmd and handleTimer use them as soon
        // as NetHandler and the timer start posting.
        mCmdHandler = new HashMap<String, NetHandler.NetCmdHandler>();
        mTimerHandler = new ArrayList<TimerHandler>();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
        {
            // permitAll lifts StrictMode's main-thread checks, so disk or network calls made on
            // this thread are not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        Util.inst().init(MainActivity.this);
        DataCenter.inst().init(getBaseContext());
        // Registered under "main" so DataCenter calls onUpdate on every change notification.
        DataCenter.inst().registerObserver("main",this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The saved state is passed on to the LocalActivityManager that hosts the tab activities.
        init_tab_bar(savedInstanceState);
        mHandler = new Handler(this);
        NetHandler.inst().setHandler(mHandler);
        init_timer();
        init_loading_anim();
        // Runs last, after the timer has started, so the permission prompt appears over a working
        // screen.
        checkAndRequestPermission();
    }



    /**
     * Starts a single 1000 ms turn of the spinner around its centre. No repeat count is set, and
     * the first timer tick, one second later, hides it.
     */
    void init_loading_anim()
    {
        mLoadingIconHided = false;
        View loading = findViewById(R.id.loading_icon);
        if(loading == null)
        {
            return;
        }
        loading.setVisibility(View.VISIBLE);

        RotateAnimation ra = new RotateAnimation(0f,360f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);

        ra.setDuration(1000);
        loading.startAnimation(ra);
    }

    void hideLoadingIcon()
    {
        // The flag is set before the view lookup, so handleTimer calls this once even when the
        // layout has no spinner.
        mLoadingIconHided = true;
        View loading = findViewById(R.id.loading_icon);
        if(loading == null)
        {
            return;
        }
        loading.setVisibility(View.GONE);
    }

    /**
     * The Timer thread must not touch views, so it only posts message 1. The first tick is after
     * 1000 ms and then every 1000 ms until onDestroy cancels it.
     */
    void init_timer()
    {
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(1);
            }
        },1000,1000);
    }

    void init_tab_bar(Bundle savedInstanceState)
    {
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        LocalActivityManager mlam = new LocalActivityManager(this, false);
        // dispatchCreate has to run before TabHost.setup receives the manager, or the tab
        // activities cannot be started.
        mlam.dispatchCreate(savedInstanceState);
        tabHost.setup(mlam);

        addTabView(tabHost, TabTaskActivity.class,R.string.tabbar_title1, R.drawable.tabbar_tab1);
        addTabView(tabHost, TabRewardActivity.class,R.string.tabbar_title2, R.drawable.tabbar_tab2);
        addTabView(tabHost, TabInviteActivity.class,R.string.tabbar_title3, R.drawable.tabbar_tab3);
        addTabView(tabHost, TabInfoActivity.class, R.string.tabbar_title4, R.drawable.tabbar_tab4);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Each tab switch broadcasts the current data so the newly shown tab shows fresh
                // values.
                DataCenter.inst().notifyChangesToAll();
            }
        });
    }

    /**
     * The tab tag is the localized title string, so it differs between locales. The content is the
     * given activity, started by the LocalActivityManager.
     */
    void addTabView(TabHost tabhost,Class<?> cls,int titleRes,int drawableRes)
    {
        View indicator = getLayoutInflater().inflate(R.layout.view_main_tab_bar_item, null);
        ((TextView) indicator.findViewById(R.id.title)).setText(getString(titleRes));
        ((ImageView) indicator.findViewById(R.id.tabbarimg)).setImageResource(drawableRes);

        TabHost.TabSpec ts = tabhost.newTabSpec(getString(titleRes));
        ts.setIndicator(indicator);
        ts.setContent(new Intent(this,cls));
        tabhost.addTab(ts);
    }

    /**
     * Indexes follow the addTabView order: 0 task, 1 reward, 2 invite, 3 info.
     */
    public void setCurrentTab(int nTab)
    {
        ((TabHost) findViewById(R.id.tabHost)).setCurrentTab(nTab);
    }

    public void setUiPoints(int points)
    {
        ((TextView)findViewById(R.id.points)).setText(String.format("%d", points));
    }

    /**
     * Tips queue up here and are shown later, one at a time, by checkShowGotPointTips.
     */
    public void pushGotPointsTips(String tips)
    {
        mGotPointTipsList.add(tips);
    }

    /**
     * Called every tick, and it counts only in the foreground with a non-empty queue. Because the
     * counter starts at 1, the first tip shows on the second eligible tick (1→2, 2→3 shows). After
     * that one tip shows every third tick, oldest first.
     */
    void checkShowGotPointTips()
    {
        if(!NetHandler.inst().isForground())
        {
            return;
        }

        if(mGotPointTipsList.size()<=0)
        {
            return ;
        }

        mLastCheckTips++;
        if(mLastCheckTips<3)
        {
            return;
        }
        mLastCheckTips = 0;

        showTips(mGotPointTipsList.get(0));
        mGotPointTipsList.remove(0);
    }

    public void showTips(final String t)
    {
        System.out.println("showing tips "+t);

        // Cancelling the previous toast makes a new tip replace it at once instead of waiting
        // behind it.
        if(mToast != null)
        {
            mToast.cancel();
        }
        mToast = Toast.makeText(getBaseContext(), t, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * The counter lives in memory and advances on foreground resumes. From the fifth call on, with
     * at least 1000 total points and no stored "rate_showed" value, the dialog shows. Storing
     * "yes" then stops it for good.
     */
    private void check_should_show_rate_us()
    {
        mCheckShowRateCnt++;
        if(mCheckShowRateCnt<5)
        {
            return;
        }

        if(DataCenter.inst().mUserInfo.totalPoints < 1000)
        {
            return;
        }

        String rate_showed = Util.inst().getStorageString("rate_showed");
        if(!rate_showed.isEmpty())
        {
            return;
        }

        String text_rateus = getString(R.string.dialog_msg_rate_us);
        showRateDialog(text_rateus);
        Util.inst().saveStorageString("rate_showed","yes");
    }

    public void showRateDialog(String tips)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.dialog_title_rate_us)
                .setMessage(tips)
                .setPositiveButton(R.string.dialog_info_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        goto_app_market_uri();
                    }
                })
                .setNegativeButton(R.string.dialog_info_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        dialog.show();
    }

    public void showInfoDialog(String tips)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this)
            .setTitle(R.string.dialog_info_title)
            .setMessage(tips)
            .setPositiveButton(R.string.dialog_info_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

        dialog.show();
    }

    /**
     * OK only dismisses, and dismissing does not fire the cancel listener. Cancelling with back or
     * an outside touch ends the process.
     */
    public void showErrorDialog(String tips)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.dialog_info_title)
                .setMessage(tips)
                .setPositiveButton(R.string.dialog_info_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        System.exit(0);
                    }
                });

        dialog.show();
    }

    public void goto_app_market_uri()
    {
        String goto_uri = DataCenter.inst().mVersionInfo.url;
        if(Util.inst().isInChina())
        {
            goto_uri = DataCenter.inst().mVersionInfo.url_cn;
        }

        String current_pkg = "com.telronor.appreward";

        if(goto_uri.length()==0)
        {
            goto_uri = "market://details?id="+current_pkg;
        }

        try{
            Uri uri = Uri.parse(goto_uri);
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            startActivity(intent);
        }catch(ActivityNotFoundException e)
        {
            //while not market installed
            Uri uri = Uri.parse(DataCenter.inst().mVersionInfo.url_down);
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            startActivity(intent);
        }

    }

    /**
     * Runs after a successful login; a force value of 1 blocks use with the forced-upgrade dialog.
     */
    void check_cs_version()
    {
        DataCenter data = DataCenter.inst();
        System.out.println("country code: "+Util.inst().getCountryCode());

        if(data.mVersionInfo.force==1)
        {
            showForceUpgrade();
        }
    }

    void showForceUpgrade()
    {
        String text = getString(R.string.upgrade_force_tip_text);

        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this)
            .setTitle(R.string.dialog_info_title)
            .setMessage(text)
            .setPositiveButton(R.string.dialog_info_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // cancel rather than dismiss routes OK through the cancel listener, so OK and
                    // back both lead to the market.
                    dialogInterface.cancel();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    MainActivity.inst().goto_app_market_uri();
                }
            });
        dialog.show();
    }

    /**
     * Parses the server's version info and compares it with the local protocol version. For
     * example, server 3 and local 2 offer an upgrade, while 2 and 2 show the no-upgrade message.
     */
    void on_cmd_check_version(String cmd,JSONArray res,JSONObject obj) throws JSONException
    {
        DataCenter data = DataCenter.inst();
        data.parse_version_info(obj);

        if(data.mVersionInfo.version > NetHandler.cs_proto_version)
        {
            String upgrade_text = getString(R.string.upgrade_tip_text);
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.dialog_info_title)
                    .setMessage(upgrade_text)
                    .setPositiveButton(R.string.dialog_info_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            MainActivity.inst().goto_app_market_uri();
                        }
                    })
                    .setNegativeButton(R.string.dialog_info_btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

            dialog.show();
        }else{
            String upgrade_text = getString(R.string.upgrade_tip_no_need_text);
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.dialog_info_title)
                    .setMessage(upgrade_text)
                    .setPositiveButton(R.string.dialog_info_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });

            dialog.show();
        }
    }

    /**
     * res[0] holds the login status. A null res, from a packet without "res", throws here and
     * handleMessage catches it. Statuses other than the four checked are ignored.
     */
    void on_cmd_login(String cmd, JSONArray res, JSONObject obj) throws JSONException {
        String login_stat = res.getString(0);
        if(login_stat.equals("authfail")|| login_stat.equals("unexist"))
        {
            showErrorDialog(getString(R.string.app_login_fail));
            // Stops NetHandler's reconnect attempts so a rejected login is not retried endlessly.
            NetHandler.inst().setStopReconnect(true);
        }
        else if(login_stat.equals("authdeny")){
            showErrorDialog(getString(R.string.net_stat_svr_no_network));
            NetHandler.inst().setStopReconnect(true);
        }
        else if(login_stat.equals("succ"))
        {
            // DataCenter is filled from the login reply before the version check reads it.
            DataCenter.inst().parse_from_login(res, obj);
            check_cs_version();
        }
    }

    /**
     * Only a changed value acts: 120 then 150 updates, tips and notifies observers, while 150
     * again does nothing. A status other than "succ" is ignored.
     */
    void on_cmd_query_points(String cmd,JSONArray res,JSONObject obj) throws JSONException
    {
        if(res.getString(0).equals("succ"))
        {
            int new_points = res.getInt(1);
            DataCenter data = DataCenter.inst();
            if(data.mUserInfo.totalPoints != new_points)
            {
                data.mUserInfo.totalPoints = new_points;
                String tips = getString(R.string.tips_points_updated);
                showTips(tips);
                data.notifyChangesToAll();
            }
        }
    }

    void test_get_adid()
    {
        // AdvertisingIdClient.getAdvertisingIdInfo blocks and may not be called on the main
        // thread, so it runs on its own thread. Failures are only printed.
        new Thread(new Runnable(){
            public void run() {
                try{
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.this);
                    String id = adInfo.getId();
                    Log.v("ads id is ",id);

                    System.out.println("advertiseid is "+id);
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Takes the new total from the packet's "points" field, counts one more invite, broadcasts the
     * change and shows a long toast.
     */
    void on_cmd_inv_other(String cmd, JSONArray res, JSONObject obj) throws JSONException {
        int points = obj.getInt("points");
        DataCenter.inst().mUserInfo.totalPoints = points;
        DataCenter.inst().mInviteInfo.invcnt ++;
        DataCenter.inst().notifyChangesToAll();
        Toast.makeText(getBaseContext(),getString(R.string.input_invite_code_other_input),Toast.LENGTH_LONG).show();

    }

    void on_cmd_kick(String cmd, JSONArray res, JSONObject obj) throws JSONException
    {
        showErrorDialog(getString(R.string.app_svr_kick));
        NetHandler.inst().setStopReconnect(true);
    }

    /**
     * Runs for every packet after dispatchCmd, so a command can be handled both by a registered
     * handler and here. Unknown commands pass through silently.
     */
    public void handle_default_net_pkg(String cmd,JSONArray res,JSONObject obj) throws JSONException {

        switch(cmd)
        {
            case "alogin":
                on_cmd_login(cmd,res,obj);
                break;
            case "queryaduw":
                on_cmd_query_points(cmd, res, obj);
                break;
            case "kick":
                on_cmd_kick(cmd, res, obj);
                break;
            case "checkversion":
                on_cmd_check_version(cmd, res, obj);
                break;
            case "invcodeother":
                on_cmd_inv_other(cmd,res,obj);
                break;
        }
    }

    private boolean mLoadingIconHided = false;
    @Override
    public void onUpdate(DataCenter data)
    {
        // Called by DataCenter on each change and by onResume.
        setUiPoints(data.mUserInfo.totalPoints);
    }

    public static MainActivity inst()
    {
        return mInst;
    }


    /**
     * on_timer runs once per second on the UI thread, before the built-in tick checks.
     */
    public static interface TimerHandler
    {
        public void on_timer();
    }

    private ArrayList<TimerHandler> mTimerHandler;
    Toast mToast;
    /**
     * Starts at 1 so the first queued tip waits two ticks rather than three.
     */
    int mLastCheckTips = 1;
    ArrayList<String> mGotPointTipsList = new ArrayList<String>();

    /**
     * ArrayList allows duplicates, so registering twice makes on_timer run twice per tick.
     * unregisterTimer removes one occurrence. Changing the list from inside on_timer breaks
     * handleTimer's for-each loop with ConcurrentModificationException.
     */
    public void registerTimer(TimerHandler handle)
    {
        mTimerHandler.add(handle);
    }

    public void unregisterTimer(TimerHandler handle)
    {
        mTimerHandler.remove(handle);
    }

    /**
     * Order per tick: registered handlers, spinner, NetHandler's background-disconnect check,
     * server reachability, then one step of the tip queue.
     */
    void handleTimer()
    {
        for(TimerHandler handler:mTimerHandler)
        {
            handler.on_timer();
        }

        if(!mLoadingIconHided)
        {
            hideLoadingIcon();
        }

        NetHandler.inst().check_background_disconnect();
        checkIsCannotConnectSvr();
        checkShowGotPointTips();
    }

    /**
     * Acts only while disconnected and in the foreground. Reconnect counts 1 to 3 show nothing, 4
     * shows the dialog once, and 5 or more stay silent. A drop below 4 re-arms it. The text tells
     * apart no device network from server maintenance.
     */
    void checkIsCannotConnectSvr()
    {
        if(NetHandler.inst().isConnected())
        {
            return;
        }

        if(!NetHandler.inst().isForground())
        {
            return;
        }

        int reconnect_cnt = NetHandler.inst().getReconnectCount();
        String tips = getString(R.string.net_stat_svr_maintain);
        if(!Util.inst().isNetworkEnabled())
        {
            tips = getString(R.string.net_stat_svr_no_network);
        }

        if(reconnect_cnt<4)
        {
            mNetNotConnectShowed = false;
        }

        if(mNetNotConnectShowed) return;

        if(reconnect_cnt>=4)
        {

            mNetNotConnectShowed = true;
            AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.dialog_error_title)
                    .setMessage(tips)
                    .setPositiveButton(R.string.dialog_info_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            System.exit(0);
                        }
                    });
            dialog.show();
        }

    }

    public void registerHandler(String cmd,NetHandler.NetCmdHandler handler)
    {
        mCmdHandler.put(cmd, handler);
    }

    /**
     * A handler's exception is logged and swallowed, so handle_default_net_pkg still runs for the
     * same packet.
     */
    void dispatchCmd(String cmd,JSONArray res,JSONObject obj) throws JSONException
    {
        NetHandler.NetCmdHandler handler = mCmdHandler.get(cmd);
        if(handler!=null)
        {
            try {
                handler.on_net_package(cmd,res,obj);
            }catch(Exception e)
            {
                Log.e("nethandler",e.toString());
            }
        }else{
            System.out.println("recv cmd "+cmd+",no handler found!");
        }
    }

    int mCheckShowRateCnt = 0;
    void handle_net_stat(Message msg)
    {
        // Only arg1 1 shows the cannot-connect tip; other net-state values are ignored.
        if(msg.arg1 == 1)
        {
            showTips(getString(R.string.net_stat_cannot_connect_svr));
        }
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        try{

            // what 1 is the timer tick and 2 a network-state change. Both return false.
            if(msg.what==1)
            {
                handleTimer();
                return false;
            }

            if(msg.what==2)
            {
                handle_net_stat(msg);
                return false;
            }

        }catch(Exception e)
        {
            e.printStackTrace();
        }

        // Any other message carries a JSON packet with a "cmd" string and an optional "res" array.
        // A missing "cmd" throws, and the exception is printed.
        JSONObject data = (JSONObject)msg.obj;

        try {
            String cmd = data.getString("cmd");
            JSONArray res = data.optJSONArray("res");

            dispatchCmd(cmd,res,data);
            handle_default_net_pkg(cmd, res, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

        /**
         * Request code 1 ties this call to the matching case in onRequestPermissionsResult.
         */
        void checkAndRequestPermission() {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        1);
            }

        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
            switch(requestCode)
            {
                case 1:
                {
                    // An empty result array, as when the request is interrupted, counts as a
                    // denial. The explaining error dialog ends the app if cancelled.
                    if(grantResults.length<=0 || grantResults[0]!= PackageManager.PERMISSION_GRANTED)
                    {
                        showErrorDialog(getString(R.string.msg_request_permission_explain));
                    }
                }
                break;
            }

        }

}
