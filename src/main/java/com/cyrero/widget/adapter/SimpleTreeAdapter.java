/*
 * Shows a tree of nodes, each holding a string map, as a flat list. refreshRealData walks the
 * roots depth first into _treeRealDatas, entering the children of expanded nodes only, and
 * getCount, getItem and getView all index that flattened list. Each row gets a check control that
 * updates its node, tells the optional listener and then rebuilds the rows through
 * notifyDataSetChanged.
 */
package com.cyrero.widget.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyrero.widget.TreeNode;
import com.cyrero.widget.TreeView;
import com.cyrero.wiseface.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SimpleTreeAdapter extends BaseAdapter implements ListAdapter {
	private Context _context;
	/**
	 * 各子项所需布局文件
	 */
	private int _itemLayout;
	private int _expandItemId;
	private String[] _fields;
	private int[] _textViewIds;
	/**
	 * Rows in display order: for roots A (expanded, children A1 and A2) and B (collapsed, child
	 * B1) it holds A, A1, A2, B, so getCount returns 4.
	 */
	private List<TreeNode<Map<String,String>>> _treeRealDatas = new ArrayList<TreeNode<Map<String,String>>>();
	private List<TreeNode<Map<String,String>>> _treeNodes;
	/**
	 * Id of the row's check view; 0 means no check control is set up.
	 */
	private int _checkId;
	private LayoutInflater _mInflater;
	
	private TreeView.OnTreeNodeCheckedListener _onTreeNodeCheckedListener;
	
	public TreeView.OnTreeNodeCheckedListener getOnTreeNodeCheckedListener() {
		return _onTreeNodeCheckedListener;
	}

	public void setOnTreeNodeCheckedListener(
			TreeView.OnTreeNodeCheckedListener onTreeNodeCheckedListener) {
		_onTreeNodeCheckedListener = onTreeNodeCheckedListener;
	}

	public SimpleTreeAdapter(Context context, List<TreeNode<Map<String,String>>> treeNodes,
			int itemLayout, int expandId, int checkId, int[] textViewIds, String[] fields) {
		_context = context;
		_treeNodes = treeNodes;
		_itemLayout = itemLayout;
		_expandItemId = expandId;
		_checkId = checkId;
		_textViewIds = textViewIds;
		_fields = fields;
		
		_mInflater = LayoutInflater.from(_context);
		// 刷新显示的节点数据
		refreshRealData(_treeNodes);
	}
	
	/**
	 * When true, nodes with children hide their check view and only leaves show one.
	 */
	private boolean onlyShowLeafCheckBox;

	public boolean isOnlyShowLeafCheckBox() {
		return onlyShowLeafCheckBox;
	}

	public void setOnlyShowLeafCheckBox(boolean onlyShowLeafCheckBox) {
		this.onlyShowLeafCheckBox = onlyShowLeafCheckBox;
	}

	/**
	 * The list is cleared first because updateRealData only appends; the superclass notify is
	 * called because this class's override calls back here and would recurse without end.
	 */
	private void refreshRealData(List<TreeNode<Map<String,String>>> treeNodes) {
		// 当前展开的层级
		int currLevel = 0;
		_treeRealDatas.clear();
		updateRealData(treeNodes, currLevel);
		// 数据来源变化，通知视图更新显示
		super.notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		refreshRealData(_treeNodes);
	}

	private void updateRealData(List<TreeNode<Map<String,String>>> treeNodes, int currentLevel) {
		// A null child list counts as no children; each node is added before its descendants.
		if(treeNodes == null) return;
		for(TreeNode<Map<String,String>> nt : treeNodes) {
			// 将对象加入真实的显示列表中
			_treeRealDatas.add(nt);
			if(nt.isExpand()) {
				updateRealData(nt.getChildren(), currentLevel + 1);
			}
		}
	}
	/**
	 * @return 节点List for TreeView.
	 */
	public List<TreeNode<Map<String,String>>> getTreeNodes() {
		return _treeNodes;
	}
	/**
	 * 指定TreeView需要显示的节点List.
	 * @param treeNodes 节点List.
	 */
	public void setTreeNodes(List<TreeNode<Map<String,String>>> treeNodes) {
		this._treeNodes = treeNodes;
		refreshRealData(this._treeNodes);
	}
	
	@Override
	public int getCount() {
		return _treeRealDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return _treeRealDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are row positions, so an id changes whenever a node above it expands or collapses;
		// hasStableIds reports false.
		return position;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * Reads children directly, so checked nodes under collapsed parents are also collected, in
	 * pre-order.
	 */
	private void addCheckedChildItems(TreeNode<?> tn, List<TreeNode<?>> items) {
		if(tn.hasChild()) {
			for(TreeNode<?> ttn : tn.getChildren()) {
				if(ttn.isChecked()) items.add(ttn);
				addCheckedChildItems(ttn, items);
			}
		}
	}
	/**
	 * 获得已经被勾选的节点列表.
	 * @return 已经被勾选的节点列表.
	 */
	public List<TreeNode<?>> getCheckedItems() {
		List<TreeNode<?>> checkedItems = new ArrayList<TreeNode<?>>();
		for(TreeNode<?> tn : _treeNodes) {
			if(tn.isChecked()) checkedItems.add(tn);
			addCheckedChildItems(tn, checkedItems);
		}
		return checkedItems;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// A new row is inflated on every call, so the listeners attached below always belong to
		// this row's node.
		final View view = _mInflater.inflate(_itemLayout, viewGroup, false);
		final TreeNode<Map<String,String>> fnd = _treeRealDatas.get(position);
		
		// This view also does the indenting: its left padding becomes 25 pixels per level, so a
		// level 2 node gets 50.
		ImageView expandBtn = (ImageView) view.findViewById(_expandItemId);
		// Leaves keep the arrow's space but hide it; parents show a down arrow when expanded and a
		// right arrow when collapsed.
		if(!fnd.hasChild()) {
			expandBtn.setVisibility(View.INVISIBLE);
		} else {
			if(fnd.isExpand()) {
				expandBtn.setImageResource(R.drawable.arrowhead_down);
			} else {
				expandBtn.setImageResource(R.drawable.arrowhead_right);
			}
		}

		// 非根节点显示占位符
		TextView tvpading = (TextView)view.findViewById(R.id.textViewPlaceHolder);
		// The placeholder is optional in the layout; roots remove it with GONE, and deeper nodes
		// show it.
		if(tvpading!=null) {
			if(fnd.getLevel() == 0) {
				tvpading.setVisibility(View.GONE);
			} else {
				tvpading.setVisibility(View.VISIBLE);
			}
		}
		
		// 按层级缩进
		expandBtn.setPadding(
			25 * (fnd.getLevel()), 
			expandBtn.getPaddingTop(),
			expandBtn.getPaddingRight(),
			expandBtn.getPaddingBottom());
		
		
		// set views
		if (_checkId != 0) {
			try {
				final View cboxView = view.findViewById(_checkId);
				if(cboxView instanceof CheckBox) {
					CheckBox cbox = (CheckBox) cboxView;
					if (cbox != null) {
						// State is set before the listener is attached, so showing the stored
						// state fires no callback.
						cbox.setChecked(fnd.isChecked());
						cbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton cmd, boolean checked) {
								fnd.setChecked(checked);
								// A listener exception is printed, so the rows are still rebuilt
								// below.
								if(_onTreeNodeCheckedListener != null) {
									try {
										_onTreeNodeCheckedListener.onTreeNodeChecked(view, fnd, fnd.isChecked());
									} catch(Exception ex) { ex.printStackTrace(); }
								}
								notifyDataSetChanged();
							}
						});
					}
				}
				// An ImageView control shows on or off from the node's flag, and each click flips
				// that flag.
				if(cboxView instanceof ImageView) {
					ImageView chkbtn = (ImageView)cboxView;
					if(fnd.isChecked()) {
						chkbtn.setImageResource(R.drawable.caiyun_checkbox_on);
					} else {
						chkbtn.setImageResource(R.drawable.caiyun_checkbox_off);
					}
					chkbtn.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							fnd.setChecked(!fnd.isChecked());
							if(_onTreeNodeCheckedListener != null) {
								try {
									_onTreeNodeCheckedListener.onTreeNodeChecked(view, fnd, fnd.isChecked());
								} catch(Exception ex) { ex.printStackTrace(); }
							}
							notifyDataSetChanged();
						}
						
					});
				}
				// 如果是叶节点就必需显示
				if(fnd.hasChild()) {
					if(isOnlyShowLeafCheckBox()) {
						cboxView.setVisibility(View.INVISIBLE);
					} else {
						cboxView.setVisibility(View.VISIBLE);
					}
				} else {
					cboxView.setVisibility(View.VISIBLE);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// Text view i shows the node map's value under _fields[i]; a missing view or a shorter
		// _fields array throws, is printed, and skips only that field.
		for(int i=0; i<_textViewIds.length; i++) {
			try {
				int textViewId = _textViewIds[i];
				TextView textView = (TextView)view.findViewById(textViewId);
				textView.setText(fnd.getNodeData().get(_fields[i]));
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return view;
	}

}
