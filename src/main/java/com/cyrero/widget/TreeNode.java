/*
 * Holds one node of a generic tree: its data, its depth, checked and expanded flags, and a child
 * list that is created when the first child is added.
 */
package com.cyrero.widget;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 树节点
 */
public class TreeNode<T> implements Serializable {

	private T node;

	private int level;

	private boolean checked;

	private boolean expand;

	private List<TreeNode<T>> children;

	public TreeNode(T nodeData) {
		node = nodeData;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean check) {
		this.checked = check;
	}

	public T getNodeData() {
		return node;
	}

	public void setNodeData(T node) {
		this.node = node;
	}

	public boolean isExpand() {
		return expand;
	}

	public void setExpand(boolean expand) {
		this.expand = expand;
	}


	public List<TreeNode<T>> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode<T>> list) {
		children = list;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * Treats a null child list and an empty one alike.
	 */
	public boolean hasChild() {
		return !(children == null || children.isEmpty());
	}

	/**
	 * 添加子节点
	 */
	public TreeNode<T> addChildNode(T childData) {
		return addChildNode(new TreeNode<T>(childData));
	}

	/**
	 * 添加子节点
	 */
	public TreeNode<T> addChildNode(TreeNode<T> child) {
		if (getChildren() == null) {
			setChildren(new ArrayList<TreeNode<T>>());
		}
		// Depth is set once, when the child is added: under a level 0 root the child gets 1 and
		// its own children get 2; descendants already attached to the child keep their old levels.
		child.setLevel(getLevel() + 1);
		getChildren().add(child);
		return child;
	}
}
