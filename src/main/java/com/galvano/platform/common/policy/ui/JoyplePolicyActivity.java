/*
 * Shows a blocking list of policy items passed in through the launching intent, lets the user
 * agree to them, and returns the same list with each item's agreement state as the activity
 * result. onCreate builds one JoyplePolicyItemView per policy, registers it with a
 * JoyplePolicyUIManager and counts the required ones. The manager later calls
 * notifyRequiredClickwrap to enable or disable the agree button. The back key is ignored, so the
 * agree button and the agree-all button are the only ways out, and both end in
 * finishJoyplePolicyUI.
 */
package com.galvano.platform.common.policy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.Collections;

public class JoyplePolicyActivity extends FragmentActivity implements JoyplePolicyUIManager.MainView {

    private static String TAG = JoypleUtil.GetClassTagName(JoyplePolicyActivity.class);
    private JoyplePolicyUIManager mJoyplePolicyUIManager;
    private ArrayList<JoyplePolicyInfo> mJoyplePolicyInfos;

    private RelativeLayout mAgreeBg;
    private RelativeLayout mAgreeBtn;

    private RelativeLayout mNoTouchLayout;
    private LinearLayout mContentLayout;

    /**
     * Decor view flags captured in onCreate and passed again to hideSoftHomeKey each time the
     * window regains focus.
     */
    private int mUiOption;
    private View mDecorView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        // Without the main context the screen closes at once, before any layout is built and
        // without result data.
        if( GameInfoManager.GetInstance().GetMainContext() == null ){
            Log.d(TAG, "Galvano.getStaticContext() is null" );
            this.finish();
            return;
        }

        mDecorView = getWindow().getDecorView();
        mUiOption = getWindow().getDecorView().getSystemUiVisibility();
        JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);

        setContentView( JR.layout("joyple_policy_main") );

        uiInit();

        // The manager must exist before the loop below, which registers each item view and each
        // required policy with it.
        mJoyplePolicyUIManager = new JoyplePolicyUIManager(this);

        Intent intent = getIntent();

        mJoyplePolicyInfos = (ArrayList<JoyplePolicyInfo>) intent.getSerializableExtra("arrJoyplePolicyInfo");
        // Sorts the same list object that finishJoyplePolicyUI returns, by JoyplePolicyInfo's
        // natural ordering, so the caller gets the items back in display order.
        Collections.sort(mJoyplePolicyInfos);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        for (JoyplePolicyInfo joyplePolicyInfo : mJoyplePolicyInfos) {
            JoyplePolicyItemView joyplePolicyItemView = new JoyplePolicyItemView(JoyplePolicyActivity.this);
            joyplePolicyItemView.setPolicyInfo(mJoyplePolicyUIManager, joyplePolicyInfo);
            mJoyplePolicyUIManager.addIemView(joyplePolicyItemView);
            mContentLayout.addView(joyplePolicyItemView, lp);

            // The manager compares this count with the number of distinct required items answered
            // before it reports anything.
            if( joyplePolicyInfo.isRequired() ){
                mJoyplePolicyUIManager.addTotalRequired();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(hasFocus){
            JoypleUtil.hideSoftHomeKey(mDecorView, mUiOption);
        }
    }

    /**
     * Left empty so the back key cannot dismiss the screen without a choice.
     */
    @Override
    public void onBackPressed(){

    }

    private void uiInit() {

        mNoTouchLayout = (RelativeLayout)findViewById(JR.id("joyple_policy_no_touch"));
        // Consumes every touch. It is made visible after agree-all, so no tap reaches the controls
        // during the delayed close.
        mNoTouchLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        TextView textView = ( TextView ) findViewById( JR.id("joyple_policy_title") );
        textView.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_policy_title"));

        textView = ( TextView ) findViewById( JR.id("joyple_policy_agree_text") );
        textView.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_agree_button"));

        textView = ( TextView ) findViewById( JR.id("joyple_policy_all_agree_text") );
        textView.setText(LanguageDataAdapter.getInstance().getLocalizeString("ui_all_agree_button"));

        mContentLayout = (LinearLayout) findViewById(JR.id("joyple_policy_content"));

        mAgreeBg = (RelativeLayout) findViewById( JR.id("joyple_policy_agree_bg") );
        mAgreeBtn = ( RelativeLayout ) findViewById( JR.id("joyple_policy_agree_btn"));
        mAgreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishJoyplePolicyUI();
            }
        });

        // Must come after setOnClickListener, which makes the view clickable. The button stays
        // inert until the manager reports that every required item is agreed.
        mAgreeBtn.setClickable(false);
        mAgreeBtn.setFocusable(false);

        findViewById(JR.id("joyple_policy_all_agree_btn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setCheckBoxState uses setChecked, which does not fire the item click listeners,
                // so required tracking is skipped here. The screen closes through the delayed
                // finish instead, and the 500 ms pause lets the checked boxes show first.
                mJoyplePolicyUIManager.allCheckedClickwrap();
                mNoTouchLayout.setVisibility(View.VISIBLE);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishJoyplePolicyUI();
                    }
                }, 500L);
            }
        });
    }

    /**
     * Called by the manager only after every required item has been answered. True makes the agree
     * button usable with the confirm background; false disables it with the cancel background.
     */
    public void notifyRequiredClickwrap(boolean isAgreteAll){
        mAgreeBtn.setClickable(isAgreteAll);
        mAgreeBtn.setFocusable(isAgreteAll);

        if(isAgreteAll){
            mAgreeBg.setBackgroundResource(JR.drawable("joyple_dialog_confirm_btn"));
        } else {
            mAgreeBg.setBackgroundResource(JR.drawable("joyple_dialog_cancel_btn"));
        }

    }

    /**
     * Returns the list whose items the checkboxes updated in place, under RESULT_CANCELED, for
     * both the agree and agree-all paths.
     */
    private void finishJoyplePolicyUI(){
        Intent intent = new Intent();
        intent.putExtra("arrJoyplePolicyInfo", mJoyplePolicyInfos);
        this.setResult(RESULT_CANCELED, intent);
        this.finish();
    }
}
