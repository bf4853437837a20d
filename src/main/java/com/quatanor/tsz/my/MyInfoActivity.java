/*
 * Shows and edits the user's profile: nickname, gender, usual city, birthday-derived age and
 * signature, plus the masked phone number and account number. The PersonInfoModel comes from the
 * intent in checkIntent and seeds the new* fields, which hold the edited values. The nickname,
 * city and signature are edited in other activities and come back through onActivityResult. Gender
 * and birthday are picked in place with a popup and a date picker. When back is pressed, all
 * current values go back to the caller in one result intent.
 */
package com.quatanor.tsz.my;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.model.CityModel;
import com.quatanor.tsz.model.PersonInfoModel;
import com.quatanor.tsz.util.TextFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 我的个人信息设置页
 */

public class MyInfoActivity extends BaseActivity {
    /**
     * Intent key under which callers pass the serializable PersonInfoModel.
     */
    public static final String PARAMS_USER_INFO_USERINFOMODEL = "userInfoModel";

    /**
     * Request codes that tell onActivityResult which editor returned.
     */
    public static final int SELECT_CITY_REQUEST_CODE = 1;
    public static final int EDIT_NICKNAME_REQUEST_CODE = 2;
    /**
     * Result code set when going back; the RESULT_* keys name the extras in that result.
     */
    public static final int RESULT_CODE = 200;
    public static final String RESULT_NICKNAME_STRING = "resultNickName";
    public static final String RESULT_GENDER_INTEGER = "resultGender";
    public static final String RESULT_ALWAYS_PLACE_STRING = "resultAlwaysPlace";
    public static final String RESULT_AGE_INTEGER = "resultAge";
    public static final String RESULT_BIRTHDAY_STRING = "resultBirthday";
    public static final String RESULT_SIGN_STRING = "resultSign";
    public static final int EDIT_SIGN_REQUEST_CODE = 3;

