// Stand-in for GPUImage 1.x's GPUImageToneCurveFilter: parses a Photoshop .acv curve file and keeps its points.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class GPUImageToneCurveFilter extends GPUImageFilter {
	private PointF[] mRgbCompositeControlPoints = defaultCurve();
	private PointF[] mRedControlPoints = defaultCurve();
	private PointF[] mGreenControlPoints = defaultCurve();
	private PointF[] mBlueControlPoints = defaultCurve();

	public GPUImageToneCurveFilter() {
	}

	/**
	 * Reads big-endian shorts: version, number of curves, then per curve a point count and that
	 * many (output, input) pairs in 0..255. The curves are composite, red, green, blue; the
	 * points are kept as (input, output) scaled to 0..1.
	 */
	public void setFromCurveFileInputStream(InputStream input) {
		try {
			DataInputStream in = new DataInputStream(input);
			in.readShort();
			int totalCurves = in.readShort();
			ArrayList<PointF[]> curves = new ArrayList<PointF[]>();
			for (int i = 0; i < totalCurves; i++) {
				int pointCount = in.readShort();
				PointF[] points = new PointF[pointCount];
				for (int j = 0; j < pointCount; j++) {
					int output = in.readShort();
					int inputLevel = in.readShort();
					points[j] = new PointF(inputLevel / 255.0f, output / 255.0f);
				}
				curves.add(points);
			}
			if (curves.size() > 0)
				mRgbCompositeControlPoints = curves.get(0);
			if (curves.size() > 1)
				mRedControlPoints = curves.get(1);
			if (curves.size() > 2)
				mGreenControlPoints = curves.get(2);
			if (curves.size() > 3)
				mBlueControlPoints = curves.get(3);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public PointF[] getRgbCompositeControlPoints() {
		return mRgbCompositeControlPoints;
	}

	public PointF[] getRedControlPoints() {
		return mRedControlPoints;
	}

	public PointF[] getGreenControlPoints() {
		return mGreenControlPoints;
	}

	public PointF[] getBlueControlPoints() {
		return mBlueControlPoints;
	}

	private static PointF[] defaultCurve() {
		return new PointF[] { new PointF(0.0f, 0.0f), new PointF(0.5f, 0.5f), new PointF(1.0f, 1.0f) };
	}
}
