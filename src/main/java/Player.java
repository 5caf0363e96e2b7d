import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One riding slot: the human player or an AI rider.
public final class Player {
	private static final int STATE_RIDING = 0;
	private static final int STATE_TURN_LEFT = 1;
	private static final int STATE_TURN_RIGHT = 2;
	private static final int STATE_FALLEN = 3;
	private static final int STATE_DRINKING = 4;
	public static int[] rideFrames = { 0, 1, 2, 3 };
	public static int[] brakeFrames = { 2 };
	public static int[] idleFrames = { 0 };
	public static int[] drinkFrames = { 4, 5, 6, 7 };
	public static int[] fallenFrames = { 0 };
	public static int cellWidth = 11;
	public static int cellHeight = 30;
	public static int frameWidth = 17;
	public static int frameHeight = 40;
	public static int rearInset = 3;
	public static int groundGap = 3;
	public static int maxSpeed = 600;
	public static int cruiseSpeed = 50;
	public static int scale = 110;
	private static final int EV_NONE = 0;
	private static final int EV_BLOCKING = 1;
	private static final int EV_COLLECT = 2;

	public int posX;
	public int posY;
	public int speed;
	public int state;
	public int topSpeed;
	public int baseSpeed;
	public int respawnTimer;
	public int hitTimer;
	public int health;
	public int water;
	public int pedalTicks;
	public boolean flag1Taken;
	public boolean flag2Taken;
	public GameLevel level;
	public boolean isPlayer;
	public int riderType;
	public int roundPoints;
	public int totalPoints;
	public final static int[][][] riderStats = { {// riderStats[0][rider][0] is the rider's top speed on a 0..100 scale
			{ 100, 100 }, // rider 0: player
			{ 75, 90 }, // rider 1
			{ 70, 80 }, // rider 2
			{ 65, 80 }, // rider 3
			{ 55, 75 }, // rider 4
			{ 50, 70 }, // rider 5
			{ 45, 70 }, // rider 6
			{ 40, 60 }, // rider 7
	} };
	public final static String[] riderNames = { "Player", "R.Gonzales", "B.Janse", "P.Amaro", "M.Niepokoj", "P.Gadi",
			"H.Drexl", "E.Van Klein" };
	public boolean pedalLeft;
	public boolean pedalRight;
	public boolean leanLeft;
	public boolean leanRight;
	public boolean upPressed;
	public boolean downPressed;
	public boolean leftPressed;
	public boolean rightPressed;
	public boolean drinkHeld;
	public boolean pedalPhase;
	public int[] frames;
	public int frameDelay;
	public int frameIndex;
	public int currentFrame;
	public boolean loopAnimation;
	public boolean animationDone;
	public long lastFrameTime;
	public int drawWidth;
	public int drawHeight;
	public int sheetColumns;
	public int sheetRows;
	public Image spriteSheet;

	// Creates a rider at the given position; rider 0 is the human player.
	public Player(GameLevel level, int x, int y, int rider) {
		isPlayer = rider == 0;
		riderType = rider;
		setSpriteSheet(Assets.biker, cellWidth, cellHeight);
		this.level = level;
		posX = x;
		posY = y;
		setState(STATE_RIDING);
		baseSpeed = cruiseSpeed;
		// Rider stats are authored on a 0..100 scale; the difficulty raises the top speed.
		topSpeed = (riderStats[0][rider][0] + Menu.difficulty * 10) * maxSpeed / 100;
		health = 100;
		water = 50;
		flag2Taken = false;
		flag1Taken = false;
	}

	// Switches the rider's animation pose.
	public final void setState(int state) {
		this.state = state;
		switch (state) {
			case STATE_RIDING:
				setFrames(rideFrames, true);
				return;
			case STATE_TURN_LEFT:
				setFrames(brakeFrames, true);
				return;
			case STATE_TURN_RIGHT:
				setFrames(idleFrames, true);
				return;
			case STATE_FALLEN:
				setSpriteSheet(Assets.bikerFalling, frameWidth, frameHeight);
				setFrames(fallenFrames, false);
				respawnTimer = 15;
				// A positive hitTimer suppresses rider overlap and obstacle crashes.
				hitTimer = 40 + level.randomBelow(2);
				if (isPlayer)
					Assets.playSound(2);
				return;
			case STATE_DRINKING:
				setFrames(drinkFrames, true);
		}
	}

