package com.galdatra.main;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public final class ElementStyle {
	public float startX, startY, endX, endY, strokeWidth;
	public float opacity;
	public ArrayList<Stroke> points = new ArrayList<Stroke>();
	public float scale = GaldatraStorage.defCharHeightRatio;
	public float tilt = GaldatraStorage.defLineHeightRatio;
	public float angle;
	public float spacing;
	public RectF bounds;
	public String label;
	public int strokeStyle;
	public float fontSize;
	public int colorIndex;
	public int fillMode;
	public int styleIndex;
	public int layerIndex;
	/**
	 * Field initializers run first, so scale ends as 1 here, while tilt keeps its initializer.
	 * Bounds start as a unit rect, and layerIndex starts at -1.
	 */
	public ElementStyle() {
		scale = 1;
		angle = 0;
		fontSize = GaldatraStorage.defFrameStroke;
		colorIndex = GaldatraStorage.defFrameTextColor;
		fillMode = 0;
		strokeStyle = GaldatraStorage.defAlignment;
		spacing = GaldatraStorage.defMarginSizeRatio;
		bounds = new RectF(0, 0, 1, 1);
		label = new String("");
		styleIndex = 0;
		layerIndex = -1;
	}
}
