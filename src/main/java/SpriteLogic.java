/*
 * Runs the per-slot behaviour of every sprite layer in a platform game. Several instances of this
 * one class sit on GameCanvas, and update(i) picks a branch by comparing this with each layer,
 * then by the slot's key or type id. Slots deal with the player through bounding-box tests
 * (overlapsPlayer, overlapsSprite, touchesPlayerBox) and through the TileMap attribute grid:
 * effect slots write i+20 into it, and projectiles treat values of 20 or more as blockers. Shared
 * static fields on Hero and GameCanvas carry damage, velocity and selection state between layers.
 * Per-slot counters live in GameCanvas.pathPointsX and in liftPhase.
 */
import midp20.ActiveSprite;
import midp20.TileMap;

public class SpriteLogic extends ActiveSprite {
	/**
	 * pickedIndex is the item slot the player was last moved onto, or -1 for none. It stops the
	 * player being sent on again from that same item until they leave its box. phase is the
	 * working copy of one lift's state: 0 waiting, 1 rising, 2 at top, 3 descending.
	 */
	private int pickedIndex,phase;
	// each lift's own phase; phase holds the last lift's, which kind 39 follows
	private int[] liftPhase;
	/**
	 * Each index is -1 while no slot holds that role. Only the slot that set an index clears it,
	 * once the player stops touching that slot. timer is never changed in this class; kind-46
	 * slots only read it to choose their sequence.
	 */
	public static int platformIndex=-1,targetIndex=-1, timer=0,carrierIndex=-1;
	/**
	 * Rewritten on every update of a kind-35 slot, whether or not the player touches it.
	 */
	public static int lastX;
	public static int lastY;
	
	public SpriteLogic(boolean reuseSlots){
		super(reuseSlots);
		// -1 means the player has not been moved onto any item yet, so the first linked item can
		// be used.
		pickedIndex=-1;
		phase=0;
	}
	
