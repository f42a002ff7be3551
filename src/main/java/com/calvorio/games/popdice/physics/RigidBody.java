/*
 * Engine-neutral handle to one simulated body: callers push it with forces, impulses and torques,
 * read back speeds, position and rotation, and can place it directly.
 */
package com.calvorio.games.popdice.physics;

public interface RigidBody {
	public void applyForce(double fx, double fy, double fz);
	public void applyImpulse(double fx, double fy, double fz);
	public void applyTorque(double fx, double fy, double fz);
	public void destroy();
	public void activate();
	public double getAngularVelocity();
	public double getLinearVelocity();
	public double getMass();
	public double[] getPosition();
	public double[] getRotation();
	public double[] getTransformMatrix();
	public boolean isActive();
	/**
	 * In JBRigidBody each call advances a stillness counter, so how often it is called changes the
	 * answer.
	 */
	public boolean isAtRest();
	public void setData(Object data);
	public void setPosition(double x, double y, double z);
	public void setRotation(double ax, double ay, double az, double angle);
}
