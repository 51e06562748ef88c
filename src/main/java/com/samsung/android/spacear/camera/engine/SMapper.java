/*
 * Feeds ARCore frames into a native spatial mapper and mirrors its mesh into VizAR. create must
 * run first: it configures and starts SMapperNative, starts the shared task pool and builds the
 * relocalization estimator. Each processFrame call made while tracking passes relocalization poses
 * to the native side, integrates the depth image with the camera pose, and then queues an
 * SMapperRendererTask on the single-thread executor. That task runs drawFrame, which copies new or
 * resized native mesh chunks into MetaDataRawMesh nodes. When continuous affordance is on, it then
 * runs a hit test whose result goes to the listener and to the executor's future stack.
 */
package com.samsung.android.spacear.camera.engine;

import android.opengl.Matrix;
import android.util.Log;

import com.google.ar.core.ArImage;
import com.google.ar.core.Camera;
import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.NotYetAvailableException;
import com.samsung.android.arscene.metadata.MetaDataRawMesh;
import com.samsung.android.arscene.vizar.VizARProcessor;
import com.samsung.android.spacear.camera.interfaces.HitTestListener;
import com.samsung.relocalization_estimator.RelocalizationEstimator;
import com.samsung.smapper.SMapperNative;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Callable;

import javax.vecmath.AxisAngle4f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

class SMapper {

    private VizARProcessor mVizArProcessor;
    /**
     * Maps a mesh ID string to whether that chunk was new or updated in the latest drawFrame pass;
     * the new-chunk check reads only its keys.
     */
    private HashMap<String, Boolean> meshMap = new HashMap();
    /**
     * Maps a mesh ID string to the VizAR mesh built for it; the entry is reused and refilled
     * whenever the chunk changes.
     */
    private HashMap<String, MetaDataRawMesh> mSmapperMeshID_VizARMesh = new HashMap();
    /**
     * Maps a mesh ID string to the length of the vertex float array last sent, which is three
     * floats per vertex.
     */
    private HashMap<String, Integer> mMeshID_VertexCount = new HashMap();
    /**
     * Holds the IDs whose node was added to VizAR, which happens only when the data passed
     * isMeshDataValid; later updates call nUpdateGameNode for these and nAddObjectByAnchor for the
     * rest.
     */
    private HashSet<String> mAddedMeshIDs = new HashSet<>();

    /**
     * Screen point for the hit test, changed by setHitTestPosition and read each time a renderer
     * task is built.
     */
    private float mHitTextX = 0.3f;
    private float mHitTestY = 0.5f;

    /**
     * performHitTest drops any hit farther than this from the camera position, in ARCore pose
     * units (meters).
     */
    private final float mMaxHitTestDistance = 4.0f;
    /**
     * Grows with every created mesh and is part of each node ID, so every new node gets a distinct
     * name.
     */
    private int mMeshCounter = 0;
    private static String TAG = "SMapper";

    private RelocalizationEstimator relocalizationEstimator=null;
    /**
     * Column-major 4x4 pose of the latest known relocalization; it is identity until one is
     * detected and is overwritten in place by processFrame.
     */
    private float[] mRelocalizationMatrix;
    /**
     * Off by default, so drawFrame skips all mesh work until setFeatureMeshDataUsage(true) is
     * called.
     */
    private boolean mRouteMeshDataToRender = false;

    SMapper(){
        mRelocalizationMatrix = new float[16];
    }

    public void create(VizARProcessor mVizARProcessor) {
        this.mVizArProcessor = mVizARProcessor;
        // The configuration calls must come before init.
        SMapperNative.create(60);
        SMapperNative.setGeneratedData(3);

        SMapperNative.setPoseFilteringEnabled(true);

        SMapperNative.init();
        // Starts the shared single-thread pool that processFrame submits renderer tasks to; a
        // second create keeps the existing pool.
        TaskExecutor.getInstance().createThreadPool();

        //Init relocalizationEstimation

        relocalizationEstimator = new RelocalizationEstimator(0.4f, 200, 0.25f, 4, 3000000000L);
        Matrix.setIdentityM(mRelocalizationMatrix,0);
    }

    /**
     * Releases only the native mapper; the shared thread pool keeps running.
     */
    public void destroy() {
        SMapperNative.destroy();
    }

