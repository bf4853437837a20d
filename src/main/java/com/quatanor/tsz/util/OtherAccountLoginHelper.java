/*
 * Defines the contract for logging in through another account provider. A subclass implements
 * login and reports through OnLoginCallback with a LoginError and the user's basic profile.
 * UserBaseInfoModel carries that profile and is Serializable.
 */
package com.quatanor.tsz.util;

import java.io.Serializable;

public abstract class OtherAccountLoginHelper {

    protected OtherAccountLoginHelper() { }

    public interface OnLoginCallback {

        void onLogin(LoginError error, UserBaseInfoModel userInfo);
    }

    public abstract void login(OnLoginCallback callback);

    public interface CheckLoginCallback {

        void isLogin(boolean isLogin);
    }

    /** Whether this account type is already bound; unless a helper checks, it counts as not bound. */
    public void isLogin(CheckLoginCallback callback) {
        callback.isLogin(false);
    }

    public enum LoginError {

        ERROR_OK
        , ERROR_GET_USER_INFO_FAILED
        , ERROR_AUTH_USER_CANCEL
        , ERROR_AUTH_USER_DENIED
        , ERROR_AUTH_FAILED
        , ERROR_GET_ACCESS_TOKEN_FAILED
        , ERROR_NOT_INSTALL_APP
        , ERROR_UOLPAD_TO_SERVER_FAILED
    }

    public static class UserBaseInfoModel implements Serializable {

        /**
         * Fallback avatar, used only by the four-argument constructor when thumb is null or empty.
         */
        private static final String DEFAULE_THUMB = "http://static.avatar-cdn.example/000/000/060/6.png";

        public String id, name, thumb, token, wxOpenId, city;

        /**
         * Replaces a null or empty thumb with the default avatar, and sets wxOpenId and city to
         * empty strings rather than null.
         */
        public UserBaseInfoModel(String id, String name, String thumb, String token) {

            this.id = id;
            this.name = name;
            this.thumb = thumb;
            if (this.thumb == null || "".equals(this.thumb)) {

                this.thumb = DEFAULE_THUMB;
            }
            this.token = token;
            this.wxOpenId = "";
            this.city = "";
        }

        /**
         * Copies every argument as given, with no default avatar, so thumb may stay null or empty
         * here.
         */
        public UserBaseInfoModel(String city, String wxOpenId, String id, String name, String thumb, String token) {

            this.wxOpenId = wxOpenId;
            this.city = city;
            this.id = id;
            this.name = name;
            this.thumb = thumb;
            this.token = token;
        }

        @Override
        public String toString() {
            return "UserBaseInfoModel{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", thumb='" + thumb + '\'' +
                    ", token='" + token + '\'' +
                    ", wxOpenId='" + wxOpenId + '\'' +
                    ", city='" + city + '\'' +
                    '}';
        }
    }
}
