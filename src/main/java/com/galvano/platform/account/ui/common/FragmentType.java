/*
 * Lists each hosted screen with two traits fixed per constant and read through getters: how back
 * navigation treats it, and whether it is a root screen or one layered above a root.
 */
package com.galvano.platform.account.ui.common;

/**
 * The hosted screens. The name is the fragment tag and back-stack entry name. Root screens keep the
 * header as it is; LAYER screens show the back button. PASS screens are popped together with the
 * screen below them.
 */
public enum FragmentType {
	/**
	 * The three MAIN screens are the roots; every other constant is a LAYER drawn above one of
	 * them.
	 */
	JOYPLE_LOGIN(BackType.NORMAL, MenuType.MAIN),
	JOYPLE_ACCOUNT_SETTING(BackType.NORMAL, MenuType.MAIN),
	JOYPLE_GUEST_ACCOUNT_LINK_UI(BackType.NORMAL, MenuType.MAIN),
	JOYPLE_REGISTER(BackType.NORMAL, MenuType.LAYER),
	JOYPLE_ENROLL(BackType.NORMAL, MenuType.LAYER),
	JOYPLE_FIND_PASSWORD(BackType.NORMAL, MenuType.LAYER),
	/**
	 * One of the two PASS screens; both are LAYER confirmation steps that follow another LAYER
	 * screen.
	 */
	JOYPLE_FIND_PASSWROD_FINISHED(BackType.PASS, MenuType.LAYER),
	JOYPLE_DELETE_ACCOUNT(BackType.NORMAL, MenuType.LAYER),
	JOYPLE_CHANGE_PASSWORD(BackType.NORMAL, MenuType.LAYER),
	JOYPLE_CHANGE_PASSWORD_CONFIRM(BackType.PASS, MenuType.LAYER);

	public enum BackType {
		NORMAL, PASS
	}

	public enum MenuType {
		MAIN, LAYER
	}

	private final BackType backType;
	private final MenuType menuType;

	/**
	 * Enum constructors run once per constant when the class loads, so both traits stay fixed for
	 * the life of the app.
	 */
	FragmentType(BackType backType, MenuType menuType) {
		this.backType = backType;
		this.menuType = menuType;
	}

	public BackType getBackType() {
		return backType;
	}

	public MenuType getMenuType() {
		return menuType;
	}
}
