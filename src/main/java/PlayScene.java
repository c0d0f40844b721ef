/**
 * Runs a shooting mini-game in three states: 0 shows messages until the action key (bit 1 of
 * GameScreen.keyMask) is pressed, 1 plays, and 2 hands over to onCommand. While playing, one
 * target at a time crosses the screen and a cursor sprite cycles through animation sequences 6 to
 * 9. A shot counts as a hit only when the cursor is on sequence 6 and isValidPick accepts its
 * frame. Each shot fills one of ten result slots shown on a scrolling strip. update calls tick for
 * input and then advances targets, cursor and timer. When GameScreen.fadeTimer is 2, rounds repeat
 * until four misses or the timer runs out. Otherwise one round of ten shots decides the win at
 * seven hits.
 */
public final class PlayScene extends MenuScreen {
	public PlayScene(GameScreen2 p) {
		super(p);
	}

	/**
	 * Sprite whose sequence and frame decide whether a shot hits, and which gets a new random
	 * sequence whenever its animation stops.
	 */
	private Tile cursor;

	/**
	 * Objects loaded with state 4, and the index of the one currently crossing the screen, or -1
	 * when none is.
	 */
	private Hud[] targets;
	private  int   activeIndex;

	/**
	 * One slot per shot: 0 empty, 1 hit, -1 miss. resultCount is the next slot, and firstVisible
	 * is the first slot still drawn on the strip.
	 */
	private int[] results;
	private boolean	skipNextFrame=false;
	private int resultCount;
	private int firstVisible;
	/**
	 * Scroll countdown for the strip, decreased by 3 per update. While it is above 0, shots are
	 * refused.
	 */
	private int pauseTicks;
	private int misses;
	private int hits;
	private int round;

	private int   centerY;
	/**
	 * Percent chance, compared with Geometry.random(0, 100), that the cursor restarts on the
	 * scoring sequence 6. It drops by 5 each endless round while it is at least 30.
	 */
	private int    threshold;
	/**
	 * Update count during which shots are ignored after a shot, set to 21 and drawn as a shrinking
	 * bar.
	 */
	private int cooldown=0;

	private GameScreen2 screen;

	protected final void onEnter() {
		// Loads the scene. Kind-0 objects become actors, and the kind-1 object becomes the cursor
		// at its fixed position, starting on sequence 6.
		MainScreen.loadImage("/i40", 57);
		screen = new GameScreen2();
		screen.loadScene("/am", 3, 2, -1);

		GameScreen.preloadTiles(null, screen);

		if (screen != null
				&& screen.frameA != null
				&& screen.frameA.objects != null) {
			int count = screen.frameA.objects.length;	
			for (int i = 0;i<count;i++){
				Hud hud= screen.frameA.objects[i];
				Tile.retain(hud.spriteId);		
				switch(hud.kind){
				case 0:
					screen.addActor(hud);
					break;
				case 1:
					hud.sprite=hud.createSprite();
					hud.sprite.offsetX=0;
					hud.sprite.offsetY=0;
					hud.fixedX=hud.posX<<16;
					hud.fixedY=hud.posY<<16;
					cursor=hud.sprite;
					cursor.startSequence(6);
					break;								
				}
				// Every object is shifted down 10 pixels to match the 10-pixel translate used when
				// frameB is drawn.
				hud.sprite.offsetY+=10;
			}
			Tile.loadPendingTiles();
		}
		screen.moveActors();
		GameScreen2.sortActorsByY(screen.frameA.objects);
	}


