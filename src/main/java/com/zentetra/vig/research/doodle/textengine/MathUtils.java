/*
 * Static helpers for matrix and buffer work: they split an inverted model matrix into rotation and
 * translation, pack floats into a native-order direct buffer, and find an array's largest value.
 * The private constructor throws, so instances cannot be made.
 */
package com.zentetra.vig.research.doodle.textengine;

import android.opengl.Matrix;
import android.util.Log;
import android.util.Pair;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class MathUtils {
	private MathUtils() {
		throw new IllegalStateException("Utility class");
	}
	public static Pair<float[], float[]> getCameraTransformation(float [] modelMatrix){
		float [] invertModelMatrix = new float[16];
		// convert camera inv model matrix to rotation matrix ( 4X4 ) & translation matrix ( 3X1 )
		Matrix.invertM(invertModelMatrix, 0,modelMatrix, 0);
		float[] newRotMatrix = new float[16];
		float[] newTranslationArr = new float[3];
		// Android matrices are column-major, so entries 0 to 11 are the first three columns and
		// entries 12 to 14 hold the translation, which is moved into its own array.
		for( int i=0; i <12; i ++) {
			newRotMatrix[i]= invertModelMatrix[i];
		}
		newRotMatrix[14]=0;
		newRotMatrix[13]=0;
		newRotMatrix[12]=0;
		newRotMatrix[15]=1;
		newTranslationArr[0]=invertModelMatrix[12];
		newTranslationArr[1]=invertModelMatrix[13];
		newTranslationArr[2]=invertModelMatrix[14];
		return new Pair<>(newRotMatrix, newTranslationArr);
	}

	public static ByteBuffer convertFloatArrayToByteArray(float[] array,
														  String objName,
														  String bufferName) {
		ByteBuffer mByteBuffer=null;
		try
		{
			// Each float takes four bytes. If the copy fails, the exception is only logged and the
			// buffer or null is returned.
			mByteBuffer=ByteBuffer.allocateDirect(array.length*4);
			mByteBuffer.order(ByteOrder.nativeOrder());
			FloatBuffer mFloatBuffer=mByteBuffer.asFloatBuffer();
			mFloatBuffer.put(array);
			mFloatBuffer.position(0);
		}
		catch (Exception e)
		{
			Log.e(objName, "Error in creating"+bufferName+" Buffer " + e);
		}
		return mByteBuffer;
	}
	public static float getMax(float [] values){
		float max =0;
		// Starting from the first element lets all-negative input work, so {-3, -1} gives -1. An
		// empty array throws.
		max = values[0];
		for ( int i=1; i<values.length; i++ )
		{
			if( values[i]>max )
				max = values[i];
		}
		return  max;
	}
}
