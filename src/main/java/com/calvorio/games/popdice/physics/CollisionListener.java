/*
 * Callback that receives each CollisionEvent the physics manager reports during a step.
 */
package com.calvorio.games.popdice.physics;

public interface CollisionListener {
	public void onCollision(CollisionEvent info);
}
