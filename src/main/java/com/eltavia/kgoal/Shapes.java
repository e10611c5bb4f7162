/*
 * Plain mutable holder of one shape's vertical position, size and kind, with a getter and a setter
 * per field; nothing here checks ranges or that the type code is 0, 1 or 2.
 */
package com.eltavia.kgoal;

/**
 * A shape of the shape-shift game track: its top, size and type (0 rectangle, 1 ellipse, 2 diamond).
 */
public class Shapes {

	private int topY, height, width, shapeType;

	public int getTopY() {
		return topY;
	}

	public void setTopY(int topY) {
		this.topY = topY;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getShapeType() {
		return shapeType;
	}

	public void setShapeType(int shapeType) {
		this.shapeType = shapeType;
	}
}
