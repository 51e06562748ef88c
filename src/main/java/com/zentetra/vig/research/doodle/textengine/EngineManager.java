package com.zentetra.vig.research.doodle.textengine;

import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.util.Pair;

import com.zentetra.vig.research.doodle.textengine.jni.MeshEngineNative;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.vecmath.Vector3f;

/**
 * Keeps text attributes and generated meshes in two maps keyed by the same ID. Every public
 * operation expects an ID to be present in both maps.
 */
public class EngineManager 
{
	private final String TAG = this.getClass().getSimpleName();
	private final float mTextScaleFactor = 1.0f ; // Fixing the font size
	private final float mLineSpaceValue=15.0f;
	// Width Crop size and height crop size
	private float mScreenWidth;
	private float mScreenHeight;
	private long mIDCounter = 0;
    private Map<String , TextGenerationAttributes> mTextGenerationList = new ConcurrentHashMap<>();
    private Map<String , ArrayList<MeshAttributes>> mGeneratedMeshList = new ConcurrentHashMap<>();

	/**
	 *Returns an Unique ID for every Mesh generated. This can be used for
	 * tagging each mesh in the scene and allow this ID to be used for all
	 * mesh manipulation operations.
	 */
	private String generateToken()
	{
		// The counter is pre-incremented, so the first ID is "1". It only ever increases, and
		// clearing does not reset it, so one instance never reissues an ID.
		return String.valueOf(++mIDCounter);
	}
    private String saveTextData(TextGenerationAttributes inpTexAttr,
					 ArrayList<MeshAttributes> mMeshAttributes,
					 String IDToSave)
	{
        // Both maps are written under the same key. A reused ID replaces the old attributes and
        // meshes together.
        mTextGenerationList.put(IDToSave, inpTexAttr);
        mGeneratedMeshList.put( IDToSave, mMeshAttributes );
		Log.d(TAG, "Add Text Success.");
        return IDToSave;
    }
	public void runCodeCoverage()
	{
		Log.d(TAG, "Code Coverage.");
		MeshEngineNative.runCodeCoverage();
	}
	/**
	 * Adds a text to Scene.
	 * Initial Parameter Set for the first instance of the mesh generation.
	 * Initialize and Build the Mesh for the necessary Text.
	 * Store the Mesh attributes against a unique id created per mesh.
	 * */
	public String addText(TextGenerationAttributes inpTexAttr)
	{
		return addText(inpTexAttr, null);
	}
	/**
	 * A null tokenID issues a fresh ID. A non-null one overwrites the entry stored under that ID.
	 * On a sanity or mesh failure it returns null, and saveTextData is not reached, so both maps
	 * keep their earlier entries.
	 */
	private String addText(TextGenerationAttributes inpTexAttr, String tokenID )
	{
		Log.d(TAG, "Adding Text.");

		/* Sanitizing the inputs*/
		try {
			inpTexAttr.sanityChecker();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Input Error : " + e.getMessage());
			return null;
		}

		ArrayList<Pair<String, Integer>> mTextLineDataList = new ArrayList<>();
		// lineSize is read at the same index as inputText, so it must hold at least as many
		// entries.
		for (int i=0; i< inpTexAttr.inputText.size(); i++)
		{
			mTextLineDataList.add(new Pair<>(inpTexAttr.inputText.get(i), inpTexAttr.lineSize.get(i)));
		}
		/*
		* Contour Generation of the Text.
		* */
		ArrayList<ArrayList<ArrayList<javax.vecmath.Vector3f>>> withBorderBorders = new ArrayList<>();
		float[] textSize = new float[inpTexAttr.inputText.size()];
		int[] textLength = new int[inpTexAttr.inputText.size()];
		// lineWidths is replaced on the attributes object itself. In the update path that is the
		// stored object, and updateAlignment later reads it by lineID.
		inpTexAttr.lineWidths  = new float[inpTexAttr.inputText.size()];
		// Contours are always generated LEFT aligned. The requested alignment is applied
		// afterwards as per-mesh offsets, which is why updateAlignment(String, ...) can change it
		// without rebuilding.
		extractTextData( mTextLineDataList, inpTexAttr.fontType, TextAttributes.Alignment.LEFT, withBorderBorders,  textSize, textLength, inpTexAttr.lineWidths);
		/* lets create the mesh in Backend now.*/
		ArrayList<ArrayList<ArrayList<Integer> > > mPerCharInfo = extractClusteredContourData(inpTexAttr.inputText, inpTexAttr.fontType,withBorderBorders);
		if ( mPerCharInfo == null )
			return null;
		try
		{
			ArrayList<MeshAttributes> mMeshAttributes = createTextMesh( withBorderBorders, textSize, mPerCharInfo, inpTexAttr.extrusionThickness,inpTexAttr.colors, inpTexAttr.featureMode);
			// UPDATE THE ALIGNMENT ALSO BASED ON THE ALIGNMENT REQUIRED
			updateAlignment(mMeshAttributes, inpTexAttr, inpTexAttr.fontAlignment);
			String newTokenID;
			if( null == tokenID) {
				Log.d(TAG, "[addText] Generating token ");
				newTokenID= generateToken();
			}
			else {
				Log.d(TAG, "[addText] Using token : " + tokenID);
				newTokenID = tokenID;
			}
			return saveTextData(inpTexAttr, mMeshAttributes, newTokenID);
		}
		catch (Exception E)
		{
			E.printStackTrace();
			Log.e(TAG,"Mesh creation error: "+E.getMessage());
			return null;
		}
	}
	/**
	 * Retrieve the respective mesh attributes based on the Unique ID passed for Rendering.
	 *
	 * @throws NullPointerException
	 */
	public ArrayList<MeshAttributes> getMesh(String ID) throws NullPointerException
	{
		try{
			// Unknown IDs come back to callers as NullPointerException carrying the original
			// message.
			checkIdInList(ID);
			Log.d(TAG,"getMesh Exits.");
			return mGeneratedMeshList.get(ID);
		}
		catch (Exception E)
		{
			throw new NullPointerException(E.getMessage());
		}
	}
	/**
	 * An ID counts as present only when both maps hold it.
	 */
	private void checkIdInList(String ID) throws Exception
	{
        if ( !mTextGenerationList.containsKey(ID) )
        {
            throw new Exception("ID Doesnot exist in the list");
        }
		if ( !mGeneratedMeshList.containsKey(ID) )
		{
			throw new Exception("ID Doesnot exist in the generated list.something is seriously wrong.");
		}
	}
	// Common method to update the color in the mesh structure list.
	/*
	* *
	This method is used to update the color values of a specific mesh.
	* The input parameters include the meshAttrsList, which contains the mesh attributes,
	* colorData, which holds the color information, and flag, which indicates the feature
	* mode for color alteration.

Inside the method, a loop iterates over the meshAttrsList,
* and for each mesh, the emGetColorBuffer method from the MeshEngineNative class is called to calculate
* the new color buffer. The resulting color buffer is then assigned to the colorBuffer
* attribute of the corresponding mesh attributes object.

If any exception occurs during the execution of this method, an exception with an
* appropriate error message is thrown.

In summary, the updateColor method updates the color values of a set of mesh attributes
* using the provided color data and feature mode. It iterates over the mesh attributes
* and updates the color buffer for each mesh.
	* */
	private void updateColor(ArrayList<MeshAttributes> meshAttrsList, ArrayList<float []> colorData, int flag) throws Exception
	{
		try
		{
			float[] pColorBuffer;
			for( int i=0; i<meshAttrsList.size(); i++ )
			{
				pColorBuffer = MeshEngineNative.emGetColorBuffer(
						meshAttrsList.get(i).vertices,
						meshAttrsList.get(i).vertices.length / 3,
						colorData.get(0),
						colorData.get(1),
						flag
				);
				meshAttrsList.get(i).colorBuffer = pColorBuffer;
			}
		}
		catch (Exception e)
		{
			throw new Exception( e.getMessage());
		}
	}
	/**
	 This method is responsible for updating the color of a mesh based on the
	 * provided ID and color data.

Inside the method, it checks whether the ID exists in the list of mesh attributes by calling the checkIdInList method. If the ID is found, it updates the colors of the corresponding mesh attributes by setting the colors attribute with the provided color data.

Next, it checks if the colorData list contains only one color and adds a null
* value to the list if that's the case. This is to handle specific color update scenarios.

Finally, it calls the updateColor method, passing the mesh attributes list and the
* updated color data, to recalculate the color buffer based on the new color values.
	* */
	public void updateColor(String ID, ArrayList<float []> colorData ) throws Exception{
		try
		{
			checkIdInList(ID);
			// The new colours are stored before checkColor runs, so they remain stored when the
			// check throws.
			mTextGenerationList.get(ID).colors  = colorData;
			mTextGenerationList.get(ID).checkColor();
			// A single colour is padded to {c, null} because the colour routine reads entries 0
			// and 1. This adds to the caller's list, which is also the list just stored in colors.
			if (colorData.size()==1) //{5}=> {5,null}
				colorData.add(null);
			// The native colour flag is the mode value minus 2. createTextMesh and updateMode use
			// the same offset, so all three must stay in step.
			updateColor(mGeneratedMeshList.get(ID), colorData, mTextGenerationList.get(ID).featureMode.getVal()-2);
			Log.d(TAG,"updateColor exits");
		}
		catch ( Exception e)
		{
			throw new Exception( "[updateColor] Error " + e.getMessage());
		}
	}
	/**
	 This method is responsible for updating the text content of a mesh
	 * based on the provided ID and the input text array.
	 * In this method, it retrieves the mesh attributes corresponding to the given ID
	 * by checking if the ID exists in the list using the checkIdInList method.
	 * If the ID is found, the input text array is updated in the mesh attributes.
	 *
	 * The method checks the sanity of the input text array using the checkInputText
	 * method in the mesh attributes. If an error occurs during the sanity check,
	 * it logs the error and replaces the generated mesh entry with an empty ArrayList.
	 *
	 * After the sanity check, it calls the addText method with the mesh ID to recalculate
	 * and update the mesh with the new text content.
	 * If any exceptions occur during this process, they are logged and rethrown.
	 * In summary, the updateText method updates the text content of a mesh using the provided
	 * input text array. It ensures that the input text is sane and triggers a recalculation of
	 * the mesh with the updated text.
	 * */
	public void updateText(String ID, ArrayList<String> inputText) throws Exception
	{
		try
		{
			checkIdInList(ID);
		}
		catch (Exception e)
		{
			Log.e(TAG,"Invalid Text ID");
			throw new Exception( e.getMessage());
		}
		// The text is replaced before checkInputText runs. On a failed check the ID stays valid,
		// getMesh returns an empty list, and the method returns normally.
		mTextGenerationList.get(ID).inputText = inputText;
		try
		{
			mTextGenerationList.get(ID).checkInputText();
		}
		catch (Exception e)
		{
			Log.e(TAG,"Invalid text. "+e.getMessage());
			mGeneratedMeshList.replace(ID,new ArrayList<MeshAttributes>());
			return;
		}
		try
		{
			mTextGenerationList.get(ID).printInput("UPDATE_TEXT");
			// This rebuilds under the same ID and overwrites both map entries. addText reports
			// failure by returning null, which this method passes on as an exception.
			if ( addText( mTextGenerationList.get(ID), ID) == null )
				throw new Exception("Mesh rebuild failed");
			Log.d(TAG,"updateText exits");
		}
		catch (Exception e)
		{

			e.printStackTrace();
			Log.e(TAG, "[update text] Error " + e.getMessage() );
			throw new Exception(e.getMessage());
		}
	}
	/**
	  This method is responsible for updating the font type and extrusion
	  * of a mesh.
It retrieves the mesh attributes corresponding to the given ID by checking if
* the ID exists in the list using the checkIdInList method. If the ID is found,
* the font type and extrusion thickness are updated in the mesh attributes.

After updating the font type and extrusion, the method calls the addText method
* with the mesh ID to recalculate and update the mesh with the new font type and extrusion settings.
* If any exceptions occur during this process, an exception with an error message is thrown.
In summary, the updateFontType method updates the font type and extrusion of a mesh using
	* the provided font type and extrusion thickness. It ensures that the mesh is recalculated
	* with the new font settings by triggering the addText method.
	* */

