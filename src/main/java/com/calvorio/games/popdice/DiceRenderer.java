package com.calvorio.games.popdice;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import com.calvorio.games.popdice.dice.DiceCollection;
import com.calvorio.games.popdice.dice.DiceFactory;
import com.calvorio.games.popdice.dice.Die;
import com.calvorio.games.popdice.graphics.Mesh;
import com.calvorio.games.popdice.graphics.SceneManager;
import com.calvorio.games.popdice.graphics.SceneNode;
import com.calvorio.games.popdice.math.MathUtil;
import com.calvorio.games.popdice.physics.CollisionEvent;
import com.calvorio.games.popdice.physics.CollisionListener;
import com.calvorio.games.popdice.physics.Constraint;
import com.calvorio.games.popdice.physics.Material;
import com.calvorio.games.popdice.physics.PhysicsManager;
import com.calvorio.games.popdice.physics.RigidBody;
import com.calvorio.games.popdice.physics.impl.JBPhysicsManager;

import java.nio.IntBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Responsible for drawing the things and setting up the physics world.
 *
 * This class handle screen initialization by setting up the perspective and setting up the physics world table and walls.
 * This class also handles accelerometer movements of the device, translating the
 * averaged acceleration into gravity in the 3D world.
 * @see onSurfaceChanged in the GLSurfaceView.Renderer interface.
 * @see onSurfaceCreated in the GLSurfaceView.Renderer interface.
 */
public class DiceRenderer implements GLSurfaceView.Renderer, CollisionListener {

	/**
	 * Handler to allow dice rolling events to be sent.
	 * @see setRollHandler(Handler h)
	 */
	private Handler mRollHandler = null;

	public static final int STATE_RESET = 1;
	public static final int STATE_RUNNING = 2;
	public static final int STATE_END = 3;

	public static final int ACC_ALWAYS = 1;
	public static final int ACC_AFTER_ROLL = 2;
	public static final int ACC_NEVER = 3;

	/**
	 * How many dice will be rolled
	 */
	private int numdice;

	/**
	 * The list of dice - these can be any die object - they are polymorphic.
	 */
	private static Die dice[];

	/**
	 * What layout the dice container should be in
	 */
	private String mContainerFile = "dice_container";

	/**
	 * The container the dice are rolled in
	 */
	private SceneNode container;

	/**
	 * Sound effects
	 */
	private SoundPool mSoundPool;
	private int mSoundDieToDie1;
	private int mSoundDieToDie2;
	private int mSoundDieToDie3;
	private int mSoundDieRoll1;
	private int mSoundDieRoll2;
	private int mSoundDieRoll3;
	private int mSoundPopOut;
	private int mSoundPopIn;
	private int mSoundGlass1;
	private int mSoundGlass2;

	/**
	 * Flag requesting that the dice get popped on the next frame.
	 */
	private boolean mPop = false;

	/**
	 * Flag to indicate the draw thread is drawing the current frame. Volatile, since removeDie and
	 * changeDie spin on it from another thread, and a cached read would spin for ever.
	 */
	private volatile boolean inDrawFrame = false;

	/**
	 * Flag to indicate that the popper should block until the dice are at rest
	 */
	private boolean mPopBlocking = true;

    /**
     * Current screen variables
     */
    private int mWidth;
    private int mHeight;

    /**
     * Size of the die that is being rendered
     */
    private float mDieSize;

    /**
     * Mode the game is in - reset, running or end.
     */
    private int mMode;

    /**
     * When the last pop occurred
     */
    private long mPopTime;

	/**
	 * Diagonal size of the display in inches
	 */
	private static float displayInches;
	private static final float GRAVITY = -9.81f;

	/**
	 * setup
	 */
	private PhysicsManager physmgr;
	private DiceFactory mDiceFactory;

	/**
	 * View Stuff
	 */
	private float ratio;

	/**
	 * Variables to control camera movement
	 */
	private float cam_x, cam_y, cam_z;
	private float delta_x;
	private float delta_z;
	private float big_y = 0;

	// size of the motion the device needs to make before waking up the die
	private static final float WAKE_THRESHOLD = 0.8f;


	/**
	 * Accelerometer variables: the sum of the samples collected since the last frame.
	 */
	private float acc_x, acc_y, acc_z;
    
	/**
	 * Adjust accelerometer strength 
	 */
	private static float ACC_FACTOR = 0.09f;

	/**
	 * Count the number of samples so that we can average the 
	 * acc vector's values handed to the physics engine 
	 */    
	private int acc_samples = 0;
    private static float POPPER_STRENGTH = 5f;

    /**
     * Whether the accelerometer is always used, never used, or only used while the dice are not rolling.
     * Defaults to always on.
     */
	private Integer accEnable = ACC_ALWAYS;

	private RigidBody mInteractionBody;
	private Constraint mInteractionConstraint;

