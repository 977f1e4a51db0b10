/*
 * Connects Handler c to MessageCenter and keeps two lazily created listener lists. ready()
 * registers c for eight message ids, runs a setup chosen by walknavi.g.a.b.a and hands field d to
 * J(). release() unregisters the same eight ids and drops the lists and the handler, so it belongs
 * after ready(). The private a(Message) fans sub-status messages out to the second list by arg1.
 */
package com.baidu.platform.comapi.wnplatform.h;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.mapsdkplatform.comapi.map.MessageCenter;
import com.baidu.platform.comapi.walknavi.a_2;
import com.baidu.platform.comapi.walknavi.b_2;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class e extends a_2 {
	private Handler c = new f(this);

	List<a> a;

	private List<b> b_3;

	public e() {

	}

	@Override
	public void release() {
		a = null;
		b_3 = null;
		MessageCenter.unregistMessage(4098, c);
		MessageCenter.unregistMessage(4100, c);
		MessageCenter.unregistMessage(4101, c);
		MessageCenter.unregistMessage(4102, c);
		MessageCenter.unregistMessage(4105, c);
		MessageCenter.unregistMessage(4106, c);
		MessageCenter.unregistMessage(4107, c);
		MessageCenter.unregistMessage(4108, c);

		c = null;
	}

	@Override
	public boolean ready() {
		MessageCenter.registMessage(4098, c);
		MessageCenter.registMessage(4100, c);

		MessageCenter.registMessage(4101, c);
		MessageCenter.registMessage(4102, c);

		MessageCenter.registMessage(4105, c);
		MessageCenter.registMessage(4106, c);
		MessageCenter.registMessage(4107, c);
		MessageCenter.registMessage(4108, c);

		// Values 1 and 3 also pass field e to K() or N(). Each value from 1 to 3 passes that same
		// number to y().c, and any other value does neither.
		switch (com.baidu.platform.comapi.walknavi.g.a.b.a) {
		case 1:
			b_2.a().K().a(this.e);
			b_2.a().y().c(1);
			break;
		case 2:
			b_2.a().y().c(2);
			break;
		case 3:
			b_2.a().N().a(this.e);
			b_2.a().y().c(3);
			break;
		default:
		}

		// Fields d and e are declared below these methods, but instance initializers run at
		// construction, so both are set here.
		b_2.a().J().a(this.d);

		return true;
	}

	private com.baidu.platform.comapi.wnplatform.j.b d = new g(this);

	private com.baidu.platform.comapi.wnplatform.b.b e = new h(
			this);

	/**
	 * The list is created on the first add, and adding the same listener twice stores two entries.
	 */
	public void a(a rgInfoListener) {
		if (a == null)
			a = new LinkedList<a>();

		a.add(rgInfoListener);
	}

	/**
	 * Only the first matching entry is removed, so a listener added twice needs two calls.
	 */
	public void b(a rgInfoListener) {
		if (a == null || rgInfoListener == null)
			return;

		a.remove(rgInfoListener);
	}

	public void a(b rgSubStatusListener) {
		if (b_3 == null)
			b_3 = new LinkedList<b>();

		// Null and duplicate entries are stored. The forwarding loop skips nulls and calls a
		// duplicate once per entry.
		b_3.add(rgSubStatusListener);
	}

	public void b(
			b rgSubStatusListener) {
		if (b_3 == null || rgSubStatusListener == null)
			return;

		b_3.remove(rgSubStatusListener);
	}

	// Forwards sub-status messages to the registered listeners by message.arg1
	private void a(Message message) {
		if (b_3 == null)
			return;
		// Callbacks run on a live iterator over the LinkedList, so a listener must not add or
		// remove listeners from inside them. Codes other than 2 to 5 are dropped.
		switch (message.arg1) {
		case 2:
			if (b_3 != null) {
				Iterator<b> iterator = b_3
						.iterator();
				while (iterator.hasNext()) {
					b listener = iterator.next();
					if (listener != null)
						listener.b(message);
				}
			}
			break;

		case 3:
			if (b_3 != null) {
				Iterator<b> iterator = b_3
						.iterator();
				while (iterator.hasNext()) {
					b listener = iterator.next();
					if (listener != null)
						listener.c(message);
				}
			}
			break;

		case 4:
			// Before notifying, route data for path index 1 is fetched and passed to M().a
			// together with that same index.
			Bundle bundle = a(1);
			b_2.a().M().a(bundle, 1);

			if (b_3 != null) {
				Iterator<b> iterator = b_3
						.iterator();
				while (iterator.hasNext()) {
					b listener = iterator.next();
					if (listener != null)
						listener.d(message);
				}
			}
			break;

		case 5:
			if (b_3 != null) {
				Iterator<b> iterator = b_3
						.iterator();
				while (iterator.hasNext()) {
					b listener = iterator.next();
					if (listener != null)
						listener.e(message);
				}
			}
			break;

		default:
			break;
		}
	}

	private Bundle a(int pathIndex) {
		return b_2.a().y().a(pathIndex);
	}

}
