/*
 * Holds the geometry buffers of one mesh along with its line number, 2D offsets and a transform
 * center. Each array setter ignores null and stores its own copy, so later edits to the caller's
 * array do not reach the mesh. The fields are public, though, and direct assignment bypasses that
 * copy. setOffsets writes the same pair into both the private offsets and the public
 * meshOffsetX/meshOffsetY.
 */
package com.zentetra.vig.research.doodle.textengine;

import java.util.Arrays;

public class MeshAttributes {

    public float[] vertices;               // Array of vertices
    public float[] uvCoords;               // Array of texture coordinates
    public float[] tangents;               // Array of tangents
    public int[] indexOrder;               // Array of index order
    public float[] normals;                // Array of face normals
    public int lineID;                     // Line ID
    /**
     * Stays null until setColorBuffer receives a non-null array.
     */
    public float[] colorBuffer = null;
    private float offsetX, offsetY;        // Mesh offsets

    public void setVertices(float[] vertices) {
        if(vertices == null) return;
        this.vertices = Arrays.copyOf(vertices, vertices.length) ;
    }

    public void setUVCoords(float[] uvCoords) {
        if(uvCoords == null) return;
        this.uvCoords = Arrays.copyOf(uvCoords, uvCoords.length);
    }

    public void setTangents(float[] tangents) {
        if(tangents == null) return;
        this.tangents = Arrays.copyOf(tangents, tangents.length);
    }

    public void setIndexOrder(int[] indexOrder) {
        if(indexOrder == null) return;
        this.indexOrder = Arrays.copyOf(indexOrder, indexOrder.length);
    }

    public void setNormals(float[] normals) {
        if(normals == null) return;
        this.normals = Arrays.copyOf(normals, normals.length);
    }

    public void setColorBuffer(float[] colorBuffer) {
        if(colorBuffer == null) {
            return;
        }
        this.colorBuffer = Arrays.copyOf(colorBuffer, colorBuffer.length);
    }

    /**
     * Expects exactly [x, y]; a null array throws NullPointerException at the length check.
     * Because meshOffsetX/Y are public, they can later differ from getOffsetX/getOffsetY.
     */
    public void setOffsets(float[] offsets) throws Exception {
        if(offsets.length != 2) throw new Exception("Offsets array length should be 2");
        this.offsetX = offsets[0];
        this.offsetY = offsets[1];
        this.meshOffsetX = this.offsetX;
        this.meshOffsetY = this.offsetY;
    }

    public void setLineID(int lineIndex) throws Exception {
        // Only -1 is rejected; other negative values are stored.
        if(lineIndex == -1) throw new Exception("Line index cannot be -1");
        this.lineID = lineIndex;
    }

    private float[] tfmCenter;
    public float meshOffsetX, meshOffsetY;

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setTransformCenter(float []  tfmCenter){
        // Keeps the caller's reference without copying, unlike the other setters, so later edits
        // to that array show through getTransformCenter.
        this.tfmCenter = tfmCenter;
    }

    public float[] getTransformCenter(){
        return tfmCenter;
    }

}
