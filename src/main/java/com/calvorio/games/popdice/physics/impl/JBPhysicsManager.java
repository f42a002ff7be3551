package com.calvorio.games.popdice.physics.impl;

import com.bulletphysics.collision.broadphase.AxisSweep3;
import com.bulletphysics.collision.dispatch.CollisionDispatcher;
import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.collision.dispatch.DefaultCollisionConfiguration;
import com.bulletphysics.collision.narrowphase.PersistentManifold;
import com.bulletphysics.collision.shapes.BoxShape;
import com.bulletphysics.collision.shapes.CollisionShape;
import com.bulletphysics.collision.shapes.StaticPlaneShape;
import com.bulletphysics.dynamics.DiscreteDynamicsWorld;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.dynamics.constraintsolver.ContactSolverInfo;
import com.bulletphysics.dynamics.constraintsolver.Point2PointConstraint;
import com.bulletphysics.dynamics.constraintsolver.SequentialImpulseConstraintSolver;
import com.bulletphysics.dynamics.constraintsolver.SolverMode;
import com.bulletphysics.linearmath.DefaultMotionState;
import com.bulletphysics.linearmath.Transform;
import com.calvorio.games.popdice.physics.CollisionEvent;
import com.calvorio.games.popdice.physics.CollisionListener;
import com.calvorio.games.popdice.physics.Constraint;
import com.calvorio.games.popdice.physics.Material;
import com.calvorio.games.popdice.physics.PhysicsManager;
import com.calvorio.games.popdice.physics.RigidBody;

import java.util.HashMap;

import javax.vecmath.Vector3f;

/**
 * The world, dispatcher, listener, time step, last time and pause flag are static, so all
 * instances share one simulation. inStep and the scratch vectors belong to each instance.
 */
public class JBPhysicsManager implements PhysicsManager {
	private static DiscreteDynamicsWorld dynamicWorld;
	private static CollisionDispatcher dispatcher;
	private static DefaultCollisionConfiguration collisionConfiguration;
	private static CollisionListener clistener;
	// scratch objects reused while processing contacts
	Vector3f v1 = new Vector3f();
	Vector3f v2 = new Vector3f();
	Transform transA = new Transform();
	Transform transB = new Transform();
	/**
	 * Fixed internal substep in seconds, about 77 steps per second. setTimeStep changes it for
	 * every instance.
	 */
	private static float PHYS_STEP = 0.013f;
	private static long lastTime = 0;
	// quick way to block physics loop. Volatile, like inStep: pause and destroyPhysicsWorld run on
	// another thread than step, and each side must see the other's flag.
	private static volatile boolean paused = true;
	// quick way to block physics mutation methods/objects
	private volatile boolean inStep;
	// constants for JBullet
	
	// max number of broadphase proxies
	private static final int MAX_PROXIES = 20;
	// max number of sub steps performed by the engine
	private static final int MAX_SUB_STEPS = 4;
	
	// container for keeping track of collisions in this class
	// without needing to expose it to outside classes
	HashMap<String, Integer> mCollisionSet = new HashMap<String, Integer>();

	public RigidBody createBox(double lx, double ly, double lz) {
		// Defaults to density 0.5 and the wood material.
		return createBox(lx, ly, lz, 0.5, Material.MAT_WOOD);
	};
	/**
	 * lx, ly and lz are full edge lengths, halved for BoxShape, so 1.0 gives a half extent of 0.5.
	 * material needs at least restitution and friction.
	 */
	public RigidBody createBox(double lx, double ly, double lz, double density, float[] material) {
		JBRigidBody body = new JBRigidBody();
	    //create a dynamic rigidbody
	    CollisionShape shape = new BoxShape(new Vector3f((float)lx * 0.5f, (float)ly * 0.5f, (float)lz * 0.5f));
	 
	    //rigidbody is dynamic if and only if mass is non zero, otherwise static
	    Vector3f localInertia = new Vector3f(0,0,0);
	    // Density is passed to Bullet as the mass. A density of zero leaves inertia at zero, which
	    // makes the body static.
	    if (density > 0.0f)
	    {
	    	shape.calculateLocalInertia((float)density, localInertia);
	    }
	    
	    //using motionstate is recommended, it provides interpolation capabilities, and only synchronizes 'active' objects
	    DefaultMotionState myMotionState = new DefaultMotionState();
	    RigidBodyConstructionInfo rbInfo = new RigidBodyConstructionInfo((float) density, myMotionState, shape, localInertia);
	    com.bulletphysics.dynamics.RigidBody rbody = new com.bulletphysics.dynamics.RigidBody(rbInfo);
	    
	    dynamicWorld.addRigidBody(rbody);
	    // store our rigidbodies shape and material
		body.setBody(rbody);
		// getMass later returns this density unchanged, not density times volume.
		body.setMass(density);
	    // The Material goes in the user pointer. setData replaces it, and processContacts reads
	    // names only from String pointers.
	    rbody.setUserPointer(new Material(material));
	    rbody.setRestitution(material[0]);
	    // Only dynamic friction reaches Bullet. Static friction is kept only in the Material.
	    rbody.setFriction(material[1]);
	    // try to remove sliding
	    rbody.setDamping(0.1f, 0.5f);
	    // adjust sensitivity to resting dice
	    rbody.setSleepingThresholds(2.0f, 3.0f);
	    return body;
	}
	/**
	 * The plane is a*x + b*y + c*z = d, with (a,b,c) as its normal. It has mass zero and returns
	 * no handle, so it stays in the world.
	 */
	@Override
	public void createPlane(double a, double b, double c, double d, float[] material) {
		// Create a plane (walls) for the dice scene
	    CollisionShape shape = new StaticPlaneShape(new Vector3f((float)a, (float)b, (float)c), (float)d);
	    Vector3f localInertia = new Vector3f(0,0,0);

	    //using motionstate is recommended, it provides interpolation capabilities, and only synchronizes 'active' objects
	    DefaultMotionState myMotionState = new DefaultMotionState();
	    RigidBodyConstructionInfo rbInfo = new RigidBodyConstructionInfo(0, myMotionState, shape, localInertia);
	    com.bulletphysics.dynamics.RigidBody rbody = new com.bulletphysics.dynamics.RigidBody(rbInfo);
	    
	    dynamicWorld.addRigidBody(rbody);
	    rbody.setRestitution(material[0]);
	    rbody.setFriction(material[1]);
		
	}

