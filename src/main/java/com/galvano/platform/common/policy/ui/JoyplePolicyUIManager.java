/*
 * Tracks which required policies the user has answered and tells the main view whether all of them
 * are agreed; it can also check every registered item at once.
 */
package com.galvano.platform.common.policy.ui;

import com.galvano.platform.common.policy.JoyplePolicyInfo;

import java.util.ArrayList;

class JoyplePolicyUIManager {
    interface MainView {
        void notifyRequiredClickwrap(boolean isAgree);
    }

    interface ItemView {
        void setCheckBoxState(boolean isCheck);
    }

    private MainView mMainView;

    private ArrayList<ItemView> mItemViews;
    private ArrayList<JoyplePolicyInfo> mJoyplePolicyInfos;
    private int mTotalRequired;

    public JoyplePolicyUIManager( MainView mainView){
        mMainView = mainView;

        mItemViews = new ArrayList<>();
        mJoyplePolicyInfos = new ArrayList<>();
        mTotalRequired = 0;
    }

    public void addIemView(ItemView itemView){
        mItemViews.add(itemView);
    }

    public void addTotalRequired(){
        mTotalRequired++;
    }

    public void allCheckedClickwrap(){

        for (ItemView itemView : mItemViews){
            itemView.setCheckBoxState(true);
        }
    }

    /**
     * Example with two required items: checking A stores one entry, 1 != 2, so nothing is sent.
     * Checking B makes the size 2 with both agreed, so it calls back true. Unchecking A keeps the
     * size at 2 and calls back false. Remove-then-add keeps one entry per item, matched by equals.
     * With no required items this never calls back.
     */
    public void checkRequiredPolicy(JoyplePolicyInfo info, boolean isAgree){
        if( !info.isRequired() ) return;

        mJoyplePolicyInfos.remove(info);
        mJoyplePolicyInfos.add(info);

        if( mTotalRequired != mJoyplePolicyInfos.size() ) return;

        boolean isAgreeAll = true;
        for( JoyplePolicyInfo joyplePolicyInfo : mJoyplePolicyInfos ){
            if( !joyplePolicyInfo.isAgreePolicy() ){
                isAgreeAll = false;
            }
        }

        mMainView.notifyRequiredClickwrap(isAgreeAll);
    }
}
