/*
 * Instrumentation test of FaceToolSets using three points given as x,y pairs. It checks that the
 * computed face centre lies on the line through the first two points, that the display-to-video
 * matrix is a rotation with uniform scale, and that the PositionInfo for the same image matches
 * rotation, size and centre derived from that matrix.
 */
package com.duanqu.qupai.face.test;

import android.graphics.Matrix;
import android.test.InstrumentationTestCase;

import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.face.FaceToolSets;
import com.duanqu.qupai.face.PositionInfo;
import com.duanqu.qupai.geom.android.MatrixUtil;

public class FaceUnitTest extends InstrumentationTestCase {
	float[] t1 = {166, 198, 325, 199, 240, 362};
	float[] t2 = {167, 196, 325, 196, 240, 361};
	DynamicImage image = new DynamicImage();
	FaceToolSets _Tool = new FaceToolSets();
	public void test() throws Exception {
		image.w = 320;
		image.h = 249.6f;
		image.fx = 0;
		image.fy = -0.709f;//位置，单位为显示宽高
		image.fw = 4.1f;
		image.a = 0;
		
		float ex = _Tool.getFaceCenterX(t1);
		float ey = _Tool.getFaceCenterY(t1);
		testCenter(ex, ey, t1[0], t1[1], t1[2], t1[3]);
		
		Matrix mtrx = _Tool.getDisplayFaceToVideo(image, t1);
		float[] value = new float[9]; 
		mtrx.getValues(value); 
		 
		float sx = value[0]; 
		float kx= value[1]; 
		 
		float ky = value[3]; 
		float sy = value[4]; 
		
		// For a rotation with uniform scale, kx/sx equals -tan and ky/sy equals tan, so the sum
		// stays near 0; shear or unequal scale pushes it away.
		if (Math.abs(ky/sy+kx/sx)>0.02)
		{
			assertTrue(false);
		}
		
		PositionInfo coord =_Tool.getFaceCoordToVideoCoord(image, t1);
		MatrixUtil matrixUtil = new MatrixUtil();
		matrixUtil.decomposeTSR(mtrx);
		float we = image.fw*matrixUtil.scaleX;
		// The height keeps the image's aspect ratio: 4.1 * 249.6 / 320 = 3.198 before scaling.
		float he = image.fw*image.h/image.w*matrixUtil.scaleX;
		
		float[] t = new float[2];
		t[0] = image.fx;
		t[1] = image.fy;
		mtrx.mapPoints(t);
		
		if (Math.abs(coord.rotation-matrixUtil.getRotation()) > 0.02)
		{
			assertTrue(false);
		}
		if (Math.abs(coord.width-we) > 0.02)
		{
			assertTrue(false);
		}
		if (Math.abs(coord.height-he) > 0.02)
		{
			assertTrue(false);
		}
		if (Math.abs(coord.cx-t[0]) > 1.0)
		{
			assertTrue(false);
		}
		if (Math.abs(coord.cy-t[1]) > 0.02)
		{
			assertTrue(false);
		}
		
	}
	
	public void testCenter(float cx, float cy, float rx1, float ry1, float rx2, float ry2)
	{
		// With t1, k = -159 and b = 31316. The line x + k*y + b = 0 passes through both points,
		// and p measures the centre's offset from that line.
		float k = -1*(rx1 - rx2)/(ry1 - ry2);
		float b = (-1*rx1 - k*ry1);
		float p = cx+k*cy+b;
		if (p > 1/500.0f)
			assertTrue(false);
	}
}