    private TextView nickNameView, genderView, alwaysPlaceView, ageView;
    private TextView tszNumberView;
    private SimpleDateFormat format;
    private DatePickerFragment datePickerFragment;
    private PersonInfoModel userInfoModel;
    private GenderSelectorPopupWindow genderSelectorPopupWindow;
    /**
     * Current edited values, returned on back. newBirthday stays null and newAge stays 0 until a
     * date is picked.
     */
    private String newNickName, newBirthday, newSign;
    private String newAlwaysPlace;
    private long tszNumber;
    private int newGender, newAge;
    TextView signView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_info);
        setContentView(R.layout.activity_my_info);
        initData();
        initView();
    }

    /**
     * Relies on checkIntent having set userInfoModel before onCreate; a null nickname, city or sign
     * becomes an empty string.
     */
    private void initData() {
        newNickName = userInfoModel.nickname == null ? "" : userInfoModel.nickname;
        newGender = userInfoModel.sex;
        newAlwaysPlace = userInfoModel.alwaysCity == null ? "" : userInfoModel.alwaysCity;
        newSign = userInfoModel.sign == null ? "" : userInfoModel.sign;
    }

    private void initView() {
        nickNameView = (TextView) findViewById(R.id.nick_name);
        genderView = (TextView) findViewById(R.id.gender);
        alwaysPlaceView = (TextView) findViewById(R.id.always_place);
        nickNameView.setText(TextFormat.formatNickName(newNickName));
        if (newGender == 1) {
            genderView.setText(R.string.male);
        } else {
            genderView.setText(R.string.famale);
        }
        alwaysPlaceView.setText(newAlwaysPlace);
        ageView = (TextView) findViewById(R.id.age);
        // Concatenated with "" so the int is shown as text rather than being passed to the
        // resource-id overload of setText.
        ageView.setText("" + newAge);
        signView = (TextView) findViewById(R.id.sign);
        // Added before the sign is set, so the initial text also goes through the alignment rule.
        signView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Posted so that getLineCount reflects the new text after layout. A sign that
                // wraps is left-aligned; a one-line sign stays right-aligned.
                signView.post(() -> {
                    if (signView.getLineCount() > 1) {
                        signView.setGravity(Gravity.LEFT);
                    } else {
                        signView.setGravity(Gravity.RIGHT);
                    }
                });
            }
        });
        signView.setText(newSign);
        ((TextView) findViewById(R.id.phone)).setText(TextFormat.formatHidePhoneNumber("" +
                TszApplication.getInstance().getLoginModel().phoneNumber));
        tszNumberView = (TextView) findViewById(R.id.tszId);
        tszNumberView.setText(userInfoModel.tszNumber);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Runs before onCreate reads the model; a missing or non-PersonInfoModel extra gives
        // false.
        userInfoModel = (PersonInfoModel) intent.getSerializableExtra
                (PARAMS_USER_INFO_USERINFOMODEL);
        return userInfoModel != null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SELECT_CITY_REQUEST_CODE: {
                // The city result is read only when the picker returns 200; its "selectedCity"
                // extra replaces both the label and the value returned on back.
                if (resultCode == 200) {
                    CityModel cityModel = (CityModel) data.getSerializableExtra
                            ("selectedCity");
                    alwaysPlaceView.setText(cityModel.label);
                    newAlwaysPlace = cityModel.label;
                }
                break;
            }
            case EDIT_NICKNAME_REQUEST_CODE: {
                // Nickname and sign results are taken whenever data carries a non-null string,
                // whatever the result code; backing out of the editor with no data leaves the old
                // value.
                if (data != null) {
                    String newNickName = data.getStringExtra(RESULT_NICKNAME_STRING);
                    if (newNickName != null) {
                        this.newNickName = newNickName;
                        nickNameView.setText(TextFormat.formatNickName(newNickName));
                    }
                }
                break;
            }
            case EDIT_SIGN_REQUEST_CODE: {
                if (data != null) {
                    String newSign = data.getStringExtra(RESULT_SIGN_STRING);
                    if (newSign != null) {
                        this.newSign = newSign;
                        signView.setText(newSign);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onBackButtonClicked(View view) {
        // Every field is returned, changed or not, so the caller can overwrite its copy in full.
        setResult(RESULT_CODE, new Intent().putExtra(RESULT_NICKNAME_STRING, newNickName)
                .putExtra(RESULT_GENDER_INTEGER, newGender)
                .putExtra(RESULT_ALWAYS_PLACE_STRING, newAlwaysPlace)
                .putExtra(RESULT_AGE_INTEGER, newAge)
                .putExtra(RESULT_BIRTHDAY_STRING, newBirthday)
                .putExtra(RESULT_SIGN_STRING, newSign));
        super.onBackButtonClicked(view);
    }

    public void editNickName(View view) {
        startActivityForResult(new Intent(this, NickNameEditActivity.class).putExtra
                ("nickName", newNickName), EDIT_NICKNAME_REQUEST_CODE);
    }

    public void editGender(View view) {
        // The popup and its listener are created once and reused. Type 1 shows the male label and
        // any other value shows the female one.
        if (genderSelectorPopupWindow == null) {
            genderSelectorPopupWindow = new GenderSelectorPopupWindow(MyInfoActivity.this);
            genderSelectorPopupWindow.setOnSelectedListener(type -> {
                newGender = type;
                if (newGender == 1) {
                    genderView.setText(R.string.male);
                } else {
                    genderView.setText(R.string.famale);
                }
            });
        }
        genderSelectorPopupWindow.show();
    }

    public void editLocation(View view) {
        startActivityForResult(new Intent(this, SelectAlwaysPlaceActivity.class),
                SELECT_CITY_REQUEST_CODE);
    }

    public void editSign(View view) {
        startActivityForResult(new Intent(this, SignEditActivity.class).putExtra("sign",
                newSign), EDIT_SIGN_REQUEST_CODE);
    }

    public void editAge(View view) {
        if (datePickerFragment == null) {
            // The date callback computes the age first, and only a non-negative age updates the
            // birthday, age and label.
            datePickerFragment = new DatePickerFragment((year, monthOfYear, dayOfMonth) -> {
                int age = calcAge(year, monthOfYear, dayOfMonth);
                // 未来的日期算出负年龄，忽略
                if (age >= 0) {
                    // Month is zero-based here, as is Calendar.MONTH, so the picker's value goes
                    // in unchanged.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DATE, dayOfMonth);
                    newBirthday = format.format(calendar.getTime());
                    newAge = age;
                    ageView.setText("" + newAge);
                }
            });
            // Created right after the picker, before any date callback can run that uses it to
            // write the birthday as yyyy-MM-dd.
            format = new SimpleDateFormat("yyyy-MM-dd");
        } else {
            // On later calls the earlier instance is removed first, so the same fragment is not
            // added twice when shown again.
            getSupportFragmentManager().beginTransaction().remove(datePickerFragment).commit();
        }
        datePickerFragment.show(getSupportFragmentManager(), null, newBirthday);
    }

    /**
     * The whole years between the given date and today. Example: born 30 calendar years ago, in a
     * later month than the current one, gives 30 - 1 = 29. Born in the current month on a later
     * day also gives 29; the same day or an earlier one gives 30.
     */
    private int calcAge(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        int thisYear = calendar.get(Calendar.YEAR);
        int thisMonth = calendar.get(Calendar.MONTH);
        int thisDay = calendar.get(Calendar.DATE);
        int age = thisYear - year;
        // Both months are zero-based Calendar months, so they compare directly.
        if (thisMonth < monthOfYear) {
            age--;
        } else if (thisMonth == monthOfYear && thisDay < dayOfMonth) {
            age--;
        }
        return age;
    }
}
