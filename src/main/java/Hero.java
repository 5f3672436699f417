/*
 * Runs the player character as ten sprite slots: slot 0 is the body, slot 1 marks where a carried
 * item would be dropped, slot 2 marks the item that can be picked up, and slots 3 to 9 show the
 * carried stack. handleAction takes a slot index. For slot 0 it applies damage and death, scans
 * for items, steps the action state machine and gravity, then resolves tile collisions and reads
 * keys. The other slots only follow the body or the marker positions. Items move between these
 * slots and the GameCanvas effect layer. Tile attributes of 20 and up hold an item's effect-layer
 * index plus 20.
 */
import midp20.ActiveSprite;
import midp20.TileMap;

public class Hero extends ActiveSprite {
	/**
	 * Zero when not hurt; see updatePhysics for how a nonzero value counts through one damage
	 * window.
	 */
	public static byte attackTimer = 0;
	public int health = 6;
	public int maxHealth = 6;
	public static byte bounceFlag = 0;
	public static int carriedItems = 0;
	/**
	 * Effect-layer index of the item found by the scan in updatePhysics, or -1 when none lies
	 * under the hero.
	 */
	public static int targetItem;
	public static boolean onSpecialBlock = false;
	public static int[] position = { 0, 0 };
	/**
	 * Anchor points for slots 4 to 9, indexed by slot minus 4; handleAction offsets each by 8 px
	 * according to facing.
	 */
	public static int[][] slotPositions = new int[6][2];
	public static byte velX;
	public static byte velY;
	/**
	 * 0 grounded and taking input, 1 short hop, 2 jump or fall, 3 pick-up animation, 4 pending
	 * drop handled by throwItem; landing resets only values below 3.
	 */
	public static byte actionState;
	public static byte lastAction;
	/**
	 * Recomputed from the score on every physics tick, capped at 6.
	 */
	public static byte carryLimit = 1;
	public static byte jumpSpeed = -13;
	/**
	 * A non-negative curseIndex swaps the controls; a non-negative stunIndex freezes the hero in
	 * action 16 and ignores keys.
	 */
	public static int curseIndex = -1;
	public static int stunIndex = -1;
	
	public static String[] messages={"蝌蚪长大了会变成大蝌蚪…呃…不对…平底锅…?","给你讲个童话：从前有只小鸡，然后它过上了幸福的生活…嗯，讲完了。","从前有个超级英雄，他叫拆迁侠…后来，他累死了。","假如你被生活压力所迫而当机的话，请长按后脑5秒钟…相信我，你会重新启动的！","2+3=23…呃…难道不是？","什么？我哥是国足的？你哥才是国足的呢！你全家都是国足的！","今天，你强拆了没有？","其实，我兜兜里有糖，可是我不想给你吃。","呃…老百姓的生活什么来着…老百姓的生活卡哇伊？","受不了房价了吧？要不要来试试我公司提供的经济适用坟？"};
	/**
	 * Counts 1 to 50 and wraps to 0, so the idle animation starts once every 51 ticks, at count
	 * 40.
	 */
	private byte idleTicks = 0;
	/**
	 * 1 when the tile ahead and 5 px up is not empty; raises the next hop from -5 to -8.
	 */
	public static byte edgeAhead = 0;

	public Hero(boolean allocateEffectLayer) {
		super(allocateEffectLayer);
	}

	/**
	 * Must run before setupLevel. It creates the ten-slot store and spawns only the body in slot
	 * 0.
	 */
	public void reset() {
		allocate(10);
		spawnSprite(0, 0, (short) 0, (byte) 0, (byte) 0, false, (byte) 0,
				(byte) 0, (byte) 0, (byte) 0);
		setOnScreen(0, true);
	}

	public void setupLevel() {
		// Guarded by isFree(1), so once slots 1 to 9 exist, later calls leave them and their
		// sequences alone.
		if (isFree(1)) {
			for (int i = 1; i < 10; ++i) {
				spawnSprite(0, 0, (short) 1, (byte) 1, (byte) 0, false,
						(byte) 0, (byte) 0, (byte) 0, (byte) 0);
				setOnScreen(i, true);
			}

			setSequence(1, 13, 0);
			setSequence(2, 26, 0);

			for (int i = 3; i < 10; ++i)
				setSequence(i, 42, 0);

		}
	}