    /**
     * Instantiate a new renderer.
     * 
     * @param context Context to use for app notifications.
     * @param containerFilePrefix What format/style the container will be.
     */
	public DiceRenderer(final Context context, final String containerFilePrefix) {
		
		// The context must be an Activity, because it is cast to one to read the display metrics;
		// any other Context throws ClassCastException here.
		DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Physical size is pixels divided by dots per inch. For example, 1080x1920 px at 420 dpi
        // gives about 2.57 x 4.57 in, so displayInches is about 5.24.
        float actualWidth = metrics.widthPixels / metrics.xdpi;
        float actualHeight = metrics.heightPixels / metrics.ydpi;
        displayInches = (float) Math.sqrt((actualWidth * actualWidth) + (actualHeight * actualHeight));

		SceneManager.setAssetManager(context.getAssets());

		// At most four sounds play at once. Pop sounds use priority 2 and collision sounds
		// priority 1, so a pop is kept over collision noise when all streams are busy.
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		mSoundDieToDie1 = mSoundPool.load(context.getResources().openRawResourceFd(R.raw.die_to_die1), 1);
		mSoundDieToDie2 = mSoundPool.load(context.getResources().openRawResourceFd(R.raw.die_to_die2), 1);
		mSoundDieToDie3 = mSoundPool.load(context.getResources().openRawResourceFd(R.raw.die_to_die3), 1);
		mSoundDieRoll1 = mSoundPool.load(context.getResources().openRawResourceFd(R.raw.die_roll1), 1);
		mSoundDieRoll2 = mSoundPool.load(context.getResources().openRawResourceFd(R.raw.die_roll2), 1);
		mSoundDieRoll3 = mSoundPool.load(context.getResources().openRawResourceFd(R.raw.die_roll3), 1);
		mSoundPopOut = mSoundPool.load(context.getResources().openRawResourceFd(R.raw.pop_out), 1);
		mSoundPopIn = mSoundPool.load(context.getResources().openRawResourceFd(R.raw.pop_in), 1);
		mSoundGlass1 = mSoundPool.load(context.getResources().openRawResourceFd(R.raw.glass1), 1);
		mSoundGlass2 = mSoundPool.load(context.getResources().openRawResourceFd(R.raw.glass2), 1);
		
		// A null prefix keeps the default "dice_container".
		if (containerFilePrefix != null) {
			mContainerFile = containerFilePrefix;
		}
		numdice = 0;
	}

