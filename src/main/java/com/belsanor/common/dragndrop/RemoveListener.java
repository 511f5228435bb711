/*
 * Callback for removing the list item at a given index.
 */
package com.belsanor.common.dragndrop;

public interface RemoveListener {
	void onRemove(int which);
}
