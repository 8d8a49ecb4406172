/*
 * Extracts the signed part and the signature from a payment result string and verifies them with
 * SHA1WithRSA against the public key from PartnerConfig, returning one of three codes.
 */
package com.qualatec.piaolala.ability.alipay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 校验支付结果的签名：result={...&sign_type="RSA"&sign="..."} 中 sign_type 之前的内容由支付宝公钥验签
 */
public class ResultChecker {

	public static final int RESULT_INVALID_PARAM = 0;
	public static final int RESULT_CHECK_SIGN_FAILED = 1;
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

	private String content;

	public ResultChecker(String content) {
		this.content = content;
	}

	public int checkSign() {
		try {
			// Example: result={a="1"&sign_type="RSA"&sign="XYZ"} gives signContent a="1" and sign
			// XYZ, the text between &sign=" and the last quote. A missing closing brace makes
			// substring throw, which the catch maps to RESULT_INVALID_PARAM.
			String result = content.substring(content.indexOf("result={") + "result={".length(),
					content.lastIndexOf('}'));
			int signTypeIndex = result.indexOf("&sign_type=");
			int signIndex = result.indexOf("&sign=\"");
			if (signTypeIndex < 0 || signIndex < 0) {
				return RESULT_INVALID_PARAM;
			}
			String signContent = result.substring(0, signTypeIndex);
			String sign = result.substring(signIndex + "&sign=\"".length(), result.lastIndexOf('"'));
			return verify(signContent, sign) ? RESULT_CHECK_SIGN_SUCCEED : RESULT_CHECK_SIGN_FAILED;
		} catch (Exception e) {
			return RESULT_INVALID_PARAM;
		}
	}

	/**
	 * Any failure, including a key or signature that cannot be decoded, returns false, so
	 * checkSign reports RESULT_CHECK_SIGN_FAILED rather than RESULT_INVALID_PARAM in those cases.
	 */
	private static boolean verify(String signContent, String sign) {
		try {
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(PartnerConfig.RSA_ALIPAY_PUBLIC, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initVerify(publicKey);
			signature.update(signContent.getBytes("UTF-8"));
			return signature.verify(Base64.decode(sign, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
