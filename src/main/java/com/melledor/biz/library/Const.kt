/*
 * Groups app-wide constants in a companion object so callers read them as Const.NAME: device and
 * OEM identifiers, Android request codes and an intent action, payment codes, push message types,
 * pay modes, pay states and ad types.
 */
package com.melledor.biz.library

class Const {
    companion object {
        const val DEVICE_VENDOR_JS="JS"
        const val OEM_COMPANY_SZGOODCHIP="szgoodchip"
        const val OEM_COMPANY_SLZFGD="slzfgd"
        const val REQUEST_CODE_PAY_KEYBOARD=1001
        const val REQUEST_CODE_USB_DEVICE=1002
        const val ACTION_USB_PERMISSION = "com.melledor.biz.USB_PERMISSION"
        /**
         * Readable everywhere but assignable only inside the companion; unlike the const values,
         * it is a runtime property.
         */
        var ACTION_SCAN_BARCODE="ACTION_SCAN_BARCODE"
            private set
        //Device payment code
        const val PAYMENT_CODE_WXPAY="13"
        const val PAYMENT_CODE_ALIPAY="28"
        const val PAY_MODE_WXFACE="PAY_MODE_WXFACE"
        //支付标准
        //扫码支付
        const val PAY_MODE_QRCODE="PAY_MODE_QRCODE";

        const val PUSH_PAY_START="PAY_START"
        const val PUSH_OPEN_SETUP="OPEN_SETUP";
        const val PUSH_PAY_CANCEL="PAY_CANCEL";
        const val PUSH_UPDATE_APP="UPDATE_APP";
        const val PUSH_UPGRADE="UPGRADE";
        const val PUSH_UPDATE_AD="UPDATE_AD";
        //pay mode
        const val PAY_MODE_ALONE=0;//支付单独工作
        const val PAY_MODE_SCAN=1;//支付带扫码单独工作
        const val PAY_MODE_DEPTH=2;//支付嵌套工作
        //Pay setup
        const val PAY_STATE_NONE=0;
        const val PAY_STATE_SCANING=1;
        const val PAY_STATE_PAYING=2;
        const val PAY_STATE_SUCCESS=3;
        const val PAY_STATE_FAIL=4;
        const val PAY_STATE_WXFACE=5;
        const val PAY_STATE_CANCEL=6
        //支付方式
        const val PAY_CODE_NONE="NONE";
        const val PAY_CODE_ALIPAY="ALIPAY";
        const val PAY_CODE_WXPAY="WXPAY";
        const val PAY_CODE_WXPAY_FACE="WXPAY_FACE";
        //广告类型
        var AD_TYPE_VIDEO=1
            private set
        /**
         * A plain val rather than const, so Java callers reach it through a getter.
         */
        val AD_TYPE_IMAGE=0;
    }
}
