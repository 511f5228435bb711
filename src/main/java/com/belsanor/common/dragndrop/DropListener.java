/*
 * Callback for moving a list item from one index to another.
 */
package com.belsanor.common.dragndrop;

public interface DropListener {
	void onDrop(int from, int to);
}
