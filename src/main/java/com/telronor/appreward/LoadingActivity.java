/*
 * Splash step that fetches the advertising ID on a worker thread, since the Play services call
 * blocks, and hands it to Util.setAdvId. It then opens MainActivity and finishes, even when the
 * lookup throws.
 */
package com.telronor.appreward;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class LoadingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		get_adv_id();
	}
	
	void get_adv_id() {
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					AdvertisingIdClient.Info ai = AdvertisingIdClient.getAdvertisingIdInfo(LoadingActivity.this);
					String id = ai.getId();
					Log.v("ads id is ", id);
					
					System.out.println("advertiseid is " + id);
					
					Util.setAdvId(id);
				} catch (Exception e) {
					e.printStackTrace();
				}
		    	// Reached on success and on failure alike.
		    	Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
		    	startActivity(intent);
		    	finish();
			}
		});
		t.start();
	}
}
