/*
 * Carries one collision's details from the physics step to a CollisionListener: the contact count,
 * the summed linear and angular speeds, the two object names and their positions. Every field
 * starts at zero or an empty name, and each setter just overwrites it.
 */
package com.calvorio.games.popdice.physics;

public class CollisionEvent {
	// collision information we might need
	private int numContacts = 0;
	private double totalLinearVelocity = 0;
	private double totalAngularVelocity = 0;
	private String objAName = "";
	private String objBName = "";
	// positions of colliding objects
	private float[] objAPos = {0, 0, 0 };
	private float[] objBPos = {0, 0, 0 };
	
	public CollisionEvent(){}
	public void setNumContacts(int numCollisions)
	{
		this.numContacts = numCollisions;
	}
	
	public int getNumContacts() {
		return numContacts;
	}
	
	public void setTotalLinearVelocity(double totalLinearVelocity) {
		this.totalLinearVelocity = totalLinearVelocity;
	}
	
	public double getTotalLinearVelocity() {
		return totalLinearVelocity;
	}
	
	public double getTotalAngularVelocity() {
		return totalAngularVelocity;
	}
	
	public void setTotalAngularVelocity(double totalAngularVelocity) {
		this.totalAngularVelocity = totalAngularVelocity;
	}
	
	public String getObjectAName(){
		return objAName;
	}
	
	public String getObjectBName(){
		return objBName;
	}
	
	public void setObjectAName(String objName) {
		objAName = objName;
	}
	
	public void setObjectBName(String objName)
	{
		objBName = objName;
	}
	
	/**
	 * Writes into the existing array rather than replacing it, so an array already obtained from
	 * getObjectAPos sees the new coordinates.
	 */
	public void setObjectAPos(float x, float y, float z) {
			objAPos[0] = x;
			objAPos[1] = y;
			objAPos[2] = z;
	}
	
	/**
	 * Returns the internal three-element array itself, so changing it changes this event.
	 */
	public float[] getObjectAPos(){
		return objAPos;
	}
	
	public void setObjectBPos(float x, float y, float z) {
		objBPos[0] = x;
		objBPos[1] = y;
		objBPos[2] = z;
	}
	
	public float[] getObjectBPos() {
		return objBPos;
	}
}