	@Override
	public RigidBody createSphere(double radius) {
		return null;
	}

	@Override
	public RigidBody createSphere(double radius, double density, float[] material) {
		return null;
	}
	
	/**
	 * Once the world is null, a further call does nothing. The manager is left paused, so
	 * initPhysicsWorld and start are needed before stepping again.
	 */
	public void destroyPhysicsWorld() {
		if (dynamicWorld != null)
		{
			// block until step is finished
			while(inStep);
			pause();
			dynamicWorld.destroy();
			dynamicWorld = null;
		}
	}
	
	public void initPhysicsWorld() {
		// Gravity is zero by default. Set it here or with setGravity.
		initPhysicsWorld(0.0, 0.0,0.0);
	}
	
	public void initPhysicsWorld(double gx, double gy, double gz) {
			// Each call builds a new world. Bodies added to an earlier world are not carried over.
			collisionConfiguration = new DefaultCollisionConfiguration();
			dispatcher = new CollisionDispatcher(collisionConfiguration);
			
		    // AxisSweep3 quantizes positions inside this box: x from -0.75 to 0.75, y from 0 to
		    // 0.9, z from 2 to 4.1. The scene should fit inside it.
		    Vector3f worldAabbMin = new Vector3f(-0.75f,0,2f);
		    Vector3f worldAabbMax = new Vector3f(0.75f,0.9f,4.1f);
		    
		    
		    AxisSweep3 overlappingPairCache = new AxisSweep3(worldAabbMin, worldAabbMax, MAX_PROXIES);
		    SequentialImpulseConstraintSolver solver = new SequentialImpulseConstraintSolver();
		    dynamicWorld = new DiscreteDynamicsWorld(dispatcher, overlappingPairCache, solver, collisionConfiguration);
		    
		    dynamicWorld.setGravity(new Vector3f((float)gx, (float)gy, (float)gz));
		    ContactSolverInfo info = dynamicWorld.getSolverInfo();
		    info.solverMode = SolverMode.SOLVER_CACHE_FRIENDLY;
		    info.erp = 0.38f;
		    // Reuses the substep cap, so changing MAX_SUB_STEPS also changes the solver
		    // iterations.
		    info.numIterations = MAX_SUB_STEPS;
	}
	
	/**
	 * Sets the flag before waiting, so no new step simulates. It then polls every 10 ms until the
	 * current step clears inStep.
	 */
	public void pause() {
		 paused = true;
		 while(inStep)
		 {
			// wait until current step is done so we can safely lock physics
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		 };
	}
	
	public void setCollisionListener(CollisionListener listener)
	{
		clistener = listener;
	}
	
	public void setGravity(double gx, double gy, double gz)
	{
		if (dynamicWorld != null)
		{
			dynamicWorld.setGravity(new Vector3f((float)gx,(float)gy,(float)gz));
		}
	}
	
	public void start(){
		paused = false;
	}
	
	public void step(){
		step(System.currentTimeMillis());
	}
	
	/**
	 * currentTime is in milliseconds. For example, 16 ms since the last call gives 0.016 s: one
	 * 0.013 s substep runs and Bullet carries the rest.
	 */
	public void step(long currentTime) {
		inStep = true;
		float timestep = (currentTime - lastTime) / 1000.0f;
		if (!paused)
		{
			// At most four substeps run per call, 0.052 s in total. Longer gaps, such as the first
			// call when lastTime is still 0, are dropped by Bullet.
			if (dynamicWorld != null) dynamicWorld.stepSimulation(timestep, MAX_SUB_STEPS, PHYS_STEP);
			processContacts();
		}
		// Updated even while paused, so resuming does not simulate the paused interval.
		lastTime = currentTime;
		inStep = false;
	}
	
