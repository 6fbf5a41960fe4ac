/*
 * Lets the user pick the app language from three radio options: follow the system, the option
 * whose click is logged as "zh", and the one logged as "en", stored as codes 0, 1 and 2. A click
 * marks the chosen button with a check drawable, switches the language through
 * ChangeLanguageHelper and LocaleHelper, and recreates the activity so the new resources load.
 * Because recreation reruns onCreate, whether the language changed is carried across it in a saved
 * boolean. On leaving, RESULT_OK goes back to the caller only if a change happened, so
 * SettingActivity knows to redraw itself.
 */
package com.ve.demo;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.sr.uisdk.api.LocaleHelper;
import com.dalrivio.api.manager.ChangeLanguageHelper;
import com.dalrivio.publik.BaseActivity;
import com.synerel.model.KV;

/**
 * 语言设置
 */
public class LanguageActivity extends BaseActivity {

    @BindView(R.id.rbSys)
    RadioButton mRbSys;
    @BindView(R.id.rbSize_1)
    RadioButton mRbSize1;
    @BindView(R.id.rbSize_2)
    RadioButton mRbSize2;
    @BindView(R.id.languageRG)
    RadioGroup mLanguageRG;
    @BindView(R.id.ivLeft)
    ImageView mIvLeft;
    @BindView(R.id.tvTitle)
    TextView mTvTitle;
    /**
     * Code of the most recently selected option; compared with nLanguageCode to tell whether
     * anything changed on this instance.
     */
    private int nDst;
    /**
     * App language code read when the activity was created.
     */
    private int nLanguageCode;
    /**
     * Request code SettingActivity uses to start this screen and to recognise its result.
     */
    public static final int REQUEST_LANGUAGE_CODE = 800;

    /**
     * Applies a language code and recreates the activity; choosing the language that is already
     * current returns at once, so re-tapping the checked option does not rebuild the screen.
     */
    private void onChangeAppLanguage(final int position) {
        if (position == ChangeLanguageHelper.getCurrentLanguage()) {
            return;
        }
        ChangeLanguageHelper.changeAppLanguage(this, position);
        LocaleHelper.setLanguage(this, position);

        recreate();
    }

    /**
     * Records the choice in nDst before switching, so onSaveInstanceState, which runs during the
     * recreate, can see that it differs from nLanguageCode.
     */
    private void onSelected(final int index) {
        nDst = index;
        onChangeAppLanguage(index);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_layout);
        onEvent("LanguageActivity");
        ButterKnife.bind(this);

        mIvLeft.setImageResource(R.mipmap.main_back);
        mTvTitle.setText(R.string.config_language);

        // The labels come from the language array in code order, so index 0, 1 and 2 must line up
        // with the codes checked below.
        String[] stringArray = getResources().getStringArray(R.array.language);
        mRbSys.setText(stringArray[0]);
        mRbSize1.setText(stringArray[1]);
        mRbSize2.setText(stringArray[2]);

        // Both fields start equal, so leaving without a tap counts as no change; after a language
        // switch recreates the activity they are equal again, and only the restored nResultOk
        // records the switch.
        nDst = nLanguageCode = ChangeLanguageHelper.getAppLanguage(this);
        // Marks and checks the button for the stored code; a code other than 0, 1 or 2 leaves no
        // button checked or marked.
        if (nLanguageCode == 0) {
            mRbSys.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.config_rb_sure_p, 0);
            mLanguageRG.check(R.id.rbSys);
        } else if (nLanguageCode == 1) {
            mRbSize1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.config_rb_sure_p, 0);
            mLanguageRG.check(R.id.rbSize_1);
        } else if (nLanguageCode == 2) {
            mRbSize2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.config_rb_sure_p, 0);
            mLanguageRG.check(R.id.rbSize_2);
        }

        mRbSys.setOnClickListener(mRbListener);
        mRbSize1.setOnClickListener(mRbListener);
        mRbSize2.setOnClickListener(mRbListener);
    }

    /**
     * Set once a language change has happened on any earlier instance of this screen; kept through
     * recreation by the save and restore methods.
     */
    private boolean nResultOk;

    /**
     * Shared by all three buttons: it clears every check drawable first so that exactly one stays
     * marked, then handles the tapped id, with any id other than the two language buttons treated
     * as the system option (code 0, label "sys").
     */
    private View.OnClickListener mRbListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String language = "sys";
            mRbSys.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mRbSize1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mRbSize2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            int id = view.getId();
            if (id == R.id.rbSize_1) {
                language = "zh";
                mRbSize1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.config_rb_sure_p, 0);
                onSelected(1);
            } else if (id == R.id.rbSize_2) {
                language = "en";
                mRbSize2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.config_rb_sure_p, 0);
                onSelected(2);
            }else {
                mRbSys.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.config_rb_sure_p, 0);
                onSelected(0);
            }
            onEvent("set_language_sel",new KV("set_language_sel",language));
        }
    };
    /**
     * Bundle key under which nResultOk survives recreation.
     */
    private final String SAVE_KEY = "nResultOk";

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(null != savedInstanceState) {
            nResultOk = savedInstanceState.getBoolean(SAVE_KEY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Once true, the flag stays true: a later instance has nDst equal to nLanguageCode again,
        // and the OR keeps it from dropping back to false.
        nResultOk = nResultOk || (nDst != nLanguageCode);
        outState.putBoolean(SAVE_KEY, nResultOk);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // With no change, the default back handling runs and RESULT_OK is never set; otherwise
        // RESULT_OK is set before finishing so the caller reloads its own language.
        if (nDst == nLanguageCode && !nResultOk) {
            super.onBackPressed();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @OnClick(R.id.ivLeft)
    public void onViewClicked() {
        onBackPressed();
    }
}
