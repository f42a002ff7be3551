package com.calvorio.games.popdice.physics;

/**
 * Base type that engine implementations subclass, such as JBConstraintBallSocket, to hand back
 * their constraints.
 */
public class Constraint {
	// This is a mostly-agnostic class to receive constraint objects
	// created by the physics engine implementations.
	
	public Constraint(){} // currently does nothing
}