	protected final void init(GameScreen2 p) {
		super.init(p);
		onEnter();
		skipNextFrame=false;
		results = new int[10];
		resultCount = 0;
		firstVisible = 0;
		pauseTicks = 0;
		round = 0;

		centerY=GameScreen.viewWidth/2+10;
		threshold = 70;
		cooldown = 0;
		// Resets the inherited count field. The local count declared below shadows it, so the
		// target tally does not touch it.
		count = 0;				
		
		timer = 846;  

		// First pass sizes targets, and the second fills it. Each target starts at the left edge
		// moving right with flip 1, or with even odds at the right edge with its speed negated and
		// flip 0.
		int count = 0;
		if (screen.frameA.objects != null) {
 			for (int i =0; i< screen.frameA.objects.length; ++i){
				Hud hud = screen.frameA.objects[i];
				if (hud.state== 4){
					++count;
				}
				
			}
 			targets = new Hud[count];
			count=0;
			
			for (int i =0; i< screen.frameA.objects.length; ++i){
				Hud hud = screen.frameA.objects[i];
				if (hud.state== 4){
					hud.sprite.offsetX=0;
					hud.sprite.offsetY=Geometry.random(centerY - 45, centerY + 45);
					hud.speed = Geometry.random(2, 10);
					hud.sprite.flip=1;
					if (Geometry.random(0, 1)== 0){
						hud.speed = -hud.speed;
						hud.sprite.offsetX=GameScreen.viewWidth;
						hud.sprite.flip=0;
					}
					hud.sprite.startSequence(0);
					hud.state =1;					
					targets[count] = hud;
					++count;
				}else{
					// Objects that are not targets get state 0, and targets get state 1, so a
					// second init finds no state-4 objects.
					hud.state =0;
				}
			}
		}
		misses=0;
		hits=0;
		activeIndex =-1;				
	}
	
	protected final void onExit() {
		clearMessage();
		super.onExit();
	}
	
	/**
	 * Releases the scene, cursor and results. Afterwards paint and update must not run in state 1,
	 * which dereferences all of them.
	 */
	protected final  void clearMessage(){

		TileMap.clearCache();
		
		if (screen!=null){
			screen.setActorsVisible(false);
			screen.frameA=null;
			screen.frameB=null;
			screen.overlay=null;
			screen=null;
		}
		
	
		cursor=null;
		results = null;
		
		Tile.loadPendingTiles();

	}
	
