/*
 * Draws a square joystick control and turns touches or sensor values into 0..255 stick and trim
 * readings. onMeasure sets the knob radius, and onSizeChanged then derives the outer radius, the
 * knob's travel limit and the centre that every later method depends on. onDraw paints the
 * background circle, the knob at cirPoint and trim bars with step buttons. onTouchEvent either
 * steps a trim or drags the knob inside its limit. F_GetX/F_GetY and F_SetX/F_SetY convert between
 * knob offset and the 0..255 scale, and nType picks how the knob returns to rest or whether sensor
 * input moves it.
 */
package com.dormenix.wifi_camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.simple.eventbus.EventBus;

public class MyRockeView extends View {

	/**
	 * Values for nType; the default 0 is the engine mode.
	 */
	public static final int Type_Engine				= (0);
	public static final int TYPE_Direction_Manual	= (1);
	public static final int TYPE_Direction_Acceleration = (2);

	// 小圓當前位置
	private Point			cirPoint;

	private Bitmap			backBmp;
	private Bitmap			cirBmp;
	private RectF			upRect, downRect, leftRect, rightRect;
	private Bitmap			upBmp,downBmp,leftBmp,rightBmp;
	private Bitmap			h_BarBmp, v_BarBmp;
	private Bitmap			thmb_Bmp,thmbH_Bmp;
	// 小圆半径,_V平方,_V1
	private int				Radius, CirRadius, Radius_V, Radius_V1;

	/**
	 * Radius_V is the square of Radius_V1, the distance the knob centre may travel from the view
	 * centre.
	 */
	public boolean			bLeft			= true;		//是否是左手
	int						centx, centy;
	private int				adjy,adjx;					//校验y
	private int				adjh,adjw;					//横竖以后的实际长度,像素
	/**
	 * True while a knob drag is under way; buttons are ignored during that time.
	 */
	private boolean			bCanMoved		= false;
	
	public boolean 		bLimitHeight 	= false;	//发动机归位时停在中间
	
	private int				nType;						//0 发动机,1 方向(手动油门) ,2 双轴(加速度)

	public MyRockeView(Context context) {
		super(context);
		init();
	}
	
	public MyRockeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyRockeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	
	/**
	 * Only the drawn knob size changes here; the travel limits keep the values from the last
	 * onSizeChanged.
	 */
	public void F_SetCirR(int r) {
		CirRadius = r;
		
		invalidate();
	}
	
	private void init() {
		backBmp = BitmapFactory.decodeResource(getContext().getResources(),
				R.mipmap.cir_back);
		cirBmp = BitmapFactory.decodeResource(getContext().getResources(),
				R.mipmap.cir);
		upBmp = BitmapFactory.decodeResource(getContext().getResources(),
				R.mipmap.up);
		downBmp = BitmapFactory.decodeResource(getContext().getResources(),
				R.mipmap.down);
		leftBmp = BitmapFactory.decodeResource(getContext().getResources(),
				R.mipmap.left);
		rightBmp = BitmapFactory.decodeResource(getContext().getResources(),
				R.mipmap.right);
		v_BarBmp = BitmapFactory.decodeResource(getContext().getResources(),
					R.mipmap.bar_1);
		h_BarBmp = BitmapFactory.decodeResource(getContext().getResources(),
					R.mipmap.bar_v);
		thmb_Bmp= BitmapFactory.decodeResource(getContext().getResources(),
					R.mipmap.thmb);
		thmbH_Bmp= BitmapFactory.decodeResource(getContext().getResources(),
				R.mipmap.thmb_v);

		CirRadius = 50;
		cirPoint = new Point(0, 0);
		// A limit of 1 keeps the divisions in F_GetX and F_GetY from dividing by zero before the
		// first layout.
		Radius_V = Radius_V1 = 1;
		
		upRect=new RectF();
		downRect=new RectF();
		leftRect=new RectF();
		rightRect=new RectF();
		
		// Both trims start at 128, the centre of 0..255.
		adjy=adjx=128;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int size = Math.min(widthSize, heightSize);

		// The knob diameter is one eighth of the square side, e.g. a 400 px side gives CirRadius
		// 25.
		CirRadius = size / 8 / 2;

		setMeasuredDimension(size, size);
	}

