/*
 * Holds the payment service endpoint URL as a shared constant.
 */
package com.qualatec.piaolala.ability.alipay;

public class Constant {
    public static final String server_url = "https://msp.alipay.com/x.htm";
}
