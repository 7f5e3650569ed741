/*
 * Renders one policy row: its HTML comment text, a detail button that opens the policy URL in a
 * web view, and a checkbox. Checkbox clicks write the agreement into the policy object and report
 * it to the shared JoyplePolicyUIManager. The row must be built with an Activity context and bound
 * through setPolicyInfo before the user can tap it, because both listeners read the bound policy.
 * Night-push policies also show a toast stating the choice along with the current UTC date.
 */
package com.galvano.platform.common.policy.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.Joyple;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyInfo;
import com.galvano.platform.common.policy.PolicyType;
import com.galvano.platform.common.utils.MessageUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class JoyplePolicyItemView extends RelativeLayout implements JoyplePolicyUIManager.ItemView {

    private Activity mActiviy;
    private JoyplePolicyUIManager mJoyplePolicyUIManager;
    private JoyplePolicyInfo mJoyplePolicyInfo;

    private TextView mPolicyComment;
    private ImageView mPolicyDetail;
    private CheckBox mCheckBox;

    public JoyplePolicyItemView(final Context context) {
        super(context);

        // The cast requires an Activity context, which is then used for the web view, the toasts
        // and runOnUiThread.
        mActiviy = (Activity) context;

        ((LayoutInflater)(context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ))).inflate(JR.layout("joyple_policy_item"), this, true);
        mPolicyComment = (TextView) findViewById(JR.id("joyple_policy_text"));

        mPolicyDetail = (ImageView) findViewById(JR.id("joyple_policy_btn_detail"));
        mPolicyDetail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Joyple.Common.ShowWebview(mActiviy, false, mJoyplePolicyInfo.getUrl(), null);
            }
        });

        mCheckBox = (CheckBox) findViewById(JR.id("joyple_policy_checkBox"));
        mCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkbox = (CheckBox) v;
                // The click listener runs after the box has toggled, so this is the new state. It
                // is stored on the policy before the manager reads isAgreePolicy.
                boolean isCheck = checkbox.isChecked();

                mJoyplePolicyInfo.setIsAgreePolicy(isCheck);
                if (isCheck) {
                    JoypleLogger.d("CheckBox is checked.");
                    mJoyplePolicyUIManager.checkRequiredPolicy(mJoyplePolicyInfo, true);
                    if(mJoyplePolicyInfo.getType() == PolicyType.NIGHT_PUSH){
                        MessageUtils.toast(mActiviy, getNightPushToastMessage(true));
                    }
                } else {
                    JoypleLogger.d("CheckBox is unchecked.");
                    mJoyplePolicyUIManager.checkRequiredPolicy(mJoyplePolicyInfo, false);
                    if(mJoyplePolicyInfo.getType() == PolicyType.NIGHT_PUSH){
                        MessageUtils.toast(mActiviy, getNightPushToastMessage(false));
                    }
                }

            }
        });
    }

    /**
     * Starts with "[ company ] ". For Russian it adds the localized message followed by the date
     * in parentheses; for every other language it adds the date, a space and the message.
     */
    private String getNightPushToastMessage(boolean isCheck){

        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append("[ ").append(mJoyplePolicyInfo.getCompany()).append(" ] ");

        String message;
        if( isCheck ){
            message = LanguageDataAdapter.getInstance().getLocalizeString("ui_agree_night_push");
        } else {
            message = LanguageDataAdapter.getInstance().getLocalizeString("ui_disagree_night_push");
        }

        if( GameInfoManager.GetInstance().GetJoypleLanguage().equals("ru")){
            strBuilder.append(message).append("(").append(getCurrentTimeData()).append(")");
        } else {
            strBuilder.append(getCurrentTimeData()).append(" ").append(message);
        }

        return strBuilder.toString();
    }

    private String getCurrentTimeData(){

        // The pattern has only numeric fields, so the Korean locale only fixes how the digits are
        // formatted. The UTC zone gives the same date on every device at a given instant.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREA);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        return dateFormat.format(new Date(System.currentTimeMillis()));
    }

    public void setPolicyInfo(JoyplePolicyUIManager uiManager, JoyplePolicyInfo policyInfo) {

        mJoyplePolicyUIManager = uiManager;
        mJoyplePolicyInfo = policyInfo;

        // The fields above are assigned at once, but the view updates are posted to the UI thread,
        // so the text may appear slightly later when this is called off that thread.
        mActiviy.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPolicyComment.setText(mJoyplePolicyInfo.getHtmlComment());

                // INVISIBLE rather than GONE keeps the button's layout space while hiding it for
                // policies without a URL.
                if( mJoyplePolicyInfo.getUrl().isEmpty() ){
                    mPolicyDetail.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Used by agree-all. setChecked does not trigger the click listener, so the policy flag is set
     * here directly, and no toast or manager callback follows.
     */
    @Override
    public void setCheckBoxState(boolean isCheck) {
        mCheckBox.setChecked(isCheck);
        mJoyplePolicyInfo.setIsAgreePolicy(isCheck);
    }
}
