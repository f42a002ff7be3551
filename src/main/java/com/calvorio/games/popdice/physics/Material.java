package com.calvorio.games.popdice.physics;

public class Material {
	// Material properties
	// These are the 3 things that are commonly used by most
	// physics engines.
	// If your engine is particular about other properties some
	// extensions will likely be necessary
	public static final float MAT_BONE[] = {0.5f, 0.4f, 0.8f};
	public static final float MAT_FELT[] = {0.0f, 1.4f, 0.8f};
	public static final float MAT_WOOD[] = {0.3f, 0.8f, 0.8f};
	public static final float MAT_SANDPAPER[] = {0.2f, 4.0f, 4.0f};
	// Structure containing the properties of a particular object
	private float mRestitution;
	private float mDynamicFriction;
	private float mStaticFriction;
	
	public Material() {
		
	}
	
	public Material (float [] material) {
		setMaterialProperties(material);
	}
	
	public void setRestitution(float restitution) {
		mRestitution = restitution;
	}
	
	public float getRestitution() {
		return mRestitution;
	}
	
	public void setDynamicFriction(float friction) {
		mDynamicFriction = friction;
	}
	
	public float getDynamicFriction() {
		return mDynamicFriction;
	}
	
	public void setStaticFriction(float friction) {
		mStaticFriction = friction;
	}
	
	public float getStaticFriction() {
		return mStaticFriction;
	}
	
	/**
	 * Needs at least three entries, or it throws ArrayIndexOutOfBoundsException. Any further
	 * entries are ignored.
	 */
	public void setMaterialProperties(float [] material)
	{
		mRestitution = material[0];
		mDynamicFriction = material[1];
		mStaticFriction = material[2];
	}

}
