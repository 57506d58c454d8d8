import java.io.InputStream;

/**
 * A unit on the hex map. Its record in "/gamedata.dat" is 20 bytes: side, id, type, rank, stars,
 * health, maxHealth, movePoints, moveClass, collisionMode, objective, frame, x, y, attack,
 * behaviour and four behaviour bytes. The behaviour tells how the computer picks what to attack:
 * 0 the nearest unit, 1 the one with least health, 2 the one with most health, 3-5 the same
 * among the units in reach, 6 no unit but the cheapest tile of the area x1, y1, x2, y2 in the
 * behaviour bytes, 7 the unit whose id is the first behaviour byte.
 */
public class Unit {

	public int side;
	public int id;
	public int type;
	public int rank;
	public int stars;
	public int health;
	public int maxHealth;
	public int movePoints;
	public int moveClass;
	public int collisionMode;
	public int objective;
	public int frame;
	public int spriteId;
	public int x;
	public int y;
	public int screenX;
	public int screenY;
	public boolean alive;
	public boolean moving;
	public boolean attacking;
	public boolean ready; // Attacked this turn
	public boolean moved; // Moved this turn
	public Unit target;
	private Strategy2 midlet;
	private int fullPoints;
	private int attack;
	private int behaviour;
	private byte[] behaviourData = new byte[4];
	// (x, y) pairs of the tiles to walk, and the next one to step on
	private int[] walk;
	private int walkIndex;
	private int stepDelay;
	private int[] position = new int[2];

	public Unit(Strategy2 midlet) {
		this.midlet = midlet;
	}

	public void read(InputStream is) {
		byte[] data = new byte[20];
		try {
			for (int index = 0; index < data.length; index++) {
				data[index] = (byte) is.read();
			}
		} catch (Exception e) {
		}
		side = data[0];
		id = data[1];
		type = data[2];
		rank = data[3];
		stars = data[4];
		health = data[5];
		maxHealth = data[6];
		movePoints = data[7];
		moveClass = data[8];
		collisionMode = data[9];
		objective = data[10];
		frame = data[11];
		x = data[12];
		y = data[13];
		attack = data[14];
		behaviour = data[15];
		System.arraycopy(data, 16, behaviourData, 0, 4);
		fullPoints = movePoints;
		alive = true;
	}

	/**
	 * Puts a living unit into unitGrid and its sprite on the screen.
	 */
	public void place() {
		if (alive) {
			midlet.unitGrid[y][x] = this;
		}
		locate();
	}

	private void locate() {
		position[0] = x;
		position[1] = y;
		midlet.toScreenCoords(position);
		screenX = position[0];
		screenY = position[1];
		midlet.getSprite(spriteId).setPosition(screenX, screenY);
	}

	/**
	 * Frame of the hex direction from this unit's tile to (toX, toY), in the order of
	 * neighbourOffsets: 0 up, 1 up right, 2 down right, 3 down, 4 down left, 5 up left.
	 */
	private void face(int toX, int toY) {
		int dx = toX - x;
		int dy = toY - y;
		if (dx == 0) {
			frame = (dy < 0) ? 0 : 3;
		}
		else {
			// In an even column the upper neighbours share the row, in an odd one they are a row up
			boolean upper = dy <= -(x & 1);
			if (dx > 0) {
				frame = upper ? 1 : 2;
			}
			else {
				frame = upper ? 5 : 4;
			}
		}
		midlet.getSprite(spriteId).setFrame(frame);
	}

	/**
	 * Steps one tile every third update while moveLock is off. When the walk is over, the attack
	 * is carried out in the same update, before moving turns false.
	 */
	public void update() {
		if (moving && !midlet.moveLock && --stepDelay <= 0) {
			stepDelay = 3;
			if (walkIndex < walk.length) {
				face(walk[walkIndex], walk[walkIndex + 1]);
				x = walk[walkIndex];
				y = walk[walkIndex + 1];
				walkIndex += 2;
			}
			if (walkIndex >= walk.length) {
				midlet.unitGrid[y][x] = this;
				if (attacking) {
					strike();
				}
				moving = false;
			}
		}
		locate();
	}

	/**
	 * Damage is the attack plus the stars, less the defence in percent that the target's tile
	 * gives its class, plus 0 to 2.
	 */
	private void strike() {
		attacking = false;
		ready = true;
		face(target.x, target.y);
		int defence = midlet.terrainDefences[target.moveClass][midlet.mapData[target.y][target.x]];
		target.health -= (attack + stars) * (100 - defence) / 100
				+ Strategy2.randomRange(0, 2);
		midlet.spawnEffectAt(target, 3);
		if (target.health <= 0) {
			target.health = 0;
			target.alive = false;
			midlet.removeUnit(target);
			midlet.unitGrid[target.y][target.x] = null;
		}
	}

