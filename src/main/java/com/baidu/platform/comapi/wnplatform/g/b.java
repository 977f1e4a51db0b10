/*
 * Keeps one shared map overlay of numbered waypoint tags, built lazily on the first b() call. The
 * public a(...) clears all items and, for each point, fills a reused Bundle and passes it to the
 * private Bundle form. That form makes a LatLng, with y as latitude and x as longitude, and adds a
 * marker only when an icon was rendered. The icon is an inflated text-and-image layout drawn
 * offscreen.
 */
package com.baidu.platform.comapi.wnplatform.g;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.inner.GeoPoint;
import com.baidu.platform.comapi.walknavi.b_2;
import com.baidu.platform.comapi.wnplatform.a_2;
import com.landevo.android.rider.R;

public class b extends ItemizedOverlay {

	private Context e;

	private View b_3;

	private TextView c;

	private ImageView d;

	public static b b() {
		return a.a;
	}

	private static class a {
		static final b a = new b();
	}

	private b() {
		super(null, b_2.a().B().a());
	}

	public void a(Context context, int[] x, int[] y, int[] index) {
		this.e = context;
		Bundle bundle = new Bundle();
		// 先清空之前的tag
		removeAll();

		for (int i = 0; i < x.length; i++) {
			bundle.putDouble("x", x[i]);
			bundle.putDouble("y", y[i]);
			// Every point is attempted, with no filtering, so y and index must be at least as long
			// as x.
			bundle.putInt("index", index[i]);

			a(context, bundle);
		}
	}

	private void a(Context context, Bundle extraInfo) {
		double x = extraInfo.getDouble("x");
		double y = extraInfo.getDouble("y");
		int index = extraInfo.getInt("index");

		com.baidu.platform.comapi.wnplatform.c.a.a("tag", "addItem:" + "lng:" + x + "lat:" + y + "index:" + index);

		new GeoPoint(y, x);
		LatLng latLng = new LatLng(y, x);

		MarkerOptions optionsA = new MarkerOptions();
		BitmapDescriptor bitmap = a(context, index);
		if (bitmap != null) {
			optionsA.icon(bitmap);
			optionsA.position(latLng);
			addItem(optionsA);
		}
	}

	private BitmapDescriptor a(Context context, int index) {
		BitmapDescriptor bd = null;
		try {
			// A non-Activity context or any failure here is swallowed and gives null, so that
			// point gets no marker.
			b_3 = ((Activity) context).getLayoutInflater().inflate(
					R.layout.tag_layout, null);
			c = (TextView) b_3.findViewById(R.id.tag_text);
			d = (ImageView) b_3.findViewById(R.id.tag_image);

			// When a_2.a().c() returns 2, the label is the caller's index, so index 3 shows "3".
			// Any other value puts the same fixed character on every tag.
			if (a_2.a().c() == 2) {
				c.setText(index + "");
			} else {
				c.setText("途");
			}

			b_3.setDrawingCacheEnabled(true);
			b_3.measure(
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			b_3.layout(0, 0, b_3.getMeasuredWidth(),
					b_3.getMeasuredHeight());
			b_3.buildDrawingCache();
			Bitmap bitmap = b_3.getDrawingCache();
			bd = BitmapDescriptorFactory.fromBitmap(bitmap);

		} catch (Exception e) {
		}

		return bd;

	}

}
