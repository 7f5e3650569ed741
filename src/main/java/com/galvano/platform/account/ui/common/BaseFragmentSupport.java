/*
 * Operations for stacking BaseFragment screens: add one on top, switch to another, or pop the top
 * one.
 */
package com.galvano.platform.account.ui.common;

/** Fragment stacking offered by JoypleActivity. */
public interface BaseFragmentSupport {
	void addFragment(BaseFragment fragment);

	void switchFragment(BaseFragment nextFragment);

	boolean popFragment();
}