	// ----画一个Cir-----
	private void DrawCir(Canvas canvas) {

		RectF dstRect = new RectF(cirPoint.x - CirRadius, cirPoint.y
				- CirRadius, cirPoint.x + CirRadius, cirPoint.y + CirRadius);

		canvas.drawBitmap(cirBmp, null, dstRect, null);

	}
	// -----画白色的上下-----
	private void DrawV_bar(Canvas canvas) {
		
		// Up and down buttons sit just right of the circle at its top and bottom edges, with the
		// bar between them. The bar is inset by a button height plus dx8 at each end.
		int dx30=DensityUtil.dip2px(getContext(), 30), 
			dx8=DensityUtil.dip2px(getContext(), 8),
			dx14=DensityUtil.dip2px(getContext(), 14),
			dx3=DensityUtil.dip2px(getContext(), 3);

		// 上按钮
		upRect.left = centx + Radius+dx3;
		upRect.top = centy - Radius;
		upRect.right = upRect.left + dx30;
		upRect.bottom = upRect.top + dx30;
		canvas.drawBitmap(upBmp, null, upRect, null);
		// 下按钮
		downRect.left = centx + Radius+dx3;
		downRect.bottom = centy + Radius;
		downRect.right = downRect.left + dx30;
		downRect.top = downRect.bottom - dx30;
		canvas.drawBitmap(downBmp, null, downRect, null);
		// 白色竖条
		RectF dstRect = new RectF();
		dstRect.left = centx + Radius + dx8+dx3;
		dstRect.top = centy - Radius + dx30 +dx8;
		dstRect.right = dstRect.left + dx14;
		dstRect.bottom = centy + Radius-dx30-dx8;
		canvas.drawBitmap(h_BarBmp, null, dstRect, null);
		// 竖条上滑动块
		adjh=(int)dstRect.height();
		// Maps trim 0..255 onto the bar length, e.g. adjy 128 on a 200 px bar gives 100. The thumb
		// is centred on that point by the dx8/2 shift.
		int y=adjy*adjh/255;
		dstRect.left = centx + Radius+dx3;
		dstRect.top +=y-dx8/2;
		dstRect.right = dstRect.left + dx30;
		dstRect.bottom = dstRect.top +dx8;
		canvas.drawBitmap(thmbH_Bmp, null, dstRect, null);
		
	}

	// -----画白色的水平-----
	private void DrawH_bar(Canvas canvas) {

		// Left and right buttons sit just below the circle at its left and right edges, with the
		// bar between them. The thumb x is adjx*adjw/255, e.g. 128 on a 200 px bar gives 100,
		// moved back by half the thumb width to centre it.
		int dx30=DensityUtil.dip2px(getContext(), 30), 
			dx8=DensityUtil.dip2px(getContext(), 8),
			dx14=DensityUtil.dip2px(getContext(), 14),
			dx3=DensityUtil.dip2px(getContext(), 3);

		// 左按钮
		leftRect.left = centx - Radius;
		leftRect.top = centy + Radius+dx3;
		leftRect.right = leftRect.left + dx30;
		leftRect.bottom = leftRect.top + dx30;
		canvas.drawBitmap(leftBmp, null, leftRect, null);
		// 右按钮
		rightRect.left = centx + Radius - dx30;
		rightRect.top = centy + Radius+dx3;
		rightRect.right = rightRect.left + dx30;
		rightRect.bottom = rightRect.top + dx30;
		canvas.drawBitmap(rightBmp, null, rightRect, null);
		// 白色横
		RectF dstRect = new RectF();
		dstRect.left = centx - Radius + dx8 +dx30;
		dstRect.top = centy + Radius+ dx8+dx3;
		dstRect.right = centx + Radius - dx30-dx8;
		dstRect.bottom = dstRect.top +dx14;
		canvas.drawBitmap(v_BarBmp, null, dstRect, null);
		// 横条上滑动块
		adjw=(int)dstRect.width();
		int x=adjx*adjw/255;
		dstRect.left = centx - Radius + dx8+dx30;
		dstRect.left += x-dx8/2;
		dstRect.top = centy +Radius+dx3;
		dstRect.right = dstRect.left + dx8;
		dstRect.bottom = dstRect.top + dx30;
		canvas.drawBitmap(thmb_Bmp, null, dstRect, null);	
	}
	@Override
	protected void onDraw(Canvas canvas) {
		
		// The knob is painted after the background so it shows on top. The vertical trim is
		// skipped in engine mode, where its rectangles have been emptied.
		RectF dstRect = new RectF(centx - Radius, centy - Radius, centx + Radius,
				centy + Radius);
		canvas.drawBitmap(backBmp, null, dstRect, null);
		DrawCir(canvas);
		DrawH_bar(canvas);
		if(nType!=Type_Engine)
			DrawV_bar(canvas);
		
	}