	// Draws the rider; blinks while hit and lifts the crash sprite.
	public final void draw(Graphics graphics) {
		int screenX = posX / scale;
		int screenY = posY / scale;
		if (state == STATE_FALLEN) {
			// The crash frame is 40 tall against 30 for riding, so it is lifted by frameHeight / 2
			// = 20.
			drawFrame(graphics, screenX - Board.cameraX, screenY - Board.cameraY - frameHeight / 2);
			return;
		}
		// Odd hitTimer values skip the draw, so the rider flashes every other frame while the
		// timer counts down.
		if (hitTimer % 2 != 1)
			drawFrame(graphics, screenX - Board.cameraX, screenY - Board.cameraY);
	}

	public final void readInput() {
		pedalLeft = level.upHeld;
		pedalRight = level.downHeld;
		leanLeft = level.leftHeld;
		leanRight = level.rightHeld;
		upPressed = level.upPressed;
		downPressed = level.downPressed;
		leftPressed = level.leftPressed;
		rightPressed = level.rightPressed;
		drinkHeld = level.fireHeld;
	}

	public final void writeInput() {
		level.upPressed = upPressed;
		level.downPressed = downPressed;
		level.leftPressed = leftPressed;
		level.rightPressed = rightPressed;
	}

	// Updates one frame of movement, animation, and event checks.
	public final void update() {
		if (hitTimer > 0)
			hitTimer--;
		switch (state) {
			case STATE_RIDING:
				updateRiding();
				break;
			case STATE_TURN_LEFT:
				moveLeft();
				break;
			case STATE_TURN_RIGHT:
				moveRight();
				break;
			case STATE_FALLEN:
				updateCrashed();
				// The crash state skips movement, drag and event checks.
				return;
			case STATE_DRINKING:
				recover();
				break;
		}
		// Positions are in 1/scale pixel units. Dividing by 110 gives pixels, and forward travel
		// decreases posY.
		posY -= speed;
		if (speed > 1)
			advanceFrame(60 + (topSpeed - speed));
		speed -= level.stage.getHighAt(posY / scale) * 2;
		// Constant drag of 5 + difficulty applies each frame, and speed is clamped at 0 below.
		speed -= 5 + Menu.difficulty;
		if (speed < 0)
			speed = 0;
		// Front and rear probes are merged bitwise: bit 1 is EV_BLOCKING and bit 2 is EV_COLLECT.
		int event = probeAhead(3, 0) | probeBehind(-3, 0);

		if (isPlayer && (event & EV_COLLECT) == EV_COLLECT) {
			int trackY = posY / scale / Board.tileHeight;
			// Each window is exclusive at both ends and grants 15 seconds once per flag.
			if (trackY > 140 && trackY < 180 && !flag1Taken) {
				flag1Taken = true;
				level.secondsLeft += 15;
			} else if (trackY > 80 && trackY < 120 && !flag2Taken) {
				flag2Taken = true;
				level.secondsLeft += 15;
			}
		}

		// Obstacles crash the rider only when hitTimer is 0. Touching another rider instead starts
		// a 20-frame grace and halves speed.
		if (hitTimer == 0 && (event & EV_BLOCKING) == EV_BLOCKING) {
			speed = 0;
			setState(STATE_FALLEN);
		} else if (level.isOccupied(this, posX, posY)) {
			hitTimer = 20;
			speed /= 2;
		}
		health++;
		if (health >= 100)
			health = 100;
	}

	// Adds speed without allowing the rider to exceed the cycle's top speed.
	public final void addSpeed(int delta) {
		speed += delta;
		if (speed > topSpeed)
			speed = topSpeed;
	}