	public  void update(int i) {
		// advance(i) is called before any check, so every action and frame test below reads the
		// slot after that call.
		advance(i);
		
		if (this==GameCanvas.effectLayer) {
			// Free effect slots are skipped entirely, including the tile marking.
			if (!this.isFree(i)) {
				
				// The grid cell two pixels above the anchor gets i+20, so slot 3 writes 23. Kind 4
				// may overwrite this same cell later in the same update.
				TileMap.setAttribute(this.getPosX(i), this.getPosY(i)-2, (byte) (i+20));
				if (this.getKey(i)==2){
					if (overlapsPlayer(this,i)) {
						// Standing needs the player's y to equal the body top exactly; being one
						// pixel off releases platformIndex.
						if(GameCanvas.player.getPosY(0)==this.getPosY(i)+this.getBodyY(i)) {
							platformIndex=i;
						}else if(platformIndex==i) {
							platformIndex=-1;
						}
					}else if(platformIndex==i) {
						platformIndex=-1;
					}
					
				}else if (this.getKey(i)==3){
					// pathPointsX[i] acts as hit points. It drops by 50 when the hero, with
					// lastAction 2, overlaps from at or above the body top. From 150, one hit
					// gives 100 and sequence 45, a second gives 50 and sequence 46, and a third
					// reaches 0 and breaks the slot.
					if (Hero.lastAction==2) {
						if (overlapsPlayer(this, i)&&Hero.position[1]<=this.getPosY(i)+this.getBodyY(i)){
							GameCanvas.pathPointsX[i]-=50;
						}
					}
					if (GameCanvas.pathPointsX[i]<=0) {
						// The action-47 guard makes the break run only once. The slot is freed,
						// but the rest of this update still uses its position for the two spawns.
						if (this.getAction(i)!=47) {
							this.setSequence(i, 47, 0);
							TileMap.setAttribute(this.getPosX(i), this.getPosY(i)-8, (byte) 1);
							this.setFree(i, true);
							GameCanvas.overlayLayer.spawnSprite(this.getPosX(i), this.getPosY(i), (short) 1, (byte) 1, (byte) 0, this.isFlipped(i), (byte) 4, (byte) 4, (byte) 4, (byte) 4);
							GameCanvas.projectileLayer.spawnSprite(this.getPosX(i), this.getPosY(i), (short) 2, (byte) 1, (byte) 0, this.isFlipped(i), (byte)4, (byte) 4, (byte) 4, (byte) 4);
						}
						
					}else if (GameCanvas.pathPointsX[i]==50) {
						
						this.setSequence(i, 46, 0);
					}else if(GameCanvas.pathPointsX[i]==100) {
						this.setSequence(i, 45, 0);
					}
					
				}else if (this.getKey(i)==4){
					
					// A countdown that wraps: reaching 0 resets it to 150. Over one cycle, 91–150
					// shows sequence 17 and marks the cell (60 updates), 76–90 shows 27 and marks
					// it (15), 16–75 shows 0 with attribute -1 (60), and 1–15 shows 27 and marks
					// it again (15).
					GameCanvas.pathPointsX[i]--;
					if (GameCanvas.pathPointsX[i]<=0) {
						GameCanvas.pathPointsX[i]=150;
					}
					if (GameCanvas.pathPointsX[i]>90) {
						if (getAction(i)!=17) {
							this.setSequence(i, 17, 0);
						}
						TileMap.setAttribute(this.getPosX(i), this.getPosY(i)-2, (byte) (i+20));
					} 
					else if (GameCanvas.pathPointsX[i]>75) {
						if (getAction(i)!=27) {
							this.setSequence(i, 27, 0);
						}
						TileMap.setAttribute(this.getPosX(i), this.getPosY(i)-2, (byte) (i+20));
					} 
					else if (GameCanvas.pathPointsX[i]>15) {
						if (getAction(i)!=0) {
							this.setSequence(i, 0, 0);
						}
						// -1 replaces the i+20 mark written at the top of this branch. -1 is below
						// 20, so during this span projectiles are not turned back by the cell.
						TileMap.setAttribute(this.getPosX(i), this.getPosY(i)-2, (byte) -1);
					} 
					else {
						if (getAction(i)!=27) {
							this.setSequence(i, 27, 0);
						}
						TileMap.setAttribute(this.getPosX(i), this.getPosY(i)-2, (byte) (i+20));
					}
					
				}else if (this.getKey(i)==5){
					
					
					// Same hit rule as kind 3, but breaking clears the cell eight pixels above to
					// 0 instead of setting it to 1.
					if (Hero.lastAction==2) {
						if (overlapsPlayer(this, i)&&Hero.position[1]<=this.getPosY(i)+this.getBodyY(i)){
							GameCanvas.pathPointsX[i]-=50;
						}
					}
					// Freeing waits for the update after sequence 50 is set. The spawn below
					// therefore runs on the update that first reaches zero, and the following
					// update frees the slot before the spawn check.
					if (this.getAction(i)==50) {
						this.setFree(i, true);
					}
					if (GameCanvas.pathPointsX[i]<=0) {
						this.setSequence(i, 50, 0);
						TileMap.setAttribute(this.getPosX(i), this.getPosY(i)-8, (byte) 0);
						if (!this.isFree(i)) {
							GameCanvas.projectileLayer.spawnSprite(this.getPosX(i), this.getPosY(i), (short) 2, (byte) 1, (byte) 0, this.isFlipped(i), (byte)4, (byte) 4, (byte) 4, (byte) 4);
						}
					}else if (GameCanvas.pathPointsX[i]==50) {
						
						this.setSequence(i, 49, 0);
					}else if(GameCanvas.pathPointsX[i]==100) {
						this.setSequence(i, 48, 0);
					}
					
				}else if (this.getKey(i)==6){
					
				}
				
			}
			
			

		}else if (this==GameCanvas.enemyLayer) {
			// Frame 114 frees the slot and skips all kind logic for this update.
			if (this.getFrame(i)==114) {
				this.setFree(i, true);
			}else {
				

				if (this.getTypeId(i)==1) {
					
					// Kind 22 acts as a bounce block only while its action is 36.
					if ((this.getKey(i) == 22)) {
						if (getAction(i)==36) {
							resolveBlock(this,i);
						}
					}else if ((this.getKey(i) == 13)||(this.getKey(i) == 14)) {
						// Kind 13/14 is collected on touch: sound, 500 points, its index recorded,
						// slot freed and an effect spawned in its place.
						if (overlapsPlayer(this,i)){
							SoundManager.playSfx(0, 1);
							GameCanvas.scoreAccumulator += 500;
							GameCanvas.selectedEnemyIndex=i;
							this.setFree(i, true);
							GameCanvas.projectileLayer.spawnSprite(this.getPosX(i), this.getPosY(i), (short) 2, (byte) 1, (byte) 0, this.isFlipped(i), (byte)2, (byte) 2, (byte) 2, (byte) 2);
						}
					}else if ((this.getKey(i) == 15)) {
						if (overlapsPlayer(this,i)){
							// The action-3 guard plus the switch to 82 makes this fire once per
							// activation: save, then refill health.
							if (getAction(i)==3) {
								SoundManager.playSfx(1, 1);
								this.setSequence(i, 82, 0);
								GameCanvas.saveGame();
								GameCanvas.player.health=GameCanvas.player.maxHealth;
							}
						}
	
					}else if (this.getKey(i) == 35) {
						lastX=getPosX(i);
						lastY=getPosY(i);
						if (overlapsPlayer(this,i)){
							// isCutscene is the guard, so the player sequence, sound and spawn run
							// only on the first update that sees overlap.
							if (!GameCanvas.isCutscene){
								GameCanvas.isCutscene=true;
								GameCanvas.player.setSequence(0, 10, 0);
								SoundManager.playSfx(6, 1);
								GameCanvas.projectileLayer.spawnSprite(this.getPosX(i), this.getPosY(i)+50, (short) 2, (byte) 1, (byte) 0, this.isFlipped(i), (byte) 3, (byte) 3, (byte) 3, (byte) 3);
							}
						}
					}else if (this.getKey(i) == 23) {
						// Allocated on first use with one entry per slot. Each lift's phase is
						// loaded here and stored back at the end, so lifts keep separate states.
						if (liftPhase==null) liftPhase=new int[getCapacity()];
						phase=liftPhase[i];
						if (phase==0) {
							// Boarding needs overlap and a player x strictly within three pixels
							// of the lift's x (x−4 < px < x+4).
							if (overlapsPlayer(this,i)&&GameCanvas.player.getPosX(0)>this.getPosX(i)-4&&GameCanvas.player.getPosX(0)<this.getPosX(i)+4){
								phase=1;
								GameCanvas.player.setPosition(0, this.getPosX(i), this.getPosY(i)-10);
							}
						}else if (phase==1) {
							// The lift rises four pixels per update with the player pinned ten
							// pixels above it. It stops once y < getLayer(i)*16; with getLayer 5,
							// that is the first y below 80.
							this.setPosition(i, this.getPosX(i), this.getPosY(i)-4);
							GameCanvas.player.setPosition(0, this.getPosX(i), this.getPosY(i)-10);
							if (this.getPosY(i)<this.getLayer(i)*16) {
								phase=2;
							}
						}else if (phase==2){
							// At the top the player is pinned while not rising. actionState 1 sets
							// velY to -6, yet the player is still pinned on that update. Leaving
							// the lift's box starts the descent.
							if (Hero.velY>=0) {
								Hero.velY=0;
								if (Hero.actionState==1) {
									Hero.velY=-6;
								}
								Hero.actionState=0;
								GameCanvas.player.setPosition(0, this.getPosX(i), this.getPosY(i)-10);
							}
							if (!overlapsPlayer(this, i)){
								phase=3;
							}
						}else if (phase==3) {
							// The lift descends four pixels per update. It stops on a cell of
							// attribute 1 five pixels above its anchor, or once y passes
							// getPriority(i)*16.
							this.setPosition(i, this.getPosX(i), this.getPosY(i)+4);
							if (TileMap.getAttribute(this.getPosX(i), this.getPosY(i)-5)==1) {
								phase=0;
							}else if (this.getPosY(i)>this.getPriority(i)*16) {
								phase=0;
							}
							
						}
						liftPhase[i]=phase;
						
					}else if ((this.getKey(i) == 24)||(this.getKey(i) == 25)) {
						// While touching and not rising, the player stands on the body top and
						// faces opposite to the sprite's flip. carrierIndex keeps the first slot
						// that claimed it.
						if (overlapsPlayer(this,i)){
							if (Hero.velY>=0) {
								Hero.velY=0;
								Hero.actionState=0;
								GameCanvas.player.setPosition(0, this.getPosX(i), this.getPosY(i)+this.getBodyY(i));
							}
							if (this.isFlipped(i)) {
								GameCanvas.player.setFlipped(0, false);
							}else {
								GameCanvas.player.setFlipped(0, true);
							}
							if (carrierIndex==-1) {
								carrierIndex=i;
							}
						}else if (carrierIndex==i) {
							carrierIndex=-1;
						}
						// In action 40 a flipped slot walks +3 pixels per update and an unflipped
						// one −3. The wall probe sits 15 pixels ahead and 8 above. In 40 a wall
						// switches to 38; in 39 a wall ahead turns the slot around.
						if (this.isFlipped(i)) {
							if (getAction(i)==39) {
								if (TileMap.getAttribute(this.getPosX(i)+15, this.getPosY(i)-8)==1)
								this.setFlipped(i, false);
							}else if (getAction(i)==40) {
								this.setPosition(i, getPosX(i)+3, getPosY(i));
								if (TileMap.getAttribute(this.getPosX(i)+15, this.getPosY(i)-8)==1)
								this.setSequence(i, 38, 0);
							}
						}else {
							if (getAction(i)==39) {
								if (TileMap.getAttribute(this.getPosX(i)-15, this.getPosY(i)-8)==1)
								this.setFlipped(i, true);
							}else if (getAction(i)==40) {
								this.setPosition(i, getPosX(i)-3, getPosY(i));
								if (TileMap.getAttribute(this.getPosX(i)-15, this.getPosY(i)-8)==1)
								this.setSequence(i, 38, 0);
							}
						}
					}else if (this.getKey(i) == 20) {
						// Triggers when the player is within nine pixels horizontally and between
						// 1 and 99 pixels below.
						if (GameCanvas.player.getPosX(0)>this.getPosX(i)-10&&GameCanvas.player.getPosX(0)<this.getPosX(i)+10) {
							if (GameCanvas.player.getPosY(0)>this.getPosY(i)&&GameCanvas.player.getPosY(0)<this.getPosY(i)+100&&getAction(i)!=44) {
								this.setSequence(i, 44, 0);
							}
						}
						if (getAction(i)==44) {
							if (overlapsPlayer(this,i)){
								if (Hero.attackTimer==0) {
									SoundManager.playSfx(4, 1);
									Hero.attackTimer=1;
								}
							}
							// Any attribute of 1 or more at the anchor ends action 44 with 41.
							if (TileMap.getAttribute(this.getPosX(i), this.getPosY(i))>=1) {
								this.setSequence(i, 41, 0);
							}
						}
						
					}else if (this.getKey(i) == 16) {
						// Kind 16 moves three pixels per update, up when flipped and down
						// otherwise. Each direction probes its own edge and reverses on attribute
						// 1.
						if (this.isFlipped(i)) {
							this.setPosition(i, getPosX(i), getPosY(i)-3);
							if (TileMap.getAttribute(this.getPosX(i), this.getPosY(i)+getBodyY(i))==1) {
								this.setFlipped(i, !this.isFlipped(i));
							}
						}else {
							this.setPosition(i, getPosX(i), getPosY(i)+3);
							if (TileMap.getAttribute(this.getPosX(i), this.getPosY(i))==1) {
								this.setFlipped(i, !this.isFlipped(i));
							}
						}
						if (overlapsPlayer(this,i)){
							if (Hero.attackTimer==0) {
								SoundManager.playSfx(4, 1);
								Hero.attackTimer=1;
							}
						}
					}else if (this.getKey(i) == 17 || this.getKey(i) == 18) {
						// Scans every projectile slot. Live ones in action 34 moving the opposite
						// way are destroyed on contact and replaced by a hit effect.
						for (int k=0;k<GameCanvas.projectileLayer.getCapacity();k++) {
							if (!GameCanvas.projectileLayer.isFree(k)&&GameCanvas.projectileLayer.getAction(k)==34) {
								if ((isFlipped(i)!=GameCanvas.projectileLayer.isFlipped(k))){
									if (overlapsSprite(this,i,GameCanvas.projectileLayer,k)){
										GameCanvas.projectileLayer.setFree(k, true);
										GameCanvas.projectileLayer.spawnSprite(GameCanvas.projectileLayer.getPosX(k), GameCanvas.projectileLayer.getPosY(k), (short) 2, (byte) 1, (byte) 0, false, (byte)1, (byte) 1, (byte) 1, (byte) 1);

										// A hit during 28 or 31 moves the slot on to 29 or 32.
										if (getAction(i)==28||getAction(i)==31) {
											this.setSequence(i, getAction(i)+1, 0);
										}
									}
								}
							}
						}
						// Inclusive range box of ±120 pixels horizontally and ±160 vertically
						// around the player.
						if (this.getPosX(i)<=GameCanvas.player.getPosX(0)+120&&this.getPosX(i)>=GameCanvas.player.getPosX(0)-120
								&&this.getPosY(i)<=GameCanvas.player.getPosY(0)+160&&this.getPosY(i)>=GameCanvas.player.getPosY(0)-160){
							if (getFrame(i)==77) {
								if (isFlipped(i)) {
									GameCanvas.projectileLayer.spawnSprite(getPosX(i)-10, getPosY(i)-28, (short) 1, (byte) 1, (byte) 0, this.isFlipped(i), (byte)0, (byte)0, (byte)0, (byte)0);
								}else {
									GameCanvas.projectileLayer.spawnSprite(getPosX(i)+10, getPosY(i)-28, (short) 1, (byte) 1, (byte) 0, this.isFlipped(i), (byte)1, (byte)1, (byte)1, (byte)1);
								}
							}else if (getFrame(i)==82) {
								if (isFlipped(i)) {
									GameCanvas.projectileLayer.spawnSprite(getPosX(i)-5, getPosY(i)-13, (short) 1, (byte) 1, (byte) 0, this.isFlipped(i), (byte)0, (byte)0, (byte)0, (byte)0);
								}else {
									GameCanvas.projectileLayer.spawnSprite(getPosX(i)+5, getPosY(i)-13, (short) 1, (byte) 1, (byte) 0, this.isFlipped(i), (byte)1, (byte)1, (byte)1, (byte)1);
								}
							}
						}else {
							// Out of range, 28 and 31 restart at frame 0 on each update, so the
							// slot never reaches the firing frames 77 and 82.
							int v=getAction(i);
							if (v==31||v==28) {
								this.setSequence(i, v, 0);
							}
						}
						
					}else if (this.getKey(i) == 46) {
						// Windows by timer: below 20 gives 74, 20–99 gives 65, 100–119 gives 74,
						// 120–199 gives 66. At 200 or more the sequence is left as it is.
						if (timer<20){
							if (getAction(i)!=74) {
								this.setSequence(i, 74, 0);
							}
						}else if (timer<100){
							if (getAction(i)!=65) {
								this.setSequence(i, 65, 0);
							}
						}else if (timer<120){
							if (getAction(i)!=74) {
								this.setSequence(i, 74, 0);
							}
						}else if (timer<200){
							if (getAction(i)!=66) {
								this.setSequence(i, 66, 0);
							}
						}
						// During 66 only the velX values 0, 4 and −4 are remapped. When not rising
						// each shifts by −2 (0→−2, 4→2, −4→−6); while rising each shifts by +2.
						// Any other velX is untouched.
						if (getAction(i)==66) {
							
							if (overlapsPlayer(this, i)){
								targetIndex=i;
								if (Hero.velY>=0) {
									if (Hero.velX==0) {
										Hero.velX=-2;
									}else if (Hero.velX==4) {
										Hero.velX=2;
									}else if (Hero.velX==-4) {
										Hero.velX=-6;
									}
								}else {
									if (Hero.velX==0) {
										Hero.velX=2;
									}else if (Hero.velX==4) {
										Hero.velX=6;
									}else if (Hero.velX==-4) {
										Hero.velX=-2;
									}
								}
								
							}else if (targetIndex==i) {
								targetIndex=-1;
							}
						}else if (getAction(i)==65) {
							
							if (overlapsPlayer(this, i)){
								System.out.println("daiID66"+i);
								targetIndex=i;
								if (Hero.velY>=0) {
									if (Hero.velX==0) {
										Hero.velX=2;
									}else if (Hero.velX==4) {
										Hero.velX=6;
									}else if (Hero.velX==-4) {
										Hero.velX=-2;
									}
								}else {
									if (Hero.velX==0) {
										Hero.velX=-2;
									}else if (Hero.velX==4) {
										Hero.velX=2;
									}else if (Hero.velX==-4) {
										Hero.velX=-6;
									}
								}
								
							}else if (targetIndex==i) {
								targetIndex=-1;
							}
						}
				
						
					}else if (this.getKey(i) == 43) {
						// Probes the top-left and top-right corners of the body. Any positive
						// attribute restarts the current action at frame 0; otherwise the attack
						// box may damage the player.
						if ((TileMap.getAttribute(this.getPosX(i)+this.getBodyX(i), this.getPosY(i)+this.getBodyY(i))>0)||(TileMap.getAttribute(this.getPosX(i)+this.getBodyX(i)+this.getBodyWidth(i), this.getPosY(i)+this.getBodyY(i))>0)){
							this.setSequence(i, getAction(i), 0);
						}else if (getAttackWidth(i)>0) {
							if (touchesPlayerBox(this,i)){
								if (Hero.attackTimer==0) {
									Hero.attackTimer=1;
								}
							}
						}
						
					}else if (this.getKey(i) == 39) {
						// Reads phase, which holds the state of the most recently updated lift.
						// While that lift moves, 60 plays on; otherwise it restarts at frame 0 on
						// each update.
						if (phase==1||phase==3) {
							if (getAction(i)!=60) {
								this.setSequence(i, 60, 0);
							}
						}else {
							this.setSequence(i, 60, 0);
						}
					}
				}
			}
			
			
		
			
		}else if (this==GameCanvas.coinLayer) {
			
			if (this.getKey(i)==52){
				if (getAction(i)==72) {
					// Integer distance from the player to a point ten pixels above the sprite.
					// With dx 90 and dy 120 the sum is 22500, sqrt gives 150, and 150 is not below
					// 150, so no claim.
					if (sqrt((GameCanvas.player.getPosX(0)-this.getPosX(i))*(GameCanvas.player.getPosX(0)-this.getPosX(i))+(GameCanvas.player.getPosY(0)-(this.getPosY(i)-10))*(GameCanvas.player.getPosY(0)-(this.getPosY(i)-10)))<150) {
						Hero.curseIndex=i;
					}else if (Hero.curseIndex==i) {
						Hero.curseIndex=-1;
					}
				}else if (Hero.curseIndex==i) {
					Hero.curseIndex=-1;
				}
			}else if (this.getKey(i)==53) {
				if (getAction(i)==73) {
					// Same distance rule as kind 52, here setting stunIndex for action 73.
					if (sqrt((GameCanvas.player.getPosX(0)-this.getPosX(i))*(GameCanvas.player.getPosX(0)-this.getPosX(i))+(GameCanvas.player.getPosY(0)-(this.getPosY(i)-10))*(GameCanvas.player.getPosY(0)-(this.getPosY(i)-10)))<150) {
						Hero.stunIndex=i;
					}else if (Hero.stunIndex==i) {
						Hero.stunIndex=-1;
					}
				}else if (Hero.stunIndex==i) {
					Hero.stunIndex=-1;
				}
			}
		}else if (this==GameCanvas.trapLayer) {
			
			// selectedTargetIndex holds getLayer(i) once a trap is claimed. -getLayer(i)-10 (−13
			// for layer 3) is a second state of the same trap, set outside this method.
			if ((overlapsPlayer(this,i))){
				if (GameCanvas.selectedTargetIndex==-1) {
					GameCanvas.selectedTargetIndex=this.getLayer(i);
					if (getAction(i)==52) {
						this.setSequence(i, 54, 0);
					}
				}else if (GameCanvas.selectedTargetIndex==-this.getLayer(i)-10) {
					if (getAction(i)==55) {
						this.setSequence(i, 56, 0);
					}
				}
			}else {
				// Leaving releases either state. Only the plain claim also moves action 55 on to
				// 56.
				if (GameCanvas.selectedTargetIndex==this.getLayer(i)) {
					GameCanvas.selectedTargetIndex=-1;
					if (getAction(i)==55) {
						this.setSequence(i, 56, 0);
					}

				}else if (GameCanvas.selectedTargetIndex==-this.getLayer(i)-10) {
					GameCanvas.selectedTargetIndex=-1;

				}
			}
			
			
		}else if (this==GameCanvas.itemLayer) {
			// Moving the player needs them within ±6 by ±2 pixels of the item, in actionState 0,
			// and not standing on the item they were just moved to.
			if (this.getPosX(i)<=GameCanvas.player.getPosX(0)+6&&this.getPosX(i)>=GameCanvas.player.getPosX(0)-6
					&&this.getPosY(i)<=GameCanvas.player.getPosY(0)+2&&this.getPosY(i)>=GameCanvas.player.getPosY(0)-2){
				if (Hero.actionState==0&&i!=pickedIndex) {
					if (GameCanvas.player.getAction(0)!=13) {
						GameCanvas.player.setSequence(0, 13, 0);
					}else {
						if (GameCanvas.player.getFrame(0)==36) {
							// Links by matching this slot's getPriority to another slot's
							// getLayer. Every slot is scanned, free ones included, and the last
							// match wins.
							for (int k=0;k<GameCanvas.itemLayer.getCapacity();k++) {
								// move the player to the item linked to this one
								if (this.getPriority(i)==GameCanvas.itemLayer.getLayer(k)) {
									pickedIndex=k;
									GameCanvas.player.setPosition(0, GameCanvas.itemLayer.getPosX(k), GameCanvas.itemLayer.getPosY(k));
								}
							}
							
						}
						
					}
				}
			}else {
				if (pickedIndex==i) {
					pickedIndex=-1;
				}
			}

			// A wider ±24 by ±12 box swaps action 35 to 80 while the player is near and back to 35
			// when they leave.
			if (this.getPosX(i)<=GameCanvas.player.getPosX(0)+24&&this.getPosX(i)>=GameCanvas.player.getPosX(0)-24
					&&this.getPosY(i)<=GameCanvas.player.getPosY(0)+12&&this.getPosY(i)>=GameCanvas.player.getPosY(0)-12){
				if (this.getAction(i)==35) {
					this.setSequence(i, 80, 0);
				}

			}else {
				if (this.getAction(i)!=35) {
					this.setSequence(i, 35, 0);
				}
			}
			
		}else if (this==GameCanvas.projectileLayer) {
			if (this.getTypeId(i)==1) {
				if (this.getAction(i)!=34) {
					this.setSequence(i, 34, 0);
				}
				// Leaving the map frees the slot, but movement and the checks below still run on
				// this update.
				if (this.getPosX(i)>TileMap.getMapPixelWidth()||this.getPosX(i)<0||this.getPosY(i)>TileMap.getMapPixelHeight()||this.getPosY(i)<0) {
					this.setFree(i, true);
				}
				try {
					if (this.isFlipped(i)) {
						this.setPosition(i, getPosX(i)-5, getPosY(i));
						// When both left-edge samples are below 20, attribute 1 at either
						// right-edge sample frees the slot. Otherwise the cell is a slot marker,
						// and the projectile reverses only if getLayer is 0 here (or 1 when moving
						// right).
						if ((TileMap.getAttribute(this.getPosX(i)+this.getBodyX(i), this.getPosY(i) + getBodyY(i)+this.getBodyHeight(i))<20)&&(TileMap.getAttribute(this.getPosX(i)+this.getBodyX(i), this.getPosY(i) + getBodyY(i))<20)) {
							if (TileMap.getAttribute(this.getPosX(i)+this.getBodyX(i)+this.getBodyWidth(i), this.getPosY(i) + getBodyY(i)+this.getBodyHeight(i))==1||TileMap.getAttribute(this.getPosX(i)+this.getBodyX(i)+this.getBodyWidth(i), this.getPosY(i) + getBodyY(i))==1) {
								this.setFree(i, true);
							}
						}else {
							if (this.getLayer(i)==0) {
								this.setFlipped(i, !this.isFlipped(i));
							}
						}
					}else {
						this.setPosition(i, getPosX(i)+5, getPosY(i));
						if ((TileMap.getAttribute(this.getPosX(i)+this.getBodyX(i), this.getPosY(i) + getBodyY(i)+this.getBodyHeight(i))<20)&&(TileMap.getAttribute(this.getPosX(i)+this.getBodyX(i), this.getPosY(i) + getBodyY(i))<20)) {
							if (TileMap.getAttribute(this.getPosX(i)+this.getBodyX(i)+this.getBodyWidth(i), this.getPosY(i) + getBodyY(i)+this.getBodyHeight(i))==1||TileMap.getAttribute(this.getPosX(i)+this.getBodyX(i)+this.getBodyWidth(i), this.getPosY(i) + getBodyY(i))==1) {
							
								this.setFree(i, true);
							}
						}else {
							if (this.getLayer(i)==1) {
								this.setFlipped(i, !this.isFlipped(i));
							}
						}
					}
					
				}catch(Exception e){this.setFree(i, true);}
				// Damage is checked only if the slot survived the movement step.
				if (!this.isFree(i)){
					if (overlapsPlayer(this,i)){
						if (Hero.attackTimer==0) {
							SoundManager.playSfx(4, 1);
							Hero.attackTimer=1;
						}
					}
				}
				
				
			}
			if (this.getTypeId(i)==2) {
				// Type-2 slots are effects: frame 28 frees them; otherwise getLayer 1–4 picks
				// action 3, 2, 4 or 0.
				if (getFrame(i)==28) {
					this.setFree(i, true);
				}else {
					if (this.getLayer(i)==1) {
						if (this.getAction(i)!=3) {
							this.setSequence(i, 3, 0);
						}
					}else if (this.getLayer(i)==2) {
						if (this.getAction(i)!=2) {
							this.setSequence(i, 2, 0);
						}
					}else if (this.getLayer(i)==3) {
						if (this.getAction(i)!=4) {
							this.setSequence(i, 4, 0);
						}
					}else if (this.getLayer(i)==4) {
						if (this.getAction(i)!=0) {
							this.setSequence(i, 0, 0);
						}
					}
				}
			}
			
		}
		
		
	}