	public void updateFontType(String ID, Typeface fontType, float extrusion) throws Exception
	{
		try
		{
			checkIdInList(ID);
		}
		catch (Exception e)
		{
			Log.e(TAG,"Invalid Text ID");
			throw new Exception( e.getMessage());
		}
		mTextGenerationList.get(ID).fontType = fontType;
		mTextGenerationList.get(ID).extrusionThickness = extrusion;
		try
		{
			mTextGenerationList.get(ID).printInput("UPDATE_FONT_TYPE");
			// addText turns its own failures into a null return, which is passed on as an exception.
			if ( addText( mTextGenerationList.get(ID), ID) == null )
				throw new Exception("Mesh rebuild failed");
			Log.d(TAG,"updateFontType exits");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG, "[updateFontType] Error " + e.getMessage() );
			throw new Exception(e.getMessage());
		}
	}
	/**
	 This method is responsible for updating the alignment of a mesh
	 * based on the provided alignment type.

The method takes the mesh attributes list, the text generation
* attributes, and the alignment type as parameters.

Based on the alignment type, the method adjusts the mesh offsets accordingly to achieve
* the desired alignment. The mesh offsets are modified in relation to the maximum line
* width and the line widths of the text generation attributes.

The method handles the following alignment cases:

If the alignment type is CENTER, the mesh offsets are adjusted to align the
* text horizontally at the center.
If the alignment type is RIGHT, the mesh offsets are adjusted to align the
* text to the right edge.
If the alignment type is LEFT, the mesh offsets remain unchanged, and the
* text is aligned to the left edge.
	*
This method assumes that the mesh attributes list and text generation attributes are not null,
* and they are properly initialized before calling this method.
		*
In summary, the updateAlignment method adjusts the mesh offsets of a list of mesh attributes
* based on the specified alignment type. It modifies the horizontal position of the meshes
* to achieve the desired alignment relative to the maximum line width of the text.
	* */
	private void updateAlignment(ArrayList<MeshAttributes> meshAttrsList,
								 TextGenerationAttributes textGeneInfo,
								 TextAttributes.Alignment alignmentType )
	{
		float maxLineWidth = 0;
		// getMax reads index 0, so lineWidths must be non-empty.
		maxLineWidth = MathUtils.getMax(textGeneInfo.lineWidths);
		// Every branch starts from getOffsetX()/getOffsetY() rather than the previously written
		// meshOffsetX/Y, so realigning never accumulates shifts. Example for CENTER: max width
		// 300, line width 200, transform center [3] of 2 gives a shift of (150 - 100) / 2 = 25.
		if( alignmentType==TextAttributes.Alignment.CENTER)
		{
			for ( int i=0; i<meshAttrsList.size(); i++ )
			{
                /*
                 * Logic
                 * Shift Mesh along positive X-axis of Transform Center by (MaxLineWidth/2 - LineWidth/2),
                 * scaled by the fourth component of the transform center.
                 * */
				meshAttrsList.get(i).meshOffsetX = meshAttrsList.get(i).getOffsetX()+(
						(maxLineWidth/2-textGeneInfo.lineWidths[meshAttrsList.get(i).lineID]/2)/(meshAttrsList.get(i).getTransformCenter()[3]));
				meshAttrsList.get(i).meshOffsetY = meshAttrsList.get(i).getOffsetY();
			}
		}
		else if( alignmentType==TextAttributes.Alignment.RIGHT)
		{
			// Example for RIGHT: max width 300, line width 200, transform center [3] of 2 gives a
			// shift of (300 - 200) / 2 = 50.
			for ( int i=0; i<meshAttrsList.size(); i++ )
			{
                /*
                 * Logic
                 * Shift Mesh along positive X-axis of Transform Center by (MaxLineWidth - LineWidth),
                 * scaled by the fourth component of the transform center.
                 * */
				meshAttrsList.get(i).meshOffsetX = meshAttrsList.get(i).getOffsetX()+(
						(maxLineWidth-textGeneInfo.lineWidths[meshAttrsList.get(i).lineID])/
								(meshAttrsList.get(i).getTransformCenter()[3]));
				meshAttrsList.get(i).meshOffsetY = meshAttrsList.get(i).getOffsetY();
			}
		}
		else if( alignmentType==TextAttributes.Alignment.LEFT)
		{
			for ( int i=0; i<meshAttrsList.size(); i++ )
			{
				/*
				 * Alignment is by default LEFT. Nothing to change in Offsets.
				 * */
				meshAttrsList.get(i).meshOffsetX = meshAttrsList.get(i).getOffsetX();
				meshAttrsList.get(i).meshOffsetY = meshAttrsList.get(i).getOffsetY();
			}
		}
	}
	/**
	 This method is responsible for updating the alignment of a mesh based on the provided alignment type.

The method takes the ID of the mesh and the desired alignment type as parameters.

First, it retrieves the mesh attributes corresponding to the given ID by checking if the ID exists in
* the list using the checkIdInList method. If the ID is found, it proceeds with updating the alignment.

It compares the current alignment type with the input alignment type.
	*
If the alignment types are different, it calls the updateAlignment method,
	* which recalculates the mesh offsets based on the new alignment type.
	* The updated mesh offsets are obtained from the generated mesh list corresponding to the mesh ID.
	* After updating the mesh offsets, the font alignment is updated in the text generation attributes.
	*
If the current and input alignment types are the same, it logs a warning message.
	* */
	public void updateAlignment(String ID, TextAttributes.Alignment alignmentType) throws Exception
	{
		try
		{
			checkIdInList(ID);
			// The stored alignment is updated only after the offsets have been recomputed. Passing
			// the current alignment changes nothing.
			if( mTextGenerationList.get(ID).fontAlignment!=alignmentType)
			{
				updateAlignment( mGeneratedMeshList.get(ID), mTextGenerationList.get(ID), alignmentType );
				mTextGenerationList.get(ID).setFontAlignment(alignmentType);
			}
			else
			{
				Log.w(TAG,"Previous alignment and input alignment are same");
			}
			Log.d(TAG,"updateAlignment exits");
		}
		catch (Exception e )
		{
			throw new Exception("[updateAlignment] Error "+e.getMessage());
		}
	}
	/**
	 This method is responsible for updating the mode of a mesh based on the provided ID and feature mode.

The method takes the ID of the mesh and the desired feature mode as parameters.

First, it retrieves the mesh attributes corresponding to the given ID by checking if the ID exists
* in the list using the checkIdInList method. If the ID is found, it proceeds with updating the mode.
*
If either the current or the input feature mode is FLAT_MODE, the feature mode is updated
	* and the addText method is called to recalculate the mesh with the new mode settings.
	*
If both the current and input feature modes are not FLAT_MODE, it updates the feature mode
	* of the mesh attributes and checks the sanity of the modes using the checkModes method.
	* It calls the updateColor method to update the color buffer of the meshes based on the new mode settings.
	*
	* */
	public void updateMode(String ID, TextEngineManager.MODES newModes) throws Exception
	{
		try
		{
			checkIdInList(ID);
			// Moving into or out of FLAT_MODE changes the extrusion used by createTextMesh, so the
			// mesh is rebuilt. Any other mode change only recomputes colours on the existing
			// vertices.
			if( mTextGenerationList.get(ID).featureMode==TextEngineManager.MODES.FLAT_MODE ||
					newModes==TextEngineManager.MODES.FLAT_MODE)
			{
				mTextGenerationList.get(ID).featureMode = newModes;
				mTextGenerationList.get(ID).checkModes();
				if ( addText( mTextGenerationList.get(ID), ID ) == null )
					throw new Exception("Mesh rebuild failed");
			}
			else
			{
				mTextGenerationList.get(ID).featureMode = newModes;
				mTextGenerationList.get(ID).checkModes();
				updateColor( mGeneratedMeshList.get(ID), mTextGenerationList.get(ID).colors,
						newModes.getVal()-2);
			}
			Log.d(TAG,"updateMode  exits");
		}
		catch ( Exception e )
		{
			throw new Exception( "[updateMode] Error " + e.getMessage());
		}
	}
	/**
	 This method is responsible for clearing all text from the mesh manager.

The method clears the mTextGenerationList and mGeneratedMeshList collections, which
* store the text generation attributes and the corresponding generated meshes, respectively.
* By calling the clear method on both collections, all text and mesh data are removed from the mesh manager.

After performing the clearing operation, the method logs a success message indicating that all
text has been cleared from the mesh manager.

Note: The clearing operation removes all text and mesh data from the mesh manager,
* effectively resetting it to its initial state.
* */
	public void clearAllTextFromManager()
	{
		// mIDCounter is left as is, so IDs issued after clearing do not collide with earlier ones.
		mTextGenerationList.clear();
		mGeneratedMeshList.clear();
		Log.d(TAG,"clearAllTextFromManager Success.");
	}
	/**
	 This method is responsible for removing a text from the mesh manager based on the
	 * provided mesh ID. It attempts to remove the corresponding text generation attributes from
	 * mTextGenerationList (if it exists) and the corresponding generated mesh from mGeneratedMeshList.
	 *
	 * If any exceptions occur during the removal process, the exceptions are caught,
	 * logged, and appropriate error messages are printed.
	 * */
	public void removeText(String MeshID)
	{
		try
		{
			Log.d(TAG,"Removing ID : "+MeshID);
            // Removing an unknown ID does nothing. ConcurrentHashMap rejects a null key with
            // NullPointerException, which is caught and logged below.
            mTextGenerationList.remove(MeshID);
			mGeneratedMeshList.remove(MeshID);
			Log.d(TAG,"removeText Exits.");
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
			Log.e(TAG,"[NullPointer] MeshID : "+MeshID+" "+e.getMessage());
		}
		catch (ClassCastException e)
		{
			e.printStackTrace();
			Log.e(TAG,"[ClassCast] MeshID : "+MeshID+" "+e.getMessage());
		}
		catch (UnsupportedOperationException e)
		{
			e.printStackTrace();
			Log.e(TAG,"[UnsupportedOperatedType] MeshID : "+MeshID+" "+e.getMessage());
		}
	}
	/**
	 This method is used to set the dimensions of the screen (the display area).
	 * It takes the width and height of the screen as parameters.

Inside the method, the mScreenWidth and mScreenHeight member variables
* are set to the provided values, respectively.
	 * */
	public void setScreenResolution(float width, float height){
		this.mScreenWidth = width;
		this.mScreenHeight = height;
	}

	/*
	* Private Methods for farming off the work to internal Logic.
	* */
	private ContourGenerator getContourGenerator( ArrayList<android.util.Pair<String, Integer>> mTextLineDataList,
												  Typeface mFontTypeInfo,
												  TextAttributes.Alignment mFontAlignment)
	{

		// Lines start at x 0 and y mScreenHeight / 2. mScreenHeight stays 0 until
		// setScreenResolution is called.
		ContourGenerator mContourGenerator = new ContourGenerator(
				mTextLineDataList,
				0.0f, mScreenHeight/2,
				mFontTypeInfo,
				mFontAlignment );
		mContourGenerator.setLineSpaceValue( mLineSpaceValue );
		mContourGenerator.setTextSizeFactor(mTextScaleFactor);
		return mContourGenerator;
	}

    private void extractTextData( ArrayList<android.util.Pair<String, Integer>> mTextLineDataList,
							Typeface mFontTypeInfo,
							TextAttributes.Alignment mFontAlignment,
							java.util.ArrayList<java.util.ArrayList<java.util.ArrayList<javax.vecmath.Vector3f>>> withboarder,
							float[] textSize, int[] textLength, float[] lineWidthsAll)
    {
        ArrayList< ArrayList<Vector3f> > mContourForFullText ;

        ContourGenerator mContourGenerator = getContourGenerator(mTextLineDataList, mFontTypeInfo, mFontAlignment);
        AtomicInteger spaceSize = new AtomicInteger(0);
        float tempTextSize = 0.0f;
        int tempTextLength = 0;

        ArrayList<Float> allTextSize = new ArrayList<>();
        ArrayList<Integer> allTextLength = new ArrayList<>();
        while( mContourGenerator.isNextLineAvailable() )
        {
            mContourForFullText = mContourGenerator.getNextLineContour();
            tempTextSize = mContourGenerator.getTextSizeForCurrentLine();
            allTextSize.add(tempTextSize);
            tempTextLength = mContourGenerator.getCurrentTextLength();
            allTextLength.add(tempTextLength);
            withboarder.add(mContourForFullText);
        }

        // This box spans all lines and supplies the center used for the vertical mirror below.
        RectF mFullTextRect = mContourGenerator.getFullBBox();
        float mTextCenterX = mFullTextRect.centerX();
        float mTextCenterY = mFullTextRect.centerY();

        // Mirror every contour point vertically around the text center
        for( int i=0; i< withboarder.size(); i++ )
        {
            ArrayList< ArrayList<Vector3f> > tempLine = withboarder.get(i);
            for( int j=0; j < tempLine.size() ; j++ )
            {
                ArrayList<Vector3f> Line = tempLine.get(j);
                for( int k=0; k < Line.size(); k++ )
                {
                    // This mirrors y about the box center, y' = 2c - y. With c 100, y 30 becomes
                    // 170, and the bounding box itself is unchanged.
                    Line.get(k).y = -(Line.get(k).y - mTextCenterY) + mTextCenterY;
                }
            }
        }

        for( int i=0; i< withboarder.size(); i++ )
        {
        }
        ArrayList<Float> lineWidths = mContourGenerator.getLineWidths();
        // The loop runs once per input line, so the generator must report at least that many sizes
        // and widths. Any extra lines are ignored.
        for ( int i=0; i<textSize.length; i++)
        {
            // Sizes are scaled by 4 before they go to the native engine, so 12 becomes 48.
            float adjustedSize= allTextSize.get(i)*4;
            textSize[i] = adjustedSize;
            textLength[i] = allTextLength.get(i);
            lineWidthsAll[i] = lineWidths.get(i);
        }

    }
	private ArrayList<MeshAttributes> createTextMesh(
			ArrayList< ArrayList< ArrayList< javax.vecmath.Vector3f > > > withboarder,
			float[] textSize,
			// per char info
			ArrayList< ArrayList< ArrayList<Integer> > > perCharInfo,
			// Extrusion
			float extrusionBoarderThickness,
			// colors
			ArrayList<float []> colorList,
			TextEngineManager.MODES flag)throws Exception
	{
		ArrayList<MeshAttributes> mMeshAttributes = new ArrayList<>(); // you can add all the relevant attribs if needed.
		float extrusionThickness;
		// FLAT_MODE ignores the requested thickness and always uses 200.
		if( flag == TextEngineManager.MODES.FLAT_MODE )
			extrusionThickness = 200;
		else
			extrusionThickness = extrusionBoarderThickness;

		MeshEngineNative GNCObj = new MeshEngineNative();
        /*
         * Throw the contour data into Mesh Native Engine to get the mesh
         * */
		long  pCharacterMeshEng;
		Log.d(TAG, "Character Mesh Feature");
		pCharacterMeshEng = GNCObj.GetCharWiseMeshEng(
				withboarder,
				textSize,
                perCharInfo,
				extrusionThickness, 1.0f, 3.0f, true,
				colorList,flag.getVal()-2
		);

        /*
         * Early Exit Condition
         * */
		if ( pCharacterMeshEng == 0 )
		{
			throw new Exception("Mesh Engine failed to create mesh");
		}
		try
		{
		int nPrimMesh = GNCObj.getNumOfCharacters(pCharacterMeshEng);
		if ( nPrimMesh == 0 )
		{
			throw new Exception("Mesh Engine created mesh with 0 primary contours.");
		}
		// One center is shared by every character mesh. updateAlignment divides by its fourth
		// component.
		float[] centerOfTransform = GNCObj.getEntireMeshCenter(pCharacterMeshEng);
		for (int i = 0; i<nPrimMesh; i++)
		{
			float []emJavaVertices = GNCObj.getCharacterMeshVertices(pCharacterMeshEng,i);
			int []emJavaIndexOrder = GNCObj.getCharacterMeshIndexOrder(pCharacterMeshEng,i);
			float[] emJavaTexCoordinate = GNCObj.getCharacterUVCoords(pCharacterMeshEng,i);
			float []emJavaNormalBuffer = GNCObj.getCharacterNormalBuffer(pCharacterMeshEng, i );
			float []emJavaTangentBuffer = GNCObj.getCharacterTangentBuffer(pCharacterMeshEng, i );
			float []emJavaColorBuffer = GNCObj.getCharacterColorBuffer(pCharacterMeshEng,i);
			float []emJavaMeshOffsets = GNCObj.getCharacterOffsets(pCharacterMeshEng,i);
			int lineID = GNCObj.getCharacterLineIndex(pCharacterMeshEng,i);
            /*
             * Writing the mesh file to obj file
             * */
			if( emJavaVertices==null || emJavaIndexOrder==null )
			{
				Log.e(TAG,"Mesh is empty. Index = "+i);
			}
			else {
				// Names carry the character index and a time to the second, so two builds within
				// the same second produce the same names.
				String fileName = "modelMesh_"+i+"_";
				Date date = new Date( System.currentTimeMillis() );
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
				String strDate = sdf.format(date);
				fileName += strDate+".obj";
				GNCObj.CreateMeshObjFile( "_Font23D", fileName,
						emJavaVertices,
						emJavaIndexOrder,
						emJavaTexCoordinate,
						emJavaNormalBuffer,
						emJavaTangentBuffer, false);
				try
				{
					MeshAttributes meshAttribs = new MeshAttributes();
					meshAttribs.setVertices(emJavaVertices);
					meshAttribs.setNormals(emJavaNormalBuffer);
					meshAttribs.setTangents(emJavaTangentBuffer);
					meshAttribs.setUVCoords(emJavaTexCoordinate);
					meshAttribs.setIndexOrder(emJavaIndexOrder);
					meshAttribs.setColorBuffer(emJavaColorBuffer);
					meshAttribs.setOffsets(emJavaMeshOffsets);
					meshAttribs.setLineID(lineID);
					meshAttribs.setTransformCenter(centerOfTransform);
					mMeshAttributes.add(meshAttribs);
				}
				catch (Exception E)
				{
					Log.e(TAG,"Error : "+E.getMessage());
				}
			}
		}
		}
		finally
		{
        /*
         * Native engine cleanup
         * */
		GNCObj.destroyCharacterEngine(pCharacterMeshEng);
		}
		return mMeshAttributes;
	}
	/**
	 * Ranges are inclusive. Out-of-range indices are skipped one at a time, and characters left
	 * with no points write no file.
	 */
	private void savePerCharacterData(ArrayList<int []> perCharInfo,
									  ArrayList< ArrayList<javax.vecmath.Vector3f> > perLineContour,
									  int lineNum)
	{
		ArrayList< ArrayList<javax.vecmath.Vector3f> > perCharContour ;
		for( int j=0; j<perCharInfo.size(); j++) {
			int [] tempPerCharInfo = perCharInfo.get(j);
			perCharContour = new ArrayList< ArrayList<javax.vecmath.Vector3f> >();
			for( int k= tempPerCharInfo[0]; k<=tempPerCharInfo[1]; k++ )
			{
				if( (k<0) || (k>=perLineContour.size()) )
					continue;
				perCharContour.add( perLineContour.get(k) );
			}
			if ( perCharContour.isEmpty() )
				continue;
			String fileName = "";
			fileName += "_line_";
			fileName += (lineNum+1);
			fileName += "_char_";
			fileName += (j+1);
			fileName += ".dat";
			Date date = new Date( System.currentTimeMillis() );
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			String strDate = sdf.format(date);
			TextFileUtils.writeContoursToFile( "_Font23D", strDate+fileName, perCharContour);
		}

	}
	/**
	 * Ranges are inclusive [start, end]. With 6 contours, {2,4} gives [2,3,4], while {4,6} or a
	 * reversed range is dropped whole, which moves every later character up one position.
	 */
	private ArrayList< ArrayList<Integer> > getPerCharacterInfo( ArrayList<int []> perCharInfo,
														 ArrayList< ArrayList<javax.vecmath.Vector3f> > perLineContour)
	{
        ArrayList< ArrayList<Integer> > mPerCharInfo = new ArrayList<>();
		for( int j=0; j<perCharInfo.size(); j++) {
			int [] tempPerCharInfo = perCharInfo.get(j);
			// Skip character ranges that fall outside the line's contours
			if((tempPerCharInfo[0]<0) || (tempPerCharInfo[0]>=perLineContour.size()) ||
					(tempPerCharInfo[1]<0) || (tempPerCharInfo[1]>=perLineContour.size()) ||
					(tempPerCharInfo[1]<tempPerCharInfo[0])){
				continue;
			}
			ArrayList<Integer> indVals = new ArrayList<>();
			for( int k= tempPerCharInfo[0]; k<=tempPerCharInfo[1]; k++ )
			{
				indVals.add( new Integer(k) );
			}
			mPerCharInfo.add(indVals);
		}
        return mPerCharInfo;
	}
	private ArrayList< ArrayList< ArrayList<Integer> > > extractClusteredContourData( ArrayList<String> inputText, Typeface fontType,
                                                         ArrayList< ArrayList<ArrayList<javax.vecmath.Vector3f>> >contour)
	{
		ArrayList< ArrayList< ArrayList<Integer> > > perLMCharInfo = new ArrayList<>();
		TextContourAnalyzer textAnalyzer;
		int lineNum=0;
        try
        {
            // One analyzer is built per contour line, reading inputText at the same index. An
            // exception ends the loop and null is returned.
            while (lineNum<contour.size()) {
                textAnalyzer = new TextContourAnalyzer(inputText.get(lineNum), fontType);
                Log.d(TAG,"LineNum : "+(lineNum+1)+
                        "Total number of contours are : "+
                        textAnalyzer.getTotalContours());
                /*
                 * Save Per Character Info
                 * */
                perLMCharInfo.add(getPerCharacterInfo(textAnalyzer.getPerCharacterContourInfo(), contour.get(lineNum)));
                lineNum ++;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d(TAG,"Error : "+e.getMessage());
            return null;
        }
		return perLMCharInfo;
	}
}