	// Updates pedalling, leaning, and drinking while riding normally.
	public final void updateRiding() {
		pedalTicks++;
		// Strokes must alternate sides by pedalPhase. Holding both pedals counts as no stroke.
		boolean validPedal = pedalPhase && pedalLeft && !pedalRight || !pedalPhase && pedalRight && !pedalLeft;
		if (validPedal) {
			pedalPhase = !pedalPhase;
			// pedalTicks is at least 1 here. A stroke on consecutive frames costs 3 health, and a
			// slower one costs 2.
			int drain = 4 - pedalTicks;
			if (pedalTicks > 2)
				drain = 2;
			health -= drain;
			if (health <= 0)
				health = 0;
			upPressed = false;
			downPressed = false;
			// At zero health strokes still alternate but add no speed.
			if (health > 0)
				addSpeed(baseSpeed);
			pedalTicks = 0;
		}
		// Leaning during a valid stroke shifts sideways. Leaning without a stroke enters the turn
		// state.
		if (leanLeft) {
			if (validPedal) {
				posX -= speed / 2;
			} else {
				setState(STATE_TURN_LEFT);
			}
		}
		if (leanRight) {
			if (validPedal) {
				posX += speed / 2;
			} else {
				setState(STATE_TURN_RIGHT);
			}
		}
		// Holding the drink key with water left enters the state that update() handles with recover().
		if (drinkHeld && water > 0)
			setState(STATE_DRINKING);
	}

	// Drifts the cycle left.
	public final void moveLeft() {
		if (!leanLeft)
			setState(STATE_RIDING);
		posX -= speed / 2;
		if (drinkHeld && water > 0)
			setState(STATE_DRINKING);
	}

	// Drifts the cycle right.
	public final void moveRight() {
		if (!leanRight)
			setState(STATE_RIDING);
		posX += speed / 2;
		if (drinkHeld && water > 0)
			setState(STATE_DRINKING);
	}

	// Spends water to restore health; returns to riding when the drink key is released or water is empty.
	public final void recover() {
		level.firePressed = false;
		if (!drinkHeld || water == 0) {
			setState(STATE_RIDING);
			return;
		}
		// Each frame in this state costs one unit of water and restores 5 health, capped at 100.
		water--;
		health += 5;
		if (health > 100)
			health = 100;
	}

	// Samples obstacle tiles at the front corners of the rider.
	public final int probeAhead(int dx, int dy) {
		int tileX = posX / scale;
		int tileY = posY / scale;
		int sampleX = tileX + dx;
		int sampleY = tileY + dy;
		// dy is added through sampleY and again here, so the vertical offset is twice dy. The two
		// samples are one tile row (tileHeight pixels) apart.
		int left = level.stage.getCellFlags(sampleX, sampleY + groundGap + dy);
		return left | level.stage.getCellFlags(sampleX, sampleY + groundGap + dy + Board.tileHeight);
	}

	// Samples obstacle tiles at the rear corners of the rider.
	public final int probeBehind(int dx, int dy) {
		int tileX = posX / scale;
		int tileY = posY / scale;
		int sampleX = tileX + dx;
		int sampleY = tileY + dy;
		// With cellWidth 11 and both insets 3, both rear samples sit 8 tiles right of the front
		// edge.
		int left = level.stage.getCellFlags(sampleX + cellWidth - rearInset, sampleY + groundGap + dy);
		return left | level.stage.getCellFlags(sampleX + cellWidth - groundGap, sampleY + groundGap + dy + Board.tileHeight);
	}

	// Keeps a crashed rider down until the respawn timer runs out.
	public final void updateCrashed() {
		health++;
		if (health >= 100)
			health = 100;
		advanceFrame(30);
		respawnTimer--;
		if (respawnTimer < 0) {
			// Respawn snaps x to the ground column for the current row and adds 40 frames of
			// grace.
			posX = level.stage.findSafeColumn(posY / scale) * scale;
			setSpriteSheet(Assets.biker, cellWidth, cellHeight);
			setState(STATE_RIDING);
			hitTimer += 40;
		}
	}

