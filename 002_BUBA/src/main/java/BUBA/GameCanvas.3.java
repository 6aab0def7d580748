/*
 * Runs the shared canvas state and the group logic of a grid playfield. Up to five slots each hold
 * up to 180 units placed on a six-neighbour grid at offsets from a leader unit. Units join through
 * attachNextTo and addSprite, which link neighbours through members and Unit.opposite. updateSlots
 * runs each tick: it steers each leader toward a target with a damped velocity, pushes the group
 * after a set number of additions, and breaks the group up once every unit has a pending action.
 * removeSprite, clearSlot and flushSlot detach units and pass them to Unit.queueAction; initSlots
 * must run first because every slot method reads slots[i] directly.
 */
package BUBA;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import jukebox.cMIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	public static cMIDlet midlet;
	public static GameCanvas instance;
	public static Thread thread;
	public static Graphics graphics;
	public static boolean firstFrame = true;
	public static int canvasWidth;
	public static int canvasHeight;
	public static long lastTime;
	public static int frameDelay;
	public static int[] levelTable;
	public static int level;
	public static byte[][][] levelData;
	public static int[] levelScores;
	public static int keyCode;
	public static int keyState;
	public static int keyPressed;
	public static byte difficulty;
	public static byte[] saveData;
	public static int score;
	public static boolean paused;
	public static int menuIndex;
	public static int menuCount;
	public static int menuTop;
	public static int menuSelection;
	public static int mode;
	public static boolean soundOn;
	public static boolean vibrationOn;
	public static int nextMode;
	public static int prevMode;
	public static int stage;
	public static int gameMode;
	public static boolean gameOver;
	public static boolean levelComplete;
	public static boolean needsRepaint;
	public static int bubbleCount;
	public static int slotsReleased;
	public static int actorCount;
	/**
	 * Fixed pool of actors; the loops only ever visit the first actorCount entries.
	 */
	static Actor[] actors = new Actor[60];
	/**
	 * Scratch output of getBounds holding left, top, right and bottom in 8-bit fixed point, which
	 * refreshActors shifts right by 8 to get pixels.
	 */
	static int[] rectBuf = new int[4];
	public static int columns;
	public static int listLeft;
	public static int layer;
	public static int speedTier3;
	public static int listBottom;
	public static int angleStep;
	public static Sprite animDefs;
	public static int activeWeight;
	/**
	 * Running counter that countConnected copies into visitOrder, so units are numbered in the
	 * order the search reaches them.
	 */
	public static int bubbleNum;
	public static int fld_anim;
	/**
	 * Five slots, created by initSlots when missing and reused afterwards.
	 */
	static Slot[] slots = new Slot[5];
	public static int remainingCount;
	/**
	 * Index 0 is the playfield top edge in pixels, used by computeSpeedTiers; index 1 is the push
	 * period in additions, used by updateSlots.
	 */
	static int[] levelParams = new int[10];
	static Actor[] slideList = new Actor[3];
	public static boolean actorVisible;
	public static boolean actorSolid;

	/**
	 * Advances the animation of one actor by a frame tick.
	 */
	private static void updateAnchorPosition(Actor anchor) {
		if (anchor == null) {
			return;
		}
		// Flag bits used here: 4 holds the last frame, 8 stops the actor, 0x10 marks it for
		// release in updateActors, and 0x20 records a frame change that applyActorOffsets later
		// clears.
		if ((anchor.flags & 4) == 0) {
			boolean stopped = (anchor.flags & 8) != 0;
			if (stopped) {
				anchor.flags |= 0x10;
			}
			Sprite sprite;
			if ((sprite = anchor.sprite) != null && !stopped) {
				// The loop makes exactly one step per call, because steps drops to zero after the
				// first pass.
				int steps = 1;
				while (steps > 0) {
					byte timer = (byte) (anchor.timer - 1);
					anchor.timer = timer;
					if (timer <= 0) {
						int nextFrame = anchor.frame + 1;
						byte seq = anchor.seq;
						int frameCount = sprite.frameCount(seq);
						anchor.flags |= 0x20;
						if (nextFrame >= frameCount) {
							// stat picks what happens at the end of a sequence: 1 switches to a
							// queued sequence, or stops if none is queued; 2 loops from frame 0; 3
							// holds the last frame. Every ending except the queued switch posts
							// endEvent.
							switch (anchor.stat) {
								case 1:
									if (anchor.sequence != -1) {
										byte next = anchor.seq = anchor.sequence;
										anchor.stat = anchor.nst;
										anchor.sequence = -1;
										nextFrame = 0;
										anchor.timer = (byte) sprite.frameDuration(next, 0);
										break;
									}
									anchor.flags |= 8;
									postEvent(anchor.endEvent);
									break;
								case 2:
									nextFrame = 0;
									anchor.timer = (byte) sprite.frameDuration(seq, 0);
									postEvent(anchor.endEvent);
									break;
								case 3:
									nextFrame = frameCount - 1;
									anchor.timer = (byte) sprite.frameDuration(seq, nextFrame);
									anchor.flags |= 4;
									postEvent(anchor.endEvent);
									break;
								default:
									break;
							}
							anchor.frame = (byte) nextFrame;
						} else {
							// trigger flags of the frame
							byte trigger;
							// frameData holds 5 bytes per frame, and byte 4 carries trigger bits:
							// 0x10 posts tickEvent and 0x20 posts stepEvent when the frame is
							// entered.
							if (((trigger = sprite.frameData[(sprite.animStart[seq] + nextFrame) * 5 + 4]) & 0x10) != 0) {
								postEvent(anchor.tickEvent);
							}
							if ((trigger & 0x20) != 0) {
								postEvent(anchor.stepEvent);
							}
							anchor.frame = (byte) nextFrame;
							anchor.timer = (byte) sprite.frameDuration(seq, nextFrame);
						}
					}
					if (--steps > 0 && (anchor.flags & 0xc) != 0) {
						steps = 0;
					}
				}
			}
		}
	}

	private static void updateAllActors() {
		updateActors(-1);
	}

	/**
	 * The first pass releases actors flagged 0x10 and checks the same index again instead of
	 * advancing; the second pass animates all actors, or only those whose aid matches when id is
	 * not -1.
	 */
	private static void updateActors(int id) {
		int i = 0;
		while (i < actorCount) {
			if ((actors[i].flags & 0x10) != 0) {
				releaseSprite(i);
				continue;
			}
			i++;
		}
		for (i = 0; i < actorCount; i++) {
			Actor actor = actors[i];
			if (id == -1 || id == actor.aid) {
				updateAnchorPosition(actor);
			}
		}
	}

	private static void applyAllOffsets() {
		applyActorOffsets(-1);
	}

	/**
	 * Calls fillRectClipped on an actor's last drawn rectangle when its frame changed, it moved
	 * since it was drawn, or it is stopped. It then clears the frame-changed bit for every
	 * matching actor.
	 */
	private static void applyActorOffsets(int id) {
		int i;
		for (i = 0; i < actorCount; i++) {
			Actor actor = actors[i];
			if (id == -1 || id == actor.aid) {
				short wid;
				if ((actor.flags & 1) != 0 && (wid = actor.rectWid) > 0) {
					short lx, ly;
					lx = actor.rectX;
					ly = actor.rectY;
					byte flg;
					flg = actor.flags;
					if ((flg & 32) != 0 || actor.y != actor.oy || actor.x != actor.ox || (flg & 8) != 0) {
						fillRectClipped(lx, ly, wid, actor.rectHig, (actor.flags & 2) != 0);
					}
				}
				actor.flags &= ~32;
			}
		}
	}

	private static void refreshGroup(int id) {
		refreshActors(id, true);
	}

	/**
	 * Draws the visible, not stopped actors of one group, swapping in the actor's animId as the
	 * palette only for the draw. ox and oy keep the drawn position so applyActorOffsets can detect
	 * movement. Example: rectBuf[0] of -2560 gives a left edge 10 pixels left of x.
	 */
	private static void refreshActors(int id, boolean clip) {
		if (clip)
			setClipToGame();
		for (int i = 0; i < actorCount; i++) {
			Actor actor = actors[i];
			if (actor.aid == id) {
				Sprite areg;
				if ((areg = actor.sprite) != null && (actor.flags & 8) == 0 && (actor.flags & 0x40) != 0) {
					int tmpi;
					byte tmpb;
					tmpb = actor.animId;
					tmpi = areg.paletteIndex;
					areg.paletteIndex = tmpb;
					areg.draw(graphics, actor.seq, actor.frame, actor.x, actor.y, 0, 0, 0);
					if (tmpb != tmpi)
						areg.paletteIndex = tmpi;
					actor.ox = actor.x;
					actor.oy = actor.y;
					areg.getBounds(rectBuf, actor.seq, actor.frame, 0, 0, 0, 0, 0);
					actor.rectX = (short) (actor.x + (rectBuf[0] >> 8));
					actor.rectY = (short) (actor.y + (rectBuf[1] >> 8));
					actor.rectWid = (short) (rectBuf[2] - rectBuf[0] >> 8);
					actor.rectHig = (short) (rectBuf[3] - rectBuf[1] >> 8);
				} else {
					actor.rectX = 0;
					actor.rectY = 0;
					actor.rectWid = 0;
					actor.rectHig = 0;
				}
			}
		}
	}

	private static void refreshAllGroups() {
		// Groups run from 3 down to 0, so group 0 is drawn last and ends up on top.
		int i = 4;
		for (; i > 0; i--)
			refreshGroup(i - 1);
	}

	public static final void initSlots() {
		for (int i = 0; i < 5; i++) {
			if (slots[i] == null) {
				slots[i] = new Slot();
				slots[i].units = new Unit[180];
			}
		}
		resetSlots();
		if (mode != 3 && gameMode != 3) {
			animDefs = loadSpriteWithFrame(74, fld_anim);
		}
	}

	// Depth thresholds of the playfield in 16.16 fixed point
	private static void computeSpeedTiers() {
		// Subtraction binds before the shift. Example with levelParams[0] = 40: columns is 228 px,
		// the tiers fall at 97, 154, 211 and 245.2 px, and angleStep is 40 px, all in 16.16.
		columns = 268 - levelParams[0] << 16;
		listLeft = (levelParams[0] << 16) + columns * 25 / 100;
		layer = (levelParams[0] << 16) + columns * 50 / 100;
		speedTier3 = (levelParams[0] << 16) + columns * 75 / 100;
		listBottom = (levelParams[0] << 16) + columns * 90 / 100;
		angleStep = levelParams[0] << 16;
	}

	public static final void resetSlots() {
		for (int i = 0; i < 5; i++)
			releaseSlotRecord(i, true);
		for (int i = 0; i < 3; i++) {
			slideList[i] = null;
		}
		activeWeight = 0;
	}

	/**
	 * A slot counts as free when it holds no units; returns -1 when all five are in use.
	 */
	private static int findFreeSlot() {
		for (int i = 0; i < 5; i++) {
			if (slots[i].unitCount == 0)
				return i;
		}
		return -1;
	}

	/**
	 * Removes the slot's units from activeWeight and resets every field. An immediate release
	 * calls markSpriteVisible on the actor; otherwise the actor plays animation 5 once and, in
	 * mode 1, is kept in slideList.
	 */
	private static void releaseSlotRecord(int index, boolean immediate) {
		Slot slotRef = slots[index];
		activeWeight -= slotRef.unitCount;
		if (slotRef.hasActor) {
			slotsReleased++;
			if (immediate)
				markSpriteVisible(slotRef.actor);
			else {
				playActorAnim(slotRef.actor, 5, 1);
				if (mode == 1) {
					slideList[index] = slotRef.actor;
				}
			}
		}
		slotRef.hasActor = false;
		for (int i = 0; i < 180; i++)
			slotRef.units[i] = null;
		slotRef.unitCount = 0;
		slotRef.prevUnitCount = 0;
		slotRef.leader = null;
		slotRef.pendingCount = 0;
		slotRef.totalAdded = 0;
		slotRef.addCount = 0;
		slotRef.prevAddCount = 0;
		slotRef.targetX = 0;
		slotRef.targetY = 0;
		slotRef.velX = 0;
		slotRef.velY = 0;
		slotRef.actor = null;
		slotRef.pose = 0;
		slotRef.pushDown = false;
		slotRef.pushUp = false;
		slotRef.fixedDy = 0;
		slotRef.minX = 0;
		slotRef.maxX = 0;
		slotRef.minY = 0;
		slotRef.maxY = 0;
		slotRef.clipX = 0;
		slotRef.clipY = 0;
		slotRef.clipW = 0;
		slotRef.clipH = 0;
	}

	public static final void updateSlots() {
		for (int i = 0; i < 5; i++) {
			Slot sp = slots[i];
			if (sp.unitCount > 0) {
				Unit cur;
				if ((cur = sp.leader) != null) {
					// Converts the group's 16.16 bounds around the leader into a pixel clip
					// rectangle, padded 9 px on each side and widened by 20 px to cover a unit's
					// size.
					sp.clipX = (cur.ix + sp.minX >> 16) - 9;
					sp.clipY = (cur.iy + sp.minY >> 16) - 9;
					sp.clipW = (sp.maxX - sp.minX >> 16) + 19 + 1;
					sp.clipH = (sp.maxY - sp.minY >> 16) + 19 + 1;
					int sy, fY1, fY2, fY3, fY4;
					// speeds depend on how deep the group already is
					sy = sp.maxY + cur.iy + 589824;
					if (sy < listLeft) {
						fY1 = 327680;
						fY2 = 1966080;
					} else if (sy < layer) {
						fY1 = 262144;
						fY2 = 1310720;
					} else if (sy < speedTier3) {
						fY1 = 196608;
						fY2 = 983040;
					} else {
						fY1 = 131072;
						fY2 = 327680;
					}
					// The leader's top minus 9 px picks fY3 and fY4, the push-up distance, and
					// these grow the deeper the group sits.
					sy = cur.iy - 589824;
					if (sy < listLeft) {
						fY3 = 131072;
						fY4 = 327680;
					} else if (sy < layer) {
						fY3 = 131072;
						fY4 = 983040;
					} else if (sy < speedTier3) {
						fY3 = 196608;
						fY4 = 1310720;
					} else {
						fY3 = 262144;
						fY4 = 1966080;
					}
					int dx;
					dx = sp.unitCount - sp.prevUnitCount;
					if (dx > 0)
						sp.targetY += dx * fY1;
					else
						sp.targetY += dx * fY1 >> 1;
					sp.targetY += dx * ((dx > 0) ? fY1 : fY3);
					// The target may never rise above the playfield top edge.
					if (sp.targetY < angleStep)
						sp.targetY = angleStep;
					// Spring step: the velocity gains 5 % of the distance to the target, is damped
					// to 80 % (90 % for y) and is clamped to ±0.5 px per tick. Example: a 10 px
					// gap gives 32768, damped to 26214, about 0.4 px.
					int nx = sp.velX;
					nx += (sp.targetX - cur.ix) * 5 / 100;
					nx = nx * 80 / 100;
					if (nx > 32768)
						nx = 32768;
					else if (nx < -32768)
						nx = -32768;
					sp.velX = nx;
					int ny = sp.velY;
					ny += (sp.targetY - cur.iy) * 5 / 100;
					ny = ny * 90 / 100;
					if (ny > 32768)
						ny = 32768;
					else if (ny < -32768)
						ny = -32768;
					sp.velY = ny;
					// In modes 2 and 3 the velocities are still computed but the leader does not
					// move.
					if ((mode != 2) && (mode != 3)) {
						cur.ix += nx;
						if (sp.fixedDy == 0)
							cur.iy += ny;
						else
							cur.iy += sp.fixedDy;
					}
					// When the group's extent would cross Unit.cmin_ix or cmax_ix, the target is
					// moved back so the whole group stays inside.
					if (cur.ix + sp.maxX > Unit.cmax_ix && sp.targetX > cur.ix)
						sp.targetX = Unit.cmax_ix - sp.maxX;
					if (cur.ix + sp.minX < Unit.cmin_ix && sp.targetX < cur.ix)
						sp.targetX = Unit.cmin_ix - sp.minX;
					setSpritePosition(sp.actor, cur.ix >> 16, cur.iy >> 16);
					short added = sp.addCount;
					// Runs only on ticks where units were added. Every period-th addition pushes
					// the group, and the three additions before it show poses 1, 2 and 3. Example
					// with period 8: addCount 5 gives pose 1, 6 gives 2, 7 gives 3, and 8 pushes.
					if (sp.fixedDy == 0 && sp.addCount != sp.prevAddCount) {
						int period = levelParams[1];
						if (added % period == 0)
							sp.pushDown = true;
						else if (sp.actor != null) {
							// warning pose before the next push
							int pose = 0;
							if ((added + 1) % period == 0)
								pose = 3;
							else if ((added + 2) % period == 0)
								pose = 2;
							else if ((added + 3) % period == 0)
								pose = 1;
							sp.pose = pose;
							if (sp.actor.seq != pose)
								sp.actor.stat = 1;
							setActorPose(sp.actor, pose, 2);
						}
					}
					if (sp.pushDown) {
						if (sp.fixedDy == 0) {
							moveGroup(i, 0, fY2);
							playActorAnim(sp.actor, 4, 1);
							sp.pose = 0;
							setActorPose(sp.actor, sp.pose, 2);
						}
						sp.pushDown = false;
					}
					if (sp.pushUp) {
						if (sp.fixedDy == 0) {
							moveGroup(i, 0, -fY4);
							playActorAnim(sp.actor, 8, 1);
							sp.pose = 0;
							setActorPose(sp.actor, sp.pose, 2);
						}
						sp.pushUp = false;
					}
					// Once every unit in the group has a pending action, the group is broken up.
					if (sp.unitCount == sp.pendingCount)
						flushSlot(i);
				}
				// Snapshot that the next tick compares against to find units gained and additions
				// made.
				sp.prevUnitCount = sp.unitCount;
				sp.prevAddCount = sp.addCount;
			}
		}
	}

	public static final void attachNextTo(Unit us, Unit neighbor, int direction) {
		// The new unit's offset is the neighbour's offset plus the direction's column and row
		// step.
		int unitRow = neighbor.offsetCol + Unit.dirCol(direction);
		int unitSlt = neighbor.offsetRow + Unit.dirRow(direction);
		addSprite(us, neighbor.groupId, unitRow, unitSlt);
	}

	/**
	 * Skips null units and negative slot ids. The first unit, or one already flagged 0x8000 or
	 * placed at offset 0,0, becomes the leader and resets the bounds; any other unit widens the
	 * bounds. Example: column 1, row 1 lies 3 × 9.5 = 28.5 px across and about 16.45 px up.
	 */
	public static final void addSprite(Unit us, int uportid, int unitRow, int unitSlt) {
		if (us != null && uportid >= 0) {
			activeWeight++;
			Slot sp = slots[uportid];
			sp.totalAdded++;
			sp.addCount++;
			if (!sp.hasActor) {
				sp.hasActor = true;
				if (mode != 3) {
					sp.actor = allocSlot(animDefs, fld_anim, 0, 0, sp.pose, 2, 2, true,
							false, -1, -1, 0);
				}
			}
			sp.units[sp.unitCount] = us;
			sp.unitCount++;
			if (us.hasPendingAction())
				sp.pendingCount++;
			if ((us.flags & 0x8000) == 0 && ((unitRow != 0) || (unitSlt != 0))) {
				int rx = ((unitRow << 1) + unitSlt) * 1245184 / 2;
				int ry = -unitSlt * 19 * 56755;
				if (rx < sp.minX)
					sp.minX = rx;
				else if (rx > sp.maxX)
					sp.maxX = rx;
				if (ry < sp.minY)
					sp.minY = ry;
				else if (ry > sp.maxY)
					sp.maxY = ry;
			} else {
				// the first unit becomes the group leader
				sp.leader = us;
				us.flags |= 0x8000;
				sp.targetX = us.ix;
				sp.targetY = us.iy;
				sp.minX = 0;
				sp.maxX = 0;
				sp.minY = 0;
				sp.maxY = 0;
			}
			us.groupId = (byte) uportid;
			us.offsetCol = (byte) unitRow;
			us.offsetRow = (byte) unitSlt;
			short n = sp.unitCount;
			// Links the new unit both ways with every unit one step away, so members stays
			// symmetric.
			for (int i = 0; i < n; i++) {
				Unit uti = sp.units[i];
				int uir = uti.offsetCol - unitRow;
				int uis = uti.offsetRow - unitSlt;
				int dir;
				if (uir >= -1 && uir <= 1 && uis >= -1 && uis <= 1 && (dir = Unit.directionOf(uir, uis)) != -1) {
					us.members[dir] = uti;
					uti.members[Unit.opposite[dir]] = us;
				}
			}
			us.vx = 0;
			us.vy = 0;
			us.snapToGroup();
		}
	}

	/**
	 * Scatters the units outward at 1/16 of their offset from the leader, gives each a random
	 * action delay from randomRange(2, 8), releases the slot with its animation, and calls
	 * tickRemaining. Awards 200 points outside mode 3.
	 */
	public static final void flushSlot(int a) {
		Slot sp = slots[a];
		Unit cur = sp.leader, a2;
		if (cur == null)
			return;
		if (mode != 3)
			addScore(200);
		int cx = cur.ix;
		int cy = cur.iy;
		short n = sp.unitCount;
		for (int i = 0; i < n; i++) {
			if ((a2 = sp.units[i]) == null)
				continue;
			a2.groupId = -2;
			a2.clearMembers();
			a2.vx = a2.ix - cx >> 4;
			a2.vy = a2.iy - cy >> 4;
			a2.flags |= 0x100000;
			Unit.queueAction(a2, randomRange(2, 8), false);
		}
		releaseSlotRecord(a, false);
		tickRemaining();
	}

	private static void flushAllSlots() {
		for (int i = 0; i < 5; i++)
			flushSlot(i);
	}

	/**
	 * Units with a negative groupId are ignored. Removing a non-leader pushes it outward and moves
	 * the last unit into its place, so unit order is not kept. Removing the leader flushes the
	 * whole slot.
	 */
	public static final void removeSprite(Unit v) {
		int ia;
		if ((ia = v.groupId) < 0)
			return;
		Slot sp = slots[ia];
		if (v.hasPendingAction())
			sp.pendingCount--;
		if ((v.flags & 0x8000) == 0) {
			activeWeight--;
			Unit cur = sp.leader;
			int cx = v.ix - cur.ix >> 4;
			int cy = v.iy - cur.iy >> 4;
			v.vx += cx;
			v.vy += cy;
			v.flags |= 0x100000;
			short n = sp.unitCount;
			for (int i = 0; i < n; i++)
				if (sp.units[i] == v) {
					sp.units[i] = sp.units[n - 1];
					sp.units[n - 1] = null;
					sp.unitCount--;
					break;
				}
			// recompute the bounds of the remaining units
			int atx = 0, iyt = 0, aty = 0, ixt = 0;
			n = sp.unitCount;
			Unit uti;
			for (int i = 0; i < n; i++) {
				uti = sp.units[i];
				int s01 = (uti.offsetCol << 1) + uti.offsetRow, s02 = -uti.offsetRow;
				if (s01 < atx)
					atx = s01;
				else if (s01 > iyt)
					iyt = s01;
				if (s02 < aty)
					aty = s02;
				else if (s02 > ixt)
					ixt = s02;
			}
			sp.minX = atx * 1245184 / 2;
			sp.maxX = iyt * 1245184 / 2;
			sp.minY = aty * 19 * 56755;
			sp.maxY = ixt * 19 * 56755;
		} else
			flushSlot(ia);
		v.groupId = -2;
		v.clearMembers();
		Unit.queueAction(v, randomRange(2, 8), false);
	}

	/**
	 * Marks every unit reachable from the leader with 0x10000 and removes the rest, scoring 200
	 * for each removed unit with a negative delay. The index is not advanced because the swap
	 * removal puts a new unit at i; the leader is always marked, so it is never removed here.
	 */
	public static final void clearSlot(int keeper) {
		Slot slot = slots[keeper];
		Unit.clearMarks();
		Unit leader;
		if ((leader = slot.leader) != null) {
			countGroup(leader, 0);
			int i = 0;
			while (i < slot.unitCount) {
				Unit unit;
				if ((unit = slot.units[i]).groupId == keeper && (unit.flags & 0x10000) == 0) {
					if (unit.delay < 0) {
						addScore(200);
						bubbleCount++;
					}
					removeSprite(unit);
					continue;
				}
				i++;
			}
		}
	}

	// Count occupied slots
	public static final int countActiveSlots() {
		int a = 0;
		for (int i = 0; i < 5; i++)
			if (slots[i].unitCount > 0)
				a += 1;
		return a;
	}

	public static final void nudgeSlot(int groupId, int dx, int dy, int dvx, int dvy) {
		// Modes 2 and 3 ignore nudges; modes 1 and 5 take only the vertical part. actorVisible and
		// actorSolid report the horizontal direction before either check.
		if ((mode == 2) || (mode == 3))
			return;
		actorVisible = (dx < 0);
		actorSolid = (dx > 0);
		Slot sp = slots[groupId];
		sp.targetY += dy;
		sp.velY += dvy;
		if ((mode == 1) || (mode == 5))
			return;
		sp.targetX += dx;
		sp.velX += dvx;
		if (dx > 0) {
			playActorAnim(sp.actor, 6, 1);
			setActorPose(sp.actor, sp.pose, 2);
		} else if (dx < 0) {
			playActorAnim(sp.actor, 7, 1);
			setActorPose(sp.actor, sp.pose, 2);
		}
	}

	private static void moveGroup(int groupId, int dx, int dy) {
		nudgeSlot(groupId, dx, dy, 0, 0);
	}

	/**
	 * Depth-first count that includes u itself. It marks visited units with 0x10000 and skips
	 * neighbours that carry 0x10000 or 0x20000. Rule 0 follows every such neighbour; rule 1
	 * follows only units of the same type where neither side matchesDirection toward the other.
	 * Marks are not cleared here, so callers clear them first, as clearSlot does with
	 * Unit.clearMarks.
	 */
	private static int countConnected(Unit u, int rule, int off) {
		u.flags |= 0x10000;
		u.visitOrder = bubbleNum;
		bubbleNum += 1;
		int j;
		Unit u1;
		Unit[] members = u.members;
		int bio = 1;
		for (j = 0; j < 6; j++) {
			if ((u1 = members[j]) == null)
				continue;
			if ((u1.flags & 0x30000) != 0)
				continue;
			switch (rule) {
				case 0:
					if ((u1.flags & 0x20000) != 0)
						break;
					bio += countConnected(u1, 0, off + 1);
					break;
				case 1:
					// Same type, not blocked in this direction
					if (u1.type != u.type)
						break;
					if (u1.matchesDirection(Unit.opposite[j])
							|| u.matchesDirection(j))
						break;
					bio += countConnected(u1, 1, off + 1);
					break;
				default:
					break;
			}
		}
		return bio;
	}

	/**
	 * Resets the visit counter so visitOrder starts at 0 for each search.
	 */
	public static final int countGroup(Unit u, int type) {
		bubbleNum = 0;
		return countConnected(u, type, 0);
	}

	public static final void drawSlots() {
		for (int i = 0; i < 5; i++) {
			Slot sp = slots[i];
			if (sp.unitCount > 0)
				clipToRect(sp.clipX, sp.clipY, sp.clipW, sp.clipH);
		}
	}

	/**
	 * Positions, targets, velocities and min/max bounds are 16.16 fixed point, with the bounds
	 * relative to the leader; the clip fields are pixels.
	 */
	static final class Slot {
		boolean hasActor;
		Unit[] units;
		short unitCount;
		short prevUnitCount;
		Unit leader;
		short pendingCount; // units with a pending action
		short totalAdded;
		short addCount;
		short prevAddCount;
		int targetX;
		int targetY;
		int velX;
		int velY;
		Actor actor;
		int pose;
		int fixedDy; // when non-zero, replaces the vertical speed
		boolean pushDown;
		boolean pushUp;
		int minX;
		int maxX;
		int minY;
		int maxY;
		int clipX;
		int clipY;
		int clipW;
		int clipH;
	}
}