	protected final void paint(ScreenPainter painter) {
		switch(state){
		case 0:
			drawMessages();
			break;	
		case 1:
			// Skips the frame right after a shot, because tick sets this flag when it records one.
			if(skipNextFrame){
				skipNextFrame=false;	
				return;
			}
			
			if (screen.frameB != null) {
				painter.translate(0, 10);
				screen.frameB.moveTo(screen.offsetX2,
						screen.offsetY2);
				screen.frameB.render(
							screen.offsetX2,
							screen.offsetY2
						);
				painter.translate(0, -10);
			}

			if (screen.frameA != null) {
				screen.drawActors(screen.frameA.objects, screen.frameA.objects.length, 1);					
			}

			if (activeIndex >=0){
				targets[activeIndex].sprite.render(0, 0);				
			}				
			{
				int h= (GameScreen.viewWidth > 240) ? 240 : GameScreen.viewWidth;

				centerY=h/2+10;

				painter.setColor(0);
				painter.fillRect(0, GameScreen.viewHeight-40-50, GameScreen.viewWidth, 90);

				// 65280 is 0x00FF00 and 16711680 is 0xFF0000. The corners are drawn twice, offset
				// by one pixel, so they appear two pixels thick.
				boolean valid = (cursor.getSequenceIndex() == 6 && isValidPick(cursor.getCommandIndex()));
					
				drawCorners(painter, GameScreen.menuX, h/2+10, valid ?65280: 16711680);
				drawCorners(painter, GameScreen.menuX+1, h/2+10+1, valid ?65280: 16711680);
					
				int y = GameScreen.viewHeight-20-50;
				int x = 35; 
				final int wid = 42;
				final int hei = 42;
				// Scroll offset: pauseTicks of 40 gives 0, and 37 gives 3. After the tenth shot,
				// pauseTicks starts at 120, so 120 - pauseTicks also starts at 0.
				int offset=(pauseTicks==0) ? 0:40-pauseTicks;
				if(resultCount==results.length)	offset=120-pauseTicks;
				// Strip length: with firstVisible 0 and offset 0 it is 5 + 10 * 42 = 425, capped
				// to the view width.
				h=5+(results.length-firstVisible)*wid-offset;
				if(h>GameScreen.viewWidth) h=GameScreen.viewWidth;
				painter.setClip(5,0,GameScreen.viewWidth,GameScreen.viewHeight);

					
				painter.setColor(0x404040);
				painter.fillRect(x, y+hei/10, h, hei);
				painter.setColor(0xffffff);
				for (int i = x-offset; i< x+h; i+=6){					
					painter.fillRect(i, y+hei/10+hei/20, hei/20, hei/20+1);
					painter.fillRect(i, y+50-hei/10-hei/20-3, hei/20, hei/20+1);
				}

				painter.setColor(0x404040);
				painter.fillRect(x+h, y+hei/10, wid, hei/2);
				painter.setColor(0xffffff);
				for (int i = x+h; i< x+h+wid; i+=6){					
					painter.fillRect(i, y+hei/10+hei/20, hei/20, hei/20+1);
				}
					
				
				for (int i = firstVisible; i<results.length; ++i){
					painter.setColor(0xffffff);
					if(results[i]!=0){
						if(results[i]==1){
							painter.setColor(0x00ff00);
						}else{
							painter.setColor(0xff0000);
						}
					}
					painter.fillRect(x+(i-firstVisible)*wid+hei/20-offset, y+4+2+3+1, 40, 30);
					Text.drawText(7,"    "+ (i + 1), x+(i-firstVisible)*wid+hei/20-offset, y+12+4+2+3+1, 20);		
				}
					
				painter.setColor(0x404040);
				painter.fillRect(5 , y ,30, 50);
				painter.fillRect(5 + hei/4, y - hei/10, hei/4, hei/10);
					
				painter.setColor(0);
				painter.drawRect(5 , y ,30, 50);					
				painter.drawRect(5 + hei/4 , y -hei/10,hei/4, hei/10);
					
				// Each shot adds 5 pixels to the 50-pixel meter, hits green from the bottom and
				// misses red above them, so ten shots fill it.
				if (hits > 0){
					painter.setColor(0x00ff00);
					painter.fillRect(6 , y + 50 - hits * 5,  29, hits * 5);
				}						
				if (misses > 0){
					painter.setColor(0xff0000);
					painter.fillRect(6 , y + 50 - (misses + hits) * 5, 29, misses * 5);
				}						
				Text.drawText(3,hits + "/" + (hits + misses), 20, GameScreen.viewHeight -50, 17);
				
				h = GameScreen.viewWidth - 20-5;
				y=10+(GameScreen.fadeTimer==2?25:0);
				// Fill width shrinks with the cooldown: 21 gives 0, 10 gives 20 - 200 / 21 = 11,
				// and 0 gives the full 20.
				int ww = 20 - 20 * cooldown / 21;
				// while the cooldown runs the bar blinks beside the cursor
				if(cooldown<=0 || cooldown%6>=3){
					if(cooldown>0){
						h=GameScreen.menuX-10;
						y=GameScreen.pauseTimer-5;
					}
					painter.setColor(0xffffff);
					painter.fillRect(h, y, 20, 10);
					painter.setColor(cooldown>0 ? 0xff0000 : 0x00ff00);
					painter.fillRect(h + 20 - ww, y,  ww, 10);
					painter.setColor(0xc0c0c0);
					painter.drawRect(h -1, y-1,  21, 11);
					painter.fillRect(h -3, y+2,  +3, 5);
				}
				
				if (valid){
					MainScreen.drawAnimation(Device.screenWidth/2,  centerY+45, 0x11);
				}
			}
			{
				GameScreen2.drawEffects();
				
				if (GameScreen.fadeTimer==2){
					painter.setClip(0, 0, GameScreen.viewWidth, GameScreen.viewHeight);
					drawHud(0, 2, true, round+1);
				}else{
					Text.drawText(3,MainScreen.labels[118], 5, 3, 20);
					Text.drawText(3,MainScreen.labels[65]+": "+hits, 5, 15, 20);
					Text.drawText(3,MainScreen.labels[66]+":  "+misses, 5, 25, 20);
				}
			}			
			break;
		case 2:
				drawResult(GameScreen.fadeTimer==2 ? 1 : 0,round+1,count);
			
			break;
			
		}
		drawOverlay();			
	}

