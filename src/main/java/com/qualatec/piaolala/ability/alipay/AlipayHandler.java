/*
 * Turns the payment result posted to mHandler into UI. It closes the progress dialog, cuts the
 * status out of the result string and verifies the signature with ResultChecker. It then either
 * opens PaySuccessActivity and finishes the activity with ISORDERSUCCESS, or shows a notice
 * dialog. The constructor supplies the dialog and activity that the handler later uses.
 * closeProgress clears mProgress so the dialog is dismissed at most once.
 */
package com.qualatec.piaolala.ability.alipay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.qualatec.piaolala.R;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.ui.PaySuccessActivity;

public class AlipayHandler {
    public ProgressDialog mProgress;
    public Activity context;
    private String TAG = "ALIPAY";
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs AlipayHandler, so
     * it must be built on a thread that has one. Only messages whose what equals RQF_PAY are acted
     * on; others go straight to super.handleMessage.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // A non-String obj throws ClassCastException here, and the outer catch only prints
                // it, so no dialog appears.
                String strRet = (String) msg.obj;
                Log.d(TAG, strRet);
                switch (msg.what) {
                    case AlixId.RQF_PAY: {
                        // The progress dialog is closed before parsing, so it goes away on success
                        // and failure alike.
                        closeProgress();
                        BaseHelper.log(TAG, strRet);
                        try {
                            // 处理交易结果
                            // 获取交易状态码
                            String tradeStatus = "resultStatus=";
                            // The status is cut from between "resultStatus=" and ";memo=". If
                            // either marker is missing, substring throws and the inner catch shows
                            // the failure dialog. Only a paid status, {9000}, with a good signature
                            // opens the success screen.
                            int imemoStart = strRet.indexOf("resultStatus=");
                            // Example: for "resultStatus={9000};memo=..." the start is 0 + 13 =
                            // 13, the end is 19, and the status is "{9000}".
                            imemoStart += tradeStatus.length();
                            int imemoEnd = strRet.indexOf(";memo=");
                            tradeStatus = strRet.substring(imemoStart, imemoEnd);

                            // 先验签通知
                            ResultChecker resultChecker = new ResultChecker(strRet);
                            // A result of 1 shows the check_sign_failed dialog and 2 lets the
                            // status decide. Any other value ends in the generic failure dialog.
                            int retVal = resultChecker.checkSign();
                            // 验签失败
                            if (retVal == 1) {
                                BaseHelper.showDialog(
                                        context,
                                        "提示",
                                        context
                                                .getResources()
                                                .getString(
                                                        R.string.check_sign_failed),
                                        android.R.drawable.ic_dialog_alert);
                            } else if (retVal == 2 && "{9000}".equals(tradeStatus)
                                    && DataCacheManagement.isCommodityPay) {
                                // Both paid branches take the same steps whatever isCommodityPay
                                // holds.
                                UIManagementModule.startActivity(context,
                                        PaySuccessActivity.class, null);
                                // The result code is set before finish so the calling activity
                                // receives ISORDERSUCCESS.
                                context.setResult(DataCacheManagement.ISORDERSUCCESS);
                                context.finish();
                            } else if (retVal == 2 && "{9000}".equals(tradeStatus)
                                    && !DataCacheManagement.isCommodityPay) {
                                UIManagementModule.startActivity(context,
                                        PaySuccessActivity.class, null);
                                context.setResult(DataCacheManagement.ISORDERSUCCESS);
                                context.finish();
                            } else {

                                BaseHelper.showDialog(context, "提示",
                                        "操作未成功！", R.drawable.infoicon);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            BaseHelper.showDialog(context, "提示",
                                    "操作未成功！", R.drawable.infoicon);
                        }
                    }
                    break;
                }

                super.handleMessage(msg);
            } catch (Exception e) {
                // Errors outside the result parsing, such as a bad message object, are printed and
                // otherwise ignored.
                e.printStackTrace();
            }
        }
    };

    public AlipayHandler(ProgressDialog progress, Activity context) {
        mProgress = progress;
        this.context = context;
    }

    /**
     * Nulling mProgress after dismiss makes later calls do nothing; dismiss errors are only
     * printed.
     */
    void closeProgress() {
        try {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
