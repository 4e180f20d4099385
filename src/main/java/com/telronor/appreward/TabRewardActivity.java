/*
 * Builds the redeemable-reward list for the selected country, and lets the user switch country or
 * open one reward. init_ui_country clears the scroll container and looks up the current country in
 * DataCenter's exchange description, falling back to "US". It shows that country's name and icon,
 * then for each store named under it adds a titled block of redeem rows through
 * add_one_store_exch. Each row carries a CashCateDesc tag, and tapping the row sends that tag to
 * RedeemRewardActivity. The country header opens a single-choice dialog backed by
 * CountrySelAdapter; picking a different country stores its code in DataCenter's pay info and
 * rebuilds the list.
 */
package com.telronor.appreward;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.telronor.util.DataItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TabRewardActivity extends Activity
implements View.OnClickListener{
	/**
	 * Position of the selected country among the exchange description's children. It is refreshed
	 * each time the dialog opens and compared with the tapped row.
	 */
	int mCountryIdx;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_reward);

		findViewById(R.id.contry_selbk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("clicked title");
				showDialog();
			}
		});
		init_ui_country();
	}
	
	void showDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this );
		Context context = getBaseContext();
		// Recomputed from pay info each time, so the dialog's checked row matches whatever country
		// is currently stored.
		mCountryIdx = getCountryIdx(DataCenter.inst().mPayInfo.country);
		builder.setSingleChoiceItems(new CountrySelAdapter(context,mCountryIdx), mCountryIdx, 
				new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.out.println("item " + which );
				// Tapping the already selected country only dismisses the dialog and skips the
				// rebuild.
				if( mCountryIdx != which ){
					mCountryIdx = which;
					// The dialog's row index is turned back into a country code through the same
					// exchange children that the index lookup uses.
					DataCenter.inst().mPayInfo.country = getCountryCode(which);
					init_ui_country();
				}
				dialog.dismiss();				
			}
		});
		builder.show();
	}

	int getCountryIdx( String code ){
		DataCenter dc = DataCenter.inst();
		return dc.mExchDesc.findChildIdx("code", code);
	}

	String getCountryCode( int idx ){
		DataCenter dc = DataCenter.inst();
		return dc.mExchDesc.child(idx).attr("code");
	}
	
	
	@SuppressLint("DefaultLocale")
	void init_ui_country(){
		LinearLayout lcont = (LinearLayout) findViewById(R.id.scrlcont);
		// Clearing is needed because this method runs again after every country change; without
		// it, the store blocks would be appended a second time.
		lcont.removeAllViews();
		
		DataCenter dc = DataCenter.inst();
		DataItem stores = dc.mStoreDesc;
		
		DataItem exch = dc.mExchDesc.findChild("code", dc.mPayInfo.country);
		// An unknown or unset country falls back to "US", and the fallback is also written back
		// into pay info.
		if( exch == null ){
			dc.mPayInfo.country = "US";
			exch = dc.mExchDesc.findChild("code", dc.mPayInfo.country);
		}
		
		ImageView iv = (ImageView) findViewById(R.id.redeem_icon);
		TextView tvt = (TextView) findViewById(R.id.redeem_country);
		tvt.setText(exch.getAttrResStr("name"));
		iv.setImageResource(exch.getAttrResDrawableId("icon"));

		// Each child of the country entry names a store by "code". The matching store entry in
		// mStoreDesc supplies the name, icon and redeem options, while the country entry supplies
		// the currency symbol and ratio.
		for( DataItem r : exch ){
			DataItem store = stores.findChild("code", r.attr("code"));
			add_one_store_exch(store,exch);
		}
		
		// Adds a 30 dp spacer at the end of the list.
		addSpace(30);
	}

	void add_one_store_exch(DataItem store,DataItem erate){
		String stitle = store.getAttrResStr("name");
		int iconid = store.getAttrResDrawableId("icon");
		
		String sym = erate.attr("symbol");		
		String scode = store.attr("code");

		// A store flagged ignore_ratio shows its amount unconverted, with its own symbol in place
		// of the country's.
		boolean ign_ratio = store.battr("ignore_ratio");
		String ign_sym = store.attr("ignore_sym");

		float rate = erate.getAttrFloat("ratio");

		LayoutInflater inflater = this.getLayoutInflater();
		LinearLayout lcont = (LinearLayout) findViewById(R.id.scrlcont);

		View vtitle = inflater.inflate(R.layout.reward_item_title, null);
		TextView ttitle = (TextView) vtitle.findViewById(R.id.cash_title);
		ttitle.setText(stitle);
		LinearLayout llist = (LinearLayout)vtitle.findViewById(R.id.list_container);

		lcont.addView(vtitle);
		int rdmidx = 0;
		for( DataItem redm : store ){
			System.out.println("amount " + redm.attr("amount") );
			int amount = redm.iattr("amount");
			float  mon  = amount;
			// The displayed value is the negation of the item's "points" attribute; cd.points
			// below negates it again, so the descriptor carries the attribute's original value.
			int points = - redm.iattr("points");
			View vlist = inflater.inflate(R.layout.reward_item_redeem_list,null);

			View bksel,imgicon;
			bksel = vlist.findViewById(R.id.bksel);
			imgicon = vlist.findViewById(R.id.cash_icon);
			TextView money,points_tv;
			money = (TextView) vlist.findViewById(R.id.money);
			points_tv = (TextView) vlist.findViewById(R.id.points);

			((ImageView)imgicon).setImageResource(iconid);
			// Converts the amount by the country ratio and rounds to one decimal place. For
			// example, amount 10 at ratio 0.87 gives 87 after multiplying by ten and rounding,
			// which becomes 8.7. Amount 5 at ratio 1.234 gives 61.7, which rounds to 62 and
			// becomes 6.2.
			mon = (float) (Math.round( mon*rate*10)/ 10.0 );
			money.setText(sym + mon);
			// For ignore_ratio stores, both the label and mon are reset to the raw amount, so the
			// descriptor's amount matches what is displayed.
			if( ign_ratio ){
				money.setText(ign_sym + amount);
				mon = amount;
			}
			points_tv.setText( "" + points );

			//set click listener
			bksel.setOnClickListener(this);

			// The descriptor captures everything the redeem screen receives: store name, symbol,
			// store code, icon, country name and code, amount, points and row position.
			CashCateDesc cd = new CashCateDesc(stitle,sym, scode,iconid );
			cd.amount = mon;
			// find country info
			cd.country = erate.getAttrResStr("name");
			cd.country_code = erate.attr("code");
			cd.points = -points;

			// rdmidx counts rows within the current store only, restarting at 0 for each store.
			cd.redeem_idx = rdmidx;
			bksel.setTag(cd);

			llist.addView(vlist);
			rdmidx ++;
		}
	}

	void addSpace( int space ){
		LinearLayout lcont = (LinearLayout) findViewById(R.id.scrlcont);
		Resources r = this.getResources();

		FrameLayout  mSpacer = new FrameLayout(this);
		// Converts dp to pixels: at density 2.0, 30 dp becomes 60 px. The width is fixed at 80 px.
		int fpx = (int) (r.getDisplayMetrics().density * space);
		mSpacer.setLayoutParams(new FrameLayout.LayoutParams(80,fpx));
		lcont.addView(mSpacer);		
	}
	
	/**
	 * Serializable so it can travel as the "data" extra of the Intent started in onClick.
	 */
	static public class CashCateDesc implements Serializable{
		public int redeem_idx = 0;
		public String store_name;
		public int icon;
		public String country;
		public String country_code;
		public String symbol;
		public float amount = 0;
		public String store_code;
		public int points = 0;
		
		//constructor
		public CashCateDesc(String storename,String sym,String scode,int imgid ){
			icon = imgid;
			store_name = storename;
			symbol = sym;
			store_code = scode;
		}
	}

	@Override
	public void onClick(View view) {
		// Only the redeem rows' bksel views use this activity as their listener (the country
		// header has its own listener), and each of them has a CashCateDesc tag.
		CashCateDesc cd = (CashCateDesc)view.getTag();
		System.out.println( cd.store_code + cd.redeem_idx);
		Intent in = new Intent(this, RedeemRewardActivity.class);
		in.putExtra("data", cd);
		startActivity(in);
	}
	
	/**
	 * Lists every exchange entry by name and icon and paints the initially selected row's bar
	 * green. getView inflates a new row on each call rather than reusing targetView. Observer
	 * registration does nothing, because the list is fixed once built.
	 */
	class CountrySelAdapter implements ListAdapter{
		List<ItemDesc> mData;
		LayoutInflater mInflater;
		int mCurSel = -1;
		public CountrySelAdapter(Context context,int cursel) {
			mCurSel = cursel;
			mData = new ArrayList<ItemDesc>();
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for( DataItem item : DataCenter.inst().mExchDesc ){
				ItemDesc itm = new ItemDesc();
				itm.title = item.getAttrResStr("name");
				itm.iconid = item.getAttrResDrawableId("icon");

				mData.add(itm);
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
		public int getItemViewType(int position) {
			return(0);
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View targetView, ViewGroup parent) {
			View item = mInflater.inflate(R.layout.reward_select_country_item, parent, false);
			ItemDesc itm = (ItemDesc) getItem(position);
			TextView tv = (TextView) item.findViewById(R.id.title);
			tv.setText(itm.title);
			ImageView im = (ImageView) item.findViewById(R.id.iconimg);
			im.setImageResource(itm.iconid);
			if( position==mCurSel ){
				View brv = item.findViewById(R.id.itembarbk);
				brv.setBackgroundColor(TabRewardActivity.this.getResources().getColor(R.color.green));
			}
			return(item);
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
			// no-op
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// no-op
		}

		@Override
		public boolean isEnabled(int arg0) {
			return true;
		}
		
		class ItemDesc{
			public String title;
			public int iconid;
		}
	
	}
}