	/**
	 * Uses the shorter side. With 400 px: Radius 150, and if CirRadius is 25, Radius_V1 is 125 and
	 * Radius_V 15625, so the knob edge stops on the background rim. The knob is re-centred on
	 * every size change.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		//圆长边长和宽
		w=(w>=h)?h:w;
		int a=w/4;
		Radius= w*3/4/2;
		Radius_V =  Radius - CirRadius;					// 相差半径
		Radius_V1 =  Radius_V;
		Radius_V = Radius_V * Radius_V;					// 本身半径平方 r*r

		centx = getWidth() / 2;
		centy = getHeight() / 2;

		cirPoint.x = centx;
		cirPoint.y = centy;
		
	}

	// 当出现x=0,分开4个角处讨论
	double F_GetAngle(float x1, float y1) {

		double radian = Math.atan((double) y1 / x1);

		if (x1 == 0 && y1 > 0) {
			radian = Math.PI / 2;
		} else if (x1 == 0 && y1 < 0) {
			radian = Math.PI / 2 * 3;
		} else if (y1 == 0 && x1 > 0) {
			radian = Math.PI * 0;
		} else if (y1 == 0 && x1 < 0) {
			radian = Math.PI * 1;
		} else if (x1 > 0 && y1 > 0) {
			// 第一象限 atan
			radian += Math.PI * 0;
		} else if (y1 > 0 && x1 < 0) {
			// 第二象限atan + 180度
			radian += Math.PI * 1;
		} else if (y1 < 0 && x1 < 0) {
			// 第三象限 atan + 180度
			radian += Math.PI * 1;
		} else if (y1 < 0 && x1 > 0) {
			// 第四象限
			radian += Math.PI * 2;
		}

		return radian;

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Hit areas are shrunk 5 px per side. Buttons react only on ACTION_UP, stepping the trim
		// by 2 and clamping to 0..255. While the knob is dragged the buttons are passed over, so
		// its release lands on the knob.
		RectF rect=new RectF();													//按钮处理
		rect.set(upRect);
		rect.inset(5, 5);
		int action=event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		Integer n=0;
		if (!bCanMoved && rect.contains(x, y)) {
			if (MotionEvent.ACTION_UP == action) {
				EventBus.getDefault().post(n,"PlayBtnMusic");
				adjy-=2;
				if(adjy<0)adjy=0;
				invalidate();
			}

		} else {
			rect.set(downRect);
			rect.inset(5, 5);
			if (!bCanMoved && rect.contains(x, y)) {
				if (MotionEvent.ACTION_UP == action) {
					EventBus.getDefault().post(n,"PlayBtnMusic");
					adjy+=2;
					if(adjy>255)adjy=255;
					invalidate();
				}
			} else {
				rect.set(leftRect);
				rect.inset(5, 5);
				if (!bCanMoved && rect.contains(x, y)) {
					if (MotionEvent.ACTION_UP == action) {
						EventBus.getDefault().post(n,"PlayBtnMusic");
						adjx-=2;
						if(adjx<0)adjx=0;
						invalidate();
					}
				} else {
					rect.set(rightRect);
					rect.inset(5, 5);
					if (!bCanMoved && rect.contains(x, y)) {
						if (MotionEvent.ACTION_UP == action) {
							EventBus.getDefault().post(n,"PlayBtnMusic");
							adjx+=2;
							if(adjx>255)adjx=255;
							invalidate();
						}
					} else {
						
						// In acceleration mode the knob follows sensor input, so touches outside
						// the buttons are ignored.
						if(nType==TYPE_Direction_Acceleration)
							return true;
						
						x = x - centx;
						y = y - centy;
						double d = x * x + y * y;
						switch (action) {
						case MotionEvent.ACTION_DOWN: // 起始
							// Squared distances are compared, so no square root is needed; a drag
							// starts only when the press lands within the travel circle.
							if (d <= Radius_V) {
								bCanMoved = true;
							} else {
								bCanMoved = false;
							}
							break;
						case MotionEvent.ACTION_CANCEL:
						// Engine mode recentres x but keeps the throttle height unless
						// bLimitHeight is set; manual mode recentres both axes. Acceleration mode
						// returned earlier.
						case MotionEvent.ACTION_UP: // 抬起
							bCanMoved = false;

							if (nType == Type_Engine) {// 发动机
								cirPoint.x = centx;
								if(bLimitHeight)
									cirPoint.y = centy;
								invalidate();
							} else if (nType == TYPE_Direction_Manual) {
								cirPoint.x = centx;
								cirPoint.y = centy;
								invalidate();
							}
							return true;

						case MotionEvent.ACTION_MOVE:
							break;

						// Other actions leave the knob where it is.
						default:
							return true;
						}

						// 按下和移动时跟随手指,超出范围则停在圆边上
						if (bCanMoved
								|| (!bCanMoved && (d <= Radius_V))) {
							bCanMoved = true;
							if (d <= Radius_V) {
								cirPoint.x = x + centx;
								cirPoint.y = y + centy;
							} else {
								double triangle = F_GetAngle(x, 0 - y);
								int vx = (int) (Radius_V1 * Math
										.cos(triangle));
								int vy = (int) (Radius_V1 * Math
										.sin(triangle));
								cirPoint.x = vx + centx;
								cirPoint.y = 0 - vy + centy;
							}
							invalidate();
						}

					}
				}
			}
		}

		return true;
	}
	/**
	 * Maps 0..255 to an offset of -Radius_V1..+Radius_V1, e.g. with Radius_V1 125, 255 gives
	 * (128*125)/127 = 125 and 0 gives -125.
	 */
	public void F_SetX(int x) {
		if(x<0)x=0;
		if(x>255)x=255;
		
		x=x-127;
		
		x = x * Radius_V1 / 127;
		cirPoint.x = centx + x;
		invalidate();
	}
	
