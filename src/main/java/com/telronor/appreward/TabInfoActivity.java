/*
 * Tab for editing payout details (first and last name, email, PayPal, Alipay) and for reaching
 * rating, update check, help, privacy and contact email. It registers with MainActivity for timer
 * ticks and "updatepayinfo" replies, and with DataCenter as observer "info" so the fields refresh
 * when pay info changes. Update copies the fields into DataCenter pay info, sends them through
 * NetHandler.sendUpdatePayInfo and grays the button. on_timer refreshes that button each tick, and
 * on_net_package toasts the reply status.
 */
package com.telronor.appreward;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telronor.util.GrayWaitButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabInfoActivity extends AppCompatActivity  implements
        NetHandler.NetCmdHandler, DataCenter.DataObserver, MainActivity.TimerHandler, View.OnClickListener
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_info);
        getSupportActionBar().hide();

        MainActivity.inst().registerTimer(this);
        MainActivity.inst().registerHandler("updatepayinfo", this);
        DataCenter.inst().registerObserver("info", this);

        init_ui();
    }


    EditText mFirstName;
    EditText mLastName;
    EditText mEmail;
    EditText mPayPal;
    EditText mAlipay;
    GrayWaitButton mUpdateBtnWait;

    void init_ui() {
        mFirstName = (EditText)findViewById(R.id.info_first_name);
        mLastName = (EditText)findViewById(R.id.info_last_name);
        mEmail = (EditText)findViewById(R.id.info_email);
        mPayPal = (EditText)findViewById(R.id.info_paypal);
        mAlipay = (EditText)findViewById(R.id.info_alipay);

        Button update_btn = (Button)findViewById(R.id.btn_update);
        update_btn.setOnClickListener(this);
        mUpdateBtnWait = new GrayWaitButton(update_btn);
        init_other_ui();

        updateText();
    }

    /**
     * Each of these buttons has its own listener; only btn_update goes through this activity's
     * onClick.
     */
    void init_other_ui() {
        findViewById(R.id.btn_rate_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.inst().goto_app_market_uri();
            }
        });

        findViewById(R.id.btn_check_updates).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetHandler.inst().sendCheckVersion();
            }
        });

        findViewById(R.id.btn_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(TabInfoActivity.this, WebHelpActivity.class);
                TabInfoActivity.this.startActivity(i);
            }
        });

        findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent i = new Intent(TabInfoActivity.this, WebViewActivity.class);
                Bundle bundle = new Bundle();
                // The address is passed to WebViewActivity in the "url" extra.
                bundle.putString("url", "http://rewards-portal.example/policy.html");
                i.putExtras(bundle);
                TabInfoActivity.this.startActivity(i);
            }
        });

        findViewById(R.id.btn_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send_contact_email();
            }
        });
    }

    /**
     * Subject and body both carry the invite id. ACTION_SENDTO with a mailto address matches only
     * mail apps, and if none is installed the ActivityNotFoundException shows an info dialog
     * instead.
     */
    void send_contact_email() {
        String cinfo = "user id: %s";
        String head = "feed back --uid:%s";
        String subject = String.format(head, DataCenter.inst().mInviteInfo.invid);
        String body = String.format(cinfo, DataCenter.inst().mInviteInfo.invid);

        Intent intent=new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:support@rewards-portal.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MainActivity.inst().showInfoDialog(getString(R.string.info_contact_no_mail_client));
        }
    }
    /**
     * Overwrites all five fields from DataCenter, so any unsaved edits are lost when onUpdate
     * fires.
     */
    void updateText() {
        DataCenter dc = DataCenter.inst();
        mFirstName.setText(dc.mPayInfo.firstName);
        mLastName.setText(dc.mPayInfo.lastName);
        mEmail.setText(dc.mPayInfo.email);
        mPayPal.setText(dc.mPayInfo.paypal);
        mAlipay.setText(dc.mPayInfo.alipay);
    }

    @Override
    public void on_net_package(String cmd, JSONArray args, JSONObject data) throws JSONException {
        System.out.println("got here?-----------------");

            // args[0] holds the status. "unexist" and "succ" each show a short toast, and any
            // other status is ignored.
            String status = args.getString(0);

            if (status.equals("unexist")) {
                Toast.makeText(getBaseContext(), "fail, not exist", Toast.LENGTH_SHORT).show();
            }
            else if (status.equals("succ")) {
                Toast.makeText(getBaseContext(), "update success", Toast.LENGTH_SHORT).show();
            }
    }

    @Override
    public void onUpdate(DataCenter dt) {
        updateText();
    }

    /**
     * The fields must be copied into DataCenter first, because sendUpdatePayInfo reads the values
     * it sends from DataCenter.mPayInfo.
     */
    void send_update_info() {
        DataCenter dc = DataCenter.inst();
        dc.mPayInfo.firstName = mFirstName.getText().toString();
        dc.mPayInfo.lastName = mLastName.getText().toString();
        dc.mPayInfo.email = mEmail.getText().toString();
        dc.mPayInfo.paypal = mPayPal.getText().toString();
        dc.mPayInfo.alipay = mAlipay.getText().toString();

        NetHandler.inst().sendUpdatePayInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btn_update:
                send_update_info();
                mUpdateBtnWait.grayWait();
                break;
            default:break;
        }
    }

    @Override
    public void on_timer() {
        mUpdateBtnWait.update();
    }
}
