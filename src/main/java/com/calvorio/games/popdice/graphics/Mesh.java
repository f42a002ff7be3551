/*
 * Turns parsed mesh arrays into GPU vertex buffer objects and draws them one material part at a
 * time. The constructor scales the vertices and copies vertices, normals, UVs and one index list
 * per part into direct native-order buffers. The first draw(GL10) uploads these through
 * SceneManager.bindBuffer and keeps only the buffer ids. Each part is then drawn by draw(GL10,
 * String), which binds the shared vertex, normal and texture-coordinate buffers, that part's index
 * buffer, its textures and its material colours before drawing the triangles.
 */
package com.calvorio.games.popdice.graphics;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Mesh {

    private int mVertexBufferId;
    private int mNormalBufferId;
    private int mTextureBufferId;
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mNormalBuffer;
    private FloatBuffer mTextureBuffer;
    /**
     * Per-part index buffers. They are kept after upload because draw uses each buffer's limit as
     * the index count.
     */
    private HashMap<String, CharBuffer> mIndexMap = new HashMap<String, CharBuffer>();
    /**
     * Once true, the client-side vertex buffers are gone, so this must not go back to false
     * without rebuilding them.
     */
    private boolean buffersInitialized = false;
    /**
     * Part names in the order they are drawn.
     */
    private String[] mMaterialList;
    private HashMap<String, Integer> mIndexBufferIdMap = new HashMap<String, Integer>();
    private HashMap<String, Material> mMaterialMap;

    /**
     * Scales vertices in place, so the caller's array changes, e.g. scale 0.5 turns 4.0 into
     * 2.0.
     */
    public Mesh(float[] vertices, float[] normals, float[] uvs,
            HashMap<String, char[]> indices, HashMap<String, Material> materials, float scale)
    {
        for(int i=0; i<vertices.length; i++)
        {
            vertices[i] = vertices[i] * scale;
        }
        
        // GL reads from direct buffers in native byte order; each float takes 4 bytes.
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        mVertexBuffer = vbb.asFloatBuffer();
        mVertexBuffer.put(vertices);
        ((Buffer) mVertexBuffer).position(0);

        ByteBuffer nbb = ByteBuffer.allocateDirect(normals.length * 4);
        nbb.order(ByteOrder.nativeOrder());
        mNormalBuffer = nbb.asFloatBuffer();
        mNormalBuffer.put(normals);
        ((Buffer) mNormalBuffer).position(0);

        if(uvs == null)
        {
            // A mesh without UVs gets an empty buffer, so the upload and the texture-coordinate
            // pointer still have a buffer to use.
            uvs = new float[]{};
        }
        ByteBuffer uvbb = ByteBuffer.allocateDirect(uvs.length * 4);
        uvbb.order(ByteOrder.nativeOrder());
        mTextureBuffer = uvbb.asFloatBuffer();
        mTextureBuffer.put(uvs);
        ((Buffer) mTextureBuffer).position(0);

        Iterator<String> iter = indices.keySet().iterator();
        Vector<String> materialNames = new Vector<String>();
        while(iter.hasNext())
        {
            String indexName = iter.next();

            char[] index = indices.get(indexName);
            // Indices are 16-bit chars, 2 bytes each, matching GL_UNSIGNED_SHORT in draw.
            ByteBuffer ibb = ByteBuffer.allocateDirect(index.length * 2);
            ibb.order(ByteOrder.nativeOrder());
            CharBuffer indexBuffer = ibb.asCharBuffer();
            indexBuffer.put(index);
            ((Buffer) indexBuffer).position(0);
            mIndexMap.put(indexName, indexBuffer);

            // Parts are drawn in the key order of indices.
            materialNames.add(indexName);
        }

        // The material map is kept by reference. A part with no entry in it is drawn without any
        // material setup.
        mMaterialMap = materials;

        mMaterialList = new String[materialNames.size()];
        materialNames.copyInto(mMaterialList);

        Log.d("Mesh", "Object Initialized");
    }

    public void draw(GL10 gl) {
        // Uploads wait until the first draw, where a GL object is available.
        if(!buffersInitialized)
        {
            // Sizes are bytes per element: 4 for floats, 2 for char indices
            mVertexBufferId = SceneManager.getSingleton().bindBuffer(gl, mVertexBuffer, 4);
            // Drops the client copies once uploaded; from here on draw needs only the ids.
            mVertexBuffer = null;
            mNormalBufferId = SceneManager.getSingleton().bindBuffer(gl, mNormalBuffer, 4);
            mNormalBuffer = null;
            mTextureBufferId = SceneManager.getSingleton().bindBuffer(gl, mTextureBuffer, 4);
            mTextureBuffer = null;

            for(int i=0; i<mMaterialList.length; i++)
            {
                String indexName = mMaterialList[i];
                int indBuffId = SceneManager.getSingleton().bindBuffer(gl,
                        mIndexMap.get(indexName), 2);
                mIndexBufferIdMap.put(indexName, indBuffId);
            }

            buffersInitialized = true;
        }

        for(int i=0; i<mMaterialList.length; i++)
        {
            String indexName = mMaterialList[i];
            draw(gl, indexName);
        }
    }

    /**
     * draw(GL10) must have run once, since only it fills the buffer ids. A name with no index
     * buffer throws NullPointerException when its buffer id is unboxed.
     */
    public void draw(GL10 gl, String materialName) {
        GL11 gl11 = (GL11)gl;

        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertexBufferId);
        // Offsets of 0 read from the start of each bound buffer: 3 floats per vertex position and
        // 2 per texture coordinate.
        gl11.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mNormalBufferId);
        gl11.glNormalPointer(GL11.GL_FLOAT, 0, 0);
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mTextureBufferId);
        gl11.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
        CharBuffer buffer = mIndexMap.get(materialName);
        gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferIdMap.get(materialName));

        Material material = mMaterialMap.get(materialName);
        if(material != null)
        {
            ArrayList<String> textures = material.getTextures();
            if(textures.size() > 0)
            {
                // Texture coordinates are enabled only for textured parts and disabled again after
                // the draw, so untextured parts ignore the UV buffer.
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                Iterator<String> iter = textures.iterator();
                while(iter.hasNext()) //Actually only supports one texture for now...
                {
                    String texId = iter.next();
                    int texture = SceneManager.getSingleton().getTextureIndex(texId);
                    // Each texture is bound in turn, so with several textures the last one is
                    // used.
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
                }
            }
            else
            {
                // Binding name 0 removes any texture left bound by a previous part.
                gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            }

            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, material.getAmbient(), 0);
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, material.getDiffuse(), 0);
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, material.getSpecular(), 0);
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, material.getShininess(), 0);
            gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION, material.getEmission(), 0);
        }
        // The count is the number of indices, e.g. 36 indices draw 12 triangles.
        gl11.glDrawElements(GL10.GL_TRIANGLES, buffer.limit(), GL10.GL_UNSIGNED_SHORT, 0);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // Clears the array-buffer binding so later client-array drawing does not read from this
        // mesh's buffer.
        gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER,
                0);
    }

    public Material getMaterial(String materialName)
    {
        return mMaterialMap.get(materialName);
    }
}
