/*
 * One editing dialog serves three tasks chosen by the constructor's type: registering an account
 * from a disability number, changing the phone number, or changing the user name. init shows the
 * matching input row, title and button label, and the ok button routes to registUser, updatePhone
 * or updateName, each of which validates the trimmed input before its network call. Results go to
 * the listener set with setCallbackListener. dismiss hides the soft keyboard for the current
 * type's field. A type outside the three constants shows no input row and leaves the ok button
 * doing nothing.
 */
package com.syterix.guangmingyingyuan.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.syterix.guangmingyingyuan.MainActivity;
import com.syterix.guangmingyingyuan.data.UnionData;
import com.syterix.guangmingyingyuan.databinding.EditTextDialogBinding;
import com.syterix.mylibaquapaas.UserRequest;
import com.syterix.mylibbase.FullScreenDialog;
import com.syterix.mylibbase.MyToast;
import com.syterix.mylibbase.fontsize.ViewUtils;
import com.syterix.mylibprintlog.Logger;
import com.syterix.mylibxhr.Callback;
import com.syterix.mylibxhr.xhr;

import org.json.JSONException;
import org.json.JSONObject;

public class EditTextDialog extends FullScreenDialog {
    private static Logger Log = Logger.getLogger(EditTextDialog.class);

    public static final int UPDATE_PHONE = 1;
    public static final int REGIST_DISABILITY = 2;
    public static final int UPDATE_USERNAME = 3;

    /**
     * Holds the type chosen in the constructor; init, the ok handler and dismiss all branch on it.
     */
    public int UPDATE_CURRENT = UPDATE_PHONE;

    EditTextDialogBinding binding;
    MainActivity activity;
    /**
     * Initial text for the active field. It must be non-null, because init calls length() on it to
     * place the cursor at the end.
     */
    private String currentVal = "";
    EditTextDialogCallbackListener callback;

    public EditTextDialog(@NonNull Context context, int type, String currentVal) {
        super(context);
        // The context is cast to MainActivity, which dismiss later uses to get the input method
        // service.
        activity = (MainActivity) context;
        this.UPDATE_CURRENT = type;
        this.currentVal = currentVal;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.info("onCreate");
        super.onCreate(savedInstanceState);
        binding = EditTextDialogBinding.inflate(getLayoutInflater());
        ViewUtils.autoFit(binding.getRoot());
        setContentView(binding.getRoot());
        init();
    }