    /**
     * Called when the surface is setup and again when it is resized.
     * 
     * Sets up the viewport and perspective.
     */
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		mWidth = width;
		mHeight = height;
		
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		ratio =	(float) width / height;
		GLU.gluPerspective(gl, 40.0f, ratio, .100f, 5.0f);

	}

	private long lastTime;
	private long startTime;
	private long fpsStartTime;
	private long numFrames;
	private float[] spotlightPosition = {1.5f, 4.2f, 0.5f, 1.0f};

    /**
     * Called when the surface is rendered.
     * 
     * Sets up the materials, lighting, and color properties 
     * of the rendering. 
     */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		
		startTime = System.currentTimeMillis();
		fpsStartTime = startTime;
		numFrames = 0;
		
		setCameraPosition(0.0f, 3.7f, 3.001f);

		gl.glEnable(GL10.GL_TEXTURE_2D);			// Enable Texture Mapping
		SceneManager.getSingleton().loadTextures(gl);
		
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		
		gl.glEnable(GL10.GL_LIGHTING);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glCullFace(GL10.GL_BACK);
		
		// Enables the depth buffer (if we had one)
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glClearDepthf(1.0f);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);

		// Disable stuff that we know we don't need, make sure it's disabled
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_NORMALIZE);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST); // Good
																		// Look
																		// Perspective
		gl.glEnable(GL10.GL_POLYGON_SMOOTH_HINT);
		
		// Setup lighting for Dice Game
		float[] lightAmbient		={0.7f, 0.7f, 0.7f, 1};
		float lightDiffuse[] 		={0.05f, 0.05f, 0.05f, 1};
		float lightSpecular[]		={0.05f, 0.05f, 0.05f, 1};
		float lightPosition[]		={3.0f, 6.0f, 3.0f, 1};
		
		gl.glEnable(GL10.GL_LIGHT0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, lightAmbient, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightDiffuse, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, lightSpecular, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPosition, 0);
		
		float spotlightDiffuse[] 	={0.5f, 0.5f, 0.5f, 0.3f};
		float spotlightSpecular[]	={0.7f, 0.7f, 0.7f, 0.3f};
		float spotlightEmission[] 	={0.6f, 0.6f, 0.6f, 0.3f};
		float spotlightAmbient[] 	={0.1f, 0.1f, 0.1f, 0.3f};
		
		gl.glEnable(GL10.GL_LIGHT1);
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_SPECULAR, spotlightSpecular, 0);
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_DIFFUSE, spotlightDiffuse, 0);
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_EMISSION, spotlightEmission, 0);
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, spotlightAmbient, 0);
		gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_POSITION, spotlightPosition, 0);
		
		// Get color settings
		int[] intarray = new int[1];
		IntBuffer buf = IntBuffer.wrap(intarray);
		
		gl.glGetIntegerv(GL10.GL_RED_BITS, buf);
		Log.d(TAG, "Red bits: " + buf.get(0));
		gl.glGetIntegerv(GL10.GL_GREEN_BITS, buf);
		Log.d(TAG, "Green bits: " + buf.get(0));
		gl.glGetIntegerv(GL10.GL_BLUE_BITS, buf);
		Log.d(TAG, "Blue bits: " + buf.get(0));
		gl.glGetIntegerv(GL10.GL_ALPHA_BITS, buf);
		Log.d(TAG, "Alpha bits: " + buf.get(0));

		gl.glGetIntegerv(GL10.GL_DEPTH_BITS, buf);
		Log.d(TAG, "Depth bits: " + buf.get(0));
		gl.glGetIntegerv(GL10.GL_STENCIL_BITS, buf);
		Log.d(TAG, "Stencil bits: " + buf.get(0));

		
		// Starting in STATE_END lets the first popDice/initiatePopper call through when popping is
		// blocking.
		setMode(STATE_END);
	}

    /**
     * Releases the physics world.
     */
	public void onPause() {

		// Destroy the physics world and free all items
		Log.d(TAG, "Destroying the physics.");
		// Rigid bodies are destroyed before the world that owns them. The static dice array is
		// left in place, but numdice = 0 hides it, so the next setDice copies nothing and builds
		// every die again.
		if (physmgr != null) {
			physmgr.pause();
			if(dice != null) {
				for (int i = 0; i < dice.length; i++) {
					if (dice[i] != null) {
						physmgr.destroyRigidBody(dice[i].getRigidBody());
					}
					
				}
			}
			physmgr.destroyPhysicsWorld();
			physmgr = null;
		}
		
		if(mDiceFactory != null) {
			mDiceFactory.clearMeshCache();
		}
		
		numdice = 0;
	}

    /**
     * Initializes the container and the physics world.
     */
	public void onResume() {
		
		createContainer();
		
		initPhysics();
		// The factory is built from physmgr, so it must come after initPhysics. A new one is made
		// on every resume because onPause clears the old one's mesh cache.
		mDiceFactory = new DiceFactory(physmgr, displayInches);
		mDieSize = mDiceFactory.getDieSize();
		physmgr.start();
		Log.d(TAG, "Resume called on DiceRenderer.");
	}
	
	private void initPhysics() {
		Log.d(TAG, "Initializing the physics.");
		physmgr = new JBPhysicsManager();
		physmgr.initPhysicsWorld(0.0, GRAVITY, 0.0);

		// Set collision listener
		physmgr.setCollisionListener(this);

		// Ground
		physmgr.createPlane(groundplane[0], groundplane[1], groundplane[2], groundplane[3], Material.MAT_FELT);

		// Back Wall
		physmgr.createPlane(0, 0, -1, -4.015, Material.MAT_WOOD);
		
		// Left Wall
		physmgr.createPlane(-1, 0, 0, -0.69, Material.MAT_WOOD);

		// Right Wall
		physmgr.createPlane(1, 0, 0, -0.74, Material.MAT_WOOD);

		// Top Wall
		physmgr.createPlane(0, 0, 1, 2.01, Material.MAT_WOOD);

		// Bottom Sheet
		physmgr.createPlane(0, -1, 0, -.85, Material.MAT_WOOD);

	}
	
	private void createContainer() {
		String containerFile;
		// Displays under 6 inches diagonal load the "_sm.xml" variant of the container.
		if (displayInches < 6) {
			containerFile = mContainerFile + "_sm.xml";
		} else {
			containerFile = mContainerFile + ".xml";
		}
		
		Log.d(TAG, "Creating container from file: " + containerFile);
		Mesh containerMesh = SceneManager.getSingleton().loadMesh(containerFile, 0.4f);
		container = new SceneNode(containerMesh);
		container.setPosition(0.0f, 0.0f, 3.0f);
	}
	
    /**
     * Each frame runs in this order: apply tilt gravity, pop, step physics, detect the end of the
     * roll, then draw. A pop therefore overrides the tilt gravity set earlier in the same frame.
     */
    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        
    	long now = System.currentTimeMillis();
        // lastTime starts at 0, so the first frame's gap is huge. Clamping to 40 ms bounds that
        // gap and any long stall.
        float timeStep = now - lastTime;
        lastTime = now;
        
        // Clamp the time step
		if (timeStep > 40) {
			timeStep = 40;
		}
        
		applyAccelerometerForces(timeStep);
    	
    	if(mPop) {
    		mPopTime = now;
    		applyForcesForPop(now);
    		mSoundPool.play(mSoundPopOut, 1.0f, 1.0f, 2, 0, 1.0f);
			setMode(STATE_RUNNING);
			sendRollStartMessage();
			// Gravity is reset to plain downward so popped dice fall straight, whatever tilt was
			// last applied.
			physmgr.setGravity(0, GRAVITY, 0);
    	}
        
    	if (physmgr != null) {
    		// The physics step receives the wall-clock time, not the clamped timeStep.
    		physmgr.step(now);
    	}
    	
		if (mMode == DiceRenderer.STATE_RUNNING) {
			boolean end = true;
			// A roll ends when every remaining die is at rest, or 6000 ms after the pop, whichever
			// comes first. Null slots do not hold it open.
			if (!mPop && now < mPopTime + 6000) {
				for (int i = 0; i < numdice; i++) {
					if((dice[i] != null) 
							&& (!dice[i].getRigidBody().isAtRest())) {
						end = false;
						break;
					}
				}
			}
			if (end) {
				setMode(STATE_END);
				// There is one entry per slot. Removed dice report 0.
				int[] roll = new int[numdice];
				for (int i = 0; i < numdice; i++) {
					if (dice[i] == null) {
						roll[i] = 0;
					} else {
						double[] rot = dice[i].getRigidBody().getRotation();
						// This derives pitch and bank from the rotation matrix. When sp is near 1,
						// bank is forced to 0 because atan2 is unreliable there.
						double sp = -rot[5];
						double pitch, bank;
						if(sp > .9999){
							bank = 0;
						} else {
							bank 	= Math.atan2(rot[3], rot[4]);
						}
						// sp is clamped to ±π/2 (1.570796) before asin, so rounding past ±1 cannot
						// yield NaN.
						pitch = ((sp <= -1.0) ? -1.570796 : ((sp > 1.0) ? 1.570796 : Math.asin(sp)));

						// Work out which face is up from the pitch and bank angles
						if ((pitch < -.785) && (pitch > -2.356)) {
							// 0.785 and 2.356 are π/4 and 3π/4. Tipping past ±π/4 in pitch puts
							// face 6 or 1 up, and otherwise bank picks among 2, 3, 4 and 5.
							roll[i] = 6;
						} else if ((pitch > .785) && (pitch < 2.356)) {
							roll[i] = 1;
						} else if ((bank < .785) && (bank > -.785)) {
							if (!(pitch < -2.356) && !(pitch > 2.356)) {
								roll[i] = 2;
							} else {
								roll[i] = 5;
							}
						} else if (!(bank < -2.356) && !(bank > 2.356)) {
							if (bank < .785) {
								if (!(pitch < -2.356) && !(pitch > 2.356)) {
									roll[i] = 4;
								} else {
									roll[i] = 3;
								}
							} else if (bank > .785) {
								if (!(pitch < -2.356) && !(pitch > 2.356)) {
									roll[i] = 3;
								} else {
									roll[i] = 4;
								}
							}
						} else if (!(pitch < -2.356) && !(pitch > 2.356)) {
							roll[i] = 5;
						} else {
							roll[i] = 2;
						}
						Log.d(TAG, "Die " + i + 
								" Pitch: " + pitch + ", Bank: " + bank + ", Roll: " + roll[i]);
					}
				}
				if(mRollHandler != null) {
					sendRollEndMessage(roll);
				}
			}
		}
        
        // removeDie and changeDie spin until this is false, then null a slot holding this lock, so
        // a slot is not cleared during a frame.
        inDrawFrame = true;
        
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT); // Clear screen and depth buffer
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		GLU.gluLookAt(gl, cam_x, cam_y, cam_z, 0.0f, 0.1f, 3.00f, 0.0f, 1.0f, 0.0f);
		gl.glRotatef(delta_x, 1, 0, 0);
		gl.glRotatef(delta_z, 0, 0, 1);

		// Draw the container
		if(container != null) {
			container.draw(gl);
		}
		
		// Draw shadow
        gl.glDisable(GL10.GL_TEXTURE_2D);
        // With texturing and lighting off, glColor4f alone colours the shadow. With depth test
        // off, the shadow is not hidden by the table, and the dice drawn afterwards cover it.
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_BLEND);
        
        float alpha = 0;
        for (int i = 0; i < numdice; ++i) {
        	if (dice[i] != null) {
        		alpha = .6f;
        		// Shadows fade as a die rises. At y = 0, alpha is 0.6; at y = 0.5 it is 0.3; at y
        		// = 1 or above it is 0 or less.
        		alpha -= (dice[i].getPosition()[1] *.6f);
        		gl.glColor4f(0,0,0,alpha);
        		dice[i].drawShadow(gl, MathUtil.shadowmatrix(groundplane, spotlightPosition));
        	}
        }
        
        // Draw dice
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_LIGHTING);
        
		for (int i = 0; i < numdice; ++i) {
			if (dice[i] != null) {
	            dice[i].draw(gl);
			}
		}
		
		inDrawFrame = false;

		numFrames++;
		
		long timeSinceFPSDump = (now - fpsStartTime);
		if ( timeSinceFPSDump > 5000) {
			// For example, 300 frames in 5000 ms logs 60 fps.
			float fps = (numFrames * 1000) / (float) timeSinceFPSDump;
			Log.d(TAG, "Frames per second: " + fps + " (" + numFrames + " frames in " + timeSinceFPSDump + " ms)");
			fpsStartTime = now;
			numFrames = 0;
		}
    }
    
	/**
	 * Sleeping bodies are woken first so the impulses take effect. With the default
	 * POPPER_STRENGTH of 5, totalStr is 200, giving px and pz in [-200, 600) times mass, py in
	 * [100, 600) times mass, and rx and rz in [-3.2, 2.8) times mass.
	 */
	private void applyForcesForPop(long now) {
		activateDieBodies();
		Random r = new Random(now);
		
		for (int i = 0; i < numdice; ++i) {
			if (dice[i] != null) {
				double mass = dice[i].getRigidBody().getMass();
				float totalStr = POPPER_STRENGTH * 40f;
				double px = (r.nextDouble() * totalStr * 4 - totalStr) * mass;
				double py = (r.nextDouble() * totalStr * 2.5f + (totalStr * .5f)) * mass;
				double pz = (r.nextDouble() * totalStr * 4 - totalStr) * mass;
				dice[i].getRigidBody().applyImpulse(px, py, pz);
				
				double rx = (r.nextDouble() * totalStr * .03f - totalStr * .016f) * mass;
				double ry = 0;
				double rz = (r.nextDouble() * totalStr * .03f - totalStr * .016f) * mass;
				dice[i].getRigidBody().applyTorque(rx, ry, rz);
			}
		}
		// Clearing the flag here means each popDice request produces exactly one pop.
		mPop = false;
	}

	private void sendRollStartMessage() {
		// Send a message indicating that the roll has started.
		Message msg = mRollHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("type", "start");
		msg.setData(b);
		mRollHandler.sendMessage(msg);
	}
	
	private void sendRollEndMessage(int[] roll) {
		// Send a message indicating that the roll has finished.
		Message msg = mRollHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("type", "end");
		b.putIntArray("result", roll);
		msg.setData(b);
		mRollHandler.sendMessage(msg);
	}

	public void sendDieSelectedMessage(int die) {
		// Send a message indicating that a die has been selected.
		Message msg = mRollHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("type", "selection");
		b.putInt("die", die);
		msg.setData(b);
		mRollHandler.sendMessage(msg);
	}
	
	public void moveCamX(float delta) {
		delta_x = delta;
	}
	
	public void moveCamZ(float delta) {
		delta_z = delta;
	}
	
	public void resetSim() {
		// Pause the overall simulation.
		physmgr.pause();
			
		// Set Initial Position of Camera
		setCameraPosition(0.0f, 3.0f, 3.01f);
		
	}

	private void setCameraPosition(float x, float y, float z) {
		cam_x = x;
		cam_y = y;
		cam_z = z;
	}
	
	private void setMode(int mode) {
		this.mMode = mode;
	}

	/**
	 * Establish the handler that receives message callbacks
	 * 
	 * @param h
	 *            a Handler capable of receiving roll results.
	 */
	public void setRollHandler(Handler h) {
		this.mRollHandler = h;
	}

    /**
     * Adds an acceleration sample from the device to the accumulated
     * acceleration, which is averaged and applied as gravity on the next frame.
     * Large sideways motion wakes up the dice.
     *
     * @param x
     *          Acceleration on the X axis.    
     * @param y
     *          Acceleration on the Y axis
     * @param z
     *          Acceleration on the Z axis
     */
    public synchronized void addAcceleration(float x, float y,   float z) {
    	
    	// Keep the accumulated y from rising above the last recorded value
    	if (acc_y > big_y) { 
    		// After clearAcceleration resets big_y to 0, a positive running y sum is cut back to
    		// the previous value before the next sample is added.
    		acc_y = big_y;
    	} else  {
    		big_y = acc_y;
        	
    	}
    	
    	// previous acceleration will be used on the next step.
    	if ((x > WAKE_THRESHOLD) || (x < -WAKE_THRESHOLD) 
    			|| (z > WAKE_THRESHOLD) || (z < -WAKE_THRESHOLD) )
    		activateDieBodies();
    	acc_x = acc_x + x;
    	acc_y = acc_y + y;
    	acc_z = acc_z + z;
    	acc_samples++;
    }
    
    public void activateDieBodies() {
		for (int i = 0; i < numdice; ++i) {
			if (dice[i] != null) {
				dice[i].getRigidBody().activate();
			}
		}
    	
    }
    
    /**
     * Both this and addAcceleration are synchronized, so the sensor thread cannot add a sample
     * between reading the sums and clearing them.
     */
    private synchronized void applyAccelerometerForces(float dt) {
		// Apply acceleration 
		if (accEnable != ACC_NEVER) {
			// In ACC_AFTER_ROLL mode, tilt is ignored while the dice run, and samples keep
			// accumulating until the roll ends.
			if (accEnable != ACC_AFTER_ROLL || mMode != STATE_RUNNING) {
				if (acc_samples != 0) {
					// X and y are negated and z is not. For example, 10 samples summing x = 5 give
					// an average of 0.5, and with the default factor of 0.09 that becomes gravity
					// x = -0.045. This replaces the whole gravity vector.
					float avg_acc_x = (acc_x / acc_samples) * -ACC_FACTOR;
					float avg_acc_y = (acc_y / acc_samples) * -ACC_FACTOR;
					float avg_acc_z = (acc_z / acc_samples) * ACC_FACTOR;
					if (physmgr != null) {
						physmgr.setGravity(avg_acc_x, avg_acc_y, avg_acc_z);
					}
					clearAcceleration();
				}
			}
		}
    }
    
	private void clearAcceleration() {
		// Clear collected acceleration values
		acc_x = 0.0f;
		acc_y = 0.0f;
		acc_z = 0.0f;
		big_y = 0.0f;
		acc_samples = 0;
	}


	public void popDice() {
		// A pop is accepted only after the roll has ended, unless blocking is switched off.
		// initiatePopper uses the same test.
		if (this.mMode == STATE_END || !mPopBlocking) {
			this.mPop = true;
		}
	}

    /**
     * Sets up the collection of dice that is in play for the simulation.
     * This object is used to store OpenGL state needed to draw and apply
     * physics to dice.
     * @param dc Collection of dice to use. 
     */
	public void setDice(DiceCollection[] dc) {
		
		// The first min(old, new) dice are kept as they are. Only the surplus bodies are
		// destroyed, and only the extra slots get new dice.
		physmgr.pause();
		
		int newNumDice = dc.length;
		
		Log.d(TAG, "setDice called.  Old collection length: " + numdice + " new collection length: " + newNumDice);
		
		// Set the new dice
		Die[] newdice = new Die[newNumDice];

		// Number of existing dice to keep
		int copyNum = numdice > newNumDice ? newNumDice : numdice;
		
		// Run through and copy the existing dice object into the new dice.
		for (int i = 0; i < copyNum; i++) {
			newdice[i] = dice[i];
		}

		// If needed, create new die objects
		// and the matching physics bodies in JBPhysics
		if(newNumDice > numdice) {
			int j = 0;
			for(int i = numdice; i < newNumDice; i ++) {
				newdice[i] = mDiceFactory.createDie(dc[i]);
				// New dice line up along z from 2.1 in steps of 0.4. The third new die sits at z =
				// 2.9.
				newdice[i].getRigidBody().setPosition(0.0f, 0.5f, 2.1 + (0.4 * j++));
				// The "die" prefix in the body data is what onCollision matches to detect
				// die-to-die hits.
				newdice[i].getRigidBody().setData("die" + i);
			}
		}
		
		// Destroy the physics bodies of dice that are no longer used
		if (numdice > newNumDice) {
			for (int i = newNumDice; i < numdice; i++) {
				if (dice[i] != null) {
					Log.d(TAG, "Destroying die at index: " + i);
					physmgr.destroyRigidBody(dice[i].getRigidBody());
				}
			}
		}
		// Swapped under the frame's lock, so a frame never pairs the old count with the new array.
		synchronized (this) {
			dice = newdice;
			numdice = newNumDice;
		}
		
		physmgr.start();
	}
	
	@Override
	public void onCollision(CollisionEvent evt) {
		
		// Get variables out of collision event
		double totalLinVel = evt.getTotalLinearVelocity();
		double totalAngVel = evt.getTotalAngularVelocity();
		
		// Ignore collisions with very low velocity
		if(totalLinVel < 0.15) {
			return;
		}
		
		// Set the volume of the sound based on the total velocity
		float vol = (float) totalLinVel / 10.0f;
		if(vol > 1.0f) {
			vol = 1.0f;
		}
		// Names come from the body data, so dice are recognised by containing "die".
		String aname = evt.getObjectAName();
		String bname = evt.getObjectBName();
		float[] apos = evt.getObjectAPos();
		float[] bpos = evt.getObjectBPos();
		int numContacts = evt.getNumContacts();
		
		// Collision checks
		if (aname.contains("die") && bname.contains("die")) {

	        if (totalLinVel > .5) {
				// Play die to die noise
	        	if(numContacts == 4) {
					mSoundPool.play(mSoundDieToDie1, vol, vol, 1, 0, 1.0f);
	        	} else if (numContacts == 3) {
					mSoundPool.play(mSoundDieToDie2, vol, vol, 1, 0, 1.0f);
	        	} else if (numContacts == 2) {
					mSoundPool.play(mSoundDieToDie3, vol, vol, 1, 0, 1.0f);
	        	}
			}

		} else if (apos[1] > 0.7 || bpos[1] > 0.7) {
	        // Play impact sound
        	if(numContacts > 2) {
        		// Contacts higher than 0.7 on y play the glass sounds at 30% volume.
        		mSoundPool.play(mSoundGlass1, vol * 0.3f, vol * 0.3f, 1, 0, 1.0f);
        	} else {
        		mSoundPool.play(mSoundGlass2, vol * 0.3f, vol * 0.3f, 1, 0, 1.0f);
        	}

		} else if (totalAngVel > 3.5) {
			
			// Play die roll noises.
			if(numContacts == 4) {
				mSoundPool.play(mSoundDieRoll1, vol, vol, 1, 0, 1.0f);
    		} else if (numContacts == 3) {
				mSoundPool.play(mSoundDieRoll2, vol, vol, 1, 0, 1.0f);
    		} else if (numContacts == 2) {
				mSoundPool.play(mSoundDieRoll3, vol, vol, 1, 0, 1.0f);
    		}
		}
	}
	
	public void setAccEnablement(Integer value) {
		this.accEnable = value; 
	}

	/**
	 * Releases the sound effects
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() {
		mSoundPool.release();
		
	}

	/**
	 * Remove a die
	 * @param die the zero-based index of the die.
	 */
	public void removeDie(int die) {
		Log.d(TAG, "Removing a die.");
		physmgr.pause();
		SceneNode r = null;
		
		// This polls every 10 ms and blocks until the slot holds a die.
		while (r == null) {
			r = dice[die];
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		physmgr.destroyRigidBody(r.getRigidBody());

		while(inDrawFrame) {
			// Busy wait.
		}
		
		synchronized (this) {
			dice[die] = null;
		}
		physmgr.start();
		Log.d(TAG, "Removed a die");
	}
	
	/**
	 * Add a die back.
	 * @param die the zero-based index of the die
	 */
	public void replaceDie(int die, DiceCollection dc) {
		Log.d(TAG, "Adding a die.");
		physmgr.pause();
		dice[die] = mDiceFactory.createDie(dc);
		dice[die].getRigidBody().setPosition(0.0f, 0.5f, 2.4);
		dice[die].getRigidBody().setData("die" + die);
		double mass = dice[die].getRigidBody().getMass();
		Random r = new Random(System.currentTimeMillis());
		double px = (r.nextDouble() * 40 - 20) * mass;
		// The impulse is always downward, between -50 and -150 times mass.
		double py = -mass * (r.nextDouble() * 100 + 50);
		double pz = (r.nextDouble() * 40 - 20) * mass;
		dice[die].getRigidBody().applyImpulse(px, py, pz);
		
		double rx = (r.nextDouble() * 40 - 20) * mass;
		double ry = (r.nextDouble() * 40 - 20) * mass;
		double rz = (r.nextDouble() * 40 - 20) * mass;
		dice[die].getRigidBody().applyTorque(rx, ry, rz);
				
		physmgr.start();
	}

	/**
	 * A very inefficient way of changing out a die
	 * @param position The position of the die to remove
	 * @param die The new die to put in its place
	 */
	public void changeDie(int position, DiceCollection die) {
		
		Log.d(TAG, "Removing a die.");
		physmgr.pause();
		SceneNode r = dice[position];
		physmgr.destroyRigidBody(r.getRigidBody());

		while(inDrawFrame) {
			// Busy wait
		}
		
		synchronized (this) {
			dice[position] = null;
		}
		Log.d(TAG, "Removed a die");
		
		Log.d(TAG, "Adding a die.");
		dice[position] = mDiceFactory.createDie(die);
		
		dice[position].getRigidBody().setPosition(0.0f, 0.5f, 2.4);
		dice[position].getRigidBody().setData("die" + position);
		double mass = dice[position].getRigidBody().getMass();
		Random rand = new Random(System.currentTimeMillis());
		double px = (rand.nextDouble() * 40 - 20) * mass;
		// Here py lies in [-50, 150) times mass, so it is usually upward, unlike replaceDie.
		double py = -mass * (rand.nextDouble() * -200 + 50);
		double pz = (rand.nextDouble() * 40 - 20) * mass;
		dice[position].getRigidBody().applyImpulse(px, py, pz);
		
		double rx = (rand.nextDouble() * 40 - 20) * mass;
		double ry = (rand.nextDouble() * 40 - 20) * mass;
		double rz = (rand.nextDouble() * 40 - 20) * mass;
		dice[position].getRigidBody().applyTorque(rx, ry, rz);
		
		physmgr.start();
		Log.d(TAG, "Added a die.");
		
	}

	/**
	 * Play sound for popper, and indicate whether it is okay to pop or not. 
	 * @return true if okay, else false
	 */
	public boolean initiatePopper() {
		boolean canPop = false;

		if (this.mMode == STATE_END || !mPopBlocking) {
			mSoundPool.play(mSoundPopIn, 1.0f, 1.0f, 2, 0, 1.0f);
			canPop = true;
		}
		
		return canPop;
	}
	
	public void setPopperEffectivity(boolean popBlocking) {
		mPopBlocking = popBlocking;
	}

	/**
	 * Sets the physics time step from a granularity setting; a higher value gives a smaller time step.
	 * @param value
	 */
	public void setSimulationGranularity(int value) {
		// Value 10 gives 0.008 and value 0 gives 0.018. Each step of the setting changes the time
		// step by 1 ms.
		physmgr.setTimeStep(.008f + ((10 -value) * .001f));
	}

	/**
	 * Set the speed of tilt required on the phone to create
	 * a force in the virtual world for physics purposes.
	 * 
	 * @param value
	 *            higher values increase the force felt.
	 */
	public void setTiltSensitivity(int value) {
		// Value 0 gives 0.75 and value 5 gives 1.75. Until this is called, the field holds 0.09.
		ACC_FACTOR = .75f + (value * .2f);
	}

	public void setMotionBlur(int selection) {
		mDiceFactory.setMotionBlur(selection);
	}

	public void setPopperStrength(int value) {
		POPPER_STRENGTH = value;
	}

	/**
	 * Sets the container file prefix and recreates the container with the matching mesh
	 * 
	 * @param containerFile A valid container file (path)
	 */
	public void setContainerFile(String containerFile) {
		// This is a prefix. createContainer appends "_sm.xml" or ".xml".
		this.mContainerFile = containerFile;
		createContainer();
	}

	private static final String TAG = "DiceRenderer";

	private float[] groundplane = {0.0f, 1.0f, 0.0f, 0.00f};
	
	
	/**
	 * Hard coded MVP stuff.
	 */
	double[] mModelMatrix = {
			0.99990696,-1.4269666e-05,-0.013638751,0.0,
			0.013638759,0.001046161,0.99990636,0.0,
			0.0,-0.9999994,0.0010462584,0.0,
			0.0,2.9999704,-3.5008824,1.0
		};

		double[] mProjMatrix = {
				4.038792,0.0,0.0,0.0,
				0.0,2.7474775,0.0,0.0,
				0.0,0.0,-1.0408163,-1.0,
				0.0,0.0,-0.20408162,0.0
			};

	/**
	 * Picks a die based on a screen X/Y
	 * 
	 * Uses MathUtil.unProject to map the screen point into the 3D world
	 * 
	 * @param touch_x the x in screen space
	 * @param touch_y the y in screen space
	 * @return selected die (or -1 for no die)
	 */
	public int pickDie(final int touch_x, final int touch_y) {

		// Picking uses the fixed mModelMatrix and mProjMatrix, not the camera state used in
		// onDrawFrame. Screen y is flipped because GL's window origin is bottom-left. Nothing can
		// be picked while a roll runs.
		int pickedDie = -1;
		if(mMode != STATE_RUNNING) {
			int[] viewport = new int[4];
			viewport[2] = mWidth;
			viewport[3] = mHeight;

			double touch_z = 0.99045f;

			float[] result = MathUtil.unProject(touch_x, mHeight - touch_y, touch_z, mModelMatrix, mProjMatrix, viewport);
			
			Log.d(TAG, "Touched position in 3D space is x: " + result[0] + " y: " + result[1] + " z:" + result[2]);
			
			for (int i = 0; i < numdice; i++) {
				if (dice[i] != null) {
					float[] die_pos = dice[i].getPosition();
					// The match is a square of ±0.75 die sizes on x and z only, and the lowest
					// index wins.
					float boundary = mDieSize * 0.75F;
					if ((die_pos[0] > (result[0] - boundary)) && (die_pos[0] < (result[0] + boundary)) 
							&& (die_pos[2] > (result[2] - boundary)) && (die_pos[2] < (result[2] + boundary))) {
						pickedDie = i;
						break;
					}
				}
			}
		}

		return pickedDie;

	}

	/**
	 * When a die is selected and touch starts, the interaction gets set up
	 * Creates a small body for the touch position and creates a constraint
	 * between the die that was touched and this small body at that position.
	 * 
	 * Physically set to 0 for mass, not set as static.
	 * 
	 * @param selectedDie
	 * @param touch_x 
	 * @param touch_y 
	 */
	public void createInteraction(final int selectedDie, final int touch_x, final int touch_y) {
		
		if(mMode != STATE_RUNNING) {
			int[] viewport = new int[4];
			viewport[2] = mWidth;
			viewport[3] = mHeight;

			double touch_z = 0.989f;

			// Convert to 3D points
			float[] result = MathUtil.unProject(touch_x, mHeight - touch_y, touch_z, mModelMatrix, mProjMatrix, viewport);
			
			// Pause sim
			physmgr.pause();

			// Create this rigid body
			mInteractionBody = physmgr.createBox(0.01f, 0.01f, 0.01f, 0.0f, Material.MAT_BONE);
			mInteractionBody.setPosition(result[0], result[1], result[2]);
			// Create a ball socket joint
			mInteractionConstraint = 
				physmgr.createConstraintBallSocket(mInteractionBody, dice[selectedDie].getRigidBody(), 
						new float[] { 0.0f, 0.0f, 0.0f }, new float[]{0, 0, 0});
			
			// Start the sim
			physmgr.start();
		}
	}

	public void setNewInteractionPosition(final int touch_x, final int touch_y) {

		if(mMode != STATE_RUNNING) {
			int[] viewport = new int[4];
			viewport[2] = mWidth;
			viewport[3] = mHeight;

			double touch_z = 0.989f;

			// Convert to 3D points
			float[] result = MathUtil.unProject(touch_x, mHeight - touch_y, touch_z, mModelMatrix, mProjMatrix,
					viewport);

			// Keep the die inside the container walls
			float boundary = mDieSize * 0.5F;
			// These bounds mirror the wall offsets in initPhysics, inset by half a die. With a die
			// size of 0.2, x stays within [-0.64, 0.59].
			float minX = -0.74F + boundary;
			float maxX = 0.69F - boundary;
			float minZ = 2.01f + boundary;
			float maxZ = 4.01f - boundary;
			if (result[0] < minX) {
				result[0] = minX;
			} else if (result[0] > maxX) {
				result[0] = maxX;
			}
			if (result[2] < minZ) {
				result[2] = minZ;
			} else if (result[2] > maxZ) {
				result[2] = maxZ;
			}

			// A die at rest has gone to sleep in the physics and would not follow the finger.
			activateDieBodies();
			mInteractionBody.setPosition(result[0], result[1], result[2]);
		}
	}

	/**
	 * This requires that createInteraction has run, since it destroys the constraint and body made
	 * there.
	 */
	public void destroyInteraction() {

		physmgr.pause();
		// Destroy the current constraint
		physmgr.destroyConstraint(mInteractionConstraint);
		// Destroy this rigid body
		physmgr.destroyRigidBody(mInteractionBody);
		mInteractionBody = null;

		// Restart sim
		physmgr.start();
		
	}
	

}
