/*
 * Lists the offer SDKs described in DataCenter's SDK description, forwards taps and lifecycle
 * events to them, and handles "gotpoints" network packets. createSdkAdapter builds a
 * TaskListAdapter that creates an SdkBase instance for each non-banned entry, using the class
 * named in its "class" attribute, and initialises it with MainActivity. The adapter sits in a
 * static field, so the static onMain* hooks and this activity's onStart/onStop can forward
 * lifecycle calls to every SDK instance. A tapped row is checked against the ban list again before
 * its SDK's onClick runs. on_net_package stores the new point total in DataCenter, notifies its
 * observers and shows a tip with the points added.
 */
package com.telronor.appreward;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telronor.appreward.adsdk.SdkBase;
import com.telronor.util.DataItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabTaskActivity extends Activity
implements AdapterView.OnItemClickListener,NetHandler.NetCmdHandler,DataCenter.DataObserver{
	
	/**
	 * Shared by the static hooks below and holding the most recently created adapter. It stays
	 * null until the first onCreate, so the hooks do nothing before then.
	 */
	static TaskListAdapter mSdkAdapter;
	
	public static void onMainResume(){
		if( mSdkAdapter != null ){
			mSdkAdapter.onResume();
		}
		
	}
	
	public static void onMainPause(){
		if( mSdkAdapter != null )
			mSdkAdapter.onPause();
	}
	
	public static void onMainDestroy(){
		if( mSdkAdapter != null )
			mSdkAdapter.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_task);	
        
        createSdkAdapter();
        // MainActivity routes "gotpoints" commands to on_net_package.
        MainActivity.inst().registerHandler("gotpoints",this);
        DataCenter.inst().registerObserver("tasks",this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if( mSdkAdapter != null ){
			mSdkAdapter.onStart();
		}
	}
	
	@Override
	protected void onStop() {
		if( mSdkAdapter != null ){
			mSdkAdapter.onStop();
		}
		super.onStop();
	}
	
	
	public void showDialog( String msg ){
	    AlertDialog.Builder builder = new AlertDialog.Builder(this );
	    builder.setTitle("msg");
	    builder.setMessage(msg );
	    builder.setPositiveButton("ok ",null);
	    builder.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tag is set in getView. The footer spacer has no tag, so a tap on it yields null and
		// is ignored.
		TaskListAdapter.ItemDesc dsc = (TaskListAdapter.ItemDesc) view.getTag();
		if( dsc != null ){
			if( dsc.sdkInst != null ){
				// check if is available
				if( dsc.sdk != null ){
					String sdkid = dsc.sdk.attr("code");
					// The list was filtered for bans only once, when the adapter was built, so an
					// SDK banned since then is caught here.
					boolean is_ban = DataCenter.inst().isAdsBanned(sdkid);
					if(is_ban){
						String msg = MainActivity.inst().getString(R.string.task_not_available);
						MainActivity.inst().showTips( msg );
						return ;
					}
				}
				dsc.sdkInst.onClick();
			}
		}
	}

	@Override
	public void on_net_package(String cmd, JSONArray jsonarr, JSONObject jsobj)
			throws JSONException {
		int idx = 0;
		// The array is read by position: a status code, then the points just added, then the new
		// total.
		int msg_scode = jsonarr.getInt(idx++);
		int added_points = jsonarr.getInt(idx++);
		int pts = jsonarr.getInt(idx++);
		
		DataCenter dc = DataCenter.inst();
		dc.mUserInfo.totalPoints = pts;
		// The total is written before observers are notified, so they read the updated value.
		dc.notifyChangesToAll();
		
		String cont = String.format(getString(R.string.task_got_points), added_points);
		MainActivity.inst().pushGotPointsTips(cont);
	}

	@Override
	public void onUpdate(DataCenter dc) {
	}
	
	
	View createSpaceView( int space ){
		Resources r = this.getResources();

		FrameLayout  mSpacer = new FrameLayout(this);
		// Converts dp to pixels: at density 3.0, 10 dp becomes 30 px. AbsListView.LayoutParams is
		// used because the spacer becomes a ListView footer.
		int fpx = (int) (r.getDisplayMetrics().density * space);
		mSpacer.setLayoutParams(new AbsListView.LayoutParams(80,fpx));
		return(mSpacer);
	}
	
	void createSdkAdapter(){
        ListView lview = (ListView) findViewById(R.id.listcont);
        // The footer is added before setAdapter because older platform levels accept footers only
        // at that point.
        lview.addFooterView( createSpaceView(10));
        mSdkAdapter = new TaskListAdapter(this);
        lview.setAdapter(mSdkAdapter);
        lview.setOnItemClickListener(this);
	}



	class TaskListAdapter implements ListAdapter{
		List<ItemDesc> mData;
		LayoutInflater mInflater;
		
		public TaskListAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mData = new ArrayList<ItemDesc>();
			initSdkList();
		}
		
		String getDescTitle(DataItem item){
			String title = item.getAttrResStr("title");
			String code = item.attr("code");
			// A non-empty code is appended to the title, so "Offers" with code "A1" becomes
			// "Offers #A1".
			if(!code.equals("")){
				title = title + " #" + code;
			}
			return title;
		}
		
		void initSdkList(){
			for( DataItem item : DataCenter.inst().mSdkDesc ){
				//skip banned items
				boolean is_ban = DataCenter.inst().isAdsBanned(item.attr("code"));
				if(is_ban)
					continue;
				
				ItemDesc dsc = new ItemDesc();
				dsc.sdk = item;
				dsc.iconid = item.getAttrResDrawableId("icon");
				dsc.title = getDescTitle(item);
				dsc.desc = item.getAttrResStr("desc");				
				try {
					// The SDK class is loaded by name and needs an accessible no-argument
					// constructor. If it cannot be found or instantiated, the error is printed and
					// that entry is left out of the list.
					Class sdk_cls = Class.forName(dsc.sdk.attr("class"));
					
					dsc.sdkInst = (SdkBase)sdk_cls.newInstance();
					dsc.sdkInst.init( MainActivity.inst() );
					if( dsc.sdkInst != null ){
						mData.add(dsc);
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void onResume(){
			for( ItemDesc dsc : mData ){
				// Entries without a config item or an SDK instance are skipped.
				if( dsc.sdk == null || dsc.sdkInst == null ) continue;
				dsc.sdkInst.onResume();
			}
		}
		
		public void onPause(){
			for( ItemDesc dsc : mData ){
				if( dsc.sdk == null || dsc.sdkInst == null ) continue;
				dsc.sdkInst.onPause();
			}
		}
		
		public void onDestroy(){
			for( ItemDesc dsc : mData ){
				if( dsc.sdk == null || dsc.sdkInst == null ) continue;
				dsc.sdkInst.onDestroy();
			}
		}
		
		public void onStart(){
			for( ItemDesc dsc : mData ){
				if( dsc.sdk == null || dsc.sdkInst == null ) continue;
				dsc.sdkInst.onStart();
			}
		}
		
		public void onStop(){
			for( ItemDesc dsc : mData ){
				if( dsc.sdk == null || dsc.sdkInst == null ) continue;
				dsc.sdkInst.onStop();
			}
		}
		


		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public int getCount() {
			return(mData.size());
		}

		@Override
		public Object getItem(int arg0) {
			return(mData.get(arg0));
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public int getItemViewType(int arg0) {
			return(0);
		}

		@Override
		public View getView(int position, View targetView, ViewGroup parent) {
			
			// A fresh row is inflated on every call. The SDK is then pointed at this row's points
			// text view, so its status text goes to the newest view created for it.
			View root = mInflater.inflate(R.layout.activity_tab_task_list_item, parent, false);
			TextView title = (TextView) root.findViewById(R.id.tltitle);
			ItemDesc itm = (ItemDesc) getItem(position);
			
			ImageView im = (ImageView) root.findViewById(R.id.iconimg);
			im.setImageResource(itm.iconid);
			
			title.setText( itm.title );
			
			TextView desc = (TextView)root.findViewById(R.id.tltitledesc);
			desc.setText(itm.desc);
			
			root.setTag(itm);
			
			itm.sdkInst.setStatusTextView((TextView) root.findViewById(R.id.tlpoints));
			
			return(root);
		}

		@Override
		public int getViewTypeCount() {
			return(1);
		}

		@Override
		public boolean hasStableIds() {
			return(false);
		}

		@Override
		public boolean isEmpty() {
			return(mData.size()==0);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public boolean isEnabled(int arg0) {
			return true;
		}
		
		/**
		 * Pairs an SDK's config entry with its live instance and the display fields taken from
		 * that entry.
		 */
		class ItemDesc{
			DataItem sdk = null;
			SdkBase sdkInst = null;
			public int iconid;
			public String title;
			public String desc;
		}
	
	}



	
}
