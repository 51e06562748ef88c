/*
 * Lists the eight compass moves, two rotations, and the stay, no-suggestion, zoom and move
 * choices.
 */
package co.miveza.mgcsc.entities;

public enum Direction {
	right, rightUp, up, leftUp, left, leftDown, down, rightDown, rotateCW, rotateCCW, stay, noSuggestion,
	zoomIn, zoomOut, move
}