    /**
     * Runs on the executor thread through SMapperRendererTask. The tracking check comes first, so
     * losing tracking notifies the estimator even when mesh routing is off.
     */
    public void drawFrame(Camera camera) {

        if (camera.getTrackingState() != TrackingState.TRACKING) {
            relocalizationEstimator.setOnTrackingLost(true);
            return;
        }

        if(!mRouteMeshDataToRender){
            return;
        }

        int CHUNKS = 0;
        int TRIS = 0;
        boolean locked = false;
        try {
            Pose cameraPosition = camera.getDisplayOrientedPose();
            // The mesh count and the per-index getters below read the chunk set that this call
            // selects for the pose.
            SMapperNative.getVisibleMesh(cameraPosition.tx(), cameraPosition.ty(), cameraPosition.tz(), cameraPosition.qx(), cameraPosition.qy(), cameraPosition.qz(), cameraPosition.qw());
            // The lock keeps the native mesh from changing while chunks are read by index. The
            // flag lets finally release the lock only when an exception left it held.
            SMapperNative.LockMeshUpdate();
            locked = true;
            int meshSize = SMapperNative.getMeshesCount(false);
            Log.v(TAG, "SMapper Mesh size = " + meshSize);
            for (int i = 0; i < meshSize; i++) {
                int[] meshID = SMapperNative.getMeshId(i, false);
                boolean isMeshUpdated = SMapperNative.isMeshUpdated(i, false);
                String meshIdString = meshIdToString(meshID);
                Log.v(TAG, "SMapper Mesh ID = " + meshIdString);
                MetaDataRawMesh newMesh = null;
                boolean isNewMesh = false;
                // A chunk counts as new unless both maps know its ID, so an ID missing from either
                // map gets a fresh VizAR mesh.
                if (meshMap.containsKey(meshIdString) && mSmapperMeshID_VizARMesh.containsKey(meshIdString)) {
                    isNewMesh = false;
                    newMesh = mSmapperMeshID_VizARMesh.get(meshIdString);
                } else {
                    meshMap.put(meshIdString, true);
                    isNewMesh = true;
                }

                // Known chunks that the native side did not update are skipped, and their flag is
                // set to false.
                if (!isMeshUpdated && !isNewMesh) {
                    meshMap.put(meshIdString, false);
                    continue;
                }
                SMapperNative.getVerticesArraySize(i, false);
                int indicesArraySize = SMapperNative.getIndicesArraySize(i, false);
                // Sums index counts, three per triangle, which is why the log below divides by
                // three; 300 indices are reported as 100 triangles.
                TRIS += indicesArraySize;
                float chunk_vertices[] = SMapperNative.getVerticesArray(i, false);
                short chunk_indices[] = SMapperNative.getIndicesArray(i, false);

                // VizAR takes int indices, so convert
                int[] chunk_indices_int = new int[chunk_indices.length];
                for (int k=0;k<chunk_indices.length;k++){
                    chunk_indices_int[k]=(int)chunk_indices[k];
                }

                // Each vertex uses three floats, so a 30-float array gives 10 vertices, 30 normal
                // floats, 20 UV floats and 40 color floats.
                int vertexCount = chunk_vertices.length / 3;
                float chunk_normals[] = SMapperNative.getNormalsArray(i, false);
                // Without native normals, a zero-filled array of matching size is used, so
                // isMeshDataValid still passes whenever there are vertices.
                if (chunk_normals == null || chunk_normals.length < 1)
                    chunk_normals = new float[vertexCount * 3]; // Fake normal

                float[] chunk_uvs = new float[vertexCount * 2];
                float[] chunk_colors = new float[vertexCount * 4];

                float[] penColor1 = new float[]{1.0f, 1.0f, 1.0f,0.25f};
                float[] m = new float[16];
                Matrix.setIdentityM(m,0);

                // Each new node ID combines the running counter and the mesh ID; the first mesh
                // with ID 1,2,3 becomes "SRPlane_0_1,2,3_".
                if (isNewMesh) {
                    newMesh = new MetaDataRawMesh.Builder()
                            .setNodeID("SRPlane_" + mMeshCounter + "_" + meshIdString + "_")
                            .setPenColor(penColor1)
                            .setAnchorType(1)
                            .setPenType(12, -1)
                            .build();


                    mMeshCounter++;
                    mSmapperMeshID_VizARMesh.put(meshIdString, newMesh);
                    mMeshID_VertexCount.put(meshIdString, chunk_vertices.length);
                    newMesh.setVertex(chunk_vertices.length / 3, chunk_vertices, chunk_normals, chunk_colors, chunk_uvs);
                    newMesh.setIndices(chunk_indices_int);

                    // An empty chunk still gets a stored mesh but stays out of mAddedMeshIDs, so a
                    // later update that carries data adds it.
                    if (isMeshDataValid(chunk_vertices, chunk_normals, chunk_indices_int)) {
                        mVizArProcessor.nAddObjectByAnchor(13, newMesh.getNativeHandle(), m, false );
                        mAddedMeshIDs.add(meshIdString);
                    }


                } else {
                    if (isMeshUpdated) {
                        // The stored and compared value is the float count (three per vertex), not
                        // the vertex count. Index-only changes with the same float count are not
                        // pushed to VizAR once the node has been added.
                        int oldVertexCount = mMeshID_VertexCount.get(meshIdString);
                        int newVertexCount = chunk_vertices.length;
                        boolean isAdded = mAddedMeshIDs.contains(meshIdString);
                        // For example, 90 stored floats against 120 now triggers nUpdateGameNode
                        // on an added node, while a node not yet added is retried even when the
                        // counts match.
                        if (oldVertexCount != newVertexCount || !isAdded) {
                            mMeshID_VertexCount.put(meshIdString, chunk_vertices.length);

                            // Update the mesh data only if the vertices size has been changed or the node is not added yet.
                            Log.i(TAG, "updatedVizProcessorId " + newMesh + "oldVertexCount " + oldVertexCount +" newVertexCount "+ newVertexCount );
                            newMesh.setVertex(chunk_vertices.length / 3, chunk_vertices, chunk_normals, chunk_colors, chunk_uvs);
                            newMesh.setIndices(chunk_indices_int);

                            if (isMeshDataValid(chunk_vertices, chunk_normals, chunk_indices_int)) {
                                if (isAdded) {
                                    mVizArProcessor.nUpdateGameNode(13,0, newMesh.getNativeHandle());
                                } else {
                                    mVizArProcessor.nAddObjectByAnchor(13, newMesh.getNativeHandle(), m, false );
                                    mAddedMeshIDs.add(meshIdString);
                                }
                            }

                        }
                    }
                }
            }
            CHUNKS = meshSize;

            // Unlocks on the normal path and clears the flag so that finally does not unlock a
            // second time.
            SMapperNative.UnlockMeshUpdate();
            locked = false;
            Log.v(TAG, "SMapper Chunks = " + CHUNKS + " Triangles = " + TRIS / 3);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (locked) {
                SMapperNative.UnlockMeshUpdate();
            }
        }
    }

