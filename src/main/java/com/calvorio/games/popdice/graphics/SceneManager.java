/*
 * Shared registry for GL resources: texture files registered by id, their GL texture names after
 * loading, and the buffer uploads Mesh uses. Callers set the asset manager, register textures with
 * addTexture, then call loadTextures on the GL thread; until then getTextureIndex returns 0 for
 * every id. loadMesh parses a COLLADA asset with one shared handler and builds a Mesh from what it
 * read.
 */
package com.calvorio.games.popdice.graphics;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.Log;

import com.calvorio.games.popdice.media.ColladaHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class SceneManager {

    private static SceneManager sceneMgrSingleton = null;
    /**
     * Maps each texture id to its asset file path.
     */
    private HashMap<String, String> textureIdMap = new HashMap<String, String>();
    /**
     * Maps each texture id to its GL texture name, which stays 0 until loadTextures uploads it.
     */
    private HashMap<String, Integer> textureMap = new HashMap<String, Integer>();
    /**
     * One parser shared by every loadMesh call, which is why that method is synchronized.
     */
    private static ColladaHandler mColladaHandler = new ColladaHandler();
    private static AssetManager mAssetMgr;

    /**
     * Created lazily; the lock stops two threads from each creating an instance.
     */
    public synchronized static SceneManager getSingleton()
    {
        if(sceneMgrSingleton == null)
        {
            sceneMgrSingleton = new SceneManager();
        }

        return sceneMgrSingleton;
    }

    private SceneManager()
    {
    }

    /**
     * Refuses copies so the singleton cannot be duplicated through clone.
     */
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    public synchronized void addTexture(String id, String file)
    {
        textureIdMap.put(id, file);
        // Registering an id again replaces its file and resets its name to 0 until the next load.
        textureMap.put(id, 0);

        Log.d("SceneManager", "Added texture " + id + " file: " + file);
    }

    /**
     * Must run on the GL thread after setAssetManager. All names are generated in one call, and
     * textures[i] gets textureNames[i]. A file that fails to open keeps index 0.
     */
    public void loadTextures(GL10 gl)
    {
        Object[] textures = textureIdMap.keySet().toArray();
        int[] textureNames = new int[textures.length];
        gl.glGenTextures(textures.length, textureNames, 0);

        for(int i=0; i<textures.length; i++)
        {
            String id = (String)textures[i];
            String file = textureIdMap.get(id);
            try {
                InputStream stream = mAssetMgr.open(file);
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                stream.close();

                gl.glBindTexture(GL10.GL_TEXTURE_2D, textureNames[i]);
                // MODULATE multiplies texel colours by the lit material colour.
                gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
                // Linear filtering is used both when the texture shrinks and when it grows.
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

                textureMap.put(id, textureNames[i]);

                // texImage2D has already handed the pixels to GL, so the bitmap's memory can be
                // freed.
                bitmap.recycle();

                Log.d("SceneManager", "Registered texture " + id + " as index " + textureNames[i]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public int getTextureIndex(String id)
    {
        Integer txIndex = textureMap.get(id);
        // 0 is GL's default texture, so an unknown id draws with no texture image.
        if(txIndex == null)
            return 0;

        return txIndex.intValue();
    }

    public static void setAssetManager(AssetManager assetMgr)
    {
        mAssetMgr = assetMgr;
    }

    /**
     * Uploads the whole buffer as static data. The byte size is capacity times element size, e.g.
     * 24 floats times 4 is 96 bytes. The new buffer stays bound to GL_ARRAY_BUFFER on return.
     */
    public int bindBuffer(GL10 gl, Buffer buffer, int size)
    {
        int[] newBuff = new int[1];
        ((GL11)gl).glGenBuffers(1, newBuff, 0);
        int bufferId = newBuff[0];
        ((GL11)gl).glBindBuffer(GL11.GL_ARRAY_BUFFER,
                bufferId);
        ((GL11)gl).glBufferData(GL11.GL_ARRAY_BUFFER, buffer.capacity() * size, buffer,
                GL11.GL_STATIC_DRAW);
        Log.d("SceneManager", "Initialized a new VBO with ID of " + bufferId);
        return bufferId;
    }

    public synchronized Mesh loadMesh(String meshFile, float scale) {
        Log.d("SceneManager", "Loading mesh: " + meshFile);
        try {
            // Parsing fills the handler and the getters below read that result back, so parsing
            // and reading must stay together under the lock.
            mColladaHandler.parseFile(mAssetMgr.open(meshFile));
        } catch (IOException e) {
            e.printStackTrace();
            // Without the file the handler would still hold the previous mesh's data.
            throw new RuntimeException("Cannot read mesh " + meshFile, e);
        }
        Mesh mesh = new Mesh(mColladaHandler.getVertices(), mColladaHandler.getNormals(),
                mColladaHandler.getUVs(), mColladaHandler.getIndices(),
                mColladaHandler.getMaterials(), scale);
        Log.d("SceneManager", "Returning mesh: " + meshFile);
        return mesh;
    }
}