	/**
	 * Bounces the player off the top of a kind-22 block or pushes them out of its sides; on a top
	 * hit it sets this layer's sequence 43 for the slot.
	 */
	public void resolveBlock(SpriteLogic spriteLayer,int index) {
		if (overlapsPlayer(spriteLayer,index)){
			// Top landing: the player is snapped to the body top, given velY −14 and actionState
			// 2.
			if (Hero.position[1]<=spriteLayer.getPosY(index)+spriteLayer.getBodyY(index)){
				GameCanvas.player.setPosition(0, GameCanvas.player.getPosX(0), spriteLayer.getPosY(index)+spriteLayer.getBodyY(index));
				SoundManager.playSfx(3, 1);
				this.setSequence(index, 43, 0);
				Hero.velY=-14;
				Hero.actionState=2;
			}
			// Side contact needs the player's anchor at least two pixels below the body top. With
			// a body spanning 100–132, a player moving left whose left edge is at 126 (between 124
			// and 132) is pushed to 132.
			if (GameCanvas.player.getPosY(0)>=spriteLayer.getPosY(index)+spriteLayer.getBodyY(index)+2){
				if (GameCanvas.player.getVelX()<0) {
					if (GameCanvas.player.getPosX(0)+GameCanvas.player.getBodyX(0)>spriteLayer.getPosX(index)+spriteLayer.getBodyX(index)+spriteLayer.getBodyWidth(index)-8&&GameCanvas.player.getPosX(0)+GameCanvas.player.getBodyX(0)<spriteLayer.getPosX(index)+spriteLayer.getBodyX(index)+spriteLayer.getBodyWidth(index)) {
						GameCanvas.player.setPosition(0, spriteLayer.getPosX(index)+spriteLayer.getBodyX(index)+spriteLayer.getBodyWidth(index)-GameCanvas.player.getBodyX(0),GameCanvas.player.getPosY(0));
					}
				}else if (GameCanvas.player.getVelX()>0) {
					if (GameCanvas.player.getPosX(0)+GameCanvas.player.getBodyX(0)+GameCanvas.player.getBodyWidth(0)<spriteLayer.getPosX(index)+spriteLayer.getBodyX(index)+8&&GameCanvas.player.getPosX(0)+GameCanvas.player.getBodyX(0)+GameCanvas.player.getBodyWidth(0)>spriteLayer.getPosX(index)+spriteLayer.getBodyX(index)) {
						GameCanvas.player.setPosition(0, spriteLayer.getPosX(index)+spriteLayer.getBodyX(index)-GameCanvas.player.getBodyX(0)-GameCanvas.player.getBodyWidth(0),GameCanvas.player.getPosY(0));
					}
				}
			}
		}
	}
	