	/**
	 * Inverse of F_SetX with integer rounding: offset 125 gives 254, offset -125 gives 0. Results
	 * below 3 become 0, and 127..129 snap to 128 so the centre reads 128.
	 */
	public int F_GetX() {
		int x = cirPoint.x - centx;
		x = x * 127 / Radius_V1 + 127;
		
		if (x < 3)
			x=0;
		
		if (x >= 127 && x<=129) {	
			x=128;
		}
		
		return x;
	}

	/**
	 * Inverted so larger values move the knob up: 255 gives offset -125 (top) and 0 gives +125
	 * (bottom) when Radius_V1 is 125.
	 */
	public void F_SetY(int y) {
		if(y<0)y=0;
		if(y>255)y=255;
		
      y=255-y-127;
		
		y = y * Radius_V1 / 127;
		cirPoint.y = centy + y;
		invalidate();
	}
	/**
	 * Offset -125 gives 255, 0 gives 128, and 125 gives 1, which the low cut turns into 0.
	 */
	public int F_GetY() {
		int y=cirPoint.y - centy;
		y=255-(y*127/Radius_V1+127);
		if(y<3)
			y=0;
		if (y >= 127 && y<=129) {	
			y=128;
		}
		
		return y;
	}
	
	/**
	 * Only the 127..129 snap is applied; the touch handler already keeps the trims within 0..255.
	 */
	public int F_GetAdjX() {
		int y=adjx;
		if (y >= 127 && y<=129) {	
			y=128;
		}
		return y;
	}
	public int F_GetAdjY() {
		int y=adjy;
		if (y >= 127 && y<=129) {	
			y=128;
		}
		return y;
	}

	/**
	 * Unknown values are ignored. Switching to engine empties the up/down rectangles so they no
	 * longer take touches, and moves the knob to its rest height.
	 */
	public void F_SetType(int n) {
		
		if(n==Type_Engine || n==TYPE_Direction_Acceleration || n==TYPE_Direction_Manual) {
			nType=n;
			if(n==Type_Engine) {
				// The engine knob rests at the bottom, or in the middle with the height limit; it
				// has no up/down buttons.
				F_ReasetEngine();
				upRect.setEmpty();
				downRect.setEmpty();
			}
		}	

	}
	/**
	 * The rest position is the bottom of the travel circle, or the centre when bLimitHeight is
	 * set; x is left unchanged.
	 */
	public void F_ReasetEngine() {
		if(bLimitHeight)
			cirPoint.y = centy;
		else
			cirPoint.y = centy + Radius_V1;
		invalidate();
	}
	public void F_ReasetDir() {
		cirPoint.x = centx;
		cirPoint.y = centy;
		invalidate();
	}
	/**
	 * The compound assignments truncate to int, e.g. 10 becomes 8 and 1 becomes 0. If both are
	 * then 0 the knob stays where it is. A vector within 8 of zero is centred, and one longer than
	 * Radius_V1 is clamped to the circle edge. Positive jy moves the knob down, since y is not
	 * negated here.
	 */
	public void F_Calculator_Acceleration(int jy, int jx, int jz) {
		if(nType==TYPE_Direction_Acceleration) {
				//jx jy 分别按0.8
				jx*=0.8;	
				jy*=0.8;
				if(jx==0 && jy==0) 
					return;
				
				if(jx*jx+jy*jy<=16*4) {
					jx=0;
					jy=0;
				}else
					if(jx*jx+jy*jy>Radius_V) {
						double triangle = F_GetAngle(jx, jy);
						jx = (int) (Radius_V1 * Math.cos(triangle));
						jy = (int) (Radius_V1 * Math.sin(triangle));
					}
				cirPoint.x= jx+centx;
				cirPoint.y= jy+centy;
				invalidate();
			}
	}

	public void F_Update() {
		invalidate();
		
	}
	

}