    /**
     * Returns the live array, not a copy, so callers see each later relocalization that
     * processFrame writes into it.
     */
    public float[] getRelocalizationMatrix(){
        return mRelocalizationMatrix;
    }

    /**
     * x and y are the screen point and the remaining arguments are the camera pose. Returns the
     * native array, read as the hit point in elements 0 to 2 and its normal in 3 to 5. Returns
     * null when the processor is missing, the native test finds nothing, the hit is too far away,
     * or the surface filter rejects it.
     */
    public float[] performHitTest(float x, float y, float tx, float ty, float tz, float qx, float qy, float qz, float qw, int anchorType) {
        // Hit test needs the VizAR processor.
        if(mVizArProcessor == null ){
            return null;
        }
        Log.i(TAG,"performHitTest");
        float[] hit_result = SMapperNative.getHitTest(x, y, tx, ty, tz, qx, qy, qz, qw);
        if (hit_result == null) {
            Log.i(TAG,"performHitTest Smapper HitTest failed");
            return hit_result;
        } else {
            float distx = tx - hit_result[0];
            float disty = ty - hit_result[1];
            float distz = tz - hit_result[2];

            // distance threshold for hit test
            double distance = Math.sqrt(Math.pow(distx, 2) + Math.pow(disty, 2) + Math.pow(distz, 2));
            Log.i(TAG,"performHitTest distanceToHitPoint " + distance);
            if (distance > mMaxHitTestDistance ) {
                Log.i(TAG,"performHitTest hitTestFiltered hittest too far");
                return null;
            }

            // Type 2 accepts only upward-facing surfaces, type 8 accepts any surface, and every
            // other type returns null.
            if (anchorType == 2) {

                // Normal filter. The floor should be horizontal.
                Log.d(TAG, "performHitTest result3 : " + hit_result[3] + " result4 : " + hit_result[4] + " result5: " + hit_result[5]);
                Vector3f normal = new Vector3f();
                normal.x = hit_result[3];
                normal.y = hit_result[4];
                normal.z = hit_result[5];

                // After normalizing, a y above 0.7 keeps normals within about 45 degrees of
                // straight up: 0,1,0 passes, while 1,0.5,0 normalizes to a y of 0.447 and fails.
                normal.normalize();
                if (normal.y > 0.7) {
                    return hit_result;
                }
                else{
                    Log.i(TAG,"performHitTest hitTestFiltered InCorrect Normals");
                    return null;
                }
            }
            else if (anchorType == 8) {
                Log.i(TAG,"performHitTest anchorType SURFACE_ANY");
                return hit_result;
            } else {
                Log.i(TAG,"performHitTest unsupported case");
                return null;
            }
        }
    }
    /**
     * Callable run on the executor. It first calls drawFrame; then, only when continuous
     * affordance is on, it runs a hit test at the stored screen point for the given surface type.
     * It returns the hit array or null, which getHitTestResult later reads from its future.
     */
    class SMapperRendererTask implements Callable {
        private Camera mCamera;
        private VizARProcessor mRendererVizARProcessor;
        private final float mX;
        private final float mY;
        private final int mSurfaceType;
        private final HitTestListener mHitTestListener;
        SMapperRendererTask(Camera camera,
                            VizARProcessor vizARProcessor,
                            float x, float y,
                            int surfaceType,
                            HitTestListener hitTestListener) {
            mCamera = camera;
            mRendererVizARProcessor = vizARProcessor;
            mX = x;
            mY = y;
            mSurfaceType = surfaceType;
            mHitTestListener = hitTestListener;
        }
        public float[] call(){
            Log.i(TAG, "SmapperTask Running");
            drawFrame(mCamera);
            if(mRendererVizARProcessor.getContinousAffordance()) {
                Pose pose = mCamera.getDisplayOrientedPose();

                // Turns the camera rotation by 90 degrees about its own z axis, the same
                // adjustment processFrame applies before integrating depth, so the hit test uses
                // the pose the map was built with.
                Quat4f rotation = new  Quat4f(pose.qx(),pose.qy(), pose.qz(), pose.qw() );
                Quat4f adjust = new Quat4f();
                adjust.set(new AxisAngle4f(0.0f, 0.0f, 1.0f, (float)Math.toRadians(90.0f)));
                rotation.mul(adjust);
                float m[] = performHitTest(mX, mY, pose.tx(), pose.ty(), pose.tz(), rotation.x, rotation.y, rotation.z, rotation.w, mSurfaceType);
                // The listener also receives null when the hit fails or is filtered out.
                if (mHitTestListener != null) {
                    mHitTestListener.onHitTestComplete(m);
                }

                if (m != null) {
                    Log.i(TAG,"hit_test_result Smapper" + m[0] + " " + m[1] + " " + m[2]);
                } else {
                    Log.i(TAG,"hit_test_result Smapper failed");
                }
                return m;
            }
            // Without continuous affordance, the future holds null.
            return null;
        }
    }

