/*
 * Callbacks a hosted BaseFragment makes into its activity as it starts, switches, goes back or
 * finishes, plus showing or hiding the main view.
 */
package com.galvano.platform.account.ui.common;

/** What a BaseFragment asks of the activity that hosts it. */
public interface FragmentAware {
	void fragmentOnStart(BaseFragment fragment);

	void fragmentSwitch(BaseFragment fragment);

	void fragmentPushBack();

	void fragmentFinish(BaseFragment fragment);

	void setMainVisibility(int visibility);
}
