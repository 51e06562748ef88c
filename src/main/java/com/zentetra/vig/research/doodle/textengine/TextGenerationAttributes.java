/*
 * Holds the user's text-generation request (lines, per-line sizes, colors, extrusion depth, font,
 * alignment and mode) in public fields. The constructor stores the lists as given and pads a
 * one-color list with a null second entry. sanityChecker then validates the fields in a fixed
 * order, and the first failing check's exception reaches the caller.
 */
package com.zentetra.vig.research.doodle.textengine;

import android.graphics.Typeface;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class TextGenerationAttributes {
  /**
   * One entry per text line; lineSize must line up with it index for index.
   */
  public ArrayList<String> inputText;
  public ArrayList<Integer> lineSize;
  /**
   * Holds one or two RGBA-style arrays; a null second entry means a single color.
   */
  public ArrayList<float[]> colors;
  public float extrusionThickness;
  public Typeface fontType;
  public TextAttributes.Alignment fontAlignment;
  public TextEngineManager.MODES featureMode;
  /**
   * Not set by the constructor, so it stays null until assigned directly.
   */
  public float[] lineWidths;

  public TextGenerationAttributes(ArrayList<String> iText, ArrayList<Integer> lSize,
                                  ArrayList<float[]> color, float extThickness,
                                  Typeface fType, TextAttributes.Alignment fAlignment,
                                  TextEngineManager.MODES fMode) {
    inputText = iText;
    lineSize = lSize;
    colors = color;
    extrusionThickness = extThickness;
    fontType = fType;
    fontAlignment = fAlignment;
    featureMode = fMode;
    // Padding makes colors.get(1) always indexable afterwards, which printInput and callers
    // passing two colors rely on; note this also changes the caller's list.
    if (colors.size() == 1) {
      colors.add(null);
    }
  }

  /**
   * Passes when at least one line has a non-empty string, so ["", "Hi"] is accepted but ["", ""]
   * and an empty list are rejected.
   */
  public void checkInputText() throws Exception {
    if (inputText.size() == 0) throw new Exception("Size of text list is 0");
    boolean isText = false;
    for (int i = 0; i < inputText.size(); ++i) {
      if (inputText.get(i).length() != 0) {
        isText = true;
        break;
      }
    }
    if (!isText) throw new Exception("No text character in the input.");
  }

  public void checkSizeArray() throws Exception {
    if (inputText.size() != lineSize.size()) throw new Exception("Size of text and"
                                                                 + " line-size list doesnot match");
  }

  /**
   * Counts null entries too, so a padded single color (size 2) passes.
   */
  public void checkColor() throws Exception {
    if (colors.size() > 2 || colors.size() < 1) throw new Exception("Number of colors should be"
                                                                    + " >=1 or <=2. Please check.");
  }

  /**
   * Exactly five modes are accepted; any other MODES value throws.
   */
  public void checkModes() throws Exception {
    if (featureMode != TextEngineManager.MODES.EXTRUSION_MODE_CONTRAST &&
        featureMode != TextEngineManager.MODES.EXTRUSION_MODE_SINGLE &&
        featureMode != TextEngineManager.MODES.EXTRUSION_MODE_DARK &&
        featureMode != TextEngineManager.MODES.FLAT_MODE &&
        featureMode != TextEngineManager.MODES.TEXTURE_MODE) {
      throw new Exception("Only Extrusion Modes, Flat mode and Texture Mode are supported. "
                          + "Please check input.");
    }
  }

  /**
   * Runs the checks in order text, sizes, colors, modes and rethrows the first failure unchanged.
   */
  public void sanityChecker() throws Exception {
    try {
      checkInputText();
      checkSizeArray();
      checkColor();
      checkModes();
    } catch (Exception e) {
      throw e;
    }
  }

  public void setFontAlignment(TextAttributes.Alignment fAlignment) {
    fontAlignment = fAlignment;
  }

  public void printInput(String TAG) {
    for (int i = 0; i < inputText.size(); ++i) {
      Log.d(TAG, "Line No. : " + i + " Text : " + inputText.get(i));
    }
    // Prints the second color only when it is non-null, which covers the padded single-color case.
    Log.d(TAG, "Color1 and Color2 are : "+Arrays.toString(colors.get(0)) + (colors.get(1)!= null?" "+Arrays.toString(colors.get(1)):" "));
    Log.d(TAG, "Extrusion Thickness " + extrusionThickness + " font-type " + fontType.toString());
    Log.d(TAG, "Feature Mode " + featureMode.toString());
  }
};
