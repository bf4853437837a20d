// Stand-in for the QQ Connect SDK's error report (com.tencent.tauth.UiError); the stand-ins never report one.
package com.tencent.tauth;

public class UiError {
}