	protected final void update() {
		tick();
		switch(state){
		case 1:
				// The timer and the inherited count advance only while some result slot is still
				// empty.
				if (cooldown > 0){
					--cooldown;
				}

				boolean isEnd=true;
				for(int i = 0; i<results.length;++i){
					if(results[i]==0){
						isEnd=false;
						break;
					}
				}
				
				if (!isEnd){
					--timer;
					++count;
				}
				
				// A true result from handleKey ends this update before any movement or state
				// change.
				if (handleKey(hits,1)) return;						
								
				if (pauseTicks > 0){
					pauseTicks -=3;
					if (pauseTicks <= 0){
						// When the countdown ends, the strip moves one slot on and the cursor
						// advances one extra frame.
						++firstVisible;
						pauseTicks = 0;
						cursor.advanceCommand();
					}
				}

				if (activeIndex < 0){
					activeIndex = Geometry.random(0, targets.length - 1);
				}
				else {
					targets[activeIndex].sprite.offsetX +=targets[activeIndex].speed;					
					targets[activeIndex].sprite.advanceCommand();
					
					// Once the target leaves the screen it is respawned as in init, and
					// activeIndex becomes -1 so the next update picks a random target.
					if (targets[activeIndex].sprite.offsetX > GameScreen.viewWidth || targets[activeIndex].sprite.offsetX < 0 ){
						int dy = 45;					
						targets[activeIndex].sprite.offsetY = Geometry.random(centerY - dy, centerY + dy);
						targets[activeIndex].speed = Geometry.random(2, 10);						
						targets[activeIndex].sprite.offsetX=0;
						targets[activeIndex].sprite.flip=1;
						if (Geometry.random(0, 1)== 0){
							targets[activeIndex].speed = -(targets[activeIndex].speed);
							targets[activeIndex].sprite.offsetX=GameScreen.viewWidth;
							targets[activeIndex].sprite.flip=0;
						}
						targets[activeIndex].sprite.startSequence(0);
						activeIndex = -1;
					}
				}
				
				
				
			
				cursor.advanceCommand();
	
				// When the cursor stops, it restarts on 6 if the roll is below threshold,
				// otherwise on a sequence from 6 to 9 that differs from the current one.
				if (!cursor.isPlaying()){
					int tmp= 0x6 + Geometry.random(0x0,3);
					int seqInd = cursor.getSequenceIndex();
					
					int x = Geometry.random(0, 100);				
					if (x< threshold){
						tmp = 6;
					}
					else {
						while (tmp== seqInd){
							tmp=0x6 + Geometry.random(0,3);
						}
					}
										
					cursor.startSequence(tmp);		
				}						
			
			if(GameScreen.fadeTimer==2){
				if (hits+misses >= 10){				
					skipNextFrame=false;
					
					resultCount = 0;
					firstVisible = 0;
					pauseTicks = 0;
					cooldown = 0;
					for (int i = 0; i< results.length; ++i){
						results[i]=0;
					}
					++round;
					
					if (threshold >= 30){
						threshold -= 5;					
					}
					// Next round's time: for example, 7 hits and 3 misses give 846 + 399 - 423 =
					// 822. The result never falls below 141.
					timer = 846 + hits * 57 - misses * 141;
					if (timer < 141){
						timer = 141;
					}
					MenuScreen.showLevelAndBonus(1,GameScreen.menuX, GameScreen.pauseTimer, round,    10 + 110,   hits * 57, true );
					misses=0;
					hits=0;
					return;
				}
				// The endless game ends after more than three misses or when the timer goes
				// negative. It counts as won only if a round was completed.
				if (misses > 3 || timer < 0){
					if(round>0)
					 won=true;
					recordScore(round+1);
					state=2;
				}
			}else{
				// Single-round mode ends after ten shots or four misses. Seven hits win and end
				// the game even before all ten shots.
				if (hits + misses >= 10 || misses > 3){
					state=2;
				}
				if (hits >= 7){
					won = true;
					state=2;
				}
			}
			break;
		}
		GameScreen2.updateEffects();
	}