	// AI rider logic that decides when to pedal and steer automatically.
	public final void updateAi() {
		// AI riders never tire.
		health = 100;

		upPressed = false;
		downPressed = false;
		leanLeft = false;
		leanRight = false;
		upPressed = true;

		int event = probeAhead(0, -Board.tileHeight * 5) | probeBehind(0, -Board.tileHeight * 5);
		event |= probeAhead(0, -Board.tileHeight * 4) | probeBehind(0, -Board.tileHeight * 4);
		event |= probeAhead(0, -Board.tileHeight * 2) | probeBehind(0, -Board.tileHeight * 2);
		if ((event & EV_BLOCKING) == EV_BLOCKING) {
			int road = level.stage.findSafeColumn(posY / scale - Board.tileHeight * 5) * scale;
			int offset = road - posX;
			// The AI steers only when the ground is more than 400 scaled units (about 3.6 pixels)
			// away. Otherwise it keeps pedalling straight.
			if (offset < -400) {
				if (canSteerLeft()) {
					leanLeft = true;
				} else {
					upPressed = false;
				}
			} else if (offset > 400) {
				if (canSteerRight()) {
					leanRight = true;
				} else {
					upPressed = false;
				}
			}
		}
		// Other riders are checked one and three cell heights ahead.
		if (level.isOccupied(this, posX, posY - cellHeight * scale)
				|| level.isOccupied(this, posX, posY - cellHeight * 3 * scale)) {
			if (canSteerLeft()) {
				leanLeft = true;
			} else if (canSteerRight()) {
				leanRight = true;
			} else {
				upPressed = false;
			}
		}

		// Each frame has a 10% chance of a random lean, but only above half top speed and only
		// onto clear ground.
		if (level.randomBelow(100) < 10 && !leanLeft && !leanRight && speed > topSpeed / 2) {
			leanLeft = level.randomBelow(100) < 50;
			leanRight = !leanLeft;
			if (leanLeft && !canSteerLeft())
				leanLeft = false;
			if (leanRight && !canSteerRight())
				leanRight = false;
		}

		if (upPressed) {
			if (!pedalLeft) {
				pedalLeft = true;
				pedalRight = false;
			} else {
				pedalLeft = false;
				pedalRight = true;
			}
		}

		update();

		// AI speed is topped up after update, so it never starts a frame below baseSpeed unless
		// topSpeed is lower.
		if (upPressed)
			addSpeed(baseSpeed);
		if (speed < baseSpeed)
			addSpeed(baseSpeed);
	}

	// Returns true when steering left would stay on clear ground.
	public final boolean canSteerLeft() {
		int probe = probeAhead(-3, 0) | probeAhead(-3, -cellHeight);
		if (probe == EV_NONE && !level.isOccupied(this, posX - 3 * scale, posY - 3 * scale))
			return true;
		return false;
	}

	// Returns true when steering right would stay on clear ground.
	public final boolean canSteerRight() {
		int probe = probeBehind(3, 0) | probeBehind(3, -cellHeight);
		if (probe == EV_NONE && !level.isOccupied(this, posX + (cellWidth + 3) * scale, posY - 3 * scale))
			return true;
		return false;
	}

	// Checks whether another rider overlaps this rider's collision box.
	public final boolean overlaps(int otherX, int otherY) {
		// During grace no overlap is reported.
		if (hitTimer > 0)
			return false;
		// The collision box is one cell wide and half a cell tall (15 * 110 = 1650 units).
		if (otherX + cellWidth * scale > posX && otherX < posX + cellWidth * scale
				&& otherY + cellHeight / 2 * scale > posY && otherY < posY + cellHeight / 2 * scale)
			return true;
		return false;
	}

	// Sets the current image and sprite frame geometry from explicit sizes.
	public final void setSpriteSheet(Image sheet, int width, int height) {
		spriteSheet = sheet;
		drawWidth = width;
		drawHeight = height;
		// Integer division means trailing partial cells in the sheet are never addressed.
		sheetColumns = spriteSheet.getWidth() / width;
		sheetRows = spriteSheet.getHeight() / height;
	}

	// Starts a new frame sequence.
	public final void setFrames(int[] sequence, boolean loop) {
		animationDone = false;
		frames = sequence;
		loopAnimation = loop;
		// The first frame of a new sequence always holds for 100 ms.
		setFrame(0, 100);
	}