	public void handleAction(int i) {
		// The animation advances before the slot logic, so frame checks in updatePhysics see this
		// tick's frame.
		advance(i);
		if (i == 0)
			updatePhysics();

		else if (i == 1)
			throwItem();

		else if (i == 2) {
			// Off-screen at (-20,-20) hides the marker when nothing can be picked up.
			if (targetItem >= 0)
				setPosition(2, GameCanvas.effectLayer.getPosX(targetItem),
						GameCanvas.effectLayer.getPosY(targetItem));

			else
				setPosition(2, -20, -20);

		} else if (i == 3) {
			// Slot 3 sits 8 px beyond the body edge that faces forward, using the static position
			// as its base.
			if (isFlipped(0))
				setPosition(i,
						position[0] + getBodyX(0) + getBodyWidth(0) + 8,
						position[1]);

			else
				setPosition(i,
						position[0] + getBodyX(0) - 8,
						position[1]);

		} else if (i >= 4)
			if (isFlipped(0))
				setPosition(i, slotPositions[i - 4][0] + 8,
						slotPositions[i - 4][1]);

			else
				setPosition(i, slotPositions[i - 4][0] - 8,
						slotPositions[i - 4][1]);

	}

	private void updatePhysics() {
		// While action 10 plays, the rest of the tick is skipped. On its frame 0 the canvas is
		// asked for state 12.
		if (getAction(0) == 10) {
			if (getFrame(0) == 0)
				GameCanvas.requestedState = 12;

			attackTimer = 0;
			return;
		}if (attackTimer > 0) {
			if (attackTimer == 1)
				health -= 1;// 攻击力

			++attackTimer;
			if (attackTimer > 15)// 无敌时间？
				attackTimer = 0;

		}if (health > maxHealth){
			health=maxHealth;
		}
		else if (health <= 0) {
			// pendingMoveFlag makes the death sound play once. The death launch sets velY to -12,
			// which becomes -10 within the same tick and then falls by 2 per tick up to 15, with
			// no collision checks.
			if (!GameCanvas.pendingMoveFlag) {
				SoundManager.playSfx(5, 1);
				GameCanvas.pendingMoveFlag = true;
			}
			health = 0;
			if (getAction(0) != 12) {
				setSequence(0, 12, 0);
				velY = -12;
				attackTimer = 0;
			}
			velY += 2;
			if (velY > 15)
				velY = 15;
			setPosition(0, getPosX(0) + velX, getPosY(0)
					+ velY);
			return;
		}
		// Example: a scoreAccumulator of 1200 gives 1200/500+1 = 3 carry slots; 2500 or more hits
		// the cap of 6.
		carryLimit = (byte) (GameCanvas.scoreAccumulator / 500 + 1);
		if (carryLimit > 6)
			carryLimit = 6;
		// Probes 10 px behind, at, and ahead of the origin, with behind and ahead mirrored by
		// facing. The first attribute of 20 or more wins.
		for (int i = -1; i < 2; i++) {// -1,0,1
			int posX;
			int posY;
			if (isFlipped(0)) {
				posX = getPosX(0) + i * 10;
				posY = getPosY(0);
			} else {
				posX = getPosX(0) - i * 10;
				posY = getPosY(0);
			}
			try {
				byte k = TileMap.getAttribute(
						posX, posY);
				if (k >= 20) {
					targetItem = k - 20;
					break;
				}
				// Reset on each miss, so when no probe matches, targetItem ends at -1.
				targetItem = -1;
			} catch (Exception e) {
				// Reading outside the map throws, which counts as no item.
				targetItem = -1;
			}
		}
		if (stunIndex >= 0) {
			// Velocities are cleared only on entering the stun, when the action first becomes 16.
			if (getAction(0) != 16) {
				setSequence(0, 16, 0);
				velX = 0;
				velY = 0;
			}
		}else if (actionState == 0) {
			// Origin over an empty tile: if exactly one body edge still stands on something,
			// action 9 plays, facing toward the supported side.
			if (TileMap.getAttribute(
					getPosX(0),
					getPosY(0)) == 0) {
				if ((TileMap.getAttribute(
						getPosX(0)
								+ getBodyX(0),
						getPosY(0)) != 0)
						&& (TileMap.getAttribute(
								getPosX(0)
										+ getBodyX(0)
										+ getBodyWidth(0),
								getPosY(0)) == 0)) {
					if (getAction(0) != 9)
						setSequence(0, 9, 0);
					setFlipped(0, false);
				} else if ((TileMap.getAttribute(
						getPosX(0)
								+ getBodyX(0)
								+ getBodyWidth(0),
						getPosY(0)) != 0)
						&& (TileMap.getAttribute(
								getPosX(0)
										+ getBodyX(0),
								getPosY(0)) == 0)) {
					if (getAction(0) != 9)
						setSequence(0, 9, 0);
					setFlipped(0, true);
				}else {
					// Neither edge case applies. Idle ticks start action 8 at count 40, returning
					// to action 0 when it ends; a leftover action 5 reverts to 0.
					++idleTicks;
					if (idleTicks > 50)
						idleTicks = 0;
					if (idleTicks == 40) {
						if (getAction(0) != 8) {
							setSequence(0, 8, 0);
							setEndAction(0, (byte)0);
						}
					}else {	
						if (getAction(0) == 5)
							setSequence(0, 0, 0);
					}
				}
			} else {
				// Same idle handling while the origin tile is solid.
				++idleTicks;
				if (idleTicks > 50)
					idleTicks = 0;
				if (idleTicks == 40) {
					if (getAction(0) != 8) {
						setSequence(0, 8, 0);
						setEndAction(0, (byte)0);
					}
				}else {	
					if (getAction(0) == 5)
						setSequence(0, 0, 0);
				}
			}
		} else if (actionState == 1) {
			if ((getAction(0) != 0) && (getAction(0) != 15))
				setSequence(0, 0, 0);
			try {
				if (!isFlipped(0)) {
					// edgeAhead is sampled only inside the 240 px wide window that starts at the
					// map offset. Outside it, or on a read error, it stays 0.
					if ((getPosX(0) + 18 > TileMap
							.getOffsetX())
							&& (getPosX(0) + 18 < TileMap
									.getOffsetX() + 240)) {
						if (TileMap.getAttribute(
								getPosX(0) + 18,
								getPosY(0) - 5) != 0)
							edgeAhead = 1;

						else
							edgeAhead = 0;
					} else
						edgeAhead = 0;
				} else if ((getPosX(0) - 18 > TileMap
						.getOffsetX())
						&& (getPosX(0) - 18 < TileMap
								.getOffsetX() + 240)) {
					if (TileMap.getAttribute(
							getPosX(0) - 18,
							getPosY(0) - 5) != 0)
						edgeAhead = 1;

					else
						edgeAhead = 0;
				} else
					edgeAhead = 0;
			} catch (Exception e) {
				edgeAhead = 0;
			}
		} else if (actionState == 2) {
			// Airborne: action 5 plays unless the pick-up animation is running, and horizontal
			// speed is forced to 4 in the facing direction.
			if ((getAction(0) != 5)
					&& (getAction(0) != 15))
				setSequence(0, 5, 0);
			if (isFlipped(0))
				velX = -4;
			else
				velX = 4;
		} else if (actionState == 3) {
			if (getAction(0) == 15) {
				// The item is taken at frame 38, and the state returns to 0 at frame 40. Pick-up
				// needs both a target and free capacity.
				if (getFrame(0) == 38) {
					if ((targetItem >= 0)
							&& (carriedItems < carryLimit)) {
						carriedItems += 1;
						GameCanvas.pathPointsX[targetItem] = 150;
						// Shifts the stack up one slot from the top down, so nothing is
						// overwritten before it is copied. With carryLimit 3: slot 5 takes slot 4,
						// then slot 4 takes slot 3.
						for (int i = 1; i < carryLimit; i++) {
							setSequence(carryLimit
									- i + 3, getAction(carryLimit
									- i + 2),
									0);
						}
						// Converts the item's effect-layer action into the action used for slot 3:
						// 45–46 give 22, 27 gives 23, 48–49 give 24, and any other value adds 6.
						if ((GameCanvas.effectLayer.getAction(targetItem) >= 45)
								&& (GameCanvas.effectLayer.getAction(targetItem) <= 46))
							setSequence(3, 22, 0);

						else if (GameCanvas.effectLayer.getAction(targetItem) == 27)
							setSequence(3, 23, 0);

						else if ((GameCanvas.effectLayer.getAction(targetItem) >= 48)
								&& (GameCanvas.effectLayer.getAction(targetItem) <= 49))
							setSequence(3, 24, 0);

						else {
							// An item with action 15 that is the current SpriteLogic platform
							// clears that reference before it is freed.
							if ((GameCanvas.effectLayer.getAction(targetItem) == 15)
									&& (SpriteLogic.platformIndex == targetItem))
								SpriteLogic.platformIndex = -1;
							setSequence(
									3,
									GameCanvas.effectLayer.getAction(targetItem) + 6,
									0);
						}
					
						// The effect sprite is released and its tile attribute, 8 px above its
						// position, is zeroed, so later scans no longer find it.
						GameCanvas.effectLayer.setFree(targetItem, true);
						TileMap.setAttribute(
								GameCanvas.effectLayer.getPosX(targetItem),
								GameCanvas.effectLayer.getPosY(targetItem) - 8,
								(byte) 0);
					}
				} else if (getFrame(0) == 0x28) 
					actionState = 0;
			} else 
				setSequence(0, 15, 0);
		}
		// True when any of the first carryLimit carried slots (3 and up) shows action 25.
		for (int i = 0; i < carryLimit; i++) {
			if (getAction(i + 3) == 25) {
				onSpecialBlock = true;
				break;
			}
			onSpecialBlock = false;
		}
		// A velY of -14 or -12 starts a soft arc with gravity 1 until velY reaches 0; otherwise
		// gravity is 2. Past 10 the state becomes airborne.
		if ((velY == -14) || (velY == -12))
			bounceFlag = 1;

		if (bounceFlag == 1) {
			velY += 1;
			if (velY >= 0)
				bounceFlag = 0;
		} else {
			velY += 2;
		}if (velY > 10)
			actionState = 2;
		if (velY > 15)
			velY = 15;
		// Moves first, then resolveCollisions snaps the body back out of tiles and reads input for
		// the next tick.
		setPosition(0, getPosX(0) + velX, getPosY(0) + velY);
		resolveCollisions();
	}

