/*
 * Checks two helper rules without any screen: the password length that
 * Third_partyCapacity.checkPassword reports into a TextView, and the kilometre distance BaseHelper
 * computes between two coordinates, both as a number and as formatted text.
 */
package com.qualatec.piaolala.ability;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.qualatec.piaolala.AppTest;
import com.qualatec.piaolala.ability.alipay.BaseHelper;

import org.junit.Test;

/** The rules the ability helpers carry: the password length, distances. */
public class InputChecksTest extends AppTest {

	@Test
	public void passwordMustHaveSixToSixteenCharacters() {
		TextView notice = new TextView(app);
		// Five and seventeen characters fall just outside the accepted range, while six and
		// sixteen are its two ends.
		assertFalse(Third_partyCapacity.checkPassword("12345", notice));
		assertEquals("密码长度应为6~16个字符", notice.getText().toString());
		assertFalse(Third_partyCapacity.checkPassword("12345678901234567", notice));
		assertTrue(Third_partyCapacity.checkPassword("123456", notice));
		assertTrue(Third_partyCapacity.checkPassword("1234567890123456", notice));
	}

	@Test
	public void distanceIsInKilometres() {
		// 0.03 degrees of latitude are 3.34 km
		double km = BaseHelper.DistanceOfTwoPointsDouble(28.2282, 112.9388, 28.2582, 112.9388);
		assertEquals(3.34, km, 0.01);
		// The formatted text rounds to one decimal, so 3.34 km reads as 3.3.
		assertEquals("3.3公里", BaseHelper.DistanceOfTwoPoints(28.2282, 112.9388, 28.2582, 112.9388));
	}
}