    /**
     * Returns at once unless tracking. Relocalization is checked on every tracked frame, but depth
     * integration and the renderer task start only after the estimator reports ready.
     */
    public void processFrame(Session session, Camera camera, Frame frame, int anchorType, HitTestListener hitTestListener) {
        Log.i(TAG,"processFrame");
        if (camera.getTrackingState() != TrackingState.TRACKING) {
            return;
        }

       Pose relocalizationPosition = relocalizationEstimator.processFrame(session, frame);
        // Any result other than Pose.IDENTITY counts as a relocalization: it is handed to the
        // native mapper, and the value the mapper stores is read back into the matrix.
        if(!relocalizationPosition.equals(Pose.IDENTITY)){
            Log.i(TAG, "Relocalization detected");
            SMapperNative.setKnownRelocalization(relocalizationPosition.tx(),relocalizationPosition.ty(),relocalizationPosition.tz(),relocalizationPosition.qx(),relocalizationPosition.qy(),relocalizationPosition.qz(),relocalizationPosition.qw());

            // Position comes first, then the quaternion x, y, z, w, in the same order as passed
            // in.
            float[] relocatedPosition = SMapperNative.getKnownRelocalization();
            float[] position = {relocatedPosition[0],relocatedPosition[1],relocatedPosition[2]};
            float[] rotation = {relocatedPosition[3],relocatedPosition[4],relocatedPosition[5],relocatedPosition[6]};

            Pose relocatedPose = new Pose(position, rotation);
            // toMatrix writes column-major, so the translation sits in elements 12 to 14, which
            // the log reads.
            relocatedPose.toMatrix(mRelocalizationMatrix,0);
            Log.i(TAG, "Relocalization Position = " + mRelocalizationMatrix[12]+" "+mRelocalizationMatrix[13]+" "+mRelocalizationMatrix[14]);
        }

        if(relocalizationEstimator.isReady()){
            ArImage acquiredDepthImage = null;
            try {
                // On early frames this throws NotYetAvailableException; that case only logs a
                // warning, and the renderer task below is still queued.
                acquiredDepthImage = (ArImage) frame.acquireDepthImage();

                int width = acquiredDepthImage.getWidth();
                int height = acquiredDepthImage.getHeight();

                ByteBuffer depthData = acquiredDepthImage.getPlanes()[0].getBuffer();

                // Intrinsics are sent again on every integrated frame, pairing the color image's
                // intrinsics with this depth size.
                setCameraIntrinsics(camera, width, height);

                Pose cameraPosition = camera.getDisplayOrientedPose();
                Quat4f rotation = new  Quat4f(cameraPosition.qx(),cameraPosition.qy(), cameraPosition.qz(), cameraPosition.qw() );
                Quat4f adjust = new Quat4f();
                adjust.set(new AxisAngle4f(0.0f, 0.0f, 1.0f, (float)Math.toRadians(90.0f)));
                rotation.mul(adjust);
                // Uses the same 90-degree z adjustment as the hit test, together with the depth
                // image timestamp.
                SMapperNative.integrateData(null,depthData,cameraPosition.tx(),cameraPosition.ty(),cameraPosition.tz(),rotation.x,rotation.y,rotation.z,rotation.w,acquiredDepthImage.getTimestamp());
            }
            catch (NotYetAvailableException e) {
                Log.w(TAG, "Depth image not yet available");
            } catch (Exception e) {
                Log.e(TAG, "Error, "+e.getMessage());
                e.printStackTrace();
            }
            finally {
                // Closing in finally releases the image on every path, including failures after it
                // was acquired.
                if (acquiredDepthImage != null) {
                    acquiredDepthImage.close();
                }
            }

            // Captures the hit point as it is at submit time; the listener will be called on the
            // executor thread.
            SMapperRendererTask rendererTask = new SMapperRendererTask(camera,  mVizArProcessor, mHitTextX, mHitTestY, anchorType, hitTestListener);
            // Dropped silently if the pool is missing or terminated; otherwise its future is
            // pushed for getHitTestResult.
            TaskExecutor.getInstance().submitIfAlive(rendererTask);

        }
    }