	private void throwItem() {
		int posX = -100, posY;
		// Rounds the feet down to a tile boundary. Example: y 30 gives (30+12)/16*16 = 32.
		posY = (getPosY(0) + 12) / 16 * 16;
		if (isFlipped(0)) {
			for (int i = 0; i < 3; i++) {
				// Tries three tile centres, one tile from the body toward the back. Example,
				// unflipped with x 50: (50+16)/16*16+8 = 72, then 56, then 40. The first empty one
				// at posY-1 wins.
				int startX = (getPosX(0) - 16)
						/ 16 * 16 + 8;
				try {
					if (TileMap
							.getAttribute(startX + i
									* 16,
									posY - 1) == 0) {
						posX = startX + i * 16;
						break;
					}
					posX = -100;
				} catch (Exception ex) {
					posX = -100;
				}
			}
		}else {
			for (int i = 0; i < 3; i++) {
				int startX = (getPosX(0) + 16)
						/ 16 * 16 + 8;
				try {
					if (TileMap
							.getAttribute(startX - i
									* 16,
									posY - 1) == 0) {
						posX = startX - i * 16;
						break;
					}
					posX = -100;
				} catch (Exception ex) {
					posX = -100;
				}
			}
		}if ((posX == -100) || (carriedItems <= 0)) {
			// No free spot or nothing carried: a pending drop is cancelled and the marker is
			// hidden.
			if (actionState == 4)
				actionState = 0;
			setPosition(1, -20, -20);
		} else {
			setPosition(1, posX, posY);
			if (actionState == 4) {
				// A pending drop spawns the item from slot 3's action minus 19, shifts the stack
				// down one slot, and decrements the count.
				GameCanvas.effectLayer.spawnSprite(
						posX, posY, (short) 1,
						(byte) (getAction(3) - 19),
						(byte) 0, false, (byte) 0, (byte) 0,
						(byte) 0, (byte) 0);
				for (int i = 0; i < carryLimit; i++)
					setSequence(i + 3, getAction(i + 4), 0);
				carriedItems -= 1;
				actionState = 0;
			}
		}
	}

