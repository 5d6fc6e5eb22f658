/*
 * Shows an upgrade prompt in a dialog whose layout comes from a caller-supplied resource id, with
 * each view found by name through ResourceUtil. onCreate sets that layout, finds the views, fills
 * the title, description, tip and button labels from the UpgradeInfo, wires both buttons, then
 * binds the info's related-app list to a checkbox ListView. Each button passes a type code and
 * this dialog to the CommonDialogListener and leaves dismissing to it. onStart applies the
 * cancelable flag and hides the related-app area when that list is null or empty.
 */
package com.letv.component.upgrade.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.letv.component.upgrade.bean.RelatedAppUpgradeInfo;
import com.letv.component.upgrade.bean.UpgradeInfo;
import com.letv.component.upgrade.utils.ResourceUtil;

import java.util.ArrayList;

public class CommonDialog extends Dialog{

	
	private Context context;
	/**
	 * Layout resource id given to setContentView, so it must contain every view that findView
	 * looks up by name.
	 */
	private int viewLayout;
	private UpgradeInfo upgradeInfo;
	private ListView related_app_list;
	private CommonDialogListener listener;
	public static final boolean DEFAULT_STATE =false; 
	private Button confirm ;
	private Button cancel;
	private TextView upgrade_title;
    private DialogListAdapter listAdapter;
    /**
     * Running total that countStr adds to during its recursive calls; countStr returns this field,
     * not a local count.
     */
    private int counter=0;
    private TextView desc_tv;
    private ArrayList<RelatedAppUpgradeInfo>  needUpgradeList;
    /**
     * Applied in onStart rather than here, so it is set again each time onStart runs.
     */
    private boolean cancelable;
    private RelativeLayout rl_center;
    private ImageView divider;
    private LinearLayout upgrade_ll_content;
    private TextView relatedTip;
    
	public CommonDialog(Context context,UpgradeInfo upgradeInfo,int viewLayout,int themeSelf,boolean cancelable,CommonDialogListener dialogListener) {
		super(context, themeSelf);
		this.context = context;
		this.viewLayout = viewLayout;
		this.upgradeInfo = upgradeInfo;
		this.listener = dialogListener;
		this.cancelable = cancelable;
 	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView adds content, so the title
		// bar is removed first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(viewLayout);
		findView();
		// setView and setClickListener use the fields findView fills, so these three calls must
		// stay in this order.
		setView();
		setClickListener();
		// onStart reads this list to decide whether the related-app area is shown, and onStart
		// runs after onCreate.
		needUpgradeList = upgradeInfo.getNeedUpgradeList();
		listAdapter = new DialogListAdapter(needUpgradeList, context);
		related_app_list.setAdapter(listAdapter);
	}
	@Override
	protected void onStart() {
		super.onStart();
		this.setCancelable(cancelable);
		// With no related apps, the center block and the divider above it are removed from the
		// layout instead of showing an empty list.
		if(needUpgradeList==null||needUpgradeList.size()<1){
			rl_center.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		}
		
	}
	
