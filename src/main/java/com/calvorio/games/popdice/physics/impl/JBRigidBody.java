package com.calvorio.games.popdice.physics.impl;

import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.linearmath.Transform;
import com.calvorio.games.popdice.physics.RigidBody;

import javax.vecmath.AxisAngle4f;
import javax.vecmath.Vector3f;

/**
 * Wraps a JBullet body. setBody must be called first, since every method except destroy
 * dereferences it.
 */
public class JBRigidBody implements RigidBody {
	// constant values for sleep simulation
	private static final int NUMBER_TICKS_BEFORE_SLEEP = 15;			// number of ticks before going to sleep
	private static final float LINEAR_SLEEP_THRESHOLD = 0.5f;
	private static final float ANGULAR_SLEEP_THRESHOLD = 0.5f;
	// store the engines rigid body object within our class
	private com.bulletphysics.dynamics.RigidBody body;
	// store the mass in our RigidBody
	private double mass;
	// track length of time before rest
	private int sleep_ticks_counter = 0;
	// container for our local values
	private Vector3f v1 = new Vector3f();
	private Vector3f v2 = new Vector3f();
	
	public JBRigidBody() {
		
	}
	
	@Override
	public void applyForce(double fx, double fy, double fz)
	{
		body.setActivationState(CollisionObject.ACTIVE_TAG);
		body.applyCentralForce(new Vector3f((float)fx, (float)fy, (float)fz));
	}
	@Override
	public void applyImpulse(double fx, double fy, double fz)
	{
		body.setActivationState(CollisionObject.ACTIVE_TAG);
		// A zero relative position applies the impulse at the centre of mass, so it adds no spin.
		body.applyImpulse(new Vector3f((float)fx, (float)fy, (float)fz), new Vector3f(0.0f,0.0f,0.0f));
		
	}
	@Override
	public void applyTorque(double fx, double fy, double fz)
	{
		body.applyTorque(new Vector3f((float)fx,(float)fy,(float)fz));
	}
	@Override
	public double getMass()
	{
		return mass;
	}
	
	@Override
	public double[] getPosition()
	{
		Vector3f out = new Vector3f();
		body.getCenterOfMassPosition(out);
		double[] pos = {out.x, out.y, out.z };
		return pos;
	}
	@Override
	public double[] getRotation()
	{
		Transform out = new Transform();
		body.getWorldTransform(out);
		float[] mat = new float[16];
		double[] rot = new double[9];
		out.getOpenGLMatrix(mat);
		// Calculate rotation 3x3 matrix in stored array
		rot[0] = mat[0];
		rot[1] = mat[4];
		rot[2] = mat[8];
		rot[3] = mat[1];
		rot[4] = mat[5];
		rot[5] = mat[9];
		rot[6] = mat[2];
		rot[7] = mat[6];
		rot[8] = mat[10];
		return rot;	
	}
	
	// checks current sleep status of JBullet body
	// rolling/sliding is pretty high threshold for 'at rest'
	// could be modified for more precision.
	@Override
	public boolean isAtRest()
	{
		// Every call advances the counter, so how often it is polled decides how soon rest is
		// reported.
		tick();
		return (sleep_ticks_counter > NUMBER_TICKS_BEFORE_SLEEP);
	}
	@Override
	public boolean isActive()
	{
		// returns boolean value if gameobject is awake (active tag)
		return (body.getActivationState() == CollisionObject.ACTIVE_TAG);
	}
	@Override
	public void setData(Object data)
	{
		body.setUserPointer(data);
	}
	@Override
	public void setPosition(double x, double y, double z)
	{
		Transform in = new Transform();
		body.getWorldTransform(in);
		// Keeps the current rotation and replaces only the origin.
		in.origin.set(new Vector3f((float)x, (float)y, (float)z));
		body.setWorldTransform(in);
	}
	@Override
	public void setRotation(double ax, double ay, double az, double angle)
	{
		// Sets the orientation to angle radians about the axis (ax, ay, az) and keeps the position.
		Transform transform = new Transform();
		body.getWorldTransform(transform);
		transform.basis.set(new AxisAngle4f((float)ax, (float)ay, (float)az, (float)angle));
		body.setCenterOfMassTransform(transform);
	}
	
	@Override
	public double[] getTransformMatrix()
	{
		Transform transform = new Transform();
		body.getWorldTransform(transform);
		float[] m = new float[16];
		transform.getOpenGLMatrix(m);
		double[] matrix = new double[16];
		for(int i=0; i < 16; i++)
		{
			matrix[i] = m[i];
		}
		return matrix;
	}
	
	public com.bulletphysics.dynamics.RigidBody getBody() {
		return body;
	}


	public void setBody(com.bulletphysics.dynamics.RigidBody rbody) {
		this.body = rbody;
	}

	public void destroy()
	{
		if (body != null)
		{
			body.destroy();			
		}
	}

	/**
	 * Receives the density from createBox. getMass returns it unchanged.
	 */
	public void setMass(double density)
	{
		this.mass = density;
	}
	
	@Override
	public double getLinearVelocity()
	{
		body.getLinearVelocity(v1);
		return v1.length();
		
	}
	
	@Override
	public double getAngularVelocity()
	{
		body.getAngularVelocity(v2);
		return v2.length();
	}
	
	public void tick()
	{
		// Both speeds must be below their thresholds. A single fast call resets the count to zero.
		if (getAngularVelocity() < ANGULAR_SLEEP_THRESHOLD && getLinearVelocity() < LINEAR_SLEEP_THRESHOLD)
		{
			sleep_ticks_counter++;
		}
		else
		{
			sleep_ticks_counter = 0;
		}
	}
	
	public void activate()
	{
		body.activate();
	}
	
}