	int getVelX() {
		return velX;
	}

	int getVelY() {
		return velY;
	}

	/**
	 * Order matters: screen and map bounds first, then vertical snapping, then horizontal, then
	 * input. Each step reads the position left by the previous one.
	 */
	private void resolveCollisions() {
		if (getPosX(0) + getBodyX(0) < 0)
		setPosition(
				0,
				0 - getBodyX(0)
						+ 1, getPosY(0));

		else if (TileMap.relativeX(getPosX(0)
				+ getBodyX(0)
				+ getBodyWidth(0)) >= 240) {
			// The right limit is the visible window's edge, 240 px past the map offset, not the
			// map edge.
			setPosition(0,
					TileMap.getOffsetX() + 240
							- (getBodyX(0) + getBodyWidth(0))
							- 1, getPosY(0));

		}if (getPosY(0) + getBodyY(0) < 0) {
			setPosition(
					0,
					getPosX(0),
					0 - getBodyY(0)
							+ 1);
			velY = 0;
		} else if (getPosY(0) + getBodyY(0)
				+ getBodyHeight(0) > TileMap
				.getMapPixelHeight() + 320 - 1) {
			setPosition(
					0,
					getPosX(0),
					TileMap.getMapPixelHeight()
							+ 320
							- (getBodyY(0) + getBodyHeight(0))
							- 1);
			// Falling more than 320 px below the map kills the hero and skips collision and input
			// for this tick.
			health = 0;
			velX = 0;
			velY = 0;
			return;
		}if (getVelY() < 0) {
			if (getVelX() > 0) {
				if (probeTop(this,0)
						|| (!probeRightSide(this,0) && probeTopRight(this,0))) {
					// Rising into a tile: the head snaps to the bottom of its tile row. Example:
					// head y 37 is in row 2, so it moves to 48.
					setPosition(
							0,
							getPosX(0),
							(int) (TileMap.pixelToRow(
									getPosY(0)
											+ getBodyY(0))
									* 16 + 16 - getBodyY(0)));
					velY = 0;
				}
			} else if (getVelX() < 0) {
				if (probeTopRight(this,0)
						|| (!probeLeftSide(this,0) && probeTop(this,0))) {
					setPosition(
							0,
							getPosX(0),
							(int) (TileMap.pixelToRow(
									getPosY(0)
											+ getBodyY(0))
									* 16 + 16 - getBodyY(0)));
					velY = 0;
				}
			} else if (probeTopSides(this,0)
					|| (!probeLeftSide(this,0) && probeTop(this,0))
					|| (!probeRightSide(this,0) && probeTopRight(this,0))) {
				setPosition(
						0,
						getPosX(0),
						(int) (TileMap.pixelToRow(
								getPosY(0)
										+ getBodyY(0))
								* 16 + 16 - getBodyY(0)));
				velY = 0;
			}
		} else if (getVelY() >= 0) {
			if (getVelX() > 0) {
				if ((!probeRightSide(this,0) && (probeBottomMiddle(this,0)
						|| probeBottomLeft(this,0) || probeBottomRight(this,0)))
						|| ((probeBottomLeft(this,0) || probeBottomRight(this,0)) && probeBottomMiddle(this,0))
						|| probeBottomLeft(this,0)) {
					// Landing: the feet snap to the top of their tile row. Example: feet y 70 is
					// in row 4, so they move to 64. This zeroes velY, which lets input run.
					setPosition(
							0,
							getPosX(0),
							(int) (TileMap.pixelToRow(
									getPosY(0)
											+ getBodyY(0)
											+ getBodyHeight(0))
									* 16 - (getBodyY(0) + getBodyHeight(0))));
					velY = 0;
					// Landing ends a hop or fall but does not interrupt pick-up or a pending drop.
					if (actionState < 3)
						actionState = 0;
				}
			} else if (getVelX() < 0) {
				if ((!probeLeftSide(this,0) && (probeBottomMiddle(this,0)
						|| probeBottomLeft(this,0) || probeBottomRight(this,0)))
						|| ((probeBottomLeft(this,0) || probeBottomRight(this,0)) && probeBottomMiddle(this,0))
						|| probeBottomRight(this,0)) {
					setPosition(
							0,
							getPosX(0),
							(int) (TileMap.pixelToRow(
									getPosY(0)
											+ getBodyY(0)
											+ getBodyHeight(0))
									* 16 - (getBodyY(0) + getBodyHeight(0))));
					velY = 0;
					if (actionState < 3)
						actionState = 0;
				}
			} else if ((!probeLeftSide(this,0) && (probeBottomMiddle(this,0)
					|| probeBottomRightInset(this,0) || probeBottomLeft(this,0)))
					|| (!probeRightSide(this,0) && (probeBottomMiddle(this,0)
							|| probeRightBottom(this,0) || probeBottomRight(this,0)))
					|| probeBottomMiddle(this,0) || probeRightBottom(this,0)
					|| probeBottomRightInset(this,0)) {
				setPosition(
						0,
						getPosX(0),
						(int) (TileMap.pixelToRow(
								getPosY(0)
										+ getBodyY(0)
										+ getBodyHeight(0))
								* 16 - (getBodyY(0) + getBodyHeight(0))));
				velY = 0;
				if (actionState < 3)
					actionState = 0;
			}
		}if (getVelX() < 0) {
			if (probeTop(this,0) || probeLeftBottom(this,0)
					|| probeLeftSide(this,0)) {
				// Hitting a wall while moving left puts the left edge on the last pixel of the
				// blocking column, col*16+15.
				setPosition(
						0,
						TileMap.pixelToCol(getPosX(0)
								+ getBodyX(0))
								* 16 + 16 - 1 - getBodyX(0),
						getPosY(0));
				velX = 0;
			}
		} else if (getVelX() > 0) {
			if (probeTopRight(this,0) || probeRightInset(this,0)
					|| probeRightSide(this,0)) {
				// Hitting a wall while moving right puts the right edge on the first pixel of the
				// blocking column.
				setPosition(
						0,
						TileMap.pixelToCol(getPosX(0)
								+ getBodyX(0)
								+ getBodyWidth(0))
								* 16
								- getBodyX(0) - getBodyWidth(0),
						getPosY(0));
				velX = 0;
			}
		}if (stunIndex < 0) {
			if (curseIndex < 0) {
				// Input is read only while grounded and at rest. velX is cleared first, so the
				// hero stops unless a direction key was used.
				if ((actionState == 0)
						&& (velY == 0)) {
					velX = 0;
					if((GameCanvas.lastKeyCode == GameConfig.KEY_LEFT || GameCanvas.lastKeyCode == GameConfig.CHAR_4)){
						setFlipped(0, true);
						actionState = 1;
						// A hop is a small leap: velY -5, or -8 when edgeAhead shows a raised tile
						// in front.
						if (edgeAhead == 0) {
							velY = -5;
						}else {
							velY = -8;
						}
						velX = -4;
					}
					else if((GameCanvas.lastKeyCode == GameConfig.KEY_RIGHT || GameCanvas.lastKeyCode == GameConfig.CHAR_6)){
						setFlipped(0, false);
						actionState = 1;
						if (edgeAhead == 0) {
							velY = -5;
						}else {
							velY = -8;
						}
						velX = 4;
					}
					// The held up key overrides a hop in the same tick with a full jump at
					// jumpSpeed.
					if ((GameCanvas.heldKeyCode == GameConfig.KEY_UP || GameCanvas.heldKeyCode == GameConfig.CHAR_2)) {//跳  
						actionState = 2;
						velY = jumpSpeed;//-13
					}
				}
			}
			else {
				// Under a curse, left moves right and right moves left, and the jump uses the down
				// key instead of up.
				if (((actionState == 0) && (velY == 0))) {
					velX = 0;
					if((GameCanvas.lastKeyCode == GameConfig.KEY_LEFT || GameCanvas.lastKeyCode == GameConfig.CHAR_4)){
						setFlipped(0, false);
						actionState = 1;
						if (edgeAhead == 0) {
							velY = -5;
						}else {
							velY = -8;
						}
						velX = 4;
					}
					else if((GameCanvas.lastKeyCode == GameConfig.KEY_RIGHT || GameCanvas.lastKeyCode == GameConfig.CHAR_6)){
						setFlipped(0, true);
						actionState = 1;
						if (edgeAhead == 0) {
							velY = -5;
						}else {
							velY = -8;
						}
						velX = -4;
					}
					if ((GameCanvas.heldKeyCode == GameConfig.KEY_DOWN || GameCanvas.heldKeyCode == GameConfig.CHAR_8)) {
						actionState = 2;
						velY = jumpSpeed;
					}
				}
			}
		}
	}

