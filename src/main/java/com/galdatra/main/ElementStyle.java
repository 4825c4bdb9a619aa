package com.galdatra.main;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public final class ElementStyle {
	public float lineHeight, penWidth, pageLeft, pageTop, pageWidth;
	public float pageHeight;
	public ArrayList<Stroke> strokes = new ArrayList<Stroke>();
	public float charHeightRatio = GaldatraStorage.defCharHeightRatio;
	public float lineHeightRatio = GaldatraStorage.defLineHeightRatio;
	public float scrollOffset;
	public float marginRatio;
	public RectF bounds;
	public String picturePath;
	public int alignment;
	public float penWidthRatio;
	public int textColor;
	public int backgroundColor;
	public int cursorIndex;
	public int parentIndex;
	/**
	 * Field initializers run first, so charHeightRatio ends as 1 here, while lineHeightRatio
	 * keeps its initializer. Bounds start as a unit rect, and parentIndex starts at -1.
	 */
	public ElementStyle() {
		charHeightRatio = 1;
		scrollOffset = 0;
		penWidthRatio = GaldatraStorage.defFrameStroke;
		textColor = GaldatraStorage.defFrameTextColor;
		backgroundColor = 0;
		alignment = GaldatraStorage.defAlignment;
		marginRatio = GaldatraStorage.defMarginSizeRatio;
		bounds = new RectF(0, 0, 1, 1);
		picturePath = new String("");
		cursorIndex = 0;
		parentIndex = -1;
	}
}
