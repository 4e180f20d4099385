/*
 * Screen for redeeming points for one reward option, which arrives in the launching intent as a
 * serialized TabRewardActivity.CashCateDesc under "data". Its labels come from the store
 * description entry whose code matches the option's store code. The name and address fields are
 * prefilled from DataCenter pay info, with the address taken from paypal, alipay or email for
 * store code "PP", "AP" or any other. Pressing redeem checks the points, checks and saves the
 * fields, sends a "redeem" command through NetHandler and grays the button. It registers with
 * MainActivity under "redeem" so that replies reach on_net_package, and clears that registration
 * in onDestroy.
 */
package com.telronor.appreward;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telronor.util.DataItem;
import com.telronor.util.GrayWaitButton;
import com.telronor.util.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemRewardActivity extends AppCompatActivity implements
        View.OnClickListener, NetHandler.NetCmdHandler
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_reward);
        // Marks the app as foreground, so NetHandler retries after 2 s instead of backing off.
        NetHandler.inst().setStat("fore");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);



        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Every later step reads mCd, so the extra must be present.
        mCd = (TabRewardActivity.CashCateDesc)bundle.getSerializable("data");

        init_ui();
        MainActivity.inst().registerHandler("redeem", this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainActivity.inst().registerHandler("redeem", null);
    }

    TabRewardActivity.CashCateDesc mCd;
    EditText mFirstName;
    EditText mLastName;
    EditText mEmail;
    GrayWaitButton mUpdateBtnWait;

    void init_ui() {
        String store_code = mCd.store_code;
        DataItem di = DataCenter.inst().mStoreDesc.findChild("code", store_code);
        String desc = di.attr("desc");
        String emailHint = di.attr("emailhint");

        String costTip = di.attr("costtip");

        // With ignore_ratio the currency symbol is left out: symbol "$", amount 10 gives "10
        // <store name>" instead of "$10 <store name>".
        boolean ignore_ratio = di.battr("ignore_ratio");

        String amtstr = mCd.symbol + mCd.amount + " " + mCd.store_name;
        if (ignore_ratio) {
            amtstr = mCd.amount + " " + mCd.store_name;
        }
        int ncost = mCd.points;

        TextView tv = (TextView)findViewById(R.id.redeem_what_desc);
        tv.setText(amtstr);

        tv = (TextView)findViewById(R.id.redeem_cost_tips);
        String cost_tips = "";
        // A store-specific costtip format receives only the point cost. The default format
        // receives the cost and mCd.country, e.g. 500 and the country name.
        if (!costTip.equals("")) {
            cost_tips = String.format(di.getAttrResStr("costtip"), ncost);
        }
        else {
            cost_tips = String.format(getString(R.string.redeem_points_desc), ncost, mCd.country);
        }
        tv.setText(cost_tips);

        if (!desc.equals(""))
        {
            tv = (TextView) findViewById(R.id.redeem_desc_text);
            tv.setText(di.getAttrResStr("desc"));
        }

        Button redeem_btn = (Button)findViewById(R.id.btn_redeem);
        redeem_btn.setOnClickListener(this);
        mUpdateBtnWait = new GrayWaitButton(redeem_btn);

        init_ui_edit_info();

        // Must run after init_ui_edit_info, because mEmail is assigned there.
        if (!emailHint.equals("")) {
            mEmail.setHint(di.getAttrResStr("emailhint"));
        }
    }

    void init_ui_edit_info() {
        mFirstName = (EditText)findViewById(R.id.info_first_name);
        mLastName = (EditText)findViewById(R.id.info_last_name);
        mEmail = (EditText)findViewById(R.id.info_email);

        updateText();
    }

    void updateText() {
        DataCenter dc = DataCenter.inst();
        mFirstName.setText(dc.mPayInfo.firstName);
        mLastName.setText(dc.mPayInfo.lastName);
        // The one address field stands for the PayPal account, the Alipay account or an email,
        // depending on the store code.
        if (mCd.store_code.equals("PP")) {
            mEmail.setText(dc.mPayInfo.paypal);
        }
        else if (mCd.store_code.equals("AP")) {
            mEmail.setText(dc.mPayInfo.alipay);
        }
        else {
            mEmail.setText(dc.mPayInfo.email);
        }
    }

    Object parse_xml() {
        DataItem di = ResourceUtil.getDataFromXml(this.getBaseContext(), "store_desc.xml");
        for (DataItem itm : di) {
            String s = itm.getAttrResStr("name");
            System.out.println(s);
        }
        return null;
    }

    boolean isPointEnough() {
        int npoint = DataCenter.inst().mUserInfo.totalPoints;
        // Equal counts as enough: a cost of 500 with 500 points passes.
        return mCd.points <= npoint;
    }

    void checkPointsEnough() {
        if (!isPointEnough()) {
            showNeedMorePoints(getString(R.string.redeem_not_enough_points));
            Button bt = (Button)this.findViewById(R.id.btn_redeem);
            // Disables redeem so that the user cannot retry without more points.
            bt.setEnabled(false);
        }
    }

    void showNeedMorePoints(String msg) {

        // The button calls cancel, which fires the cancel listener. The back key does the same, so
        // either way the screen closes and MainActivity switches to tab 0.
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_info_title)
                .setMessage(msg)
                .setPositiveButton(R.string.daily_reward_dialog_btn_complete_offers, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                        MainActivity.inst().setCurrentTab(0);
                    }
                })
                .show();
    }

    void showNeedInfoTips() {
        String needInfo = getString(R.string.redeem_need_info);
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_info_title)
                .setMessage(needInfo)
                .setPositiveButton(R.string.dialog_info_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Focus requests run in the order email, last name, first name, so the
                        // last empty one wins: the first empty field in form order ends up
                        // focused.
                        setEmptyFocus(mEmail);
                        setEmptyFocus(mLastName);
                        setEmptyFocus(mFirstName);
                    }
                })
                .show();
    }

    void setEmptyFocus(EditText e) {
        if (e.getText().toString().equals(""))
            e.requestFocus();
    }

    /**
     * Returns false and shows a hint if any field is empty. Otherwise it copies the values into
     * DataCenter pay info, putting the address in the slot for this store code; nothing is sent to
     * the server here.
     */
    boolean checkInfoEmpty() {
        String email = mEmail.getText().toString();
        String firstName = mFirstName.getText().toString();
        String lastName = mLastName.getText().toString();

        if (email.equals("") || firstName.equals("") || lastName.equals("")) {
            showNeedInfoTips();
            return false;
        }

        DataCenter dc = DataCenter.inst();
        if (mCd.store_code.equals("PP")) {
            dc.mPayInfo.paypal = email;
        }
        else if (mCd.store_code.equals("AP")) {
            dc.mPayInfo.alipay = email;
        }
        else {
            dc.mPayInfo.email = email;
        }
        dc.mPayInfo.firstName = firstName;
        dc.mPayInfo.lastName = lastName;
        return true;
    }

    @Override
    public void onClick(View v) {
        // Points are checked before the fields, so a user short of points never sees the
        // missing-info hint.
        if (!isPointEnough()) {
            checkPointsEnough();
            return;
        }

        if (!checkInfoEmpty()) {
            return;
        }

        String email = mEmail.getText().toString();
        String firstName = mFirstName.getText().toString();
        String lastName = mLastName.getText().toString();
        String country = mCd.country_code;
        String seller = mCd.store_code;
        // The server's "amount" is the option index redeem_idx, not the displayed mCd.amount.
        int amount = mCd.redeem_idx;
        JSONObject jo = new JSONObject();
        try {
            jo.put("cmd", "redeem");
            jo.put("fname", firstName);
            jo.put("lname", lastName);
            jo.put("email", email);
            jo.put("country", country);
            jo.put("store", seller);
            jo.put("amount", amount);
            NetHandler.inst().sendJson(jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mUpdateBtnWait.grayWait();
    }

    /**
     * Stores the remaining points from the server and notifies observers before the dialog, so
     * other screens update. OK closes this screen. "PP" and "AP" get the transfer message; other
     * stores get the card message.
     */
    void show_redeem_succ_msg(int npoint) {
        DataCenter.inst().mUserInfo.totalPoints = npoint;
        DataCenter.inst().notifyChangesToAll();
        String push_number_tips = getString(R.string.redeem_succ_card_tip);

        if (mCd.store_code.equals("PP") || mCd.store_code.equals("AP")) {
            push_number_tips = getString(R.string.redeem_succ_transfer_tip);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_info_title)
                .setMessage(push_number_tips)
                .setPositiveButton(R.string.dialog_info_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void on_net_package(String cmd, JSONArray args, JSONObject data) throws JSONException {
        // args[0] holds the status. "unexist" gets the same dialog as too few points, and only
        // "succ" carries the remaining points in args[1].
        String res = args.getString(0);
        if (res.equals("not_enough_points") || res.equals("unexist")) {
            showNeedMorePoints(getString(R.string.redeem_not_enough_points));
        }
        else if (res.equals("succ")) {
            int lpoint = args.getInt(1);
            show_redeem_succ_msg(lpoint);
        }
        else {
            Toast.makeText(this, getString(R.string.msg_unknown_error), Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
