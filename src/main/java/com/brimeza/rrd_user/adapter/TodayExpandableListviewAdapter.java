/*
 * Backs an ExpandableListView of today's commission orders. Group rows show order number, level,
 * commission, buyer with creation time, and a status label, and child rows show the goods in that
 * order. Group maps and child lists are passed in as parallel structures: child.get(i) must hold
 * the goods of group.get(i). Views come from today_group_item and today_child_item, are reused
 * through convertView, and are refilled from the maps on every bind.
 */
package com.brimeza.rrd_user.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.brimeza.rrd_user.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TodayExpandableListviewAdapter extends BaseExpandableListAdapter {
	/**
	 * Overwritten in the constructor by the caller's own lists, which are held by reference rather
	 * than copied.
	 */
	private List<List<Map<String, Object>>> child = new ArrayList<List<Map<String, Object>>>();
	private List<Map<String, Object>> group = new ArrayList<Map<String, Object>>();
	private Context context;

	public TodayExpandableListviewAdapter(List<Map<String, Object>> group,
			List<List<Map<String, Object>>> child, Context context) {
		super();
		this.group=group;
		this.child=child;
		this.context = context;
	}

	@Override
	public int getGroupCount() {
		return group.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Fails with an index error if child is shorter than group.
		return child.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return group.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return child.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Positions double as ids; since they shift when the lists change, hasStableIds reports
		// false.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		LinearLayout layout;
		// Inflated without a parent on first use; recycled views keep old contents until the
		// setters below overwrite them.
		if (convertView == null) {
			layout = (LinearLayout) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.today_group_item, null);
		} else {
			layout = (LinearLayout) convertView;
		}
		ImageView imageView = (ImageView) layout
				.findViewById(R.id.group_image);
		// Swaps the arrow icon to match the expanded state.
		if (isExpanded) {
			imageView.setImageResource(R.mipmap.expand_up);
		} else {
			imageView.setImageResource(R.mipmap.expand_down);
		}
		TextView text = (TextView) layout
				.findViewById(R.id.group_time_text);
		TextView level = (TextView) layout
				.findViewById(R.id.group_level_text);
		TextView money = (TextView) layout
				.findViewById(R.id.group_money_text);
		TextView name = (TextView) layout
				.findViewById(R.id.group_name_text);
		TextView info = (TextView) layout
				.findViewById(R.id.group_info_text);


		// Missing keys make toString throw, so every group map needs order_sn, level, comission,
		// nickname, created_at and status.
		text.setText(group.get(groupPosition).get("order_sn").toString());
		level.setText(" - "+group.get(groupPosition).get("level").toString()+"级");
		money.setText("¥"+group.get(groupPosition).get("comission").toString());
		// Shown as the nickname and the creation time joined by " - ".
		name.setText(group.get(groupPosition).get("nickname").toString()+" - "+group.get(groupPosition).get("created_at").toString());

		// The cast needs an Integer. Only 0, 1 and 2 set the label; other values leave the text
		// and colour from the last bind.
		switch ((int) group.get(groupPosition).get("status")) {
			case 0:
				info.setTextColor(context.getResources().getColor(R.color.weijiesuan));
				info.setText("未结算");
				break;
			case 1:
				info.setTextColor(context.getResources().getColor(R.color.yijiesuan));
				info.setText("已结算");
				break;
			case 2:
				info.setTextColor(context.getResources().getColor(R.color.hint_color));
				info.setText("已退单");
				break;
		}
		return layout;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		LinearLayout layout;

			// Child rows are inflated from today_child_item or taken from convertView.
			if (convertView == null) {
				layout = (LinearLayout) LayoutInflater.from(parent.getContext())
						.inflate(R.layout.today_child_item, null);
			} else {
				layout = (LinearLayout) convertView;
			}
			SimpleDraweeView goods_img = (SimpleDraweeView) layout
					.findViewById(R.id.child_image);
			TextView goods_name = (TextView) layout
					.findViewById(R.id.child_info_text);
			TextView goods_pay = (TextView) layout
					.findViewById(R.id.child_act_money);
			TextView goods_money = (TextView) layout
					.findViewById(R.id.child_money_text);
			TextView goods_number = (TextView) layout
					.findViewById(R.id.child_number_text);


			goods_img.setImageURI(Uri.parse(child.get(groupPosition).get(childPosition).get("img").toString()));
			goods_name.setText(child.get(groupPosition).get(childPosition).get("goods_title").toString());
			goods_pay.setText("实付: ¥"+child.get(groupPosition).get(childPosition).get("goods_amount").toString());
			// Parsed as a double and formatted to two decimals, so "3" is shown as "¥3.00"; text
			// that is not a number throws NumberFormatException.
			double commission = Double.parseDouble(child.get(groupPosition).get(childPosition).get("total_comission").toString());
			goods_money.setText("¥"+String.format("%.2f", commission));
			goods_number.setText("数量: "+child.get(groupPosition).get(childPosition).get("goods_quantity").toString());


		return layout;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		// Children can be selected and clicked.
		return true;
	}
}
