/*
 * Runs a door-squeeze exercise on a SurfaceView. creatingLevel fills the static shapesArray with a
 * vertical column of rectangles, ellipses and diamonds that starts below the door band. Each
 * onDraw pass moves every shape up by shapeSpeed, draws it, flags the shapes covering the door,
 * and draws two doors whose gap follows pressureDoor. Callers pass a 0..100 pressure to
 * pressureSqueezeDoors, which compares it with the width of the shape in the door and returns a
 * 0..10 score; checkEndurance and calculateEndurance give a rectangle-only check. Much of the
 * shared state is static, including the level, speed, door band, view size and the onceCalculate
 * flag that switches animation on and off. onDraw must run once, so the stored height and width
 * are set, before creatingLevel is called; the loop thread starts in surfaceCreated and is joined
 * in surfaceDestroyed.
 */
package com.eltavia.kgoal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class WorkoutShapeShiftCanvasView extends SurfaceView implements SurfaceHolder.Callback

{

	ArrayList<Integer> rectangleArray = new ArrayList<Integer>();
	private Rect rightRectangle, leftRectangle;
	/**
	 * Frames counted as one second of travel: speeds are pixels per frame, so a shape covers
	 * shapeSpeed * framePerSec pixels per such span, and level length, rest gaps and shape heights
	 * are all built from that product.
	 */
	public static int framePerSec = 100;
	/**
	 * Set by onDraw once the first shape's top has risen above doorHeightEnd; cleared when a level
	 * is built and on every pass while no level is running.
	 */
	public static boolean firstLevelCollision = false;
	/**
	 * True while no level is animating: creatingLevel sets it false after building shapesArray,
	 * and onDraw sets it back to true once the last shape has left through the top edge. onDraw
	 * only moves shapes while it is false.
	 */
	public static boolean onceCalculate = true;
	/**
	 * Sizes used by the single-shape draw methods and the calculate*Dimensions methods; onDraw
	 * also copies a rectangle's or ellipse's size here while it spans the door.
	 */
	public static int workoutLevel = 1, rectWidth = 200, rectHeight = 400,
			ellipseWidth = 100, ellipseHeight = 400, diamondWidth = 200,
			diamondHeight = 400;
	public int shapeIntersected = -1;
	/**
	 * Top and bottom of the door band, 15% and 17.5% of the view height. A shape counts as in the
	 * door only when it covers this whole band, with its top at or above the start and its bottom
	 * at or below the end.
	 */
	public static int doorHeightStart = 0, doorHeightEnd = 0;
	/**
	 * Copies of the view size taken on each onDraw with a non-null canvas. The static level and
	 * scoring methods read them, so a zero height before the first draw gives a speed of 0.
	 */
	public static int height;
	public static int width;
	public int startRect = 0, startEllipse = 0, startdiamond = 0;
	int startWithHeightDiamond = 0, startWithHeightEllipse = 0,
			startWithHeightRectangle = 0;
	boolean rectangleCheck = false, ellipseCheck = false, diamondCheck = false;

	private Paint mPaint, restPaint;
	public Paint doorPaint;

	private Rect mRectangle, restRectangleShape, restDiamondShape,
			restEllipseShape;
	private static SurfaceHolder holder;
	private WorkoutShapeShiftThread loopThread;
	private boolean firstTime = true;
	/**
	 * Flags for the three single shapes, 1 for active and 0 for parked; checkLevelRestTime only
	 * compares the positions of shapes flagged 1.
	 */
	static int rectangleShapeRandom = 1, ellipseShapeRandom = 0,
			diamondShapeRandom = 0;
	private static int restRectHeight = 400, restDiamondHeight = 400,
			restEllipseHeight = 400;
	/**
	 * Shapes of the current level, ordered from top to bottom and read by the static builders,
	 * onDraw and the scoring methods. Top values are view pixels and fall by shapeSpeed on each
	 * unpaused frame.
	 */
	static ArrayList<Shapes> shapesArray = new ArrayList<Shapes>();
	Context context;

	private RectF ovalEllipse;

	static boolean randomInRect = true, randomInDiamond = true,
			randomInEllipse = true;

	/**
	 * Door squeeze as a percentage, clamped to 0..100 by pressureSqueezeDoors; the two door draw
	 * methods turn it into the gap width.
	 */
	public static float pressureDoor = 0;

	/**
	 * Positions and speed of the single-shape mode. xSpeed is set by equateSpeedAndDimension and
	 * reset to 0 by initializeCanvas.
	 */
	private static int yRect = 0, yEllipse = 0, yDiamond = 0, xSpeed = 5;
	/**
	 * While true, onDraw still draws but neither moves shapes nor requests redraws.
	 */
	public static boolean onPause = false;
	private static boolean isRectangleIntersect = false,
			isEllipseIntersect = false, isDiamondIntersect = false,
			isRectPassDoor = false, isEllipsePassDoor = false,
			isDiamondPassDoor = false;
    private static int heightPassedDoorDiamond, heightPassedDoorEllipse;
	public static boolean draw = true;
	// Distance in pixels the shapes move up per frame
	static int shapeSpeed = 0;

	public WorkoutShapeShiftCanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
		SurfaceHolder holder = this.getHolder();
		holder.addCallback(this);
		// The loop thread is only created here; surfaceCreated starts it and replaces it if it has
		// terminated.
		loopThread = new WorkoutShapeShiftThread(WorkoutShapeShiftCanvasView.this);
		// The view is not laid out yet in the constructor, so getWidth and getHeight return 0 and
		// every bound below comes from a zero-size view. mRectangle and ovalEllipse get real
		// bounds when the draw methods set them.
		yRect = this.getHeight();
		mRectangle = new Rect(getWidth() / 2 - rectWidth / 2, startRect + yRect,
				rectWidth / 2 + getWidth() / 2, startRect + rectHeight + yRect);

		 
		restRectangleShape = new Rect(getWidth() / 2 - rectWidth / 2, startRect
				+ rectHeight + yRect, rectWidth / 2 + getWidth() / 2, startRect
				+ rectHeight + yRect);
		restDiamondShape = new Rect(getWidth() / 2 - rectWidth / 2, startRect
				+ rectHeight + yRect, rectWidth / 2 + getWidth() / 2, startRect
				+ rectHeight + yRect);
		restEllipseShape = new Rect(getWidth() / 2 - rectWidth / 2, startRect
				+ rectHeight + yRect, rectWidth / 2 + getWidth() / 2, startRect
				+ rectHeight + yRect);
		// With xSpeed 5 this is 5 * 10 * (8.222 - 0.222) = 400 pixels, the level-1 value of the
		// rest formula in calculateRectDimensions.
		restDiamondHeight = (int) (xSpeed * 10 * (-0.222 * 1 + 8.222));
		restRectHeight = (int) (xSpeed * 10 * (-0.222 * 1 + 8.222));
		restEllipseHeight = (int) (xSpeed * 10 * (-0.222 * 1 + 8.222));

		ovalEllipse = new RectF(getWidth() / 2, yEllipse, ellipseWidth + getWidth()
				/ 2, ellipseHeight + yEllipse);

		rightRectangle = new Rect((getWidth() / 2) + 50, 100, getWidth(), 150);
		leftRectangle = new Rect(0, 100, (getWidth() / 2) - 50, 150);

		mPaint = new Paint();
		mPaint.setColor(Color.parseColor("#009cdb"));
		mPaint.setAntiAlias(true);

		restPaint = new Paint();
		restPaint.setColor(Color.WHITE);
		restPaint.setAntiAlias(true);

		doorPaint = new Paint();
		doorPaint.setColor(Color.GRAY);
		doorPaint.setAntiAlias(true);

	}

	public static void stopCanvas() {
		
	}

	public void startCanvas() {

	}

	/**
	 * Centers the rectangle horizontally and updates mRectangle in place. The geometry changes
	 * even when canvas is null; only the draw is skipped.
	 */
	private void drawRectangleDynamic(Canvas canvas, int rectY, int height,int width) 
	{
		mRectangle.set(getWidth() / 2 - width / 2, rectY, width / 2
				+ getWidth() / 2, height + rectY);

		if (canvas != null) 
		{
			canvas.drawRect(mRectangle, mPaint);

		}

	}

	/**
	 * Draws two triangles that share the horizontal diagonal at half height. Example: x 500, y
	 * 100, height 400 and width 200 put the apexes at y 100 and 500 and the side points at (400,
	 * 300) and (600, 300).
	 */
	private void drawDiamondDynamic(Canvas canvas, int diamondY, int height,
			int width, int x) {
		int topX = x, startOfDiamondHeight = diamondY;
		int endOfDiamondHeight = startOfDiamondHeight + height;

		Path wallpath = new Path();
		wallpath.moveTo(topX, startOfDiamondHeight);
		wallpath.lineTo(topX - width / 2, height / 2 + diamondY);
		wallpath.lineTo(width / 2 + topX, height / 2 + diamondY);
		wallpath.close();

		Path secTriangle = new Path();
		secTriangle.moveTo(topX - width / 2, height / 2 + diamondY);
		secTriangle.lineTo(width / 2 + topX, height / 2 + diamondY);
		secTriangle.lineTo(topX, endOfDiamondHeight);
		secTriangle.close();

		if (canvas != null) 
		{
			canvas.drawPath(wallpath, mPaint);
			canvas.drawPath(secTriangle, mPaint);
		}

	}

	private void drawEllipseDynamic(Canvas canvas, int ellipseY, int height, int width) 
	{
		ovalEllipse.set(getWidth() / 2 - width / 2, ellipseY, width / 2
				+ getWidth() / 2, ellipseY + height);
		if (canvas != null) {
			canvas.drawOval(ovalEllipse, mPaint);
		}

	}
	
	/**
	 * Returns the gap between consecutive shapes, round(framePerSec * speed * (3.222 - 0.3 *
	 * level)); level 1 at speed 2 gives round(100 * 2 * 2.922) = 584 px. The factor drops 0.3 per
	 * level, reaches 0.222 at level 10 and is negative from level 11 on.
	 */
	private static int calculateRestDistanceForLevel(int level, int speed) 
	{
		
		double heightRandomValueRest = (-0.300) * level + 3.222;
		return (int) Math.round(framePerSec * speed * heightRandomValueRest);

	}
	
	/**
	 * Returns pixels per frame, round(0.2 * sqrt(level) * height / framePerSec), so a level-1
	 * shape travels a fifth of the view height every framePerSec frames. With height 1000, level 1
	 * gives 2 and level 4 gives 4.
	 */
	public static int calculateSpeed(int level) 
	{
		int speedShape = (int) Math.round(0.2 * Math.sqrt(level) * height / framePerSec);
		return speedShape;
	}
	
	/**
	 * Returns 0 for draws up to 0.3, 1 up to 0.6 and 2 otherwise, a split of about 30/30/40
	 * percent.
	 */
	public static int randomShapeType()
	{
		
		float randomShape = (float) Math.random();
		int shapeType = 0;
		
		if (randomShape <= 0.3)
		{
			shapeType = 0;
		} 
		else if (randomShape <= 0.6)
		{
			shapeType = 1;
		} 
		else
		{
			shapeType = 2;
		}		
		
		return shapeType;

	}
	
	/**
	 * Picks one of the two types other than shape, with even odds. Any shape outside 0..2 falls
	 * through every branch and yields 0.
	 */
	public static int randomShapeTypeWithoutType(int shape) 
	{
		// 0 for Rectangle , 1 For Ellipse, 2 For Diamond
		
		float randomShape = (float) Math.random();
		int shapeType = 0;
		
		if (shape == 0) 
		{
			if (randomShape <= 0.5) 
			{
				shapeType = 1;
			} 
			else if (randomShape > 0.5)
			{
				shapeType = 2;
			}
		} 
		else if (shape == 1)
		{
			if (randomShape <= 0.5)
			{
				shapeType = 0;
			} 
			else if (randomShape > 0.5)
			{
				shapeType = 2;
			}
		} 
		else if (shape == 2) 
		{
			if (randomShape <= 0.5)
			{
				shapeType = 0;
			} 
			else if (randomShape > 0.5)
			{
				shapeType = 1;
			}
		}
		
		return shapeType;

	}
	
	/**
	 * shapeIndex is the position the new shape will take, equal to the current list size in
	 * creatingLevel. The two previous shapes are only compared from index 2 on; indexes 0 and 1
	 * are drawn freely.
	 */
	public static int addShapeType(int shapeIndex) 
	{
		
		// 0 for Rectangle , 1 For Ellipse, 2 For Diamond
		
		int shapeType;
		if (shapeIndex > 1)
		{
			Shapes lastOneShape = shapesArray.get(shapeIndex - 1);
			Shapes lastTwoShape = shapesArray.get(shapeIndex - 2);

			// Avoid three shapes of the same type in a row
			if (lastOneShape.getShapeType() == lastTwoShape.getShapeType()) 
			{
				shapeType = randomShapeTypeWithoutType(lastOneShape.getShapeType());
			} 
			else 
			{
				shapeType = randomShapeType();
			}
		} 
		else 
		{
			shapeType = randomShapeType();		
		}

		return shapeType;
	}
	
	/**
	 * Places the first shape so its top reaches doorHeightEnd after seconds * framePerSec frames,
	 * then stacks the others downward with restHeight between them until the column would pass
	 * distanceOfAllShapes - firstY. The last shape is cut to end exactly there.
	 */
	public static void creatingLevel(int seconds)
	{
		Log.d("shapes", "Workout Level : " + workoutLevel);
		
		firstLevelCollision = false;
		shapesArray.clear();
		
		// Computed first because the rest gap, level length and shape heights all scale with it.
		shapeSpeed = calculateSpeed(workoutLevel);
		int restHeight = calculateRestDistanceForLevel(workoutLevel, shapeSpeed);
		// The level is 20 framePerSec-frame spans of travel long; speed 2 gives 2 * 20 * 100 =
		// 4000 px.
		int distanceOfAllShapes = shapeSpeed * 20 * framePerSec;
		int index = 1, shapeY , currentHeight, firstHeight, currentWidth, firstWidth;
		int shapeType;

		Log.d("shapes", "distanceOfAllShapes : " + distanceOfAllShapes);

		// Door band from the stored view height; height 1000 gives 150 to 175.
		doorHeightStart = (int) (WorkoutShapeShiftCanvasView.height * 0.15);
		doorHeightEnd = (int) (WorkoutShapeShiftCanvasView.height * 0.175);

		Random random = new Random();
		// The height factor is uniform in [1, 2 + 0.444 * (level - 1)), so 1..2 at level 1 and
		// 1..2.888 at level 3; the width factor is uniform in [0.25, 1).
		double heightRandomValueRectangle = 1 + ((workoutLevel - 1) * 0.444 + 2 - 1) * random.nextDouble();
		double widthRandomValueRectangle = 0.25 + 0.75 * random.nextDouble();
		// Speed 2 and a factor of 1.5 give a 300 px shape; widths range from 20% to 80% of the
		// view width.
		firstHeight = (int) (shapeSpeed * framePerSec * heightRandomValueRectangle);
		firstWidth = (int) (width * 0.8 * widthRandomValueRectangle);
		
		// Adds the distance covered in seconds: speed 2, seconds 3 and a door end of 175 give 600
		// + 175 = 775.
		int firstY = shapeSpeed * seconds * framePerSec + doorHeightEnd;
		
		//Initial level made easy
		
		if (workoutLevel == 1)
		{
			shapeType = 0;
		} 
		else 
		{
			float randomShape = (float) Math.random();
			
			if (randomShape <= 0.3)
			{
				shapeType = 0;
			} 
			else if (randomShape <= 0.6)
			{
				shapeType = 1;
			} 
			else 
			{
				shapeType = 2;
			}
		}

		Shapes firstShape = new Shapes();
		firstShape.setTopY(firstY);
		firstShape.setShapeType(shapeType);
		firstShape.setHeight(firstHeight);
		firstShape.setWidth(firstWidth);
		
		Log.d("shapes", "First Y : " + firstY + " First Height : " + firstHeight);
		shapesArray.add(firstShape);

		// Leaves only through the return below, once a new shape would start at or past the end of
		// the column.
		while (true) 
		{			
			
			Shapes lastShape = shapesArray.get(index - 1);			
			shapeY = lastShape.getTopY() + lastShape.getHeight() + restHeight;	
			
			shapeType = addShapeType(index);
			
			Random shapeRandom = new Random();
			double heightRandomValue = 1 + ((workoutLevel - 1) * 0.444 + 2 - 1) * shapeRandom.nextDouble();
			double widthRandomValue = 0.25 + 0.75 * shapeRandom.nextDouble();
			currentHeight = (int) (shapeSpeed * framePerSec * heightRandomValue);
			currentWidth = (int) (width * 0.8 * widthRandomValue);
			
			// Example: distanceOfAllShapes 4000 and firstY 775 put the end at 3225. A shape at
			// 3000 with height 400 is cut to 225, and with a non-negative restHeight the next one
			// starts at or past 3225, which ends the build.
			if (shapeY + currentHeight > distanceOfAllShapes - firstY)
			{
				//End of level
				
				int distance = distanceOfAllShapes - firstY;
				int checkHeight = distance - shapeY;
				
				if (shapeY < distance) 
				{
					Shapes currentShape = new Shapes();
					currentShape.setTopY(shapeY);
					currentShape.setHeight(checkHeight);
					currentShape.setWidth(currentWidth);
					currentShape.setShapeType(shapeType);
					Log.d("shapes", "shapeY : " + shapeY + " currentHeight : " + currentHeight);

					shapesArray.add(currentShape);
					index++;

				} 
				else 
				{
					shapesArray.removeAll(Collections
							.singleton(null));
					Log.d("shapes", "Shape Y : " + shapeY
							+ " Height : " + currentHeight
							+ " Distance Of Shapes : "
							+ distanceOfAllShapes + "Door Height Ends : "
							+ doorHeightEnd + "Array size :" + shapesArray.size());
					// Lets onDraw start moving the new shapes.
					onceCalculate = false;
					return;
				}
			}
			else
			{
				Shapes currentShape = new Shapes();
				currentShape.setTopY(shapeY);
				currentShape.setHeight(currentHeight);
				currentShape.setWidth(currentWidth);
				currentShape.setShapeType(shapeType);
				Log.d("shapes", "shapeY : " + shapeY + " currentHeight : " + currentHeight);
				shapesArray.add(currentShape);
				index++;
			}
			
			
			
		}
	}

	/**
	 * Each pass refreshes the static view size. While a level runs, every shape whose bottom is
	 * still below the top edge is drawn if its top is within the view, tested against the door
	 * band, and moved up unless paused. Shapes whose bottom has passed 0 are skipped and never
	 * move again.
	 */
	@Override
	protected void onDraw(Canvas canvas) 
	{
		if (canvas != null)
		{
			height = this.getHeight();
			width = this.getWidth();
		}
		
		if (!onceCalculate)
		{	
			
			for(int i = 0; i < shapesArray.size() ; i++)
			{
				Shapes currentShape = shapesArray.get(i);
				
				int shapeType = currentShape.getShapeType();
				int currentTopY = currentShape.getTopY();
				int currentHeight = currentShape.getHeight();
				int currentWidth = currentShape.getWidth();
				if (shapeType == 0 && currentTopY + currentHeight > 0)
				{
					// Rectangle
					
					if (currentTopY <= height) 
					{
						drawRectangleDynamic(canvas, currentTopY, currentHeight, currentWidth);
					}

					// Example with the band at 150..175: top 100 and height 100 span it, but a top
					// of 160 does not.
					if (currentTopY <= doorHeightStart && currentTopY + currentHeight >= doorHeightEnd)
					{
						// Shape spans the door
						
						rectWidth = currentWidth;
						rectHeight = currentHeight;
						isRectangleIntersect = true;
					} 
					else 
					{
						isRectangleIntersect = false;

					}
					
					if (!onPause)
					{
						// Moving comes last, so the draw and door test above used this frame's
						// position.
						currentTopY = currentTopY - shapeSpeed;
						currentShape.setTopY(currentTopY);
						shapesArray.set(i, currentShape);
					}
				} 
				else if (shapeType == 1 && currentTopY + currentHeight > 0) 
				{
					// Ellipse
					
					if (currentTopY <= height)
					{
						drawEllipseDynamic(canvas, currentTopY, currentHeight, currentWidth);
							
					}

					if (currentTopY <= doorHeightStart && currentTopY + currentHeight >= doorHeightEnd)
					{
						ellipseWidth = currentWidth;
						ellipseHeight = currentHeight;
						isEllipseIntersect = true;
						// Distance from the shape's top to the door's middle line, halved as an
						// integer: band 150..175 gives a middle of 162, so a top of 100 yields 62.
						heightPassedDoorEllipse = (doorHeightEnd + doorHeightStart) / 2 - currentTopY;
						
					} 
					else 
					{
						isEllipseIntersect = false;
					}
					
					if (!onPause)
					{
						currentTopY = currentTopY - shapeSpeed;
						currentShape.setTopY(currentTopY);
						shapesArray.set(i, currentShape);
					}
					
				} 
				else if (shapeType == 2 && currentTopY + currentHeight > 0) 
				{
					// Diamond
					
					if (currentTopY <= height)
					{ 
						// Diamonds are centered on the view's middle column.
						drawDiamondDynamic(canvas, currentTopY, currentHeight, currentWidth, width / 2);
											
					}

					if (currentTopY <= doorHeightStart
							&& currentTopY + currentHeight >= doorHeightEnd) 
					{
						isDiamondIntersect = true;
						heightPassedDoorDiamond = (doorHeightEnd + doorHeightStart) / 2 - currentTopY;
					} 
					else
					{
						isDiamondIntersect = false;
					}
					
					if (!onPause)
					{
						currentTopY = currentTopY - shapeSpeed;
						currentShape.setTopY(currentTopY);
						shapesArray.set(i, currentShape);
					}
				}
				
				// Requests a redraw once per shape when draw is set, not once per pass.
				if (!onPause)
				{
					checkDrawInCanvas(draw);
				}
			}
			
			if (!firstLevelCollision)
			{
				// Watches only the first shape, the highest in the column. This read and the
				// last-element read below need a non-empty list; creatingLevel adds the first
				// shape before it clears onceCalculate.
				Shapes currentShape = shapesArray.get(0);
				if (currentShape.getTopY() < doorHeightEnd)
				{
					firstLevelCollision = true;
				}
			}
			
			Shapes currentShape = shapesArray.get(shapesArray.size() - 1);
			
			// The level ends once the last shape's bottom reaches the top edge, where shapes stop
			// moving. After this, onDraw stops touching shapes.
			if (currentShape.getTopY() + currentShape.getHeight() <= 0)
			{
				onceCalculate = true;
			}
			
		} 
		else
		{
			firstLevelCollision = false;
		}
	
		// Doors are drawn after the shapes, so they cover any shape passing through the band.
		leftRectangleDraw(canvas);
		rightRectangleDraw(canvas);
	}

	
	
	public void clearCanvas() {
		invalidate();

	}

	/**
	 * Single-shape variant: the top is startRect + yRect and the height is rectHeight. Besides the
	 * door-span flag it sets isRectPassDoor once the top is within a level-scaled distance of the
	 * top edge. It calls canvas without a null check.
	 */
	private int drawRectangle(Canvas canvas) 
	{
		int startRectangleHeight = startRect + yRect, endOfRectangleHeight = startRectangleHeight
				+ rectHeight;
		if (startRectangleHeight <= doorHeightStart
				&& endOfRectangleHeight >= doorHeightEnd) {
			isRectangleIntersect = true;
		} else 
		{
			isRectangleIntersect = false;

		}

		// (workoutLevel + 1) / 10 is integer division, so the multiplier is 1 for levels 1 to 8
		// and 2 for levels 9 to 18; with doorHeightEnd 175, level 9 flags tops at 350 or above.
		if (startRectangleHeight <= doorHeightEnd
				* ((workoutLevel + 1) / 10 + 1)) {
			isRectPassDoor = true;
		} else
		{
			isRectPassDoor = false;
		}

		mRectangle.set(getWidth() / 2 - rectWidth / 2, startRectangleHeight,
				rectWidth / 2 + getWidth() / 2, endOfRectangleHeight);
		Rect newRect = new Rect(getWidth() / 2 - rectWidth / 2, startRectangleHeight,
				rectWidth / 2 + getWidth() / 2, endOfRectangleHeight);
		canvas.drawRect(newRect, mPaint);
		return endOfRectangleHeight;
	}

	private int drawEllipse(Canvas canvas) 
	{
		int startOfEllipseHeight = startEllipse + yEllipse, endOfEllipseHeight = startEllipse
				+ ellipseHeight + yEllipse;
		if (startOfEllipseHeight <= doorHeightStart
				&& endOfEllipseHeight >= doorHeightEnd) 
		{
			isEllipseIntersect = true;
			heightPassedDoorEllipse = (doorHeightEnd + doorHeightStart) / 2 - startOfEllipseHeight;
			
		} 
		else 
		{
			isEllipseIntersect = false;
		}
		
		if (startOfEllipseHeight <= doorHeightEnd * ((workoutLevel + 1) / 10 + 1))
		{
			isEllipsePassDoor = true;
		} 
		else 
		{
			isEllipsePassDoor = false;
		}

		ovalEllipse.set(getWidth() / 2 - ellipseWidth / 2,
				startOfEllipseHeight, ellipseWidth / 2 + getWidth() / 2,
				endOfEllipseHeight);
		canvas.drawOval(ovalEllipse, mPaint);

		return endOfEllipseHeight;
	}

	/**
	 * Computes the door flags from startdiamond + yDiamond and diamondHeight and returns the
	 * bottom edge without drawing.
	 */
	private int drawDiamond(Canvas canvas) 
	{
		int topX = getWidth() / 2, topY = startdiamond;
		int startOfDiamondHeight = topY + yDiamond, endOfDiamondHeight = topY + diamondHeight
				+ yDiamond;
		if (startOfDiamondHeight <= doorHeightStart
				&& endOfDiamondHeight >= doorHeightEnd) 
		{
			isDiamondIntersect = true;
			heightPassedDoorDiamond = (doorHeightEnd + doorHeightStart) / 2 - startOfDiamondHeight;
			 
		} 
		else 
		{
			isDiamondIntersect = false;
		}
		
		if (startOfDiamondHeight <= (doorHeightEnd) * ((workoutLevel + 1) / 10 + 1)) 
		{
			isDiamondPassDoor = true;
		} 
		else 
		{
			isDiamondPassDoor = false;
		}

		return endOfDiamondHeight;
	}

	/**
	 * Each door edge sits pressureDoor * width / 200 from a center slit 1% of the width wide, so
	 * the gap is about pressureDoor percent of the width plus 1%, the scale pressureSqueezeDoors
	 * scores against. From 90 up, 6.5% of the width is taken off each side. For width 1000,
	 * pressure 50 puts the left edge at 245 and pressure 100 puts it at 60.
	 */
	private void leftRectangleDraw(Canvas canvas) 
	{

		float pressure, doorEdgeX;

		if (pressureDoor >= 90) 
		{
			pressure = (float) (((pressureDoor * getWidth() / 200)) - (getWidth() * 0.065));

		} 
		else
		{
			pressure = (pressureDoor * getWidth() / 200);
		}

		doorEdgeX = (float) ((getWidth() / 2) - (getWidth() * 0.005) - pressure);

		// Recomputed from the live view height on every call, which overwrites the values
		// creatingLevel derived from the stored height.
		doorHeightStart = (int) (this.getHeight() * 0.15);
		doorHeightEnd = (int) (this.getHeight() * 0.175);

		if (canvas != null) 
		{
			// The door starts 50 px beyond the left edge; with a corner radius of 2% of the
			// height, 20 px at height 1000, its outer rounded end lies off screen.
			canvas.drawRoundRect(new RectF(-50, doorHeightStart, doorEdgeX,doorHeightEnd), (int) (this.getHeight() * 0.02), (int) (this.getHeight() *0.02),doorPaint);
		}

		// While no level runs and the game is not paused, requests a redraw of this door's area so
		// the doors still follow the pressure.
		if (!onPause && onceCalculate) 
		{
			this.postInvalidate(-50, doorHeightStart, (int) doorEdgeX ,doorHeightEnd);
		}

	}

	/**
	 * Mirrors leftRectangleDraw: the edge sits the same distance right of center and the door runs
	 * 50 px past the right edge. This door requests no redraw.
	 */
	private void rightRectangleDraw(Canvas canvas) 
	{

		float pressure, doorEdgeX;

		if (pressureDoor >= 90)
		{
			pressure = (float) (((pressureDoor * getWidth() / 200)) - (getWidth() * 0.065));
		} 
		else 
		{
			pressure = (pressureDoor * getWidth() / 200);
		}

		doorEdgeX = (float) ((getWidth() / 2) + (getWidth() * 0.005) + pressure);

		doorHeightStart = (int) (this.getHeight() * 0.15);
		doorHeightEnd = (int) (this.getHeight() * 0.175);

		if (canvas != null) 
		{
			canvas.drawRoundRect(new RectF(doorEdgeX, doorHeightStart, getWidth() + 50,doorHeightEnd), (int) (this.getHeight() * 0.02),(int) (this.getHeight() * 0.02), doorPaint);
		}

	}

	/**
	 * Clamps the input into pressureDoor, finds the ideal squeeze percentage of a shape spanning
	 * the door band, and returns a control score from 0 to 10. With no shape in the band the ideal
	 * is 0; when several span it, the last in the list wins.
	 */
	public static float pressureSqueezeDoors(float pressure) 
	{				
		if (pressure > 100) 
		{
			pressureDoor = 100;
		} 
		else if (pressure < 0) 
		{
			pressureDoor = 0;

		} 
		else 
		{
			pressureDoor = pressure;
		}		
		float Squeeze_ideal = 0;		
		
		for(int i = 0; i < shapesArray.size() ; i++)
		{
			Shapes currentShape = shapesArray.get(i);
			
			int currentTopY = currentShape.getTopY();
			int currentHeight = currentShape.getHeight();
			if (currentTopY <= doorHeightStart && currentTopY + currentHeight >= doorHeightEnd )
			{
				if (currentShape.getShapeType() == 0)
				{
					// Width as a percentage of the view width: 300 of 1000 gives 30.
					Squeeze_ideal = (float) (100.0 * (currentShape.getWidth() * 1.0) / width);
				}
				else if (currentShape.getShapeType() == 1)
				{
					int heightPassedDoor = (doorHeightEnd + doorHeightStart) / 2 - currentTopY;
					// Multiplies the full-width percentage by the chord factor sqrt(1 - (h/2 -
					// d)^2 / (h/2)^2), where d is heightPassedDoor. Height 400 and d 100 give a
					// factor of 0.866, so width 300 of 1000 gives about 26. Spanning the band
					// keeps d between 0 and h, so the root's argument is never negative.
					Squeeze_ideal = (float) ((float) (100.0 * currentShape.getWidth() / width) * Math
							.sqrt(1 - ((currentHeight * 1.0 / 2 - heightPassedDoor) 
							* (currentHeight * 1.0 / 2 - heightPassedDoor))
							/ ((currentHeight * 1.0 / 2) * (currentHeight * 1.0 / 2))));	
				}
				else if (currentShape.getShapeType() == 2)
				{
					int heightPassedDoor = (doorHeightEnd + doorHeightStart) / 2 - currentTopY;
					// The width grows linearly from 0 at the top apex to full at half height, then
					// shrinks back to 0. The upper branch uses integer arithmetic and truncates
					// before doubling: width 300, d 100 and height 400 give 30000 / 400 = 75,
					// times 2 = 150, which is 15 percent of a 1000 px view.
					if (heightPassedDoor < currentHeight / 2) 
					{
						Squeeze_ideal = (float) ((currentShape.getWidth() * heightPassedDoor
								/ currentHeight * 2) * (100.0 / width));
					} else
					{
						Squeeze_ideal = (float) (((currentHeight - heightPassedDoor) * 2)
								* (currentShape.getWidth() * 1.0 / currentHeight) * (100.0 / width));
					}
				}
			}							
		}
		
		// Subtracts 3 * workoutLevel percent per point of error. At level 1, pressure 40 against
		// an ideal of 30 gives 1 - 10 * 3 / 100 = 0.7, so 7; level 2 gives 4. Errors of 100 / (3 *
		// level) points or more clamp to 0.
		float squeezeIdealAndSqueezeActual = 1 - Math.abs(pressureDoor - Squeeze_ideal) * 3
				* workoutLevel / 100;
		if (squeezeIdealAndSqueezeActual < 0)
		{
			squeezeIdealAndSqueezeActual = 0;
		}

		float controlNow = squeezeIdealAndSqueezeActual * 10;
		
		Log.d("ControlNow Tag", "Squeeze_ideal:" + Squeeze_ideal + "squeezeIdealAndSqueezeActual:" + squeezeIdealAndSqueezeActual
				+ "Control Now" + controlNow);

		return controlNow;

	}

	/**
	 * Sets the shared level and the single-shape speed; the cast truncates the product and then
	 * divides it as an integer. Height 1000 gives 25 / 10 = 2 at level 1 and 50 / 10 = 5 at level
	 * 4.
	 */
	public static void equateSpeedAndDimension(int workoutLevel) 
	{
		WorkoutShapeShiftCanvasView.workoutLevel = workoutLevel;
		int speedShape = (int) (0.025 * Math.sqrt(workoutLevel) * height) / 10;
		xSpeed = speedShape;
	}

	/**
	 * The height factor is uniform in [3, 11 + level), so xSpeed 2 at level 1 gives 60 to 240 px;
	 * widths run from 15% to 52.5% of the view width. The rest gap is xSpeed * 10 * (8.222 - 0.222
	 * * level), 160 px at xSpeed 2 and level 1.
	 */
	public void calculateRectDimensions(int workoutLevel) 
	{
		int speedShape = xSpeed;
		Random random = new Random();
		double heightRandomValueRectangle = 3 + ((workoutLevel - 1) * 1 + 12 - 3) * random.nextDouble();
		double widthRandomValueRectangle = 0.3 + 0.75 * random.nextDouble();
		rectHeight = (int) (speedShape * 10 * heightRandomValueRectangle);
		rectWidth = (int) (width * 0.5 * widthRandomValueRectangle);
		restRectHeight = (int) (speedShape * 10 * (-0.222 * workoutLevel + 8.222));

	}

	/**
	 * Uses the formulas of calculateRectDimensions and writes the ellipse sizes.
	 */
	public void calculateEllipseDimensions(int workoutLevel) {

		int speedShape = xSpeed;
		Random random = new Random();
		double heightRandomValueEllipse = 3 + ((workoutLevel - 1) * 1 + 12 - 3) * random.nextDouble();
		double widthRandomValueEllipse = 0.3 + 0.75 * random.nextDouble();
		ellipseHeight = (int) (speedShape * 10 * heightRandomValueEllipse);
		ellipseWidth = (int) (width * 0.5 * widthRandomValueEllipse);
		restEllipseHeight  = (int) (xSpeed * 10 * (-0.222 * workoutLevel + 8.222));
	}

	/**
	 * Uses the formulas of calculateRectDimensions and writes the diamond sizes.
	 */
	public void calculatingDiamondDimensions(int workoutLevel) {

		int speedShape = xSpeed;
		Random random = new Random();

		double heightRandomValueDiamond = 3 + ((workoutLevel - 1) * 1 + 12 - 3) * random.nextDouble();
		double widthRandomValueDiamond = 0.3 + 0.75 * random.nextDouble();
		diamondHeight = (int) (speedShape * 10 * heightRandomValueDiamond);
		diamondWidth = (int) (width * 0.5 * widthRandomValueDiamond);
		restDiamondHeight  = (int) (xSpeed * 10 * (-0.222 * workoutLevel + 8.222));
	}

	
	/**
	 * Returns true as soon as any rectangle covers the whole door band; other shape types are
	 * ignored.
	 */
	public static boolean checkEndurance()
	{		
		for(int i = 0; i < shapesArray.size() ; i++)
		{
			Shapes currentShape = shapesArray.get(i);
			if (currentShape.getShapeType() == 0)
			{				
				int currentTopY = currentShape.getTopY();
				int currentHeight = currentShape.getHeight();
				
				if (currentTopY <= doorHeightStart && currentTopY + currentHeight >= doorHeightEnd )
				{
					return true;
				}				
			}			
		}
		return false;
	}
	
	/**
	 * Looks only at the first rectangle spanning the band and returns 1 if pressure is at least
	 * half its ideal squeeze; width 300 of 1000 gives an ideal of 30, so 15 or more scores.
	 * Returns 0 otherwise or when no rectangle spans the band.
	 */
	public static int calculateEndurance(float pressure) 
	{
		int result = 0;
		

		
		for(int i = 0; i < shapesArray.size() ; i++)
		{
			Shapes currentShape = shapesArray.get(i);
			if (currentShape.getShapeType() == 0)
			{								
				int currentTopY = currentShape.getTopY();
				int currentHeight = currentShape.getHeight();
				if (currentTopY <= doorHeightStart && currentTopY + currentHeight >= doorHeightEnd )
				{
					float Squeeze_ideal = (float) (100.0 * (currentShape.getWidth() * 1.0) / width);
					if (pressure >= Squeeze_ideal * 0.5 )
					{
						result = 1;

					}
					return result;
				}
			}
		
		}

		return result;
	}
	
	

	/**
	 * Clears the three randomIn flags; initializeCanvas sets them back.
	 */
	public static void finishLevel() 
	{
		randomInDiamond = false;
		randomInEllipse = false;
		randomInRect = false;

	}

	public static void startLevel() 
	{
	}

	/**
	 * postInvalidate may be called from a thread other than the UI thread, so the loop thread can
	 * use it.
	 */
	public void checkDrawInCanvas(boolean draw) 
	{
		if (draw) 
		{
			this.postInvalidate();
		}

	}

	/**
	 * Integer division; xSpeed 2 and a position of 1000 give 1000 / 20 = 50. xSpeed must not be 0,
	 * or the division throws ArithmeticException.
	 */
	public static int calculateSecondsNeeded(int yShape) 
	{
		return (yShape / (xSpeed * 10));
	}

	/**
	 * Picks the farthest active shape among those flagged 1. When all three are active and yEllipse
	 * equals yDiamond without either being below yRect, no branch matches: shape stays -1 and
	 * secondsNeeded stays 0.
	 */
	public static void checkLevelRestTime(int levelMaxTimeInSec) 
	{
		int secondsNeeded = 0, shape = -1;
		if (rectangleShapeRandom == 1 && ellipseShapeRandom == 1 && diamondShapeRandom == 1) 
		{
			if (yRect > yEllipse && yRect > yDiamond) 
			{
				secondsNeeded = calculateSecondsNeeded(yRect);
				shape = 0;
			} 
			else if (yEllipse > yDiamond) 
			{
				secondsNeeded = calculateSecondsNeeded(yEllipse);
				shape = 1;
			} 
			else if (yDiamond > yEllipse)
			{
				secondsNeeded = calculateSecondsNeeded(yDiamond);
				shape = 2;
			}
		} 
		else if (rectangleShapeRandom == 1 && ellipseShapeRandom == 1) 
		{
			if (yRect > yEllipse) 
			{
				secondsNeeded = calculateSecondsNeeded(yRect);
				shape = 0;

			} 
			else 
			{
				secondsNeeded = calculateSecondsNeeded(yEllipse);
				shape = 1;
			}
		} 
		else if (rectangleShapeRandom == 1 && diamondShapeRandom == 1) 
		{
			if (yRect > yDiamond)
			{
				secondsNeeded = calculateSecondsNeeded(yRect);
				shape = 0;
			} 
			else 
			{
				secondsNeeded = calculateSecondsNeeded(yDiamond);
				shape = 2;
			}
		} 
		else if (rectangleShapeRandom == 1) 
		{
			secondsNeeded = calculateSecondsNeeded(yRect);
			shape = 0;
		} 
		else if (ellipseShapeRandom == 1 && diamondShapeRandom == 1) 
		{
			if (yEllipse > yDiamond) 
			{
				secondsNeeded = calculateSecondsNeeded(yEllipse);
				shape = 1;
			} 
			else
			{
				secondsNeeded = calculateSecondsNeeded(yDiamond);
				shape = 2;
			}
		} 
		else if (ellipseShapeRandom == 1) 
		{
			secondsNeeded = calculateSecondsNeeded(yEllipse);
			shape = 1;
		} 
		else if (diamondShapeRandom == 1) 
		{
			secondsNeeded = calculateSecondsNeeded(yDiamond);
			shape = 2;
		}

		// Example: a 60-second limit with 25 seconds needed leaves 35, inside the 31..39 window
		// below.
		int secondRemaining = levelMaxTimeInSec - secondsNeeded;
		
		// In either window the chosen shape is deactivated and moved to 4, 2 or 3 view heights
		// down only if it already lies below the bottom edge; finishLevel runs either way.
		if (secondRemaining < 10)
		{
			if (shape == 0)
			{
				if (yRect > height)
				{
					rectangleShapeRandom = 0;
					yRect = height * 4;

				}
				finishLevel();
			}
			else if (shape == 1) 
			{
				if (yEllipse > height) 
				{
					ellipseShapeRandom = 0;
					yEllipse = height * 2;
				}
				finishLevel();
			} 
			else if (shape == 2)
			{
				if (yDiamond > height) 
				{
					diamondShapeRandom = 0;
					yDiamond = height * 3;
				}
				finishLevel();
			}
		}
		
		else if (secondRemaining > 30 && secondRemaining < 40)
		{
			if (shape == 0)
			{
				if (yRect > height)
				{
					rectangleShapeRandom = 0;
					yRect = height * 4;

				}
				finishLevel();
			}
			else if (shape == 1)
			{
				if (yEllipse > height) 
				{
					ellipseShapeRandom = 0;
					yEllipse = height * 2;
				}
				finishLevel();
			} 
			else if (shape == 2)
			{
				if (yDiamond > height) 
				{
					diamondShapeRandom = 0;
					yDiamond = height * 3;
				}
				finishLevel();
			}
		}

	}

	/**
	 * Reads the pass-door flags that only the single-shape draw methods set.
	 */
	public static boolean checkForLevelStartShapesIntersectDoor() 
	{
		if (isDiamondPassDoor || isRectPassDoor || isEllipsePassDoor)
		{
			return true;
		} 
		else 
		{
			return false;
		}
	}

	public static boolean checkForLevelStartIntersectDoor() 
	{
		if (isRectangleIntersect || isDiamondIntersect || isEllipseIntersect)
		{
			return true;
		} 
		else 
		{
			return false;
		}
	}

	/**
	 * Resets the shared state to level 1 with only the rectangle active. The rest heights come out
	 * as 0 because xSpeed is zeroed first.
	 */
	public static void initializeCanvas() 
	{

		randomInRect = true;
		randomInDiamond = true;
		randomInEllipse = true;
		isRectangleIntersect = false;
		isRectPassDoor = false;
		isDiamondIntersect = false;
		isDiamondPassDoor = false;
		isEllipseIntersect = false;
		isEllipsePassDoor = false;
		xSpeed = 0;
		draw = true;
		
		for(int i = 0; i < shapesArray.size() ; i++) 
		{
			Shapes currentShape = shapesArray.get(i);
			// Integer.MAX_VALUE plus any positive height overflows to a negative int. onDraw then
			// neither draws nor moves these shapes and its end-of-level test passes; the scoring
			// loops see them as below the door band.
			currentShape.setTopY(Integer.MAX_VALUE);
		}
		onPause = false;
		rectangleShapeRandom = 1;
		ellipseShapeRandom = 0;
		diamondShapeRandom = 0;
		restDiamondHeight = (int) (xSpeed * 10 * (-0.222 * 1 + 8.222));
		restRectHeight = (int) (xSpeed * 10 * (-0.222 * 1 + 8.222));
		restEllipseHeight = (int) (xSpeed * 10 * (-0.222 * 1 + 8.222));
		workoutLevel = 1;

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// A Java thread cannot be started twice, so a terminated loop thread is replaced before
		// start is called.
		if (loopThread.getState() == Thread.State.TERMINATED) 
		{
			loopThread = new WorkoutShapeShiftThread(WorkoutShapeShiftCanvasView.this);
		}
		loopThread.setRunning(true);
		loopThread.start();

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		// Stops the loop and repeats join until it returns without an exception, so drawing has
		// ended before this callback returns.
		boolean retry = true;
		loopThread.setRunning(false);
		while (retry) {
			try {
				loopThread.join();
				retry = false;
			} catch (Exception e) {

				e.printStackTrace();
			}

		}

	}

}