	// Selects one frame from the active sequence.
	public final void setFrame(int index, int delay) {
		frameIndex = index;
		currentFrame = frames[index];
		frameDelay = delay;
		lastFrameTime = System.currentTimeMillis();
	}

	// Advances to the next frame once the current frame's delay has passed.
	public final void advanceFrame(int delay) {
		animationDone = false;
		// The delay given by the previous setFrame governs this wait. The delay passed here
		// applies to the next frame.
		if (lastFrameTime + frameDelay > System.currentTimeMillis())
			return;
		int frameCount = frames.length;
		if (frameIndex + 1 == frameCount) {
			if (loopAnimation) {
				setFrame(0, delay);
			} else {
				animationDone = true;
			}
		} else {
			setFrame(frameIndex + 1, delay);
		}
	}

	// Draws the current frame clipped to one animation cell.
	public final void drawFrame(Graphics graphics, int screenX, int screenY) {
		graphics.setClip(screenX, screenY, drawWidth, drawHeight);
		int sourceX = currentFrame % sheetColumns * drawWidth;
		int sourceY = currentFrame / sheetColumns * drawHeight;
		// Offsetting by the cell origin with the clip set shows exactly one cell. Anchor 0 is
		// treated as top-left.
		graphics.drawImage(spriteSheet, screenX - sourceX, screenY - sourceY, 0);
	}

	// Writes one rider's transient state into a save file.
	public final void save(DataOutputStream stream) throws Exception {
		// Write order must match load field for field.
		stream.writeBoolean(isPlayer);
		stream.writeInt(posX);
		stream.writeInt(posY);
		stream.writeInt(speed);
		stream.writeInt(state);
		stream.writeInt(topSpeed);
		stream.writeInt(baseSpeed);
		stream.writeInt(respawnTimer);
		stream.writeInt(hitTimer);
		stream.writeInt(health);
		stream.writeInt(water);
		stream.writeInt(pedalTicks);
		stream.writeBoolean(flag1Taken);
		stream.writeBoolean(flag2Taken);
		stream.writeInt(riderType);
		stream.writeInt(frames.length);
		for (int i = 0; i < frames.length; i++)
			stream.writeInt(frames[i]);
		stream.writeInt(frameDelay);
		stream.writeInt(frameIndex);
		stream.writeInt(currentFrame);
		stream.writeBoolean(loopAnimation);
		stream.writeBoolean(animationDone);
		stream.writeInt(drawWidth);
		stream.writeInt(drawHeight);
		stream.writeInt(sheetColumns);
		stream.writeInt(sheetRows);
	}

	// Restores one rider from a save file. The sprite sheet is not stored; it is
	// chosen from the restored state.
	public final void load(DataInputStream stream) throws Exception {
		isPlayer = stream.readBoolean();
		posX = stream.readInt();
		posY = stream.readInt();
		speed = stream.readInt();
		state = stream.readInt();
		topSpeed = stream.readInt();
		baseSpeed = stream.readInt();
		respawnTimer = stream.readInt();
		hitTimer = stream.readInt();
		health = stream.readInt();
		water = stream.readInt();
		pedalTicks = stream.readInt();
		flag1Taken = stream.readBoolean();
		flag2Taken = stream.readBoolean();
		riderType = stream.readInt();
		frames = new int[stream.readInt()];
		for (int i = 0; i < frames.length; i++)
			frames[i] = stream.readInt();
		frameDelay = stream.readInt();
		frameIndex = stream.readInt();
		currentFrame = stream.readInt();
		loopAnimation = stream.readBoolean();
		animationDone = stream.readBoolean();
		// The frame timer is not saved, so animation resumes timing from load.
		lastFrameTime = System.currentTimeMillis();
		drawWidth = stream.readInt();
		drawHeight = stream.readInt();
		sheetColumns = stream.readInt();
		sheetRows = stream.readInt();
		// This sheet choice must match the one setState and updateCrashed make for each state.
		if (state == STATE_FALLEN)
			spriteSheet = Assets.bikerFalling;
		else
			spriteSheet = Assets.biker;
	}
}
