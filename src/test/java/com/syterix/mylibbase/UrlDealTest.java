/*
 * Checks that UrlDeal.encodeURIComponent keeps unreserved marks, percent-encodes reserved
 * characters and the UTF-8 bytes of other text in upper-case hex, and turns null into empty text.
 */
package com.syterix.mylibbase;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlDealTest {

	@Test
	public void encodesLikeEncodeURIComponent() {
		assertEquals("a-_.!~*'()Z9", UrlDeal.encodeURIComponent("a-_.!~*'()Z9"));
		assertEquals("%20%2F%3F%26%3D%2B%25%3A%23", UrlDeal.encodeURIComponent(" /?&=+%:#"));
		assertEquals("%E5%BD%B1%E9%99%A2", UrlDeal.encodeURIComponent("影院"));
		assertEquals("", UrlDeal.encodeURIComponent(null));
	}
}
