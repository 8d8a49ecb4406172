/*
 * Holds the partner and seller identifiers, the merchant RSA private key, the payment service's
 * public key and the plugin file name as compile-time constants for the alipay package.
 */
package com.qualatec.piaolala.ability.alipay;

public class PartnerConfig {
    //合作者身份ID
    public static final String PARTNER = "YOUR_PARTNER_ID";
    //收款支付宝账号
    public static final String SELLER = "YOUR_SELLER_ID";
    //商户私钥
    public static final String RSA_PRIVATE = "YOUR_RSA_PRIVATE_KEY";
    //支付宝公钥
    public static final String RSA_ALIPAY_PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAmksvrdAjgenCuItMEdUnuoJadXK0ZQRNwYEyvRrhQ4vGkm80jOOUJDj+ePOyUDfOaMtUaN3vMyB4P4Qql6aIHq5pMDmWvumjh4lSIV9jDdBFmBmElEs0QVr7q8L9GIbC8YdwvyXX5L/PpK3Clei/+0hmuQ01ZZIaDAcMTUJRiQIDAQAB";
    
    public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin_20120428msp.apk";
}
