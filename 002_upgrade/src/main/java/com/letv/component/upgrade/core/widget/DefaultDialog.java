/*
 * Shows the same upgrade prompt as a dialog whose whole view tree is built in code, so it needs no
 * layout resources, only string resources found through ResourceUtil. onCreate stacks a title, a
 * divider, a scrolling description, a second divider, a row of two buttons and a related-app
 * checkbox list into one vertical LinearLayout, then fills the texts and binds the list. Each
 * button passes a type code to the DefaultDialogListener, if one is set, and then dismisses the
 * dialog. onStart applies the cancelable flag and hides the list block and the second divider when
 * the related-app list is null or empty.
 */
package com.letv.component.upgrade.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.letv.component.upgrade.bean.RelatedAppUpgradeInfo;
import com.letv.component.upgrade.bean.UpgradeInfo;
import com.letv.component.upgrade.utils.ResourceUtil;
import com.letv.component.utils.DebugLog;

import java.util.ArrayList;

public class DefaultDialog extends Dialog{

	private Context context;
	private Button confirm_bt ;
	private Button cancel_bt;
	private TextView desc_tv;
    private DialogListAdapter listAdapter;
    private LinearLayout content;
	private UpgradeInfo upgradeInfo;
	private DefaultDialogListener listener;
	/**
	 * Fixed view ids given to the parts of each list row in initListViewItem, so getView can find
	 * the checkbox and the label again with findViewById.
	 */
	private static final int LL_ID = 2233 ;
	private static final int CB_ID = 3344 ;
	private static final int TV_ID = 4455 ;
	private ListView listView; 
    private ArrayList<RelatedAppUpgradeInfo>  needUpgradeList;
    private RelativeLayout rl_bottom;
    private ImageView divider;
    private boolean cancelable;
    private TextView relatedTip;
    
