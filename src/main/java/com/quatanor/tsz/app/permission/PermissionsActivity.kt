/*
 * Requests the runtime permissions named in the launching intent and reports the outcome to the
 * caller as a result code. checkIntent stores the permission list and an optional display name,
 * and onResume then asks the system for any that are lacking. onRequestPermissionsResult either
 * finishes with the granted code or shows a dialog that leads to the app's settings page. The
 * isRequireCheck flag stops onResume from asking again straight after a denial.
 */
package com.quatanor.tsz.app.permission

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.application.RootActivity

/**
 * 权限请求Activity
 */
class PermissionsActivity : RootActivity() {

    private var dialog: LollipopDialog? = null

    private var permissions: Array<String>? = null

    private var permissionName: String? = null

    companion object {
        // 传入的权限
        val PARAM_PERMISSIONS_STRING_ARRAY = "permissions"
        //请求失败时传递给调用者的权限名称
        val PARAM_PERMISSION_NAME_STRING = "permissionName"
        // 权限通过
        val RESULT_PERMISSIONS_GRANTED = 0
        // 权限拒绝
        val RESULT_PERMISSIONS_DENIED = 1
    }

    // 请求码
    private val PERMISSIONS_REQUEST_CODE = 1
    // 判断是否需要检测，防止不停的弹框
    private var isRequireCheck = true
    //权限检测器
    private var permissionsChecker: PermissionsChecker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // 默认结果为拒绝，未明确授权时调用者不会当作已授权
        setResult(RESULT_PERMISSIONS_DENIED)
        super.onCreate(savedInstanceState)
        // Zero animations make this activity appear without a visible transition.
        overridePendingTransition(0, 0)
        //创建权限检测器
        permissionsChecker = PermissionsChecker(this)
    }

    override fun onResume() {
        super.onResume()
        if(isRequireCheck){
            // onResume needs permissions already set by checkIntent, or the !! throws; the spread
            // passes each entry as a separate vararg.
            if(permissionsChecker!!.lacksPermissions(*permissions!!)){
                // 请求权限
                ActivityCompat.requestPermissions(this, permissions!!, PERMISSIONS_REQUEST_CODE)
            } else {
                allPermissionsGranted()
            }
        } else {
            // Turns checking back on so a later resume, such as returning from the settings
            // screen, checks again.
            isRequireCheck = true
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any other request code is handled as a denial.
        if(requestCode == PERMISSIONS_REQUEST_CODE && hasAllPermissionsGranted(grantResults)){
            isRequireCheck = true
            allPermissionsGranted()
        } else {
            // Closing the system prompt resumes the activity; without this flag onResume would
            // request again right away and the prompt would keep reappearing.
            isRequireCheck = false
            showDialog()
        }
    }

    /**
     * 全部权限均已获取
     */
    private fun allPermissionsGranted(){
        setResult(RESULT_PERMISSIONS_GRANTED)
        finish()
    }

    /**
     * 含有全部的权限
     */
    private fun hasAllPermissionsGranted(grantResults: IntArray): Boolean {
        // Returns false at the first denied entry; an empty array yields false.
        if(grantResults.isEmpty()){
            return false
        }
        for (grantResult in grantResults){
            if(grantResult == PackageManager.PERMISSION_DENIED){
                return false
            }
        }
        return true
    }

    /**
     * 显示提示对话框
     */
    private fun showDialog(){
        // The dialog is built on the first denial and reused after that.
        if(dialog == null){
            val builder = LollipopDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setContent(
                    if (permissionName != "") {
                        // permissionName is "" only when the extra was absent, which selects the
                        // generic text; otherwise the name fills both format arguments.
                        getString(R.string.permission_lacks_content2, permissionName, permissionName)
                    } else {
                        getString(R.string.permission_lacks_content)
                    }
                ).setCancelable(false)
                .setPositiveButtonText(R.string.settings).setDialogListener(object : LollipopDialog.LollipopDialogListener{
                    override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                        when(buttonId){
                            LollipopDialog.ButtonId.BUTTON_POSITIVE -> {
                                // Opens this app's details page in system settings; coming back
                                // resumes the activity and runs the check again.
                                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:$packageName")))
                            }
                            LollipopDialog.ButtonId.BUTTON_NEGATIVE -> {
                                setResult(RESULT_PERMISSIONS_DENIED)
                                finish()
                            }
                            else -> {
                            }
                        }
                    }
                })
            dialog = builder.build()
        }
        dialog!!.show()
    }

    override fun checkIntent(intent: Intent): Boolean {
        val list = intent.getStringArrayExtra(PARAM_PERMISSIONS_STRING_ARRAY)
        // A missing extra becomes an empty array, so checkIntent returns false.
        permissions = list ?: arrayOf()
        permissionName = intent.getStringExtra(PARAM_PERMISSION_NAME_STRING) ?: ""
        if(permissions!!.isEmpty()){
            return false
        }
        return true
    }

    override fun finish() {
        super.finish()
        // Set after super.finish so the activity closes without an exit animation.
        overridePendingTransition(0, 0)
    }

}
