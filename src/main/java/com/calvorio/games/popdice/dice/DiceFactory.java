package com.calvorio.games.popdice.dice;

import android.util.Log;

import com.calvorio.games.popdice.graphics.Mesh;
import com.calvorio.games.popdice.graphics.SceneManager;
import com.calvorio.games.popdice.physics.Material;
import com.calvorio.games.popdice.physics.PhysicsManager;
import com.calvorio.games.popdice.physics.RigidBody;

import java.util.HashMap;

public class DiceFactory {

	/**
	 * These fields are static, so every factory shares the cache, and the last factory constructed
	 * sets the physics manager and shadow mesh for all of them. Cached meshes keep the scale they
	 * were loaded with until clearMeshCache.
	 */
	private static HashMap<String, Mesh>  mLoadedMeshes = new HashMap<String, Mesh>();
	private static PhysicsManager         mPhysMgr; 
	private static Mesh					  mShadowMesh;

	private int mMotionBlur = 1;
	private float mScale = 0.5f;
	
	private static final float BASE_SIZE = 0.375f;

	public DiceFactory(PhysicsManager physMgr, float screenWidthInches) {
		mPhysMgr = physMgr;
		setScaleByDisplaySize(screenWidthInches);

		// The shadow mesh is loaded once, at construction time, with the scale in effect then. A
		// later setScaleByDisplaySize does not reload it.
		mShadowMesh = SceneManager.getSingleton().loadMesh("die_shadow.xml", mScale);
	}

	public void setScaleByDisplaySize(float screenWidthInches) {
		Log.d ("DiceFactory", "Got display size of " + screenWidthInches + " inches");
		
		// Ideal display size is 5 inches across.
		mScale = 1f / (screenWidthInches / 5f); 	

		// Limit size of dice to about 3 inches across on displays under 6 inches
		Log.d ("DiceFactory", "Dice size scale wants to be: " + mScale);
		// For example, at 4 inches the scale of 5/4 = 1.25 becomes 3/4 = 0.75. At 8 inches, 0.625
		// is kept.
		if (screenWidthInches < 6 && mScale * screenWidthInches > 3)
		{
			mScale = 3f / screenWidthInches; 
			Log.d ("DiceFactory", "But it will be: " + mScale);
			
		}
	}
	
	/**
	 * Creates a new {@link Die} instance complete with physics
	 * @param die  the kind of die to create
	 * @return     the die SceneNode
	 */
	public Die createDie(DiceCollection die) {
		String meshFile = die.dataFile();
		Mesh dieMesh;
		if (mLoadedMeshes.containsKey(meshFile)) {
			dieMesh = mLoadedMeshes.get(meshFile);
		} else {
			dieMesh = SceneManager.getSingleton().loadMesh(meshFile, mScale);
			mLoadedMeshes.put(meshFile, dieMesh);
		}
		System.gc();

		Die dieNode = new Die(dieMesh);

		dieNode.setShadowMesh(mShadowMesh);
		dieNode.setBlurLevel(mMotionBlur);
        // The mesh data must define a material named "Material".
        dieNode.setBlurColor(dieMesh.getMaterial("Material").getDiffuse());

		// The box side uses the same scale as the mesh and equals getDieSize(), e.g. 0.375 * 0.75
		// = 0.28125.
		RigidBody body = mPhysMgr.createBox(BASE_SIZE * mScale, BASE_SIZE * mScale, BASE_SIZE * mScale, 3.0, Material.MAT_BONE);
		dieNode.setRigidBody(body);

		return(dieNode);
	}

	/** 
	 * Clears out meshes previously loaded.
	 */
	public void clearMeshCache() {
		mLoadedMeshes = new HashMap<String, Mesh>();
	}
	
	public void setMotionBlur(int blurLevel) {
		mMotionBlur = blurLevel;	// Note: applies to NEW dice only.
	}
	
	public float getDieSize() {
		return BASE_SIZE * mScale;
	}
}
