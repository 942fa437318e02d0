/*
 * Builds a tree in which each node holds a value and an optional Song status, and addChild links
 * both directions so getParent works from any attached child. Children with a null status are left
 * out of the done checks: getTrackedChildren filters them out, and areChildrenDone asks whether
 * every remaining child's status is selected. toString renders the value followed by its nested
 * children in braces.
 */
package app.alarm.util;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

import model.Song;

public final class TreeNode<T> {
	private List<TreeNode<T>> children;
	private TreeNode<T> parent;
	private Song status;
	private T value;

	public TreeNode(T value, Song status) {
		super();
		this.value = value;
		this.status = status;
		this.children = new ArrayList();
	}

	public final void addChild(TreeNode<T> treeNode) {
		Intrinsics.checkNotNullParameter(treeNode, "node");
		this.children.add(treeNode);
		treeNode.parent = this;
	}

	// True only when there is at least one tracked child and every tracked child is done.
	public final boolean areChildrenDone() {
		List<TreeNode<T>> trackedChildren = getTrackedChildren();
		if (!trackedChildren.isEmpty()) {
			Iterator<TreeNode<T>> it = trackedChildren.iterator();
			while (true) {
				if (!it.hasNext()) {
					return true;
				}
				TreeNode<T> next = it.next();
				// The scan stops at the first child whose status is not selected; null statuses
				// cannot reach this line because getTrackedChildren already dropped them.
				if (next.status == null ? false : !next.status.isSelected()) break;
			}
		}
		return false;
	}

	// Children that carry a status.
	public final List<TreeNode<T>> getTrackedChildren() {
		Iterable<TreeNode<T>> iterable = this.children;
		Collection arrayList = new ArrayList();
		Iterator<TreeNode<T>> iterator = iterable.iterator();

		while (true) {
			TreeNode<T> next;
			// The inner loop skips children with a null status and returns the collected list once
			// the iterator runs out, so a node with no children yields an empty list.
			do {
				if (!iterator.hasNext()) {
					return (List) arrayList;
				}

				next = iterator.next();
			} while (next.status == null);

			arrayList.add(next);
		}
	}

	public final List<TreeNode<T>> getChildren() {
		return this.children;
	}

	public final TreeNode<T> getParent() {
		return this.parent;
	}

	public final Song getStatus() {
		return this.status;
	}

	public final T getValue() {
		return this.value;
	}

	@Override
	public String toString() {
		String string = String.valueOf(this.value);
		if (!this.children.isEmpty()) {
			// For example, value A with leaf children B and C gives "A {[B, C] }", because the
			// child list's own toString adds the brackets and commas.
			StringBuilder builder = new StringBuilder().append(string).append(" {");
			Collection<String> childStrings = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(this.children, 10));

			Iterator<TreeNode<T>> iterator = this.children.iterator();
			while (iterator.hasNext()) {
				childStrings.add(iterator.next().toString());
			}

			string = builder.append(childStrings).append(" }").toString();
		}

		return string;
	}
}