	/**
	 * Inclusive box test of the player's body against a live slot's body, so edges that only touch
	 * count. Free slots never overlap.
	 */
	public static boolean overlapsPlayer(SpriteLogic spriteLayer,int index) {
		if(spriteLayer.isFree(index))
			return false;
		if ((GameCanvas.player.getPosX(0)+GameCanvas.player.getBodyX(0)+GameCanvas.player.getBodyWidth(0))>=(spriteLayer.getPosX(index)+spriteLayer.getBodyX(index))&&(GameCanvas.player.getPosX(0)+GameCanvas.player.getBodyX(0))<=(spriteLayer.getPosX(index)+spriteLayer.getBodyX(index)+spriteLayer.getBodyWidth(index))){
			if ((GameCanvas.player.getPosY(0)+GameCanvas.player.getBodyY(0)+GameCanvas.player.getBodyHeight(0))>=(spriteLayer.getPosY(index)+spriteLayer.getBodyY(index))&&(GameCanvas.player.getPosY(0)+GameCanvas.player.getBodyY(0))<=(spriteLayer.getPosY(index)+spriteLayer.getBodyY(index)+spriteLayer.getBodyHeight(index))){
				return true;
			}
		}
		return false;
	}

	/**
	 * Same inclusive body test between two slots on any layers, without checking whether either
	 * slot is free.
	 */
	public static boolean overlapsSprite(SpriteLogic spriteLayer1,int index1,SpriteLogic spriteLayer2,int index2) {
		if ((spriteLayer2.getPosX(index2)+spriteLayer2.getBodyX(index2)+spriteLayer2.getBodyWidth(index2))>=(spriteLayer1.getPosX(index1)+spriteLayer1.getBodyX(index1))&&(spriteLayer2.getPosX(index2)+spriteLayer2.getBodyX(index2))<=(spriteLayer1.getPosX(index1)+spriteLayer1.getBodyX(index1)+spriteLayer1.getBodyWidth(index1))){
			if ((spriteLayer2.getPosY(index2)+spriteLayer2.getBodyY(index2)+spriteLayer2.getBodyHeight(index2))>=(spriteLayer1.getPosY(index1)+spriteLayer1.getBodyY(index1))&&(spriteLayer2.getPosY(index2)+spriteLayer2.getBodyY(index2))<=(spriteLayer1.getPosY(index1)+spriteLayer1.getBodyY(index1)+spriteLayer1.getBodyHeight(index1))){
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests the player's body against the slot's attack box instead of its body, without a free
	 * check.
	 */
	public static boolean touchesPlayerBox(SpriteLogic spriteLayer,int index) {
		if ((GameCanvas.player.getPosX(0)+GameCanvas.player.getBodyX(0)+GameCanvas.player.getBodyWidth(0))>=(spriteLayer.getPosX(index)+spriteLayer.getAttackX(index))&&(GameCanvas.player.getPosX(0)+GameCanvas.player.getBodyX(0))<=(spriteLayer.getPosX(index)+spriteLayer.getAttackX(index)+spriteLayer.getAttackWidth(index))){
			if ((GameCanvas.player.getPosY(0)+GameCanvas.player.getBodyY(0)+GameCanvas.player.getBodyHeight(0))>=(spriteLayer.getPosY(index)+spriteLayer.getAttackY(index))&&(GameCanvas.player.getPosY(0)+GameCanvas.player.getBodyY(0))<=(spriteLayer.getPosY(index)+spriteLayer.getAttackY(index)+spriteLayer.getAttackHeight(index))){
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Floor square root built one bit at a time from 0x8000 downwards. For 22500 it keeps 128, 16,
	 * 4 and 2, and returns at 150 when the square matches exactly. Negative input gives −1.
	 */
	public static int sqrt(long n) {
		  int s = 0;
		  int g;
		  if (n < 0) return -1;
		  if (n == 0) return 0;
		  
		  // For 1 or 2 the search starts at 2. Both give 1: 1 returns on the exact match, 2 when
		  // the bits run out.
		  if (n <= 2 )  {
		    g = 2;
		  }
		  else {
		    g = 0x8000;
		  }
		  while(g != 0) {
		    int square = (s + g) * (s + g);
		    if (square <= n )  {
		      s +=g;
		    }
		    if (square == n ){
		      return s;
		    }
		    g >>= 1;
		  }
		  return s;
		}

}
