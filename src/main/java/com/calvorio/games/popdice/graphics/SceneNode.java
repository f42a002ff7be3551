/*
 * Renders one mesh at a transform taken from an attached rigid body, or else from a stored
 * position with a fixed orientation. Each draw pushes the GL matrix, multiplies in that transform,
 * draws and pops, so callers' matrices are left unchanged. A positive blur level also replays
 * earlier transforms as translucent copies of the shadow mesh, which needs a rigid body and a
 * shadow mesh set beforehand. drawShadow puts a caller-supplied matrix ahead of the same
 * transform.
 */
package com.calvorio.games.popdice.graphics;

import com.calvorio.games.popdice.physics.RigidBody;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class SceneNode {

    private Mesh mShadow;
    private Mesh mMesh;
    private RigidBody rigidBody = null;
    private int mBlurLevel = 0;
    private float[] mBlurColor = new float[4];
    /**
     * Ring buffer of earlier transforms, allocated by setBlurLevel.
     */
    private float[][] mBlurMatrices;
    /**
     * Only grows; every use takes it modulo mBlurLevel.
     */
    private int mMatrixCounter = 0;
    private float pos_x = 0f;
    private float pos_y = 0f;
    private float pos_z = 0f;

    private static final float MIN_LIN_VEL_FOR_BLUR = 14.0f;
    private static final float MIN_ANG_VEL_FOR_BLUR = 14.0f;

    public SceneNode(Mesh mesh){
        mMesh = mesh;
    }

    public void draw(GL10 gl){
        gl.glPushMatrix();
        float[] matrix = getTransform(gl);
        gl.glMultMatrixf(FloatBuffer.wrap(matrix));
        mMesh.draw(gl);
        gl.glPopMatrix();
        // Trails are drawn after the pop, so each trail uses only its stored matrix, not this
        // frame's transform as well.
        if (mBlurLevel > 0){
            drawBlur(gl, matrix);
        }
    }

    public void draw(GL10 gl, String material){
        gl.glPushMatrix();
        float[] matrix = getTransform(gl);
        gl.glMultMatrixf(FloatBuffer.wrap(matrix));
        mMesh.draw(gl, material);
        gl.glPopMatrix();
        if (mBlurLevel > 0){
            drawBlur(gl, matrix);
        }
    }

    public void drawShadow(GL10 gl, float[] shadowMat){
        gl.glPushMatrix();
        // The shadow matrix goes on first, so it acts on the mesh after the node transform has
        // placed it.
        gl.glMultMatrixf(shadowMat, 0);
        float[] matrix = getTransform(gl);
        gl.glMultMatrixf(FloatBuffer.wrap(matrix));
        mShadow.draw(gl);
        gl.glPopMatrix();

    }

    private void drawBlur(GL10 gl, float[] matrix){
        double linvel = rigidBody.getLinearVelocity();
        double angvel = rigidBody.getAngularVelocity();
        // Either speed above its threshold turns on the trails.
        if (linvel > MIN_LIN_VEL_FOR_BLUR || angvel > MIN_ANG_VEL_FOR_BLUR) {
            // enable blend and disable lighting
            for (int i=0; i<mBlurLevel; i++){
                gl.glEnable(GL10.GL_BLEND);
                gl.glDisable(GL10.GL_LIGHTING);
                // Alpha shrinks with i: 0.15, then 0.075, then 0.05.
                gl.glColor4f(mBlurColor[0], mBlurColor[1], mBlurColor[2], (15f/100f)*(1f/(i+1)));
                gl.glPushMatrix();
                // With level 3 and counter 5, this reads slots 2, 0 and 1.
                float[] innerMatrix = mBlurMatrices[(mMatrixCounter + i)%mBlurLevel];
                gl.glMultMatrixf(FloatBuffer.wrap(innerMatrix));
                mShadow.draw(gl);
                gl.glPopMatrix();
                // re-enable lighting and disable blend
                gl.glDisable(GL10.GL_BLEND);
                gl.glEnable(GL10.GL_LIGHTING);
            }
        }
        // store the most recent transform matrix (ring buffer)
        mBlurMatrices[mMatrixCounter%mBlurLevel] = matrix;
        mMatrixCounter++;
    }

    public void setRigidBody(RigidBody body){
        rigidBody = body;
    }

    public RigidBody getRigidBody(){
        return rigidBody;
    }

    private float[] getTransform(GL10 gl){
        float[] matrix;
        if (rigidBody != null){
            double[] transform = rigidBody.getTransformMatrix();
            matrix = new float[16];
            for (int i=0; i<16; i++){
                matrix[i] = (float)transform[i];
            }
            // Elements 12 to 14 are the translation in GL column-major order, so the stored
            // position follows the body.
            setPosition(matrix[12], matrix[13], matrix[14]); // TODO: do internally
        } else {
            // fixed orientation, translated to the stored position
            matrix = new float[]{
                    0,     0,     1,   0,
                    1,     0,     0,   0,
                    0,     1,     0,   0,
                    pos_x, pos_y, pos_z, 1};
        }
        return matrix;
    }

    public void setPosition(float x, float y, float z){
        pos_x = x;
        pos_y = y;
        pos_z = z;
    }

    public float[] getPosition(){
        return new float[]{pos_x, pos_y, pos_z};
    }

    public Mesh getMesh(){
        return mMesh;
    }

    public void setShadowMesh(Mesh shadow){
        mShadow = shadow;
    }

    public void setBlurLevel(int level){
        mBlurLevel = level;
        // Reallocating clears the stored history; a level of 0 turns the trails off.
        mBlurMatrices = new float[level][16];
    }

    public void setBlurColor(float[] color){
        mBlurColor = color;
    }
}