	/**
	 * Sends one event per manifold that has contacts. Each name's contact count is stored in
	 * mCollisionSet. If the count of a name already there did not rise, that manifold's event is
	 * dropped.
	 */
	private void processContacts()
	{
		if (dispatcher != null)
		{
			// get collision information from physics engine
			double lvel1 = 0, lvel2 = 0, avel1 = 0, avel2 = 0;
			int numManifolds = dispatcher.getNumManifolds();
			for (int i = 0; i < numManifolds; i++)
			{
				PersistentManifold contactManifold = dispatcher.getManifoldByIndexInternal(i);
				int numContacts = contactManifold.getNumContacts();
				// Generate new CollisionEvent object to store simulation details
				CollisionEvent event = new CollisionEvent();
				event.setNumContacts(numContacts);
				// Manifolds persist while bounding boxes overlap, so manifolds with zero contacts
				// are skipped.
				if (clistener != null && numContacts > 0) {
					// Notify the collisionListener
					CollisionObject obA = (CollisionObject) contactManifold.getBody0();
					CollisionObject obB = (CollisionObject) contactManifold.getBody1();
					// get object names from the objects userPointers
					if (obA.getUserPointer() instanceof String) {
						// compare number of collisions and update new collision count
						String objName = (String) obA.getUserPointer();
						if (mCollisionSet.containsKey(objName))
						{
							// get last number of collisions so we can compare
							int oldCollisions = mCollisionSet.get(objName);
							// set the new number of collisions
							mCollisionSet.put(objName, numContacts);
							// if we haven't had an increase, forget the event
							// only notify when new collision occurs
							if (numContacts <= oldCollisions)
							{
								continue;
							}
						} else {
							mCollisionSet.put(objName, numContacts);
						}
						event.setObjectAName(objName);
					}
					if (obB.getUserPointer() instanceof String) {
						String objName = (String) obB.getUserPointer();
						if (mCollisionSet.containsKey(objName))
						{
							// get last number of collisions so we can compare
							int oldCollisions = mCollisionSet.get(objName);
							// set the new number of collisions
							mCollisionSet.put(objName, numContacts);
							// if not a new collision, discard the event
							if (numContacts <= oldCollisions)
							{
								continue;
							}
						} else {
							mCollisionSet.put(objName, numContacts);
						}
						event.setObjectBName(objName);
					}
						// v1 and v2 are reused, so each linear length is taken before the angular
						// reads overwrite the vectors. Magnitudes are summed: speeds 3 and 4 give
						// 7.
						obA.getInterpolationLinearVelocity(v1);
						obB.getInterpolationLinearVelocity(v2);
						if (v1 != null)
							lvel1 = v1.length();
						if (v2 != null)
							lvel2 = v2.length();
						obA.getInterpolationAngularVelocity(v1);
						obB.getInterpolationAngularVelocity(v2);
						if (v1 != null)avel1=v1.length();
						if (v2 != null)avel2 = v2.length();
						event.setTotalLinearVelocity(lvel1 + lvel2);
						event.setTotalAngularVelocity(avel1 + avel2);
						// collision positions
						obA.getWorldTransform(transA);
						obB.getWorldTransform(transB);
						// reusing two variables for positions of two rigid bodies
						event.setObjectAPos(transA.origin.x, transA.origin.y, transA.origin.z);
						event.setObjectBPos(transB.origin.x, transB.origin.y, transB.origin.z);
					// Each event is a new object, so a listener may keep it.
					clistener.onCollision(event);
				}
			}
		}
	}
	@Override
	public void destroyRigidBody(RigidBody body) {
		// Removed from the world before it is destroyed. The argument must be a JBRigidBody, or
		// the cast throws ClassCastException.
		dynamicWorld.removeRigidBody(((JBRigidBody)body).getBody());
		body.destroy();
	}
	@Override
	public void setTimeStep(float timeStep) {
		// PHYS_STEP is static, so this affects every manager from the next step on.
		PHYS_STEP = timeStep;
	}
	@Override
	public Constraint createConstraintBallSocket(RigidBody bodyA,
			RigidBody bodyB, float[] localPivotPointA,
			float[] localPivotPointB) {
		JBConstraintBallSocket ballSocket = new JBConstraintBallSocket();
		Vector3f vecA = new Vector3f(localPivotPointA[0],localPivotPointA[1], localPivotPointA[2]);
		Vector3f vecB = new Vector3f(localPivotPointB[0],localPivotPointB[1], localPivotPointB[2]);
		// Pivots are in each body's local frame. Both bodies must be JBRigidBody instances.
		Point2PointConstraint constraint = new Point2PointConstraint(((JBRigidBody)bodyA).getBody(), ((JBRigidBody)bodyB).getBody(), vecA, vecB);
		ballSocket.setConstraint(constraint);
		// true disables collisions between the two linked bodies.
		dynamicWorld.addConstraint(constraint, true);
		return ballSocket;
	}
	@Override
	public void destroyConstraint(Constraint constraint) {
		// Only removes the constraint from the world. The argument must come from
		// createConstraintBallSocket.
		dynamicWorld.removeConstraint(((JBConstraintBallSocket)constraint).getConstraint());
	}
}
