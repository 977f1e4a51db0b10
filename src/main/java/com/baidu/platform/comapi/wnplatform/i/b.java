/*
 * Wraps b_2.a().y(). Handler c is registered for message 4099 as soon as the object is built, not
 * in ready(), and release() unregisters it. The int-returning a(...) notifies the single stored
 * listener before delegating.
 */
package com.baidu.platform.comapi.wnplatform.i;

import android.os.Bundle;
import android.os.Handler;

import com.baidu.mapsdkplatform.comapi.map.MessageCenter;
import com.baidu.platform.comapi.walknavi.a_2;
import com.baidu.platform.comapi.walknavi.b_2;

public class b extends a_2 {

	private Handler c = new c(this);

	
	a a = null;
	
	int b = 1;

	
	public b() {
		MessageCenter.registMessage(4099, c);
		a();
	}

	
	@Override
	public void release() {
		a = null;
		MessageCenter.unregistMessage(4099, c);
		c = null;
	}

	@Override
	public boolean ready() {
		return true;
	}
	
	private void a() {
	}

	private Bundle a(int routeIndex) {
		return b_2.a().y().a(routeIndex);
	}

	public void a(a listener) {
		// Replaces any earlier listener, since only one is held.
		this.a = listener;
	}
	
	public boolean a(int[] x, int[] y, int[] cityCode, int[] route_type) {
		return b_2.a().y().a(x, y, cityCode, route_type);
	}
	
	
	public int a(int cityId, int naviType, int vehicleProfile, byte[] mLHop) {
		if (this.a != null) {
			this.a.a();
		}

		return b_2.a().y().a(cityId, naviType, vehicleProfile, mLHop);
	}
}