	protected final void  tick() {

		switch (state){
		case 0:
			if(((GameScreen.keyMask >> 1) & 1)== 1) {
				MainScreen.pageLines=null;
				state=1;
				MenuScreen.showLevelAndBonus(1,GameScreen.menuX, GameScreen.pauseTimer, 1,10 + 110,   0,true );
			}
				break;

		case 1:
			if (cooldown <= 0)
			{
				
				if((GameScreen.keyMask  & 2) != 0 ){
					// A shot is taken only when the cooldown is over, the strip is not scrolling
					// and slots remain. A miss also costs 56 timer units.
					if(pauseTicks==0 && resultCount<results.length){
						skipNextFrame=true;
						if (cursor.getSequenceIndex() == 6 && isValidPick(cursor.getCommandIndex())){
							results[resultCount] = 1;
							++hits;
							Sound.play(13);
						}
						else {
							results[resultCount] = -1;
							++misses;	
							timer -= 56;
							Sound.play(0xE);
						}
						++resultCount;
						
						cooldown =21;					
						// Scrolling starts from the third shot. The tenth shot adds 80 ticks, so
						// the strip pauses longer before it moves on.
						if (resultCount>2){
							pauseTicks = 40;
							if (resultCount == results.length){
								pauseTicks += 80;
							}
						}
					}
				}
			}
			break;
		case 2:
			onCommand();
			break;	
		}

		// Input is cleared on every call, so each key press counts for at most one update.
		GameScreen.activeDirection = 0;
		GameScreen.lastKey = 0;
		GameScreen.keyMask = 0;
	}

	/**
	 * Draws four L-shaped corners with 20-pixel arms around a 120 by 90 box centred on (x, y).
	 * This is the same ±60, ±45 area isValidPick tests.
	 */
	private static void drawCorners(ScreenPainter painter, int x, int y, int color){
		painter.setColor(color);
		painter.drawLine(x- 60, y- 45, x- 60 + 20, y- 45);
		painter.drawLine(x- 60, y- 45, x- 60 , y- 45+20);

		painter.drawLine(x+ 60, y- 45, x+ 60 - 20, y- 45);
		painter.drawLine(x+ 60, y- 45, x+ 60 , y- 45+20);

		painter.drawLine(x- 60, y+ 45, x- 60 + 20, y+ 45);
		painter.drawLine(x- 60, y+ 45, x- 60 , y+ 45-20);

		painter.drawLine(x+ 60, y+ 45, x+ 60 - 20, y+ 45);						
		painter.drawLine(x+ 60, y+ 45, x+ 60 , y+ 45-20);

	}
	
	/**
	 * Returns false while the active target's position lies inside the box around menuX and the
	 * centre line. Otherwise it accepts cursor frames 13 to 17.
	 */
	private boolean isValidPick(int cmd){
		if (activeIndex >= 0){
			int h= (GameScreen.viewWidth > 240) ? 240 : GameScreen.viewWidth;
			int center=h/2+10;
			int w = 60;
			int hh = 45;

			if (targets[activeIndex].sprite.offsetX < GameScreen.menuX+w && 
					targets[activeIndex].sprite.offsetX > GameScreen.menuX-w && 
					targets[activeIndex].sprite.offsetY  < center+hh && 
					targets[activeIndex].sprite.offsetY > center-hh ){
					return false;
			}
		}
		
		
		return (cmd >= 0x0d && cmd <= 0x11);
	}
}