	public DefaultDialog(Context context, UpgradeInfo upgradeInfo,boolean cancelable,DefaultDialogListener dialogListener) {
		super(context);
		this.context = context;
		this.upgradeInfo = upgradeInfo;
		this.listener = dialogListener;
		this.cancelable = cancelable;
		// The title bar is removed here, before onCreate adds any content, since window features
		// must be requested before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		DebugLog.log("UpgradeUIs", "DefaultDialog");
	}
	
	
	/**
	 * This constructor shows an empty UpgradeInfo and leaves the listener unset, so the buttons
	 * only dismiss the dialog.
	 */
	public DefaultDialog(Context context, int themeResId) {
		super(context, themeResId);
		this.context = context;
		this.upgradeInfo = new UpgradeInfo();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.log("UpgradeUIs", "DefaultDialog  onCreate");
		// Root container for every view below, 290dp wide with a height that wraps its children.
		content = new LinearLayout(context);
		LayoutParams params = new LinearLayout.LayoutParams(
				dipToPx(context, 290),LayoutParams.WRAP_CONTENT);
		content.setLayoutParams(params);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.WHITE);
		// The order of these calls is the top-to-bottom order on screen, so the related-app list
		// sits below the buttons.
		setUpTitle();
		setUpDividerOne() ;
		setUpUpgradeContent() ;
		setupDividerTwo() ;
		setUpUpgradeButton();
		setUpUpgradeListView() ;
		setContentView(content);
		// setView and setClickListener use the views the setUp methods create, so they must run
		// after them.
		setView();
		setClickListener();
		// onStart reads this list to decide whether the list block is shown.
		needUpgradeList = upgradeInfo.getNeedUpgradeList();
		listAdapter = new DialogListAdapter(needUpgradeList, context);
		listView.setAdapter(listAdapter);
	}
	@Override
	protected void onStart() {
		super.onStart();
		this.setCancelable(cancelable);
		// An empty or missing list removes both the list block and the divider between the
		// description and the buttons.
		if(needUpgradeList==null||needUpgradeList.size()<1){
			rl_bottom.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}
	}
	
	private void setView(){
		desc_tv.setText(upgradeInfo.getDesc());
		relatedTip.setText(upgradeInfo.getRelatedInfoString());
		int uptype = upgradeInfo.getUptype();
		confirm_bt.setText(context.getString(ResourceUtil.getStringId(context, "upgrade_now")));
		if(uptype == UpgradeInfo.UPTYPE_NOT_FORCE){
			cancel_bt.setText(context.getString(ResourceUtil.getStringId(context, "upgrade_cancal")));
		}else if(uptype == UpgradeInfo.UPTYPE_FORCE){
			cancel_bt.setText(context.getString(ResourceUtil.getStringId(context,"upgrade_exit")));
		}
	}
	
	private void setClickListener(){
		confirm_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 200 reports confirm and 201 reports cancel; the listener check lets a dialog
				// built without one still close.
				if (listener != null) {
					listener.onClick(200, DefaultDialog.this);
				}
				// The dialog closes itself after reporting, so the listener does not need to
				// dismiss it.
				DefaultDialog.this.dismiss();	
			}
		});
		cancel_bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(201, DefaultDialog.this);
				}
				DefaultDialog.this.dismiss();
				
			}
		});
	} 
	private void setUpTitle(){
		RelativeLayout relativeLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(dipToPx(context, 10), dipToPx(context, 10), dipToPx(context, 10), dipToPx(context, 11));
		relativeLayout.setLayoutParams(layoutParams);
		TextView textView = new TextView(context);
		textView.setText(context.getString(ResourceUtil.getStringId(context, "upgrade_new_version_upgrade")));
		textView.setTextSize(18);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams tv_layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tv_layoutParams.setMargins(dipToPx(context, 5),0,0,0);
		tv_layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);//居左
		content.addView(relativeLayout);
		relativeLayout.addView(textView, tv_layoutParams);
	}
	@SuppressWarnings("deprecation")
	private void setUpDividerOne() {
		ImageView imageView = new ImageView(context);
		android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,dipToPx(context, 1));
		ColorDrawable drawable = new ColorDrawable(Color.GRAY);
		imageView.setBackgroundDrawable(drawable);
		content.addView(imageView, layoutParams);
	}
	private void setUpUpgradeContent(){
		LinearLayout layout = new LinearLayout(context);
		// The description gets a fixed 110dp box with a ScrollView inside, so long text scrolls
		// instead of growing the dialog.
		LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,dipToPx(context, 110));
		layoutParams.setMargins(dipToPx(context, 19), dipToPx(context, 13), dipToPx(context, 19), dipToPx(context, 20));
		layout.setLayoutParams(layoutParams);
		ScrollView scrollView = new ScrollView(context);
		scrollView.setFocusable(true);
		scrollView.setVerticalScrollBarEnabled(true);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		desc_tv = new TextView(context);
		desc_tv.setTextColor(Color.BLACK);
		// Adds 15 extra pixels between lines and keeps the normal line height multiplier.
		desc_tv.setLineSpacing(15, 1.0f);
		desc_tv.setTextSize(15);
		scrollView.addView(desc_tv);
		layout.addView(scrollView);
		content.addView(layout);
	}
	
	
	@SuppressWarnings("deprecation")
	private void setupDividerTwo() {
		// Kept in a field, unlike the first divider, so onStart can hide it along with the list
		// block.
		divider = new ImageView(context);
		android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,dipToPx(context, 1));
		ColorDrawable drawable = new ColorDrawable(Color.GRAY);
		divider.setBackgroundDrawable(drawable);
		content.addView(divider, layoutParams);
	}
	private void setUpUpgradeButton(){
		LinearLayout layout = new LinearLayout(context);
		LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(dipToPx(context, 5), dipToPx(context, 20), dipToPx(context, 5), dipToPx(context, 10));
		layout.setLayoutParams(layoutParams);
		// Both buttons get weight 1 out of a sum of 2, so they split the row into equal halves.
		layout.setWeightSum(2);
		confirm_bt = new Button(context);		
		LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT,1);
		confirm_bt.setHeight(LayoutParams.WRAP_CONTENT);
		confirm_bt.setWidth(LayoutParams.MATCH_PARENT);
		confirm_bt.setTextColor(Color.BLACK);
		confirm_bt.setTextSize(18);
		layout.addView(confirm_bt, params);
		cancel_bt = new Button(context);
		cancel_bt.setTextColor(Color.BLACK);
		cancel_bt.setHeight(LayoutParams.WRAP_CONTENT);
		cancel_bt.setWidth(LayoutParams.MATCH_PARENT);
		cancel_bt.setTextSize(18);
		layout.addView(cancel_bt, params);
		content.addView(layout);
	}
	private void setUpUpgradeListView(){
		rl_bottom = new RelativeLayout(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(dipToPx(context, 19), dipToPx(context, 14), dipToPx(context, 19), dipToPx(context, 15));
		relatedTip = new TextView(context);
		relatedTip.setTextColor(Color.BLACK);
		relatedTip.setTextSize(15);
		// Id 1 is the anchor the list is placed below within rl_bottom.
		relatedTip.setId(1);
		RelativeLayout.LayoutParams tv_layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		tv_layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);//居左
		tv_layoutParams.setMargins(dipToPx(context, 5),0,0,0);
		rl_bottom.addView(relatedTip,tv_layoutParams);
		listView = new ListView(context);
		// Transparent divider and selector leave only a 1px gap between rows and no highlight when
		// a row is pressed.
		listView.setDividerHeight(1);
		listView.setCacheColorHint(0);
		listView.setDivider(new ColorDrawable(0x00000000));
		listView.setSelector(new ColorDrawable(0x00000000));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, 1);//居下
		rl_bottom.addView(listView, lp);
		content.addView(rl_bottom);
		
	}
	public  int dipToPx(Context context,int dipValue){
		  float scale = context.getResources().getDisplayMetrics().density;
		  int pxValue = (int)(dipValue*scale+0.5f);
		  return pxValue;
	 }
	public interface DefaultDialogListener{
		void onClick(int confirmType,Dialog dialog);
	}

	class  ViewHolder{
		CheckBox mCheckBox;
		TextView mApkName; 
	}
	class DialogListAdapter extends BaseAdapter {
 
		
		private ArrayList<RelatedAppUpgradeInfo> appUpgradeInfos;

		private Context context;
		
		/**
		 * Unlike the other dialog's adapter, this one sets no default selection, so each box
		 * starts from the item's current isSelect value.
		 */
		public DialogListAdapter(ArrayList<RelatedAppUpgradeInfo> appUpgradeInfos,Context context){
			this.appUpgradeInfos = appUpgradeInfos;
			this.context = context;
		}
		@Override
		public int getCount() {
			if(appUpgradeInfos == null || appUpgradeInfos.size() <1){
				return 0;
			}
			return appUpgradeInfos.size();
		}

		@Override
		public Object getItem(int position) {
	
			return appUpgradeInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
	 
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null ;
			if(convertView==null){
				holder = new ViewHolder(); 
				// Rows are built in code, and the holder keeps the children found by the fixed ids
				// for reuse.
				LinearLayout linearLayout = initListViewItem();
				convertView = linearLayout;
				holder.mCheckBox = (CheckBox) convertView.findViewById(CB_ID);
				holder.mApkName = (TextView) convertView.findViewById(TV_ID);
				convertView.setTag(holder);
			}
			holder =(ViewHolder) convertView.getTag();
			// A null entry returns the row without rebinding it.
			final RelatedAppUpgradeInfo info = appUpgradeInfos.get(position);
			if (info == null) {
				return convertView;
			}
			// The box shows the item's own selection. The old listener is removed first, so a
			// recycled row does not change the item it showed before.
			holder.mCheckBox.setOnCheckedChangeListener(null);
			holder.mCheckBox.setChecked(info.isSelect());
			holder.mApkName.setText(info.getRelatedTitle());
			holder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					info.setSelect(isChecked);
				}
			});

			return convertView;
		}
 
	}
 
	/**
	 * Builds one list row: a checkbox followed by an app-name label in a horizontal, vertically
	 * centered LinearLayout, each tagged with its fixed id.
	 */
	public LinearLayout initListViewItem() {
		LinearLayout layout = new LinearLayout(context);
		// -1 is MATCH_PARENT, so the row fills the list's width and height allowance.
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(-1, -1);
		layout.setLayoutParams(layoutParams);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setId(LL_ID);
		CheckBox select_cb = new CheckBox(context);
		select_cb.setGravity(Gravity.CENTER_VERTICAL);
		// Starts unchecked; getView sets the real state from the item before the row is shown.
		select_cb.setChecked(false);
		select_cb.setId(CB_ID);
		layout.addView(select_cb);
		TextView app_name = new TextView(context);
		app_name.setTextColor(Color.BLACK);
		app_name.setTextSize(14);
	    app_name.setGravity(Gravity.CENTER_VERTICAL);
		app_name.setId(TV_ID);
		layout.addView(app_name);
		return layout;
	}
}
