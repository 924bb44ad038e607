package com.alvavia.unifi.view.impl;

import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.alvavia.unifi.presenter.interfaces.ICloudKeySetupPresenter;

/**
 * A page of CloudKeySetupActivity: it passes what the user types to the activity's presenter and shows the
 * presenter's data when the activity asks.
 */
public abstract class CloudKeySetupFragment extends Fragment {
    protected ICloudKeySetupPresenter mICloudKeySetupPresenter;

    public void setICloudKeySetupPresenter(ICloudKeySetupPresenter iCloudKeySetupPresenter) {
        mICloudKeySetupPresenter = iCloudKeySetupPresenter;
    }

    /** Shows the presenter's data; called on the UI thread, also before the page has its views. **/
    public abstract void updateStatus();

    protected void setAction(ICloudKeySetupPresenter.Action action) {
        if (mICloudKeySetupPresenter != null) {
            mICloudKeySetupPresenter.setAction(action);
        }
    }

    /**
     * Shows the text and hands each change of it to the presenter.
     * @param editText the field
     * @param text its text from the presenter's data
     * @param actionType the action that carries the new text
     */
    protected void bindEditText(EditText editText, String text, final ICloudKeySetupPresenter.Action.ActionType actionType) {
        editText.setText(text);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                ICloudKeySetupPresenter.Action action = new ICloudKeySetupPresenter.Action();
                action.mActionType = actionType;
                String text = s.toString();
                switch (actionType) {
                    case SetControllerName:
                        action.mControllerName = text;
                        break;
                    case SetSsoMail:
                        action.mSsoMail = text;
                        break;
                    case SetSsoPassword:
                        action.mSsoPassword = text;
                        break;
                    case SetLocalName:
                        action.mLocalName = text;
                        break;
                    case SetLocalPassword:
                        action.mLocalPassword = text;
                        break;
                    case SetLocalMail:
                        action.mMail = text;
                        break;
                    default:
                        break;
                }
                setAction(action);
            }
        });
    }
}