    public void setFeatureMeshDataUsage(boolean shouldRouteToRender){
        mRouteMeshDataToRender = shouldRouteToRender;
    }

    void setHitTestPosition(float x, float y) {
        mHitTextX = x;
        mHitTestY = y;
    }

    /**
     * True only when the vertex, normal and index arrays are all non-empty; the counts are array
     * lengths.
     */
    private boolean isMeshDataValid(float[] chunk_vertices, float[] chunk_normals, int[] chunk_indices) {
        int vertexCount = chunk_vertices.length;
        int normalCount = chunk_normals.length;
        int indexCount = chunk_indices.length;
        Log.i(TAG, "isMeshDataValid vertexCount "+ vertexCount + " normalCount: "+ normalCount + " indexCount " + indexCount);
        return !(vertexCount <= 0 || normalCount <= 0 || indexCount <= 0);
    }

    /**
     * Needs at least three ints: the ID 4,-1,0 becomes "4,-1,0", which is the key used in every
     * map.
     */
    private String meshIdToString(int[] mesh_id) {
        return String.format("%d,%d,%d", mesh_id[0], mesh_id[1], mesh_id[2]);
    }

    /**
     * Focal length, principal point and image size come from the camera image intrinsics, and the
     * depth image size is passed alongside them.
     */
    private void setCameraIntrinsics(Camera camera, int depthWidth, int depthHeight) {
            CameraIntrinsics cameraIntrinsics = camera.getImageIntrinsics() ;
            float[] focalLength = new float[2];
            float[] principalPoint = new float[2];
            int[] imageDimensions = new int[2];
            cameraIntrinsics.getFocalLength(focalLength,0);
            cameraIntrinsics.getPrincipalPoint(principalPoint,0);
            cameraIntrinsics.getImageDimensions(imageDimensions,0);
            SMapperNative.setCameraIntrinsics(imageDimensions[0], imageDimensions[1],focalLength[0], focalLength[1],
                principalPoint[0], principalPoint[1], depthWidth, depthHeight);
    }

}
