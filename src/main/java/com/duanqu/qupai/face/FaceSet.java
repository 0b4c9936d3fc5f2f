/*
 * Groups the faces seen at one time and looks them up by id or by largest area, treating a null or
 * empty array as no faces.
 */
package com.duanqu.qupai.face;

import java.util.Arrays;

public class FaceSet {
	public Face[] faces;
	public long timeNano;
	
	/**
	 * 
	 * @param id ID
	 * @return IF HAVE RETURN THIS FACE ELSE NULL
	 */
	public Face findFaceByID(int id){
		
		if(faces==null||faces.length==0){
			return null;
		}
        for (Face fa:faces){
            if(fa.id==id){
                return fa;
            }
        }
		return null;
	}

	/**
	 *
	 * @return 找不到返回null，找到面积最大的一个面返回
	 */
	public Face findBigFace(){
		if(faces==null||faces.length==0){
			return null;
		}
		// Starting at 0 means a face wins only with a strictly larger area. Ties keep the earlier
		// face, and if every area is 0 the result is null.
		float tempArea=0;
		Face theBiglist=null;
		for (Face fa:faces){

			float area = fa.getXWidth() * fa.getYHeight();
			if(area>tempArea){
				theBiglist = fa;
				tempArea = area;
			}
		}
		return theBiglist;
	}
	
	/**
	 * 
	 * @return the faces number.
	 */
	public int getFaceCount(){
		
		if(faces==null||faces.length==0){		
			
			return 0;
		}
		
		return faces.length;
	}


	@Override
	public String toString() {
		return "FaceSet{" +
				"timeNano=" + timeNano +
				", faces=" + Arrays.toString (faces) +
				'}';
	}

}
