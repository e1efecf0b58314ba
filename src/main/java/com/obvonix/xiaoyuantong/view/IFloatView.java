/*
 * Contract for an editor panel: visibility with optional animation, a send-result listener, and a
 * confirm action.
 */
package com.obvonix.xiaoyuantong.view;

public interface IFloatView {
	public void setVisibility(int visibility);

	public void setVisibility(int visibility, boolean enableAnim);

	public boolean isVisible();

	public void setOnSendStateListener(FloatView.SendStateListener listener);

	public void onPositiveClicked();
}