	/**
	 * The probes below test single points of the body box against isBlocked. Some use 1 or 2 px
	 * insets so a corner resting exactly on a tile edge does not count.
	 */
	private boolean probeTop(ActiveSprite as, int i) {
		return isBlocked(as.getPosX(i)
				+ as.getBodyX(i),
				as.getPosY(i) + as.getBodyY(i));
	}

	public boolean probeBottomLeft(ActiveSprite as, int i) {
		return isBlocked(as.getPosX(i)
				+ as.getBodyX(i),
				as.getPosY(i) + as.getBodyY(i)
						+ as.getBodyHeight(i));
	}

	private boolean probeRightBottom(ActiveSprite as, int i) {
		return isBlocked(as.getPosX(i)
				+ as.getBodyX(i) + 1,
				as.getPosY(i) + as.getBodyY(i)
						+ as.getBodyHeight(i));
	}

	private boolean probeLeftBottom(ActiveSprite as, int i) {
		return isBlocked(as.getPosX(i)
				+ as.getBodyX(i),
				as.getPosY(i) + as.getBodyY(i)
						+ as.getBodyHeight(i) - 1);
	}

	private boolean probeTopRight(ActiveSprite as, int i) {
		return isBlocked(as.getPosX(i)
				+ as.getBodyX(i)
				+ as.getBodyWidth(i),
				as.getPosY(i) + as.getBodyY(i));
	}