	/**
	 * The player's order: path holds the tiles from the first step to the target. A target held
	 * by the other side is attacked from the tile before it.
	 */
	public void moveAlong(int[] path, int pathLength) {
		Unit enemy = midlet.findUnitAt(path[pathLength * 2 - 2],
				path[pathLength * 2 - 1], side ^ 1);
		go(path, (enemy == null) ? pathLength : pathLength - 1, enemy);
	}

	/**
	 * Starts the walk over the first count tiles of path, short of any tile another unit holds
	 * at its end. Points drop by the cost of the tiles walked. An attack follows when the walk
	 * ends next to enemy, and it uses up the points left.
	 */
	private void go(int[] path, int count, Unit enemy) {
		while (count > 0
				&& midlet.getUnitAt(path[count * 2 - 2], path[count * 2 - 1]) != null) {
			count--;
		}
		walk = new int[count * 2];
		System.arraycopy(path, 0, walk, 0, count * 2);
		for (int index = 0; index < walk.length; index += 2) {
			movePoints -= midlet.getMoveCost(this, walk[index], walk[index + 1]);
		}
		target = enemy;
		attacking = enemy != null
				&& midlet.isAdjacent((count > 0) ? walk[count * 2 - 2] : x,
						(count > 0) ? walk[count * 2 - 1] : y, enemy.x, enemy.y);
		if (attacking) {
			movePoints = 0;
		}
		if (movePoints < 0) {
			movePoints = 0;
		}
		moved |= count > 0;
		if (midlet.unitGrid[y][x] == this) {
			midlet.unitGrid[y][x] = null;
		}
		walkIndex = 0;
		stepDelay = 0;
		moving = true;
	}

	/**
	 * The computer's move for this unit: picks a target by its behaviour, walks as far along the
	 * path to it as its points reach, and attacks when it ends next to it.
	 */
	public void startAction() {
		int[] minPos = new int[2];
		int[] maxPos = new int[2];
		getRange(minPos, maxPos, movePoints);
		Unit enemy = null;
		switch (behaviour) {
		case 0:
			enemy = midlet.findNearestPlayerUnit(this);
			break;
		case 1:
			enemy = midlet.findWeakestUnit(this);
			break;
		case 2:
			enemy = midlet.findStrongestUnit(this);
			break;
		case 3:
			enemy = midlet.findNearestUnitInRange(this, minPos, maxPos);
			break;
		case 4:
			enemy = midlet.findLeastHealthUnitInRange(this, minPos, maxPos);
			break;
		case 5:
			enemy = midlet.findStrongestUnitInRange(this, minPos, maxPos);
			break;
		case 6:
			// minPos is free again and takes the tile to go to
			if (midlet.findBestMove(this, behaviourData[0], behaviourData[1],
					behaviourData[2], behaviourData[3], minPos) < 0) {
				return;
			}
			break;
		case 7:
			enemy = midlet.findUnitById(behaviourData[0]);
			break;
		}
		midlet.centerCamera(x, y);
		if (enemy != null) {
			midlet.findPath(this, enemy.x, enemy.y);
		}
		else if (behaviour == 6) {
			midlet.findPath(this, minPos[0], minPos[1]);
		}
		else {
			return;
		}
		if (midlet.pathResult == 1) {
			int count = midlet.countReachable(this, movePoints);
			if (enemy != null && count >= midlet.pathLength) {
				count = midlet.pathLength - 1;
			}
			go(midlet.path, count, enemy);
		}
	}

	/**
	 * Every tile costs at least one point, so what the points reach, and the tile beyond that can
	 * be attacked, lies within movePoints + 1 steps, and a hex step changes x and y by one at most.
	 */
	public void getRange(int[] minPos, int[] maxPos, int movePoints) {
		minPos[0] = x - movePoints - 1;
		minPos[1] = y - movePoints - 1;
		maxPos[0] = x + movePoints + 1;
		maxPos[1] = y + movePoints + 1;
		midlet.clampCoords(minPos);
		midlet.clampCoords(maxPos);
	}

	public void resetTurn() {
		movePoints = fullPoints;
		ready = false;
		moved = false;
	}
}