	private void findView(){
		upgrade_title =  (TextView) findViewById(ResourceUtil.getId(context,"upgrade_title"));
		desc_tv  =  (TextView) findViewById(ResourceUtil.getId(context,"upgrade_desc_tv"));
		upgrade_ll_content = (LinearLayout) findViewById(ResourceUtil.getId(context,"upgrade_ll_content"));
		rl_center = (RelativeLayout) findViewById(ResourceUtil.getId(context,"upgrade_rl_center"));
		related_app_list =(ListView) findViewById(ResourceUtil.getId(context,"upgrade_related_app_list"));
		confirm = (Button) findViewById(ResourceUtil.getId(context,"upgrade_confirm"));
		cancel  = (Button) findViewById(ResourceUtil.getId(context,"upgrade_cancel"));
		divider = (ImageView)findViewById(ResourceUtil.getId(context,"upgrade_iv_divider_two"));
		relatedTip = (TextView)findViewById(ResourceUtil.getId(context,"upgrade_tv_tip"));
	}
	private void setView(){
		String title = upgradeInfo.getTitle();
		// A null or blank title leaves whatever text the layout already gives the title view.
		if(title!=null&&!"".equalsIgnoreCase(title.trim())){
			upgrade_title.setText(new StringBuilder().append(title).toString());
		}
		String desc = upgradeInfo.getDesc();
		// The newline count picks the description box size; for "a\nb\nc" on a first call,
		// countStr finds 2 newlines.
		int countStr = countStr(desc, "\n");
		// Fewer than 4 newlines (up to 4 lines) lets the box wrap its text; 5 or more lines get a
		// fixed 142dp height and a larger 25dp bottom margin.
		if(countStr<4){
			LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(dipToPx(context, 15), dipToPx(context, 13), dipToPx(context, 15), dipToPx(context, 10));
			upgrade_ll_content.setLayoutParams(layoutParams);
		}else{
			LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					dipToPx(context, 142));
			layoutParams.setMargins(dipToPx(context, 15), dipToPx(context, 13), dipToPx(context, 15), dipToPx(context, 25));
			upgrade_ll_content.setLayoutParams(layoutParams);
		}
		desc_tv.setText(upgradeInfo.getDesc());
		relatedTip.setText(upgradeInfo.getRelatedInfoString());
		int uptype = upgradeInfo.getUptype();
		confirm.setText(context.getString(ResourceUtil.getStringId(context, "upgrade_now")));
		// The cancel label follows the upgrade type: a cancel text when not forced, an exit text
		// when forced; any other type keeps the layout's own text.
		if(uptype == UpgradeInfo.UPTYPE_NOT_FORCE){
			cancel.setText(context.getString(ResourceUtil.getStringId(context, "upgrade_cancal")));
		}else if(uptype == UpgradeInfo.UPTYPE_FORCE){
			cancel.setText(context.getString(ResourceUtil.getStringId(context,"upgrade_exit")));
		}
	}
	public interface CommonDialogListener{
		 void onClick(int type,Dialog dialog);
	}
	/**
	 * Counts occurrences of str by adding one to counter for each match and recursing on the rest
	 * of the line after that match, stopping when indexOf finds none.
	 */
	public int countStr(String line,String str) {
		if(line.indexOf(str)==-1){
			return 0;
		}else if(line.indexOf(str)!=-1){
			counter++;
			countStr(line.substring(line.indexOf(str)+str.length()), str);
			return counter;
		}
		return 0;
	}  
	private void setClickListener(){
		 confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 200 means confirm and 201 means cancel; neither handler dismisses, so the
				// listener decides when the dialog closes.
				listener.onClick(200, CommonDialog.this);
				}
		});
		 cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(201, CommonDialog.this);
				
			}
		});
	} 
	class  ViewHolder{
		CheckBox mCheckBox;
		TextView mApkName; 
	} 
	/**
	 * Shows one checkbox row per related app; each choice is stored on the RelatedAppUpgradeInfo
	 * item itself, not in the row view.
	 */
	class DialogListAdapter extends BaseAdapter {
 
		
		private ArrayList<RelatedAppUpgradeInfo> appUpgradeInfos;

		private Context context;
		
		public DialogListAdapter(ArrayList<RelatedAppUpgradeInfo> appUpgradeInfos,Context context){
			this.appUpgradeInfos = appUpgradeInfos;
			this.context = context;
			// Each item starts with the default selection from getRelatedcheck(), where non-zero
			// means checked.
			for (int i = 0; appUpgradeInfos != null && i < appUpgradeInfos.size(); i++) {
				if (appUpgradeInfos.get(i) != null) {
					appUpgradeInfos.get(i).setSelect(upgradeInfo.getRelatedcheck() != 0);
				}
			}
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
				convertView = View.inflate(context,ResourceUtil.getLayoutId(context, "upgrade_dialog_list_item"), null);
				holder.mCheckBox = (CheckBox) convertView.findViewById(ResourceUtil.getId(context, "upgrade_select_cb"));
				holder.mApkName = (TextView) convertView.findViewById(ResourceUtil.getId(context, "upgrade_apk_name"));
				convertView.setTag(holder);
			}
			// The holder is read back from the row's tag, so a recycled row reuses the child views
			// found when it was first inflated.
			holder =(ViewHolder) convertView.getTag();
			final RelatedAppUpgradeInfo info = appUpgradeInfos.get(position);
			// A null entry returns the row without rebinding it.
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
	 * Converts dp to pixels, rounding by adding 0.5 before the int cast; 15dp at density 1.5 gives
	 * 22.5 + 0.5 = 23px.
	 */
	public  int dipToPx(Context context,int dipValue){
		  float scale = context.getResources().getDisplayMetrics().density;
		  int pxValue = (int)(dipValue*scale+0.5f);
		  return pxValue;
	}
}
