/*
 * Engine-neutral contract for building and running a rigid-body world. A world is set up with
 * gravity, and bodies, planes and constraints are created in it. Start, pause and step then drive
 * the simulation, which reports contacts to the listener given to setCollisionListener.
 */
package com.calvorio.games.popdice.physics;

public interface PhysicsManager {
		
	public RigidBody createBox(double lx, double ly, double lz);
	public RigidBody createBox(double lx, double ly, double lz, double density, float[] material);
	/**
	 * Planes return nothing, so the caller keeps no handle to them.
	 */
	public void createPlane(double a, double b, double c, double d, float[] material);
	public RigidBody createSphere(double radius);
	public RigidBody createSphere(double radius, double density, float[] material);
	// destroyers
	public void destroyRigidBody(RigidBody body);
	public void destroyPhysicsWorld();
	// Flow control
	public void initPhysicsWorld();
	public void initPhysicsWorld(double gx, double gy, double gz);
	public void pause();
	public void setCollisionListener(CollisionListener listener);
	public void setTimeStep(float timeStep);
	public void setGravity (double gx, double gy, double gz);
	public void start();
	public void step();
	public void step(long currentTime);
	// constraints
	Constraint createConstraintBallSocket(RigidBody bodyA, RigidBody bodyB, float[] localPivotPointA,
			float[] localPivotPointB);
	void destroyConstraint(Constraint constraint);

}