    private void init() {
        if (UPDATE_CURRENT == REGIST_DISABILITY) {
            binding.titleTv.setText("注册账号");
            binding.disabilityNumberEt.setText(currentVal);
            binding.disabilityNumberEt.setSelection(currentVal.length());
            binding.disabilityRootRl.setVisibility(View.VISIBLE);
            binding.registerAppointLl.setVisibility(View.VISIBLE);
            // Built from the layout's existing text. The spans below use fixed character offsets
            // into it, so that text must be at least 20 characters long or setSpan throws.
            SpannableString spannableString = new SpannableString(binding.tvAppoint.getText().toString());
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    new AgreementNormDialog(getContext(), AgreementNormDialog.SERVICE_AGREEMENT).show();
                }
            };
            ClickableSpan privacyClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    new AgreementNormDialog(getContext(), AgreementNormDialog.PRIVACY_STATEMENT).show();
                }
            };
            // Offsets 7 to 13 and 14 to 20 are end-exclusive, so each clickable range covers six
            // characters. The first range opens the service agreement page and the second the
            // privacy statement page, each in an AgreementNormDialog.
            spannableString.setSpan(clickableSpan, 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//开始位置，结束位置，并设置不包括结束位置的字符
            spannableString.setSpan(privacyClickableSpan, 14, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//开始位置，结束位置，并设置不包括结束位置的字符
            // Paints each clickable range in a fixed color with no underline, over the same
            // offsets as the ClickableSpans.
            spannableString.setSpan(new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(Color.parseColor("#e04646"));
                    ds.setUnderlineText(false);
                }
            }, 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//除去下划线
            spannableString.setSpan(new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(Color.parseColor("#e04646"));
                    ds.setUnderlineText(false);
                }
            }, 14, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//除去下划线
            binding.tvAppoint.setText(spannableString);
            // LinkMovementMethod is what delivers taps to the ClickableSpans; without it the
            // ranges are not clickable. A highlight color of 0 keeps a tapped range from being
            // shaded.
            binding.tvAppoint.setMovementMethod(LinkMovementMethod.getInstance());
            binding.tvAppoint.setHighlightColor(0);
            binding.okBtn.setText("注     册");
        } else if (UPDATE_CURRENT == UPDATE_PHONE) {
            binding.titleTv.setText("手机号");
            binding.phoneRootRl.setVisibility(View.VISIBLE);
            binding.phoneNumberEt.setText(currentVal);
            binding.phoneNumberEt.setSelection(currentVal.length());
            binding.okBtn.setText("保     存");
        } else if (UPDATE_CURRENT == UPDATE_USERNAME) {
            binding.titleTv.setText("用户名");
            binding.userRootRl.setVisibility(View.VISIBLE);
            binding.userNameEt.setText(currentVal);
            binding.userNameEt.setSelection(currentVal.length());
            binding.okBtn.setText("保     存");
        }
        binding.okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UPDATE_CURRENT == REGIST_DISABILITY) {
                    registUser();
                } else if (UPDATE_CURRENT == UPDATE_PHONE) {
                    updatePhone();
                } else if (UPDATE_CURRENT == UPDATE_USERNAME) {
                    updateName();
                }
            }
        });
        binding.cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.result(false, "");
                }
                dismiss();
            }
        });
    }

    private void registUser() {
        // The trimmed disability number must have at least 20 characters; for example, an
        // 18-character entry only shows a toast and nothing is sent.
        if (binding.disabilityNumberEt.getText().toString().trim().length() < 20) {
            MyToast.show("残疾证号有误", Toast.LENGTH_SHORT);
            return;
        }
        // The agreement checkbox must also be ticked; otherwise ErrorMsgDialog is shown and
        // registration stops.
        if (!binding.chkRegisterAppoint.isChecked()) {
            new ErrorMsgDialog(getContext()).show();
            return;
        }
        Logger.getLogger(EditTextDialog.class).info("验证通过去注册或登录");
        UnionData.registerUser(getContext(), binding.disabilityNumberEt.getText().toString().trim(), new Callback() {
            @Override
            public void success() {
                Log.info("registerUser success");
                // The dialog is dismissed only when a listener is set; without one it stays open
                // after a successful registration.
                if (callback != null) {
                    callback.result(true, "");
                    dismiss();
                }
            }

            @Override
            public void fail(int code, String errMessage) {
                Log.info("registerUser fail code=" + code + ";errMessage=" + errMessage);
                // Codes 442, 443 and 444 each show their own toast; any other failure code is only
                // logged. In every failure case the dialog stays open.
                if (code == 442) {
                    MyToast.show("用户登录失败", Toast.LENGTH_SHORT);

                } else if (code == 443) {
                    MyToast.show("用户注册失败", Toast.LENGTH_SHORT);

                } else if (code == 444) {
                    MyToast.show("残疾证号有误", Toast.LENGTH_SHORT);
                }
            }
        });
    }

    public void updatePhone() {
        // Only the trimmed length is checked: exactly 11 characters passes, 10 or 12 are rejected,
        // and the characters themselves are not tested.
        if (binding.phoneNumberEt.getText().toString().trim().length() != 11) {
            MyToast.show("手机号有误", Toast.LENGTH_SHORT);
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // The number is sent under the mobilenum key inside the user's metadata object.
            jsonObject.put("mobilenum", binding.phoneNumberEt.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UserRequest.UpdateUserReqParam param = new UserRequest.UpdateUserReqParam.Builder().metadata(jsonObject).build();
        UserRequest.updateUser(UnionData.aquaPaaSUser, param, new Callback<xhr.xhrResponse>() {
            @Override
            public void success() {
                Log.info("updateUser mPhoneNumber success");
                if (callback != null) {
                    callback.result(true, binding.phoneNumberEt.getText().toString().trim());
                }
                // Unlike registUser, this closes whether or not a listener is set, after reporting
                // the trimmed number.
                dismiss();
            }

            @Override
            public void fail(int code, String errMessage) {
                Log.info("updateUser mPhoneNumber fail code=" + code + ";errMessage=" + errMessage);
                // On failure only a toast is shown, and the dialog stays open with the entry kept.
                MyToast.show("手机号修改失败", Toast.LENGTH_SHORT);


            }
        });
    }

    public void updateName() {
        // Whitespace-only input, such as three spaces, trims to empty and is rejected; any
        // non-empty trimmed name is sent as nick_name.
        if (TextUtils.isEmpty(binding.userNameEt.getText().toString().trim())) {
            MyToast.show("姓名不能为空", Toast.LENGTH_SHORT);
            return;
        }
        UserRequest.UpdateUserReqParam param = new UserRequest.UpdateUserReqParam.Builder().nick_name(binding.userNameEt.getText().toString().trim()).build();

        UserRequest.updateUser(UnionData.aquaPaaSUser, param, new Callback<xhr.xhrResponse>() {
            @Override
            public void success() {
                Log.info("updateUser mUserName success");
                if (callback != null) {
                    callback.result(true, binding.userNameEt.getText().toString().trim());
                }
                // The dialog closes whether or not a listener is set, after reporting the trimmed
                // name.
                dismiss();
            }

            @Override
            public void fail(int code, String errMessage) {
                Log.info("updateUser mUserName fail code=" + code + ";errMessage=" + errMessage);
                MyToast.show("用户名修改失败", Toast.LENGTH_SHORT);


            }
        });
    }

    @Override
    public void dismiss() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard from whichever field is active for this type. An unknown type hides
        // nothing but still closes the dialog.
        if (UPDATE_CURRENT == REGIST_DISABILITY) {
            imm.hideSoftInputFromWindow(binding.disabilityNumberEt.getWindowToken(), 0);
        } else if (UPDATE_CURRENT == UPDATE_PHONE) {
            imm.hideSoftInputFromWindow(binding.phoneNumberEt.getWindowToken(), 0);
        } else if (UPDATE_CURRENT == UPDATE_USERNAME) {
            imm.hideSoftInputFromWindow(binding.userNameEt.getWindowToken(), 0);
        }
        super.dismiss();
    }

    public void setCallbackListener(EditTextDialogCallbackListener callback) {
        this.callback = callback;
    }

    /**
     * isSuccess is true only after a successful server call. content is the trimmed new value for
     * phone and name edits, and empty for registration and for cancel.
     */
    public interface EditTextDialogCallbackListener {
        void result(boolean isSuccess, String content);
    }
}
