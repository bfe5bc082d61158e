/*
 * Returns the IBctiServerV2 from BctiServerV2.getInstance(), so callers depend only on the
 * interface.
 */
package com.lanvezo.bctiv2;

import com.lanvezo.bctiv2.server.BctiServerV2;
import com.lanvezo.bctiv2.server.IBctiServerV2;

/**
 * BCTIHttp访问工厂类。
 */
public class BctiFactoryV2 {

	public static IBctiServerV2 createBctiServer() {
		return BctiServerV2.getInstance();
	}

}
