/*
 * Holds one face as three points packed in keyPoint: A at 0–1, B at 2–3 and C at 4–5. The center
 * is the foot of the perpendicular from C onto line AB. Width and height are the distances from
 * that center to B and to C, and rotation is the angle of AB.
 */
package com.duanqu.qupai.face;

import java.util.Arrays;

public class Face {
	public final float[] keyPoint = new float[6]; //暂时人脸只传入关键点坐标，此版本和底层约定成最后要绝对位置，不要比例。
	
	public int id;
	public int width;
	public int height;


	/**
	 * 简单的取一条过此人眼睛和嘴巴的直线，取此直线的垂直线代表此人的y轴。
	 * 通过此y轴和人的中心点的距离确定xwidth
	 * 
	 * */
	public float getXWidth(){
		float x = (float)Math.hypot((float) (getCenterX() - keyPoint[2]), (float) (getCenterY() - keyPoint[3]));
		return x;
	}
	public float getYHeight(){
		float y =  (float)Math.hypot((float) (getCenterX() - keyPoint[4]), (float)(getCenterY() - keyPoint[5]));
		return y;
	}
	public float getCenterX(){

		float xa = keyPoint[0];
		float ya = keyPoint[1];
		float xb = keyPoint[2];
		float yb = keyPoint[3];
		float xc = keyPoint[4];
		float yc = keyPoint[5];
		
		// If A and B share a y, line AB is horizontal and the foot is (xc, ya); e.g. A=(0,0),
		// B=(4,0), C=(1,3) gives center (1,0), width 3 and height 3.
		if(ya-yb==0){
			return xc;
		}

		float cx = -1.0f * (xa-xb)/(ya-yb);
		
		float cc = -1 * xa - ya * cx;
		
		float x = (cx * cx * xc - cx * yc - cc) / (1+ cx * cx );
		float y = (-1*cx * xc + yc - cx * cc) / (1+ cx * cx );

		return x;
	}
	public float getCenterY(){
		
		float xa = keyPoint[0];
		float ya = keyPoint[1];
		float xb = keyPoint[2];
		float yb = keyPoint[3];
		float xc = keyPoint[4];
		float yc = keyPoint[5];
		
		if(ya-yb==0){
			return ya;
		}
		float cx = -1.0f * (xa-xb)/(ya-yb);
		float cc = -1 * xa - ya * cx;
		float y = (-1*cx * xc + yc - cx * cc) / (1+ cx * cx );
		
		return y;
	}

	public float getRotation(){
		
		float vre_y = keyPoint[3] - getCenterY();

		return (float) (Math.asin(-1.0f * vre_y / getXWidth()));
	}


	@Override
	public String toString() {
		return "Face{" +
				"keyPoint=" + Arrays.toString(keyPoint) +
				", id=" + id +
				'}';
	}
}
