/*
 * Keeps one shared map overlay of route-guide tag markers, created lazily on the first b() call
 * through the holder class. The array form of a(...) clears all items, then passes each point
 * through a Bundle to the Bundle form. That form builds a LatLng and asks the private a(...) for
 * an icon rendered offscreen from a two-image layout; a point with no icon gets no marker.
 */
package com.baidu.platform.comapi.wnplatform.g;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.bikenavi.model.RouteGuideKind;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.inner.GeoPoint;
import com.baidu.platform.comapi.walknavi.b_2;
import com.baidu.platform.comapi.walknavi.g.a.c;
import com.landevo.android.rider.R;

public class a extends ItemizedOverlay {

	private Context e;

	private View b;

	private ImageView c_3;

	private ImageView d;

	public static a b() {
		return a_2.a;
	}

	private static class a_2 {
		static final a a = new a();
	}

	private a() {
		super(null, b_2.a().B().a());
	}

	public void a(Context context, int[] x, int[] y, int[] kind) {
		this.e = context;
		Bundle bundle = new Bundle();
		// 先清空之前的tag
		removeAll();

		for (int i = 0; i < x.length; i++) {
			// One Bundle is reused: x and y are rewritten on every pass, and both image ids are
			// rewritten before every marker is added, so no value carries over between points. y
			// and kind must be at least as long as x.
			bundle.putDouble("x", x[i]);
			bundle.putDouble("y", y[i]);
			// Kind codes at or past the enum's size get no marker.
			if (kind[i] < RouteGuideKind.values().length) {
				int[] resId = c.a(RouteGuideKind.values()[kind[i]]);
				bundle.putInt("upResId", resId[0]);
				bundle.putInt("downResId", resId[1]);

				a(context, bundle);
			}
		}
	}

	public void a(Context context, Bundle extraInfo) {
		double x = extraInfo.getDouble("x");
		double y = extraInfo.getDouble("y");
		int upResId = extraInfo.getInt("upResId");
		int downResId = extraInfo.getInt("downResId");

		new GeoPoint(y, x);
		// LatLng takes latitude first, so y is the latitude and x the longitude.
		LatLng latLng = new LatLng(y, x);

		MarkerOptions optionsA = new MarkerOptions();
		BitmapDescriptor bitmap = a(context, upResId, downResId);
		if (bitmap != null) {
			optionsA.icon(bitmap);
			optionsA.position(latLng);
			addItem(optionsA);
		}
	}

	private BitmapDescriptor a(Context context, int upResId,
			int downResId) {
		BitmapDescriptor bd = null;
		try {
			// A non-Activity context ends in the empty catch and yields null, as does any other
			// failure below.
			b = ((Activity) context).getLayoutInflater().inflate(
					R.layout.guide_tag_layout, null);
			c_3 = (ImageView) b.findViewById(R.id.guide_tag_up);
			c_3.setImageResource(upResId);
			d = (ImageView) b.findViewById(R.id.guide_tag_down);
			d.setImageResource(downResId);

			b.setDrawingCacheEnabled(true);
			// Measuring with UNSPECIFIED and then laying out gives the view its natural size
			// before it is drawn into the cache.
			b.measure(
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			b.layout(0, 0, b.getMeasuredWidth(),
					b.getMeasuredHeight());
			b.buildDrawingCache();
			Bitmap bitmap = b.getDrawingCache();
			bd = BitmapDescriptorFactory.fromBitmap(bitmap);

		} catch (Exception e) {
		}

		return bd;

	}

}
