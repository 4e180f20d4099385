/*
 * Shows the user's invite code, number of invited friends and the points derived from it, and lets
 * the user copy or share an invite message. onCreate wires both buttons to onClick and registers
 * this activity with DataCenter under "invite", so onUpdate can refill the three text views from
 * DataCenter's invite info. Both buttons build the same message through getShareString. The copy
 * button puts it on the clipboard and shows a toast, and the invite button hands it to the system
 * share chooser.
 */
package com.telronor.appreward;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class TabInviteActivity extends Activity
implements View.OnClickListener , DataCenter.DataObserver{
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("resuming invite activty");
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_invite);
        
        findViewById(R.id.copybtn).setOnClickListener(this);
        findViewById(R.id.invitebtn).setOnClickListener(this);
        
        // Registering here is what lets DataCenter call onUpdate, which is the only place the
        // invite code and counts are written to the screen.
        DataCenter.inst().registerObserver("invite",this);
		
	}
	
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void putTextToClip(String text) {
	    // Picks the clipboard API by platform level: before Honeycomb only the text-only
	    // android.text.ClipboardManager exists, and later levels take a ClipData, labelled here
	    // "simple text".
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	        ClipboardManager cmb = (android.text.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
	        cmb.setText(text);
	    } else {
	        android.content.ClipboardManager cmb = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	        ClipData clip = ClipData.newPlainText("simple text", text);
	        cmb.setPrimaryClip(clip);
	    }
	}
	
	public void showInfo( String msg ){
	    AlertDialog.Builder builder = new AlertDialog.Builder(this );
	    builder.setTitle("msg");
	    builder.setMessage(msg );
	    builder.setPositiveButton("ok ",null);
	    builder.show();
	}
	
	

	public void shareText(String text){
		 Intent intent=new Intent();
		 intent.setAction(Intent.ACTION_SEND);
		 intent.putExtra(Intent.EXTRA_TEXT, text);
		 intent.setType("text/plain");

		 // createChooser makes the system show a picker titled from a string resource instead of
		 // going straight to a default share target.
		 startActivity(Intent.createChooser(intent,  getString(R.string.invite_share_chooser_text)));		
	}
	
	String getShareString(){
		String ret = getString(R.string.invite_share_cont);
		DataCenter dc = DataCenter.inst();
		// The resource's format specifiers are filled in order, first with the download URL and
		// then with the invite id; if the resource asks for more than two arguments, String.format
		// throws.
		return String.format( ret, 
				dc.mVersionInfo.url_down,dc.mInviteInfo.invid
				);
	}

	@Override
	public void onClick(View v) {
		if( v.getId() == R.id.copybtn ){
			String txt = getShareString();
			putTextToClip(txt);
			String tips = getString(R.string.invite_share_copied);
	        Toast.makeText(getApplicationContext(),tips, Toast.LENGTH_SHORT).show();
		}else if( v.getId() == R.id.invitebtn ){ // invite friends
			shareText(getShareString());
		}
	}



	@Override
	public void onUpdate(DataCenter dc) {
		// The values come from DataCenter.inst() rather than the dc argument. The ""+
		// concatenation turns the ints into strings so that setText(int) is not treated as a
		// resource id. Points are shown as 200 per invited friend, so an invcnt of 3 displays 600.
		String s = DataCenter.inst().mInviteInfo.invid;
		((TextView)findViewById(R.id.text_invcode)).setText(s);
		((TextView)findViewById(R.id.text_num_friends)).setText(""+DataCenter.inst().mInviteInfo.invcnt);
		((TextView)findViewById(R.id.text_num_points)).setText(""+ 200*DataCenter.inst().mInviteInfo.invcnt);
	}
	
}