	public boolean probeBottomRight(ActiveSprite as, int i) {
		return isBlocked(as.getPosX(i)
				+ as.getBodyX(i)
				+ as.getBodyWidth(i),
				as.getPosY(i) + as.getBodyY(i)
						+ as.getBodyHeight(i));
	}

	private boolean probeBottomRightInset(ActiveSprite as, int i) {
		return isBlocked(as.getPosX(i)
				+ as.getBodyX(i)
				+ as.getBodyWidth(i) - 2,
				as.getPosY(i) + as.getBodyY(i)
						+ as.getBodyHeight(i));
	}

	private boolean probeRightInset(ActiveSprite as, int i) {
		return isBlocked(as.getPosX(i)
				+ as.getBodyX(i)
				+ as.getBodyWidth(i),
				as.getPosY(i) + as.getBodyY(i)
						+ as.getBodyHeight(i) - 2);
	}

	/**
	 * Tests the left edge at one third and two thirds of the body height.
	 */
	private boolean probeLeftSide(ActiveSprite as, int i) {
		return isBlocked(
				as.getPosX(i) + as.getBodyX(i),
				as.getPosY(i) + as.getBodyY(i)
						+ as.getBodyHeight(i) * 2 / 3)
				|| isBlocked(
						as.getPosX(i) + as.getBodyX(i),
						as.getPosY(i) + as.getBodyY(i)
								+ as.getBodyHeight(i) / 3);
	}

	private boolean probeRightSide(ActiveSprite as, int i) {
		return isBlocked(
				as.getPosX(i) + as.getBodyX(i)
						+ as.getBodyWidth(i),
				as.getPosY(i) + as.getBodyY(i)
						+ as.getBodyHeight(i) * 2 / 3)
				|| isBlocked(
						as.getPosX(i) + as.getBodyX(i)
								+ as.getBodyWidth(i),
						as.getPosY(i) + as.getBodyY(i)
								+ as.getBodyHeight(i) / 3);
	}

	private boolean probeTopSides(ActiveSprite as, int i) {
		return isBlocked(
				as.getPosX(i) + as.getBodyX(i)
						+ as.getBodyWidth(i) / 3,
				as.getPosY(i) + as.getBodyY(i))
				|| isBlocked(
						as.getPosX(i) + as.getBodyX(i)
								+ as.getBodyWidth(i) * 2
								/ 3,
						as.getPosY(i) + as.getBodyY(i));
	}

	private boolean probeBottomMiddle(ActiveSprite as, int i) {
		return isBlocked(
				as.getPosX(i) + as.getBodyX(i)
						+ as.getBodyWidth(i) / 2,
				as.getPosY(i)
						+ as.getBodyY(i)
						+ as.getBodyHeight(i));
	}

	private boolean isBlocked(int posX, int posY) {
		// Attribute 1 and item tiles (20 and up) always block. Attribute 3 blocks only when velY
		// is 0 or more, so the hero can rise through it and land on top.
		if (getVelY() < 0) {
			if ((TileMap.getAttribute(posX, posY) == 1)
					|| (TileMap.getAttribute(posX,
							posY) >= 20))
				return true;

		} else if ((TileMap.getAttribute(posX, posY) == 3)
				|| (TileMap.getAttribute(posX, posY) == 1)
				|| (TileMap.getAttribute(posX, posY) >= 20))
				
			return true;

		return false;
	}

}
